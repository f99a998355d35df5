/*
 * Checks the more games item at menu index 2. Its question on screen 70 can be declined back to
 * the title. NUM5 accepts it, which ends the MIDlet and reports a message ending in the portal
 * link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The more games question, and the link that ends the MIDlet. */
public class MoreGamesTest {

    @Test
    public void moreGamesAsksThenOpensThePortalSavesAndEnds() throws Exception {
        // Collects the text of every message the emulator reports, so the link request can be
        // checked.
        Vector<String> messages = new Vector<String>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.title();
        Game.set("mainMenuIndex", 2);
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(70, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);

        Game.key(GameConstants.KEY_FIRE);
        assertEquals(70, GameCanvas.screenState);
        Game.key(GameConstants.KEY_NUM5);
        Game.waitFor(() -> CCS.instance == null);
        Game.waitFor(() -> !messages.isEmpty());
        assertTrue(messages.get(0).endsWith("http://portal.example"));
        // The ranking store holds one record after the MIDlet ends.
        RecordStore store = RecordStore.openRecordStore("CCS_TOP", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
