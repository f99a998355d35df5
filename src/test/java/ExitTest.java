/*
 * Walks the exit item at menu index 7. Declining its question returns to the title, accepting
 * opens the more games page, and that page's right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit asks, then shows the more games page, where either soft key ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenEndsFromTheMoreGamesPage() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 7);
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(72, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);

        Game.key(GameConstants.KEY_FIRE);
        Game.key(GameConstants.KEY_SOFT_LEFT);
        assertEquals(73, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        // Once CCS.instance is gone, the ranking store still holds one record.
        Game.waitFor(() -> CCS.instance == null);
        RecordStore store = RecordStore.openRecordStore("CCS_TOP", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
