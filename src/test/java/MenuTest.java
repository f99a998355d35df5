import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Startup answering no to music, the title and the screens it opens. */
public class MenuTest {

    @Test
    public void noToSoundReachesTheTitleWithMusicOff() throws Exception {
        Game.title();
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        Game.frames(3);
        assertEquals(Player.PREFETCHED, ((Player) Game.get("musicPlayer")).getState());
    }

    @Test
    public void titleMenuWrapsAndItsMusicItemTogglesTheMusic() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 0);
        Game.key(-3);
        assertEquals(7, Game.get("mainMenuIndex"));
        Game.key(-4);
        assertEquals(0, Game.get("mainMenuIndex"));
        Game.key(-4, -4, -4);
        Game.key(-5);
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.STARTED);
        Game.key(-5);
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.PREFETCHED);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void helpAndAboutTurnPagesAndGoBack() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 4);
        Game.key(-5);
        Game.waitState(10);
        Game.frames(2);
        int pages = (Integer) Game.get("pageCount");
        assertTrue(pages > 1);
        Game.key(-4);
        assertEquals(1, Game.get("pageIndex"));
        Game.key(-3, -3);
        assertEquals(pages - 1, Game.get("pageIndex"));
        Game.key(-7);
        Game.waitState(2);
        assertEquals(0, Game.get("pageIndex"));

        Game.set("mainMenuIndex", 6);
        Game.key(-5);
        Game.waitState(11);
        Game.frames(2);
        assertEquals(1, Game.get("pageCount"));
        Game.key(-4);
        assertEquals(0, Game.get("pageIndex"));
        Game.key(-7);
        Game.waitState(2);
    }

    @Test
    public void rankingHasThreeTabs() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 5);
        Game.key(-5);
        Game.waitState(13);
        Game.key(-4, -4);
        assertEquals(2, Game.get("rankTab"));
        Game.key(-4);
        assertEquals(0, Game.get("rankTab"));
        Game.key(-3);
        assertEquals(2, Game.get("rankTab"));
        Game.key(-7);
        Game.waitState(2);
        assertEquals(0, Game.get("rankTab"));
    }

    @Test
    public void newGamePlaysTheTutorialThenSelectsAMode() throws Exception {
        Game.title();
        Game.set("mainMenuIndex", 0);
        long start = System.currentTimeMillis();
        Game.key(-5);
        Game.waitState(15);
        Game.waitState(3);
        assertTrue(System.currentTimeMillis() - start > 1500);
        Game.set("modeIndex", 0);
        Game.key(-4, -4);
        assertEquals(2, Game.get("modeIndex"));
        Game.key(-4);
        assertEquals(0, Game.get("modeIndex"));
        Game.key(-3);
        assertEquals(2, Game.get("modeIndex"));
        Game.key(-7);
        Game.waitState(2);

        Game.key(-5);
        Game.waitState(15);
        Game.key(-7);
        assertEquals(3, GameCanvas.screenState);
        Game.key(-7);
        Game.waitState(2);
    }
}
