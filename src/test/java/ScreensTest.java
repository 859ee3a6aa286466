/*
 * Walks through the screens from the splash to the title and each title item by key presses, taps
 * and frame steps. After each input it checks GameCanvas.currentState, the static cursor or the
 * settings flags. Game.state jumps straight to a screen so each test starts where it needs.
 * Game.requests records what the game asks the platform to open or do, which the more-games and
 * exit tests read.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.junit.Test;

// The screens reached from the title, as a player moves through them by keys and taps.
public class ScreensTest {

    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Game.start();
    }

    @Test
    public void splashBlackScreenAndMusicPromptLeadToTheTitle() {
        Game.state(GameCanvas.stateSplashFade);
        // Nine frames end the splash fade and nine more end the black fade, leaving the music
        // prompt.
        Game.frames(9);
        assertEquals(GameCanvas.stateBlackFade, GameCanvas.currentState);
        Game.frames(9);
        assertEquals(GameCanvas.stateMusicPrompt, GameCanvas.currentState);
        Game.frames(1);
        // A lower-left tap on the prompt turns music on, so settingFlags[0] becomes 0 and
        // SoundPlayer starts track 0; a lower-right tap leaves the flag at 1.
        Game.tap(5, 315);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        assertEquals(0, GameCanvas.settingFlags[0]);
        assertNotNull(SoundPlayer.player);
        assertEquals(0, SoundPlayer.currentTrack);
        Game.frames(12);

        Game.state(GameCanvas.stateMusicPrompt);
        Game.tap(215, 315);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        assertEquals(1, GameCanvas.settingFlags[0]);
    }

    @Test
    public void titleItemsWrapByKeysAndSideTaps() {
        Game.frames(12);
        Game.key(GameCanvas.keyLeft);
        // Left from item 0 wraps to 6, so the title has seven items; taps near the left and right
        // edges step back and forward the same way.
        assertEquals(6, GameCanvas.cursor);
        Game.key(GameCanvas.keyRight);
        assertEquals(0, GameCanvas.cursor);
        Game.tap(30, 315);
        assertEquals(6, GameCanvas.cursor);
        Game.tap(190, 315);
        assertEquals(0, GameCanvas.cursor);
        Game.key(54);
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateSettings, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        GameCanvas.cursor = 2;
        // A tap near the middle of the bottom opens the item under the cursor, here 2, the help
        // screen.
        Game.tap(120, 300);
        assertEquals(GameCanvas.stateHelp, GameCanvas.currentState);
    }

    @Test
    public void settingsSwitchTheMusic() {
        GameCanvas.cursor = 1;
        Game.key(GameCanvas.keySelect);
        Game.frames(1);
        // Select toggles music to flag 1 with no player; the lower-left tap turns it back on and
        // the lower-right tap returns to the title.
        Game.key(GameCanvas.keySelect);
        assertEquals(1, GameCanvas.settingFlags[0]);
        assertNull(SoundPlayer.player);
        Game.tap(20, 305);
        assertEquals(0, GameCanvas.settingFlags[0]);
        assertNotNull(SoundPlayer.player);
        Game.frames(1);
        Game.tap(180, 305);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
    }

    @Test
    public void helpPagesTurnWithoutWrapping() {
        GameCanvas.cursor = 2;
        Game.key(GameCanvas.keySelect);
        Game.frames(1);
        Game.key(GameCanvas.keyRight);
        // Help has two pages: Right twice stops at 1 and Left twice stops at 0, with no wrap.
        Game.key(GameCanvas.keyRight);
        assertEquals(1, GameCanvas.cursor);
        Game.frames(1);
        Game.key(GameCanvas.keyLeft);
        Game.key(GameCanvas.keyLeft);
        assertEquals(0, GameCanvas.cursor);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
    }

    @Test
    public void aboutShowsAndGoesBack() {
        GameCanvas.cursor = 3;
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateAbout, GameCanvas.currentState);
        Game.frames(1);
        Game.tap(180, 305);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
    }

    @Test
    public void moreGamesCycleTitlesAndRequestTheirAddresses() {
        GameCanvas.cursor = 5;
        // Item 5 requests moreGamesUrl at once, while item 4 opens the more-games screen.
        Game.key(GameCanvas.keySelect);
        assertEquals(GameMIDlet.moreGamesUrl, Game.requests.lastElement());
        GameCanvas.cursor = 4;
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateMoreGames, GameCanvas.currentState);
        // After 51 frames the shown title has moved on to 1 by itself.
        Game.frames(51);
        assertEquals(1, GameCanvas.cursor);
        Game.key(GameCanvas.keyRight);
        // Worked wrap over three titles: Right from 1 gives 2 then 0, and Left from 0 gives 2.
        Game.key(GameCanvas.keyRight);
        assertEquals(0, GameCanvas.cursor);
        Game.key(GameCanvas.keyLeft);
        assertEquals(2, GameCanvas.cursor);
        Game.key(GameCanvas.keySelect);
        // Select requests downloadUrl with the title index appended, here 2.
        assertEquals(GameMIDlet.downloadUrl + 2, Game.requests.lastElement());
        // A lower-left tap makes a third request, and a lower-right tap leaves for the title.
        Game.tap(10, 310);
        assertEquals(3, Game.requests.size());
        Game.tap(170, 310);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
    }

    @Test
    public void exitAsksThenQuits() {
        GameCanvas.cursor = 6;
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateExitPrompt, GameCanvas.currentState);
        Game.frames(1);
        // On the exit prompt a lower-right tap declines and returns to the title, while a
        // lower-left tap quits.
        Game.tap(215, 315);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        GameCanvas.cursor = 6;
        Game.key(GameCanvas.keySelect);
        MIDletContext context = MIDletBridge.getMIDletContext();
        Game.tap(5, 315);
        assertEquals("notifyDestroyed", Game.requests.lastElement());
        // The MIDlet's resources are found through its context, which the tests after this one need.
        MIDletBridge.registerMIDletContext(context);
    }

    @Test
    public void systemPauseEndsWithATap() {
        // showNotify over the title opens the system pause, which a tap ends after two frames;
        // over the credits screen it leaves the state as it is.
        canvas.showNotify();
        assertEquals(GameCanvas.stateSystemPause, GameCanvas.currentState);
        Game.frames(2);
        Game.tap(100, 100);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        Game.state(GameCanvas.stateCredits);
        canvas.showNotify();
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
    }
}
