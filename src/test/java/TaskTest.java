/*
 * Plays task mode, mode 1, from the title through all five levels, and also backs out of the goal
 * screen and loses a level. eat lays a column of one food and takes it as one run. nextLevel waits
 * for a win, passes through states 14 and 5 checking the 600 result and the next goal text, then
 * fires into play and waits for state 7 with animDone. Goal counters in stageData are set one
 * short of their targets (14 of 15, 9 of 10, 19 of 20), so one run wins each level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The five task levels and their goals. */
public class TaskTest {

    static int[][] goals() throws Exception {
        return (int[][]) Game.get("stageData");
    }

    /** Eats a run of the given length of one food. */
    static void eat(int type, int length) throws Exception {
        int[] types = new int[length];
        Arrays.fill(types, type);
        Game.column(types);
        Game.skewer(length);
    }

    /** From a won level through its result to the next goal, and into play. */
    static void nextLevel(int levelNo) throws Exception {
        Game.waitFor(() -> GameCanvas.roundWon);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(600, Game.get("lastScore"));
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(levelNo, Game.get("levelNo"));
        String goal = ((String[]) Game.get("taskGoalTexts"))[levelNo];
        assertTrue(goal.startsWith(((String[]) Game.get("textLines"))[0]));
        Game.key(GameConstants.KEY_FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.animDone);
    }

    @Test
    public void eachGoalWinsItsLevelAndTheFifthAddsTheBonusAndRanks() throws Exception {
        Game.title();
        Game.play(1);
        assertEquals(1, GameCanvas.gameMode);
        // Pausing for three frames and resuming must leave pausedTotal above 0. After nextLevel it
        // is 0 again.
        Game.key(GameConstants.KEY_SOFT_LEFT);
        Game.frames(3);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertTrue((Long) Game.get("pausedTotal") > 0);
        goals()[0][1] = 14;
        eat(goals()[0][0], 3);
        nextLevel(1);
        assertEquals(0L, Game.get("pausedTotal"));

        // Level 1 is won by a run of three while the timer base is 3 s old.
        Game.canvas.timerBase = System.currentTimeMillis() - 3000;
        eat(0, 3);
        nextLevel(2);
        // At level 2 a run of three leaves the goal at 9; after a right move, a run of four wins.
        goals()[2][0] = 9;
        eat(0, 3);
        Game.waitFor(() -> GameCanvas.removedCells.isEmpty());
        assertEquals(9, goals()[2][0]);
        Game.key(GameConstants.KEY_RIGHT);
        eat(0, 4);
        nextLevel(3);
        goals()[3][0] = 19;
        eat(0, 3);
        nextLevel(4);
        goals()[4][0] = 9;
        eat(0, 5);

        // A run of five wins level 4, and the task then reaches state 9 back in mode 0.
        Game.waitState(9);
        assertEquals(0, GameCanvas.gameMode);
        // That is 4*600 + 60 + 600 = 3060, which must then top topScores2.
        assertEquals(4 * 600 + 60 + 600, GameCanvas.score);
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(13, GameCanvas.screenState);
        assertEquals(1, Game.get("rankTab"));
        // Down then fire at name entry turns AAA into BAA in the mode-1 table, while topNames1
        // keeps AAA.
        Game.key(GameConstants.KEY_DOWN, GameConstants.KEY_FIRE);
        assertEquals("BAA", ((String[]) Game.get("topNames2"))[0]);
        assertEquals(3060, ((int[]) Game.get("topScores2"))[0]);
        assertEquals("AAA", ((String[]) Game.get("topNames1"))[0]);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
    }

    @Test
    public void backOnTheGoalLeavesTheTaskWithNoScore() throws Exception {
        Game.title();
        // Leaving the goal screen with the right soft key reaches state 3 with a score of 0.
        Game.chooseMode(1);
        assertEquals(5, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(0, GameCanvas.score);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
    }

    @Test
    public void aLostTaskGoesBackToTheTitle() throws Exception {
        Game.title();
        Game.play(1);
        // The lost level ends on time. Its right soft key leads to state 2 with gameMode and
        // levelNo back at 0.
        Game.canvas.timerBase -= 150000;
        Game.waitFor(() -> GameCanvas.roundEnded);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(0, Game.get("levelNo"));
    }
}
