package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members this
 * game calls. DirectUtils hands out the implementation, built on plain MIDP 2 calls.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int ROTATE_180 = 180;

    /** transform is 0, FLIP_HORIZONTAL or ROTATE_180. */
    void drawImage(Image img, int x, int y, int anchor, int transform);

    /** Fills the polygon with an ARGB colour; the top byte is its alpha and the fill blends. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
