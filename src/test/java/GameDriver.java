import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        waitFor("sound prompt", new Check() { public boolean ok() { return TileGame.lastAction == 15 && !game.busy; } }, 20000);
    }

    /** Presses and releases a key, waiting for the main loop to take it and run one frame. */
    public static void key(int code) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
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
        waitFor("scene " + scene, new Check() { public boolean ok() { return TileGame.lastAction == scene; } }, 20000);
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
