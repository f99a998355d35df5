/*
 * Starts the game from scratch and answers the prompt in state 99 with the left soft key. It
 * expects the song player to be started and back at PREFETCHED by state 2, with musicOn true and
 * the music player started.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Startup, answering yes to music; the answer no is in MenuTest. */
public class StartupTest {

    @Test
    public void yesToSoundPlaysTheSongAndReachesTheTitleWithMusicOn() throws Exception {
        Game.start();
        assertEquals(99, GameCanvas.screenState);
        Game.key(GameConstants.KEY_SOFT_LEFT);
        assertEquals(Player.STARTED, GameCanvas.songPlayer.getState());
        Game.waitState(2);
        assertEquals(Player.PREFETCHED, GameCanvas.songPlayer.getState());
        assertEquals(Boolean.TRUE, Game.get("musicOn"));
        Game.waitFor(() -> ((Player) Game.get("musicPlayer")).getState() == Player.STARTED);
    }
}
