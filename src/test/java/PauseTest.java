/*
 * Covers the in-game pause menu, saving and continuing a round, and the pause that hiding the
 * canvas causes. Resuming is checked through timerBase, which must move forward by at least the
 * time waited while paused and by no more than the whole pause, so paused time is not charged to
 * the round's clock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause menu with its save, continuing a save, and interruptions. */
public class PauseTest {

    static void pick(int item) throws Exception {
        Game.set("menuIndex", item);
        Game.key(GameConstants.KEY_FIRE);
    }

    /**
     * Item 3 of the pause menu saves; the test waits until its message is hidden before going on.
     */
    static void saveAndWait() throws Exception {
        Game.key(GameConstants.KEY_SOFT_LEFT);
        pick(3);
        assertEquals("保存成功", Game.get("messageText"));
        Game.waitFor(() -> !(Boolean) Game.get("messageShown"));
    }

    @Test
    public void pauseMenuResumesShowsHelpTogglesMusicSavesAndQuits() throws Exception {
        Game.title();
        Game.play(0);
        long timerBase = Game.canvas.timerBase;
        long start = System.currentTimeMillis();
        Game.key(GameConstants.KEY_SOFT_LEFT);
        assertEquals(12, GameCanvas.screenState);
        // Down twice and up once leave the cursor on item 1, which opens the paged screen 18. Its
        // pages turn, and the right soft key returns to the pause menu.
        Game.key(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN, GameConstants.KEY_UP);
        assertEquals(1, Game.get("menuIndex"));
        Thread.sleep(300);
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(18, GameCanvas.screenState);
        Game.frames(2);
        assertTrue((Integer) Game.get("pageCount") > 1);
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(1, Game.get("pageIndex"));
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(12, GameCanvas.screenState);
        // Item 2 toggles the music, on and then off.
        pick(2);
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.STARTED);
        pick(2);
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.PREFETCHED);
        Thread.sleep(300);
        pick(0);
        long paused = System.currentTimeMillis() - start;
        assertEquals(7, GameCanvas.screenState);
        // The two 300 ms sleeps set the 600 ms lower bound.
        assertTrue(Game.canvas.timerBase - timerBase >= 600);
        assertTrue(Game.canvas.timerBase - timerBase <= paused);

        saveAndWait();
        // The save lands in record store CCS0 as one record.
        RecordStore store = RecordStore.openRecordStore("CCS0", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Item 4 asks first on screen 71. The right soft key keeps the game paused, and the left
        // one quits to the title.
        pick(4);
        assertEquals(71, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(12, GameCanvas.screenState);
        pick(4);
        Game.key(GameConstants.KEY_SOFT_LEFT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void continueBringsASavedRoundBackAndAnEmptySlotStays() throws Exception {
        Game.title();
        Game.play(0);
        Game.skewer(1);
        GameCanvas.score = 7;
        // Score and skill charges are set to values that the load must bring back.
        GameCanvas.skillCharges = new int[]{10, 20, 30};
        saveAndWait();
        // Each of the 43 cells is packed as type * 100000 + x * 1000 + y, or -1 when empty; type 2
        // at x 60, y -30 gives 259970.
        int[] saved = new int[43];
        for (int index = 0; index < 43; ++index) {
            BlinkingButton cell = GameCanvas.cells[index];
            saved[index] = cell == null ? -1 : cell.imageIndex * 100000 + cell.x * 1000 + cell.y;
        }
        // The slot of the first removed cell must come back too.
        int taken = ((BlinkingButton) GameCanvas.removedCells.elementAt(0)).slotIndex;
        pick(4);
        Game.key(GameConstants.KEY_SOFT_LEFT);
        Game.waitState(2);

        Game.set("mainMenuIndex", 1);
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(16, GameCanvas.screenState);
        // Slot 2 is empty, so it shows a message and stays on screen 16. The cursor wraps over
        // three slots, so down, up, down from 2 ends on 0, the saved slot.
        Game.key(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN);
        assertEquals(2, Game.get("menuCursor"));
        Game.key(GameConstants.KEY_FIRE);
        assertEquals("无记录", Game.get("messageText"));
        assertEquals(16, GameCanvas.screenState);
        Game.waitFor(() -> !(Boolean) Game.get("messageShown"));
        Game.key(GameConstants.KEY_DOWN, GameConstants.KEY_UP, GameConstants.KEY_DOWN);
        assertEquals(0, Game.get("menuCursor"));
        Game.key(GameConstants.KEY_FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.animDone);
        assertEquals(7, GameCanvas.score);
        assertArrayEquals(new int[]{10, 20, 30}, GameCanvas.skillCharges);
        assertEquals(1, GameCanvas.cellCount);
        assertEquals(taken, ((BlinkingButton) GameCanvas.removedCells.elementAt(0)).slotIndex);
        for (int index = 0; index < 43; ++index) {
            BlinkingButton cell = GameCanvas.cells[index];
            assertEquals(saved[index], cell == null ? -1 : cell.imageIndex * 100000 + cell.x * 1000 + cell.y);
        }
        Game.quit();
    }

    @Test
    public void anInterruptionPausesUntilTheLeftSoftKey() throws Exception {
        Game.title();
        Game.play(0);
        long timerBase = Game.canvas.timerBase;
        long start = System.currentTimeMillis();
        // Hiding and showing the canvas opens the interruption pause on screen 17. It ignores the
        // right soft key and NUM5 and resumes only with the left one.
        Game.serially(() -> Game.canvas.hideNotify());
        Game.serially(() -> Game.canvas.showNotify());
        assertEquals(17, GameCanvas.screenState);
        Thread.sleep(300);
        Game.key(GameConstants.KEY_SOFT_RIGHT, GameConstants.KEY_NUM5);
        assertEquals(17, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_LEFT);
        long paused = System.currentTimeMillis() - start;
        assertEquals(7, GameCanvas.screenState);
        assertTrue(Game.canvas.timerBase - timerBase >= 300);
        assertTrue(Game.canvas.timerBase - timerBase <= paused);
        Game.quit();
    }
}
