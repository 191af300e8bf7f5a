import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
    /** Draws the w x h region at (srcX, srcY) of img, transformed, anchored at (x, y). */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int transform, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }
}
