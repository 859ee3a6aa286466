/*
 * Drives a started game with key presses, taps and single frames, and checks which purchase item
 * is asked for and which state follows. The Billing class shown here moves each request to the
 * credits state and goes back to the asking state on any tap, without payment. chooseStage picks
 * stage 1 of a world from the stage grid, and passStage also wins that stage by emptying its enemy
 * list. Billing.unpaid and GameCanvas.continueMode are static, so tests whose path depends on them
 * set them first.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// Purchases through the Billing stand-in, the shop, the mount prompt and the trial.
public class PurchaseTest {

    GameCanvas canvas;
    World world;

    @Before
    public void setUp() throws Exception {
        canvas = Game.start();
        world = canvas.world;
    }

    // Chooses stage 1 of a world on the stage grid.
    void chooseStage(int worldIndex) {
        // levelProgress is static and shared by all tests, so stage 1 of the world gets a known
        // value before it is chosen.
        GameCanvas.levelProgress[worldIndex][0] = 0;
        canvas.worldIndex = (byte) worldIndex;
        Game.state(GameCanvas.stateStageGrid);
        Game.key(GameCanvas.keySelect);
    }

    void passStage(int worldIndex) {
        chooseStage(worldIndex);
        Game.frames(1);
        world.enemies.removeAllElements();
        // The first frame starts the stage; with the enemy list emptied, the next frame is
        // expected to set world.won.
        Game.frames(1);
        assertTrue(world.won);
    }

    @Test
    public void aPurchaseFromTheInGameMenuShowsTheStandInAndATapReturnsUnpaid() {
        chooseStage(0);
        Game.frames(1);
        Game.key(GameCanvas.keySoftLeft);
        // Soft-left then Select in the running stage asks for item 0, so the game menu becomes the
        // asking state that the later tap returns to.
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
        assertEquals(0, canvas.saveData.item);
        Game.frames(1);
        // A tap anywhere goes back without payment, so unpaid[0] stays 1.
        Game.tap(100, 100);
        assertEquals(GameCanvas.stateGameMenu, GameCanvas.currentState);
        assertEquals(1, Billing.unpaid[0]);
        GameCanvas.cursor = 1;
        Game.tap(10, 310);
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
        assertEquals(2, canvas.saveData.item);
    }

    @Test
    public void theShopMovesItsCursorBuysAndStartsOrGoesBack() {
        GameCanvas.continueMode = 0;
        Billing.unpaid[5] = 0;
        chooseStage(0);
        assertEquals(GameCanvas.stateShop, GameCanvas.currentState);
        Game.frames(1);
        // Worked cursor path: from 0, Right gives 1 and Down gives 3; Down leaves 3, Left gives 2,
        // Up gives 0, and Left from 0 wraps to 3.
        Game.key(GameCanvas.keyRight);
        Game.key(GameCanvas.keyDown);
        assertEquals(3, GameCanvas.cursor);
        Game.key(GameCanvas.keyDown);
        Game.key(GameCanvas.keyLeft);
        Game.key(GameCanvas.keyUp);
        assertEquals(0, GameCanvas.cursor);
        Game.key(GameCanvas.keyLeft);
        assertEquals(3, GameCanvas.cursor);
        Game.tap(70, 180);
        assertEquals(2, GameCanvas.cursor);
        Game.tap(20, 305);
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
        assertEquals(2, canvas.saveData.item);
        Game.frames(1);
        Game.tap(100, 100);
        assertEquals(GameCanvas.stateShop, GameCanvas.currentState);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateStageGrid, GameCanvas.currentState);
        // Select reopens the shop from the grid and the star key starts the level; a lower-right
        // tap in the shop does the same, and one frame later play begins.
        Game.key(GameCanvas.keySelect);
        Game.key(GameCanvas.KEY_STAR);
        assertEquals(GameCanvas.stateStartLevel, GameCanvas.currentState);
        Game.state(GameCanvas.stateShop);
        Game.tap(180, 305);
        assertEquals(GameCanvas.stateStartLevel, GameCanvas.currentState);
        Game.frames(1);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
    }

    @Test
    public void aPaidMountIsOfferedBeforeTheStage() {
        GameCanvas.continueMode = 0;
        Billing.unpaid[5] = 0;
        // With item 0 also cleared, the test expects the mount prompt to come between the shop and
        // the stage.
        Billing.unpaid[0] = 0;
        chooseStage(0);
        Game.key(GameCanvas.KEY_STAR);
        assertEquals(GameCanvas.stateMountPrompt, GameCanvas.currentState);
        Game.frames(1);
        Game.tap(5, 315);
        assertTrue(Hero.mounted);
        assertEquals(GameCanvas.stateStartLevel, GameCanvas.currentState);
        Game.state(GameCanvas.stateMountPrompt);
        Game.key(GameCanvas.keySoftRight);
        assertFalse(Hero.mounted);
        assertEquals(GameCanvas.stateStartLevel, GameCanvas.currentState);
    }

    @Test
    public void theFirstWorldIsTheTrialAndAfterItTheFullGameIsAskedFor() {
        passStage(0);
        // Winning world 0 asks for no purchase; Select goes back to the grid with continueMode 1.
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateStageGrid, GameCanvas.currentState);
        assertEquals(1, GameCanvas.continueMode);

        passStage(1);
        Game.key(GameCanvas.keySelect);
        // Winning world 1 instead asks for item 5 from the result screen, which a tap returns to;
        // soft-right there asks again.
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
        assertEquals(5, canvas.saveData.item);
        Game.tap(100, 100);
        assertEquals(GameCanvas.stateResult, GameCanvas.currentState);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
        GameCanvas.continueMode = 1;
        Progress.load();
        assertEquals(0, GameCanvas.continueMode);

        Game.state(GameCanvas.stateTitle);
        // On the title, Select asks for item 5 while it is unpaid and reaches the world map once
        // unpaid[5] is 0.
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateCredits, GameCanvas.currentState);
        Game.tap(100, 100);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        Billing.unpaid[5] = 0;
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateWorldMap, GameCanvas.currentState);
    }
}
