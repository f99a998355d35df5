/*
 * Drives whole rounds of the running game in mode 0 through keys and direct field changes, then
 * checks the static state GameCanvas shares across the game. Each test starts from a fresh title
 * and round in newRound. quit ends a round still in play so the next test does not inherit it.
 * live and below count cells in GameCanvas.cells. Removal, refill and the end sprite finish over
 * later frames, so several tests poll with Game.waitFor before they assert.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Play in level mode, each test in a new round. */
public class PlayTest {
    GameCanvas canvas;

    @Before
    public void newRound() throws Exception {
        canvas = Game.title();
        Game.play(0);
    }

    @After
    public void quit() throws Exception {
        // A round that has already ended is left as it is; the tests that end one leave its
        // screens themselves with soft keys.
        if (GameCanvas.screenState == 7 && !GameCanvas.roundEnded) {
            Game.quit();
        }
    }

    /**
     * Empty slots in the shared cells array are null, so this is the number of cells on the board.
     */
    static int live() {
        int count = 0;
        for (BlinkingButton cell : GameCanvas.cells) {
            count += cell == null ? 0 : 1;
        }
        return count;
    }

    /**
     * Counts the cells whose y is greater than 0.
     */
    static int below() {
        int count = 0;
        for (BlinkingButton cell : GameCanvas.cells) {
            count += cell != null && cell.y > 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theSkewerMovesInColumnsWithinItsRange() throws Exception {
        // Columns are 30 apart from 0 to 150. The three right presses, KEY_NUM6 among them, stop
        // at 150, and the six left presses stop at 0 instead of going negative.
        assertEquals(90, GameCanvas.cursorX);
        Game.key(GameConstants.KEY_RIGHT, GameConstants.KEY_NUM6, GameConstants.KEY_RIGHT);
        assertEquals(150, GameCanvas.cursorX);
        Game.key(GameConstants.KEY_LEFT, GameConstants.KEY_LEFT, GameConstants.KEY_LEFT, GameConstants.KEY_LEFT, GameConstants.KEY_NUM4,
                GameConstants.KEY_LEFT);
        assertEquals(0, GameCanvas.cursorX);
        Game.key(GameConstants.KEY_RIGHT);
        // While fire is held, one right press still moves the skewer a single column, to 30. Fire
        // is released at the end so the key state is restored.
        Game.serially(() -> canvas.keyPressed(GameConstants.KEY_FIRE));
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(30, GameCanvas.cursorX);
        Game.serially(() -> canvas.keyReleased(GameConstants.KEY_FIRE));
    }

    @Test
    public void aRunOfThreeIsEatenForPointsTimeAndCharge() throws Exception {
        Game.column(1, 1, 1, 2, 3);
        // The first charge is empty, the second is 2 short of 100 and the third is at 100. The run
        // of three should raise the first two by 2 each and leave the third at 100.
        GameCanvas.skillCharges = new int[]{0, 98, 100};
        // The base is pushed back a minute so the added 5000 ms is not held back by the bound on
        // the current time that RulesTest checks.
        canvas.timerBase = System.currentTimeMillis() - 60000;
        long timerBase = canvas.timerBase;
        Game.skewer(3);
        // Once removedCells is empty, an empty Game.serially task makes the checks come after
        // anything queued before it.
        Game.waitFor(() -> GameCanvas.removedCells.isEmpty());
        Game.serially(() -> { });
        assertTrue(GameCanvas.bombActive);
        assertEquals(1, GameCanvas.score);
        assertEquals(timerBase + 5000, canvas.timerBase);
        assertArrayEquals(new int[]{2, 100, 100}, GameCanvas.skillCharges);
        assertEquals(0, GameCanvas.cellCount);
        assertEquals(27, live());
        // Waits out the bomb so it cannot carry into the next test.
        Game.waitFor(() -> !GameCanvas.bombActive);
    }

    @Test
    public void aFullRowIsCountedAndANewRowDropsIn() throws Exception {
        // The bottom row count is one short of the 6 that shiftRows treats as full. After the
        // pick, the checks expect one full row counted and row 1's count of 2 moved down to row 0.
        canvas.rowCounts[0] = 5;
        canvas.rowCounts[1] = 2;
        Game.column(0, 1);
        Game.skewer(1);
        // The row drop and refill run over frames, so the test waits for cursorY 30 with no refill
        // pending.
        Game.waitFor(() -> GameCanvas.cursorY >= 30 && !GameCanvas.refillPending);
        assertEquals(1, GameCanvas.stepCount);
        assertArrayEquals(new int[]{2, 0, 0, 0, 0, 0}, canvas.rowCounts);
        assertEquals(36, live());
        int top = 0;
        // New cells of the refill land at y -120; six there make one whole new row across the six
        // columns.
        for (BlinkingButton cell : GameCanvas.cells) {
            top += cell != null && cell.y == -120 ? 1 : 0;
        }
        assertEquals(6, top);
    }

    @Test
    public void skillsWorkOnlyWithAFullGauge() throws Exception {
        // Two cells are on removedCells. At 99 every gauge is one short, so none of the three
        // skill keys changes anything: two cells stay taken and 30 remain.
        Game.column(0, 1);
        Game.skewer(2);
        GameCanvas.skillCharges = new int[]{99, 99, 99};
        Game.key(GameConstants.KEY_NUM1, GameConstants.KEY_NUM2, GameConstants.KEY_NUM3);
        assertEquals(2, GameCanvas.removedCells.size());
        assertEquals(30, live());

        // With a full gauge, skill 2 removes both taken cells: 30 becomes 28 and nothing stays on
        // the skewer.
        GameCanvas.skillCharges = new int[]{100, 100, 100};
        Game.key(GameConstants.KEY_NUM2);
        assertTrue(GameCanvas.removedCells.isEmpty());
        assertEquals(0, GameCanvas.cellCount);
        assertEquals(28, live());
        // Skill 1 adds six cells (28 to 34), five of them with y above 0.
        Game.key(GameConstants.KEY_NUM1);
        assertEquals(34, live());
        assertEquals(5, below());
        // Skill 3 then leaves 29 cells, none with y above 0. Each skill used sets its own charge
        // back to 0.
        Game.key(GameConstants.KEY_NUM3);
        assertEquals(29, live());
        assertEquals(0, below());
        assertArrayEquals(new int[]{0, 0, 0}, GameCanvas.skillCharges);

        // Run again on its own, skill 3 adds one cell (29 to 30), and still none has y above 0.
        GameCanvas.skillCharges[2] = 100;
        Game.key(GameConstants.KEY_NUM3);
        assertEquals(30, live());
        assertEquals(0, below());

        // With one cell taken, skill 3 must keep that same object in its own slot, so the check is
        // by identity.
        Game.skewer(1);
        BlinkingButton picked = (BlinkingButton) GameCanvas.removedCells.elementAt(0);
        GameCanvas.skillCharges[2] = 100;
        Game.key(GameConstants.KEY_NUM3);
        assertSame(picked, GameCanvas.cells[picked.slotIndex]);
    }

    @Test
    public void theEighthPickupEndsTheRound() throws Exception {
        // With cellCount at 7, taking an eighth cell ends the round at once.
        GameCanvas.cellCount = 7;
        Game.skewer(8);
        assertTrue(GameCanvas.roundEnded);
        Game.waitFor(() -> Game.get("endSprite") != null);
        // The first right soft key leads to state 13, and the second leaves it.
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(13, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
    }

    @Test
    public void theTimerRunningOutEndsTheRound() throws Exception {
        // Setting the timer base 150 s back ends the round on time without a win.
        canvas.timerBase = System.currentTimeMillis() - 150000;
        Game.waitFor(() -> GameCanvas.roundEnded);
        assertFalse(GameCanvas.roundWon);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(13, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
    }
}
