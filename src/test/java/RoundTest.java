/*
 * Drives the running game through key presses to check a whole card round: the deal and bidding,
 * moving and marking cards, the settlement screen, the in-game menu, and the prompt shown after
 * the canvas is hidden. GameDriver sets everything up once, so the canvas, the game and the static
 * scene are shared by every test, and state carries from one test to the next. Each test therefore
 * begins by fixing its own start, with setScene or arrangeLead. Asynchronous steps are awaited
 * with GameDriver.waitFor polling a Check until it holds or the time limit runs out.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5, 6, 7, 13 and 15: a card round from the deal to the result, its menu and interruption. */
public class RoundTest {
    /**
     * Raw key codes sent to the emulator; the digit keys below are sent as their character codes,
     * for example 48 for 0, 55 for 7 and 57 for 9.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static LandlordGameCanvas c;
    static TileGame g;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startMusicOff();
        c = GameDriver.canvas;
        g = GameDriver.game;
    }

    static byte card(int rank, int suit) {
        return GameDriver.card(rank, suit);
    }

    @Test
    public void quickGameDealsOneCardAFrameThenBidsAndGivesTheLandlordTheBottomCards() throws Exception {
        c.setScene((byte) 2);
        c.menuIndex = 0;
        // Leaves seat 0 with no props, so none are offered between the two OK presses.
        c.propCounts[0] = 0;
        GameDriver.keys(OK, OK); // start game, quick game
        GameDriver.waitFor("dealing", new GameDriver.Check() { public boolean ok() { return TileGame.scene == 3 && g.turnState == 1; } }, 20000);
        Thread.sleep(500);
        // Each seat's phase counts the cards dealt to it, and the full deal is 3 × 17 = 51, so a
        // sum strictly between 0 and 51 shows the deal is spread over frames.
        int dealt = g.players[0].phase + g.players[1].phase + g.players[2].phase;
        assertTrue("cards go out one a frame, " + dealt + " after half a second", dealt > 0 && dealt < 51);
        // One-element holders, because the anonymous Check can only capture final locals; each
        // computer seat's first bubble is kept with its bid joined by "|".
        final boolean[] seen = new boolean[3];
        final String[] bubble = new String[3];
        GameDriver.waitFor("bidding ends", new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (g.turnState == 3) {
                    for (int i = 1; i < 3; i++) {
                        if (g.players[i].dialogue != null && !seen[i]) {
                            seen[i] = true;
                            bubble[i] = g.players[i].dialogue + "|" + g.players[i].talkCount;
                        }
                    }
                    // Keys are pressed only when the human seat may act, otherwise they would be
                    // lost or go to another state.
                    if (g.currentPlayer == 0 && !g.waiting && !c.paused && !g.busy) {
                        // the cursor visits pass and the bids above the current one only
                        int level = g.bidLevel;
                        for (int i = 0; i < 4; i++) {
                            GameDriver.key(RIGHT);
                            assertTrue(g.cursor == 0 || g.cursor > level);
                        }
                        // From any start, four RIGHT presses must end on bid 3, so the cursor
                        // stops at the top bid instead of wrapping back to pass.
                        assertEquals(3, g.cursor);
                        GameDriver.key(LEFT);
                        assertTrue(g.cursor == 0 || g.cursor > level);
                        // This bids what LEFT selected; at level 2, for example, the cursor goes
                        // from 3 back to 0 and seat 0 passes.
                        GameDriver.key(OK);
                    }
                }
                return g.turnState == 5;
            }
        }, 60000);
        for (int i = 1; i < 3; i++) {
            if (seen[i]) {
                String[] b = bubble[i].split("\\|");
                // A recorded bid of "0" must show the pass text, and any other bid, for example
                // "2", must show the number followed by the points character.
                assertEquals(b[1].equals("0") ? "不叫" : b[1] + "分", b[0]);
            }
        }
        assertTrue(seen[1] || seen[2]);
        byte lord = g.landlord;
        assertTrue(lord >= 0 && lord < 3);
        assertTrue(g.bidLevel > 0);
        for (int i = 0; i < 3; i++) {
            int left = g.players[i].bufferLength;
            // The landlord holds or has played 17 + 3 bottom cards = 20, and the other seats 17
            // each.
            assertEquals(i == lord ? 20 : 17, left + countPlayed(i));
        }
        for (int k = 0; k < 3; k++) {
            assertTrue("bottom card " + k + " went to the landlord", holdsOrPlayed(lord, g.bottomCards[k]));
        }
    }

    /**
     * Cards past bufferLength in the buffer are counted as played, so held plus played covers the
     * whole dealt hand.
     */
    private int countPlayed(int seat) {
        return g.players[seat].buffer.length - g.players[seat].bufferLength;
    }

    /**
     * Scans the whole buffer, so cards the seat has already played still count.
     */
    private boolean holdsOrPlayed(int seat, byte card) {
        for (int i = 0; i < g.players[seat].buffer.length; i++) {
            if (g.players[seat].buffer[i] == card) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playingMovesMarksHintsSortsAndPlaysOnlyLegalCards() throws Exception {
        byte[] hand = {card(3, 0), card(3, 1), card(4, 0), card(5, 0), card(6, 0), card(7, 0), card(8, 0), card(10, 0), 53};
        GameDriver.arrangeLead(hand);
        // sorted highest first: 53, 10, 8, 7, 6, 5, 4, 3, 3
        assertEquals(53, g.players[0].buffer[0]);
        GameDriver.key(RIGHT);
        assertEquals(1, g.cursor);
        GameDriver.keys(LEFT, LEFT);
        // Starting from 1, two LEFT presses go 1 → 0 → 8, so here the cursor wraps across the 9
        // cards.
        assertEquals(8, g.cursor);
        GameDriver.keys(UP);
        assertTrue(g.marked[8]);
        GameDriver.keys(DOWN);
        assertFalse(g.marked[8]);
        // holding a direction repeats after a short wait
        int before = g.cursor;
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        Thread.sleep(900);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
        Thread.sleep(150);
        // The modulo keeps a wrapped move positive, for example 8 → 2 gives (2 − 8 + 9) % 9 = 3.
        int moved = (g.cursor - before + 9) % 9;
        assertTrue("moved " + moved, moved >= 2);
        // a joker and a ten are no legal kind: nothing is played
        g.cursor = 0;
        // This marks slot 0 (53) and slot 1 (the 10), a pair that is not a valid play, so the play
        // button must stay hidden.
        GameDriver.keys(UP, RIGHT, UP);
        assertFalse(c.sendShown);
        GameDriver.key(OK);
        assertEquals(9, g.players[0].bufferLength);
        assertEquals(-1, g.lastPlayer);
        // 7 clears the marks; 9 twice groups the pair first and the mark follows its card
        GameDriver.key(55);
        assertFalse(g.marked[0] || g.marked[1]);
        assertEquals(0, g.cursor);
        // The first 9 press moves the pair of 3s to the front of the hand; the check then requires
        // the mark to stay on 53 wherever it now sits.
        GameDriver.keys(UP, 57, 57);
        assertEquals(card(3, 1), g.players[0].buffer[0]);
        for (int i = 0; i < 9; i++) {
            assertEquals(g.players[0].buffer[i] == 53, g.marked[i]);
        }
        GameDriver.key(55);
        // 0 marks a hint, a legal lead, and the play button shows; OK plays it
        GameDriver.key(48);
        int n = 0;
        for (int i = 0; i < 9; i++) {
            n += g.marked[i] ? 1 : 0;
        }
        assertTrue(n > 0);
        assertTrue(g.marked[g.cursor]);
        // Gives the canvas time to draw the play button that the hint enables.
        Thread.sleep(150);
        assertTrue(c.sendShown);
        GameDriver.key(OK);
        assertEquals(0, g.lastPlayer);
        assertEquals(9 - n, g.players[0].bufferLength);
        assertTrue(c.paused);
        // the computer seats answer or pass, and the turn comes back
        GameDriver.waitFor("seat 0 again", new GameDriver.Check() { public boolean ok() { return g.currentPlayer == 0 && !c.paused || g.turnState == 7; } }, 20000);
    }

    @Test
    public void roundEndSettlesRevealsAndContinuesThenQuits() throws Exception {
        GameDriver.arrangeLead(new byte[] {card(9, 0)});
        GameDriver.freeze();
        // Frozen, so that the settlement inputs are set between frames.
        g.landlord = 1; // seat 1 is the landlord; seat 0 is about to win with seat 2
        g.bidLevel = 2;
        g.multiplier = 3;
        g.players[0].score = 50;
        g.players[1].score = 100;
        g.players[2].score = 40;
        GameDriver.resume();
        // Marks and plays seat 0's last card, which ends the round.
        GameDriver.keys(UP, OK);
        waitReveal();
        // The stake is bidLevel 2 × multiplier 3 = 6: each winning farmer gains 6 (50 → 56, 40 →
        // 46) and the landlord pays both, 2 × 6 = 12 (100 → 88).
        assertEquals(56, g.players[0].score);
        assertEquals(6, g.players[0].scoreChange);
        assertEquals(88, g.players[1].score);
        assertEquals(-12, g.players[1].scoreChange);
        assertEquals(46, g.players[2].score);
        assertEquals(56, c.score);
        // LEFT and RIGHT switch the result choice between frame 1 and frame 0; OK on frame 0
        // starts the next deal.
        GameDriver.key(LEFT);
        assertEquals(1, c.finalEffect.frame);
        GameDriver.key(RIGHT);
        assertEquals(0, c.finalEffect.frame);
        GameDriver.key(OK);
        GameDriver.waitFor("next deal", new GameDriver.Check() { public boolean ok() { return g.turnState == 1; } }, 5000);
        // The reveal counter is reset for the new round, while the scores carry over.
        assertEquals(-1, c.revealCount);
        assertEquals(56, g.players[0].score);
        assertEquals(88, g.players[1].score);
        // the second round's result reveals and takes OK too
        GameDriver.waitPlay();
        GameDriver.arrangeLead(new byte[] {card(9, 0)});
        GameDriver.keys(UP, OK);
        waitReveal();
        // Choosing frame 1 this time leaves the round for scene 4.
        GameDriver.keys(LEFT, OK);
        GameDriver.waitScene(4);
    }

    private void waitReveal() throws Exception {
        GameDriver.waitFor("result rows", new GameDriver.Check() {
            public boolean ok() { return g.turnState == 7 && c.effectActive && c.revealCount == 3 && c.bombActive && !c.paused; }
        }, 20000);
        // Lets the reveal finish drawing before keys are sent.
        Thread.sleep(300);
    }

    @Test
    public void inGameMenuReturnsShowsHelpMainMenuAndSound() throws Exception {
        GameDriver.arrangeLead(new byte[] {card(9, 0), card(11, 2)});
        GameDriver.key(SOFT_LEFT);
        assertEquals(24, TileGame.scene);
        int index = ((Integer) GameDriver.get(c, "gameMenuIndex")).intValue();
        // The menu keeps its last selection between tests, so the cursor is first brought back to
        // entry 0.
        for (int i = index; i > 0; i--) {
            GameDriver.key(UP);
        }
        GameDriver.keys(DOWN, OK);
        assertEquals(33, TileGame.scene);
        // Ending on page 1 after LEFT then RIGHT shows that LEFT on the first page does not go
        // below it.
        GameDriver.keys(LEFT, RIGHT);
        assertEquals(1, c.gameHelpPage);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(24, TileGame.scene);
        // Back in the menu the cursor is still on help (entry 1), so two DOWN presses reach sound
        // at entry 3.
        GameDriver.keys(DOWN, DOWN, OK);
        assertEquals(34, TileGame.scene);
        BgmPlayer.enabled = false;
        GameDriver.key(OK);
        assertTrue(BgmPlayer.enabled);
        GameDriver.keys(DOWN, OK);
        assertEquals(2, c.soundOption);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(24, TileGame.scene);
        // Three UP presses return to entry 0, which resumes the round with seat 0's two cards
        // untouched.
        GameDriver.keys(UP, UP, UP, OK);
        assertEquals(3, TileGame.scene);
        assertEquals(2, g.players[0].bufferLength);
        GameDriver.keys(SOFT_LEFT, DOWN, DOWN, OK);
        assertEquals(2, TileGame.scene);
    }

    @Test
    public void hidingTheCanvasAsksToContinueInARoundAndToExitElsewhere() throws Exception {
        GameDriver.arrangeLead(new byte[] {card(9, 0), card(11, 2)});
        BgmPlayer.enabled = true; // music on, as the sound prompt's left soft key sets it
        BgmPlayer.play(BgmPlayer.mode);
        assertTrue(BgmPlayer.isPlaying());
        hideAndShow();
        assertFalse("the music stops", BgmPlayer.isPlaying());
        assertTrue(g.busy);
        assertEquals(3, g.stage);
        GameDriver.key(OK);
        assertFalse(g.busy);
        assertEquals(3, TileGame.scene);
        assertTrue("the music starts again", BgmPlayer.isPlaying());
        // With the music off, the next prompt is checked only for its keys.
        BgmPlayer.enabled = false;
        BgmPlayer.stop2();
        hideAndShow();
        // In a round, RIGHT then OK takes the second choice of the prompt, which leads to scene 4.
        GameDriver.keys(RIGHT, OK);
        GameDriver.waitScene(4);
        hideAndShow();
        assertEquals(4, g.stage);
        // Outside a round the prompt is stage 4; its second choice closes it and the MIDlet keeps
        // running.
        GameDriver.keys(RIGHT, OK);
        assertFalse(g.busy);
        assertTrue(GameMidlet.running);
    }

    private void hideAndShow() throws Exception {
        Display d = Display.getDisplay(GameMidlet.instance);
        // Showing another Displayable hides the canvas and showing it again brings it back, which
        // triggers the canvas's hideNotify and showNotify; the sleeps let the display thread
        // deliver them.
        d.setCurrent(new Form("call"));
        Thread.sleep(300);
        d.setCurrent(c);
        Thread.sleep(300);
    }
}
