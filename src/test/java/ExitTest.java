/*
 * Drives the running game through the exit prompt and checks the record it saves, then wipes the
 * three fields and runs the loader to see them restored. The record is read in order: int score,
 * byte top level, two bytes left unchecked, then nine item-count bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: exit saves score, levels and items; a start reads them back. */
public class ExitTest {
    @Test
    public void exitSavesTheRecordAndAStartReadsItBack() throws Exception {
        GameDriver.startMusicOff();
        LandlordGameCanvas c = GameDriver.canvas;
        c.score = 345;
        c.maxLevel = 2;
        c.propCounts[4] = 7;
        c.menuIndex = 0;
        // From menu index 0, LEFT wraps to the last item and OK opens the exit prompt, stage 4.
        GameDriver.keys(-3, -5);
        assertEquals(4, GameDriver.game.stage);
        // RIGHT and LEFT move the choice away and back before OK confirms leaving.
        GameDriver.keys(-4, -3, -5);
        assertFalse(GameMidlet.running);

        RecordStore rs = RecordStore.openRecordStore("ddz", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(345, in.readInt());
        assertEquals(2, in.readByte());
        in.readByte();
        in.readByte();
        byte[] items = new byte[9];
        in.readFully(items);
        assertEquals(7, items[4]);

        c.score = 0;
        c.maxLevel = -1;
        c.propCounts[4] = 0;
        c.loadAll(); // what a start runs first
        assertEquals(345, c.score);
        assertEquals(2, c.maxLevel);
        assertEquals(7, c.propCounts[4]);
    }
}
