/*
 * Checks start-up, the sound prompt, the main and second menus, settings, help, about and wrapText
 * by pressing keys on the game the JVM starts once. Every test starts from the main menu: the
 * prompt is answered only when it shows, which is once per JVM unless a test reopens it. Key codes
 * are the device's negative codes for the soft keys, OK and the arrows.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-4, 11 and 12: start, sound prompt, the menus, settings, help and about. */
public class MenuTest {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static LandlordGameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
        c = GameDriver.canvas;
    }

    @Before
    public void answerSoundPrompt() throws Exception {
        // Right soft leaves music off, so tests after the first run silent.
        if (TileGame.scene == 15) {
            GameDriver.key(SOFT_RIGHT);
        }
        GameDriver.waitScene(2);
    }

    @Test
    public void startShowsSplashLoadingThenSoundPromptWithEverythingLoaded() throws Exception {
        // the splash ran its 40 frames, the loaders filled the sheets and images the menus need
        assertTrue(c.splashTimer > 40);
        assertNotNull(CardData.sheets[0]);
        assertNotNull(CardData.sheets[80]);
        assertNotNull(c.selectorAnim);
        assertNotNull(c.propCursorAnim);
        assertNotNull(c.propNumberImage);
        assertNotNull(c.levelNameFrame);
    }

    @Test
    public void soundPromptLeftTurnsMusicOnRightLeavesItOff() throws Exception {
        c.setScene((byte) 15);
        // Left soft turns music on; right soft, below, turns it off, both landing on the main
        // menu.
        GameDriver.key(SOFT_LEFT);
        assertEquals(2, TileGame.scene);
        assertTrue(BgmPlayer.enabled);
        c.setScene((byte) 15);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(2, TileGame.scene);
        assertFalse(BgmPlayer.enabled);
    }

    @Test
    public void mainMenuWrapsBothWaysAndOpensEachItem() throws Exception {
        c.menuIndex = 0;
        // Six items, 0 to 5: LEFT from 0 wraps to 5 and RIGHT from 5 wraps to 0.
        GameDriver.key(LEFT);
        assertEquals(5, c.menuIndex);
        GameDriver.key(RIGHT);
        assertEquals(0, c.menuIndex);
        // Scene opened by each item in order; -1 marks the item that starts a round.
        int[] scenes = {4, -1, 18, 16, 17};
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i] < 0) {
                continue; // "continue" starts a round, covered by the round tests
            }
            c.setScene((byte) 2);
            c.menuIndex = (byte) i;
            GameDriver.key(OK);
            assertEquals("item " + i, scenes[i], TileGame.scene);
        }
        c.setScene((byte) 2);
        // Item 5 raises the exit prompt as stage 4 while the game is busy.
        c.menuIndex = 5;
        GameDriver.key(OK);
        assertTrue(GameDriver.game.busy);
        assertEquals(4, GameDriver.game.stage);
        GameDriver.keys(RIGHT, OK); // "no" closes the exit prompt
        assertFalse(GameDriver.game.busy);
        assertTrue(GameMidlet.running);
    }

    @Test
    public void secondMenuCyclesThreeOptionsAndRightSoftGoesBack() throws Exception {
        c.menuIndex = 0;
        GameDriver.key(OK);
        assertEquals(4, TileGame.scene);
        assertEquals(0, c.menuCursor);
        // UP from row 0 wraps to row 2 of three and the selector shows frame 3; two DOWNs go 2, 0,
        // 1.
        GameDriver.key(UP);
        assertEquals(2, c.menuCursor);
        assertEquals(3, c.selectorAnim.frame);
        GameDriver.keys(DOWN, DOWN);
        assertEquals(1, c.menuCursor);
        // Leaving the second menu puts its cursor back to 0.
        GameDriver.key(SOFT_RIGHT);
        assertEquals(2, TileGame.scene);
        assertEquals(0, c.menuCursor);
    }

    @Test
    public void settingsToggleEachRowAndMusic() throws Exception {
        c.menuIndex = 2;
        GameDriver.key(OK);
        assertEquals(18, TileGame.scene);
        assertEquals(0, c.setupCursor);
        boolean music = BgmPlayer.enabled;
        // Row 0 toggles music on each OK; rows 1 and 2 toggle the two options.
        GameDriver.key(OK);
        assertEquals(!music, BgmPlayer.enabled);
        GameDriver.key(OK);
        assertEquals(music, BgmPlayer.enabled);
        GameDriver.keys(DOWN, OK);
        assertTrue(c.optionOneOn);
        GameDriver.keys(DOWN, OK);
        assertTrue(c.optionTwoOn);
        // DOWN from row 2 wraps to row 0 and UP from row 0 wraps to row 2.
        GameDriver.key(DOWN);
        assertEquals(0, c.setupCursor);
        GameDriver.key(UP);
        assertEquals(2, c.setupCursor);
        GameDriver.key(OK);
        assertFalse(c.optionTwoOn);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(2, TileGame.scene);
    }

    @Test
    public void helpPagesStopAtBothEndsAndAboutHasOnePage() throws Exception {
        // Seven lines fit a page of 170 pixels, so pages is the ceiling of lines / 7: 15 lines
        // give (15 - 1) / 7 + 1 = 3.
        int pages = (DrawUtil.wrapText(c.helpText, LandlordGameCanvas.smallFont, 170).length - 1) / 7 + 1;
        assertTrue(pages > 1);
        c.menuIndex = 3;
        GameDriver.key(OK);
        assertEquals(16, TileGame.scene);
        GameDriver.key(LEFT);
        assertEquals(0, c.pageIndex);
        // One RIGHT more than the page count shows the last page is a stop, not a wrap.
        for (int i = 0; i < pages + 1; i++) {
            GameDriver.key(RIGHT);
        }
        assertEquals(pages - 1, c.pageIndex);
        GameDriver.key(LEFT);
        assertEquals(pages - 2, c.pageIndex);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(2, TileGame.scene);

        c.menuIndex = 4;
        GameDriver.key(OK);
        assertEquals(17, TileGame.scene);
        assertEquals(0, c.pageIndex);
        // The about text has one page, so RIGHT leaves it at 0.
        GameDriver.key(RIGHT);
        assertEquals(0, c.pageIndex);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(2, TileGame.scene);
    }

    @Test
    public void wrapTextBreaksAtAmpersandAndWidth() {
        javax.microedition.lcdui.Font f = LandlordGameCanvas.smallFont;
        assertArrayEquals(new String[] {"ab", "cd"}, DrawUtil.wrapText("ab&cd", f, 170));
        // a '&' at the start is no break and stays in the text
        assertEquals("&ab", DrawUtil.wrapText("&ab", f, 170)[0]);
        // a long line wraps where the next character would pass the width
        String[] lines = DrawUtil.wrapText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", f, 60);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(f.stringWidth(lines[i]) <= 60);
        }
        // Joined, the lines give back all 30 characters: wrapping drops and adds none.
        assertEquals(30, String.join("", lines).length());
    }
}
