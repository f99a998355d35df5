/*
 * Drives level mode from stage select to the ranking. It checks which stages can be picked, the
 * countdown before the clock starts, sixty rows winning a stage, the last stage's win screen, and
 * where a lost round's name lands in the stored ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level mode's stages, how they follow on, and the ranking entry. */
public class LevelTest {

    /** Fills the bottom row with a run of three that ends the sixtieth row. */
    static void winStage() throws Exception {
        // With the count at 59 and the bottom row one short, taking the three type 1 cells the
        // column was given finishes row sixty.
        GameCanvas.stepCount = 59;
        Game.canvas.rowCounts[0] = 5;
        Game.column(1, 1, 1);
        Game.skewer(3);
    }

    @Test
    public void stageSelectReachesUnlockedStagesThenLoadsAndCountsDown() throws Exception {
        Game.title();
        Game.chooseMode(0);
        assertEquals(4, GameCanvas.screenState);
        // With one stage unlocked, the cursor stops at 1 going down and at 0 going up.
        GameCanvas.unlockedStages = 1;
        Game.key(GameConstants.KEY_DOWN);
        assertEquals(1, Game.get("stageIndex"));
        Game.key(GameConstants.KEY_DOWN);
        assertEquals(1, Game.get("stageIndex"));
        Game.key(GameConstants.KEY_UP, GameConstants.KEY_UP);
        assertEquals(0, Game.get("stageIndex"));
        Game.key(GameConstants.KEY_DOWN, GameConstants.KEY_FIRE);
        // Stage 1 loads on screen 8 with five food types. The countdown then runs on screen 7 for
        // over 1.5 s, and the clock base is set after it ends.
        assertEquals(8, GameCanvas.screenState);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(5, GameCanvas.cellTypes);
        Game.waitState(7);
        assertFalse(GameCanvas.animDone);
        long start = System.currentTimeMillis();
        Game.waitFor(() -> GameCanvas.animDone);
        assertTrue(System.currentTimeMillis() - start > 1500);
        assertTrue(Game.canvas.timerBase > start);
        // None of the first thirty cells uses a type beyond the stage's five.
        for (int index = 0; index < 30; ++index) {
            assertTrue(GameCanvas.cells[index].imageIndex < 5);
        }
        Game.quit();
    }

    @Test
    public void sixtyRowsWinAStageAndTheFourthShowsTheWinScreenThenTheRanking() throws Exception {
        Game.title();
        GameCanvas.unlockedStages = 0;
        Game.play(0);
        winStage();
        Game.waitFor(() -> GameCanvas.roundWon);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(1, GameCanvas.unlockedStages);
        Game.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.animDone);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(5, GameCanvas.cellTypes);
        assertEquals(1, GameCanvas.score);
        int[] tile = new int[1];
        // The new stage's background is checked by its pixel at (50, 0), with alpha masked off.
        GameConstants.BACKGROUND_IMAGE.getRGB(tile, 0, 1, 50, 0, 1, 1);
        assertEquals(0xc8d8a0, tile[0] & 0xffffff);

        // Jumping to level index 3 makes the next won stage the last, which opens screen 9 before
        // the ranking.
        GameCanvas.levelIndex = 3;
        GameCanvas.score = 1000;
        winStage();
        Game.waitState(9);
        Game.key(GameConstants.KEY_FIRE);
        assertEquals(13, GameCanvas.screenState);
        assertEquals(0, Game.get("insertIndex"));
        Game.key(GameConstants.KEY_FIRE);
        // 1000 plus the 1 point a run of three scored above gives 1001 in the level tab's top row.
        assertEquals(1001, ((int[]) Game.get("topScores1"))[0]);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
    }

    @Test
    public void aLostRoundThatBeatsARowEntersANameIntoTheRanking() throws Exception {
        Game.title();
        Game.play(0);
        GameCanvas.score = 60;
        Game.canvas.timerBase -= 150000;
        Game.waitFor(() -> GameCanvas.roundEnded);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(13, GameCanvas.screenState);
        // 60 beats the third row, so the name goes in at index 2. The keys edit its letters and
        // NUM5 confirms it.
        assertEquals(2, Game.get("insertIndex"));
        Game.key(GameConstants.KEY_DOWN, GameConstants.KEY_UP, GameConstants.KEY_UP, GameConstants.KEY_RIGHT, GameConstants.KEY_NUM8,
                GameConstants.KEY_NUM8, GameConstants.KEY_RIGHT, GameConstants.KEY_RIGHT, GameConstants.KEY_LEFT, GameConstants.KEY_UP);
        Game.key(GameConstants.KEY_NUM5);
        assertEquals(-1, Game.get("insertIndex"));

        RecordStore store = RecordStore.openRecordStore("CCS_TOP", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with one int, then holds four rows of three name and score pairs. Only
        // the first pair of each row, the level tab, is kept.
        in.readInt();
        String[] names = new String[4];
        int[] scores = new int[4];
        for (int row = 0; row < 4; ++row) {
            names[row] = in.readUTF();
            scores[row] = in.readInt();
            in.readUTF();
            in.readInt();
            in.readUTF();
            in.readInt();
        }
        assertEquals("ZCZ", names[2]);
        assertEquals(60, scores[2]);
        assertEquals("CCC", names[3]);
        assertEquals(50, scores[3]);

        ((String[]) Game.get("topNames1"))[2] = "AAA";
        // The name was overwritten to AAA in memory; reloading puts ZCZ back, so loadTopScores
        // reads the stored record.
        Game.call("loadTopScores");
        assertEquals("ZCZ", ((String[]) Game.get("topNames1"))[2]);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
    }
}
