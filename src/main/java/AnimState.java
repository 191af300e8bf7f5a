/*
 * Pairs a CardUtil sheet with a selected animation index (frame) and a two-element position cursor
 * that is passed to the sheet's drawAnim and advanceFrame. Changing the sheet or the animation
 * resets the cursor to 0,0, and a null sheet leaves all state unchanged.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimState {
    public CardUtil sheet;
    public short frame = 0;
    public short[] position = new short[2];

    public final void setSheet(CardUtil c, int anim) {
        if (c == null) {
            return;
        }
        assignSheet(c);
        setFrame(anim);
    }

    public final void assignSheet(CardUtil c) {
        if (c == null) {
            return;
        }
        sheet = c;
        resetPosition();
    }

    public final void setFrame(int anim) {
        if (sheet == null) {
            return;
        }
        frame = (short) anim;
        resetPosition();
    }

    public final void resetPosition() {
        position[0] = 0;
        position[1] = 0;
    }

    /**
     * Needs a non-null sheet stored first; drawAt passes idx in place of the cursor.
     */
    public final void draw(Graphics g, int x, int y, boolean flipH) {
        sheet.drawAnim(g, frame, position, x, y, flipH);
    }

    public final void drawAt(Graphics g, int idx, int x, int y, boolean flipH) {
        sheet.drawFrame(g, frame, x, y, idx, flipH);
    }

    public final boolean advance() {
        return sheet.advanceFrame(frame, position);
    }
}
