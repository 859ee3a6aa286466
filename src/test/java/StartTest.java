import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Game.start();
    }

    @Test
    public void splashBlackScreenAndMusicPromptLeadToTheTitle() {
        Game.state(GameCanvas.stateSplashFade);
        Game.frames(9);
        assertEquals(GameCanvas.stateBlackFade, GameCanvas.currentState);
        Game.frames(9);
        assertEquals(GameCanvas.stateSave, GameCanvas.currentState);
        Game.frames(1);
        Game.tap(5, 315);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        assertEquals(0, GameCanvas.helpFlags[0]);
        assertNotNull(SoundPlayer.player);
        assertEquals(0, SoundPlayer.currentTrack);
        Game.frames(12);

        Game.state(GameCanvas.stateSave);
        Game.tap(215, 315);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        assertEquals(1, GameCanvas.helpFlags[0]);
    }
}
