import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's Headless host (surefire forks one JVM per
 * test class) and sends it keys the way the device does.
 */
public final class GameDriver {
    public static LandlordGameCanvas canvas;
    public static TileGame game;

    /** Starts the game and waits for the sound prompt. */
    public static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        canvas = LandlordGameCanvas.getInstance();
        game = (TileGame) get(canvas, "state");
        waitFor("sound prompt", new Check() { public boolean ok() { return TileGame.scene == 15 && !game.busy; } }, 20000);
        // Headless with the system class loader gives the MIDlet's own threads no MIDlet context, so
        // images the loader reads before the host has made the MIDlet current are "not found". The
        // game's loader then runs once more, as the splash runs it.
        if (get(canvas, "numberImage") == null || canvas.propNumberImage == null
                || canvas.levelNameFrame == null || canvas.resultNumberImages == null) {
            System.err.println("GameDriver: the host lost images at start; loading again");
            canvas.loadAll();
        }
    }

    /** Starts the game and answers the sound prompt with music off: the main menu. */
    public static void startMusicOff() throws Exception {
        start();
        key(-7);
        waitScene(2);
    }

    /** Presses and releases a key, waiting for the main loop to take it and run one frame. */
    public static void key(int code) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        // the host hands the press to the canvas on its event thread, in order with callSerially
        final CountDownLatch handed = new CountDownLatch(1);
        da.getDisplay().callSerially(new Runnable() {
            public void run() {
                handed.countDown();
            }
        });
        handed.await(3, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 3000;
        while (((Integer) get(canvas, "pendingKey")).intValue() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        da.keyReleased(code);
        Thread.sleep(120);
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitScene(final int scene) throws Exception {
        waitFor("scene " + scene, new Check() { public boolean ok() { return TileGame.scene == scene; } }, 20000);
    }

    /** Card number of a rank (3..15) and suit (0..3); the jokers are 53 and 54. */
    public static byte card(int rank, int suit) {
        return (byte) ((rank - 3) * 4 + suit + 1);
    }

    /** From any scene, main menu "continue" starts a quick round; waits for cards in play. */
    public static void startRound() throws Exception {
        canvas.setScene((byte) 2);
        canvas.menuIndex = 1;
        key(-5);
        waitPlay();
    }

    /** Waits for cards in play; seat 0 bids the lowest bid it may when its turn comes. */
    public static void waitPlay() throws Exception {
        waitFor("play", new Check() {
            public boolean ok() throws Exception {
                if (game.turnState == 3 && game.currentPlayer == 0 && !game.waiting && !canvas.paused && !game.busy) {
                    keys(-4, -5);
                }
                return TileGame.scene == 3 && game.turnState == 5;
            }
        }, 60000);
    }

    /** Stops the round's clock by opening the in-game menu (its scene runs no timers). */
    public static void freeze() throws Exception {
        canvas.setScene((byte) 24);
        Thread.sleep(150);
    }

    public static void resume() throws Exception {
        canvas.setScene((byte) 3);
        Thread.sleep(150);
    }

    /** Starts a round if none is in play and makes it seat 0's turn with hand, to lead freely. */
    public static void arrangeLead(byte[] hand) throws Exception {
        if (TileGame.scene != 3 && TileGame.scene != 24 || game.turnState != 5) {
            startRound();
        }
        freeze();
        game.currentPlayer = 0;
        game.waiting = false;
        game.pendingAnim = false;
        set(game, "animating", Boolean.FALSE);
        set(game, "lastType", Byte.valueOf((byte) 0));
        call(game, "setLastPlay", new Object[] {null});
        game.players[0].setCards(hand);
        call(game, "countRanks", Byte.valueOf((byte) 0));
        call(game, "analyzeHand", Byte.valueOf((byte) 0));
        game.marked = new boolean[hand.length];
        game.cursor = 0;
        canvas.paused = false;
        resume();
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a private method of the running game by name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
