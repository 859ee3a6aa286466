/*
 * Drives a touch-and-keypad MIDP game as one full-screen Canvas whose screens form a byte state
 * machine in the static currentState. paint switches on that state. Each screen queues images and
 * text through Renderer, and flushDrawQueue then orders the queue by layer and renders it after
 * anything drawn straight onto the Graphics. pointerPressed and keyReleased move between screens
 * with changeState, which records previousState and zeroes the shared cursor used both for
 * selection and for frame counting. Star progress lives in the static levelProgress table, from
 * which world unlocks are recomputed on the world map, and image ids are released as screens are
 * left.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

    public static byte mode = 0;
    /**
     * Logical screen size. Every layout constant here assumes 240 by 320, so the centre used for
     * the splash and pause images is (120, 160).
     */
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font plainFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Negative values are the raw device key codes that keyPressed and keyReleased compare for the
     * directional keys; the soft keys, select and menu follow in the same numbering.
     */
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keySoftLeft = -21;
    public static final int keySoftRight = -22;
    public static final int keySelect = -5;
    public static final int keyMenu = -11;
    /**
     * The digit constants are the character codes '0' to '9', which Canvas delivers for the number
     * keys. Outside play, keyPressed and keyReleased remap 2, 4, 5, 6 and 8 onto the direction and
     * left soft codes.
     */
    public static final byte key0 = 0x30;
    public static final byte key1 = 0x31;
    public static final byte key2 = 0x32;
    public static final byte key3 = 0x33;
    public static final byte key4 = 0x34;
    public static final byte key5 = 0x35;
    public static final byte key6 = 0x36;
    public static final byte key7 = 0x37;
    public static final byte key8 = 0x38;
    public static final byte key9 = 0x39;
    /**
     * Character code of the star key. In the shop it starts the stage without going back through
     * the grid.
     */
    public static final byte KEY_STAR = 0x2A;

    // 画面状态
    protected static final byte stateSplashFade = -3;
    /**
     * Both fade states are negative. showNotify only diverts positive states, so it never turns
     * the opening splash into the system pause screen.
     */
    protected static final byte stateBlackFade = -1;
    protected static final byte stateStartLevel = 1;
    // 主界面状态
    protected static final byte stateTitle = 2;
    protected static final byte stateGameMenu = 3;
    protected static final byte stateSettings = 4;
    protected static final byte stateHelp = 5;
    protected static final byte stateAbout = 6;
    // 游戏进行中
    protected static final byte statePlaying = 7;
    protected static final byte stateResult = 8;

    /**
     * showNotify enters this state by assigning currentState directly, without changeState, so
     * previousState and cursor keep their values while paused.
     */
    protected static final byte stateSystemPause = 9;
    /**
     * Pause chosen by the player from the right footer or the right soft key. A tap in the
     * bottom-right zone or the right soft key leaves it.
     */
    protected static final byte stateGamePause = 10;

    protected static final byte stateSelectStage = 11;
    protected static final byte stateWorldSelectAlt = 26;
    protected static final byte stateRunning = 13;
    protected static final byte stateStageGrid = 14;
    protected static final byte stateFadeIn = 15;
    protected static final byte stateHeroReset = 16;
    protected static final byte stateCongrats = 18;
    protected static final byte stateQuitting = 19;
    protected static final byte stateMusicPrompt = 20;
    protected static final byte stateReturningToTitle = 21;
    protected static final byte stateExitPrompt = 22;
    protected static final byte stateShop = 23;
    protected static final byte stateWorldMap = 24;
    protected static final byte stateMoreGames = 25;
    protected static final byte stateWorldSelect = 26;
    protected static final byte stateMountPrompt = 27;
    protected static final byte stateMainMenuPrompt = 28;
    static boolean initialized;
    /**
     * In this state paint hands drawing to saveData.draw and pointer input to
     * saveData.handlePointer, and keys are not remapped. showNotify also leaves it alone.
     */
    protected static final byte stateCredits = 99;
    /**
     * Starts on the splash. drawFade walks through the splash and the black screen to the music
     * prompt, and the title follows after that.
     */
    static byte currentState = stateSplashFade;
    /**
     * changeState sets this to the screen being left. Settings and help read it to choose between
     * returning to the title or to the in-game menu, and the main-menu prompt's keypad 'no'
     * returns to it.
     */
    static byte previousState = stateSplashFade;
    /**
     * 1 means picking a stage starts it at once. 0 routes stage selection through the shop, and it
     * makes the title's start button request a purchase while Billing.unpaid[World.chargeIndex] is
     * non-zero. The result screen sets it to 0 whenever it requests a purchase.
     */
    static byte continueMode = 1;
    static byte musicOn = 1;
    /**
     * Last world picked, plus the last stage picked in each world. Both are written just before
     * Progress.save and read back by getSavedWorld and getSavedStage after Progress.load, so the
     * menus reopen on the previous choice. savedStages has one entry per world.
     */
    static byte savedWorld = 0;
    static byte[] savedStages = {0, 0, 0, 0, 0};
    static int frame;
    /**
     * Shared selection index, reset to 0 by every changeState. Its meaning depends on the screen:
     * title button 0..6, game-menu row 0..5, stage cell 0..8, world 0..4, shop slot 0..3, help
     * page 0..1, more-games title, or a frame counter on the fade, exit, return, congratulation
     * and fade-in screens.
     */
    static int cursor = 0;
    // 当前世界
    byte worldIndex = 0;
    World world;
    /**
     * Set by the constructor, giving static code a way to reach the canvas.
     */
    static GameCanvas instance;
    Camera camera;
    SoundPlayer soundPlayer;
    /**
     * Handles purchase requests and the credits screen. Billing.unpaid is read statically to
     * decide whether a charge is still owed.
     */
    Billing saveData;

    /**
     * Source rectangles {x, y, width, height} in image 122 for the seven title buttons. The
     * array's length sets where the title cursor wraps. buttonWidths must stay parallel to it,
     * because both layout and hit testing centre the current button on x 120 using that width.
     */
    int[][] buttonRects = {
            {15, 0, 77, 23},
            {15, 23, 77, 23},
            {15, 46, 77, 23},
            {15, 70, 77, 22},
            {15, 92, 77, 23},
            {0, 115, 108, 23},
            {15, 138, 77, 23},
    };

    /**
     * Width of each title button. For example, button 5 is 108 wide, so its left edge sits at 120
     * - 54 = 66.
     */
    int[] buttonWidths = {
            77, 77, 77, 77, 77, 108, 77
    };
    /**
     * Guards the title's intro effect so Effects.spawn runs once per visit. It is cleared when
     * returning from the world map, the main-menu prompt or the music prompt.
     */
    boolean introShown = false;
    /**
     * 开机页面加载条的纵向位置
     */
    short[] loadingSteps = {19, 19 + 23, 19 + 69, 19 + 81, 69 + 19, 81 + 19, 77 + 19, 79 + 19, 78 + 19,
            79 + 19};
    /**
     * Index into loadingSteps, advanced once per title frame; after all ten steps the bar stays at
     * y 98. It is reset when the start button is used and when the music prompt opens the title.
     */
    int loadingIndex = 0;
    /**
     * Three animation frames for the icon beside menu row 0, chosen by animTick % 3. cursorFramesB
     * does the same for row 1.
     */
    int[][] cursorFramesA = {
            {0, 0, 35, 18},
            {0, 18, 35, 18},
            {0, 18 * 2, 35, 18}
    };

    int[][] cursorFramesB = {
            {0, 0, 36, 18},
            {0, 18, 36, 18},
            {0, 18 * 2, 36, 18}
    };
    // main menu origins
    short menuX = 35 + 10;
    /**
     * Menu row i is drawn at menuY + i * menuSpacing; for example, row 2 sits at 100 + 60 = 160.
     * The same formula drives the row tap test in pointerPressed.
     */
    short menuY = 70 + 30;
    short menuSpacing = 30;
    /**
     * Counts 1..90 and wraps, so animTick % 3 keeps cycling the menu icons without growing.
     */
    short animTick = 0;
    int slotCount;
    /**
     * Settings switch images in image 23, indexed by settingFlags[0]. Flags are only ever set to 0
     * or 1, so only the first two rows are shown.
     */
    int[][] switchRects = {
            {0, 146, 144, 28},
            {0, 117, 144, 28},
            {0, 30, 144, 28},
            {0, 1, 144, 28},
    };
    /**
     * Soft-key labels in image 62. Row 0 is the left key; the right key uses row 4 in the shop and
     * row 2 everywhere else.
     */
    int[][] softButtonRects = {
            {0, 0, 60, 24},
            {0, 25, 60, 24},
            {0, 50, 60, 24},
            {0, 75, 60, 24},
            {0, 100, 60, 24},
            {0, 125, 60, 24}
    };
    int[][] optionRects = {
            {0, 0, 60, 24},
            {0, 25, 60, 24},
            {0, 52, 60, 22},
            {0, 77, 60, 22}
    };
    /**
     * Only entry 0 is drawn, for the bottom-left play footer and the game-menu footer.
     * footerFramesB serves the bottom-right footer.
     */
    int[][] footerFramesA = {
            {0, 0, 57, 26},
            {0, 27, 57, 26},

    };
    int[][] footerFramesB = {
            {0, 0, 57, 26},
            {0, 27, 57, 26},

    };
    /**
     * Eighteen 146-by-28 rows at a 29-pixel pitch in image 102. drawGameMenu draws row i for an
     * unselected item and row i + 6 for the selected one, so its six items use rows 0 to 11.
     */
    int[][] menuFrames = {
            {0, 0, 146, 28},
            {0, 29, 146, 28},
            {0, 58, 146, 28},
            {0, 87, 146, 28},
            {0, 116, 146, 28},
            {0, 145, 146, 28},
            {0, 174, 146, 28},
            {0, 203, 146, 28},
            {0, 232, 146, 28},
            {0, 261, 146, 28},
            {0, 290, 146, 28},
            {0, 319, 146, 28},
            {0, 348, 146, 28},
            {0, 377, 146, 28},
            {0, 406, 146, 28},
            {0, 435, 146, 28},
            {0, 464, 146, 28},
            {0, 493, 146, 28},
    };
    /**
     * Title banners in image 95. Entries 0..4 are chosen by world index on the stage grid and by
     * cursor on the world map, and entry 5 serves the shop and the credits.
     */
    int[][] bannerRects = {
            {0, 0, 149, 38},
            {0, 78, 149, 38},
            {0, 156, 149, 38},
            {0, 117, 149, 38},
            {0, 195, 149, 38},
            {0, 39, 149, 38}
    };

    /**
     * Page banners in image 85, in the order help, about, settings, as drawBanner picks them.
     */
    int[][] pageBannerRects = {
            {0, 0, 149, 38},
            {0, 39, 149, 38},
            {0, 78, 149, 38},
    };
    /**
     * Shop item icons in image 13. Each slot draws the entry named by its itemOrder value.
     */
    int[][] itemRects = {
            {0, 0, 30, 33},
            {30, 6, 30, 27},
            {60, 3, 30, 30},
            {90, 1, 30, 32},
    };
    // 选中标识的动画帧
    int[][] itemCursorFrames = {
            {9, 3, 40, 41},
            {54, 1, 52, 43},
            {114, 0, 48, 45}
    };

    byte digitFramesA[][] = new byte[0][];
    byte digitFramesB[][] = new byte[0][];
    /**
     * Ten 10-by-14 digit cells side by side in image 96, so digit d starts at x = d * 10; digit 7
     * is {70, 0, 10, 14}.
     */
    byte digitFrames[][] = {
            {0, 0, 10, 14},
            {10, 0, 10, 14},
            {20, 0, 10, 14},
            {30, 0, 10, 14},
            {40, 0, 10, 14},
            {50, 0, 10, 14},
            {60, 0, 10, 14},
            {70, 0, 10, 14},
            {80, 0, 10, 14},
            {90, 0, 10, 14}
    };
    /**
     * Same digit layout in image 97, used for the stage number over each grid cell.
     */
    byte stageNumberFrames[][] = {
            {0, 0, 10, 14},
            {10, 0, 10, 14},
            {20, 0, 10, 14},
            {30, 0, 10, 14},
            {40, 0, 10, 14},
            {50, 0, 10, 14},
            {60, 0, 10, 14},
            {70, 0, 10, 14},
            {80, 0, 10, 14},
            {90, 0, 10, 14}
    };
    String[] introTitles = {"超强神兽", "生命强化", "时间静止", "星语心愿"};
    /**
     * Toggled by every blinkOffset call, so consecutive calls alternate between value + 1 and
     * value.
     */
    boolean blinkFlag = true;
    boolean toggleFlag = false;
    int pendingIndex = 0;
    byte bannerX = 45;
    /**
     * Banner anchor (45, 54), shared by every page drawn through drawBanner.
     */
    byte bannerY = 45 + 9;

    /**
     * Maps each shop slot to an icon. Its length of four gives two rows of two, which the i - 2
     * column arithmetic in drawItems, the shop slot frames and the shop hit test all rely on.
     */
    int[] itemOrder = {0, 1, 2, 3};
    /**
     * Counts 1..90 and wraps; animCounter % 3 picks the shop cursor frame.
     */
    short animCounter = 0;
    /**
     * The first shop icon sits at (66, 137). Each further top-row slot is itemSpacing pixels to
     * the right, and the bottom row is itemRowOffset pixels lower.
     */
    short itemBaseX = (50 + 8 + 8);
    short itemBaseY = (110 + 14) + 13;
    short itemSpacing = 74;
    short itemRowOffset = 61;
    /**
     * Three description lines per shop slot, read by drawItemText with cursor as the index.
     * Shorter texts are padded with empty strings so every entry keeps three lines.
     */
    String[][] itemLines = {
            {"超强神兽，无视地图，埋",
                    "雷数最大，威力最猛，移",
                    "动速度达到极速！"},
            {"所有关卡，生命值变成两",
                    "倍，血厚才是硬道理！", ""},
            {"所有关卡，时间静止，想",
                    "怎么玩就怎么玩！", ""},
            {"所有关卡，只要过关，就",
                    "能获得满星评价！", ""}};

    boolean pressedA = false;

    boolean pressedB = false;
    boolean pressedC = false;
    byte lastKey = -1;

    int score = 0;
    // 各星级对应的星星点亮情况
    byte starRows[][] = {
            {0, 0, 0},
            {1, 0, 0},
            {1, 1, 0},
            {1, 1, 1}
    };
    // 每个世界每个关卡获得的星数，-1 表示未开启
    static byte[][] levelProgress = {
            {0, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1}
    };
    /**
     * 关卡数量
     */
    public static final byte cellCount = 9;
    /**
     * 世界大关卡数量
     */
    public static final byte worldCount = 5;
    /**
     * Cell i of the 3-by-3 stage grid sits at column i % 3 with a 56-pixel pitch and row i / 3
     * with a 55-pixel pitch, so cell 5 is at (45 + 112, 133 + 55) = (157, 188).
     */
    short gridX = 35 + 10;
    short gridY = 110 + 23;
    /**
     * World icons in image 9. Entry 0 is a locked world and 1 an unlocked one, since
     * unlockedWorlds values index it directly; entry 2 is the highlighted world.
     */
    int[][] worldIconRects = {
            {0, 0, 24, 24},
            {24, 0, 24, 24},
            {24 * 2, 0, 24, 24}
    };
    /**
     * Three cursor frames cycled by worldCursorTick % 3 over the highlighted world icon.
     */
    int[][] worldCursorFrames = {
            {0, 0, 20, 20},
            {20, 0, 20, 20},
            {20 * 2, 0, 20, 20}
    };
    /**
     * Set when a locked world is confirmed. drawTip then shows the hint for eleven frames, or
     * until the cursor leaves pendingWorld.
     */
    boolean blinkActive = false;

    short blinkCounter = 0;
    /**
     * World index the pending hint belongs to. drawTip cancels the hint as soon as cursor differs
     * from it.
     */
    byte pendingWorld;


    short worldCursorTick = 0;
    /**
     * 1 marks an open world and 0 a locked one, and world 0 starts open. updateUnlocks and
     * refreshUnlocks only ever set entries to 1, so a world never locks again during a run.
     */
    static byte[] unlockedWorlds = {1, 0, 0, 0, 0};
    /**
     * Stars needed in world i to open world i + 1: 13, 18, 21 and 24, out of the 27 a world can
     * give. The last entry is never read, because updateUnlocks stops before the final world.
     */
    static byte[] unlockThresholds = {9 + 4, 9 + 4 + 5, 9 + 4 + 5 + 3, 9 + 4 + 5 + 3 + 3, 0};
    /**
     * World icon i sits at x 45 + 31 * i and y 223, so world 4 is at x 169. The same positions
     * serve as the tap targets on the map.
     */
    int iconStartX = 35 + 10;
    int iconY = 218 + 5;
    int iconSpacing = 31;
    /**
     * Hint shown under the picture for the highlighted world. drawWrappedText picks it by cursor
     * and wraps it into lines.
     */
    static String[] stageHints = {
            "本大关已开启，需要获得足够的星才能开启下一大关！",
            "本大关开启需要在青翠森林关卡获得13颗星！",
            "本大关开启需要在圣诞雪原关卡获得18颗星！",
            "本大关开启需要在宝石遗迹关卡获得21颗星！",
            "本大关开启需要在电气工厂关卡获得24颗星！"

    };
    /**
     * Text block origin for item descriptions and world hints. Each following line is lineHeight
     * (17) pixels lower.
     */
    short textX = 15 + 5;
    short textY = 251 + 5;
    /**
     * Characters per wrapped hint line in drawWrappedText.
     */
    byte textWrapWidth = 12;
    byte lineHeight = 17;
    /**
     * Soft-button anchors. They are used both to draw the labels and as the centres or corners of
     * their tap zones.
     */
    short leftSoftX = 15;
    short leftSoftY = 305 + 10;
    short rightSoftX = 155 + 10;
    short rightSoftY = 305 + 10;

    /**
     * Position of image 79, drawn on the shop, world map and stage screens.
     */
    short homeX = 14;
    short homeY = 280 + 10;
    /**
     * Shop slot frames start at (54, 144). The second column is 73 pixels to the right and the
     * second row 61 pixels lower.
     */
    short slotStartX = 54;
    short slotStartY = 134 + 10;
    short slotStep = 73;
    short slotRowStep = 61;
    boolean hitFlag = false;
    boolean hitFlagB = false;
    short topPanelX = 14;
    /**
     * The top panel's lower edge is at y 230. The same anchor is passed to saveData.draw on the
     * credits screen.
     */
    short topPanelY = (240 - 9) - 1;
    short bottomPanelX = 14;
    short bottomPanelY = 286;
    byte pendingState = 0;
    int pageOffsetX = 41 + 1 + 5;
    int pageOffsetY = 98;
    /**
     * Anchor of the world picture chosen by drawWorldPicture.
     */
    short pictureX = 25 + 10;
    short pictureY = 179 + 10;
    /**
     * Index 0 is the music switch. The music prompt sets both flags together, and music only plays
     * while settingFlags[0] is 0.
     */
    static byte[] settingFlags = {0, 0};
    /**
     * Pause regions in image 32. Both are queued at the same spot, region 1 first.
     */
    int[][] pauseRects = {
            {0, 0, 57, 26},
            {0, 26, 57, 26}
    };
    int introFlag = 0;
    /**
     * Image ids of the titles shown on the more-games screen, one per entry of the local describe
     * table.
     */
    int[] gameImages = {146, 142, 153};
    /**
     * Frame counter 0..50 for the more-games progress bar. It is reset whenever the title changes
     * by key.
     */
    byte moreGamesTick;
    int leftBtnX = 3;
    /**
     * The more-games buttons are hit-tested around (3, 318) and (170, 318).
     */
    int rightBtnY = 318;
    int rightBtnX = 170;
    /**
     * Result labels in image 87. Entry 1 is drawn when the hero's health or the time is zero and
     * entry 0 otherwise; entry 2 goes under the second icon.
     */
    int[][] resultLabelRects = {
            {0, 0, 29, 16},
            {0, 16, 29, 16},
            {0, 32, 29, 16}
    };
    /**
     * The first result icon sits at (71, 200). The second is resultIconGap (66) pixels to the
     * right, matching the 66-pixel offset used when it is drawn.
     */
    short resultIconX = 71;
    short resultIconY = 191 + 9;
    int resultIconGap = 66;
    /**
     * The first heart sits at (64, 160), and each further heart is 43 pixels to the right.
     */
    short heartX = 64;
    short heartY = 160;
    /**
     * Tap zones centred on the bottom corners (0, 320) and (175, 320), over the in-game footers.
     * With half sizes 80 by 50, the left zone covers x 0..80 and y 270..320 on screen.
     */
    int leftTapX = 0;
    int leftTapY = screenHeight;
    int rightTapX = 175;
    int rightTapY = screenHeight;

    /**
     * Help and about text start at (40, 110), one line every lineHeight pixels.
     */
    short pageTextX = 25 + 10 + 5;
    short pageTextY = 85 + 15 + 10;
    /**
     * Lines of the about page, drawn in order by drawAbout.
     */
    private static final String[] aboutLines = {
            "开发商:",
            "示例网络",
            "工作室",
            "发行商:示例发行",
            "客服电话:",
            "000-", "00000000", "客服邮箱:", "support@", "mail.example"
    };
    // 帮助页面
    public static final String[] helpLines = {
            "按键操作说明：",
            "<左方向键>",
            "人物向左移动",
            "<右方向键>",
            "人物向右移动",
            "<上方向键>",
            "人物向上移动",
            "<下方向键>",
            "人物向下移动",
            "<OK键>",
            "埋雷/确定选择",
            "<左软键>",
            "确定/菜单",
            "<右软键>",
            "返回/暂停"
    };
    // 帮助第一页显示的行数
    byte helpSplitIndex = 9;
    /**
     * Help has two pages. Cursor 0 shows the helpLines before helpSplitIndex, and cursor 1 shows
     * the rest.
     */
    byte pageCount = 2;
    /**
     * Counts 1..40; arrowTick % 4 shifts the help page arrow by one pixel every two frames.
     */
    byte arrowTick = 0;

    /**
     * Screen interrupted by showNotify, restored by resumeState.
     */
    byte savedState;
    /**
     * Counts 1..30; the pause title turns red whenever pauseTick % 3 is 0.
     */
    byte pauseTick = 0;
    /**
     * Record store opened by saveGame and loadGame and closed again at the end of each.
     */
    RecordStore recordStore;
    private Object lock;

    // constructor
    public GameCanvas() {
        super();
        // Full-screen mode gives the 240-by-320 drawing area that all layout constants assume,
        // with no title or soft-key bar.
        this.setFullScreenMode(true);
        instance = this;
        // The world is built here, before paint can run, since most screens draw or query it.
        this.world = new World();
        initialized = false;
        saveData = new Billing();
        soundPlayer = new SoundPlayer();
    }

    // change game state
    public static void changeState(byte state) {
        // Every screen starts on its first item, and every frame-counting screen counts from zero.
        // Callers that want a remembered selection assign cursor after calling changeState.
        cursor = 0;
        previousState = currentState;
        currentState = state;
    }

    /**
     * Queues a full-screen shape at the camera origin with anchor Graphics.TOP | Graphics.LEFT,
     * colour 0 and a final argument of 0.
     */
    private void drawBackdrop() {
        Renderer.drawShape(Renderer.kindShape, Camera.x, Camera.y, screenWidth, screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 0);
    }

    /**
     * Quitting screen. cursor counts frames from 0; on the eighth call it passes 7 and the MIDlet
     * quits. Both messages are queued at the same point.
     */
    private void drawExit(Graphics g) {

        Renderer.drawShape(Renderer.kindShape, Camera.x, Camera.y, screenWidth, screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 0);
        Renderer.drawText(Renderer.kindText, "正在退出......",
                screenWidth / 2,
                screenHeight / 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1);
        Renderer.drawText(Renderer.kindText, "正在fanhui......",
                screenWidth / 2,
                screenHeight / 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1);
        cursor++;
        if (cursor > 7)
            GameMIDlet.quit();
    }

    /**
     * Uses cursor as a frame counter. The eighth call moves to the title, which zeroes cursor
     * again for the title's buttons.
     */
    private void drawReturnMenu(Graphics g) {
        g.setFont(smallFont);
        Renderer.drawText(Renderer.kindText, "正在返回主界面",
                screenWidth / 2,
                screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        cursor++;
        if (cursor > 7) {
            changeState(stateTitle);
        }
    }


    // 黑色背景上的是/否确认框
    public static void drawConfirm(Graphics g, String prompt) {
        // Drawn straight onto the Graphics, so the prompt lies beneath everything flushed from the
        // queue afterwards. The yes and no labels sit at the bottom corners, where pointerPressed
        // tests (5, 315) and (215, 315) with 50-pixel half sizes.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(prompt, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        Renderer.drawText(Renderer.kindText, "是", Camera.x + 5, Camera.y + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xF80909, 50);
        Renderer.drawText(Renderer.kindText, "否", Camera.x + screenWidth - 5, Camera.y + screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0x22F906, 50);
    }

    // 主界面：加载条与菜单按钮
    public void drawTitle(Graphics g) {
        // The loading bar is drawn at x 16 with anchor 36, which is Graphics.BOTTOM |
        // Graphics.LEFT.
        int introX = 16;
        int barY = 98;
        // Effects frames are loaded lazily by the first screen that needs them; drawState makes
        // the same check.
        if (Effects.frames == null) {
            System.out.println("进入加载特效资源");
            world.loadEffects();
        }
        this.fillScreen(g, 0);
        g.drawImage(Renderer.getImage(121), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        // One step per frame. The bar jumps through the ten loadingSteps heights, then rests at
        // barY; the intro effect is spawned once, and from then on effects are advanced every
        // frame.
        if (loadingIndex < loadingSteps.length) {
            Renderer.drawImage(124, introX, loadingSteps[loadingIndex], 36, (byte) 0, 6);
            loadingIndex++;
        } else {
            Renderer.drawImage(124, introX, barY, 36, (byte) 0, 6);
            if (!introShown) {
                Effects.spawn(introX + 250, 260, 26, 0, 7, -1, 26, 0, 0);
                introShown = true;
            }
            Effects.updateAll();

        }
        // The current button is drawn centred on x 120 at the bottom. For a 77-wide button the
        // left arrow goes at 120 - 38 - 45 = 37 and the mirrored right arrow at 120 + 38 + 23 =
        // 181.
        Renderer.drawRegion(122, 120 - buttonWidths[cursor] / 2, 310, buttonRects[cursor], 36, (byte) 0, 100);
        Renderer.drawImage(123, 120 - buttonWidths[cursor] / 2 - 22 - 23, 310, 36, (byte) 0, 100);
        Renderer.drawImage(123, 120 + buttonWidths[cursor] / 2 + 23, 310, 36, (byte) 1, 100);

    }

    public void drawGameMenu(Graphics g) {
        // The in-game menu is queued over the world, which paint has already drawn for this frame.
        drawFooterAlt();
        drawBottomPanel(11);
        // Wraps 1..90 so animTick % 3 keeps cycling the row-0 and row-1 icons.
        if (++animTick > 90) {
            animTick = 1;
        }
        // Six rows. Rows 0 and 1 also get an animated icon 100 pixels to the right, from images 74
        // and 7.
        for (int i = 0; i < 6; i++) {
            if (i == 0)
                Renderer.drawRegion(74, menuX + 100 + Camera.x, menuY - 4 + i * menuSpacing + Camera.y, cursorFramesA[animTick % 3], 36, (byte) 0, 500);
            if (i == 1)
                Renderer.drawRegion(7, menuX + 100 + Camera.x, menuY - 4 + i * menuSpacing + Camera.y, cursorFramesB[animTick % 3], 36, (byte) 0, 500);
            // menuFrames holds each row twice: index i for normal and i + 6 for selected.
            if (i == cursor)
                Renderer.drawRegion(102, menuX + Camera.x, menuY + i * menuSpacing + Camera.y, menuFrames[i + 6], 36, (byte) 0, 400);
            else
                Renderer.drawRegion(102, menuX + Camera.x, menuY + i * menuSpacing + Camera.y, menuFrames[i], 36, (byte) 0, 400);
        }
    }

    public void fillScreen(Graphics g, int bgColor) {
        // fill the screen with the requested colour
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // 过关提示
    private void drawCongrats() {

        // cursor counts frames. The text drops 5 pixels per frame, from y 5 on the first frame to
        // 125 on the 25th, and the 26th frame returns to the title.
        cursor++;
        if (cursor > 25)
            changeState(stateTitle);
        else
            Renderer.drawText(Renderer.kindText, "祝喜过关！",
                    screenWidth / 2, Math.min(cursor * 5, screenHeight / 2), Graphics.TOP | Graphics.HCENTER, 0x123456, 0);
    }

    /**
     * The splash and black screens each show for 9 frames (cursor 0..8) before advancing. The
     * stateMusicPrompt image does not advance; it stays until input.
     */
    private void drawFade(Graphics g, int nextState) {
        Image fadeImg = null;
        int bgColor = 0xFFFFFF;
        // nextState is the state being shown, not the one that follows it. The splash and black
        // cases also advance the state machine after nine frames.
        switch (nextState) {
            case stateSplashFade:
                bgColor = 0xFFFFFF;
                fadeImg = Renderer.getImage(98);
                cursor++;
                if (cursor > 8) changeState(stateBlackFade);
                break;
            case stateBlackFade:
                bgColor = 0x000000;
                fadeImg = Renderer.getImage(3);
                cursor++;
                if (cursor > 8) changeState(stateMusicPrompt);
                break;
            case stateMusicPrompt:
                bgColor = 0xFFFFFF;
                fadeImg = Renderer.getImage(5);
                break;
        }
        // Filled and drawn directly on the Graphics, centred at (120, 160), before the queue is
        // flushed.
        fillScreen(g, bgColor);
        g.drawImage(fadeImg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

    // 每隔一次调用返回 value + 1，产生抖动效果
    public int blinkOffset(int value) {
        if (blinkFlag) {
            blinkFlag = false;
            return value + 1;
        } else {
            blinkFlag = true;
            return value;
        }
    }

    public void drawBanner() {
        // The shop and credits share banner 5. The stage grid uses the confirmed worldIndex while
        // the world map uses cursor, so the map banner follows the highlight before any choice is
        // made.
        if (currentState == stateShop || currentState == stateCredits)
            Renderer.drawRegion(95, bannerX, bannerY, bannerRects[5], 36, (byte) 0, 10);
        if (currentState == stateStageGrid)
            Renderer.drawRegion(95, bannerX, bannerY, bannerRects[worldIndex], 36, (byte) 0, 10);
        if (currentState == stateWorldMap)
            Renderer.drawRegion(95, bannerX, bannerY, bannerRects[cursor], 36, (byte) 0, 10);
        if (currentState == stateHelp) {
            Renderer.drawRegion(85, bannerX, bannerY, pageBannerRects[0], 36, (byte) 0, 10);
        }
        if (currentState == stateAbout)
            Renderer.drawRegion(85, bannerX, bannerY, pageBannerRects[1], 36, (byte) 0, 10);
        if (currentState == stateSettings)
            Renderer.drawRegion(85, bannerX, bannerY, pageBannerRects[2], 36, (byte) 0, 10);
    }

    public void drawItems(int items[]) {
        // Wraps 1..90 so animCounter % 3 cycles the cursor frames.
        if (++animCounter > 90)
            animCounter = 1;

        for (int i = 0; i < items.length; i++) {
            // The slot's icon comes from items[i], while layout and selection use the slot index
            // i.
            int itemIndex = items[i];
            // 前一半在第一行，其余在第二行
            if (i < items.length / 2)
            {
                Renderer.drawRegion(13, (itemBaseX + (itemSpacing * i)), itemBaseY, itemRects[itemIndex], 36, (byte) 0, 15);
                // The cursor frame sits 4 pixels left of the icon's anchor and 4 pixels below it.
                if (i == cursor)
                    Renderer.drawRegion(100, itemBaseX - 4 + (itemSpacing * i), itemBaseY + 4, itemCursorFrames[animCounter % 3], 36, (byte) 0, 15);
            } else {

                // The bottom-row column is i - 2. This lines up with the top row only for four
                // items, two per row, which is what itemOrder has.
                Renderer.drawRegion(13, itemBaseX + (itemSpacing * (i - 2)), (itemRowOffset + itemBaseY), itemRects[itemIndex], 36, (byte) 0, 15);
                if (i == cursor)
                    Renderer.drawRegion(100, itemBaseX - 4 + (itemSpacing * (i - 2)), (itemRowOffset + itemBaseY) + 4, itemCursorFrames[animCounter % 3], 36, (byte) 0, 15);
            }
        }
    }

    public void drawItemText() {

        // cursor is the shop slot 0..3 here, and it must stay within itemLines.
        String line[] = itemLines[cursor];
        for (int i = 0; i < line.length; i++) {
            Renderer.drawText(Renderer.kindText, line[i], textX, textY + (i * lineHeight), 36,
                    0xFFFFFF, 20);
        }
    }

    /**
     * Composes a shop-style page without the slot grid: frame, top panel, banner, description
     * text, image 79 and both soft keys.
     */
    public void drawStageScreen(int imgId) {
        drawFrame();
        drawTopPanel();

        drawBanner();
        drawItemText();
        Renderer.drawImage(79, homeX, homeY, 36, (byte) 0, 15);
        drawSoftButtons(true, true);
    }

    /**
     * The left label is always row 0. The right label switches to row 4 only on the shop screen.
     */
    public void drawSoftButtons(boolean drawLeft, boolean drawRight) {
        if (drawLeft)
            Renderer.drawRegion(62, leftSoftX, leftSoftY, softButtonRects[0], 36,
                    (byte) 0, 20);
        if (drawRight) {
            if (currentState == stateShop)
                Renderer.drawRegion(62, rightSoftX, rightSoftY, softButtonRects[4], 36,
                        (byte) 0, 20);
            else
                Renderer.drawRegion(62, rightSoftX, rightSoftY, softButtonRects[2], 36,
                        (byte) 0, 20);
        }

    }

    // 绘制某个世界的小关卡格子
    public void drawStageGrid() {
        // The star icon and the total count sit 22 pixels above the bottom edge.
        int scoreX = 100;
        int scrY = screenHeight - 22;
        for (int i = 0; i < cellCount; i++) {
            // Cell backgrounds use image 57, and locked cells get image 25 on top.
            Renderer.drawImage(57, gridX + (i % 3) * 56, gridY + (i / 3) * 55, 36, (byte) 0, 15);
            // stageNumberFrames is indexed from 1, so it needs cellCount + 1 entries.
            Renderer.drawPackedRegion(97, gridX + 13 + (i % 3) * 56, gridY - 18 + (i / 3) * 55, stageNumberFrames[i + 1],
                    36, (byte) 0, 20);
            // levelProgress holds 0..3 stars, or -1 for a locked stage.
            byte c = levelProgress[worldIndex][i];
            if (c != -1) {
                // The star count (0..3) selects a row of starRows, and each 1 in that row draws a
                // lit star.
                byte row[] = starRows[c];
                for (int j = 0; j < row.length; j++) {
                    if (row[j] == 1)
                        Renderer.drawImage(58, gridX + 2 + (i % 3) * 56 + (j * 12),
                                gridY - 4 + (i / 3) * 55,
                                36, (byte) 0, 15);
                    else
                        Renderer.drawImage(14, gridX + 2 + (i % 3) * 56 + (j * 12),
                                gridY - 4 + (i / 3) * 55,
                                36, (byte) 0, 15);
                }
            } else {
                // 未开启的关卡
                Renderer.drawImage(25, gridX + (i % 3) * 56, gridY + (i / 3) * 55, 36, (byte) 0, 30);
            }
        }
        // The selection marker is offset 30 pixels right and 13 pixels down from the highlighted
        // cell's anchor.
        Renderer.drawImage(61, gridX + 30 + (cursor % 3) * 56, gridY + 13 + (cursor / 3) * 55, 36, (byte) 0, 40);
        Renderer.drawImage(58, scoreX, scrY, 36, (byte) 0, 15);
        drawScore();
    }

    public byte getSavedStage() {
        // Reloads progress first, so the returned stage reflects the stored value rather than only
        // what is in memory.
        Progress.load();
        return savedStages[worldIndex];
    }

    public int getSelectedLevel() {
        // Flat level number with nine levels per world, so the third world (index 2) at cell 4
        // gives 22. releaseWorldImages splits levelNumber at 8, 17, 26, 35 and 44 along the same
        // ranges.
        System.out.println("选中的关卡：" + (worldIndex * cellCount + cursor));
        return worldIndex * cellCount + cursor;
    }

    // 显示当前世界获得的星数（两位数）
    public void drawScore() {
        // Digits are queued with a bottom-left anchor from x 118, one 11-pixel step apart.
        int scoreX = 118;
        int scoreY = screenHeight - 22;
        int spacing = 11;
        int stars = sumStars();
        // A world holds at most 9 * 3 = 27 stars, so two digits suffice. A total of 13 gives tens
        // 1 and ones 3. A total of 7 skips the tens digit and shows only the 7, at x 129.
        int tens = (stars / 10);
        int ones = stars % 10;
        if (tens != 0) {
            Renderer.drawPackedRegion(96, scoreX, scoreY, digitFrames[tens], 36, (byte) 0, 15);
        }
        Renderer.drawPackedRegion(96, scoreX + spacing, scoreY, digitFrames[ones], 36, (byte) 0, 15);

    }

    public int sumStars() {
        // Locked stages (-1) are skipped. This local variable shadows the score field.
        int score = 0;
        for (int i = 0; i < levelProgress[worldIndex].length; i++) {
            if (levelProgress[worldIndex][i] != -1) {
                score += levelProgress[worldIndex][i];
            }
        }
        return score;
    }

    // 选择未开启的世界时短暂显示提示
    public void drawTip() {
        int startX = 72, startY = 120;
        // Moving off the world the hint was raised for cancels the hint at once.
        if ((cursor != pendingWorld)) {
            blinkCounter = 0;
            blinkActive = false;
        }
        // The hint is drawn while blinkCounter runs 0..10, eleven frames in all, bobbing one pixel
        // through blinkOffset; the following frame clears it.
        if (blinkActive) {
            Renderer.drawImage(60, startX, blinkOffset(startY), 36, (byte) 0, 20);
            blinkCounter++;
            if (blinkCounter > 10) {
                blinkCounter = 0;
                blinkActive = false;
            }
        }
    }

    /**
     * Sums each world's stars, ignoring -1 for locked stages. When world i reaches
     * unlockThresholds[i], it opens world i + 1 and that world's first stage. With 13 stars in
     * world 0, world 1 opens and its stage 0 changes from -1 to 0. drawState runs this every frame
     * on the world map, and it never relocks.
     */
    public void updateUnlocks() {

        for (int i = 0; i < levelProgress.length; i++) {
            int score = 0;
            for (int j = 0; j < levelProgress[i].length; j++) {
                if (levelProgress[i][j] != -1) {
                    score += levelProgress[i][j];
                }
            }
            // The index check keeps i + 1 inside the five worlds. The first stage is only set
            // while it is still -1, so stars already earned are never cleared.
            if ((i < unlockedWorlds.length - 1) && (score >= unlockThresholds[i])) {
                unlockedWorlds[i + 1] = 1;
                if ((levelProgress[i + 1][0] == -1)) levelProgress[i + 1][0] = 0;
            }
        }
    }

    public void drawWorldMap() {
        for (int i = 0; i < worldCount; i++) {
            // The highlighted world always shows icon 2 with the animated cursor, whatever its
            // lock state. The other worlds show the locked or open icon from unlockedWorlds.
            if (i == cursor) {
                if (++worldCursorTick > 90) {
                    worldCursorTick = 1;
                }
                Renderer.drawRegion(9, iconStartX + (i * iconSpacing),
                        iconY, worldIconRects[2],
                        36, (byte) 0, 15);
                Renderer.drawRegion(103, iconStartX + 2 + (i * iconSpacing),
                        iconY - 2, worldCursorFrames[worldCursorTick % 3],
                        36, (byte) 0, 15);
            } else {
                Renderer.drawRegion(9, iconStartX + (i * iconSpacing),
                        iconY, worldIconRects[unlockedWorlds[i]],
                        36, (byte) 0, 15);
            }
        }
    }

    /**
     * Marks a world open if any of its stages is not -1. Worlds with stored progress therefore
     * stay reachable even when the previous world is below its star threshold.
     */
    public void refreshUnlocks() {

        for (int i = 0; i < levelProgress.length; i++) {
            for (int j = 0; j < levelProgress[i].length; j++) {
                if (levelProgress[i][j] != -1) {
                    unlockedWorlds[i] = 1;
                    break;
                }
            }
        }
    }

    public byte getSavedWorld() {
        // Reloads progress before returning the last saved world.
        Progress.load();
        return savedWorld;
    }

    public void drawWrappedText() {
        // 按固定长度分行
        String text = stageHints[cursor];
        // The line count is the length divided by textWrapWidth, rounded up. A 25-character hint
        // with width 12 gives 2 full lines plus a remainder of 1, so 3 lines of 12, 12 and 1
        // characters.
        int multiple = text.length() / textWrapWidth;
        if ((text.length() - (multiple * textWrapWidth)) != 0) {
            multiple += 1;
        }
        for (int i = 0; i < multiple; i++) {
            String sub = null;
            // Only the final line may be shorter, so it runs to the end of the text.
            if (i == multiple - 1)
                sub = text.substring(i * textWrapWidth, text.length());
            else
                sub = text.substring(i * textWrapWidth, (i *
                        textWrapWidth) + textWrapWidth);
            Renderer.drawText(Renderer.kindText, sub, textX, textY + (i * lineHeight), 36,
                    0xFFFFFF, 20);
        }
    }

    /**
     * Each world 0..4 maps to its own picture image; any other cursor value draws nothing.
     */
    public void drawWorldPicture() {
        if (cursor == 0)
            Renderer.drawImage(91, pictureX, pictureY, 36, (byte) 0, 15);
        if (cursor == 1)
            Renderer.drawImage(75, pictureX, pictureY, 36, (byte) 0, 15);
        if (cursor == 2)
            Renderer.drawImage(76, pictureX, pictureY, 36, (byte) 0, 15);
        if (cursor == 3)
            Renderer.drawImage(82, pictureX, pictureY, 36, (byte) 0, 15);
        if (cursor == 4)
            Renderer.drawImage(5, pictureX, pictureY, 36, (byte) 0, 15);
    }

    public void drawBottomPanel(int yOffSet) {
        // The final draw argument is 10 normally and 400 on the in-game menu.
        int speed = 10;
        if (currentState == stateGameMenu)
            speed = 400;
        // The panel is built from four copies of image 55 with transforms 0..3 as quadrants. The
        // upper pair's bottom edge is frameH above the lower pair's, and all edges are shifted up
        // by yOffSet.
        int frameW = Renderer.getImage(55).getWidth();
        int frameH = Renderer.getImage(55).getHeight();

        Renderer.drawImage(55, bottomPanelX + Camera.x, bottomPanelY - yOffSet - frameH + Camera.y, 36, (byte) 0, speed);
        Renderer.drawImage(55, bottomPanelX + frameW + Camera.x, bottomPanelY - yOffSet - frameH + Camera.y, 36, (byte) 1, speed);
        Renderer.drawImage(55, bottomPanelX + Camera.x, (bottomPanelY - yOffSet + Camera.y), 36, (byte) 2, speed);
        Renderer.drawImage(55, bottomPanelX + frameW + Camera.x, bottomPanelY - yOffSet + Camera.y, 36, (byte) 3, speed);
    }

    // 由四块镜像拼成的边框
    public void drawFrame() {
        // With anchor 36 (Graphics.BOTTOM | Graphics.LEFT), the upper pieces end at 320 - frameH
        // and the lower ones at 320. The frame therefore fills the bottom 2 * frameH pixels of the
        // screen and is 2 * frameW wide.
        int frameW = Renderer.getImage(53).getWidth();
        int frameH = Renderer.getImage(53).getHeight();

        Renderer.drawImage(53, 0, screenHeight - frameH, 36, (byte) 0, 9);
        Renderer.drawImage(53, frameW, screenHeight - frameH, 36, (byte) 1, 9);
        Renderer.drawImage(53, 0, screenHeight, 36, (byte) 2, 9);
        Renderer.drawImage(53, frameW, screenHeight, 36, (byte) 3, 9);
    }

    public void drawTopPanel() {
        // Uses the same quadrants of image 55 as drawBottomPanel, with the lower pair's bottom
        // edge at topPanelY (230). The upper pair is placed 56 pixels lower than a straight stack
        // above it.
        int frameW = Renderer.getImage(55).getWidth();
        int frameH = Renderer.getImage(55).getHeight();
        int offSet = 56;
        int speed = 10;

        // On the result screen the final argument rises from 10 to 500, the value the result
        // overlay uses.
        if (currentState == stateResult)
            speed = 500;
        Renderer.drawImage(55, topPanelX + Camera.x, topPanelY - frameH + offSet + Camera.y, 36, (byte) 0, speed);
        Renderer.drawImage(55, topPanelX + Camera.x + frameW, topPanelY - frameH + offSet + Camera.y, 36, (byte) 1, speed);
        Renderer.drawImage(55, topPanelX + Camera.x, topPanelY + Camera.y, 36, (byte) 2, speed);
        Renderer.drawImage(55, topPanelX + Camera.x +
                frameW, topPanelY + Camera.y, 36, (byte) 3, speed);

    }

    /**
     * Common page layout for settings, help, about, stage grid, shop and world map. Help and about
     * get their text from separate calls in paint.
     */
    public void drawState(Graphics g, int state) {

        // Anchor (50, 165) of the settings switch.
        int storyX = 50;
        int storyY = 160 + 5;
        int bgColor = 0;
        if (Effects.frames == null) {
            System.out.println("进入加载特效资源");
            world.loadEffects();
        }
        switch (state) {
            case stateSettings:
                this.fillScreen(g, bgColor);
                drawFrame();
                drawBanner();
                drawBottomPanel(0);
                // The switch image follows settingFlags[0], showing row 0 when music is on.
                Renderer.drawRegion(23, storyX, storyY, switchRects[settingFlags[0]], 36, (byte) 0, 20);
                drawSoftButtons(true, true);
                break;
            case stateHelp:
                this.fillScreen(g, bgColor);
                drawFrame();
                drawBanner();
                drawBottomPanel(0);
                drawSoftButtons(false, true);
                break;
            case stateAbout:
                this.fillScreen(g, bgColor);
                drawFrame();
                drawBanner();
                drawBottomPanel(0);
                drawSoftButtons(false, true);

                break;
            case stateStageGrid:
                this.fillScreen(g, bgColor);
                drawFrame();
                drawBanner();
                drawBottomPanel(0);
                drawStageGrid();
                drawSoftButtons(true, true);
                break;
            case stateShop:

                this.fillScreen(g, bgColor);
                drawFrame();
                drawBanner();
                drawTopPanel();

                // 道具底框与选中框
                for (int i = 0; i < itemOrder.length; i++) {
                    if (i < itemOrder.length / 2) {
                        Renderer.drawImage(78, (slotStartX + (slotStep * i)),
                                slotStartY, 36,
                                (byte) 0, 15);
                        if (i == cursor) {
                            Renderer.drawImage(81,
                                    (slotStartX + (slotStep * i)),
                                    slotStartY, 36,
                                    (byte) 0, 15);
                        }
                    } else {
                        Renderer.drawImage(78, (slotStartX + (slotStep * (i - 2))),
                                slotStartY + slotRowStep,
                                36,
                                (byte) 0, 15);
                        if (i == cursor) {
                            Renderer.drawImage(81,
                                    (slotStartX + (slotStep * (i - 2))),
                                    slotStartY + slotRowStep,
                                    36,
                                    (byte) 0, 15);
                        }
                    }
                }
                drawItems(itemOrder);
                drawItemText();
                Renderer.drawImage(79, homeX, homeY, 36, (byte) 0, 15);
                drawSoftButtons(true, true);
                break;

            case stateWorldMap:

                this.fillScreen(g, bgColor);
                drawFrame();
                drawBanner();
                // Order matters here. Unlocks are recomputed from stars first, then drawTip and
                // refreshUnlocks run, so drawWorldMap shows this frame's lock state.
                updateUnlocks();

                drawTip();

                refreshUnlocks();

                drawWorldMap();

                drawWorldPicture();

                Renderer.drawImage(79, homeX, homeY, 36, (byte) 0, 15);
                drawWrappedText();


                drawSoftButtons(true, true);
                break;
        }
    }

    protected void paint(Graphics g) {
        // The small font is set each frame for text drawn straight onto the Graphics.
        g.setFont(smallFont);
        switch (currentState) {
            case stateSplashFade:
                drawFade(g, stateSplashFade);
                break;
            case stateBlackFade:
                drawFade(g, stateBlackFade);
                break;
            case stateStartLevel:

                drawStartLevel(g);
                break;
            // 主界面
            case stateTitle:
                this.fillScreen(g, 0);
                drawTitle(g);

                break;
            case stateGameMenu:
                world.draw(g, true);
                drawGameMenu(g);
                break;

            case stateSettings:

                drawState(g, stateSettings);
                break;
            case stateHelp:
                drawState(g, stateHelp);
                drawHelp(g);
                break;
            case stateAbout:
                drawState(g, stateAbout);
                drawAbout(g);

                break;
            // 游戏运行状态
            case statePlaying:
                // Play advances the simulation inside paint, so one repaint is one game step. Any
                // exception is printed, and the frame still goes on to draw and flush.
                try {
                    world.update();
                } catch (Exception e) {
                    System.out.println("runGame 数组越界");
                    e.printStackTrace();
                }

                try {
                    world.draw(g, true);
                    drawFooter();
                    drawFooterRight();
                } catch (Exception e) {
                    System.out.println("drawGame 数组越界");
                    e.printStackTrace();
                }
                break;
            case stateResult:
                // The result overlay is queued on top of the world, which is drawn first; the game
                // menu works the same way.
                world.draw(g, true);
                drawResult();
                break;
            case stateSystemPause:
                drawPauseScreen(g);
                break;
            case stateGamePause:
                this.drawGamePause(g);
                break;
            case stateStageGrid:
                drawState(g, stateStageGrid);
                break;
            case stateFadeIn:
                drawFadeIn(g);
                break;
            case stateHeroReset:
                drawHeroReset(g);
                break;
            case stateCongrats:
                this.fillScreen(g, 0);
                drawCongrats();
                break;
            case stateQuitting:
                this.fillScreen(g, 0);
                drawExit(g);
                break;
            case stateMusicPrompt:
                this.fillScreen(g, 0);
                // The splash and black-screen images are released on every frame of the music
                // prompt.
                Renderer.release(3);
                Renderer.release(98);
                drawConfirm(g, "是否开启音乐");
                break;
            case stateReturningToTitle:
                this.fillScreen(g, 0);
                drawReturnMenu(g);
                break;
            case stateExitPrompt:
                this.fillScreen(g, 0);
                drawConfirm(g, "是否退出游戏");
                break;
            case stateShop:
                drawState(g, stateShop);
                break;
            case stateWorldMap:
                drawState(g, stateWorldMap);
                Effects.updateAll();
                break;
            case stateMoreGames:
                this.fillScreen(g, 0);
                drawMoreGames();
                break;
            case stateMountPrompt:
                this.fillScreen(g, 0);
                drawConfirm(g, "是否骑乘超强神兽");
                break;
            case stateMainMenuPrompt:
                this.fillScreen(g, 0);
                drawConfirm(g, "确定返回主菜单");
                break;
            case stateCredits:
                this.fillScreen(g, 0);
                // Credits drawing is delegated to saveData at the top panel anchor.
                saveData.draw(topPanelX, topPanelY, 50);
                break;
        }
        // 按层级排序后统一绘制队列
        flushDrawQueue(g);
    }

    public void drawGamePause(Graphics g) {
        // The pause image is drawn straight onto the Graphics at the centre. The two regions of
        // image 32 are queued at (183, 320) relative to the camera.
        g.drawImage(Renderer.getImage(24),
                120,
                160,
                Graphics.VCENTER | Graphics.HCENTER);
        Renderer.drawRegion(32, Camera.x + 183, Camera.y + screenHeight, pauseRects[1], 36, (byte) 0, 500);
        Renderer.drawRegion(32, Camera.x + 183, Camera.y + screenHeight, pauseRects[0], 36, (byte) 0, 500);
    }

    public void drawMoreGames() {
        // One entry per gameImages title. The third entry has five lines and the others four.
        String[][] describe = {{"机甲神龟-复仇利刃",
                "儿时最经典的FC游戏",
                "完美重制手机版，",
                "带给你不一样的感动！"},
                {
                        "弑神遮天-逆仙求魔",
                        "我命由我不由天，",
                        "顺我者昌逆我者亡，",
                        "哪怕三界至尊也不入我法眼！"
                },
                {"绿领巾侠",
                 "拳打五道杠，","脚踢总大队长，","怀抱苍老师！","最热血最搞笑的动作游戏！" }
        };
        int textY = 103;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        Renderer.drawImage(gameImages[cursor], 2 + Camera.x, 16 + Camera.y, 20, (byte) 0, 1);
        String line[] = describe[cursor];
        for (int i = 0; i < line.length; i++) {
            // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER. x is 120 minus half the line's
            // character count, and lines are 19 pixels apart starting at y 103.
            Renderer.drawText(Renderer.kindText, line[i], (screenWidth / 2) - (line[i].length() / 2),
                    textY + (i * (lineHeight + 2)), 33, 0xffffff, 1);
        }

        Renderer.drawImage(90, 36 + Camera.x, 240 + Camera.y, 36, (byte) 0, 1);

        // The side arrows move one pixel outward for two frames out of every four, and the right
        // one is mirrored.
        Renderer.drawImage(73, 3 + (((moreGamesTick % 4) < 2) ? 0 : -1), screenHeight - 90, 36, (byte) 0, 1);
        Renderer.drawImage(73, 3 + (screenWidth - 23) + (((moreGamesTick % 4) < 2) ? 0 : 1), screenHeight - 90, 36, (byte) 1, 1);
        Renderer.drawImage(63, 64 + Camera.x, screenHeight - 57 + Camera.y, 36, (byte) 0, 1);
        // 进度条，满后切换到下一项
        Renderer.drawShape(Renderer.kindShape, 64 + 3, screenHeight - 57 - 3, (moreGamesTick * 2), 3, true,
                36, 0xFF0000, 1);
        // The bar grows 2 pixels per frame. After 51 frames it restarts and the next title is
        // shown, cycling through gameImages.
        if (++moreGamesTick > 50) {
            moreGamesTick = 0;
            // gameImages and the describe table must have the same length, because this cursor
            // indexes both.
            cursor = (cursor == gameImages.length - 1) ? 0 : cursor + 1;
        }
        // The left label opens the download for the current title and the right label returns to
        // the title, as pointerPressed and keyReleased handle them.
        drawSoftKeys("免费下载", "返回菜单", 1);

    }

    /**
     * Each label is queued only when it is non-null, 3 pixels from the left edge or 70 pixels from
     * the right edge, relative to the camera.
     */
    public void drawSoftKeys(String left, String right, int flag) {
        // software keys
        if (left != null)
            Renderer.drawText(Renderer.kindText, left, Camera.x + 3, Camera.y + screenHeight - 2, 36,
                    0xFFF8A9, flag);
        if (right != null)
            Renderer.drawText(Renderer.kindText, right, Camera.x + screenWidth - 70,
                    Camera.y + screenHeight - 2, 36, 0xFFF8A9, flag);

    }

    // 关卡结算画面
    public void drawResult() {
        int timepiecesX = 67;
        int timepiecesY = 130;
        int failIconX = 44;
        int failIconY = 160;
        int timepiecesXB = 57;
        int timepiecesYB = 124;
        int labelX = 71;
        int labelY = 220;

        drawTopPanel();

        // Remaining time in seconds, built from the world's digit fields. One minute with tens 2
        // and ones 5 gives 60 + 20 + 5 = 85.
        int gameTime = (world.timeMinutes * 60) + (world.timeTens * 10) + world.timeOnes;
        // It is a loss when health or time is zero. The next test is the exact opposite, so
        // exactly one of the two branches runs.
        if ((world.hero.health == 0) || (gameTime == 0)) {
            Renderer.drawImage(143, timepiecesX + Camera.x, timepiecesY + Camera.y, 36, (byte) 0, 500);
            Renderer.drawImage(67, failIconX + Camera.x, failIconY + Camera.y, 36,
                    (byte) 0, 500);
            // drawImageRect cuts a 33-pixel square from image 83: x 66 for the failure icon, x 0
            // for success and x 33 for the second icon.
            Renderer.drawImageRect(83, resultIconX + Camera.x, resultIconY + Camera.y, 66, 0, 33, 33, 36, (byte) 0, 500);
            Renderer.drawRegion(87, labelX + Camera.x, labelY + Camera.y, resultLabelRects[1], 36,
                    (byte) 0, 500);

        }
        if ((world.hero.health != 0) && (gameTime != 0)) {

            Renderer.drawImage(154, timepiecesXB + Camera.x, timepiecesYB + Camera.y, 36,
                    (byte) 0, 500);
            Renderer.drawImageRect(83, resultIconX + Camera.x, resultIconY + Camera.y, 0, 0, 33, 33, 36, (byte) 0, 500);
            Renderer.drawRegion(87, labelX + Camera.x, labelY + Camera.y, resultLabelRects[0], 36,
                    (byte) 0, 500);
            drawHearts();
        }

        // The second icon and its label are drawn in both cases, 66 and 70 pixels to the right.
        Renderer.drawImageRect(83, resultIconX + 66 + Camera.x, resultIconY + Camera.y, 33, 0, 33, 33, 36, (byte) 0, 500);
        Renderer.drawRegion(87, labelX + 70 + Camera.x, labelY + Camera.y, resultLabelRects[2], 36, (byte) 0, 500);
    }

    public void drawHearts() {

        // Each heart is two halves of image 140, the right half mirrored 17 pixels over. With
        // three hearts they start at x 64, 107 and 150.
        for (int i = 0; i < world.hearts; i++) {
            Renderer.drawImage(140, heartX + (i * 43) + Camera.x, heartY + Camera.y, 36, (byte) 0, 500);
            Renderer.drawImage(140, heartX + (i * 43) + 17 + Camera.x, heartY + Camera.y, 36, (byte) 1, 500);
        }
    }

    public void drawFooter() {
        // Left footer during play, over the bottom-left tap zone that opens the game menu.
        Renderer.drawRegion(101, Camera.x, screenHeight + Camera.y, footerFramesA[0], 36, (byte) 0, 400);
    }

    public void drawFooterAlt() {
        // Same footer position, but with image 145, drawn on the in-game menu.
        Renderer.drawRegion(145, Camera.x, screenHeight + Camera.y, footerFramesA[0], 36, (byte) 0, 500);
    }

    public void drawFooterRight() {
        // The right footer is aligned to the right edge at 240 - 57 = 183.
        Renderer.drawRegion(86, screenWidth - 57 + Camera.x, screenHeight + Camera.y, footerFramesB[0], 36, (byte) 0, 500);
    }

    private void drawHeroReset(Graphics g) {

        // The reset happens inside paint. The state switches to playing before the flag is cleared
        // and the world is drawn for this frame.
        world.hero.reset();
        changeState(statePlaying);
        Hero.awaitingReset = false;
        world.draw(g, true);
    }

    private void drawStartLevel(Graphics g) {
        // Starts the level and switches to playing; nothing is queued for this frame.
        world.startLevel();

        changeState(statePlaying);
    }

    private void drawFadeIn(Graphics g) {

        // The camera returns to the origin so the bars are drawn in screen space.
        Camera.setPosition(0, 0);

        // Black bars grow 4 pixels per frame from the left and right edges. After 24 frames each
        // bar is 96 pixels wide, and the state then moves on to stateStartLevel.
        if (cursor < 24) {
            Renderer.drawShape(Renderer.kindShape, 0, 0, cursor * 4, 220, true, Graphics.TOP | Graphics.LEFT, 0, 600);
            Renderer.drawShape(Renderer.kindShape, screenWidth - cursor * 4, 0, cursor * 4, 220, true, Graphics.TOP | Graphics.LEFT, 0, 600);
        } else
            changeState(stateStartLevel);
        // The increment also runs on the frame that changes state, leaving cursor at 1 in
        // stateStartLevel, which does not read it.
        cursor++;

    }

    private void drawTransition(Graphics g) {
        // Shrinking-square wipe over a 20-by-20 grid of 32-pixel cells, lasting 24 frames.
        if (cursor < 24) {
            int gridWidth = 20;
            int gridHeight = 20;


            for (int i = 0; i < gridWidth; i++) {
                for (int j = 0; j < gridHeight; j++) {
                    // Each cell shrinks by 3 pixels per frame, later for cells farther from the
                    // centre. At cursor 10, cell (11, 11) gets 32 - 30 + 2 * 0 + 3 * 2 = 8, a
                    // square inset by 12 pixels. Sizes clamp at 32, and cells at 0 or less are
                    // skipped.
                    int size = 32 - (cursor * 3) + (2 * Math.abs((((gridWidth / 2) - j) + 1))) + (3 * Math.abs((((gridHeight / 2) - i) - 1)));
                    size = (size > 32) ? 32 : size;
                    if (size > 0)
                        Renderer.drawShape(Renderer.kindShape, (i * 32) + ((32 - size) / 2),
                                (j * 32) + ((32 - size) / 2), size, size, true,
                                20, 0, 600);
                }
            }
        }
        cursor++;
    }

    public void drawAbout(Graphics g) {
        // About lines stack at lineHeight spacing from (40, 110).
        for (int i = 0; i < (aboutLines.length); i++)
            Renderer.drawText(Renderer.kindText, aboutLines[i], pageTextX, pageTextY + (i * (lineHeight)), 36, 0xffffff, 20);
    }

    public void drawHelp(Graphics g) {
        if (cursor == 0)
            for (int i = 0; i < helpSplitIndex; i++) {
                Renderer.drawText(Renderer.kindText, helpLines[i], pageTextX, pageTextY + (i * lineHeight), 36, 0xffffff, 20);
            }
        if (cursor == 1)
            for (int i = helpSplitIndex; i < (helpLines.length); i++)
                Renderer.drawText(Renderer.kindText, helpLines[i], pageTextX, pageTextY + ((i -
                        helpSplitIndex) * lineHeight), 36, 0xffffff, 20);
        // Page 0 shows a right arrow at x 134 and page 1 a mirrored arrow at x 77, each wobbling
        // one pixel outward.
        int spacingX = 77;
        int offSet = 297;
        int arrowGap = 57;

        // 翻页箭头
        if (cursor == 1)
            Renderer.drawImage(1, spacingX + (((arrowTick % 4) < 2) ? 0 : -1),
                    offSet,
                    36, (byte) 1, 20);
        if (cursor == 0)
            Renderer.drawImage(1, (spacingX + arrowGap) +
                            (((arrowTick % 4) < 2) ? 0 : 1),
                    offSet, 36, (byte) 0, 20);
        // Wraps 1..40 for the arrow wobble.
        if (++arrowTick > 40)
            arrowTick = 1;
    }

    /**
     * Inclusive test against a box given by its centre and half sizes. Centre (120, 160) with half
     * sizes 40 and 30 accepts x 80..160 and y 130..190.
     */
    public static boolean isInsideCentered(int tx, int ty, int hw, int hh, int pt1, int pt2) {
        if ((pt1 >= (tx - hw)) && (pt1 <= (tx + hw)) && (pt2 >= (ty - hh))
                && (pt2 <= (ty + hh)))
            return true;
        return false;
    }

    /**
     * Inclusive box whose bottom-left corner is (tx, ty), matching the bottom-left anchor used for
     * drawing. Corner (45, 133) with size 41 by 40 accepts x 45..86 and y 93..133.
     */
    public static boolean isInsideRect(int tx, int ty, int rx, int ry, int pt1,
                                       int pt2) {
        if ((pt1 >= tx) && (pt1 <= (tx + rx)) && (pt2 >= (ty - ry))
                && (pt2 <= (ty)))
            return true;
        return false;
    }

    public void pointerPressed(int x, int y) {

        // Each state tests its own tap zones. State changes take effect on the next paint.
        switch (currentState) {
            case stateTitle:
                // The current title button is hit as a rectangle buttonWidths[cursor] wide and as
                // tall as the button image, with its bottom-left corner at (120 - width / 2, 320).
                int buttonHeight = Renderer.getImage(122).getHeight();
                if (isInsideRect(120 - (buttonWidths[cursor] / 2), leftTapY, buttonWidths[cursor],
                        buttonHeight, x, y)) {
                    switch (cursor) {
                        case 0:

                            // Progress is reloaded before the world is chosen, so getSavedWorld
                            // sees stored data.
                            Progress.load();
                            Effects.remove(26);
                            loadingIndex = 0;
                            // In shop mode an outstanding charge must be paid before the world map
                            // opens. Otherwise the map opens on the last saved world, with its
                            // arrow effects.
                            if (continueMode == 0) {
                                if (Billing.unpaid[World.chargeIndex] != 0) {
                                    saveData.requestPurchase(World.chargeIndex);
                                } else {
                                    changeState(stateWorldMap);
                                    blinkCounter = 0;
                                    blinkActive = false;
                                    cursor = getSavedWorld();
                                    showWorldArrows();
                                }
                            } else {
                                changeState(stateWorldMap);
                                blinkCounter = 0;
                                blinkActive = false;
                                cursor = getSavedWorld();
                                showWorldArrows();
                            }

                            break;
                        case 1:
                            changeState(stateSettings);
                            break;
                        case 2:
                            changeState(stateHelp);
                            break;
                        case 3:
                            changeState(stateAbout);
                            break;
                        case 4:
                            Camera.x = 0;
                            Camera.y = 0;
                            changeState(stateMoreGames);
                            break;
                        case 5:
                            GameMIDlet.instance.showMoreGames();
                            break;
                        case 6:
                            changeState(stateExitPrompt);
                        default:
                            break;
                    }

                    // Title images are released after any button tap, whatever the button did.
                    Renderer.release(121);
                    Renderer.release(122);
                    Renderer.release(156);
                    Renderer.release(124);
                    Renderer.release(123);
                } else if (isInsideCentered(120 - (buttonWidths[cursor] / 2) -
                                        22 - 35,
                                leftTapY, 40, 30, x, y)) {
                    // Left arrow zone, centred 57 pixels left of the button's edge. The cursor
                    // wraps from 0 to 6.
                    cursor--;
                    if (cursor < 0)
                        cursor = buttonRects.length - 1;
                } else if (isInsideCentered(120 + (buttonWidths[cursor] / 2) +
                                        35,
                                leftTapY, 40, 30, x, y)) {
                    cursor++;
                    if (cursor >= buttonRects.length)
                        cursor = 0;
                }
                break;

            case stateGameMenu:
                // Confirmation in the game menu is the bottom-left corner zone, not the
                // highlighted row; rows are only selected by the loop below.
                if (isInsideCentered(leftTapX, leftTapY, 160 / 2, 100 / 2, x, y)) {
                    switch (cursor) {

                        case 0:
                            Camera.x = 0;
                            Camera.y = 0;
                            saveData.requestPurchase(0);
                            releaseSprites();

                            break;
                        case 1:
                            Camera.x = 0;
                            Camera.y = 0;
                            saveData.requestPurchase(2);
                            releaseSprites();

                            break;

                        case 2:
                            changeState(statePlaying);
                            SoundPlayer.stop();

                            break;

                        case 3:
                            Camera.x = 0;
                            Camera.y = 0;
                            changeState(stateSettings);
                            releaseSprites();
                            break;
                        case 4:
                            Camera.x = 0;
                            Camera.y = 0;
                            changeState(stateHelp);
                            releaseSprites();
                            break;

                        case 5:
                            Effects.remove(6);
                            Camera.x = 0;
                            Camera.y = 0;
                            // World.worldNumber and World.stageNumber are 1-based. A current stage
                            // that is still locked is opened with 0 stars before leaving.
                            if (levelProgress[World.worldNumber - 1][World.stageNumber - 1] == -1)
                                levelProgress[World.worldNumber - 1][World.stageNumber - 1] = 0;
                            changeState(stateMainMenuPrompt);

                            introShown = false;
                            break;
                        default:
                            break;
                    }

                    // Menu images are released after any confirmed item.
                    Renderer.release(102);
                    Renderer.release(62);
                    Renderer.release(55);
                    Renderer.release(74);
                    Renderer.release(7);
                    Renderer.release(145);

                    // Returning here skips the row hit test below.
                    return;
                }
                for (int i = 0; i < 6; i++) {

                    // Row i is hit within 146 by 28 pixels on either side of (45, 100 + 30 * i).
                    // The zones overlap, so the highest matching row wins.
                    if (isInsideCentered(menuX, menuY + i * menuSpacing, 146, 28, x, y)) {
                        cursor = i;
                    }
                }
                break;

            case stateSettings:
                if (isInsideCentered(leftSoftX, leftSoftY, 60, 24, x, y)) {
                    // A settingFlags value of 0 means on and 1 means off. The music-confirm screen
                    // sets every flag the same way: 0 when yes, 1 when no.
                    if (settingFlags[cursor] == 1) settingFlags[cursor] = 0;
                    else settingFlags[cursor] = 1;
                    // Only the music flag drives playback. Turning it on restarts track 0, and
                    // turning it off stops playback.
                    if (cursor == 0) {
                        if (settingFlags[cursor] == 0) {
                            SoundPlayer.stop();
                            SoundPlayer.play(0, -1);
                        }
                        if (settingFlags[cursor] == 1) SoundPlayer.stop();
                    }


                }
                if (isInsideCentered(rightSoftX, rightSoftY, 60, 24, x, y)) {
                    // Back returns to whichever of the title or the game menu opened the page.
                    // From any other previous state it stays put, but the images are still
                    // released.
                    if (previousState == stateGameMenu)
                        changeState(stateGameMenu);

                    if (previousState == stateTitle)
                        changeState(stateTitle);

                    Renderer.release(53);
                    Renderer.release(55);
                    Renderer.release(23);
                    Renderer.release(62);
                    Renderer.release(85);
                }
                break;
            case stateHelp:
                if (isInsideCentered(rightSoftX, rightSoftY, 60, 24, x, y)) {
                    if (previousState == stateGameMenu)
                        changeState(stateGameMenu);

                    if (previousState == stateTitle)
                        changeState(stateTitle);

                    Renderer.release(53);
                    Renderer.release(55);
                    Renderer.release(62);
                    Renderer.release(85);
                }
                break;
            case stateAbout:
                if (isInsideCentered(rightSoftX, rightSoftY, 60, 24, x, y)) {
                    // About always returns to the title.
                    changeState(stateTitle);

                    Renderer.release(53);
                    Renderer.release(55);
                    Renderer.release(62);
                    Renderer.release(85);

                }

                break;
            case statePlaying:
                if (isInsideCentered(leftTapX, leftTapY, 160 / 2, 100 / 2, x, y)) {
                    // Opening the game menu starts track 0 when music is on; choosing to resume
                    // from the menu stops the sound.
                    if (settingFlags[0] == 0) SoundPlayer.play(0, -1);
                    changeState(stateGameMenu);
                }
                // Right footer zone. isInsideRect from (175, 320) spans x 175..255 and y 270..320.
                if (isInsideRect(rightTapX, rightTapY, 160 / 2, 100 / 2, x, y)) {
                    changeState(stateGamePause);
                }

                break;
            case stateResult:
                if (isInsideCentered(resultIconX, resultIconY, 33, 33, x, y)) {
                    // Continue. A win on the last stage (World.stageNumber equals cellCount) goes
                    // to the world map, any other win goes to the stage grid, and a loss goes back
                    // to the grid. If a charge is unpaid, a win becomes a purchase request, with
                    // continueMode set to 0 and progress saved.
                    if (world.won) {
                        if ((Billing.unpaid[World.chargeIndex] == 0)) {
                            if (World.stageNumber == cellCount) {
                                System.out.println("关卡胜利，进入大关卡选择");
                                changeState(stateWorldMap);
                                blinkCounter = 0;
                                blinkActive = false;
                                cursor = getSavedWorld();
                                showWorldArrows();
                            } else {
                                changeState(stateStageGrid);
                                System.out.println("关卡胜利，进入小关卡选择");
                                cursor = getSavedStage();

                            }
                            if (settingFlags[0] == 0) SoundPlayer.play(SoundPlayer.currentTrack, -1);
                        } else {
                            Camera.x = 0;
                            Camera.y = 0;
                            saveData.requestPurchase(World.chargeIndex);
                            continueMode = 0;
                            Progress.save();
                            if (settingFlags[0] == 0)
                                SoundPlayer.play(SoundPlayer.currentTrack, -1);

                        }

                    } else {
                        changeState(stateStageGrid);
                        cursor = getSavedStage();
                        if (settingFlags[0] == 0)
                            SoundPlayer.play(0, -1);

                    }
                    // Whatever the outcome, the level's images, the camera and the level effect
                    // are cleared, and the result images are released.
                    releaseSprites();
                    world.camera.reset();
                    releaseWorldImages();
                    releaseStageSprites();
                    Camera.x = 0;
                    Camera.y = 0;
                    Effects.remove(6);

                    Renderer.release(83);
                    Renderer.release(154);
                    Renderer.release(140);
                    Renderer.release(67);
                    Renderer.release(87);
                    Renderer.release(143);
                    Renderer.release(21);
                    Renderer.release(22);

                }
                // The second icon, offset by resultIconGap, restarts the level once nothing is
                // unpaid; otherwise it requests the purchase.
                if (isInsideCentered(resultIconX + resultIconGap, resultIconY, 33, 33, x, y)) {
                    if ((Billing.unpaid[World.chargeIndex] == 0)) {
                        changeState(stateStartLevel);
                    } else {
                        Camera.x = 0;
                        Camera.y = 0;
                        saveData.requestPurchase(World.chargeIndex);
                        releaseSprites();
                        continueMode = 0;
                        Progress.save();
                    }
                    Renderer.release(83);
                    Renderer.release(154);
                    Renderer.release(140);
                    Renderer.release(67);
                    Renderer.release(87);
                    Renderer.release(143);
                    Renderer.release(21);
                    Renderer.release(22);
                }
                break;
            case stateSystemPause:
                // Any tap on the system pause resumes play.
                resumeState(x, y);
                break;
            case stateGamePause:
                // The centred test is used here, so the resume zone spans x 95..255, wider than
                // the pause zone during play.
                if (isInsideCentered(rightTapX, rightTapY, 160 / 2, 100 / 2, x, y)) {
                    changeState(statePlaying);
                    Renderer.release(24);
                    Renderer.release(32);

                }
                break;
            case stateStageGrid:

                // A tap on a cell only selects it; starting the stage is a separate left soft tap.
                for (int i = 0; i < cellCount; i++) {
                    if (isInsideRect(gridX + (i % 3) * 56, gridY + (i / 3) * 55, 41, 40, x, y)) {
                        cursor = i;
                    }
                }

                if (isInsideCentered(leftSoftX, leftSoftY, 60, 24, x, y)) {
                    // Locked stages (-1) cannot be started.
                    if ((levelProgress[worldIndex][cursor] == -1))
                        return;
                    // The level, world and stage numbers are set before the next state. World and
                    // stage are 1-based.
                    world.levelNumber = (byte) getSelectedLevel();
                    World.worldNumber = (byte) (worldIndex + 1);
                    World.stageNumber = (byte) (cursor + 1);
                    // Either way the choice is saved. continueMode 1 starts the stage at once,
                    // while 0 goes to the shop first.
                    if (continueMode == 1) {
                        // savedStages holds the last chosen stage index for each world.
                        // getSavedStage returns it, so the cursor reopens on that stage.
                        savedWorld = worldIndex;
                        savedStages[worldIndex] = (byte) cursor;
                        Progress.save();
                        changeState(stateStartLevel);
                        SoundPlayer.stop();
                        Renderer.release(62);
                        Renderer.release(53);
                        Renderer.release(95);
                    } else {
                        savedWorld = worldIndex;
                        savedStages[worldIndex] = (byte) cursor;
                        Progress.save();
                        changeState(stateShop);
                    }
                    Renderer.release(61);
                    Renderer.release(55);
                    Renderer.release(25);
                    Renderer.release(57);
                    Renderer.release(14);
                    Renderer.release(58);
                    Renderer.release(9);
                    Renderer.release(97);
                    Renderer.release(96);
                }


                // Going back to the map reopens it on the saved world, with its arrows.
                if (isInsideRect(rightSoftX, rightSoftY, 60, 24, x, y)) {
                    changeState(stateWorldMap);
                    blinkCounter = 0;
                    blinkActive = false;
                    cursor = getSavedWorld();
                    Progress.load();
                    showWorldArrows();

                    Renderer.release(61);
                    Renderer.release(55);
                    Renderer.release(25);
                    Renderer.release(57);
                    Renderer.release(14);
                    Renderer.release(58);
                    Renderer.release(9);
                    Renderer.release(97);
                    Renderer.release(96);
                }
                break;
            case stateMusicPrompt:
                // Yes, at bottom-left, turns music on and sets both flags to 0. No, at
                // bottom-right, sets both flags to 1. Either way the title restarts its loading
                // animation.
                if (isInsideCentered(5, 315, 50, 50, x, y)) {
                    SoundPlayer.play(0, -1);
                    for (int i = 0; i < settingFlags.length; i++) {
                        settingFlags[i] = 0;
                    }
                    changeState(stateTitle);
                    loadingIndex = 0;
                    introShown = false;
                }


                if (isInsideCentered(215, 315, 50, 50, x, y)) {
                    for (int i = 0; i < settingFlags.length; i++) {
                        settingFlags[i] = 1;
                    }
                    changeState(stateTitle);
                    loadingIndex = 0;
                    introShown = false;
                }


                // The splash images are released on every tap, even one outside both zones.
                Renderer.release(3);
                Renderer.release(98);
                break;
            case stateExitPrompt:
                if (isInsideCentered(5, 315, 50, 50, x, y)) {
                    GameMIDlet.quit();
                }
                if (isInsideCentered(215, 315, 50, 50, x, y)) {
                    changeState(stateTitle);
                }
                break;
            case stateShop:
                // The left soft key requests the highlighted item.
                if (isInsideCentered(leftSoftX, leftSoftY, 60, 24, x, y)) {
                    saveData.requestPurchase(cursor);
                    Renderer.release(55);
                    Renderer.release(95);
                    Renderer.release(78);
                    Renderer.release(81);
                    Renderer.release(13);
                    Renderer.release(100);

                }
                // The right soft key starts the stage. If charge 0 is settled (Billing.unpaid[0]
                // == 0), the mount prompt comes first. On the keypad this action is the star key,
                // and the right soft key goes back to the grid instead.
                if (isInsideRect(rightSoftX, rightSoftY, 60, 24, x, y)) {
                    if (Billing.unpaid[0] == 0) {
                        changeState(stateMountPrompt);
                    } else {
                        changeState(stateStartLevel);
                        SoundPlayer.stop();
                    }

                    Renderer.release(55);
                    Renderer.release(95);
                    Renderer.release(78);
                    Renderer.release(81);
                    Renderer.release(13);
                    Renderer.release(100);
                    Renderer.release(62);
                    Renderer.release(53);

                }
                // Slot i is hit in a 54-by-50 box whose bottom-left corner is the slot's icon
                // anchor.
                for (int i = 0; i < itemOrder.length; i++) {
                    if (i < itemOrder.length / 2) {
                        if (isInsideRect(itemBaseX + (itemSpacing * i), itemBaseY, 54, 50, x, y)) {
                            cursor = i;
                        }
                    } else {
                        if (isInsideRect(itemBaseX + (itemSpacing * (i - 2)),
                                (itemBaseY + itemRowOffset), 54, 50, x, y)) {
                            cursor = i;
                        }
                    }
                }
                break;
            case stateWorldMap:
                // Arrow zones at (14, 132) and (206, 132), where showWorldArrows spawns the arrow
                // effects. Both wrap over the five worlds.
                if (isInsideCentered(14, 132, 30, 30, x, y))
                    if (--cursor < 0) cursor = 4;

                if (isInsideCentered(206, 132, 30, 30, x, y))
                    if (++cursor >= worldCount) cursor = 0;
                for (int i = 0; i < worldCount; i++) {

                    if (isInsideRect(iconStartX + (i * iconSpacing),
                            iconY, 24, 24, x, y)) {
                        cursor = i;
                    }
                }
                // A locked world raises the blinking hint. An open one saves progress, removes the
                // arrow effects and goes to its stage grid on the saved stage.
                if (isInsideRect(leftSoftX, leftSoftY, 60, 24, x, y)) {
                    worldIndex = (byte) cursor;
                    if ((unlockedWorlds[worldIndex]) == 0) {
                        blinkActive = true;
                        pendingWorld = worldIndex;
                    }
                    if ((unlockedWorlds[worldIndex]) == 1) {
                        changeState(stateStageGrid);
                        Progress.save();
                        Effects.remove(29);
                        Effects.remove(30);
                        cursor = getSavedStage();
                    }

                    Renderer.release(91);
                    Renderer.release(75);
                    Renderer.release(5);
                    Renderer.release(76);
                    Renderer.release(82);
                    Renderer.release(161);
                    Renderer.release(162);
                    Renderer.release(103);
                    Renderer.release(9);
                    Renderer.release(60);

                }

                if (isInsideRect(rightSoftX, rightSoftY, 60, 24, x, y)) {
                    changeState(stateTitle);
                    Progress.save();
                    introShown = false;
                    Effects.remove(29);
                    Effects.remove(30);

                    Renderer.release(91);
                    Renderer.release(75);
                    Renderer.release(5);
                    Renderer.release(76);
                    Renderer.release(82);
                    Renderer.release(161);
                    Renderer.release(162);
                    Renderer.release(103);
                    Renderer.release(53);
                    Renderer.release(62);
                    Renderer.release(95);
                    Renderer.release(9);
                    Renderer.release(60);

                }
                break;
            case stateMoreGames:
                if (isInsideCentered(leftBtnX, rightBtnY, 60, 30, x, y)) {
                    // Opens the download for the title currently shown.
                    GameMIDlet.instance.openDownload(cursor);
                }
                if (isInsideCentered(rightBtnX, rightBtnY, 60, 30, x, y)) {
                    changeState(stateTitle);
                    Renderer.release(146);
                    Renderer.release(63);
                    Renderer.release(142);
                    Renderer.release(153);
                    Renderer.release(90);
                    Renderer.release(73);
                }
                break;
            case stateMountPrompt:
                if (isInsideCentered(5, 315, 50, 50, x, y)) {
                    Hero.mounted = true;
                    changeState(stateStartLevel);
                }
                if (isInsideCentered(215, 315, 50, 50, x, y)) {
                    Hero.mounted = false;
                    changeState(stateStartLevel);
                }
                // Stopping the sound and releasing images happen on any tap in this state, even
                // one that misses both buttons.
                SoundPlayer.stop();
                Renderer.release(55);
                Renderer.release(95);
                Renderer.release(78);
                Renderer.release(81);
                Renderer.release(13);
                Renderer.release(100);
                break;
            case stateMainMenuPrompt:
                // Yes leaves the level for the title and clears every level resource; no resumes
                // play directly.
                if (isInsideCentered(5, 315, 50, 50, x, y)) {
                    changeState(stateTitle);
                    introShown = false;
                    Camera.x = 0;
                    Camera.y = 0;
                    world.exitLevel();
                    releaseSprites();
                    world.camera.reset();
                    releaseWorldImages();
                    releaseStageSprites();
                }
                if (isInsideCentered(215, 315, 50, 50, x, y)) {
                    changeState(statePlaying);
                }
                break;
            case stateCredits:
                saveData.handlePointer(x, y);
                break;
        }

    }

    // 世界选择界面左右两侧的箭头动画
    public void showWorldArrows() {
        // Spawns the left and right arrow effects at the world map's arrow tap positions.
        Effects.spawn(14, 132, 30, 0, 15, -1, 30, 0, 0);
        Effects.spawn(206, 132, 29, 0, 15, -1, 29, 0, 0);
    }

    public void keyPressed(int k) {
        // Outside play, the digit keys '2', '8', '4', '6' and '5' (character codes 50, 56, 52, 54,
        // 53) are remapped to up, down, left, right and the left soft key. In play, the world
        // gets the raw key code.
        if (currentState != statePlaying && currentState != stateCredits) {
            if (k == key2)
                k = keyUp;
            if (k == key8)
                k = keyDown;
            if (k == key4)
                k = keyLeft;
            if (k == key6)
                k = keyRight;
            if (k == key5)
                k = keySoftLeft;
            // Outside play, select also becomes the left soft key.
            if (k == keySelect)
                k = keySoftLeft;
        }


        // Only play reacts on key press; the menus respond in keyReleased.
        switch (currentState) {
            case statePlaying:
                world.keyPressed(k);
                break;
        }
    }

    public void keyReleased(int key) {
        // Same remapping as keyPressed, so the menu cases see direction and left soft codes when
        // digit keys are used.
        if (currentState != statePlaying && currentState != stateCredits) {
            if (key == key2)
                key = keyUp;
            if (key == key8)
                key = keyDown;
            if (key == key4)
                key = keyLeft;
            if (key == key6)
                key = keyRight;
            if (key == key5)
                key = keySoftLeft;
            if (key == keySelect)
                key = keySoftLeft;
        }

        switch (currentState) {
            case stateTitle:
                switch (key) {
                    case keyRight:
                    case key6: {

                        cursor++;
                        if (cursor >= buttonRects.length)
                            cursor = 0;
                        break;
                    }
                    case keyLeft:
                    case key4: {
                        --cursor;
                        if (cursor < 0)
                            cursor = buttonRects.length - 1;
                        break;
                    }
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        // Mirrors the title tap handler, with the arrow effects spawned inline.
                        switch (cursor) {
                            case 0:

                                Progress.load();
                                Effects.remove(26);
                                loadingIndex = 0;
                                if (continueMode == 0) {
                                    if (Billing.unpaid[World.chargeIndex] != 0) {
                                        saveData.requestPurchase(World.chargeIndex);
                                    } else {
                                        changeState(stateWorldMap);
                                        blinkCounter = 0;
                                        blinkActive = false;
                                        cursor = getSavedWorld();
                                        Effects.spawn(14, 132, 30, 0, 15, -1, 30, 0, 0);
                                        Effects.spawn(206, 132, 29, 0, 15, -1, 29, 0, 0);
                                    }
                                } else {
                                    changeState(stateWorldMap);
                                    blinkCounter = 0;
                                    blinkActive = false;
                                    cursor = getSavedWorld();
                                    Effects.spawn(14, 132, 30, 0, 15, -1, 30, 0, 0);
                                    Effects.spawn(206, 132, 29, 0, 15, -1, 29, 0, 0);
                                }

                                break;
                            case 1:
                                changeState(stateSettings);
                                break;
                            case 2:
                                changeState(stateHelp);
                                break;
                            case 3:
                                changeState(stateAbout);
                                break;
                            case 4:
                                Camera.x = 0;
                                Camera.y = 0;
                                changeState(stateMoreGames);
                                break;
                            case 5:
                                GameMIDlet.instance.showMoreGames();
                                break;
                            case 6:
                                changeState(stateExitPrompt);
                            default:
                                break;
                        }

                        Renderer.release(121);
                        Renderer.release(122);
                        Renderer.release(156);
                        Renderer.release(124);
                        Renderer.release(123);
                        break;
                }
                break;

            case stateGameMenu:
                switch (key) {
                    case keyDown:
                    case key8: {
                        cursor++;
                        // Rows wrap over 0..5.
                        if (cursor > 5)
                            cursor = 0;
                        break;
                    }
                    case keyUp:
                    case key2: {
                        --cursor;
                        if (cursor < 0)
                            cursor = 5;
                        break;
                    }
                    case keySoftLeft:
                    case keySelect:
                    case key5:

                        switch (cursor) {
                            case 0:
                                Camera.x = 0;
                                Camera.y = 0;
                                saveData.requestPurchase(0);
                                releaseSprites();
                                break;
                            case 1:
                                Camera.x = 0;
                                Camera.y = 0;
                                saveData.requestPurchase(2);
                                releaseSprites();

                                break;

                            case 2:
                                changeState(statePlaying);
                                SoundPlayer.stop();

                                break;
                            case 3:
                                Camera.x = 0;
                                Camera.y = 0;
                                changeState(stateSettings);
                                releaseSprites();
                                break;
                            case 4:
                                Camera.x = 0;
                                Camera.y = 0;
                                changeState(stateHelp);
                                releaseSprites();
                                break;
                            case 5:
                                Effects.remove(6);
                                Camera.x = 0;
                                Camera.y = 0;
                                if (levelProgress[World.worldNumber - 1][World.stageNumber - 1] == -1)
                                    levelProgress[World.worldNumber - 1][World.stageNumber - 1] = 0;
                                changeState(stateMainMenuPrompt);
                                introShown = false;
                                break;
                        }

                        Renderer.release(102);
                        Renderer.release(62);
                        Renderer.release(55);
                        Renderer.release(74);
                        Renderer.release(7);
                        Renderer.release(145);
                        break;
                }
                break;
            case stateSettings:
                switch (key) {
                    case keySoftRight:
                        if (previousState == stateGameMenu)
                            changeState(stateGameMenu);
                        if (previousState == stateTitle)
                            changeState(stateTitle);
                        Renderer.release(53);
                        Renderer.release(55);
                        Renderer.release(23);
                        Renderer.release(62);
                        Renderer.release(85);
                        break;
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        // Toggles settingFlags[cursor]. Turning it on restarts
                        // SoundPlayer.currentTrack, and turning it off stops playback.
                        if (settingFlags[cursor] == 1) settingFlags[cursor] = 0;
                        else settingFlags[cursor] = 1;
                        if (settingFlags[cursor] == 0) {
                            SoundPlayer.stop();
                            SoundPlayer.play(SoundPlayer.currentTrack, -1);
                        }

                        if (settingFlags[cursor] == 1)
                            SoundPlayer.stop();
                        break;
                }
                break;
            case stateHelp:
                switch (key) {
                    case keySoftRight:
                        if (previousState == stateGameMenu)
                            changeState(stateGameMenu);
                        if (previousState == stateTitle)
                            changeState(stateTitle);
                        break;
                    case keyRight:
                    case key6: {
                        // Pages stop at 0 and at pageCount - 1 instead of wrapping.
                        if (cursor < pageCount - 1)
                            cursor++;
                        break;
                    }
                    case keyLeft:
                    case key4: {
                        if (cursor > 0)
                            cursor--;
                        break;
                    }
                }
                // Page images are released on every key release while help is shown.
                Renderer.release(53);
                Renderer.release(55);
                Renderer.release(62);
                Renderer.release(85);
                break;
            case stateAbout:
                switch (key) {
                    case keySoftRight:
                        changeState(stateTitle);
                        break;
                }
                Renderer.release(53);
                Renderer.release(55);
                Renderer.release(62);
                Renderer.release(85);
                break;
            case statePlaying:
                // The world sees the release first. The soft keys then open the game menu or the
                // pause screen.
                world.keyReleased(key);
                switch (key) {
                    case keySoftLeft:

                        if (settingFlags[0] == 0)
                            SoundPlayer.play(SoundPlayer.currentTrack, -1);
                        changeState(stateGameMenu);
                        break;
                    case keySoftRight:
                        System.out.println("设置为pause状态");
                        changeState(stateGamePause);
                        break;
                }
                break;
            case stateResult:
                switch (key) {
                    case keySoftRight:
                        // The right soft key retries the level when nothing is owed; otherwise it
                        // requests the charge.
                        if ((Billing.unpaid[World.chargeIndex] == 0)) {

                            changeState(stateStartLevel);
                        } else {
                            Camera.x = 0;
                            Camera.y = 0;
                            saveData.requestPurchase(World.chargeIndex);
                            releaseSprites();
                            continueMode = 0;
                            Progress.save();
                        }

                        Renderer.release(83);
                        Renderer.release(154);
                        Renderer.release(140);
                        Renderer.release(67);
                        Renderer.release(87);
                        Renderer.release(143);
                        Renderer.release(21);
                        Renderer.release(22);
                        break;
                    case keySoftLeft:
                    case keySelect:
                    case key5:


                        // Same continue logic as a tap on the first result icon, resuming
                        // SoundPlayer.currentTrack.
                        if (world.won) {
                            if ((Billing.unpaid[World.chargeIndex] == 0)) {
                                if (World.stageNumber == cellCount) {
                                    System.out.println("关卡胜利，进入大关卡选择");
                                    changeState(stateWorldMap);
                                    blinkCounter = 0;
                                    blinkActive = false;
                                    cursor = getSavedWorld();
                                    Effects.spawn(14, 132, 30, 0, 15, -1, 30, 0, 0);
                                    Effects.spawn(206, 132, 29, 0, 15, -1, 29, 0, 0);
                                } else {
                                    changeState(stateStageGrid);
                                    System.out.println("关卡胜利，进入小关卡选择");
                                    cursor = getSavedStage();

                                }
                            } else {
                                Camera.x = 0;
                                Camera.y = 0;
                                saveData.requestPurchase(World.chargeIndex);
                                continueMode = 0;
                                Progress.save();
                            }
                            if (settingFlags[0] == 0)
                                SoundPlayer.play(SoundPlayer.currentTrack, -1);

                        } else {
                            changeState(stateStageGrid);
                            cursor = getSavedStage();
                            if (settingFlags[0] == 0)
                                SoundPlayer.play(SoundPlayer.currentTrack, -1);

                        }
                        releaseSprites();
                        world.camera.reset();
                        releaseWorldImages();
                        releaseStageSprites();
                        Camera.x = 0;
                        Camera.y = 0;
                        Effects.remove(6);
                        Renderer.release(83);
                        Renderer.release(154);
                        Renderer.release(140);
                        Renderer.release(67);
                        Renderer.release(87);
                        Renderer.release(143);
                        Renderer.release(21);
                        Renderer.release(22);
                        break;
                }
                break;
            case stateGamePause:
                switch (key) {
                    case keySoftRight:
                        changeState(statePlaying);
                        Renderer.release(24);
                        Renderer.release(32);
                        break;
                }
                break;
            case stateShop:
                switch (key) {
                    case keyRight:
                    case key6:
                        cursor++;
                        // The shop slots form a 2-by-2 grid. Left and right wrap over 0..3, down
                        // adds 2 from the top row and up subtracts 2 from the bottom row, so slot
                        // 1 moved down gives 3.
                        if (cursor > 3) cursor = 0;
                        break;
                    case keyLeft:
                    case key4:
                        cursor--;
                        if (cursor < 0) cursor = 3;
                        break;
                    case keyDown:
                    case key8:
                        if (cursor <= 1) cursor += 2;
                        break;
                    case keyUp:
                    case key2:
                        if (cursor > 1) cursor -= 2;
                        break;
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        saveData.requestPurchase(cursor);
                        Renderer.release(55);
                        Renderer.release(95);
                        Renderer.release(78);
                        Renderer.release(81);
                        Renderer.release(13);
                        Renderer.release(100);
                        Renderer.release(79);
                        Renderer.release(64);
                        break;
                    case keySoftRight:
                        // Goes back to the stage grid on the saved stage and releases the shop
                        // images.
                        introFlag = 1;
                        changeState(stateStageGrid);
                        cursor = getSavedStage();
                        Renderer.release(55);
                        Renderer.release(78);
                        Renderer.release(81);
                        Renderer.release(13);
                        Renderer.release(100);
                        Renderer.release(79);
                        Renderer.release(64);
                        break;
                    // Starts the stage, going through the mount prompt when charge 0 is settled.
                    case KEY_STAR:
                        if (Billing.unpaid[0] == 0) {
                            changeState(stateMountPrompt);
                        } else {
                            changeState(stateStartLevel);
                            SoundPlayer.stop();
                        }
                        Renderer.release(55);
                        Renderer.release(95);
                        Renderer.release(78);
                        Renderer.release(81);
                        Renderer.release(13);
                        Renderer.release(100);
                        Renderer.release(79);
                        Renderer.release(64);
                        Renderer.release(62);
                        Renderer.release(53);
                        break;
                }
                break;
            case stateStageGrid:
                switch (key) {
                    case keyRight:
                    case key6:
                        // Left and right run through all nine cells in order, wrapping 8 to 0. Up
                        // and down move by 3 within the grid, so cell 4 moved down gives 7, while
                        // cell 7 moved down stays where it is.
                        if (++cursor > 8) cursor = 0;
                        break;
                    case keyLeft:
                    case key4:
                        if (--cursor < 0) cursor = 8;
                        break;
                    case keyDown:
                    case key8:
                        if (cursor < 6) cursor += 3;
                        break;
                    case keyUp:
                    case key2:
                        if (cursor > 2) cursor -= 3;
                        break;
                    case keySoftLeft:
                    case keySelect:
                    case key5:

                        // On a locked stage the handler returns without doing anything.
                        if ((levelProgress[worldIndex][cursor] == -1))
                            return;
                        world.levelNumber = (byte) getSelectedLevel();
                        World.worldNumber = (byte) (worldIndex + 1);
                        World.stageNumber = (byte) (cursor + 1);
                        if (continueMode == 1) {
                            savedWorld = worldIndex;
                            savedStages[worldIndex] = (byte) cursor;
                            Progress.save();
                            changeState(stateStartLevel);
                            SoundPlayer.stop();
                            Renderer.release(62);
                            Renderer.release(53);
                            Renderer.release(95);
                        } else {
                            savedWorld = worldIndex;
                            savedStages[worldIndex] = (byte) cursor;
                            Progress.save();
                            changeState(stateShop);
                        }
                        Renderer.release(61);
                        Renderer.release(55);
                        Renderer.release(25);
                        Renderer.release(57);
                        Renderer.release(14);
                        Renderer.release(58);
                        Renderer.release(9);
                        Renderer.release(97);
                        Renderer.release(96);
                        break;
                    case keySoftRight:
                        changeState(stateWorldMap);
                        blinkCounter = 0;
                        blinkActive = false;
                        cursor = getSavedWorld();
                        Progress.load();
                        Effects.spawn(14, 132, 30, 0, 15, -1, 30, 0, 0);
                        Effects.spawn(206, 132, 29, 0, 15, -1, 29, 0, 0);

                        Renderer.release(61);
                        Renderer.release(55);
                        Renderer.release(25);
                        Renderer.release(57);
                        Renderer.release(14);
                        Renderer.release(58);
                        Renderer.release(9);
                        Renderer.release(97);
                        Renderer.release(96);
                        break;
                }
                break;
            case stateExitPrompt:
                switch (key) {

                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        GameMIDlet.quit();
                        break;
                    case keySoftRight:
                        changeState(stateTitle);
                        break;
                }
                break;
            case stateMusicPrompt:
                switch (key) {

                    // Turns music on with the current track and sets both flags to 0, then
                    // restarts the title's loading animation.
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        // 开启音乐
                        SoundPlayer.play(SoundPlayer.currentTrack, -1);
                        for (int i = 0; i < settingFlags.length; i++) {
                            settingFlags[i] = 0;
                        }
                        changeState(stateTitle);
                        loadingIndex = 0;
                        introShown = false;
                        break;
                    case keySoftRight:
                        // 关闭音乐
                        for (int i = 0; i < settingFlags.length; i++) {
                            settingFlags[i] = 1;
                        }
                        changeState(stateTitle);
                        loadingIndex = 0;
                        introShown = false;
                        break;
                }
                break;
            case stateWorldMap:
                switch (key) {

                    case keyRight:
                    case key6:

                        // The world cursor wraps over 0..4.
                        if (++cursor > 4) cursor = 0;
                        break;
                    case keyLeft:
                    case key4:
                        if (--cursor < 0) cursor = 4;
                        break;
                    case keySoftRight:
                        changeState(stateTitle);
                        Progress.save();
                        introShown = false;
                        Effects.remove(29);
                        Effects.remove(30);
                        Renderer.release(91);
                        Renderer.release(75);
                        Renderer.release(5);
                        Renderer.release(76);
                        Renderer.release(82);
                        Renderer.release(79);
                        Renderer.release(161);
                        Renderer.release(162);
                        Renderer.release(103);
                        Renderer.release(53);
                        Renderer.release(62);
                        Renderer.release(95);
                        Renderer.release(9);
                        Renderer.release(60);
                        break;
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        worldIndex = (byte) cursor;
                        if ((unlockedWorlds[worldIndex]) == 0) {
                            blinkActive = true;
                            pendingWorld = worldIndex;
                        }
                        if ((unlockedWorlds[worldIndex]) == 1) {
                            changeState(stateStageGrid);
                            Progress.save();
                            Effects.remove(29);
                            Effects.remove(30);
                            cursor = getSavedStage();
                        }
                        Renderer.release(91);
                        Renderer.release(75);
                        Renderer.release(5);
                        Renderer.release(76);
                        Renderer.release(82);
                        Renderer.release(79);
                        Renderer.release(161);
                        Renderer.release(162);
                        Renderer.release(103);
                        Renderer.release(9);
                        Renderer.release(60);
                        break;
                }
                break;
            case stateMainMenuPrompt:
                switch (key) {
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        changeState(stateTitle);
                        introShown = false;
                        Camera.x = 0;
                        Camera.y = 0;
                        world.exitLevel();
                        releaseSprites();
                        world.camera.reset();
                        releaseWorldImages();
                        releaseStageSprites();
                        break;
                    case keySoftRight:
                        // The keypad 'no' returns to the screen before the prompt, which is the
                        // in-game menu when the prompt was opened from there.
                        changeState(previousState);
                        break;
                }
                break;
            case stateMountPrompt:
                switch (key) {
                    case keySoftLeft:
                    case keySelect:
                    case key5:
                        Hero.mounted = true;
                        changeState(stateStartLevel);
                        break;
                    case keySoftRight:
                        Hero.mounted = false;
                        changeState(stateStartLevel);
                        break;
                }
                // Stopping the sound and releasing images happen for every key released in this
                // state.
                SoundPlayer.stop();
                Renderer.release(55);
                Renderer.release(95);
                Renderer.release(78);
                Renderer.release(81);
                Renderer.release(13);
                Renderer.release(100);
                Renderer.release(79);
                Renderer.release(64);
                break;
            case stateMoreGames:
                switch (key) {
                    case keySoftRight:
                        changeState(stateTitle);
                        Renderer.release(146);
                        Renderer.release(63);
                        Renderer.release(142);
                        Renderer.release(153);
                        Renderer.release(90);
                        Renderer.release(73);
                        break;
                    case keySoftLeft:
                        GameMIDlet.instance.openDownload(cursor);
                        break;
                    case keyRight:
                    case key6:
                        // Changing the title by key restarts the progress bar.
                        moreGamesTick = 0;
                        cursor = (cursor == gameImages.length - 1) ? 0 : cursor + 1;
                        break;
                    case keyLeft:
                    case key4:
                        moreGamesTick = 0;
                        cursor = (cursor == 0) ? gameImages.length - 1 : cursor - 1;
                        break;
                }
                break;
        }
    }

    /**
     * Releases the in-play image ids before a menu, a purchase request or a level exit.
     */
    public void releaseSprites() {
        Renderer.release(37);
        Renderer.release(38);
        Renderer.release(31);
        Renderer.release(101);
        Renderer.release(107);
        Renderer.release(2);
        Renderer.release(80);
        Renderer.release(33);
        Renderer.release(92);
        Renderer.release(94);
        Renderer.release(22);
        Renderer.release(36);
        Renderer.release(19);
        Renderer.release(86);
        Renderer.release(93);
        Renderer.release(89);
        Renderer.release(12);
        Renderer.release(157);
        Renderer.release(35);
        Renderer.release(11);
        Renderer.release(52);
        Renderer.release(8);
        Renderer.release(39);
        Renderer.release(72);

    }

    /**
     * Releases the stage image ids after a level ends.
     */
    public void releaseStageSprites() {
        Renderer.release(15);
        Renderer.release(151);
        Renderer.release(17);
        Renderer.release(148);
        Renderer.release(16);
        Renderer.release(18);
        Renderer.release(6);
        Renderer.release(29);
        Renderer.release(149);
        Renderer.release(10);
        Renderer.release(150);
        Renderer.release(147);

    }

    // 按当前关卡所在的世界处理对应的图片
    public void releaseWorldImages() {
        Renderer.release(2);
        Renderer.release(51);
        // The ranges follow getSelectedLevel's nine levels per world: 0..8, 9..17, 18..26, 27..35
        // and 36..44. This must run while levelNumber still names the finished level; level 22,
        // for example, falls in the third block.
        if (world.levelNumber <= 8) {
            Renderer.release(4);
            Renderer.release(0);
            Renderer.release(42);
            Renderer.release(44);
            Renderer.release(43);
            Renderer.release(45);
            Renderer.release(46);
            Renderer.release(40);
            Renderer.release(41);
            Renderer.release(47);
            Renderer.release(48);
            Renderer.release(49);
            Renderer.release(50);
        }
        if (world.levelNumber > 8 && world.levelNumber <= 17) {
            Renderer.release(104);
            Renderer.release(105);
            Renderer.release(106);
            Renderer.release(66);
            Renderer.release(68);
            Renderer.release(69);

        }
        if (world.levelNumber > 17 && world.levelNumber <= 26) {
            Renderer.release(108);
            Renderer.release(109);
            Renderer.release(110);
            Renderer.release(111);
            Renderer.release(112);
            Renderer.release(113);
            Renderer.release(114);
            Renderer.release(30);
            Renderer.release(70);
            Renderer.release(115);
            Renderer.release(116);
            Renderer.release(117);
            Renderer.release(118);
            Renderer.release(119);
            Renderer.release(120);

        }
        if (world.levelNumber > 26 && world.levelNumber <= 35) {
            Renderer.release(83);
            Renderer.release(128);
            Renderer.release(129);
            Renderer.release(125);
            Renderer.release(126);
            Renderer.release(134);
            Renderer.release(135);
            Renderer.release(136);
        }
        if (world.levelNumber > 35 && world.levelNumber <= 44) {
            Renderer.release(130);
            Renderer.release(131);
            Renderer.release(132);
            Renderer.release(133);
            Renderer.release(137);
            Renderer.release(138);
            Renderer.release(139);
        }

    }

    private void flushDrawQueue(Graphics g) {
        // Sorts first, then renders queue entries 0 to queueSize - 1, then empties the queue and
        // the queued text list so the next frame starts empty.
        sortDrawQueue();
        for (int i = 0; i < Renderer.queueSize; i++) {
            Renderer.render(g, Renderer.queue[i]);
        }

        // Resetting the size, not the array, is what empties the queue for the next frame.
        Renderer.queueSize = 0;
        if (Renderer.queuedTexts != null)
            Renderer.queuedTexts.removeAllElements();
    }

    // 按层级从低到高做插入排序
    private void sortDrawQueue() {
        // Insertion sort by the Renderer.layers value of each queued id. The strict comparisons
        // keep equal-layer items in queue order, so [a:10, b:5, c:10] becomes [b, a, c].
        for (int i = 1; i < Renderer.queueSize; i++) {
            if (Renderer.layers[Renderer.queue[i]] < Renderer.layers[Renderer.queue[i - 1]]) {
                int item = Renderer.queue[i];
                int j = i - 1;
                // Shifts higher-layer entries one place right until the slot for item is found.
                do {
                    Renderer.queue[j + 1] = Renderer.queue[j];
                    j--;
                } while (((j >= 0) && Renderer.layers[item] < Renderer.layers[Renderer.queue[j]]));
                Renderer.queue[j + 1] = item;
            }
        }

    }

    // 暂停画面任意点击后恢复之前的状态
    void resumeState(int x, int y) {
        // Restores the interrupted screen directly, leaving previousState and cursor untouched.
        currentState = savedState;
        SoundPlayer.resume();
    }

    public void showNotify() {

        // When the canvas is shown again, any positive state other than credits and the two pause
        // screens is parked in savedState and replaced by the system pause. The negative fade
        // states carry on.
        if ((currentState > 0) && (currentState != stateCredits) && (currentState != stateSystemPause) && (currentState != stateGamePause)) {
            savedState = currentState;
            currentState = stateSystemPause;
            SoundPlayer.pause();
        }
        this.repaint();
    }

    public void hideNotify() {
        // Sound pauses whenever the canvas is hidden, and a repaint is requested either way.
        SoundPlayer.pause();
        this.repaint();
    }

    void drawPauseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The title is red on every third frame and white otherwise, as pauseTick cycles 1..30.
        g.setColor(((pauseTick % 3) == 0) ? 0xFF0000 : 0xFFFFFF);
        g.drawString("暂 停", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("点击任意位置返回", screenWidth / 2, 180, Graphics.TOP | Graphics.HCENTER);
        if (++pauseTick > 30)
            pauseTick = 1;
    }

    // 删除本地存档
    public void deleteSave() {
        try {
            // RecordStore.deleteRecordStore throws when the store does not exist; the exception is
            // printed and otherwise ignored.
            RecordStore.deleteRecordStore("Squirrel");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 打开存档
    private void openSave() {

        try {
            // The true argument creates the store when it is missing.
            recordStore = RecordStore.openRecordStore("Squirrel", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 保存游戏数据
    public void saveGame() throws Exception {
        // Deleting first leaves a fresh store whose first record gets id 1, the id that loadGame
        // reads.
        deleteSave();
        openSave();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Only the level number is stored, as a single byte.
        dos.writeByte(world.levelNumber);
        byte[] data = baos.toByteArray();
        baos.close();
        dos.close();
        recordStore.addRecord(data, 0, data.length);
        recordStore.closeRecordStore();
    }

    public boolean loadGame() {
        openSave();
        try {

            // Reads record 1. Any failure, such as a missing record, prints the trace and returns
            // false.
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            bais.close();
            dis.close();

            world.levelNumber = dis.readByte();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The store is closed in every outcome.
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return false;

    }
}
