/*
 * MIDlet entry point: the constructor publishes the static instance, sets running and starts a
 * TileGame, while shutdown saves the game record, clears both statics and notifies destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    public static boolean running = false;
    private TileGame game;

    public GameMidlet() {
        instance = this;
        running = true;
        game = new TileGame();
        game.startGame();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean forced) {
        shutdown();
    }

    public final void shutdown() {
        game.game.saveRecord();
        instance = null;
        running = false;
        notifyDestroyed();
    }
}
