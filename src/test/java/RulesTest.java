/*
 * Calls single game methods by name through Game.call, reading and writing fields with Game.get
 * and Game.set, on one game left at the title by atTheTitle. It checks the GameCanvas fields each
 * call changes. skewer replaces the board with a known line of cells, all on removedCells; eat
 * turns such a line into one whole run for removeChain. The tests cover run finding, run removal,
 * task goal counting, row shifting and refill, score-table insertion, the end bonus, the save
 * record layout and reload, and AnimSprite stepping. All tests share the running game, so several
 * restore gameMode, levelNo and other globals at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game while it shows the title. */
public class RulesTest {

    @BeforeClass
    public static void atTheTitle() throws Exception {
        Game.title();
    }

    /** Puts cells of the given food types on the skewer, in slots 0, 1, 2... */
    static void skewer(int... types) throws Exception {
        // Every slot and every pick is cleared first, so cells left by an earlier test cannot join
        // a run.
        GameCanvas.removedCells.removeAllElements();
        for (int index = 0; index < GameCanvas.cells.length; ++index) {
            GameCanvas.cells[index] = null;
        }
        for (int index = 0; index < types.length; ++index) {
            GameCanvas.cells[index] = new BlinkingButton(types[index]);
            GameCanvas.cells[index].slotIndex = index;
            GameCanvas.removedCells.addElement(GameCanvas.cells[index]);
        }
        GameCanvas.cellCount = types.length;
        // Chain bounds and the launch flag are reset, so assertChain only sees what the called
        // method sets.
        Game.canvas.chainStart = 0;
        Game.canvas.chainEnd = 0;
        GameCanvas.launchRequested = false;
    }

    /**
     * An end of -1 means no run: launchRequested is false and both bounds stay 0. Otherwise
     * chainEnd is the first index of the run and chainStart is one past its last.
     */
    static void assertChain(int end, int start) {
        assertEquals(end >= 0, GameCanvas.launchRequested);
        assertEquals(Math.max(end, 0), Game.canvas.chainEnd);
        assertEquals(Math.max(start, 0), Game.canvas.chainStart);
    }

    @Test
    public void findChainFindsTheFirstRunOfThreeOrMore() throws Exception {
        // In 0,1,1,1,2 the 1s fill slots 1 to 3, so the run gives chainEnd 1, chainStart 4 and
        // lastChainType 1.
        skewer(0, 1, 1, 1, 2);
        Game.call("findChain");
        assertChain(1, 4);
        assertEquals(1, Game.get("lastChainType"));
        // A run that ends the skewer counts too: 1,2,1,1,1 gives 2 and 5.
        skewer(1, 2, 1, 1, 1);
        Game.call("findChain");
        assertChain(2, 5);
        // A run longer than three is taken whole: five 2s give 0 and 5.
        skewer(2, 2, 2, 2, 2, 0);
        Game.call("findChain");
        assertChain(0, 5);
        // Two pairs never add up to a run, so nothing is launched.
        skewer(0, 0, 1, 1, 0, 0);
        Game.call("findChain");
        assertChain(-1, -1);
    }

    @Test
    public void removeChainEatsTheRunAndGivesPointsTimeAndCharge() throws Exception {
        // The setup is level mode at level 2, with a run of five 1s in slots 1 to 5.
        GameCanvas.gameMode = 0;
        GameCanvas.levelIndex = 2;
        GameCanvas.score = 0;
        GameCanvas.skillCharges = new int[]{0, 99, 100};
        long timerBase = System.currentTimeMillis() - 60000;
        Game.canvas.timerBase = timerBase;
        skewer(0, 1, 1, 1, 1, 1, 2);
        Game.canvas.chainEnd = 1;
        Game.canvas.chainStart = 6;
        Game.call("removeChain");
        // Expected: score +3, timer base +7000, and the first two charges +6 each, so the second
        // reaches 105 while the third stays at 100. Two cells remain on the skewer, and the one
        // from slot 6 is now second.
        assertEquals(3, GameCanvas.score);
        assertEquals(timerBase + 7000, Game.canvas.timerBase);
        assertArrayEquals(new int[]{6, 105, 100}, GameCanvas.skillCharges);
        assertEquals(2, GameCanvas.cellCount);
        assertEquals(6, ((BlinkingButton) GameCanvas.removedCells.elementAt(1)).slotIndex);
        assertNull(GameCanvas.cells[3]);

        // At level 0 a run of three adds 1 point. Because the base is only 2 s old, the time added
        // must not push it past the current time.
        GameCanvas.levelIndex = 0;
        Game.canvas.timerBase = System.currentTimeMillis() - 2000;
        skewer(1, 1, 1);
        Game.canvas.chainStart = 3;
        Game.call("removeChain");
        assertTrue(Game.canvas.timerBase <= System.currentTimeMillis());
        assertEquals(4, GameCanvas.score);
    }

    /** Removes a whole skewer that is one run of the given food. */
    static void eat(int type, int length) throws Exception {
        int[] types = new int[length];
        Arrays.fill(types, type);
        skewer(types);
        // skewer left chainEnd at 0, so the whole skewer is the run. lastChainType is set by hand
        // because findChain is not called.
        Game.canvas.chainStart = length;
        Game.set("lastChainType", type);
        Game.call("removeChain");
    }

    @Test
    public void taskLevelsCountOnlyTheirOwnRuns() throws Exception {
        GameCanvas.gameMode = 1;
        // At level 0 the goal row names food 1, so only the run of 1s raises goals[0][1] from 0 to
        // 1; the run of 2s does not.
        int[][] goals = {{1, 0, 15}, {20000}, {0, 10}, {0, 20}, {0, 10}};
        Game.set("stageData", goals);
        Game.set("levelNo", 0);
        eat(1, 3);
        eat(2, 3);
        assertEquals(1, goals[0][1]);
        // Levels 2 and 4 each count one of a run of five and a run of four, and level 3 counts a
        // run of three.
        Game.set("levelNo", 2);
        eat(0, 5);
        eat(0, 4);
        assertEquals(1, goals[2][0]);
        Game.set("levelNo", 3);
        eat(0, 3);
        assertEquals(1, goals[3][0]);
        Game.set("levelNo", 4);
        eat(0, 4);
        eat(0, 5);
        assertEquals(1, goals[4][0]);
        // Restores level mode at level 0 for later tests.
        GameCanvas.gameMode = 0;
        Game.set("levelNo", 0);
    }

    @Test
    public void fullRowsAreCountedFromTheBottomAndTheCountsMoveDown() throws Exception {
        // Counts from the bottom are 6,6,3,1,0,2. The two full bottom rows give stepCount 2 and
        // dropRows 2 with a refill pending, and the counts become 3,1,0,0,0,2.
        GameCanvas.stepCount = 0;
        System.arraycopy(new int[]{6, 6, 3, 1, 0, 2}, 0, Game.canvas.rowCounts, 0, 6);
        Game.call("shiftRows");
        assertEquals(2, GameCanvas.stepCount);
        assertEquals(2, GameCanvas.dropRows);
        assertTrue(GameCanvas.refillPending);
        assertArrayEquals(new int[]{3, 1, 0, 0, 0, 2}, Game.canvas.rowCounts);

        GameCanvas.refillPending = false;
        GameCanvas.dropRows = 0;
        // The bottom row holds 3, so nothing is counted even though rows 1 and 5 hold 6. The top
        // count becomes 0 and the rest stay.
        System.arraycopy(new int[]{3, 6, 0, 0, 0, 6}, 0, Game.canvas.rowCounts, 0, 6);
        Game.call("shiftRows");
        assertEquals(2, GameCanvas.stepCount);
        assertFalse(GameCanvas.refillPending);
        assertArrayEquals(new int[]{3, 6, 0, 0, 0, 0}, Game.canvas.rowCounts);
    }

    @Test
    public void refillGridMovesCellsDownAndFillsFreeSlotsRowByRow() throws Exception {
        GameCanvas.gameMode = 0;
        // Slot 1 is emptied and slot 2 is raised to -30. dropRows 2 moves each remaining cell down
        // 60: from 0 to 60, and from -30 to 30.
        skewer(3, 3, 3);
        GameCanvas.cells[1] = null;
        GameCanvas.cells[2].y = -30;
        GameCanvas.dropRows = 2;
        GameCanvas.refillPending = true;
        Game.call("refillGrid");
        assertEquals(60, GameCanvas.cells[0].y);
        assertEquals(30, GameCanvas.cells[2].y);
        // The free slots 1 and 3 to 13 fill in order. The first six go in the row at y -90 and the
        // next six at -120, with x stepping 30 across six columns and types below cellTypes. Slot
        // 14 stays empty.
        int[] slots = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        for (int index = 0; index < slots.length; ++index) {
            BlinkingButton cell = GameCanvas.cells[slots[index]];
            assertEquals(index % 6 * 30, cell.x);
            assertEquals(index < 6 ? -90 : -120, cell.y);
            assertEquals(slots[index], cell.slotIndex);
            assertTrue(cell.imageIndex < GameCanvas.cellTypes);
        }
        assertNull(GameCanvas.cells[14]);
        assertFalse(GameCanvas.refillPending);
        assertEquals(0, GameCanvas.dropRows);
    }

    @Test
    public void recordScoreOpensTheFirstRowTheScoreBeats() throws Exception {
        GameCanvas.gameMode = 0;
        // The table starts as 100,70,50,30,20,10. A score of 60 beats row 2. A score of 70 ties
        // row 1 and so also opens row 2. A score of 5 beats nothing, giving -1 and no name entry.
        int[] scores = {100, 70, 60, 50, 30, 20};
        int[] given = {60, 70, 5};
        int[] rows = {2, 2, -1};
        for (int index = 0; index < given.length; ++index) {
            Game.set("topScores1", new int[]{100, 70, 50, 30, 20, 10});
            Game.set("topNames1", new String[]{"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"});
            Game.set("nameEntry", false);
            Game.set("insertIndex", -1);
            GameCanvas.score = given[index];
            Game.call("recordScore");
            assertEquals(rows[index], Game.get("insertIndex"));
            assertEquals(rows[index] >= 0, Game.get("nameEntry"));
        }
        // Inserting 60 shifts rows 2 and below down by one and drops the last. The row-2 name is
        // copied into row 3 until a new name is entered.
        Game.set("topScores1", new int[]{100, 70, 50, 30, 20, 10});
        GameCanvas.score = 60;
        Game.set("nameEntry", false);
        Game.call("recordScore");
        assertArrayEquals(scores, (int[]) Game.get("topScores1"));
        assertArrayEquals(new String[]{"AAA", "BBB", "CCC", "CCC", "DDD", "EEE"}, (String[]) Game.get("topNames1"));
        // Entry state is cleared so later screens do not start in name entry.
        Game.set("nameEntry", false);
        Game.set("insertIndex", -1);
    }

    @Test
    public void addBonusPaysForTheTaskTimeWithoutPauses() throws Exception {
        Game.set("levelNo", 0);
        Game.set("startTime", 0L);
        // endTime minus startTime minus pausedTotal is the time counted. 40 s pays 600 and 60 s
        // pays 390. 70 s with 10 s paused counts as 60 s and also pays 390. 150 s pays 60.
        long[][] cases = {{40000, 0, 600}, {60000, 0, 390}, {70000, 10000, 390}, {150000, 0, 60}};
        for (long[] given : cases) {
            GameCanvas.score = 0;
            GameCanvas.roundWon = true;
            Game.set("endTime", given[0]);
            Game.set("pausedTotal", given[1]);
            Game.call("addBonus");
            assertEquals(given[2], GameCanvas.score);
        }
        // A round that ended without a win still scores 60 here.
        GameCanvas.roundWon = false;
        GameCanvas.roundEnded = true;
        GameCanvas.score = 0;
        Game.call("addBonus");
        assertEquals(60, GameCanvas.score);
        GameCanvas.roundEnded = false;
    }

    @Test
    public void theTaskSaveRecordKeepsItsFieldOrderAndLoadsBack() throws Exception {
        GameCanvas.levelIndex = 0;
        GameCanvas.score = 9;
        GameCanvas.cellTypes = 4;
        skewer(3);
        GameCanvas.cells[0].x = 30;
        GameCanvas.cells[0].y = -60;
        GameCanvas.cells[0].disabled = true;
        GameCanvas.skillCharges = new int[]{1, 2, 3};
        Game.set("pauseStart", 5000L);
        Game.canvas.timerBase = 1000;
        Game.set("pausedTotal", 700L);
        System.arraycopy(new int[]{1, 2, 3, 4, 5, 6}, 0, Game.canvas.rowCounts, 0, 6);
        Game.set("levelNo", 2);
        ((int[][]) Game.get("stageData"))[2][0] = 4;
        // saveGame for slot 1 writes record 1 of store CCS1, which is read back raw below to fix
        // the byte order.
        Game.call("saveGame", 1);

        RecordStore store = RecordStore.openRecordStore("CCS1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The ints come first, then the saved cell's two flags: disabled true, then false.
        assertArrayEquals(new int[]{0, 9, 4, 1, 3, 30, -60, 0}, new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        // Each of the next 42 slots is empty and is written as a single -1.
        for (int index = 1; index < 43; ++index) {
            assertEquals(-1, in.readInt());
        }
        // Next come one cell on the skewer at slot 0, then the charges 1,2,3, then 4000, which is
        // pauseStart 5000 minus timerBase 1000.
        assertArrayEquals(new int[]{1, 0, 1, 2, 3}, new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        assertEquals(4000, in.readLong());
        for (int row = 1; row <= 6; ++row) {
            assertEquals(row, in.readInt());
        }
        // Then the task level 2 and its goal 4, pausedTotal 700, then 4000 minus 700 = 3300, and
        // nothing after.
        assertArrayEquals(new int[]{2, 4}, new int[]{in.readInt(), in.readInt()});
        assertEquals(700, in.readLong());
        assertEquals(3300, in.readLong());
        assertEquals(-1, in.read());

        // Board and task state are cleared, so loadGame must restore mode 1, level 2, goal 4 and
        // 700 ms paused. It must also put the cell back on removedCells and set startTime at least
        // 3300 ms before now.
        skewer();
        Game.set("levelNo", 0);
        Game.set("pausedTotal", 0L);
        assertEquals(Boolean.TRUE, Game.call("loadGame", 1));
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(2, Game.get("levelNo"));
        assertEquals(4, ((int[][]) Game.get("stageData"))[2][0]);
        assertEquals(700L, Game.get("pausedTotal"));
        assertEquals(0, GameCanvas.removedCells.indexOf(GameCanvas.cells[0]));
        assertTrue(System.currentTimeMillis() - (Long) Game.get("startTime") >= 3300);
        GameCanvas.gameMode = 0;
        skewer();
    }

    @Test
    public void animSpriteStepsCountsPlaysAndRestartsOnAnotherSequence() throws Exception {
        // Each update at the starting speed moves one frame. After three updates the frame is 3,
        // and the fourth wraps to 0. isSequenceDone(1) is then true once and false on the next
        // call.
        AnimSprite sprite = new AnimSprite("/role.sprite", Image.createImage("/role.png"));
        assertEquals(4, sprite.getFrameCount());
        sprite.update();
        sprite.update();
        sprite.update();
        assertEquals(3, sprite.getFrame());
        assertFalse(sprite.isSequenceDone(1));
        sprite.update();
        assertEquals(0, sprite.getFrame());
        assertTrue(sprite.isSequenceDone(1));
        assertFalse(sprite.isSequenceDone(1));
        sprite.update();
        // Setting sequence 0 keeps frame 1, while another sequence restarts at frame 0. At speed
        // 60000 one update does not move the frame.
        sprite.setSequence(0);
        assertEquals(1, sprite.getFrame());
        sprite.setSequence(2);
        assertEquals(0, sprite.getFrame());
        sprite.setSpeed(60000);
        sprite.update();
        assertEquals(0, sprite.getFrame());
    }
}
