/*
 * Drives whole stages through the canvas: play opens a stage from the stage grid, then empties the
 * map of blocks and enemies so each test places just the enemies, blocks and mines it needs, and
 * Game.frames runs updates one at a time. A map without enemies passes on its next update, so
 * tests that must keep playing add an enemy that cannot move.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Playing a stage through World, Hero and Progress, as GameCanvas hands play to them.
public class PlayTest {

    GameCanvas canvas;
    World world;

    @Before
    public void setUp() throws Exception {
        canvas = Game.start();
        world = canvas.world;
    }

    // Opens stage (world, stage) from the stage grid and clears its map of blocks and enemies.
    void play(int worldIndex, int stage) {
        // The stage grid starts only open stages, so a locked one is opened first.
        if (GameCanvas.levelProgress[worldIndex][stage] == -1)
            GameCanvas.levelProgress[worldIndex][stage] = 0;
        canvas.worldIndex = (byte) worldIndex;
        Game.state(GameCanvas.stateStageGrid);
        GameCanvas.cursor = stage;
        Game.key(GameCanvas.keySelect);
        Game.frames(1);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
        for (int c = 0; c < World.cols; c++)
            for (int r = 0; r < World.rows; r++)
                if (world.cells[c][r] == World.block)
                    world.cells[c][r] = World.free;
        // With no enemies, the next update would pass the stage.
        world.enemies.removeAllElements();
    }

    // An enemy boxed in at the bottom-right corner, so that the stage goes on.
    void boxedEnemy() {
        // The enemy at (13, 16) is walled in by this block above, the border right and below, and
        // the pillar at (12, 16) on its left, so it never moves.
        world.cells[13][15] = World.block;
        enemy(13, 16);
    }

    void enemy(int c, int r) {
        // Heading 0 is up.
        world.enemies.addElement(new int[]{c, r, 0});
    }

    void hold(int key, int frames) {
        // Unmounted, holding 1 frame gives one step and 4 frames give two; mounted, every frame
        // steps.
        canvas.keyPressed(key);
        Game.frames(frames);
        canvas.keyReleased(key);
    }

    @Test
    public void aStageChosenFromTheTitleIsPlayed() {
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateWorldMap, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateStageGrid, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keySelect);
        Game.frames(1);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
        // Three selects from the title reach level 0 with 3 health, as Billing.unpaid[1] is 1, and
        // at least 2 enemies.
        assertEquals(0, world.levelNumber);
        assertEquals(1, world.hero.col);
        assertEquals(3, world.hero.health);
        assertTrue(world.enemies.size() >= 2);

        play(0, 0);
        boxedEnemy();
        // The enemy at (3, 1) is closed in by these blocks, right and below, and by the border
        // above, leaving only (2, 1) open to it.
        enemy(3, 1);
        world.cells[4][1] = World.block;
        world.cells[3][2] = World.block;
        hold(GameCanvas.keyRight, 1);
        assertEquals(2, world.hero.col);
        // Drops a mine at (2, 1) with a 20-frame fuse; the hero then steps left and down to (1,
        // 2), outside its cross, and the mine keeps the enemy from entering (2, 1).
        canvas.keyPressed(GameCanvas.keySelect);
        hold(GameCanvas.keyLeft, 1);
        // 56 is the 8 key code, which moves down like keyDown.
        hold(56, 1);
        assertEquals(1, world.hero.col);
        assertEquals(2, world.hero.row);
        // The fuse has 18 frames left; its burst kills the enemy at (3, 1) and clears the block at
        // (4, 1), leaving only the boxed enemy.
        Game.frames(18);
        assertEquals(1, world.enemies.size());
        assertEquals(World.free, world.cells[4][1]);
        assertEquals(3, world.hero.health);
        assertEquals(1, world.timeMinutes);
        assertEquals(5, world.timeTens);
        assertEquals(8, world.timeOnes);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
        // Releasing up after pressing down keeps the downward heading, and the down press makes
        // the next frame step at once.
        canvas.keyPressed(GameCanvas.keyUp);
        canvas.keyPressed(GameCanvas.keyDown);
        canvas.keyReleased(GameCanvas.keyUp);
        Game.frames(1);
        assertEquals("the key pressed last still moves him", 3, world.hero.row);
    }

    @Test
    public void aPassRecordsStarsOpensTheNextStageAndContinues() throws Exception {
        play(0, 0);
        // With no enemies, this update passes at full health: 3 stars, saved, and the second stage
        // opened.
        Game.frames(1);
        assertEquals(GameCanvas.stateResult, GameCanvas.currentState);
        assertTrue(world.won);
        assertEquals(3, world.hearts);
        // Wiping the value before loading proves it came from the record pass saved.
        GameCanvas.levelProgress[0][0] = -1;
        Progress.load();
        assertEquals(3, GameCanvas.levelProgress[0][0]);
        assertEquals(0, GameCanvas.levelProgress[0][1]);
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateStageGrid, GameCanvas.currentState);
        Game.frames(1);

        // Stage 9 is the last; health 1 of 3 gives 1 star, since 1 × 2 < 3.
        play(0, 8);
        world.hero.health = 1;
        Game.frames(1);
        assertEquals(1, world.hearts);
        Game.tap(71, 190);
        assertEquals(GameCanvas.stateWorldMap, GameCanvas.currentState);
        Game.frames(1);
    }

    @Test
    public void starsFollowTheHealthLeft() {
        int[] stars = {0, 1, 2, 3};
        // Health 1, 2 and 3 of 3 give 1, 2 and 3 stars, as 2 × 2 ≥ 3 earns the middle grade;
        // resetting the record to 0 first lets each pass write its own count.
        for (int health = 1; health <= 3; health++) {
            play(0, 0);
            GameCanvas.levelProgress[0][0] = 0;
            world.hero.health = health;
            Game.frames(1);
            assertEquals(stars[health], world.hearts);
            assertEquals(stars[health], GameCanvas.levelProgress[0][0]);
        }
        play(0, 0);
        world.hero.health = 1;
        Game.frames(1);
        assertEquals("a worse pass keeps the better stars", 3, GameCanvas.levelProgress[0][0]);
    }

    @Test
    public void theClockRunningOutFailsTheStageAndItRestarts() {
        play(0, 0);
        boxedEnemy();
        // From 0:01, the tenth update reaches 0:00 and loses the stage.
        world.timeMinutes = 0;
        world.timeTens = 0;
        world.timeOnes = 1;
        Game.frames(10);
        assertEquals(GameCanvas.stateResult, GameCanvas.currentState);
        assertFalse(world.won);
        Game.frames(1);
        // The right soft key on the result restarts the same level, whose clock is back at 2:00.
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateStartLevel, GameCanvas.currentState);
        Game.frames(1);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
        assertEquals(2, world.timeMinutes);
    }

    @Test
    public void aHitGoesThroughLoadingAndTheLastHitFails() {
        play(0, 0);
        boxedEnemy();
        // The hero steps to (1, 2) and an enemy placed on his cell hits him on the next update;
        // with health left, play passes through the hero-reset state and he is back at row 1.
        hold(GameCanvas.keyDown, 1);
        enemy(1, 2);
        Game.frames(1);
        assertEquals(GameCanvas.stateHeroReset, GameCanvas.currentState);
        assertTrue(Hero.awaitingReset);
        assertEquals(2, world.hero.health);
        Game.frames(1);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
        assertFalse(Hero.awaitingReset);
        assertEquals(1, world.hero.row);

        // With 1 health, the next hit ends the stage as a loss.
        world.hero.health = 1;
        enemy(1, 1);
        Game.frames(1);
        assertEquals(GameCanvas.stateResult, GameCanvas.currentState);
        assertFalse(world.won);
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateStageGrid, GameCanvas.currentState);
    }

    @Test
    public void theInGameMenuContinuesOpensSettingsAndHelpAndReturnsToTheTitle() {
        play(0, 0);
        boxedEnemy();
        // The assertions pin the menu's cursor and hit areas: up from the menu's opening item
        // lands on 5, and a tap at (45, 190) selects item 3.
        Game.key(GameCanvas.keySoftLeft);
        assertEquals(GameCanvas.stateGameMenu, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keyUp);
        assertEquals(5, GameCanvas.cursor);
        Game.key(GameCanvas.keyDown);
        Game.key(GameCanvas.keyDown);
        Game.key(GameCanvas.keyDown);
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);

        Game.tap(10, 310);
        assertEquals(GameCanvas.stateGameMenu, GameCanvas.currentState);
        Game.tap(45, 190);
        assertEquals(3, GameCanvas.cursor);
        Game.tap(10, 310);
        assertEquals(GameCanvas.stateSettings, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateGameMenu, GameCanvas.currentState);
        GameCanvas.cursor = 4;
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateHelp, GameCanvas.currentState);
        Game.frames(1);
        Game.tap(180, 305);
        assertEquals(GameCanvas.stateGameMenu, GameCanvas.currentState);

        GameCanvas.cursor = 5;
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateMainMenuPrompt, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateGameMenu, GameCanvas.currentState);
        GameCanvas.cursor = 5;
        Game.key(GameCanvas.keySelect);
        // The tap answers the prompt; back on the title, the level's enemies are gone.
        Game.tap(5, 315);
        assertEquals(GameCanvas.stateTitle, GameCanvas.currentState);
        assertEquals(0, world.enemies.size());
        Game.frames(1);
    }

    @Test
    public void pauseByTheRightSoftKeyOrTheBottomRightTap() {
        play(0, 0);
        boxedEnemy();
        // The right soft key and a tap at (220, 310) each toggle between playing and paused.
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateGamePause, GameCanvas.currentState);
        Game.frames(1);
        Game.key(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
        Game.tap(220, 310);
        assertEquals(GameCanvas.stateGamePause, GameCanvas.currentState);
        Game.tap(220, 310);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
    }

    @Test
    public void thirteenStarsUnlockTheSecondWorldAndALockedWorldShowsTheTip() {
        // 3 + 3 + 3 + 3 + 1 = 13 stars in the first world; entering the world map unlocks the
        // second world and opens its first stage, but not the third world.
        GameCanvas.levelProgress[0] = new byte[]{3, 3, 3, 3, 1, -1, -1, -1, -1};
        Progress.save();
        Game.key(GameCanvas.keySelect);
        Game.frames(1);
        assertEquals(1, GameCanvas.unlockedWorlds[1]);
        assertEquals(0, GameCanvas.levelProgress[1][0]);
        assertEquals(0, GameCanvas.unlockedWorlds[2]);
        Game.key(GameCanvas.keyLeft);
        Game.key(GameCanvas.keyLeft);
        Game.key(GameCanvas.keyLeft);
        // Choosing a locked world stays on the map and blinks a tip that is over within 12 frames.
        Game.key(GameCanvas.keySelect);
        assertEquals(GameCanvas.stateWorldMap, GameCanvas.currentState);
        assertTrue(canvas.blinkActive);
        Game.frames(12);
        assertFalse(canvas.blinkActive);
        Game.tap(14, 132);
        assertEquals(1, GameCanvas.cursor);
        Game.tap(20, 305);
        assertEquals(GameCanvas.stateStageGrid, GameCanvas.currentState);
        assertEquals(1, canvas.worldIndex);

        // 17 stars in the second world still leave the third locked.
        GameCanvas.levelProgress[1] = new byte[]{3, 3, 3, 3, 3, 2, -1, -1, -1};
        Game.state(GameCanvas.stateWorldMap);
        Game.frames(1);
        assertEquals(0, GameCanvas.unlockedWorlds[2]);
    }

    @Test
    public void progressIsKeptInItsRecordStore() throws Exception {
        // With no store, load opens an empty one and leaves the fields as they were.
        RecordStore.deleteRecordStore(Progress.storeName);
        GameCanvas.continueMode = 1;
        Progress.load();
        assertEquals(1, GameCanvas.continueMode);
        GameCanvas.continueMode = 0;
        GameCanvas.savedWorld = 2;
        GameCanvas.savedStages[2] = 7;
        // The last byte of the last row checks that every row is written and read back in order.
        GameCanvas.levelProgress[4][8] = 2;
        Progress.save();
        GameCanvas.continueMode = 1;
        GameCanvas.savedWorld = 0;
        GameCanvas.savedStages[2] = 0;
        GameCanvas.levelProgress[4][8] = -1;
        Progress.load();
        assertEquals(0, GameCanvas.continueMode);
        assertEquals(2, GameCanvas.savedWorld);
        assertEquals(7, GameCanvas.savedStages[2]);
        assertEquals(2, GameCanvas.levelProgress[4][8]);
    }

    @Test
    public void saveGameAndLoadGameKeepTheLevelNumber() throws Exception {
        // Without a save loadGame returns false, and after deleteSave its record store is absent.
        canvas.deleteSave();
        assertFalse(canvas.loadGame());
        canvas.deleteSave();
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("Squirrel"));
        // levelNumber 22 survives being overwritten with 3 across saveGame and loadGame.
        world.levelNumber = 22;
        canvas.saveGame();
        world.levelNumber = 3;
        assertTrue(canvas.loadGame());
        assertEquals(22, world.levelNumber);
    }

    @Test
    public void aBlastStopsAtAPillarAndAtABlockItDestroysAndSetsOffMinesInIt() {
        play(0, 0);
        // The hero is moved to (13, 9), far from both blasts.
        world.hero.col = 13;
        world.hero.row = 9;
        world.cells[3][1] = World.block;
        enemy(2, 3);
        enemy(4, 1);
        enemy(1, 3);
        // Fuse 1 bursts now. From (2, 1): the border and the pillar at (2, 2) stop up and down,
        // the block at (3, 1) clears and shields (4, 1), and (1, 1) sets off the second mine,
        // whose blast down reaches (1, 3). Only (1, 3) dies, leaving (2, 3) and (4, 1), the latter
        // at index 1.
        world.mines.addElement(new int[]{2, 1, 1});
        world.mines.addElement(new int[]{1, 1, 20});
        Game.frames(1);
        assertEquals(World.free, world.cells[3][1]);
        assertEquals(0, world.mines.size());
        assertEquals(2, world.enemies.size());
        assertEquals(4, ((int[]) world.enemies.elementAt(1))[0]);
        assertEquals(GameCanvas.statePlaying, GameCanvas.currentState);
    }

    @Test
    public void oneMineAtATime() {
        play(0, 0);
        boxedEnemy();
        // 53 is the 5 key, which drops a mine like select; after one step right, select finds one
        // live mine and the unmounted limit of 1 refuses another.
        canvas.keyPressed(53);
        hold(GameCanvas.keyRight, 1);
        canvas.keyPressed(GameCanvas.keySelect);
        assertEquals(1, world.mines.size());
    }

    @Test
    public void theMountIgnoresTheMapAndHasFiveMinesOfPowerFive() {
        Billing.unpaid[0] = 0;
        Hero.mounted = true;
        play(0, 0);
        boxedEnemy();
        hold(GameCanvas.keyRight, 1);
        // Mounted, each frame steps, so three frames down from (2, 1) reach row 4; five frames up
        // give three steps to row 1 and two refused at the border.
        hold(GameCanvas.keyDown, 3);
        assertEquals("a step every frame, over the pillars at rows 2 and 4", 4, world.hero.row);
        hold(GameCanvas.keyUp, 5);
        assertEquals("the border stops him", 1, world.hero.row);
        // Six drops with a step between each, all on different cells; the sixth is refused at the
        // mounted limit of 5.
        for (int i = 0; i < 6; i++) {
            canvas.keyPressed(GameCanvas.keySelect);
            hold(GameCanvas.keyRight, 1);
        }
        assertEquals(5, world.mines.size());

        play(0, 0);
        boxedEnemy();
        world.hero.row = 3;
        enemy(6, 9);
        enemy(7, 9);
        // Power 5 from (1, 9) reaches column 6 along the free row 9, so (6, 9) dies and (7, 9)
        // survives; the hero at (1, 3) is six rows up, beyond reach.
        world.mines.addElement(new int[]{1, 9, 1});
        Game.frames(1);
        assertEquals(2, world.enemies.size());
        assertEquals(7, ((int[]) world.enemies.elementAt(1))[0]);
    }

    @Test
    public void paidItemsDoubleHealthStopTheClockAndGiveFullStars() {
        Billing.unpaid[1] = 0;
        Billing.unpaid[2] = 0;
        Billing.unpaid[3] = 0;
        play(0, 0);
        assertEquals(6, world.hero.health);
        boxedEnemy();
        // With Billing.unpaid[2] at 0 the clock never runs, so 30 updates leave 2:00.
        Game.frames(30);
        assertEquals(2, world.timeMinutes);
        assertEquals(0, world.timeOnes);
        world.enemies.removeAllElements();
        // Billing.unpaid[3] at 0 gives 3 stars even with 1 of 6 health.
        world.hero.health = 1;
        Game.frames(1);
        assertEquals(3, world.hearts);
    }
}
