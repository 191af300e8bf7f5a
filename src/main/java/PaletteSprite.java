/*
 * Reads a sprite sheet from a stream and recolours it by swapping PNG palettes. When palette rows
 * are present, the chosen row is copied over the embedded PNG's palette chunk, the chunk CRC is
 * recomputed, and the bytes are decoded into an Image cached per palette index. Once every palette
 * is cached, the raw bytes are dropped. Without palette rows a single Image is decoded as it is.
 * draw looks up a frame's two coordinate pairs and passes them with the image to
 * SpriteDrawer.drawRegion.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteSprite {
    private boolean hasPositions;
    private short count;
    /**
     * Interleaved pairs: frame i uses indices 2i and 2i+1, so frame 3 uses 6 and 7.
     */
    private short[] srcPos;
    private short[] dstPos;
    private byte paletteCount;
    private short rowCount;
    /**
     * Holds paletteCount rows of rowCount bytes each; row i starts at i*rowCount.
     */
    private byte[] paletteData;
    private byte[] pngData;
    private Image[] paletteImages;
    private Image[] frameImages;
    private int paletteIndex;
    private Image currentImage;
    private boolean bypassCache;
    private static int[] crcTable;

    /**
     * Does nothing without palette data or when idx is already selected; an index outside 0 to
     * paletteCount-1 throws IllegalArgumentException.
     */
    private void setPalette(int idx) {
        if (rowCount <= 0) {
            return;
        }
        if (idx == paletteIndex) {
            return;
        }
        if (idx >= 0 && idx < paletteCount) {
            if (idx != paletteIndex) {
                paletteIndex = idx;
                currentImage = null;
                if (!bypassCache) {
                    if (paletteImages[paletteIndex] != null) {
                        currentImage = paletteImages[paletteIndex];
                        return;
                    }
                    // pngData is patched in place, so each new palette overwrites the previous
                    // one's bytes; Images already created from it keep their decoded pixels.
                    patchPalette(pngData, paletteData, paletteIndex, rowCount);
                    currentImage = paletteImages[paletteIndex] =
                            Image.createImage(pngData, 0, pngData.length);
                    // once every palette has its image, the source data is no longer needed
                    for (int i = 0; i < paletteCount; i++) {
                        if (paletteImages[i] == null) {
                            return;
                        }
                    }
                    paletteData = null;
                    pngData = null;
                }
            }
        } else {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
    }

    // finds the PLTE chunk, copies the selected palette into it and rewrites the chunk CRC
    private static void patchPalette(byte[] png, byte[] pal, int idx, int len) {
        // After the 8-byte signature, each chunk is a 4-byte big-endian length, a 4-byte type, the
        // data and a 4-byte CRC, hence the step of 12 plus the length. The scan has no end check,
        // so the PNG must hold the chunk.
        int offset = 8;
        while (true) {
            int chunkSize = ((png[offset] & 0xFF) << 24) + ((png[offset + 1] & 0xFF) << 16)
                    + ((png[offset + 2] & 0xFF) << 8) + (png[offset + 3] & 0xFF);
            if (png[offset + 4] == 80 && png[offset + 5] == 76
                    && png[offset + 6] == 84 && png[offset + 7] == 69) {
                // Copies chunkSize bytes from palette row idx, which starts at idx*len.
                System.arraycopy(pal, idx * len, png, offset + 8, chunkSize);
                // The CRC covers the type and the data, and writeCrc stores it in the four bytes
                // right after them.
                writeCrc(png, offset + 4, 4 + chunkSize);
                return;
            }
            offset += 8 + chunkSize + 4;
        }
    }

    /**
     * Builds the standard CRC-32 lookup table with the reflected polynomial 0xEDB88320 used by
     * PNG; writeCrc builds it on first use.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) == 1) {
                    crc = 0xEDB88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[i] = crc;
        }
    }

    private static void writeCrc(byte[] png, int start, int len) {
        int crc = -1;
        int end = start + len;
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = start; i < end; i++) {
            // Table-driven CRC-32, one byte at a time, starting from all ones and inverted after
            // the loop; the &0xFF discards the byte's sign extension.
            crc = crcTable[(crc ^ png[i]) & 0xFF] ^ crc >>> 8;
        }
        crc = ~crc;
        png[end] = (byte) ((crc & 0xFF000000) >> 24);
        png[end + 1] = (byte) ((crc & 0xFF0000) >> 16);
        png[end + 2] = (byte) ((crc & 0xFF00) >> 8);
        png[end + 3] = (byte) (crc & 0xFF);
    }

    /**
     * Acts only on sprites read without positions: it takes other's arrays as shared references
     * and selects palette idx.
     */
    public final void copyFrom(PaletteSprite other, int idx) {
        if (!this.hasPositions) {
            this.srcPos = other.srcPos;
            this.dstPos = other.dstPos;
            this.setPalette(idx);
        }
    }

    public final void draw(Graphics g, int idx, int x, int y, int transform, int anchor) {
        short srcX = srcPos[idx << 1];
        short srcY = srcPos[(idx << 1) + 1];
        if (currentImage == null) {
            // Without a sheet image, the per-frame image index is idx + count*paletteIndex: count
            // 10, palette 2 and frame 3 give 23.
            SpriteDrawer.drawRegion(g, this.frameImages[idx + this.count * this.paletteIndex], 0, 0, srcX, srcY, x, y, transform, anchor);
        } else {
            SpriteDrawer.drawRegion(g, currentImage, dstPos[idx << 1], dstPos[(idx << 1) + 1], srcX, srcY, x, y, transform, anchor);
        }
    }

    public final int getX(int idx) {
        return srcPos[idx << 1];
    }

    public final int getY(int idx) {
        return srcPos[(idx << 1) + 1];
    }

    public static PaletteSprite read(DataInputStream dis) throws Exception {
        PaletteSprite ps = new PaletteSprite();
        // A leading byte of 0 means the coordinate tables follow.
        ps.hasPositions = (dis.readByte() == 0);
        ps.count = dis.readShort();
        if (ps.hasPositions) {
            ps.srcPos = new short[ps.count << 1];
            for (int i = 0; i < ps.count; i++) {
                ps.srcPos[i << 1] = dis.readShort();
                ps.srcPos[(i << 1) + 1] = dis.readShort();
            }
            ps.dstPos = new short[ps.count << 1];
            for (int i = 0; i < ps.count; i++) {
                ps.dstPos[i << 1] = dis.readShort();
                ps.dstPos[(i << 1) + 1] = dis.readShort();
            }
        }
        ps.paletteCount = dis.readByte();
        ps.paletteImages = new Image[ps.paletteCount];
        ps.rowCount = dis.readShort();
        if (ps.rowCount > 0) {
            ps.paletteData = new byte[ps.paletteCount * ps.rowCount];
            dis.readFully(ps.paletteData);
            ps.pngData = new byte[dis.readInt()];
            dis.readFully(ps.pngData);
            ps.frameImages = new Image[ps.count * ps.paletteCount];
            // Setting -1 gets setPalette(0) past its same-index check, so palette 0 is decoded
            // during read.
            ps.paletteIndex = -1;
            ps.setPalette(0);
        } else {
            byte[] data = new byte[dis.readInt()];
            dis.readFully(data);
            ps.currentImage = Image.createImage(data, 0, data.length);
        }
        return ps;
    }

    public final void release() {
        srcPos = null;
        dstPos = null;
        paletteData = null;
        pngData = null;
        paletteImages = null;
        frameImages = null;
        paletteData = null;
        pngData = null;
        currentImage = null;
        frameImages = null;
    }
}
