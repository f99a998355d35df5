/*
 * Covers the title screen after declining sound: the music state, menu wrapping, the help and
 * about pages, the three ranking tabs, and the tutorial that leads into mode select. Each test
 * returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Startup answering no to music, the title and the screens it opens. */
public class MenuTest {

    @Test
    public void noToSoundReachesTheTitleWithMusicOff() throws Exception {
        Game.title();
        // Declining leaves music off but the player loaded, in PREFETCHED rather than STARTED.
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        Game.frames(3);
        assertEquals(Player.PREFETCHED, ((Player) Game.get("musicPlayer")).getState());
    }

    @Test
    public void titleMenuWrapsAndItsMusicItemTogglesTheMusic() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 0);
        // The title menu has eight items and wraps both ways. Index 3 toggles the music without
        // leaving the title.
        Game.key(GameConstants.KEY_LEFT);
        assertEquals(7, Game.get("mainMenuIndex"));
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(0, Game.get("mainMenuIndex"));
        Game.key(GameConstants.KEY_RIGHT, GameConstants.KEY_RIGHT, GameConstants.KEY_RIGHT);
        Game.key(GameConstants.KEY_FIRE);
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.STARTED);
        Game.key(GameConstants.KEY_FIRE);
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.PREFETCHED);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void helpAndAboutTurnPagesAndGoBack() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 4);
        Game.key(GameConstants.KEY_FIRE);
        Game.waitState(10);
        // pageCount is read only after two frames of the game loop have run.
        Game.frames(2);
        int pages = (Integer) Game.get("pageCount");
        assertTrue(pages > 1);
        // Help pages wrap: left from page 1 reaches 0 and then the last page. Leaving resets the
        // page to 0.
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(1, Game.get("pageIndex"));
        Game.key(GameConstants.KEY_LEFT, GameConstants.KEY_LEFT);
        assertEquals(pages - 1, Game.get("pageIndex"));
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
        assertEquals(0, Game.get("pageIndex"));

        Game.set("mainMenuIndex", 6);
        Game.key(GameConstants.KEY_FIRE);
        Game.waitState(11);
        Game.frames(2);
        // About has a single page, so turning it stays on page 0.
        assertEquals(1, Game.get("pageCount"));
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(0, Game.get("pageIndex"));
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
    }

    @Test
    public void rankingHasThreeTabs() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 5);
        Game.key(GameConstants.KEY_FIRE);
        Game.waitState(13);
        // Tabs 0 to 2 wrap both ways, and leaving the ranking resets the tab to 0.
        Game.key(GameConstants.KEY_RIGHT, GameConstants.KEY_RIGHT);
        assertEquals(2, Game.get("rankTab"));
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(0, Game.get("rankTab"));
        Game.key(GameConstants.KEY_LEFT);
        assertEquals(2, Game.get("rankTab"));
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
        assertEquals(0, Game.get("rankTab"));
    }

    @Test
    public void newGamePlaysTheTutorialThenSelectsAMode() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 0);
        long start = System.currentTimeMillis();
        // The tutorial on screen 15 moves on to mode select by itself after more than 1.5 s, and
        // the three modes wrap.
        Game.key(GameConstants.KEY_FIRE);
        Game.waitState(15);
        Game.waitState(3);
        assertTrue(System.currentTimeMillis() - start > 1500);
        Game.set("modeIndex", 0);
        Game.key(GameConstants.KEY_RIGHT, GameConstants.KEY_RIGHT);
        assertEquals(2, Game.get("modeIndex"));
        Game.key(GameConstants.KEY_RIGHT);
        assertEquals(0, Game.get("modeIndex"));
        Game.key(GameConstants.KEY_LEFT);
        assertEquals(2, Game.get("modeIndex"));
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);

        // On a second new game the right soft key skips the tutorial at once. Pressed again on
        // mode select, it returns to the title.
        Game.key(GameConstants.KEY_FIRE);
        Game.waitState(15);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_RIGHT);
        Game.waitState(2);
    }
}
