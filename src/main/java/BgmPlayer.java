/*
 * Plays looping MIDI background tracks through MMAPI players. loadAll must run first to create one
 * Player per track resource. play stops any other running track, starts the chosen one looping
 * endlessly and records it in current, which stop2 and isPlaying read. The single shared listener
 * rewinds a player to its start whenever it reports end of media or a stop.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class BgmPlayer implements PlayerListener {
    public static boolean enabled = false;
    public static Player[] players = null;
    public static int current = -1;
    private static String[] trackFiles = {"menu.mid", "normal.mid"};
    public static byte mode = 0;

    private static BgmPlayer instance = new BgmPlayer();

    public static void loadAll() {
        players = new Player[trackFiles.length];
        try {
            // Any exception ends the loop, leaving that entry and every later one null.
            for (int idx = 0; idx < trackFiles.length; idx++) {
                if (players[idx] == null) {
                    players[idx] = Manager.createPlayer(
                            trackFiles[idx].getClass().getResourceAsStream("/audio/" + trackFiles[idx]),
                            "audio/midi");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void play(int idx) {
        if (!enabled) {
            return;
        }
        try {
            // Calling play with the index already in current skips the stop and just starts that
            // track again.
            if (current != -1 && current != idx) {
                players[current].stop();
            }
            players[idx].addPlayerListener(instance);
            // A loop count of -1 repeats the track indefinitely.
            players[idx].setLoopCount(-1);
            players[idx].start();
            current = idx;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop2() {
        try {
            if (current != -1 && players[current] != null
                    && players[current].getState() == Player.STARTED) {
                players[current].stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isPlaying() {
        if (current != -1 && players[current] != null
                && players[current].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player source, String event, Object data) {
        // Rewinding on STOPPED makes the next play of this track begin from its start rather than
        // where it stopped.
        if (event.equals(END_OF_MEDIA) || event.equals(STOPPED)) {
            try {
                source.setMediaTime(0);
            } catch (Exception ignored) {
            }
        }
    }
}
