/*
 * Gives a DirectGraphics over a MIDP Graphics: transforms map onto drawRegion, and polygon fills
 * are rasterised into an alpha RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member this game
 * calls. Its DirectGraphics does the work with MIDP 2 itself (Graphics.drawRegion for transforms,
 * an RGB image with alpha for translucent fills).
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int transform) {
                // Other transforms, such as ROTATE_90 or FLIP_VERTICAL, which the Nokia API
                // honours, draw untransformed in this stub.
                int t = transform == ROTATE_180 ? Sprite.TRANS_ROT180
                        : transform == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
            }

            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    left = Math.min(left, xs[xOff + i]);
                    right = Math.max(right, xs[xOff + i]);
                    top = Math.min(top, ys[yOff + i]);
                    bottom = Math.max(bottom, ys[yOff + i]);
                }
                int w = right - left, h = bottom - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        // even-odd rule at the pixel centre
                        double cx = left + px + 0.5, cy = top + py + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = n - 1; i < n; j = i++) {
                            int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
                            if ((yi > cy) != (yj > cy) && cx < (double) (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        rgb[py * w + px] = inside ? argb : 0;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
