import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet (format in CardData): image pieces and animations of frames. An animation's
 * position is {frame, tick}.
 */
public final class CardUtil {
    private PaletteSprite pieces;
    /** Per animation, per frame: piece, dx, dy, ticks. */
    private short[][][] anims;

    /** Builds every sheet whose data is in key into CardData.sheets and empties its slot. */
    public static void build(byte[][] key) {
        for (int id = 0; id < key.length; id++) {
            if (key[id] == null) {
                continue;
            }
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(key[id]));
                CardUtil sheet = new CardUtil();
                sheet.pieces = PaletteSprite.read(dis);
                sheet.anims = new short[dis.readByte()][][];
                for (int a = 0; a < sheet.anims.length; a++) {
                    sheet.anims[a] = new short[dis.readByte()][4];
                    for (int f = 0; f < sheet.anims[a].length; f++) {
                        for (int k = 0; k < 4; k++) {
                            sheet.anims[a][f][k] = dis.readShort();
                        }
                    }
                }
                CardData.sheets[id] = sheet;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            key[id] = null;
        }
    }

    public final void drawAnim(Graphics g, int anim, short[] pos, int x, int y, boolean flipH) {
        drawFrame(g, anim, x, y, pos[0], flipH);
    }

    /** flipH mirrors the piece and its offset around x. */
    public final void drawFrame(Graphics g, int anim, int x, int y, int frameIdx, boolean flipH) {
        short[] f = anims[anim][frameIdx];
        if (flipH) {
            pieces.draw(g, f[0], x - f[1] - pieces.getX(f[0]), y + f[2], Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
        } else {
            pieces.draw(g, f[0], x + f[1], y + f[2], Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Counts one tick; true when the last frame has run out and the animation starts over. */
    public final boolean advanceFrame(int anim, short[] pos) {
        if (++pos[1] < anims[anim][pos[0]][3]) {
            return false;
        }
        pos[1] = 0;
        if (++pos[0] < anims[anim].length) {
            return false;
        }
        pos[0] = 0;
        return true;
    }
}
