/*
 * Taps points on the canvas and checks that each has the same effect as the matching key on that
 * screen: the title menu, the rank tabs, the state-16 menu, the mode choice, play, the pause menu,
 * the state-18 pages, and resuming after hideNotify and showNotify. The coordinates are the hit
 * areas the game must answer, so moving a button on screen means changing them here.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Taps act as the keys of each screen. */
public class TouchTest {

    @Test
    public void tapsOnTheTitleRankingAndContinueScreensActAsKeys() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 0);
        // The menu index wraps: from 0, a left tap gives 7 and a right tap goes back to 0.
        Game.tap(50, 280);
        assertEquals(7, Game.get("mainMenuIndex"));
        Game.tap(200, 280);
        assertEquals(0, Game.get("mainMenuIndex"));

        Game.set("mainMenuIndex", 5);
        Game.tap(100, 280);
        assertEquals(13, GameCanvas.screenState);
        // Rank tabs wrap the same way, from 0 to 2 and back to 0.
        Game.tap(60, 30);
        assertEquals(2, Game.get("rankTab"));
        Game.tap(170, 30);
        assertEquals(0, Game.get("rankTab"));
        Game.tap(200, 300);
        assertEquals(2, GameCanvas.screenState);

        Game.set("mainMenuIndex", 1);
        Game.tap(100, 280);
        assertEquals(16, GameCanvas.screenState);
        Game.tap(100, 210);
        assertEquals(2, Game.get("menuCursor"));
        Game.tap(100, 150);
        assertEquals(1, Game.get("menuCursor"));
        Game.tap(200, 300);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void tapsLeadIntoPlayAndActAsKeysThereAndWhenPaused() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 0);
        Game.tap(100, 280);
        Game.waitFor(() -> Game.get("teachSprite") != null);
        // Once teachSprite exists, this tap passes on to the mode choice in state 3.
        Game.tap(210, 270);
        assertEquals(3, GameCanvas.screenState);
        Game.set("modeIndex", 0);
        Game.tap(20, 90);
        assertEquals(2, Game.get("modeIndex"));
        Game.tap(90, 90);
        assertEquals(0, Game.get("modeIndex"));
        Game.tap(20, 300);
        assertEquals(4, GameCanvas.screenState);
        Game.tap(120, 40);
        Game.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.animDone);

        GameCanvas.skillCharges = new int[]{100, 100, 100};
        // During play, this tap uses the first skill, emptying its full charge.
        Game.tap(100, 300);
        assertEquals(0, GameCanvas.skillCharges[0]);
        Game.key(GameConstants.KEY_SOFT_LEFT);
        Game.tap(120, 92);
        assertEquals(1, Game.get("menuIndex"));
        Game.tap(20, 300);
        assertEquals(18, GameCanvas.screenState);
        Game.frames(2);
        Game.tap(150, 300);
        assertEquals(1, Game.get("pageIndex"));
        Game.tap(200, 300);
        assertEquals(12, GameCanvas.screenState);
        Game.tap(200, 300);
        assertEquals(7, GameCanvas.screenState);

        // Hiding and then showing the canvas during play leaves state 17, and a lower-left tap
        // returns to state 7.
        Game.serially(() -> Game.canvas.hideNotify());
        Game.serially(() -> Game.canvas.showNotify());
        assertEquals(17, GameCanvas.screenState);
        Game.tap(20, 300);
        assertEquals(7, GameCanvas.screenState);

        // The timer is pushed back 150 s so the round ends on time; two taps then lead through
        // state 13 to state 2.
        Game.canvas.timerBase -= 150000;
        Game.waitFor(() -> GameCanvas.roundEnded);
        Game.tap(200, 250);
        assertEquals(13, GameCanvas.screenState);
        Game.tap(200, 300);
        assertEquals(2, GameCanvas.screenState);
    }
}
