/*
 * Builds and runs one level: startLevel derives the map and enemies from a Random seeded with
 * levelNumber, keyPressed and keyReleased set the held direction and drop mines, and update
 * advances one frame of movement, fuses, chain explosions, enemy steps, hit and win checks and the
 * countdown. Outcomes leave through GameCanvas.changeState, wins are recorded in
 * GameCanvas.levelProgress and saved by Progress, and draw queues the whole scene into Renderer by
 * layer.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡：15 × 18 格、每格 16 像素的地图（下方一条显示时间和生命），主角埋雷炸掉所有敌人即过关。
 */
public class World {

    static final int cols = 15;
    static final int rows = 18;
    /**
     * The map covers 240 × 288 pixels; draw blackens the screen below y = 288 for the HUD.
     */
    static final int cellSize = 16;
    /**
     * Cell codes double as indexes into a worldImages row: 1 picks the pillar image and 2 the
     * block image, while free cells get no per-cell image.
     */
    static final byte free = 0;
    static final byte pillar = 1;
    static final byte block = 2;
    // 上、右、下、左
    static final int[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    // 每个世界的 {地面, 柱子, 砖块, 敌人} 图片
    static final int[][] worldImages = {
            {4, 0, 42, 44},
            {104, 105, 106, 66},
            {108, 109, 110, 111},
            {128, 129, 125, 126},
            {130, 131, 132, 133}
    };
    static final int heroImage = 37;
    static final int mountedImage = 38;
    static final int mineImage = 31;

    // 从 1 开始的世界与关卡序号
    public static byte worldNumber = 1;
    public static byte stageNumber = 1;
    // 当前关卡的计费点：第一个世界为试玩
    public static int chargeIndex = 5;
    byte levelNumber = 0;
    Camera camera = new Camera();
    Hero hero = new Hero();
    boolean won = false;
    byte hearts = 0;
    int timeMinutes;
    int timeTens;
    int timeOnes;
    int maxHealth;
    int tick;
    boolean heroHit;
    /**
     * Indexed column first. Border cells and cells with both coordinates even are pillars that
     * never change, which keeps burst's walks inside the array.
     */
    byte[][] cells = new byte[cols][rows];
    // 每颗雷 {col, row, 剩余帧数}
    Vector mines = new Vector();
    // 每个敌人 {col, row, 方向}
    Vector enemies = new Vector();

    public void loadEffects() {
        Effects.frames = new int[31][][];
        Effects.frames[6] = new int[][]{{6, 0, 0, 16, 16}, {6, 16, 0, 16, 16}, {6, 32, 0, 16, 16}};
        Effects.frames[26] = new int[][]{{156, 0, 0, 60, 60}, {156, 60, 0, 60, 60}};
        Effects.frames[29] = new int[][]{{162, 0, 0, 20, 30}, {162, 20, 0, 20, 30}};
        Effects.frames[30] = new int[][]{{161, 0, 0, 20, 30}, {161, 20, 0, 20, 30}};
    }

    public void startLevel() {
        // A fixed seed gives the same blocks, enemy cells and headings each time the same level
        // starts.
        Random random = new Random(levelNumber);
        // Levels 0 to 8 use charge point 4, later ones 5.
        chargeIndex = (levelNumber <= 8) ? 4 : 5;
        // Clears the previous level's mines, enemies and blast effects before the grid is rebuilt.
        exitLevel();
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                // Blocks land on about a third of the remaining cells, but never where c + r ≤ 3,
                // so the start cell (1, 1) and its neighbours (2, 1) and (1, 2) stay free.
                if (c == 0 || r == 0 || c == cols - 1 || r == rows - 1 || (c % 2 == 0 && r % 2 == 0))
                    cells[c][r] = pillar;
                else if (c + r > 3 && random.nextInt(3) == 0)
                    cells[c][r] = block;
                else
                    cells[c][r] = free;
            }
        }
        // 2 + levelNumber / 5 enemies: 2 on level 0, 4 on level 12. Draws repeat until enough
        // free, unoccupied cells with c + r > 8 are found, away from the start corner.
        for (int n = 2 + levelNumber / 5; n > 0; ) {
            int c = random.nextInt(cols);
            int r = random.nextInt(rows);
            if (c + r > 8 && cells[c][r] == free && enemyAt(c, r) < 0) {
                enemies.addElement(new int[]{c, r, random.nextInt(4)});
                n--;
            }
        }
        hero.reset();
        // 6 health when Billing.unpaid[1] is 0, otherwise 3; pass grades stars against this.
        maxHealth = (Billing.unpaid[1] == 0) ? 6 : 3;
        hero.health = maxHealth;
        // The clock is three digits, minutes, tens and ones of seconds, starting at 2:00.
        timeMinutes = 2;
        timeTens = 0;
        timeOnes = 0;
        won = false;
        hearts = 0;
        tick = 0;
    }

    public void exitLevel() {
        mines.removeAllElements();
        enemies.removeAllElements();
        Effects.remove(6);
    }

    public void keyPressed(int key) {
        int d = direction(key);
        if (d >= 0) {
            hero.dx = directions[d][0];
            hero.dy = directions[d][1];
            // 按下后的第一帧就走一步
            hero.moveTick = stepFrames() - 1;
        }
        // A mine needs an empty hero cell and fewer than 1 live mine, or fewer than 5 when
        // mounted; it starts with a 20-frame fuse.
        if ((key == GameCanvas.keySelect || key == GameCanvas.key5) && mines.size() < (Hero.mounted ? 5 : 1)
                && mineAt(hero.col, hero.row) < 0)
            mines.addElement(new int[]{hero.col, hero.row, 20});
    }

    // 只有松开正在按住的方向才停下
    public void keyReleased(int key) {
        int d = direction(key);
        // Holding up, pressing down and then releasing up keeps the hero moving down.
        if (d >= 0 && hero.dx == directions[d][0] && hero.dy == directions[d][1]) {
            hero.dx = 0;
            hero.dy = 0;
        }
    }

    private int direction(int key) {
        if (key == GameCanvas.keyUp || key == GameCanvas.key2) return 0;
        if (key == GameCanvas.keyRight || key == GameCanvas.key6) return 1;
        if (key == GameCanvas.keyDown || key == GameCanvas.key8) return 2;
        if (key == GameCanvas.keyLeft || key == GameCanvas.key4) return 3;
        return -1;
    }

    private int stepFrames() {
        // Frames per step: every frame when mounted, every third otherwise.
        return Hero.mounted ? 1 : 3;
    }

    public void update() {
        // Order matters: the hero moves, fuses count down and burst, enemies step, and only then
        // are hits and the win checked against the new positions.
        tick++;
        if ((hero.dx != 0 || hero.dy != 0) && ++hero.moveTick >= stepFrames()) {
            hero.moveTick = 0;
            int c = hero.col + hero.dx;
            int r = hero.row + hero.dy;
            // Mounted, the hero ignores cells and mines and is held only by the border, columns
            // 1..13 and rows 1..16; otherwise the target must be open.
            if (Hero.mounted ? (c > 0 && r > 0 && c < cols - 1 && r < rows - 1) : open(c, r)) {
                hero.col = c;
                hero.row = r;
            }
        }
        // Cleared each frame; blast sets it when any explosion covers the hero's cell.
        heroHit = false;
        for (int i = 0; i < mines.size(); i++)
            ((int[]) mines.elementAt(i))[2]--;
        // 爆炸引爆的雷剩余帧数置 0，所以每炸一颗都从头再找
        for (int i = 0; i < mines.size(); ) {
            int[] mine = (int[]) mines.elementAt(i);
            if (mine[2] <= 0) {
                // Removed before bursting, so its own blast cannot find it at its cell.
                mines.removeElementAt(i);
                burst(mine[0], mine[1]);
                i = 0;
            } else
                i++;
        }
        // Enemies step only on every sixth update.
        if (tick % 6 == 0) {
            for (int i = 0; i < enemies.size(); i++)
                stepEnemy((int[]) enemies.elementAt(i));
        }
        // The hit check comes first, so killing the last enemy with a blast that also covers the
        // hero counts as a hit, not a pass.
        if (heroHit || enemyAt(hero.col, hero.row) >= 0) {
            hit();
            return;
        }
        if (enemies.size() == 0) {
            pass();
            return;
        }
        // The clock runs only while Billing.unpaid[2] is nonzero and loses one second every tenth
        // update.
        if (Billing.unpaid[2] != 0 && tick % 10 == 0) {
            // Digits borrow like a clock: 2:00 becomes 1:59 and 1:00 becomes 0:59.
            if (timeOnes > 0)
                timeOnes--;
            else if (timeTens > 0) {
                timeTens--;
                timeOnes = 9;
            } else if (timeMinutes > 0) {
                timeMinutes--;
                timeTens = 5;
                timeOnes = 9;
            }
            // Reaching 0:00 loses the level; from 0:01 that happens on the next tenth update.
            if (timeMinutes == 0 && timeTens == 0 && timeOnes == 0) {
                won = false;
                GameCanvas.changeState(GameCanvas.stateResult);
            }
        }
    }

    // 十字形爆炸：柱子挡住，砖块被炸毁并挡住
    private void burst(int col, int row) {
        // Power 5 mounted, else 2 cells each way; border pillars stop every walk inside the grid.
        // Example: a mine at (2, 1) with a block at (3, 1) clears (3, 1) but spares (4, 1), and
        // reaching (1, 1) sets off a mine there.
        int power = Hero.mounted ? 5 : 2;
        blast(col, row);
        for (int d = 0; d < directions.length; d++) {
            for (int n = 1; n <= power; n++) {
                int c = col + directions[d][0] * n;
                int r = row + directions[d][1] * n;
                if (cells[c][r] == pillar)
                    break;
                blast(c, r);
                if (cells[c][r] == block) {
                    cells[c][r] = free;
                    break;
                }
            }
        }
    }

    private void blast(int c, int r) {
        // Centred on the cell: animation 6 on layer 6, one loop, tagged id 6 so exitLevel can
        // remove all blast effects.
        Effects.spawn(c * cellSize + cellSize / 2, r * cellSize + cellSize / 2, 6, 0, 6, 1, 6, 0, 0);
        // Repeats until none is left, since several enemies may share a cell.
        for (int i = enemyAt(c, r); i >= 0; i = enemyAt(c, r))
            enemies.removeElementAt(i);
        int mine = mineAt(c, r);
        // A zero fuse makes update's explosion loop burst that mine in the same frame.
        if (mine >= 0)
            ((int[]) mines.elementAt(mine))[2] = 0;
        if (hero.col == c && hero.row == r)
            heroHit = true;
    }

    // 敌人遇阻时顺时针转向
    private void stepEnemy(int[] enemy) {
        // Tries the current heading, then each clockwise turn, and keeps the first that leads to
        // an open cell; with all four closed the enemy stays put. Other enemies and the hero never
        // block it.
        for (int turn = 0; turn < directions.length; turn++) {
            int d = (enemy[2] + turn) % directions.length;
            int c = enemy[0] + directions[d][0];
            int r = enemy[1] + directions[d][1];
            if (open(c, r)) {
                enemy[0] = c;
                enemy[1] = r;
                enemy[2] = d;
                return;
            }
        }
    }

    private void hit() {
        // Each hit costs one health; the level ends only when health reaches 0.
        hero.health--;
        if (hero.health > 0) {
            Hero.awaitingReset = true;
            GameCanvas.changeState(GameCanvas.stateHeroReset);
        } else {
            won = false;
            GameCanvas.changeState(GameCanvas.stateResult);
        }
    }

    private void pass() {
        won = true;
        // 3 stars at full health or when Billing.unpaid[3] is 0; otherwise 2 with at least half
        // health, else 1. With maxHealth 3, health 2 gives 2 (4 ≥ 3) and health 1 gives 1.
        if (Billing.unpaid[3] == 0 || hero.health == maxHealth)
            hearts = 3;
        else
            hearts = (byte) ((hero.health * 2 >= maxHealth) ? 2 : 1);
        // One byte per stage in row worldNumber - 1; only a better result overwrites.
        byte[] progress = GameCanvas.levelProgress[worldNumber - 1];
        if (progress[stageNumber - 1] < hearts)
            progress[stageNumber - 1] = hearts;
        // -1 marks a stage not yet opened; the next stage becomes 0, open without stars, and the
        // last stage opens nothing.
        if (stageNumber < progress.length && progress[stageNumber] == -1)
            progress[stageNumber] = 0;
        // Saved before the state change, so the record already holds the new stars.
        Progress.save();
        GameCanvas.changeState(GameCanvas.stateResult);
    }

    private boolean open(int c, int r) {
        // Only a free cell without a mine is open; enemies and the hero do not count.
        return cells[c][r] == free && mineAt(c, r) < 0;
    }

    private int mineAt(int c, int r) {
        return indexAt(mines, c, r);
    }

    private int enemyAt(int c, int r) {
        return indexAt(enemies, c, r);
    }

    // 列表中第一个位于 (c, r) 的雷或敌人，没有则 -1
    private int indexAt(Vector items, int c, int r) {
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (item[0] == c && item[1] == r)
                return i;
        }
        return -1;
    }

    public void draw(Graphics g, boolean hud) {
        // The image set is chosen by levelNumber / GameCanvas.cellCount.
        int[] images = worldImages[levelNumber / GameCanvas.cellCount];
        int anchor = Graphics.TOP | Graphics.LEFT;
        // Layers, lowest first: ground and HUD strip 1, cells 2, mines 3, enemies 4, hero 5, blast
        // effects 6, HUD text 7.
        Renderer.drawImage(images[0], 0, 0, anchor, (byte) 0, 1);
        Renderer.drawShape(Renderer.kindShape, 0, rows * cellSize, GameCanvas.screenWidth, GameCanvas.screenHeight - rows * cellSize,
                true, anchor, 0, 1);
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (cells[c][r] != free)
                    Renderer.drawImage(images[cells[c][r]], c * cellSize, r * cellSize, anchor, (byte) 0, 2);
            }
        }
        for (int i = 0; i < mines.size(); i++) {
            int[] mine = (int[]) mines.elementAt(i);
            Renderer.drawImage(mineImage, mine[0] * cellSize, mine[1] * cellSize, anchor, (byte) 0, 3);
        }
        for (int i = 0; i < enemies.size(); i++) {
            int[] enemy = (int[]) enemies.elementAt(i);
            Renderer.drawImage(images[3], enemy[0] * cellSize, enemy[1] * cellSize, anchor, (byte) 0, 4);
        }
        Renderer.drawImage(Hero.mounted ? mountedImage : heroImage, hero.col * cellSize, hero.row * cellSize,
                anchor, (byte) 0, 5);
        // Effects advance here, so blast animations move one frame per draw call, not per update.
        Effects.updateAll();
        if (hud) {
            int hudAnchor = Graphics.BOTTOM | Graphics.LEFT;
            // Shows the digits as m:ss, for example 1:59.
            Renderer.drawText(Renderer.kindText, "时间 " + timeMinutes + ":" + timeTens + timeOnes, 64, GameCanvas.screenHeight - 8,
                    hudAnchor, 0xFFFFFF, 7);
            Renderer.drawText(Renderer.kindText, "生命 " + hero.health, 130, GameCanvas.screenHeight - 8, hudAnchor, 0xFFFFFF, 7);
        }
    }
}
