/*
 * Plays endless mode by driving keys and setting state, and checks that the number of food types
 * grows every forty rows and stops at seven. It then checks that a round lost on time ranks its
 * score in the endless tab.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Endless mode. */
public class EndlessTest {

    /** Fills the bottom row with one more pickup, and waits for the new row. */
    static void fillRow(int rowsBefore) throws Exception {
        GameCanvas.stepCount = rowsBefore;
        Game.canvas.rowCounts[0] = 5;
        Game.skewer(GameCanvas.cellCount + 1);
        Game.waitFor(() -> GameCanvas.cursorY >= 30 && !GameCanvas.refillPending);
        assertEquals(rowsBefore + 1, GameCanvas.stepCount);
    }

    @Test
    public void aNewFoodEveryFortyRowsUpToSevenAndALossRanks() throws Exception {
        Game.title();
        Game.play(2);
        assertEquals(2, GameCanvas.gameMode);
        assertEquals(4, GameCanvas.cellTypes);
        // 38 becomes 39 rows, still four types. 39 becomes 40, which brings the fifth type and its
        // image. 80 and 120 bring the sixth and seventh, and 160 adds none.
        fillRow(38);
        assertEquals(4, GameCanvas.cellTypes);
        fillRow(39);
        assertEquals(5, GameCanvas.cellTypes);
        assertNotNull(GameConstants.normalImages[4]);
        fillRow(79);
        fillRow(119);
        assertEquals(7, GameCanvas.cellTypes);
        fillRow(159);
        assertEquals(7, GameCanvas.cellTypes);

        GameCanvas.score = 600;
        // Moving the timer start back 150 s runs the round's clock out.
        Game.canvas.timerBase -= 150000;
        Game.waitFor(() -> GameCanvas.roundEnded);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(13, GameCanvas.screenState);
        assertEquals(2, Game.get("rankTab"));
        assertEquals(0, Game.get("insertIndex"));
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(600, ((int[]) Game.get("topScores3"))[0]);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
    }
}
