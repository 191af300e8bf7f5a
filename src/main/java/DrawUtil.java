/*
 * Gathers stateless drawing and utility routines; the only shared state is a Random generator and
 * a small system font made when the class loads. Sheet regions are drawn by clipping to the
 * destination and offsetting the whole image, and then the clip is reset to the full 240x320
 * screen, discarding any clip a caller set. Numbers come from a strip of equal-width glyph cells,
 * and translucent fills go through DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    private static Random random = new Random();
    public static Font font;
    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.getHeight();
    }

    /**
     * Loads "/" + name + ".png" from the resource root; on IOException it prints a message and
     * returns null, which drawImageAt and the clipped draws skip.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage("/" + name + ".png");
        } catch (IOException ex) {
            System.out.println("Can't load image " + name);
        }
        return img;
    }

    /**
     * Insertion sort, largest first, in place; equal values never swap. Example {2,5,3}: i=1 gives
     * {5,2,3}, then i=2 gives {5,3,2}.
     */
    public static void sortDescending(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            int j = i;
            while (j > 0 && arr[j - 1] < arr[j]) {
                int temp = arr[j];
                arr[j] = arr[j - 1];
                arr[j - 1] = temp;
                j--;
            }
        }
    }

    /**
     * Same sort on indices start to end-1 only; bytes compare signed, so stored values 128 to 255
     * rank below 0.
     */
    public static void sortBytesDescending(byte[] arr, int start, int end) {
        for (int i = start; i < end; i++) {
            int j = i;
            while (j > start && arr[j - 1] < arr[j]) {
                byte temp = arr[j];
                arr[j] = arr[j - 1];
                arr[j - 1] = temp;
                j--;
            }
        }
    }

    public static int randomInt(int range) {
        // Masking with MAX_VALUE clears the sign bit, so the result is 0 to range-1; a range of 0
        // throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % range;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * A '&' at any index above 0 ends a line there if the text before it fits in w; otherwise the
     * line is the longest prefix that fits, searched up or down from the previous line's length
     * kept in charCount. Example: "ab&cd" with both halves fitting gives "ab" and then "cd".
     */
    public static String[] wrapText(String text, Font f, int w) {
        Vector lines = new Vector();
        int charCount = 1;
        while (!text.equals("")) {
            int breakPos;
            if ((breakPos = text.indexOf("&")) > 0 && f.stringWidth(text.substring(0, breakPos)) <= w) {
                lines.addElement(text.substring(0, breakPos));
                text = text.substring(breakPos + 1);
                charCount = breakPos + 1;
            } else {
                int textLen = text.length();
                if (charCount >= textLen) {
                    charCount = textLen;
                }
                if (f.stringWidth(text.substring(0, charCount)) > w) {
                    while (charCount <= textLen && f.stringWidth(text.substring(0, charCount)) > w) {
                        charCount--;
                    }
                } else {
                    while (charCount < textLen && f.stringWidth(text.substring(0, charCount + 1)) <= w) {
                        charCount++;
                    }
                }
                lines.addElement(text.substring(0, charCount));
                text = text.substring(charCount);
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = lines.elementAt(i).toString().trim();
        }
        return result;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawShadowText(Graphics g, String text, int x, int y, int textColor, int outlineColor, int anchor) {
        try {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.setColor(textColor);
            g.drawString(text, x, y, anchor);
        } catch (Exception ignored) {
        }
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, 0);
        }
    }

    public static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        if (img != null && w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            // Example: srcX 16 and x 100 draw the image at 84, so its column 16 lands at x.
            g.drawImage(img, x - srcX, y - srcY, 0);
            g.setClip(0, 0, 240, 320);
        }
    }

    public static void drawImageClippedTransformed(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (img != null && w > 0 && h > 0) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, w, h);
            switch (transform) {
                case DirectGraphics.ROTATE_180:
                    // Under a 180 degree rotation the region is mirrored in both axes, so its
                    // origin becomes size minus origin minus extent: width 64, srcX 0 and w 16
                    // give 48. Other transforms keep srcX and srcY.
                    srcX = img.getWidth() - srcX - w;
                    srcY = img.getHeight() - srcY - h;
                    break;
                default:
                    break;
            }
            dg.drawImage(img, x - srcX, y - srcY, 0, transform);
            g.setClip(0, 0, 240, 320);
        }
    }

    public static void drawImageAlpha(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    // align: 1 = right-aligned at x, 2 = centered on x, otherwise left-aligned
    public static void drawNumber(Graphics g, Image numImg, int value, int x, int y, int charWidth, int spacing, int align, boolean showSign) {
        String numStr = Integer.toString(Math.abs(value));
        int numHeight = numImg.getHeight();
        int totalWidth = numStr.length();
        if (showSign) {
            totalWidth++;
        }
        if (align == 1) {
            // Width is one cell plus spacing per character, less the trailing spacing: 42 without
            // a sign, with charWidth 8 and spacing 1, gives 2*9-1=17, so right alignment starts at
            // x-17 and centring at x-8.
            x -= totalWidth * (charWidth + spacing) - spacing;
        } else if (align == 2) {
            x -= (totalWidth * (charWidth + spacing) - spacing) >> 1;
        }
        if (showSign) {
            // Cell 11 is used for negative and cell 10 for positive values; zero draws no sign
            // glyph but still takes the slot.
            if (value < 0) {
                drawImageClipped(g, numImg, x, y, charWidth * 11, 0, charWidth, numHeight);
            } else if (value > 0) {
                drawImageClipped(g, numImg, x, y, charWidth * 10, 0, charWidth, numHeight);
            }
            x += charWidth + spacing;
        }
        int len = numStr.length();
        for (int i = 0; i < len; i++) {
            // Subtracting 48, the code of '0', turns each digit character into its cell index.
            drawImageClipped(g, numImg, x, y, (numStr.charAt(i) - 48) * charWidth, 0, charWidth, numHeight);
            x += charWidth + spacing;
        }
    }

    /**
     * DirectGraphics.fillPolygon takes an ARGB colour, so the top byte sets the fill's
     * transparency.
     */
    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color) {
        int[] xPoints = {x, x + w, x + w, x};
        int[] yPoints = {y, y, y + h, y + h};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    }
}
