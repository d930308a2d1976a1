/*
 * Holds the whole mutable state of a MIDP game screen as fields. This covers per-row progression
 * tables, player and enemy sprite arrays, timers and flags, loaded images with their off-screen
 * graphics, a music player, a record store handle and saved stats. Almost every field is public
 * and non-final, so other classes read and change them directly, and nothing here checks their
 * values. Several arrays have three entries that share one index. The static fields are shared by
 * every instance of the canvas.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;


/**
 * As a Canvas it is drawn and receives key events through MIDP, as a Runnable it can be run by the
 * thread held in gameThread, and as a PlayerListener it can receive events from the music Player.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Static, so these three flags are shared by every instance and outlive any single canvas
     * object; all start false.
     */
    /**
     * Set to true the first time the store screen (state 16) is painted, and never cleared here.
     */
    private static boolean shopVisited;
    /**
     * While true, the play loop shows a countdown from startTime instead of advancing the game.
     * When the count reaches zero, gameLost is set and this flag is cleared.
     */
    /**
     * When true during play (state 3), the end screen is drawn over the HUD.
     */
    /**
     * Set once the dying animation in drawPlayer reaches phase 7, together with startTime.
     */
    /**
     * Static, so it outlives a single canvas instance. While set, the next -22 press in gameplay
     * either revives the player, when the SMS payment goes through, or ends the run and starts loading.
     */
    /**
     * Static, so it is shared by every instance; when set, selecting entry 1 declines the continue,
     * and updateSoftKeys shows the prompt labels in state 3.
     */
    private static boolean continueOffered;
    /**
     * When true, payStartImage and the status labels are drawn outside the try block in paint.
     */
    /**
     * While set, -22 or the 5 key (53) paid by SMS calls confirmPurchase, and -22 or -21 clears
     * the prompt. Unless paid, the same press then still goes on to the gameState dispatch.
     */
    /**
     * Set by main-menu entry 1 in state 2 so that updateSoftKeys switches to the two confirmation
     * labels.
     */
    private static boolean purchasePrompt;

    /**
     * These three text arrays start null, so reading an element before an array is assigned throws
     * NullPointerException.
     */
    private String[] textLines;
    private String[] infoLines;
    private String[] messageLines;

    /**
     * Three rows of thresholds whose values never decrease from left to right, for example 15, 30,
     * 45 at the start of the first row. Each row ends with 3000, which is larger than every other
     * entry in that row and so is the row's maximum.
     */
    public final int[][] spawnTicks = {
        {
            15, 30, 45, 60, 80, 100, 120, 130, 170, 170, 180,
            210, 220, 230, 250, 260, 260, 280, 290, 292, 294,
            320, 322, 324, 340, 340, 340, 340, 350, 352, 354,
            380, 382, 384, 400, 400, 400, 400, 410, 412, 414,
            440, 442, 444, 470, 472, 474, 500, 502, 504, 530,
            540, 550, 560, 570, 580, 585, 610, 615, 620, 670,
            710, 712, 714, 740, 742, 744, 744, 790, 800, 805,
            806, 840, 850, 855, 865, 870, 885, 900, 915, 950,
            950, 950, 950, 950, 985, 985, 985, 985, 985, 1030,
            1032, 1034, 1060, 1062, 1064, 1090, 1092, 1094, 1120, 1122,
            1124, 1130, 1130, 1130, 1130, 1130, 1170, 1170, 1170, 1170,
            1170, 1170, 1210, 1210, 1210, 1210, 1210, 1290, 1293, 1293,
            1296, 1296, 1299, 1299, 1350, 1353, 1353, 1356, 1356, 1359,
            1359, 1410, 1413, 1413, 1416, 1416, 1419, 1419, 1600, 1630,
            1632, 1634, 1670, 1672, 1674, 1680, 1680, 1680, 1680, 1680,
            1730, 1730, 1730, 1730, 1730, 1760, 1763, 1763, 1766, 1766,
            1769, 1769, 1810, 1812, 1814, 1840, 1842, 1844, 1860, 1863,
            1863, 1866, 1866, 1869, 1869,
            3000
        },
        {
            40, 65, 65, 120, 140, 160, 220, 220, 250, 260,
            280, 280, 300, 300, 330, 330, 330, 330, 380, 384,
            394, 404, 414, 430, 435, 440, 440, 440, 445, 450,
            455, 460, 460, 460, 480, 480, 510, 515, 520, 525,
            530, 535, 540, 540, 540, 545, 550, 555, 560, 565,
            570, 575, 580, 585, 590, 595, 600, 605, 670, 670,
            670, 670, 760, 790, 800, 800, 820, 820, 860, 863,
            863, 866, 866, 940, 940, 970, 970, 990, 990, 1080,
            1085, 1090, 1095, 1100, 1105, 1110, 1115, 1120, 1125, 1130,
            1135, 1155, 1155, 1185, 1185, 1200, 1200, 1200, 1220, 1223,
            1223, 1226, 1226, 1240, 1243, 1243, 1246, 1246, 1270, 1275,
            1280, 1285, 1290, 1295, 1300, 1300, 1305, 1310, 1315, 1320,
            1325, 1330, 1335, 1340, 1345, 1350, 1355, 1360, 1365, 1370,
            1370, 1370, 1390, 1390, 1400, 1400, 1550, 1550, 1550, 1550,
            1680, 1690, 1730, 1730, 1800, 1805, 1810, 1815, 1820, 1825,
            1850, 1853, 1853, 1856, 1856, 
            3000
        },
        {
            40, 40, 40, 40, 60, 65, 65, 70, 90, 90,
            90, 140, 145, 170, 170, 175, 175, 180, 180, 180,
            185, 185, 189, 220, 230, 240, 250, 290, 300, 310,
            330, 350, 350, 350, 350, 400, 400, 420, 420, 440,
            440, 475, 475, 475, 475, 475, 495, 495, 495, 495,
            515, 515, 515, 515, 515, 600, 600, 620, 620, 780,
            810, 810, 850, 850, 850, 850, 880, 880, 900, 900,
            920, 940, 960, 1000, 1003, 1003, 1006, 1006, 1140, 1143,
            1143, 1146, 1146, 1150, 1159, 1170, 1188, 1200, 1225, 1240,
            1242, 1259, 1266, 1278, 1280, 1280, 1285, 1285, 1290, 1290,
            1350, 1350, 1370, 1370, 1390, 1390, 1400, 1400, 1400, 1410,
            1410, 1420, 1420, 1420, 1430, 1430, 1450, 1450, 1450, 1480,
            1480, 1480, 1530, 1530, 1530, 1550, 1550, 1570, 1570, 1590,
            1590, 1600, 1600, 1600, 1630, 1630, 1650, 1650, 1752, 1752,
            1786, 1786, 1818, 1818, 1890, 1930, 1930, 1960, 1960, 1960,
            1990, 1990, 2000, 2005, 2005, 2010, 2010,
            3000
        }
    };
    /**
     * This array and the five below each hold exactly three entries, matching the three rows of
     * spawnTicks. An index from 0 to 2 is therefore valid for all of them, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    /**
     * The six arrays below are indexed by chapter - 1 and are read only by updateBoss. When
     * levelTick passes an end tick, it rewinds to the matching reset tick and levelRow jumps back,
     * so a section of the spawn schedule plays again until the boss is dealt with. For example,
     * chapter 1 with midBossActive goes from tick 935 back to 671 and row 61.
     */
    public final int[] stageEndTicks = {934, 980, 1050};

    public final int[] stageResetTicks = {671, 710, 800};
    public final int[] stageResetRow = {61, 62, 60};
    /**
     * Used for the finalBossActive loop. In chapter 2, levelTick 1871 rewinds to 1631 and levelRow is
     * set to 140.
     */
    public final int[] bossEndTicks = {1900, 1870, 2020};
    /**
     * For each index the reset tick is below the end tick: 1629 is below 1900, 1631 is below 1870,
     * and 1920 is below 2020.
     */
    public final int[] bossResetTicks = {1629, 1631, 1920};
    public final int[] bossResetRow = {140, 140, 145};
   
    /**
     * Static and null until assigned, so any read of an element must come after it is filled;
     * every canvas sees the same table.
     */
    /**
     * One row per scheduled spawn, indexed by levelRow. Column 0 is an x offset that spawnSprite
     * adds to 88, column 1 is y, column 3 is the enemy type and column 4 is the movement pattern.
     */
    /**
     * Animation rows indexed by a sprite's type. Byte 2 is the last step number and byte 3
     * selects the movement type. Step s uses bytes 3s+2, 3s+3 and 3s+4 for opcode, length and
     * sound, so step 2 reads bytes 8, 9 and 10.
     */
    /**
     * Replaced by loadMoveData with a moveRows by moveCols table for the current chapter, then
     * filled by readMoveData.
     */
    public static byte[][] moveData = null;

    /**
     * Static final only fixes the array reference, so the three short values in this table and the
     * two below can still be overwritten at run time.
     */
    /**
     * The three move tables are indexed by chapter minus one, so chapter 2 gives 155 rows, 41
     * columns and a 2664-byte read.
     */
    public static final short[] moveRows = {176, 155, 157};

    public static final short[] moveCols = {44, 41, 41};

    public static final short[] moveOffsets = {2868, 2664, 2781};

    /**
     * Left-aligned status label drawn by drawInfoText; null hides it.
     */
    public String leftSoftLabel = null;
    /**
     * Right-aligned status label drawn by drawInfoText; null hides it.
     */
    public String rightSoftLabel = null;

    public boolean levelStartPending = false;
    public boolean newGamePending = false;
    public boolean fireReleased = false;

    /**
     * The starting state. run() counts resultTicks up to 50 with 5 ms sleeps and then switches to
     * state 0 to load assets.
     */
    /**
     * spawnBullets refuses to fire while this equals 2; other values, including the default, let
     * firing proceed.
     */
    /**
     * Selects the screen paint draws. The starting value 2000 only fills the background, and it is
     * the one state for which paint skips updateSoftKeys.
     */
    /**
     * Selects which branch of keyPressed handles input: 0 and 1 ignore keys, 2 is the menu, 3 is
     * gameplay, 6 to 8 and 16 are sub-screens, and 15 is shown while startStage loads. Starting at
     * 2000 means the first key press only moves it to 0.
     */
    /**
     * Starts at 2000, the state in which updateSoftKeys only reads the clock instead of setting
     * labels.
     */
    public int gameState = 2000;
    public int previousScreen = 0;
    public int animFrame = 0;

    public int bgScrollY;
    /**
     * Cycled by nextItemHeld in updatePlayerInput. Only entries 0 to itemCount - 1 are consulted, because
     * itemCount is used as the modulus.
     */
    /**
     * Stock of item codes 3 to 5, with 0 marking an empty slot; collectDrops fills the first empty
     * slot and useStockedItem shifts later entries left, so filled slots stay packed at the front.
     */
    /**
     * Five item slots, where 0 marks an empty slot; drawItems turns other values into icon
     * indices.
     */
    public int[] items;
    /**
     * Holds the last game action seen in states 3 and 4. startStage sets it to -100.
     */
    public int lastKey;
    public boolean statsKeyPressed;

    public int frameCounter;

    /**
     * Fire cooldown: spawnBullets only fires when this is above 2, and resets it to 0 when it
     * fires.
     */
    public int fireCooldown;


    public boolean nextItemHeld                = false;


    public boolean keyTwoHeld               = false;


    public boolean useItemHeld            = false;


    public boolean  leftHeld                = false;


    public boolean  fireHeld              = false;


    public boolean  rightHeld                = false;


    public boolean keyEightHeld             = false;


    /**
     * Number of filled slots in items; useStockedItem and collectDrops keep it in step with the
     * array.
     */
    public int  itemCount                   = 0;


    public int      shieldTimer;


    /**
     * One frame counter shared by two phases that run one after the other: the explosion phase
     * ends after 50 frames and columnRising after 24. It is reset to zero at each switch.
     */
    /**
     * Reach of the column attacks: set to 0 when item 3 is used, then scaled by 4 or 8 pixels in
     * checkHitsFromBelow and checkTopHits.
     */
    public int          columnLength              = 0;


    public boolean   columnGrowing          = false;


    public int      waveStep;


    public boolean     overlayShown             = false;


    public boolean     bossReachActive                = false;


    public int   chapter;


    public int    roundTimer               = 0;


    public int clearFrames;

    public boolean      inDialog                 = false;


    public boolean   steeringToCenter              = false;


    public boolean  flyingOut                  = false;


    public int     dialogPageDelay               = 0;


    public int       idleCount                = 0;


    public int        menuCursor               = 1;


    public int       choiceIndex              = 1;


    /**
     * While true, states 2 and 3 stop the music and only repaint every 100 ms, which freezes the
     * game under the menu. State 4 also only repaints while it is set.
     */
    public boolean      menuOpen;


    public boolean  levelSelectOpen           = false;


    public int   chargeLevel              = 0;


    public boolean    chargeArmed                = false;


    public boolean  barrageReady             = false;


    public boolean   barrageActive            = false;


    public int       barrageTimer;


    /**
     * Width in pixels of the red loading bar while assets load; 120 fills the 121-wide outline in
     * drawLoading. spawnEnemy and moveBullets reuse it to scan slots.
     */
    public int scanIndex;


    public int     loadProgress;


    /**
     * Both path arrays are null until assigned, so indexing either before that throws
     * NullPointerException.
     */
    /**
     * Holds the slot index of each shot placed in the current volley, indexed by pathStep;
     * placeBullet reads the current entry.
     */
    public int[]       shotSlots;
    /**
     * Patterns 4 and 18 and variant 15 touch entries up to index 5, so the array needs at least
     * six entries.
     */
    public int[]       bulletSlots;


    // slot index into bullets while updateEnemyBullets walks them
    public int   spriteIndex;


    // shared loop index, also used as the current enemy index
    /**
     * Shared loop cursor. paintDebris and paintActors overwrite it, and setDirection and
     * drawBulletFrame read enemies[loopIndex] or bullets[loopIndex], so it must point at the
     * intended entry when those are called.
     */
    public int     loopIndex;


    /**
     * Index into enemies of the sprite that animateEnemy advances.
     */
    /**
    * cannonIndex selects the enemies entry that spawnPattern fires from, and every pattern
    * positions and aims relative to that sprite.
    */
    public int    cannonIndex;


    /**
     * The shared index into moveData and into the spawnTicks row for the chapter. It advances once
     * per scheduled spawn, even when all 24 slots are full and nothing is placed.
     */
    public int    levelRow                 = 0;


    public int   bulletIndex;


    public int    enemyIndex;


    public int      dropIndex;


    public int   freeItemSlot;


    public int    slotIndex2;


    public int         shiftIndex;


    /**
     * Selected stock slot, in the range 0 to itemCount-1 while any item is held.
     */
    public int   pendingSlot              = 0;


    /**
     * The level clock. It advances once per play frame and is compared with spawnTicks for spawns,
     * with fixed ticks that open dialogs, and with the boss loop arrays. It is also the first-pass
     * marker for state 4.
     */
    public int     levelTick                = 0;


    public int      itemCycleTicks;


    /**
     * Input throttle: a stocked item can only be used when this is above 4, and using one resets
     * it to 0.
     */
    public int    inputTimer;


    public int     stackCount;


    public int   dialogState              = 0;


    public boolean          startedFromLevelSelect             = false;


    public boolean       tierUpFlash           = false;


    /**
     * Set by item 5: it widens the player's collision box to a fixed half-size of 17, makes bullet
     * contact harmless, and turns off the boss's extending attack.
     */
    public boolean      shieldActive              = false;

    public boolean gameLost = false;

    /**
     * All sprite references and sprite arrays start null and must be created before any element is
     * used.
     */
    // the hero
    public Sprite player = null;

    public Sprite[] enemies = null;

    public Sprite[] playerShots = null;

    public Sprite[] bullets = null;

    public Sprite[] drops = null;


    public int     attackFrame;


    public boolean     stageCleared                = false;


    public int      flashTimer               = 0;


    /**
     * Set by hurtPlayer; while true the player takes no damage from bullets, enemy contact or the
     * boss attack.
     */
    public boolean      invulnerable                 = false;


    /**
     * activeCount counts the bullets a pattern has set up and is also the bulletSlots index that
     * setVelocityFromOffset and setVelocityByIndex write to. slotIndex is the cursor
     * setCurrentHitbox reads. dirX and dirY keep the sign, +1 or -1, of the last aim offset.
     */
    public int    activeCount;


    public int         slotIndex;


    /**
     * Signs written by setDirection: -1 for a negative delta, 1 for zero or positive.
     */
    public int           dirX;


    public int           dirY;


    public int    attackStage;


    public int     stackLevel;


    public int    spawnedEnemies;


    public int      killCount;


    public int       hitRate;


    public int          hitRateBonus;


    public int   hpBonus;


    public int     scoreBase;


    /**
     * Set to false on every frame a type 5, 15 or 26 actor is drawn exploding.
     */
    public boolean    midBossActive               = false;


    /**
     * Set to false on every frame a type 6, 18 or 27 actor is drawn exploding.
     */
    public boolean       finalBossActive              = false;


    public int        bossIndex;


    public int               baseX;


    public int               baseY;


    public boolean   columnRising            = false;


    public boolean       introShown              = false;


    /**
     * Scratch damage value: each hit check stores its damage here before subtracting it from an
     * enemy's hp.
     */
    public int    damageDealt;


    public int      blinkTimer;


    public boolean    gameCompleted           = false;


    public int          pathStep;


    public boolean            bgScrolling;

    /**
     * paintDebris reads entries 0 to 29, so the array needs at least 30 non-null entries or the
     * loop throws.
     */
    public Sprite[] debris = null;


    public int         modeChoice;


    public boolean     modeSelectOpen              = false;


    public int         levelModeChoice;


    public boolean      levelModeOpen                = false;

    /**
     * Starts as four zero bytes, since new Java arrays are zero-filled.
     */
    /*----setting 设置项---------- */
    /**
     * settings[2] nonzero multiplies kill scores by 5/2 and adds 1 to the damage taken from
     * bullets.
     */
    /**
     * Persisted as record 1. Indexes 0 and 3 are progress counters that saveSlot raises one at a
     * time up to 3. When index 1 is zero, saving settings also stops the music.
     */
    /**
     * settings[1] picks musicOnLabel or musicOffLabel in drawMenuItem; settings[2] decides whether
     * settings[0] or settings[3] feeds the level menu.
     */
    /**
     * Four option bytes. Only settings[2] is read here: a nonzero value shrinks the boss bar to
     * two thirds.
     */
    /**
     * Index 0 is the level cap for mode 0, index 1 is the music on/off flag toggled as 1 minus its
     * value, index 2 is the chosen mode, and index 3 is the level cap for the other mode; changes
     * are stored with saveSlot(0).
     */
    public byte[] settings = new byte[4];
    public int              tallyStep;


    /**
     * Scratch values animateEnemy copies out of the current animation row. moveType holds the row's
     * movement type and lastStep its last step number.
     */
    public short      opcode;


    public short    frameLength;


    public short        stepPattern;


    public short      moveType;


    public short     lastStep;


    /**
     * Cursor into offsets for pattern 17. spawnPattern wraps it from 9 back to 0 after each shot.
     */
    public int         scatterIndex;
    /**
     * Ten offsets made of five magnitudes, 27, 12, 35, 19 and 4, each present once as a positive
     * value and once as a negative one, so all ten sum to zero.
     */
    /**
     * Horizontal spawn offsets for pattern 17, read in order, so successive shots fall from
     * scattered x positions: the first three land at x-27, x+12 and x+35.
     */
    public final short[] offsets = new short[] {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};

    /**
     * A blank static final, like levelData, shipFrameX, shipFrameWidths and the string tables below.
     * Java requires each of these to be assigned exactly once during the class's static
     * initialization, and after that the reference stays fixed.
     */
    public static final byte[][] stageTable;
    /**
     * One static Player holds the loaded track; loadMusic and stopMusic create and release it, and
     * currentMusic records which id it holds, with -1 meaning none.
     */
    private static Player music;


    /**
     * Starts at -1 before any track is stored.
     */
    private int currentMusic = -1;

    /**
     * A small plain system font obtained once per canvas.
     */
    public final Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Refers to the same Font object as plainSmallFont, not a copy, so text measured with either name
     * gets the same sizes.
     */
    /**
     * Same Font object as plainSmallFont, so both names measure and draw identically.
     */
    public final Font smallFont = plainSmallFont;

    /**
     * Computed once, at construction, from the small font height. With a 12-pixel font the value
     * is 208 - 12 - 1 - 2 = 193. Instance initializers run in declaration order, so smallFont must
     * stay declared above this line, or the compiler rejects the forward reference.
     */
    // 玩家可移动到的最低位置
    /**
     * Lowest y used for title text: 208 minus the font height minus 3, so a font 12 pixels high
     * gives 193.
     */
    public int maxPlayerY = (HEIGHT - smallFont.getHeight() - 1) - 2;
    /**
     * bannerImages and bufferGraphics both hold six slots, so slot i of one pairs with slot i of
     * the other; all slots start null.
     */
    /**
     * The six 176x48 background strips stacked by drawScrollingBackground.
     */
    private Image[] bannerImages = new Image[6];
    /**
     * Targets of buildFrame; the index chosen is the current rotation value.
     */
    private Graphics[] bufferGraphics = new Graphics[6];

    public Graphics screenGraphics;

    /**
     * 189 general image slots and 15 UI image slots, all null until an image is stored in them.
     */
    /**
     * The offset and count pairs passed in loadAssets (0/61, 61/39, 100/16) fill indices 0 to 115
     * contiguously.
     */
    /**
     * Main image slots; drawHighScores cuts its row labels from regions of images[54].
     */
    /**
     * The highest index reached here is 188, from drawFrame(181, 7), which is the last of the 189
     * slots.
     */
    /**
     * Holds 189 image slots. Slots 100 to 188 hold whichever stage bank loadStageImages last
     * loaded, and the lower slots are indexed directly by the draw methods.
     */
    public Image[] images = new Image[189];

    /**
     * Interface images. paint drops slots 4 and 5 whenever a stage-loading screen is drawn. It
     * uses slot 9 in the pause overlay and slot 13 under the title prompt.
     */
    public Image[] uiImages = new Image[15];
    /**
     * Null at construction, so the owning midlet has to be stored here before anything uses it.
     */
    private Midlet midlet = null;
    private Thread gameThread;
    /**
     * True while the canvas counts as shown. pauseGame sets it to false, and the resume paths
     * restore savedState only in that case, so repeated show calls are harmless.
     */
    public boolean showing = true;

    // 资源流文件流
    // Resource stream file stream
    public InputStream resourceStream = null;

    /**
     * savedState starts at 0, and awaitingKey below starts false.
     */
    /**
     * Holds gameState from the moment pauseGame runs until showNotify or startGameLoop copies it
     * back.
     */
    public int savedState = 0;


    /**
     * When true, paint overlays a continue prompt on whatever screen is shown.
     */
    public boolean awaitingKey = false;

    public static final String[] menuTexts;
    public static final String[] pauseMenuTexts;

    public static final String[] difficultyNames;

    public static final String[] levelNames;

    public static final String[] musicOnLabel;

    public static final String[] musicOffLabel;

    public Image payContinueImage = null;

    public Image payStartImage = null;

    public Image digitsImage = null;


    public long startTime = 0L;


    /**
     * Seconds left in the confirm countdown, computed as 9 minus the whole seconds elapsed since
     * startTime.
     */
    /**
     * Digit shown on the fail screen; drawFailScreen shifts the digit strip left by countdown
     * times 13 pixels.
     */
    public long continueCountdown = 9L;


    public int spawnCount;


    /**
     * Null until a record store is opened; the saved stat ints below default to 0 until they are
     * filled.
     */
    /**
     * Opened and closed within each loadSlot or saveSlot call.
     */
    public RecordStore recordStore;
    /**
     * Snapshot of the values saveSlot last wrote to a game record, in the record's field order;
     * loadSlot reads into the player fields instead, not these.
     */
    public int savedWeaponLevel;
    public int animFrame2;
    public int savedItem0;
    public int savedItem1;
    public int savedItem2;
    public int savedItem3;
    public int savedItem4;
    public int savedItemCount;
    public int savedItemSlot;
    public int savedPlayerHp;

    /**
     * Seven score entries, all zero at construction.
     */
    /**
     * The seven-entry descending score table. insertHighScore keeps it
     * ordered, drawHighScores shows it, and it is stored as record 2.
     */
    public int[] highScores = new int[7];
    private int helpScroll;


    /**
     * Column into stageTable's row for the current chapter; paint uses it to decide whether actors
     * show during a dialog.
     */
    private int dialogPage = 0;

    public boolean exiting2 = false;
    /**
     * Static and shared by all instances, while levelBytes below belongs to each canvas and starts
     * null.
     */
    /**
     * One tile map per chapter, read by buildFrame as rows of NUM_COLUMNS tile bytes.
     */
    private static final byte[][] levelData;
    public byte[] levelBytes = null;

    private byte controlMode = 0;
    /**
     * Both offset and width tables are static final blanks, so each is assigned once at class
     * initialization.
     */
    private static final int[] shipFrameX;
    private static final int[] shipFrameWidths;

    private int animPhase = 0;
    public boolean assetsLoadedFlag;
    /**
     * Flipped on every draw of a non-exploding type 11 actor, choosing source x 0 or 33 of
     * images[118]; all type 11 actors share it, so two of them drawn in one frame toggle it twice.
     */
    public boolean frameToggle;
    /**
     * When false, the two pause-overlay images each move two pixels toward the screen centre (x
     * 126 becomes 124, x 34 becomes 36).
     */
    public boolean arrowsOut;
    /**
     * Set to 5 by animateEnemy when a kind-15 sprite's step fires its sound value.
     */
    /**
     * While above zero, each draw of a type 15 actor adds the images[131] overlay and takes one
     * off, so a value of 5 shows the overlay for five draws.
     */
    public int attackTimer = 0;
    public int hpBarFrame = 0;
    public int hpBarWidth = 0;
    public int scoreFrame = 0;
    /**
     * Incremented on every -22 press during gameplay, and reset to 1 whenever a pending continue
     * is resolved.
     */
    public int softKeyPresses = 1;
    public byte moveFlag = 0;
    private int resultTicks = 0;
    /**
     * Starts at -1, a value no zero-based array index can take, while softKeyPresses starts at 1.
     */
    public int lastMusic = -1;

    /**
     * These four static ints are shared across instances and default to 0, unlike wrappedLines and
     * the clip fields below, which belong to each canvas.
     */
    /**
     * textTopLine and textBoxRows give the span drawn on the about screen's scroll bar, from
     * textTopLine to textTopLine plus textBoxRows.
     */
    /**
     * These four statics hold the scroll state for whichever text box setupTextBox last set up, so
     * only one box can scroll at a time.
     */
    private static int textBoxRows;
    private static int textTopLine;
    private static int lineScrollOffset;
    private static int lineCount;
    /**
     * Starts null; the four clip ints default to 0 and paused starts false.
     */
    private String[] wrappedLines;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public boolean paused = false;

    /*
     * Fills the blank static final tables that no resource holds: the menu and picker labels, the
     * in-level dialog table, the background tile maps and the ship-frame table. The labels are in
     * the game's own language, written as escapes like the other strings of this class.
     */
    static {
        // Main menu, cursor 1..6; entry 4 is replaced by the music label (drawMenuItem) and entry
        // 0 is not reached from the main menu, so it reads like the pause menu's resume entry.
        menuTexts = new String[] {
            "\u7ee7\u7eed\u6e38\u620f",           // continue
            "\u5f00\u59cb\u6e38\u620f",           // start game
            "\u5e2e\u52a9",                       // help
            "\u540d\u8a89\u699c",                 // high scores
            "\u97f3\u4e50",                       // music (replaced by the on/off label)
            "\u5173\u4e8e",                       // about
            "\u9000\u51fa\u6e38\u620f"            // exit
        };
        // Pause menu, cursor 0..6.
        pauseMenuTexts = new String[] {
            "\u7ee7\u7eed\u6e38\u620f",           // resume
            "\u8fd4\u56de\u4e3b\u83dc\u5355",     // back to the main menu
            "\u5e2e\u52a9",                       // help
            "\u540d\u8a89\u699c",                 // high scores
            "\u97f3\u4e50",                       // music (replaced by the on/off label)
            "\u5173\u4e8e",                       // about
            "\u7ed3\u675f\u6e38\u620f"            // end the game, back to the menu
        };
        // Mode picker, modeChoice 0..1 (settings[2]).
        difficultyNames = new String[] {
            "\u666e\u901a",                       // normal
            "\u56f0\u96be"                        // hard
        };
        // Level picker, choiceIndex 1..3; entry 0 shows only while the level cap is 0.
        levelNames = new String[] {
            "\u672a\u5f00\u542f",                 // not unlocked
            "\u7b2c\u4e00\u5173",                 // level 1
            "\u7b2c\u4e8c\u5173",                 // level 2
            "\u7b2c\u4e09\u5173"                  // level 3
        };
        // Music entry label while settings[1] is 1, and while it is 0.
        musicOnLabel = new String[] {"\u97f3\u4e50\uff1a\u5f00"};      // music: on
        musicOffLabel = new String[] {"\u97f3\u4e50\uff1a\u5173"};        // music: off

        // Per chapter, per dialog-1 page: 2 keeps the actors drawn during that dialog. Only
        // page 0 is ever read (the page counter stays 0); the other columns are a margin.
        stageTable = new byte[][] {{2, 2, 2, 2}, {2, 2, 2, 2}, {2, 2, 2, 2}};

        // Background tile maps, 11 tiles a row and 150 rows a chapter, read bottom-up by
        // buildFrame: frame f reads rows 148 - f to 150 - f. The run loop builds frame
        // chapter + 15 + 3 * (roundTimer / 48), so 150 rows cover roundTimer up to 2111; a chapter
        // needs at most 1570 when its bosses spawn (2020 even if none did). Tiles 0 and 1
        // alternate in diagonal stripes so that the scroll shows.
        levelData = new byte[3][11 * 150];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 11 * 150; i++) {
                levelData[c][i] = (byte) ((i / 11 + i % 11) % 4 == 0 ? 1 : 0);
            }
        }

        // The seven ship frames in the strips images[1..3] (168 x 25), tilt -3..3 left to
        // right: x of each frame in the strip and its width.
        shipFrameX = new int[] {0, 24, 48, 72, 96, 120, 144};
        shipFrameWidths = new int[] {24, 24, 24, 24, 24, 24, 24};
    }

    /*
     * Runs a full-screen MIDP shooter on one canvas: the constructor loads interface images and six
     * 176x48 off-screen buffers, and startGameLoop starts a single thread that executes run(). run()
     * dispatches on gameState: 2000 is a short splash, 0 loads assets, 1 and 2 lead into the menu, 3
     * is play, 4 is the end-of-level tally, and 6 to 15 only repaint or wait. Each play frame handles
     * input, bullets, spawning from the level tables, the boss loop in updateBoss and collisions, then
     * repaints and sleeps 80 ms. Nearly all state sits in public fields that the loop, the key
     * handling and the painting code share. hideNotify and pauseGame save gameState in savedState and
     * clear showing; showNotify and startGameLoop restore it only while showing is false.
     */
    /*
     * Is Runnable so that run() can serve as the game thread. The PlayerListener callback is empty, so
     * player events are received but ignored.
     */

    public boolean exiting = false;

    public GameCanvas(Midlet midlet) {
        /* 设置游戏全屏 */
        setFullScreenMode(true);
        try {
            // Loads all 15 interface images, then drops most of them at once to save memory. Only
            // indices 0, 2, 4, 5, 7, 9 and 13 stay, and run() later clears index 2 as well.
            loadImages("/ui_image.dat", uiImages, 0, 15);
            // 内存優化
            // memory optimization
            uiImages[1] = null;
            uiImages[3] = null;
            uiImages[6] = null;
            uiImages[8] = null;
            uiImages[10] = null;
            uiImages[11] = null;
            uiImages[12] = null;
            uiImages[14] = null;

            this.midlet = midlet;
            // Creates six 176x48 mutable images, each kept with its own Graphics so it can be
            // drawn into off screen.
            for (int i = 0; i < 6; i++) {
                bannerImages[i] = Image.createImage(WIDTH, 48);
                bufferGraphics[i] = bannerImages[i].getGraphics();
            }
            createSprites();
            loadMusic(0);
        } catch (Exception localException) {
        }
    }

    public final void playerUpdate(Player musicPlayer, String event, Object eventData) {
    }

    // 在第一个空闲槽位上按关卡数据生成敌机
    // Spawn the next enemy of the level data into the first free slot
    public final void spawnEnemy() throws Exception {
        // Looks for the first of the 24 slots whose alive flag is false. scanIndex is left
        // holding that index, because spawnSprite writes through it. If every slot is alive, the
        // loop ends at 24 and nothing is spawned.
        scanIndex = 0;
        while (scanIndex < 24) {
            if (!enemies[scanIndex].active) {
                // The type is written before the switch, so even a type with no matching case
                // overwrites the slot's type without calling spawnSprite.
                enemies[scanIndex].kind = moveData[levelRow][3];
                switch (enemies[scanIndex].kind) {
                    case 0:
                        spawnSprite(6, 7, 1, 3, 0, 1500);
                        break;
                    case 1:
                        spawnSprite(8, 10, 1, 3, 0, 1850);
                        break;
                    case 2:
                    case 7:
                        spawnSprite(8, 9, 1, 3, 0, 2200);
                        break;
                    case 3:
                    case 8:
                        spawnSprite(12, 6, 5, 3, 2, 2430);
                        break;
                    case 4:
                        spawnSprite(10, 5, 6, 3, 3, 2740);
                        break;
                    case 5:
                        // Types 5, 15 and 26 set midBossActive, and types 6, 18 and 27 set finalBossActive.
                        // updateBoss uses these flags to keep replaying part of the spawn table.
                        // bossIndex records which slot holds the big enemy.
                        spawnSprite(16, 15, 2, 120, 0, 24000);
                        enemies[scanIndex].bossPart = true;
                        midBossActive = true;
                        bossIndex = scanIndex;
                        break;
                    case 6:
                        spawnSprite(15, 20, 3, 180, 5, 50000);
                        enemies[scanIndex].bossPart = true;
                        finalBossActive = true;
                        bossIndex = scanIndex;
                        break;
                    case 10:
                        spawnSprite(5, 17, 6, 3, 0, 2000);
                        break;
                    case 11:
                        spawnSprite(7, 27, 2, 5, 0, 2350);
                        break;
                    case 12:
                        spawnSprite(12, 27, 2, 7, 0, 2700);
                        enemies[scanIndex].variant = 0;
                        break;
                    case 13:
                    case 14:
                    case 25:
                        spawnSprite(11, 8, 5, 3, 4, 1930);
                        break;
                    case 15:
                        spawnSprite(7, 45, 2, 240, 0, 29000);
                        enemies[scanIndex].bossPart = true;
                        bossIndex = scanIndex;
                        midBossActive = true;
                        if (!gameLost)
                            return;
                    case 16:
                        spawnSprite(7, 7, 2, 10000, 0, 5000);
                        enemies[scanIndex].bossPart = true;
                        break;
                    case 17:
                        spawnSprite(6, 6, 2, 10000, 0, 7000);
                        enemies[scanIndex].bossPart = true;
                        break;
                    case 18:
                        spawnSprite(8, 75, 2, 240, 0, 60000);
                        enemies[scanIndex].bossPart = true;
                        bossIndex = scanIndex;
                        finalBossActive = true;
                        break;
                    case 19:
                        spawnSprite(8, 8, 2, 10000, 0, 20000);
                        enemies[scanIndex].bossPart = true;
                        enemies[scanIndex].timer = 0;
                        break;
                    case 20:
                        spawnSprite(5, 5, 0, 4, 0, 3000);
                        break;
                    case 21:
                        spawnSprite(8, 9, 2, 8, 0, 3350);
                        break;
                    case 22:
                        spawnSprite(8, 9, 2, 10, 0, 3700);
                        break;
                    case 23:
                    case 51:
                        spawnSprite(10, 5, 5, 4, 6, 3930);
                        enemies[scanIndex].variant = 0;
                        break;
                    case 24:
                        spawnSprite(8, 8, 5, 5, 6, 3240);
                        enemies[scanIndex].variant = 0;
                        break;
                    case 26:
                        spawnSprite(23, 31, 3, 300, 6, 34000);
                        enemies[scanIndex].bossPart = true;
                        bossIndex = scanIndex;
                        scatterIndex = 0;
                        midBossActive = true;
                        if (!gameLost)
                            return;
                    case 27:
                        spawnSprite(30, 30, 3, 720, 0, 75000);
                        enemies[scanIndex].bossPart = true;
                        bossIndex = scanIndex;
                        finalBossActive = true;
                        break;
                    case 28:
                        spawnSprite(6, 6, 0, 110, 0, 10000);
                        enemies[scanIndex].bossPart = true;
                        break;
                    default:
                        break;
                }
                // Returns after filling one slot, so each call spawns at most one enemy. The
                // caller loops when several rows share a tick.
                return;
            }
            scanIndex++;
        }
    }

    /**
     * spawnSprite uses this to decide which enemies get extra hp from player.rank from chapter 3
     * on: only kinds 0 and 1 qualify. Examples: 51 gives 1, 12 gives 2, 26 gives 3, and 5 gives 0.
     */
    public final int getEnemyCategory(int type) throws Exception {
        // 3: boss types, 2: other types 10-28, 1: types 0 and 51, 0: all others
        if (type < 10 || type > 28) {
            if (type == 0 || type == 51) {
                return 1;
            }
            return 0;
        }
        if (type == 15 || type == 18 || type == 26 || type == 27) {
            return 3;
        }
        return 2;
    }

    /**
     * Returns true for exactly the set of types that spawnEnemy gives a nonzero attack argument:
     * 3, 4, 6, 8, 13, 14, 23, 24, 25, 26 and 51.
     */
    public final boolean isContactType(int type) throws Exception {
        switch (type) {
            case 3:
            case 4:
            case 6:
            case 8:
            case 13:
            case 14:
            case 23:
            case 24:
            case 25:
            case 26:
            case 51: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    // 生成敌机
    // Spawn an enemy
    public final void spawnSprite(final int halfWidth, final int halfHeight, final int speed, final int hp, final int attackType, final int score) throws Exception {
        // Places the enemy at 88 plus the row's x offset, where 88 is the centre column the player
        // is steered back to. Score is stored in hundreds with integer division, so 1850 becomes
        // 18. The row index is kept as rank.
        enemies[scanIndex].setPosition(moveData[levelRow][0] + 88, moveData[levelRow][1]);
        enemies[scanIndex].item = moveData[levelRow][4];
        enemies[scanIndex].type = levelRow;
        enemies[scanIndex].halfWidth = halfWidth;
        enemies[scanIndex].halfHeight = halfHeight;
        enemies[scanIndex].speed = speed;
        enemies[scanIndex].attackType = attackType;
        enemies[scanIndex].score = score / 100;
        // Hp is always doubled first. Every multiply happens before its divide, so fractions are
        // not lost too early.
        final int baseHp = hp * 2;

        // 难度与玩家等级决定敌机血量
        if (this.settings[2] == 0) {
            // When settings[2] is 0, only kinds 0 and 1 in chapter 3 or later scale with
            // player.rank: x1 below rank 3, x1.5 below rank 6, x2 otherwise. When settings[2] is
            // nonzero, everything starts at x1.5, and chapter 3+ kinds 0 and 1 go to x2.25 and
            // then x3. Example: type 1 (hp 3, base 6) at rank 4 with settings[2] nonzero gets
            // 6*9/4 = 13.
            if (this.chapter >= 3 && this.getEnemyCategory(enemies[scanIndex].kind) <= 1) {
                if (this.player.type < 3) {
                    enemies[scanIndex].hp = baseHp;
                } else if (this.player.type < 6) {
                    enemies[scanIndex].hp = baseHp * 3 / 2;
                } else {
                    enemies[scanIndex].hp = baseHp * 2;
                }
            } else {
                enemies[scanIndex].hp = baseHp;
            }
        } else if (this.chapter >= 3 && this.getEnemyCategory(enemies[scanIndex].kind) <= 1) {
            if (this.player.type < 3) {
                enemies[scanIndex].hp = baseHp * 3 / 2;
            } else if (this.player.type < 6) {
                enemies[scanIndex].hp = baseHp * 9 / 4;
            } else {
                enemies[scanIndex].hp = baseHp * 3;
            }
        } else {
            enemies[scanIndex].hp = baseHp * 3 / 2;
        }
    }

    // 每次只向目标移动一个方向
    // Moves the player one step towards the target, one axis per call
    public final void steerTowards(int targetX, int targetY) throws Exception {
        // Moves 3 px on one axis per call, finishing y before touching x. Because of the ±2 dead
        // zone it settles without bouncing. Example: y 170 toward 157 steps through 167, 164, 161
        // and 158, then stops, since 158 is neither >= 160 nor <= 154, and x starts moving on the
        // next call.
        if (this.player.posY >= targetY + 3) {
            this.player.posY -= 3;
        } else if (this.player.posY <= targetY - 3) {
            this.player.posY += 3;
        } else if (this.player.posX >= targetX + 3) {
            this.player.posX -= 3;
        } else if (this.player.posX <= targetX - 3) {
            this.player.posX += 3;
        }
    }

    // 求两点距离
    public final int absDiff(final int a, final int b) throws Exception {
        // Returns |a - b| using only subtraction, so (3, 10) and (10, 3) both give 7.
        if (a >= b) {
            return a - b;
        }
        return b - a;
    }

    /**
     * Sets gameState to 1 and repaints before the slow image reads. scanIndex is reused here
     * as a progress value: 0 at the start and 120 once all three parts are read.
     */
    private final void loadAssets() throws Exception {
        try {
            scanIndex = 0;
            // 内存优化
            System.gc();
            this.sleepFor(50);
            this.gameState = 1;

            // 将缓存中的游戏画面数据在屏幕显示出来
            this.repaint();

            // 第一部分
            loadImages("/part00.dat", images, 0, 61);
            // 释放用不到的图片
            images[60] = null;
            // Garbage collection runs between parts, after images[60] is dropped, so the next read
            // has memory to work with.
            System.gc();
            // 第二部分
            loadImages("/part01.dat", images, 61, 39);
            System.gc();
            // 第三部分
            loadImages("/part1.dat", images, 100, 16);
            scanIndex = 120; // 载入进度
            // 将缓存中的游戏画面数据在屏幕显示出来
            this.repaint();
            System.gc();
            this.sleepFor(10);
        } catch (Exception ex) {
        } finally {
            // 释放InputStream所占用的资源
            // Release the resources occupied by InputStream
            try {
                // Runs whether loading succeeded or not, closing resourceStream if it has been
                // set.
                if (this.resourceStream != null) {
                    this.resourceStream.close();
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Does nothing unless pauseGame ran first. In state 2, the first restore marks the intro as
     * shown and puts the cursor on 1. In state 3, an unpaused game either clears the dialog pause
     * or raises the pause menu, with the cursor on 1 if input is locked and 0 otherwise.
     */
    public final void showNotify() {
        if (this.showing) {
            return;
        }
        this.gameState = this.savedState;
        switch (this.gameState) {
            case 2:
                if (this.introShown == false) {
                    this.introShown = true;
                    menuCursor = 1;
                }
                break;
            case 3:
                if (this.menuOpen == false) {
                    if (this.inDialog) {
                        this.paused = false;
                        this.menuOpen = false;
                    } else {
                        this.menuOpen = true;
                    }
                    if (gameLost) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 0;
                    }
                }
                break;
        }
        // Marks the canvas as shown, so a later showNotify or startGameLoop without a pause in
        // between does not restore savedState again.
        this.showing = true;
    }

    /**
     * Does nothing while gameState is 1. In state 0 it sets awaitingKey, which makes every pass of
     * run() skip its state handling. A dialog in play is flagged as paused before pauseGame saves
     * the state.
     */
    public final void hideNotify() {
        if (this.gameState == 1) {
            return;
        }
        if (this.gameState == 0) {
            this.awaitingKey = true;
        }

        if (gameState == 3 && inDialog) {
            paused = true;
        }
        try {
            this.pauseGame();
        } catch (Exception ex) {
        }
    }

    /*
     * 启动
     * Start
     */
    public final void startGameLoop() throws Exception {
        // Applies the same state restore as showNotify, but without the dialog case: in state 3 it
        // always raises the pause menu.
        if (!this.showing) // 第二次进入
        {
            this.gameState = this.savedState;
            switch (this.gameState) {
                case 2:
                    if (this.introShown == false) {
                        this.introShown = true;
                        menuCursor = 1;
                    }
                    break;
                case 3:
                    if (this.menuOpen == false) {
                        this.menuOpen = true;
                        if (gameLost) {
                            menuCursor = 1;
                        } else {
                            menuCursor = 0;
                        }
                    }
                    break;
            }
        }

        // Only the first call creates the thread, so calling this again on a later show never
        // starts a second loop.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
            this.setStatus(" ", " ");
        }
        this.showing = true;
    }

    /*
     * 暂停
     * Pause
     */
    public final void pauseGame() throws Exception {
        // Acts only while shown, so savedState is not overwritten by a second hide. All held
        // movement keys are cleared so the ship does not drift after resume. fireReleased is set
        // so the next play frame runs the fire-release step, which starts a barrage if a full
        // charge was pending.
        if (this.showing) {
            this.stopMusic(); // 暂停播放背景音乐
            savedState = gameState;
            // 记录游戏已隐藏，并松开所有按键
            this.showing = false;
            this.keyTwoHeld = false;
            leftHeld = false;
            fireHeld = false;
            this.fireReleased = true;
            this.rightHeld = false;
            this.keyEightHeld = false;
            this.stopMusic(); // 暂停播放背景音乐
        }
    }

    public final void run() {
        try {
            payContinueImage = Image.createImage("/rmb.png");
            payStartImage = Image.createImage("/rmbstart.png");
            digitsImage = Image.createImage("/number.png");

            while (true) {
                // While awaitingKey is set, every pass sleeps and goes back to the top of the loop.
                if (this.awaitingKey) {
                    this.sleepFor(100);
                    continue;
                }
                switch (this.gameState) {
                    case 0:
                        // 绘制游戏画面
                        this.repaint();
                        // Forces the current screen to be drawn before the blocking load in
                        // loadAssets begins.
                        this.serviceRepaints();
                        // 载入游戏资源
                        loadAssets();
                        // After loading, slot 1 is read and startStage sets initial values. Then
                        // gameState 1 hands over to the menu states.
                        this.loadSlot(1);
                        // 游戏初始值设定
                        this.startStage();
                        this.gameState = 1;
                        this.updateSoftKeys();
                        continue;
                    case 1:
                        // Frees interface image 2 before the menu is entered.
                        this.uiImages[2] = null;
                        this.gameState = 2;
                        this.repaint();
                        serviceRepaints();
                        continue;
                    case 2:
                        exiting = false;
                        this.uiImages[2] = null;
                        // Moves the player to y 300, beyond the 208 bound used for maxPlayerY. The
                        // menu then falls through to the shared play code below.
                        player.posY = 300;
                        if (this.introShown == true) {
                            this.stopMusic(); // 暂停播放背景音乐
                        } else {
                            playMusic(0, 0);
                        }
                        // While levelSelectOpen is set, the menu only repaints every 80 ms and skips the
                        // shared play code.
                        if (this.levelSelectOpen) {
                            this.repaint();
                            this.sleepFor(80);
                            continue;
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        // Only the first pass does the tally. updateBoss sets levelTick to -1, and
                        // the same play frame increments it to 0 before state 4 runs.
                        if (levelTick == 0) {
                            // 结算
                            hitRate = killCount * 100 / spawnedEnemies;
                            hitRateBonus = hitRate * 100 * chapter;
                            hpBonus = (player.hp + 1) * 200 * chapter;
                            scoreBase = player.score;

                            player.score = scoreBase + hitRateBonus + hpBonus;
                            currentMusic = -1;

                            // Caps the score at seven digits.
                            if (player.score > 9999999) {
                                player.score = 9999999;
                            }
                            // Starting at 7 means the banner counter first advances on the second
                            // pass.
                            frameCounter = 7;
                            // chapter is raised only for the saveSlot call, so the stored slot is
                            // chapter + 2 when settings[2] is 0 and chapter + 5 otherwise. It is
                            // lowered again straight after.
                            if (chapter != 3) {
                                chapter = chapter + 1;
                                if (settings[2] == 0) {
                                    saveSlot(chapter + 1);
                                } else {
                                    saveSlot(chapter + 4);
                                }
                                chapter = chapter - 1;
                            } else {// 最后一关 Last level
                                // After the last chapter, chapter stays at 4, gameCompleted routes
                                // the tally to the ending text, and slot 1 is saved after the high
                                // score table is updated.
                                chapter += 1;
                                gameCompleted = true;
                                insertHighScore(); // 记录游戏分数
                                saveSlot(1);
                            }
                        }

                        if (menuOpen) {
                            this.repaint();
                            this.sleepFor(100);
                            continue;
                        }

                        // Once tallyStep exceeds 10, either the ending dialog opens (dialogState
                        // 2, with text wrapped into the 10,123 156x40 box) or the next level
                        // starts. If it is still 10 or below, it is forced to 11 and lastKey is
                        // moved off -21, so this block does not run again on later passes.
                        if (lastKey == -21) {
                            if (tallyStep > 10) {
                                if (gameCompleted) {
                                    lastKey = 100;
                                    gameState = 3;
                                    inDialog = true;
                                    dialogState = 2;
                                    // 对话
                                    infoLines = setupTextBox(10, 123, 156, 40,
                                            "\u5929\u8fb9\u4e0e\u6d77\u9762\u8fde\u6210\u4e00\u7ebf\uff0c\u88ab\u5915\u9633\u7167\u5c04\u7684\u4e00\u7247\u8840\u7ea2\uff0c\u957f\u7a7a\u4e2d\u5212\u51fa\u4e00\u9053\u9053\u70df\u96fe\uff0c\u4e00\u67b6\u4e00\u67b6\u95ea\u4eae\u7684\u6218\u673a\u5ffd\u95ea\u800c\u8fc7\uff0c\u65b0\u7684\u4efb\u52a1\u6b63\u7b49\u5f85\u7740\u8fd9\u4e9b\u7a7a\u4e2d\u6597\u58eb\u53bb\u5b8c\u6210\u3002",
                                            infoLines);
                                    // Starts the ending text scroll at minus textBoxRows.
                                    textTopLine = -textBoxRows;
                                } else {
                                    startStage();
                                    gameState = 3;
                                    // levelTick is set to -1 because the increment below this
                                    // block raises it to 0 before play resumes. That is the value
                                    // the chapter-start checks test for.
                                    levelTick = -1;
                                    this.sleepFor(100);
                                    if (this.chapter == 2) {
                                        this.playMusic(2, 0);
                                    } else
                                        this.playMusic(1, 0);
                                }
                            } else {
                                stopMusic();
                                this.sleepFor(100);
                                tallyStep = 11;
                                lastKey = 100;
                            }
                        }

                        // tallyStep advances every 8 passes, or after 3 passes when statsKeyPressed is
                        // set. The flag is consumed each time it counts.
                        if ((statsKeyPressed && frameCounter > 2) || frameCounter > 7) {
                            tallyStep++;
                            statsKeyPressed = false;
                            frameCounter = 0;
                        }

                        frameCounter++;
                        levelTick++;

                        this.repaint();
                        this.sleepFor(100);
                        continue;
                    case 6:
                    case 7:
                    case 8:
                        this.repaint();
                        this.sleepFor(100);
                        continue;
                    // State 9 only waits, without repainting.
                    case 9:
                        this.sleepFor(150);
                        continue;
                    // State 15 repaints as fast as possible, with no sleep.
                    case 15:
                        this.repaint();
                        this.serviceRepaints();
                        continue;
                    case 2000:
                        // Splash timing: 50 passes of about 5 ms, then state 0 begins loading.
                        if (resultTicks < 50) {
                            resultTicks++;
                            sleepFor(5);
                            repaint();
                            serviceRepaints();
                            continue;
                        }
                        gameState = 0;
                        continue;
                    default:
                        this.sleepFor(100);
                        this.repaint();
                        continue;
                }
                exiting = false;

                // Below this point only states 2 and 3 run. While the pause menu is up, the music
                // stays stopped and nothing advances.
                if (menuOpen) {
                    stopMusic();
                    this.repaint();
                    this.sleepFor(100);
                    continue;
                }

                if (continueOffered) {
                    // 倒计时
                    this.continueCountdown = (9L - (System.currentTimeMillis() - startTime) / 1000L);
                    // Example: 4 seconds after startTime the count reads 5. When it reaches zero or
                    // below, the ending dialog switches to state 15 and starts a new game; otherwise
                    // the pause menu opens with the cursor set from gameLost.
                    if (continueCountdown <= 0) {
                        if (continueOffered) {
                            gameLost = true;
                            continueOffered = false;
                            softKeyPresses = 1;
                        }

                        if (inDialog && dialogState == 2) {
                            menuOpen = false;
                            loadProgress = 0;
                            gameState = 15;
                            this.repaint();
                            serviceRepaints();
                            returnToMainMenu();
                        } else {
                            stopMusic();
                            menuOpen = true;
                            updateSoftKeys();
                            if (gameLost) {
                                menuCursor = 1;
                            } else
                                menuCursor = 0;
                        }
                    }
                    updateSoftKeys();
                    this.repaint();
                    this.serviceRepaints();
                    continue;
                }

                // Starts the chosen level from the menu. The slot is choiceIndex + 1 when
                // settings[2] is 0 and choiceIndex + 4 otherwise, and chapter is set to
                // choiceIndex - 1. startedFromLevelSelect is set so that the chapter-1 intro dialog is skipped.
                // Chapter 2 gets music track 2 and every other chapter gets track 1.
                if (levelStartPending) {
                    resetPlayer();
                    if (settings[2] == 0) {
                        this.loadSlot(choiceIndex + 1);
                    } else {
                        this.loadSlot(choiceIndex + 4);
                    }
                    chapter = choiceIndex - 1;
                    startStage();
                    player.posY = 157;
                    startedFromLevelSelect = true;
                    levelStartPending = false;
                    if (chapter == 2) {
                        playMusic(2, 0);
                    } else
                        playMusic(1, 0);
                }

                // Restarts the current chapter after a game over and opens the intro dialog
                // (dialogState 0), which restarts the music and puts the player at y 157.
                if (newGamePending) {
                    resetPlayer();
                    startStage();
                    menuOpen = false;
                    player.posY = 157;
                    inDialog = true;
                    dialogState = 0;
                    newGamePending = false;
                    if (chapter == 2) {
                        playMusic(2, 0);
                    } else
                        playMusic(1, 0);
                }

                // 释放火力 Release firepower
                if (fireReleased) {
                    // Releasing fire with a full charge, where barrageReady was set in
                    // updatePlayerInput, starts a barrage with timers reset. This happens only if
                    // the player is not dying.
                    fireReleased = false;
                    if (barrageReady && !player.exploding) {
                        barrageReady = false;
                        barrageActive = true;
                        barrageTimer = 0;
                        blinkTimer = 0;
                    }
                }
                // Runs on the first play frame of chapter 1: it opens the intro dialog unless the
                // level was started from the menu. Incrementing levelTick makes it run only once.
                if (chapter == 1 && levelTick == 0 && gameState != 2) {
                    if (!startedFromLevelSelect) {
                        inDialog = true;
                        dialogState = 0;
                    }
                    levelTick++;
                    startedFromLevelSelect = false;
                }
                // At a fixed tick per chapter, dialog state 1 opens once; the increment stops it
                // from opening again on the next frame.
                if ((chapter == 1 && levelTick == 1629) || (chapter == 2 && levelTick == 1630)
                        || (chapter == 3 && levelTick == 1891)) {
                    dialogPage = 0;
                    inDialog = true;
                    dialogState = 1;
                    dialogPageDelay = 0;
                    levelTick++;
                }

                if (!inDialog) {
                    // Every 48 counted frames, a frame number is built from the chapter and the
                    // elapsed blocks. Example: chapter 1 at roundTimer 96 gives 1 + 15 + 2*3 = 22.
                    // roundTimer advances only in updateBoss's non-boss branch.
                    if (roundTimer % 48 == 0 && roundTimer != 0) {
                        bgScrollY = 0;
                        buildFrame(chapter + 15 + roundTimer / 48 * 3);
                    }

                    // At each chapter's closing tick, a dead player gets the menu. A living one
                    // enters steeringToCenter, which levels the tilt, cancels any charge and steers back
                    // to the centre at 88,157.
                    if ((chapter == 1 && levelTick == 1530) || (chapter == 2 && levelTick == 1485)
                            || (chapter == 3 && levelTick == 1776)) {
                        if (!player.active) {
                            menuOpen = true;
                            menuCursor = 1;
                        } else {
                            steeringToCenter = true;
                            barrageReady = false;
                            blinkTimer = 0;
                        }
                    }

                    if (steeringToCenter) {
                        if (player.tilt > 0) {
                            player.tilt--;
                        }
                        if (player.tilt < 0) {
                            player.tilt++;
                        }
                        chargeLevel = 0;
                        steerTowards(88, 157);
                    } else if (flyingOut) {
                        chargeLevel = 0;
                        player.posY -= 10;
                    } else {
                        updatePlayerInput();
                        spawnBullets();
                    }
                    moveBullets();
                    animateEnemies();
                    // 按时间表生成敌机
                    if (!stageCleared) {
                        // Spawns every schedule row whose tick equals levelTick, so several
                        // enemies can appear on the same frame. spawnedEnemies counts them and
                        // later serves as the divisor for hitRate.
                        while (this.spawnTicks[this.chapter - 1][this.levelRow] == this.levelTick) {
                            spawnedEnemies++;
                            this.spawnEnemy();
                            levelRow++;
                        }
                    }

                    updateEnemyBullets();
                    updateDrops();

                    if (barrageActive) {
                        applyBarrageHits();
                        barrageTimer++;
                    }

                    if (columnGrowing) {
                        checkHitsFromBelow();
                        columnLength++;
                        // After 50 frames the explosion phase hands over to columnRising. The
                        // player's position is saved as baseX and baseY for it, and fireCooldown is
                        // set to -4.
                        if (columnLength > 50) {
                            baseX = player.posX;
                            baseY = player.posY;
                            columnGrowing = false;
                            columnRising = true;
                            columnLength = 0;
                            fireCooldown = -4;
                        }
                    }

                    if (columnRising) {
                        checkTopHits();
                        columnLength++;
                        if (columnLength > 24) {
                            columnRising = false;
                            columnLength = 0;
                        }
                    }

                    if (overlayShown) {
                        checkHitsAround();
                        waveStep++;
                    }

                    checkBulletHits();
                    // Cleared before every updateBoss call. Only the non-boss branch sets it back
                    // to true, so it reflects the current frame alone.
                    bgScrolling = false;
                    updateBoss();

                    checkPlayerCollisions();
                    clearFinishedDeaths();
                    collectDrops();

                    levelTick++;
                    fireCooldown++;
                    itemCycleTicks++;
                    inputTimer++;
                } else if (dialogState == 1) {
                    // The fade counter advances every 4 passes, or every 31 passes while lastKey is
                    // -100. The dialog closes in the same pass, so this branch runs for a single
                    // frame each time.
                    dialogPageDelay++;
                    if ((lastKey != -100 || dialogPageDelay > 30) && dialogPageDelay > 3) {
                        dialogPage++;
                        dialogPageDelay = 0;
                    }
                    steeringToCenter = false;
                    inDialog = false;
                } else if (dialogState == 0) { // 回到游戏
                    // Closing the intro dialog restarts the chapter's music and puts the player
                    // back at y 157.
                    if (this.chapter == 2) {
                        this.playMusic(2, 0);
                    } else
                        playMusic(1, 0);
                    idleCount++;
                    player.posY = 157;
                    inDialog = false;
                } else if (this.dialogState == 2) {
                    idleCount++;
                    // Scrolls the ending text. When scrollText returns false, the game
                    // resets and returns to the menu (state 2) with the cursor on 1 and levelTick
                    // set to 2.
                    if (!scrollText()) {
                        this.stopMusic();
                        resetPlayer();
                        startStage();
                        gameState = 2;
                        if (introShown) {
                            this.stopMusic(); // 暂停播放背景音乐
                        } else {
                            playMusic(0, 0);
                        }
                        menuCursor = 1;
                        this.menuOpen = false;
                        inDialog = false;
                        levelTick = 2;
                    }
                }

                // Every pass of states 2 and 3 ends here, giving about 80 ms per frame plus the
                // time spent updating.
                this.repaint();
                this.sleepFor(80);
            }
        } catch (Exception e) {
            // Any exception thrown inside the loop ends it and the game thread with it.
            e.printStackTrace();
        }
    }

    /*
     * 为节省空间自定义休眠函数
     * Custom Sleep Function for saving space
     */
    public final void sleepFor(final int millis) throws Exception {
        // Wraps Thread.sleep so that an interruption only shortens the wait.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public final void setStatus(final String leftSoftLabel, final String rightSoftLabel) throws Exception {
        // startGameLoop sets both lines to a single space.
        this.leftSoftLabel = leftSoftLabel;
        this.rightSoftLabel = rightSoftLabel;
    }

    // 处理 boss 出场循环和关卡结束
    // Loops the boss section of the level and handles the end of the level
    private final void updateBoss() throws Exception {
        // Chapter 1's boss entry animates for 41 frames while bossReachActive is set. With either boss
        // flag up, the spawn clock keeps looping back through the arrays above.
        if (midBossActive) {
            if (chapter == 1 && bossReachActive) {
                checkBossReachHit();
                attackStage++;
                if (attackStage > 40) {
                    bossReachActive = false;
                    attackStage = 0;
                }
            }
            if (levelTick > stageEndTicks[chapter - 1]) {
                levelTick = stageResetTicks[chapter - 1];
                levelRow = stageResetRow[chapter - 1];
            }
        } else if (finalBossActive) {
            if (levelTick > bossEndTicks[chapter - 1]) {
                levelTick = bossResetTicks[chapter - 1];
                levelRow = bossResetRow[chapter - 1];
            }
        } else {
            // Without a boss, the frame counts toward roundTimer and bgScrollY and marks
            // bgScrolling. In boss mode, frames 151 to 175 set flyingOut, and frame 176 ends the level:
            // levelTick -1, tallyStep 0, lastKey -100, state 4 and music track 4.
            if (!stageCleared) {
                roundTimer++;
                bgScrollY++;
                bgScrolling = true;
                return;
            }
            clearFrames++;
            if (clearFrames > 150) {
                flyingOut = true;
            }
            if (clearFrames > 175) {
                flyingOut = false;
                levelTick = -1;
                tallyStep = 0;
                lastKey = -100;
                gameState = 4;
                playMusic(4, 0);
            }
        }
    }

    private final void updatePlayerInput() throws Exception {
        // With neither side key held, tilt moves one step back toward 0 each frame.
        if (!this.leftHeld && !this.rightHeld) {
            if (this.player.tilt > 0) {
                this.player.tilt--;
            }
            if (this.player.tilt < 0) {
                this.player.tilt++;
            }
        }
        if (this.player.active && !this.player.exploding) {
            // Advances pendingSlot to the next slot, wrapping at itemCount, once more than 4 frames
            // have passed and the next item is nonzero. The itemCount check avoids a modulus by zero.
            if (this.nextItemHeld && this.itemCount != 0 && this.itemCycleTicks > 4
                    && this.items[(this.pendingSlot + 1) % this.itemCount] != 0) {
                this.pendingSlot = (this.pendingSlot + 1) % this.itemCount;
                this.itemCycleTicks = 0;
            }
            if (this.useItemHeld) {
                this.useStockedItem();
            }
            // Bounds are tested before the 6 px move, so y can pass 28 or maxPlayerY by up to 5
            // px. Example: y 30 moves up to 24. maxPlayerY is 208 minus the small font's height
            // minus 3.
            if (this.keyTwoHeld && this.player.posY > 28) {
                this.player.posY -= 6;
            }
            if (this.keyEightHeld && this.player.posY < this.maxPlayerY) {
                this.player.posY += 6;
            }
            // Each side key moves x by 6 px within 8 to 168 and leans tilt one step, up to ±3.
            if (this.rightHeld) {
                if (this.player.tilt < 3) {
                    this.player.tilt++;
                }
                if (this.player.posX < 168) {
                    this.player.posX += 6;
                }
            }
            if (this.leftHeld) {
                if (this.player.tilt > -3) {
                    this.player.tilt--;
                }
                if (this.player.posX > 8) {
                    this.player.posX -= 6;
                }
            }
            // 按住开火键蓄力
            if (this.fireHeld) {
                // Charging is blocked while any special attack is active. The first held frame
                // arms chargeArmed at 0, the next 17 frames count chargeLevel up to 17, and the 19th
                // sets barrageReady. The charge is spent when fire is released.
                if (this.barrageActive || this.columnGrowing || this.columnRising || this.overlayShown) {
                    this.chargeLevel = 0;
                } else if (!this.chargeArmed) {
                    this.chargeLevel = 0;
                    this.chargeArmed = true;
                } else if (this.chargeLevel < 17) {
                    this.chargeLevel++;
                } else {
                    this.barrageReady = true;
                }
            }
        }
    }

    /*
     * Runs the per-frame combat rules of a vertical shooter. It fires the player's shots from a pool,
     * moves them, and resolves hits among shots, enemies, enemy bullets and the player. It also
     * handles kills, scoring, boss-clear cleanup, item drops, pickups and the use of stocked items.
     * All state lives in public instance fields, and some of them also serve as shared cursors:
     * enemyIndex, dropIndex, pathStep and cannonIndex. Helpers such as isArmoredEnemy,
     * killCurrentEnemy, spawnDrops, bounceDrop and placeBullet read the cursor rather than take an
     * argument, so a caller must set it before each call. The loops treat playerShots as 48 player shots,
     * enemies as 24 enemies, bullets as 40 enemy bullets, drops as 5 pickups and items as 5 stock
     * slots.
     */


    private static boolean unlock;
    public boolean started = false;

    public short patternId;
    private byte statusCode = 0;


    /**
     * Uses the stocked item at pendingSlot. Code 3 starts an explosion with columnLength 0, code 4
     * shows the overlay from waveStep 0, and code 5 turns on shieldActive. When the effect is refused,
     * the early return keeps the item in stock and leaves inputTimer unchanged.
     */
    private final void useStockedItem() throws Exception { //アイテム
        if (itemCount != 0 && inputTimer > 4) {
            if (items[pendingSlot] == 3) {
                if (barrageActive || columnGrowing || columnRising || overlayShown) return;
                columnLength = 0;
                columnGrowing = true;
            } else if (items[pendingSlot] == 4) {
                if (barrageActive || columnGrowing || columnRising || overlayShown) return;
                waveStep = 0;
                overlayShown = true;
            } else if (items[pendingSlot] == 5) {
                if (shieldActive) return;
                shieldActive = true;
                shieldTimer = 0;
            }

            // The used slot is removed by shifting later items left. For example, with items
            // {3,4,5,0,0}, itemCount 3 and pendingSlot 0, the result is {4,5,0,0,0} with itemCount 2.
            if (itemCount != (pendingSlot + 1)) {
                for (shiftIndex = pendingSlot; shiftIndex < itemCount - 1; shiftIndex++)
                    items[shiftIndex] = items[shiftIndex + 1];
                // The loop exits with shiftIndex at itemCount-1, so this clears the now-duplicated last
                // filled slot.
                items[shiftIndex] = 0;
                itemCount--;
            } else {
                items[pendingSlot] = 0;
                itemCount--;
            }

            // Pulls the cursor back when it points one past the last item. For example, with itemCount
            // 2, using slot 1 leaves itemCount 1 and moves pendingSlot to 0.
            if (pendingSlot == itemCount && pendingSlot != 0) pendingSlot--;

            inputTimer = 0;
        }
    }

    /**
     * Fires one volley into free shot slots. The volley size comes from player.type/3 and gives 1,
     * 3 or 5 shots. Shot strength comes from player.type%3: half-size 2, 4 or 6 with damage 3, 4
     * or 5. For example, type 4 fires 3 shots of half-size 4 and damage 4. Firing is blocked
     * during explosion, boost, barrage or overlay, after the player dies, and during cooldown.
     */
    private final void spawnBullets() throws Exception { //自機攻撃 発射
        if (columnGrowing || fireHeld || barrageActive || overlayShown ||
                player.exploding || fireCooldown <= 2) return;

        for (shotSlots[0] = 0; shotSlots[0] < 48; shotSlots[0]++) {
            if (!playerShots[shotSlots[0]].active) {
                if (gameState == 2) return;
                // Firing restarts the cooldown, and pathStep counts shots placed so far in this
                // volley.
                fireCooldown = pathStep = 0;
                shotSlots[pathStep] = shotSlots[0] + 1;
                while (shotSlots[pathStep] < 48) {
                    if (!playerShots[shotSlots[pathStep]].active) {
                        if (player.type % 3 == 0) placeBullet(2, 2, 3);
                        else if (player.type % 3 == 1) placeBullet(4, 4, 4);
                        else if (player.type % 3 == 2) placeBullet(6, 6, 5);
                        // The next search starts one slot past the one just filled, so each shot
                        // in the volley takes a different slot.
                        shotSlots[(pathStep + 1)] = shotSlots[pathStep] + 1;
                        pathStep++;
                        // Returns as soon as the volley size is reached, so placeBullet never
                        // reads a formation row beyond the table for this type.
                        if (player.type / 3 == 0 && pathStep == 1) return;
                        else if (player.type / 3 == 1 && pathStep == 3) return;
                        else if (player.type / 3 == 2 && pathStep == 5) return;
                    }
                    shotSlots[pathStep]++;
                }
            }
        }
    }

    /**
     * Configures the shot slot at shotSlots[pathStep] with the given half-size and damage. It then
     * positions the shot from row pathStep of the formation table chosen by player.type/3,
     * measured from 13 pixels above the player, and sets its velocity from the same row. For
     * example, row 1 of tripleShot spawns the shot at (posX-6, posY-11) moving (-1,-14). order
     * records the shot's place within the volley.
     */
    private final void placeBullet(int halfWidth, int halfHeight, int damage) throws Exception {
        // 各行: 自機からのX・Yずれ、X・Y移動量
        int[][] singleShot = {{0, 0, 0, -14}};
        int[][] tripleShot = {{0, 0, 0, -14}, {-6, 2, -1, -14}, {6, 2, 1, -14}};
        int[][] fiveShot = {
                {0, 0, 0, -14},
                {-6, 0, -1, -14},
                {6, 0, 1, -14},
                {-12, 0, -3, -14},
                {12, 0, 3, -14}
        };
        playerShots[shotSlots[pathStep]].type = (player.type % 3);
        playerShots[shotSlots[pathStep]].order = pathStep;
        playerShots[shotSlots[pathStep]].halfWidth = halfWidth;
        playerShots[shotSlots[pathStep]].halfHeight = halfHeight;
        playerShots[shotSlots[pathStep]].speed = damage;
        if (player.type / 3 == 0) {
            playerShots[shotSlots[pathStep]].spawn(player.posX + singleShot[pathStep][0], player.posY - 13 + singleShot[pathStep][1]);
            playerShots[shotSlots[pathStep]].dx = singleShot[pathStep][2];
            playerShots[shotSlots[pathStep]].dy = singleShot[pathStep][3];
        } else if (player.type / 3 == 1) {
            playerShots[shotSlots[pathStep]].spawn(player.posX + tripleShot[pathStep][0], player.posY - 13 + tripleShot[pathStep][1]);
            playerShots[shotSlots[pathStep]].dx = tripleShot[pathStep][2];
            playerShots[shotSlots[pathStep]].dy = tripleShot[pathStep][3];
        } else if (player.type / 3 == 2) {
            playerShots[shotSlots[pathStep]].spawn(player.posX + fiveShot[pathStep][0], player.posY - 13 + fiveShot[pathStep][1]);
            playerShots[shotSlots[pathStep]].dx = fiveShot[pathStep][2];
            playerShots[shotSlots[pathStep]].dy = fiveShot[pathStep][3];
        }
    }


    private final void moveBullets() throws Exception { //自機攻撃 移動
        // scanIndex serves here only as the loop index over the 48 shot slots.
        for (scanIndex = 0; scanIndex < 48; scanIndex++) {
            if (playerShots[scanIndex].active) {
                // Bounds are checked before moving, so a shot is retired on the frame after it
                // leaves the 2 to 178 by 2 to 228 area, not on the frame it crosses the edge.
                if (playerShots[scanIndex].posY < 2 || playerShots[scanIndex].posX < 2 || playerShots[scanIndex].posX > 178 || playerShots[scanIndex].posY > 228) {
                    playerShots[scanIndex].active = false;
                } else {
                    playerShots[scanIndex].posX += playerShots[scanIndex].dx;
                    playerShots[scanIndex].posY += playerShots[scanIndex].dy;
                }
            }
        }
    }

    private final void animateEnemies() throws Exception {  //敵アニメ
        for (cannonIndex = 0; cannonIndex < 24; cannonIndex++) {
            if (enemies[cannonIndex].active && !enemies[cannonIndex].exploding) {
                // Animation cycles through 16 steps; animateEnemy is then called once for each
                // living enemy while cannonIndex names that enemy.
                enemies[cannonIndex].animCounter = (enemies[cannonIndex].animCounter + 1) % 16;
                animateEnemy();
            }
        }
    }

    /**
     * Checks a tall box above the player: half-width 15, centred 65 pixels above posY with
     * half-height 65, so it spans from posY-130 down to posY. For example, with the player at
     * (90,200), an enemy of half-width 8 at (100,120) is inside, since dx is 10 (at most 23) and
     * dy is 15 (at most 65 plus its half-height). The damage applied is whatever damageDealt
     * already holds.
     */
    private final void applyBarrageHits() throws Exception { //自機上方の縦長範囲にいる敵と弾への攻撃判定
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies[enemyIndex].active && !enemies[enemyIndex].exploding && player.active && !isArmoredEnemy()) {
                if (absDiff(player.posX, enemies[enemyIndex].posX) <= 15 + enemies[enemyIndex].halfWidth && absDiff(player.posY - 65, enemies[enemyIndex].posY) <= 65 + enemies[enemyIndex].halfHeight) {
                    enemies[enemyIndex].hp -= damageDealt;
                    killCurrentEnemy();
                    // The break limits this column to one enemy per call.
                    break;
                }
            }
        }

        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if (bullets[enemyIndex].active && player.active && bullets[enemyIndex].type != 6) {
                if (absDiff(player.posX, bullets[enemyIndex].posX) <= 15 + bullets[enemyIndex].halfWidth && absDiff(player.posY - 65, bullets[enemyIndex].posY) <= 65 + bullets[enemyIndex].halfHeight) {
                    // Bullets of types 4, 5, 7 and 10 stay active and are only flagged dead; all
                    // other types are removed at once.
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else {
                        bullets[enemyIndex].exploding = true;
                    }
                }
            }
        }
    }

    /**
     * Tests the boss's extending attack against the player. Its tip sits 15+frame*6 pixels below
     * the boss at enemies[bossIndex]; for example, frame 10 puts it 75 pixels down. The hit
     * margin widens with the frame: +6, then +8, then +10 with +11 vertically, then +12. A hit
     * costs 4 hp, and hurtPlayer then sets invulnerable, which skips this check on later frames.
     */
    private final void checkBossReachHit() throws Exception { //敵の伸びる攻撃と自機の当たり判定
        if (shieldActive || invulnerable) return;

        attackFrame = attackStage;

        // Stages past 18 cycle among frames 16, 17 and 18 using stage%3: 19 becomes 16, 20 becomes
        // 17 and 21 becomes 18, so the attack stays at full length. A negative stage matches no
        // case and does nothing.
        if (attackFrame > 18 && (attackFrame % 3) == 0) attackFrame = 18;
        if (attackFrame > 18 && (attackFrame % 3) == 1) attackFrame = 16;
        if (attackFrame > 18 && (attackFrame % 3) == 2) attackFrame = 17;

        switch (attackFrame) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (absDiff(player.posX, enemies[bossIndex].posX) <= player.halfWidth + 6 && absDiff(player.posY, enemies[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 6) {
                    player.hp -= 4;
                    hurtPlayer();
                }
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            {
                if (absDiff(player.posX, enemies[bossIndex].posX) <= player.halfWidth + 8 && absDiff(player.posY, enemies[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 8) {
                    player.hp -= 4;
                    hurtPlayer();
                }
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                if (absDiff(player.posX, enemies[bossIndex].posX) <= player.halfWidth + 10 && absDiff(player.posY, enemies[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 11) {
                    player.hp -= 4;
                    hurtPlayer();
                }
                return;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                if (absDiff(player.posX, enemies[bossIndex].posX) <= player.halfWidth + 12 && absDiff(player.posY, enemies[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 12) {
                    player.hp -= 4;
                    hurtPlayer();
                }
                return;

        }
    }


    /**
     * Column attack that grows with columnLength. The box is centred at posY-8-4*columnLength with
     * half-height 4*columnLength, so it reaches from posY-8 up to posY-8-8*columnLength. For
     * example, columnLength 5 covers posY-48 to posY-8, widened by each target's half-height. Every
     * enemy in range takes 2 damage, and every bullet in range is cleared.
     */
    private final void checkHitsFromBelow() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies[enemyIndex].active && !enemies[enemyIndex].exploding && player.active && !isArmoredEnemy()) {
                if (absDiff(player.posX, enemies[enemyIndex].posX) <= 14 + enemies[enemyIndex].halfWidth && absDiff(player.posY - 8 - columnLength * 4, enemies[enemyIndex].posY) <= columnLength * 4 + enemies[enemyIndex].halfHeight) {
                    damageDealt = 2;
                    enemies[enemyIndex].hp -= damageDealt;
                    killCurrentEnemy();
                }
            }
        }

        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if (bullets[enemyIndex].active && player.active) {
                if (absDiff(player.posX, bullets[enemyIndex].posX) <= 14 + bullets[enemyIndex].halfWidth && absDiff(player.posY - 8 - columnLength * 4, bullets[enemyIndex].posY) <= columnLength * 4 + bullets[enemyIndex].halfHeight) {
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else bullets[enemyIndex].exploding = true;
                }
            }
        }
    }

    /**
     * Hits everything within 14 pixels (plus half-width) of baseX whose posY is above the line
     * baseY+halfHeight-8*columnLength. The line climbs as columnLength grows: with baseY 200,
     * columnLength 10 and half-height 8, targets need posY below 128. Enemies take 2 damage each.
     */
    private final void checkTopHits() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies[enemyIndex].active && !enemies[enemyIndex].exploding && player.active && !isArmoredEnemy()) {
                if (absDiff(baseX, enemies[enemyIndex].posX) <= 14 + enemies[enemyIndex].halfWidth && (enemies[enemyIndex].posY) < (baseY + enemies[enemyIndex].halfHeight) - 8 * columnLength) {
                    damageDealt = 2;
                    enemies[enemyIndex].hp -= damageDealt;
                    killCurrentEnemy();
                }
            }
        }


        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if ((bullets[enemyIndex].active) && (player.active)) {
                if (absDiff(baseX, bullets[enemyIndex].posX) <= 14 + bullets[enemyIndex].halfWidth && (bullets[enemyIndex].posY) < (baseY + bullets[enemyIndex].halfHeight) - 8 * columnLength) {
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else bullets[enemyIndex].exploding = true;
                }
            }
        }
    }

    /**
     * Hits every living, non-armoured enemy for 1 damage regardless of position. Bullets are
     * cleared if they lie within 7+half-size of the player on either axis, or if |dx| and |dy|
     * differ by less than the average half-size plus 5. That clears a cross and both diagonals:
     * with half-sizes of 4, the cross is 11 wide and the diagonal band is under 9.
     */
    private final void checkHitsAround() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies[enemyIndex].active && !enemies[enemyIndex].exploding && player.active && !isArmoredEnemy()) {
                damageDealt = 1;
                enemies[enemyIndex].hp -= damageDealt;
                killCurrentEnemy();
            }
        }

        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if (bullets[enemyIndex].active) {
                if (player.active && (absDiff(player.posX, bullets[enemyIndex].posX) < 7 + bullets[enemyIndex].halfWidth || absDiff(player.posY, bullets[enemyIndex].posY) < 7 + bullets[enemyIndex].halfHeight || (absDiff((absDiff(player.posX, bullets[enemyIndex].posX)), (absDiff(player.posY, bullets[enemyIndex].posY))) < (bullets[enemyIndex].halfWidth + bullets[enemyIndex].halfHeight) / 2 + 5))) {
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else bullets[enemyIndex].exploding = true;
                }
            }
        }
    }

    private final void clearFinishedDeaths() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            // Enemies flagged dead stay active while their counter runs, and are only reset once
            // it passes 12.
            if (enemies[enemyIndex].active && enemies[enemyIndex].exploding && enemies[enemyIndex].tick > 12) {
                enemies[enemyIndex].reset();
            }
        }
    }

    /**
     * Each active shot takes on the first overlapping enemy only. The shot is spent, the enemy
     * loses the shot's damage, and the break moves on to the next shot.
     */
    private final void checkBulletHits() throws Exception {
        for (bulletIndex = 0; bulletIndex < 48; bulletIndex++) {
            if (playerShots[bulletIndex].active) {
                for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
                    if (enemies[enemyIndex].active && !enemies[enemyIndex].exploding && player.active && !isArmoredEnemy()) {
                        if (absDiff(playerShots[bulletIndex].posX, enemies[enemyIndex].posX) <= playerShots[bulletIndex].halfWidth + enemies[enemyIndex].halfWidth && absDiff(playerShots[bulletIndex].posY, enemies[enemyIndex].posY) <= playerShots[bulletIndex].halfHeight + enemies[enemyIndex].halfHeight) {
                            playerShots[bulletIndex].active = false;
                            damageDealt = playerShots[bulletIndex].speed;
                            enemies[enemyIndex].hp -= damageDealt;
                            killCurrentEnemy();
                            if (!enemies[enemyIndex].exploding) {
                                enemies[enemyIndex].hitFlash = true;
                                enemies[enemyIndex].hitFrame = 0;
                                // Knockback points from the enemy toward the shot, taking the full
                                // x offset and half the y offset. For example, a shot at (100,150)
                                // and an enemy at (96,160) give hitOffsetX 4 and hitOffsetY -5. Kinds 15
                                // and 18 take the full y offset.
                                enemies[enemyIndex].hitOffsetX = (playerShots[bulletIndex].posX - enemies[enemyIndex].posX);
                                enemies[enemyIndex].hitOffsetY = ((playerShots[bulletIndex].posY - enemies[enemyIndex].posY) / 2);
                                if (enemies[enemyIndex].kind == 15 || enemies[enemyIndex].kind == 18) {
                                    enemies[enemyIndex].hitOffsetY = (playerShots[bulletIndex].posY - enemies[enemyIndex].posY);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the enemyIndex cursor. Kinds 16, 17 and 19 are skipped by every hit check that tests
     * this, including body contact with the player.
     */
    private final boolean isArmoredEnemy() throws Exception {
        if (enemies[enemyIndex].kind == 16 || enemies[enemyIndex].kind == 17 || enemies[enemyIndex].kind == 19) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the enemy at enemyIndex after damage has been applied, and acts only when its hp is
     * 0 or below. Nothing happens once the player is dead, so no score is added after death.
     */
    private final void killCurrentEnemy() throws Exception {
        if (player.exploding) return;

        if (enemies[enemyIndex].hp <= 0) {
            killCount++;
            if (player.active) {
                if (settings[2] == 0) {
                    player.score += enemies[enemyIndex].score;
                } else {
                    // Integer arithmetic: a score of 30 gives 75, and a score of 15 gives 37
                    // because the fraction is dropped.
                    player.score += enemies[enemyIndex].score * 5 / 2;
                }
            }
            enemies[enemyIndex].exploding = true;

            // ボス撃破時は残りの敵と弾をまとめて消す
            if (enemies[enemyIndex].bossPart && enemies[enemyIndex].kind != 28) {
                for (int i = 0; i < 24; i++) {
                    if (enemies[i].active && !enemies[i].exploding) {
                        killCount++;
                        enemies[i].exploding = true;
                    }
                }
                for (int i = 0; i < 40; i++) {
                    if (bullets[i].active) bullets[i].active = false;
                }

                if (enemies[enemyIndex].kind == 5) {
                    midBossActive = false;
                    bossReachActive = false;
                    levelRow = 80;
                    levelTick = 875;
                } else if (enemies[enemyIndex].kind == 15) {
                    midBossActive = false;
                    levelRow = 79;
                    levelTick = 1001;
                } else if (enemies[enemyIndex].kind == 6 || enemies[enemyIndex].kind == 18 || enemies[enemyIndex].kind == 27) {
                    finalBossActive = false;
                    stageCleared = true;
                } else if (enemies[enemyIndex].kind == 26) {
                    midBossActive = false;
                    levelRow = 78;
                    levelTick = 1100;
                }
            }

            if (enemies[enemyIndex].item > 0) {
                spawnDrops();
            }

            // The linked bullet is removed only when its own index points back to this enemy,
            // so a bullet slot since reused by another enemy is left alone.
            if (enemies[enemyIndex].kind == 1 && bullets[enemies[enemyIndex].index].index == enemyIndex) bullets[enemies[enemyIndex].index].active = false;
        }
    }

    /**
     * Spawns pickups at the enemy at enemyIndex, into free slots of the 5-slot pool. Item codes 1
     * to 5 give one drop of that item. Codes 6 to 11 give a pair, and codes 12 and above give
     * three. If too few slots are free, fewer drops appear.
     */
    private final void spawnDrops() throws Exception { //アイテムドロップ
        if (enemies[enemyIndex].item < 6) {
            for (dropIndex = 0; dropIndex < 5; dropIndex++) {
                if (!drops[dropIndex].active) {
                    drops[dropIndex].spawn(enemies[enemyIndex].posX, enemies[enemyIndex].posY);
                    drops[dropIndex].item = enemies[enemyIndex].item;
                    // The direction depends on animFrame, so it varies from kill to kill. A drop
                    // spawned near the top edge is forced to move downward.
                    drops[dropIndex].dx = (animFrame % 2 == 0 ? 3 : -3);
                    drops[dropIndex].dy = (animFrame % 3 != 0 ? 2 : -2);
                    if (drops[dropIndex].posY < 5) drops[dropIndex].dy = 2;
                    if (drops[dropIndex].item <= 2) drops[dropIndex].halfWidth = 12;
                    else drops[dropIndex].halfWidth = 14;
                    return;
                }
            }
        } else if (enemies[enemyIndex].item < 12) {
            spawnCount = 0;
            for (dropIndex = 0; dropIndex < 5; dropIndex++) {
                if (!drops[dropIndex].active) {
                    drops[dropIndex].spawn(enemies[enemyIndex].posX, enemies[enemyIndex].posY);
                    drops[dropIndex].dx = (spawnCount == 0 ? 3 : -3);
                    drops[dropIndex].dy = 2;
                    switch (enemies[enemyIndex].item) {
                        // In a pair, the first drop moves right and the second left. For example,
                        // code 8 gives item 1 moving right and item 4 moving left.
                        case 6: drops[dropIndex].item = (spawnCount == 0 ? 2 : 1); break;
                        case 7: drops[dropIndex].item = (spawnCount == 0 ? 1 : 3); break;
                        case 8: drops[dropIndex].item = (spawnCount == 0 ? 1 : 4); break;
                        case 9: drops[dropIndex].item = (spawnCount == 0 ? 1 : 5); break;
                        case 10: drops[dropIndex].item = (spawnCount == 0 ? 2 : 4); break;
                        case 11: drops[dropIndex].item = (spawnCount == 0 ? 5 : 3); break;
                    }
                    // Items 1 and 2 get a half-width of 12; stock items 3 to 5 get 14, which also
                    // widens the pickup box in collectDrops.
                    if (drops[dropIndex].item <= 2) drops[dropIndex].halfWidth = 12;
                    else drops[dropIndex].halfWidth = 14;
                    spawnCount++;
                    if (spawnCount == 2) break;
                }
            }
        } else {
            spawnCount = 0;
            for (dropIndex = 0; dropIndex < 5; dropIndex++) {
                if (!drops[dropIndex].active) {
                    drops[dropIndex].spawn(enemies[enemyIndex].posX, enemies[enemyIndex].posY);
                    drops[dropIndex].dx = (spawnCount == 0 ? -3 : 3);
                    drops[dropIndex].dy = (spawnCount == 1 ? -2 : 2);
                    switch (enemies[enemyIndex].item) {
                        // The three drops fan out: the first moves left-down, the second right-up
                        // and the third right-down. For example, code 13 yields items 1, 2 and 3
                        // in that order.
                        case 12: drops[dropIndex].item = (spawnCount == 0 ? 4 : spawnCount == 1 ? 5 : 2); break;
                        case 13: drops[dropIndex].item = (spawnCount == 0 ? 1 : spawnCount == 1 ? 2 : 3); break;
                        case 14: drops[dropIndex].item = (spawnCount == 0 ? 4 : spawnCount == 1 ? 1 : 2); break;
                    }
                    if (drops[dropIndex].item <= 2) drops[dropIndex].halfWidth = 12;
                    else drops[dropIndex].halfWidth = 14;
                    spawnCount++;
                    if (spawnCount == 3) break;
                }
            }
        }
    }

    private final void updateDrops() throws Exception { //アイテム移動
        for (dropIndex = 0; dropIndex < 5; dropIndex++) {
            if (drops[dropIndex].active) {
                bounceDrop();
                // A drop expires after 7 bounces. The break ends the scan, so later drops are not
                // moved on this call.
                if (drops[dropIndex].tick >= 7) {
                    drops[dropIndex].active = false;
                    break;
                }
                drops[dropIndex].posX += drops[dropIndex].dx;
                drops[dropIndex].posY += drops[dropIndex].dy;
            }
        }
    }

    /**
     * Bounces the drop at dropIndex off the field edges at x 0 and 176 and y 0 and 208. Until
     * counter reaches 2, the left, right and top edges only push the drop back inward at fixed
     * speed without counting. The bottom edge always reflects it and counts, so the first two
     * counted bounces come from the bottom edge; after that every edge counts.
     */
    private final void bounceDrop() throws Exception {
        if (drops[dropIndex].posX <= 0) {
            if (drops[dropIndex].tick < 2) drops[dropIndex].dx = 3;
            else {
                drops[dropIndex].dx = 0 - drops[dropIndex].dx;
                drops[dropIndex].tick++;
            }
        }

        if (drops[dropIndex].posX >= WIDTH) {
            if (drops[dropIndex].tick < 2) drops[dropIndex].dx = -3;
            else {
                drops[dropIndex].dx = 0 - drops[dropIndex].dx;
                drops[dropIndex].tick++;
            }
        }

        if (drops[dropIndex].posY <= 0) {
            if (drops[dropIndex].tick < 2) drops[dropIndex].dy = 2;
            else {
                drops[dropIndex].dy = 0 - drops[dropIndex].dy;
                drops[dropIndex].tick++;
            }
        }

        if (drops[dropIndex].posY >= HEIGHT) {
            drops[dropIndex].dy = 0 - drops[dropIndex].dy;
            drops[dropIndex].tick++;
        }
    }

    /**
     * Checks enemy bullets against the player first, then enemy bodies. With shieldActive on, a
     * fixed half-size of 17 replaces the player's box and contact clears bullets or damages
     * enemies without hurting the player. Otherwise bullets cost their damage, and enemy bodies
     * cost their damage while taking player.damage. Both are skipped while invulnerable is set.
     */
    private final void checkPlayerCollisions() throws Exception { //被弾判定2
        for (bulletIndex = 0; bulletIndex < 40; bulletIndex++) {
            if (bullets[bulletIndex].active && player.active) {
                if (shieldActive) {
                    if (absDiff(bullets[bulletIndex].posX, player.posX) <= bullets[bulletIndex].halfWidth + 17 && absDiff(bullets[bulletIndex].posY, player.posY) <= bullets[bulletIndex].halfHeight + 17) {
                        if (bullets[bulletIndex].type != 4 && bullets[bulletIndex].type != 5 && bullets[bulletIndex].type != 7 && bullets[bulletIndex].type != 10) {
                            bullets[bulletIndex].active = false;
                        } else {
                            bullets[bulletIndex].exploding = true;
                        }
                    }
                } else if (absDiff(bullets[bulletIndex].posX, player.posX) <= bullets[bulletIndex].halfWidth + player.halfWidth && absDiff(bullets[bulletIndex].posY, player.posY) <= bullets[bulletIndex].halfHeight + player.halfHeight) {
                    if (bullets[bulletIndex].type != 4	&& bullets[bulletIndex].type != 5	&& bullets[bulletIndex].type != 7 && bullets[bulletIndex].type != 10) {
                        bullets[bulletIndex].active = false;
                    } else bullets[bulletIndex].exploding = true;
                    if (!invulnerable) {
                        if (settings[2] == 0) {
                            player.hp -= bullets[bulletIndex].speed;
                        } else {
                            player.hp -= bullets[bulletIndex].speed + 1;
                        }
                        hurtPlayer();
                        if (!player.exploding) {
                            player.hitFlash = true;
                            player.hitFrame = 0;
                            // Knockback is half the offset from the player to the bullet.
                            player.hitOffsetX = ((bullets[bulletIndex].posX - player.posX) / 2);
                            player.hitOffsetY = ((bullets[bulletIndex].posY - player.posY) / 2);
                        }
                    }
                }
            }
        }

        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            // Body contact applies only to kinds for which isContactType returns true and that
            // are not armoured.
            if (enemies[enemyIndex].active && player.active && !isArmoredEnemy() && isContactType(enemies[enemyIndex].kind)) {
                if (shieldActive) {
                    if (absDiff(enemies[enemyIndex].posX, player.posX) <= enemies[enemyIndex].halfWidth + 17 && absDiff(enemies[enemyIndex].posY, player.posY) <= enemies[enemyIndex].halfHeight + 17) {
                        if (!enemies[enemyIndex].exploding) {
                            damageDealt = player.speed;
                            enemies[enemyIndex].hp -= damageDealt;
                            killCurrentEnemy();
                        }
                    }
                } else if (absDiff(enemies[enemyIndex].posX, player.posX) <= enemies[enemyIndex].halfWidth + player.halfWidth && absDiff(enemies[enemyIndex].posY, player.posY) <= enemies[enemyIndex].halfHeight + player.halfHeight) {
                    if (!enemies[enemyIndex].exploding) {
                        damageDealt = player.speed;
                        enemies[enemyIndex].hp -= damageDealt;
                        killCurrentEnemy();
                        if (!invulnerable) {
                            player.hp -= enemies[enemyIndex].speed;
                            hurtPlayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the post-hit state by setting invulnerable and restarting flashTimer. Death occurs only
     * when hp goes below 0, so exactly 0 survives. The early return on a dead player ensures the
     * high-score insert and saveSlot(1) run once.
     */
    private final void hurtPlayer() throws Exception {
        if (player.exploding) return;
        flashTimer = 0;
        invulnerable = true;
        if (player.hp < 0) {
            player.tick = 0;
            player.exploding = true;
            insertHighScore();
            saveSlot(1);
            return;
        }
    }

    /**
     * Collects any drop within the combined boxes plus 4 pixels. Item 1 raises player.type by one
     * while it is below 8, which keeps both type%3 and type/3 in the 0 to 2 range that
     * spawnBullets uses. At type 8, item 1 is consumed with no effect.
     */
    private final void collectDrops() throws Exception { //アイテム収集
        if (!player.active) return;
        for (dropIndex = 0; dropIndex < 5; dropIndex++) {
            if (drops[dropIndex].active) {
                if (absDiff(drops[dropIndex].posX, player.posX) <= drops[dropIndex].halfWidth + player.halfWidth + 4 && absDiff(drops[dropIndex].posY, player.posY) <= drops[dropIndex].halfHeight + player.halfHeight + 4) {
                    if (player.active) {
                        drops[dropIndex].active = false;
                        if (drops[dropIndex].item == 1 && player.type < 8) { //矛ベル
                            player.score += 100;
                            player.pickupFlash = true;
                            player.animCounter = 0;
                            player.type++;
                            // Reaching type 3 or 6, the start of a wider volley tier, also sets
                            // tierUpFlash.
                            if (player.type % 3 == 0) tierUpFlash = true;
                        } else if (drops[dropIndex].item == 2) {  //回復
                            player.score += 100;
                            player.pickupFlash = true;
                            player.animCounter = 0;
                            // Healing adds 8 but caps at 19: hp 10 becomes 18, while any hp of 11
                            // or more becomes 19.
                            if (player.hp >= 11) player.hp = 19;
                            else player.hp += 8;
                        } else if ((drops[dropIndex].item >= 3) && (drops[dropIndex].item <= 5)) { //入手
                            player.score += 200;
                            // A stock item goes into the first empty slot, and the return ends the
                            // scan for this frame. With all 5 slots full, the item is lost but the
                            // 200 points are still given.
                            for (freeItemSlot = 0; freeItemSlot < 5; freeItemSlot++) {
                                if (items[freeItemSlot] == 0) {
                                    itemCount++;
                                    items[freeItemSlot] = drops[dropIndex].item;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Spawns and moves projectiles from a fixed pool of 40 Sprite slots in bullets. spawnPattern finds
     * the first dead slot and lays out one to six bullets around the cannon sprite
     * enemies[cannonIndex] according to a pattern. It then stamps size, speed and type onto them
     * according to a variant. The chosen slot indices travel through the shared bulletSlots array and
     * the counters activeCount and slotIndex rather than through parameters. The aiming helpers reduce
     * the offset to the player to a small set of direction vectors, and the homing ones rotate a
     * bullet's heading by at most one step per call. updateEnemyBullets runs once per tick over all 40
     * slots, applying per-type homing, collisions and animation before it moves each bullet or retires
     * it off screen.
     */
    /*
     * Holds the bullet pool together with scratch fields shared by the spawning and steering helpers.
     * Slot indices and aim signs pass between those helpers through fields, so a helper call changes
     * state that its caller then reads.
     */

    public int mode;
    private static int tickCount;

    /**
     * Spawns at most one burst per call. The outer loop stops at the first dead slot and the
     * method returns once that slot is configured, so nothing is spawned when all 40 slots are
     * alive. pattern decides positions and directions, and variant decides hitbox, speed and type.
     * The two are independent except where variants 6 and 27 also check pattern.
     */
    private final void spawnPattern(int variant, short pattern) throws Exception
    {
        // The loop counter lives in bulletSlots[0], so the helpers, which read slot indices from
        // that array, see the chosen slot without needing a parameter.
        for (bulletSlots[0] = 0; bulletSlots[0] < 40; bulletSlots[0]++)
        {
            if (!bullets[bulletSlots[0]].active)
            {
                switch (pattern)
                {
                    // Pattern 1 drops one bullet straight down, spawned lower under the cannon for
                    // variant 1.
                    case 1:
                        if (variant == 1)
                        {
                            bullets[bulletSlots[0]].setPosition(
                                    enemies[cannonIndex].posX,
                                    enemies[cannonIndex].posY + 15);
                        } else
                        {
                            bullets[bulletSlots[0]].setPosition(
                                    enemies[cannonIndex].posX,
                                    enemies[cannonIndex].posY + 5);
                        }
                        bullets[bulletSlots[0]].dx = 0;
                        bullets[bulletSlots[0]].dy = 1;
                        activeCount = 1;
                        // Variant 0 also clears the cannon's pickupFlash flag after this shot.
                        if (variant == 0)
                        {
                            enemies[cannonIndex].pickupFlash = false;
                        }
                        break;
                    // Pattern 2 fires a pair that splits left and right, falling faster in chapter
                    // 1 (dy 5) than otherwise (dy 4).
                    case 2:
                        bullets[bulletSlots[0]].setPosition(
                                enemies[cannonIndex].posX,
                                enemies[cannonIndex].posY + 5);
                        bullets[bulletSlots[0]].dx = -1;
                        bullets[bulletSlots[0]].dy = (chapter == 1 ? 5 : 4);
                        activeCount = 1;
                        // The second bullet's slot is searched from just after the first one;
                        // bulletSlots[activeCount] is the probe.
                        bulletSlots[activeCount] = bulletSlots[0] + 1;
                        // Both bounds matter. The slot bound stops the probe at the end of the
                        // pool, which leaves only one bullet if no further free slot exists. The
                        // count bound stops the search after two bullets.
                        while (bulletSlots[activeCount] < 40 && activeCount < 2)
                        {
                            if (!bullets[bulletSlots[activeCount]].active)
                            {
                                bullets[bulletSlots[activeCount]]
                                        .setPosition(enemies[cannonIndex].posX,
                                                enemies[cannonIndex].posY + 5);
                                bullets[bulletSlots[activeCount]].dx = 1;
                                bullets[bulletSlots[activeCount]].dy
                                        = (chapter == 1 ? 5 : 4);
                                // Seeds the next probe from the slot just filled before
                                // activeCount is bumped. The increment below then advances that
                                // new probe too, so the following search starts two past the
                                // filled slot.
                                bulletSlots[activeCount + 1]
                                        = bulletSlots[activeCount] + 1;
                                activeCount++;
                            }
                            // Runs on every pass: after a miss it moves the current probe on by
                            // one, and after a hit it advances the newly seeded probe.
                            bulletSlots[activeCount]++;
                        }
                        break;
                    // Pattern 3 is a three-way fan with dx -1, 0 and +1 and dy 4.
                    case 3:
                        bullets[bulletSlots[0]].setPosition(
                                enemies[cannonIndex].posX,
                                enemies[cannonIndex].posY + 5);
                        bullets[bulletSlots[0]].dx = -1;
                        bullets[bulletSlots[0]].dy = 4;
                        activeCount = 1;
                        bulletSlots[activeCount] = bulletSlots[0] + 1;
                        while (bulletSlots[activeCount] < 40 && activeCount < 3)
                        {
                            if (!bullets[bulletSlots[activeCount]].active)
                            {
                                bullets[bulletSlots[activeCount]]
                                        .setPosition(enemies[cannonIndex].posX,
                                                enemies[cannonIndex].posY + 5);
                                if (activeCount == 1)
                                {
                                    bullets[bulletSlots[activeCount]].dx = 0;
                                    bullets[bulletSlots[activeCount]].dy = 4;
                                } else if (activeCount == 2)
                                {
                                    bullets[bulletSlots[activeCount]].dx = 1;
                                    bullets[bulletSlots[activeCount]].dy = 4;
                                }
                                bulletSlots[activeCount + 1]
                                        = bulletSlots[activeCount] + 1;
                                activeCount++;
                            }
                            bulletSlots[activeCount]++;
                        }
                        break;
                    // Pattern 4 is a five-way fan with dx from -2 to +2 and dy 2. At the speed of
                    // 2 that variants 4 and 6 give, the outer bullets move 4 pixels sideways and 4
                    // down per tick.
                    case 4:
                        bullets[bulletSlots[0]].setPosition(
                                enemies[cannonIndex].posX,
                                enemies[cannonIndex].posY + 5);
                        bullets[bulletSlots[0]].dx = -2;
                        bullets[bulletSlots[0]].dy = 2;
                        activeCount = 1;
                        bulletSlots[activeCount] = bulletSlots[0] + 1;
                        while (bulletSlots[activeCount] < 40 && activeCount < 5)
                        {
                            if (!bullets[bulletSlots[activeCount]].active)
                            {
                                bullets[bulletSlots[activeCount]]
                                        .setPosition(enemies[cannonIndex].posX,
                                                enemies[cannonIndex].posY + 5);
                                if (activeCount == 1)
                                {
                                    bullets[bulletSlots[activeCount]].dx = -1;
                                    bullets[bulletSlots[activeCount]].dy = 2;
                                } else if (activeCount == 2)
                                {
                                    bullets[bulletSlots[activeCount]].dx = 0;
                                    bullets[bulletSlots[activeCount]].dy = 2;
                                } else if (activeCount == 3)
                                {
                                    bullets[bulletSlots[activeCount]].dx = 1;
                                    bullets[bulletSlots[activeCount]].dy = 2;
                                } else if (activeCount == 4)
                                {
                                    bullets[bulletSlots[activeCount]].dx = 2;
                                    bullets[bulletSlots[activeCount]].dy = 2;
                                }
                                bulletSlots[activeCount + 1]
                                        = bulletSlots[activeCount] + 1;
                                activeCount++;
                            }
                            bulletSlots[activeCount]++;
                        }
                        break;
                    // Pattern 5 is a single shot aimed at the player. activeCount is zeroed first
                    // because setVelocityFromOffset writes to bullets[bulletSlots[activeCount]],
                    // which must be the slot positioned here.
                    case 5:
                        activeCount = 0;
                        if (chapter == 1)
                        {
                            bullets[bulletSlots[activeCount]].setPosition(
                                    enemies[cannonIndex].posX,
                                    enemies[cannonIndex].posY + 5);
                        } else if (variant == 27)
                        {
                            bullets[bulletSlots[activeCount]].setPosition(
                                    enemies[cannonIndex].posX,
                                    enemies[cannonIndex].posY + 10);
                        } else
                        {
                            bullets[bulletSlots[activeCount]].setPosition(
                                    enemies[cannonIndex].posX,
                                    enemies[cannonIndex].posY);
                        }
                        // The aim offset is measured from 5 pixels below the cannon centre,
                        // whichever spawn height was chosen above.
                        setVelocityFromOffset(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY - 5);
                        activeCount = 1;
                        break;
                    // Pattern 6 fires two aimed bullets from 10 pixels either side of the cannon.
                    // Both use the same offset from the cannon centre, so both get the same
                    // quantised velocity and fly parallel.
                    case 6:
                        enemies[cannonIndex].pickupFlash = false;
                        activeCount = 0;
                        bullets[bulletSlots[activeCount]]
                                .setPosition(enemies[cannonIndex].posX - 10,
                                        enemies[cannonIndex].posY + 5);
                        setVelocityFromOffset(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY - 5);
                        activeCount = 1;
                        bulletSlots[activeCount] = bulletSlots[0] + 1;
                        while (bulletSlots[activeCount] < 40 && activeCount < 2)
                        {
                            if (!bullets[bulletSlots[activeCount]].active)
                            {
                                bullets[bulletSlots[activeCount]]
                                        .setPosition(enemies[cannonIndex].posX + 10,
                                                enemies[cannonIndex].posY + 5);
                                // activeCount is 1 at this point, so the velocity lands on the
                                // second slot.
                                setVelocityFromOffset(player.posX - enemies[cannonIndex].posX,
                                        player.posY - enemies[cannonIndex].posY - 5);
                                bulletSlots[activeCount + 1]
                                        = bulletSlots[activeCount] + 1;
                                activeCount++;
                            }
                            bulletSlots[activeCount]++;
                        }
                        break;
                    // Pattern 7 positions no bullet. It raises bossReachActive and resets attackStage,
                    // while the variant switch below still writes to slot bulletSlots[0].
                    case 7:
                        bossReachActive = true;
                        attackStage = 0;
                        break;
                    // Pattern 10 starts a 12-direction homing bullet. Heading 0 is straight down,
                    // and the single turnTowardTarget call then rotates it at most one step toward
                    // the player.
                    case 10:
                        bullets[bulletSlots[0]]
                                .setPosition(enemies[cannonIndex].posX,
                                        enemies[cannonIndex].posY + 17);
                        bullets[bulletSlots[0]].heading = 0;
                        turnTowardTarget(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY - 17,
                                bulletSlots[0]);
                        activeCount = 1;
                        break;
                    // Pattern 11 spawns above the cannon, 16 or 29 pixels up depending on its
                    // phase, and aims with the 8-direction turner. The y offset is measured from
                    // that spawn point.
                    case 11:
                        activeCount = 0;
                        bullets[bulletSlots[activeCount]]
                                .setPosition(enemies[cannonIndex].posX,
                                        enemies[cannonIndex].phase == 1
                                                ? enemies[cannonIndex].posY - 16
                                                : enemies[cannonIndex].posY - 29);
                        bullets[bulletSlots[activeCount]].heading = 0;
                        turnTowardTargetEight(player.posX - enemies[cannonIndex].posX,
                                enemies[cannonIndex].phase == 1
                                        ? player.posY - enemies[cannonIndex].posY + 16
                                        : player.posY - enemies[cannonIndex].posY + 29,
                                bulletSlots[0]);
                        activeCount = 1;
                        break;
                    case 12:
                        bullets[bulletSlots[0]]
                                .setPosition(enemies[cannonIndex].posX,
                                        enemies[cannonIndex].posY);
                        bullets[bulletSlots[0]].heading = 0;
                        turnTowardTarget(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY,
                                bulletSlots[0]);
                        activeCount = 1;
                        break;
                    // Pattern 13 advances the cannon's index through 0..9 on each shot and takes
                    // the velocity from the setVelocityByIndex table, giving a sweep that ignores
                    // the player. activeCount is zeroed first so that the table write lands on
                    // this slot.
                    case 13:
                        activeCount = 0;
                        bullets[bulletSlots[activeCount]]
                                .setPosition(enemies[cannonIndex].posX,
                                        enemies[cannonIndex].posY);
                        enemies[cannonIndex].index = (enemies[cannonIndex].index + 1) % 10;
                        setVelocityByIndex(enemies[cannonIndex].index);
                        activeCount = 1;
                        break;
                    case 14:
                        bullets[bulletSlots[0]]
                                .setPosition(enemies[cannonIndex].posX,
                                        enemies[cannonIndex].posY + 5);
                        bullets[bulletSlots[0]].heading = 0;
                        turnTowardTarget(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY - 5,
                                bulletSlots[0]);
                        activeCount = 1;
                        break;
                    // Patterns 15 and 16 spawn at fixed points on the top edge, x 45 and x 131,
                    // and aim with the offset from the cannon to the player.
                    case 15:
                        bullets[bulletSlots[0]]
                                .setPosition(45, 0);
                        bullets[bulletSlots[0]].heading = 0;
                        turnTowardTargetEight(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY,
                                bulletSlots[0]);
                        break;
                    case 16:
                        bullets[bulletSlots[0]]
                                .setPosition(131, 0);
                        bullets[bulletSlots[0]].heading = 0;
                        turnTowardTargetEight(player.posX - enemies[cannonIndex].posX,
                                player.posY - enemies[cannonIndex].posY,
                                bulletSlots[0]);
                        break;
                    // Pattern 17 drops a bullet straight down from an x offset read from
                    // offsets[scatterIndex]. With scatterIndex 2 it spawns 35 pixels right of the cannon,
                    // and scatterIndex then becomes 3.
                    case 17:
                        bullets[bulletSlots[0]]
                                .setPosition(
                                        enemies[cannonIndex].posX +
                                                offsets[scatterIndex],
                                        enemies[cannonIndex].posY + 10);
                        bullets[bulletSlots[0]].dx = 0;
                        bullets[bulletSlots[0]].dy = 1;
                        scatterIndex = scatterIndex + 1;
                        if (scatterIndex > 9)
                        {
                            scatterIndex = 0;
                        }
                        break;
                    // Pattern 18 places six bullets, three 10 pixels left of the cannon and three
                    // 10 pixels right, each 5 pixels lower than the last. Each starts at heading 2
                    // and takes one homing step. Each bullet after the first takes the next dead
                    // slot past the one before; with none left it goes to spare slot 40.
                    case 18:
                        for (int j = 0; j < 6; j++)
                        {
                            if (j > 0)
                            {
                                bulletSlots[j] = Math.min(bulletSlots[j - 1] + 1, 40);
                                while (bulletSlots[j] < 40 && bullets[bulletSlots[j]].active) bulletSlots[j]++;
                            }
                            bullets[bulletSlots[j]]
                                    .setPosition(enemies[cannonIndex].posX +
                                                    (j < 3 ? -10 : 10),
                                            enemies[cannonIndex].posY + 30 + j * 5);
                            bullets[bulletSlots[j]].heading = 2;
                            turnTowardTarget(player.posX - enemies[cannonIndex].posX +
                                            (j < 3 ? -3 : 3),
                                    player.posY - enemies[cannonIndex].posY + j * 3,
                                    bulletSlots[j]);
                        }
                        activeCount = 6;
                        break;
                }
                // The variant stamps the frame, the hitbox half-sizes, the speed multiplier and
                // the type. Most cases touch only the first slot. Cases 2, 4, 6, 14 and 51 loop
                // over all activeCount slots, and case 15 over six.
                switch (variant)
                {
                    case 0:
                        setFirstHitbox(3, 6, 6, 6);
                        bullets[bulletSlots[0]].type = 0;
                        break;
                    case 1:
                        setFirstHitbox(4, 6, 7, 5);
                        bullets[bulletSlots[0]].type = 1;
                        // Variant 1 links bullet and cannon both ways: the bullet stores its
                        // cannon, and the cannon's index is overwritten with the bullet's slot.
                        bullets[bulletSlots[0]].index = cannonIndex;
                        enemies[cannonIndex].index = bulletSlots[0];
                        break;
                    case 2:
                        slotIndex = 0;
                        // setCurrentHitbox reads slotIndex, so the field itself must serve as the
                        // loop cursor here.
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(2, 3, 3, 1);
                            bullets[bulletSlots[slotIndex]].type = 2;
                            slotIndex++;
                        }
                        break;
                    case 3:
                        setFirstHitbox(2, 3, 3, 6);
                        bullets[bulletSlots[0]].type = 2;
                        break;
                    case 4:
                        slotIndex = 0;
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(4, 5, 5, 2);
                            bullets[bulletSlots[slotIndex]].type = 3;
                            bullets[bulletSlots[slotIndex]].timer = 0;
                            slotIndex++;
                        }
                        break;
                    case 5:
                        break;
                    case 6:
                        // Variant 6 configures only the five-way fan of pattern 4; with any other
                        // pattern it leaves the slots as they are.
                        if (pattern != 4)
                        {
                            break;
                        }
                        slotIndex = 0;
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(4, 3, 3, 2);
                            bullets[bulletSlots[slotIndex]].type = 2;
                            slotIndex++;
                        }
                        break;
                    case 7:
                    case 8:
                        setFirstHitbox(2, 3, 3, 2);
                        bullets[bulletSlots[0]].type = 2;
                        break;
                    case 11:
                    case 17:
                        setFirstHitbox(5, 3, 3, 2);
                        bullets[bulletSlots[0]].type = 4;
                        // The timer starts at 0 because updateEnemyBullets re-aims type 4 on every
                        // fifth tick until the timer reaches 60.
                        bullets[bulletSlots[0]].timer = 0;
                        break;
                    case 12:
                        setFirstHitbox(5, 10, 10, 2);
                        bullets[bulletSlots[0]].type = 5;
                        // Type 5 re-aims in updateEnemyBullets only at timers 5 and 10, so it bends
                        // twice and then flies straight.
                        bullets[bulletSlots[0]].timer = 0;
                        break;
                    case 13:
                        setFirstHitbox(3, 3, 3, 7);
                        bullets[bulletSlots[0]].type = 2;
                        break;
                    case 14:
                    case 51:
                        slotIndex = 0;
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(3, 3, 3, 2);
                            bullets[bulletSlots[slotIndex]].type = 2;
                            slotIndex++;
                        }
                        break;
                    case 15:
                        for (int j = 0; j < 6; j++)
                        {
                            slotIndex = j;
                            setCurrentHitbox(5, 3, 3, 2);
                            bullets[bulletSlots[j]].type = 4;
                            bullets[bulletSlots[j]].timer = 0;
                        }
                        break;
                    case 16:
                    case 25:
                    case 28:
                        setFirstHitbox(4, 3, 3, 3);
                        bullets[bulletSlots[0]].type = 2;
                        break;
                    case 19:
                        setFirstHitbox(4, 3, 3, 1);
                        bullets[bulletSlots[0]].type = 2;
                        break;
                    case 20:
                        setFirstHitbox(3, 3, 3, 2);
                        bullets[bulletSlots[0]].type = 4;
                        bullets[bulletSlots[0]].timer = 0;
                        break;
                    case 21:
                    case 23:
                    case 24:
                        setFirstHitbox(5, 3, 3, 2);
                        bullets[bulletSlots[0]].type = 2;
                        break;
                    case 22:
                        setFirstHitbox(5, 6, 6, 2);
                        bullets[bulletSlots[0]].type = 0;
                        break;
                    case 26:
                        setFirstHitbox(8, 5, 5, 3);
                        // Type 6 runs a timed animation in updateEnemyBullets. Phase and timer start at
                        // 0, so its growth from the spawn half-size of 5 is counted from here.
                        bullets[bulletSlots[0]].type = 6;
                        bullets[bulletSlots[0]].phase = 0;
                        bullets[bulletSlots[0]].timer = 0;
                        break;
                    case 27:
                        // With pattern 5, variant 27 makes a small plain bullet; with any other
                        // pattern it makes a large type 7 homing bullet.
                        if (pattern == 5)
                        {
                            setFirstHitbox(2, 3, 3, 2);
                            bullets[bulletSlots[0]].type = 2;
                            break;
                        }
                        setFirstHitbox(6, 8, 8, 2);
                        bullets[bulletSlots[0]].type = 7;
                        bullets[bulletSlots[0]].timer = 0;
                        break;
                }
                // Return once the first free slot is configured, so that one call spawns exactly
                // one burst.
                return;
            }
        }
    }

    /**
     * Writes the sprite frame, the hitbox half-width and half-height, and the speed multiplier to
     * the slot named by bulletSlots[slotIndex]. The caller must set slotIndex first.
     */
    private final void setCurrentHitbox(int frame, int halfW, int halfH, int speed) throws Exception
    {
        bullets[bulletSlots[slotIndex]].frame = frame;
        bullets[bulletSlots[slotIndex]].halfWidth = halfW;
        bullets[bulletSlots[slotIndex]].halfHeight = halfH;
        bullets[bulletSlots[slotIndex]].speed = speed;
    }

    /**
     * Same writes as setCurrentHitbox, aimed at the first slot of the burst, bulletSlots[0].
     */
    private final void setFirstHitbox(int frame, int halfW, int halfH, int speed) throws Exception
    {
        bullets[bulletSlots[0]].frame = frame;
        bullets[bulletSlots[0]].halfWidth = halfW;
        bullets[bulletSlots[0]].halfHeight = halfH;
        bullets[bulletSlots[0]].speed = speed;
    }

    /**
     * Reduces an offset to one of five directions per quadrant by comparing dy against multiples
     * of dx, so no division or trigonometry is needed. Example: dx -10, dy 20 sets dirX to -1.
     * Since 20 < 60 but 60 >= 50, the result is (1,3), then flipped to (-1,3). A zero offset meets
     * the first test and fires straight down. The result goes to
     * bullets[bulletSlots[activeCount]].
     */
    private final void setVelocityFromOffset(int dx, int dy) throws Exception
    {
        if (dx < 0)
        {
            dirX = -1;
            dx = 0 - dx;
        } else
        {
            dirX = 1;
        }
        if (dy < 0)
        {
            dirY = -1;
            dy = 0 - dy;
        } else
        {
            dirY = 1;
        }
        if (dy >= 6 * dx)
        {
            bullets[bulletSlots[activeCount]].dx = 0;
            bullets[bulletSlots[activeCount]].dy = 3;
        } else if (3 * dy >= 5 * dx)
        {
            bullets[bulletSlots[activeCount]].dx = 1;
            bullets[bulletSlots[activeCount]].dy = 3;
        } else if (5 * dy >= 3 * dx)
        {
            bullets[bulletSlots[activeCount]].dx = 2;
            bullets[bulletSlots[activeCount]].dy = 2;
        } else if (6 * dy >= dx)
        {
            bullets[bulletSlots[activeCount]].dx = 3;
            bullets[bulletSlots[activeCount]].dy = 1;
        } else
        {
            bullets[bulletSlots[activeCount]].dx = 3;
            bullets[bulletSlots[activeCount]].dy = 0;
        }
        // Signs are applied last because the sector tests work on absolute values.
        bullets[bulletSlots[activeCount]].dx *= dirX;
        bullets[bulletSlots[activeCount]].dy *= dirY;
    }

    /**
     * Steers one bullet toward an offset using 12 headings 30 degrees apart: 0 is down (0,3), 3
     * left, 6 up and 9 right. It picks a target sector, moves heading at most one step toward it
     * and takes the velocity from the matching table entry, so homing bullets turn gradually. It
     * overwrites dirX and dirY.
     */
    private final void turnTowardTarget(int dx, int dy, int bulletSlot) throws Exception
    {
        if (dx < 0)
        {
            dirX = -1;
            dx = 0 - dx;
        } else
        {
            dirX = 1;
        }
        if (dy < 0)
        {
            dirY = -1;
            dy = 0 - dy;
        } else
        {
            dirY = 1;
        }
        // Sector within the down-right quadrant, chosen by slope: dy >= 5dx is down (0), dy >= dx
        // is 11 (1,2), 5dy >= dx is 10 (2,1), and anything flatter is right (9).
        if (dy >= 5 * dx)
        {
            bullets[bulletSlot].targetAngle = 0;
        } else if (dy >= dx)
        {
            bullets[bulletSlot].targetAngle = 11;
        } else if (5 * dy >= dx)
        {
            bullets[bulletSlot].targetAngle = 10;
        } else
        {
            bullets[bulletSlot].targetAngle = 9;
        }
        // Mirror for a leftward target: 11, 10 and 9 become 1, 2 and 3, and 0 stays 0.
        if (dirX == -1)
        {
            bullets[bulletSlot].targetAngle = (12 - bullets[bulletSlot].targetAngle) % 12;
        }
        // Mirror for an upward target across the horizontal: 0 becomes 6, 11 becomes 7 (1,-2), and
        // a left-side 1 becomes 5 (-1,-2).
        if (dirY == -1)
        {
            bullets[bulletSlot].targetAngle = (12 - bullets[bulletSlot].targetAngle + 6) % 12;
        }
        // Turn by one step. For a heading h below 6, it turns +1 when the target lies strictly
        // between h and h+6, otherwise -1; for h of 6 or more the test is mirrored. Example:
        // heading 0 with target 3 gives heading 1 and velocity (-1,2). A target exactly opposite
        // turns by -1. Afterwards targetAngle equals the new heading.
        if (bullets[bulletSlot].heading != bullets[bulletSlot].targetAngle)
        {
            if (bullets[bulletSlot].heading < 6)
            {
                if (((bullets[bulletSlot].heading + 6) % 12) > bullets[bulletSlot].targetAngle &&
                        bullets[bulletSlot].heading < bullets[bulletSlot].targetAngle)
                {
                    bullets[bulletSlot].targetAngle =
                            (bullets[bulletSlot].heading + 1) % 12;
                    bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
                } else
                {
                    bullets[bulletSlot].targetAngle =
                            (bullets[bulletSlot].heading + 11) % 12;
                    bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
                }
            } else if ((bullets[bulletSlot].heading + 6) % 12 <= bullets[bulletSlot].targetAngle &&
                    bullets[bulletSlot].heading >= bullets[bulletSlot].targetAngle)
            {
                bullets[bulletSlot].targetAngle =
                        (bullets[bulletSlot].heading + 11) % 12;
                bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
            } else
            {
                bullets[bulletSlot].targetAngle = (bullets[bulletSlot].heading + 1) % 12;
                bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
            }
        }
        // Velocity for each heading, with no component larger than 3 before the speed multiplier
        // is applied.
        final int[][] dirs =
                {
                        {0, 3}, {-1, 2}, {-2, 1},
                        {-3, 0}, {-2, -1}, {-1, -2},
                        {0, -3}, {1, -2}, {2, -1},
                        {3, 0}, {2, 1}, {1, 2}
                };
        // Guards the table lookup; an angle outside 0..11 keeps the previous velocity.
        if (bullets[bulletSlot].targetAngle >= 0 && bullets[bulletSlot].targetAngle <= 11)
        {
            bullets[bulletSlot].dx = dirs[bullets[bulletSlot].targetAngle][0];
            bullets[bulletSlot].dy = dirs[bullets[bulletSlot].targetAngle][1];
        }
    }

    /**
     * Eight-direction form of turnTowardTarget with 45-degree steps: 0 is down, 2 left, 4 up, 6
     * right, and odd values are diagonals such as (2,2). Each call turns at most one step.
     */
    private final void turnTowardTargetEight(int dx, int dy, int bulletSlot) throws Exception
    {
        if (dx < 0)
        {
            dirX = -1;
            dx = 0 - dx;
        } else
        {
            dirX = 1;
        }
        if (dy < 0)
        {
            dirY = -1;
            dy = 0 - dy;
        } else
        {
            dirY = 1;
        }
        // Sector within the down-right quadrant: dy at least 2.5 times dx is down (0), dy at least
        // 0.4 times dx is the diagonal 7 (2,2), and anything flatter is right (6). Example: dx 10
        // and dy 10 give 7.
        if (2 * dy >= 5 * dx)
        {
            bullets[bulletSlot].targetAngle = 0;
        } else if (5 * dy >= 2 * dx)
        {
            bullets[bulletSlot].targetAngle = 7;
        } else
        {
            bullets[bulletSlot].targetAngle = 6;
        }
        bullets[bulletSlot].dx *= dirX;
        bullets[bulletSlot].dy *= dirY;
        // Same mirroring as the 12-step form: 7 and 6 become 1 and 2 for a leftward target, and 0
        // becomes 4 for an upward one.
        if (dirX == -1)
        {
            bullets[bulletSlot].targetAngle = (8 - bullets[bulletSlot].targetAngle) % 8;
        }
        if (dirY == -1)
        {
            bullets[bulletSlot].targetAngle = (8 - bullets[bulletSlot].targetAngle + 4) % 8;
        }
        // heading must lie in 0..7 for the table lookup below; the spawning patterns set it to 0
        // before the first call.
        if (bullets[bulletSlot].heading != bullets[bulletSlot].targetAngle)
        {
            if (bullets[bulletSlot].heading < 4)
            {
                if (((bullets[bulletSlot].heading + 4) % 8) > bullets[bulletSlot].targetAngle &&
                        bullets[bulletSlot].heading < bullets[bulletSlot].targetAngle)
                {
                    bullets[bulletSlot].targetAngle =
                            (bullets[bulletSlot].heading + 1) % 8;
                    bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
                } else
                {
                    bullets[bulletSlot].targetAngle =
                            (bullets[bulletSlot].heading + 7) % 8;
                    bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
                }
            } else if ((bullets[bulletSlot].heading + 4) % 8 <= bullets[bulletSlot].targetAngle &&
                    bullets[bulletSlot].heading >= bullets[bulletSlot].targetAngle)
            {
                bullets[bulletSlot].targetAngle =
                        (bullets[bulletSlot].heading + 7) % 8;
                bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
            } else
            {
                bullets[bulletSlot].targetAngle = (bullets[bulletSlot].heading + 1) % 8;
                bullets[bulletSlot].heading = bullets[bulletSlot].targetAngle;
            }
        }
        final int[][] dirs =
                {
                        {0, 3}, {-2, 2},
                        {-3, 0}, {-2, -2},
                        {0, -3}, {2, -2},
                        {3, 0}, {2, 2}
                };
        bullets[bulletSlot].dx = dirs[bullets[bulletSlot].targetAngle][0];
        bullets[bulletSlot].dy = dirs[bullets[bulletSlot].targetAngle][1];
    }

    /**
     * Writes a fixed velocity chosen by an index from 0 to 9 to bullets[bulletSlots[activeCount]],
     * for pattern 13. Because the cannon's index advances on each shot, entries 1 to 4 sweep from
     * (-3,8) to (3,8) and entries 6 to 9 sweep back, with the diagonals (-6,-6) and (6,6) at
     * indices 0 and 5.
     */
    private final void setVelocityByIndex(int index) throws Exception
    {
        final int[][] vectors =
                {
                        {-6, -6}, {-3, 8},
                        {-1, 9}, {1, 9}, {3, 8},
                        {6, 6}, {3, 8},
                        {1, 9}, {-1, 9},
                        {-3, 8}
                };
        bullets[bulletSlots[activeCount]].dx = vectors[index][0];
        bullets[bulletSlots[activeCount]].dy = vectors[index][1];
    }

    /**
     * Advances every live bullet by one tick. Types 4, 5 and 7 check overlap against the playerShots
     * array, clear alive on every overlapping entry and mark themselves hit, then home on the
     * player at fixed intervals. Type 6 runs a timed size animation. Every bullet that gets past
     * those steps then moves by speed times its velocity, or is retired once it is outside the 176
     * by 208 field.
     */
    private final void updateEnemyBullets() throws Exception
    {
        for (spriteIndex = 0; spriteIndex < 40; spriteIndex++)
        {
            if (!bullets[spriteIndex].active)
            {
                continue;
            }
            // A bullet already marked hit sinks one extra pixel per tick while bgScrolling is set. For
            // types 4, 5 and 7 this is the only movement it gets, since they skip the rest of the
            // loop once hit.
            if (bullets[spriteIndex].exploding && bgScrolling)
            {
                bullets[spriteIndex].posY++;
            }
            if (bullets[spriteIndex].type == 4)
            {
                if (!bullets[spriteIndex].exploding)
                {
                    // Box overlap test with a 2-pixel margin: the pair collides when both axis
                    // distances reported by absDiff are within the summed half-sizes plus 2. The
                    // loop does not stop at a hit, so one bullet can clear several entries in the
                    // same tick. Nothing is checked while the player is not alive.
                    for (int j = 0; j < 48; j++)
                    {
                        if (!playerShots[j].active || !player.active)
                        {
                            continue;
                        }
                        if (absDiff(bullets[spriteIndex].posX, playerShots[j].posX) > bullets[spriteIndex].halfWidth + playerShots[j].halfWidth + 2)
                        {
                            continue;
                        }
                        if (absDiff(bullets[spriteIndex].posY, playerShots[j].posY) > bullets[spriteIndex].halfHeight + playerShots[j].halfHeight + 2)
                        {
                            continue;
                        }
                        bullets[spriteIndex].exploding = true;
                        playerShots[j].active = false;
                    }
                    bullets[spriteIndex].timer++;
                    // Re-aims at timers 5, 10 and so on up to 55, so a type 4 bullet gets eleven
                    // one-step turns and then keeps its last heading.
                    if (bullets[spriteIndex].timer % 5 == 0 &&
                            bullets[spriteIndex].timer < 60 && player.active)
                    {
                        turnTowardTarget(player.posX - bullets[spriteIndex].posX,
                                player.posY - bullets[spriteIndex].posY, spriteIndex);
                    }
                } else
                {
                    // A type 4 bullet that is already hit stops here, so it neither moves nor
                    // reaches the off-screen test.
                    continue;
                }
            } else if (bullets[spriteIndex].type == 5)
            {
                if (!bullets[spriteIndex].exploding)
                {
                    for (int j = 0; j < 48; j++)
                    {
                        if (!playerShots[j].active || !player.active)
                        {
                            continue;
                        }
                        // Same overlap test as type 4 but without the 2-pixel margin.
                        if (absDiff(bullets[spriteIndex].posX, playerShots[j].posX) > bullets[spriteIndex].halfWidth + playerShots[j].halfWidth)
                        {
                            continue;
                        }
                        if (absDiff(bullets[spriteIndex].posY, playerShots[j].posY) > bullets[spriteIndex].halfHeight + playerShots[j].halfHeight)
                        {
                            continue;
                        }
                        bullets[spriteIndex].exploding = true;
                        playerShots[j].active = false;
                    }
                    bullets[spriteIndex].timer++;
                    // A timer below 12 allows turns only at ticks 5 and 10, so the bullet makes at
                    // most two 45-degree turns.
                    if (bullets[spriteIndex].timer % 5 == 0 &&
                            bullets[spriteIndex].timer < 12 && player.active)
                    {
                        turnTowardTargetEight(player.posX - bullets[spriteIndex].posX,
                                player.posY - bullets[spriteIndex].posY, spriteIndex);
                    }
                } else
                {
                    continue;
                }
            } else if (bullets[spriteIndex].type == 6)
            {
                // Timeline in ticks since spawn: phases 0 and 1 keep the spawn hitbox. From tick
                // 22 the half-size grows to 7, 9 and 14, then shrinks to 12 and 9, and phase 7
                // keeps 9. At tick 46 the bullet is marked dead. Example: timer 30 gives phase 4
                // with half-size 14.
                if (bullets[spriteIndex].timer < 15)
                {
                    bullets[spriteIndex].phase = 0;
                } else if (bullets[spriteIndex].timer < 22)
                {
                    bullets[spriteIndex].phase = 1;
                } else if (bullets[spriteIndex].timer < 25)
                {
                    bullets[spriteIndex].halfWidth = 7;
                    bullets[spriteIndex].halfHeight = 7;
                    bullets[spriteIndex].phase = 2;
                } else if (bullets[spriteIndex].timer < 28)
                {
                    bullets[spriteIndex].halfWidth = 9;
                    bullets[spriteIndex].halfHeight = 9;
                    bullets[spriteIndex].phase = 3;
                } else if (bullets[spriteIndex].timer < 35)
                {
                    bullets[spriteIndex].halfWidth = 14;
                    bullets[spriteIndex].halfHeight = 14;
                    bullets[spriteIndex].phase = 4;
                } else if (bullets[spriteIndex].timer < 40)
                {
                    bullets[spriteIndex].halfWidth = 12;
                    bullets[spriteIndex].halfHeight = 12;
                    bullets[spriteIndex].phase = 5;
                } else if (bullets[spriteIndex].timer < 43)
                {
                    bullets[spriteIndex].halfWidth = 9;
                    bullets[spriteIndex].halfHeight = 9;
                    bullets[spriteIndex].phase = 6;
                } else if (bullets[spriteIndex].timer < 46)
                {
                    bullets[spriteIndex].phase = 7;
                } else
                {
                    bullets[spriteIndex].active = false;
                }
                // The timer advances after the phase is chosen, so the value tested next tick is
                // one higher.
                bullets[spriteIndex].timer++;
            } else if (bullets[spriteIndex].type == 7)
            {
                if (bullets[spriteIndex].exploding)
                {
                    continue;
                }
                // Type 7 checks only the first 32 playerShots and uses no margin. Its homing follows
                // the type 4 schedule but with eight directions.
                for (int j = 0; j < 32; j++)
                {
                    if (!playerShots[j].active || !player.active)
                    {
                        continue;
                    }
                    if (absDiff(bullets[spriteIndex].posX, playerShots[j].posX) > bullets[spriteIndex].halfWidth + playerShots[j].halfWidth)
                    {
                        continue;
                    }
                    if (absDiff(bullets[spriteIndex].posY, playerShots[j].posY) > bullets[spriteIndex].halfHeight + playerShots[j].halfHeight)
                    {
                        continue;
                    }
                    bullets[spriteIndex].exploding = true;
                    playerShots[j].active = false;
                }
                bullets[spriteIndex].timer++;
                if (bullets[spriteIndex].timer % 5 == 0 &&
                        bullets[spriteIndex].timer < 60 && player.active)
                {
                    turnTowardTargetEight(player.posX - bullets[spriteIndex].posX,
                            player.posY - bullets[spriteIndex].posY, spriteIndex);
                }
            }
            // Off screen
            if (bullets[spriteIndex].posY > HEIGHT ||
                    bullets[spriteIndex].posX < 0 ||
                    bullets[spriteIndex].posX > WIDTH ||
                    bullets[spriteIndex].posY < 0)
            {
                // A bullet found outside x 0..176 or y 0..208 is marked dead and does not move
                // this tick.
                bullets[spriteIndex].active = false;
            } else
            {
                // Moves by speed times the velocity vector: speed 2 with (-1,4) shifts the bullet
                // 2 pixels left and 8 down.
                bullets[spriteIndex].posX += bullets[spriteIndex].speed * bullets[spriteIndex].dx;
                bullets[spriteIndex].posY += bullets[spriteIndex].speed * bullets[spriteIndex].dy;
            }
        }
    }

    /*
     * Runs the game's single screen. paint dispatches on gameState to draw the loading bar, title,
     * help, about, store, high-score, play and stats screens onto a 176 by 208 area, with a pause
     * overlay and status labels layered on top. animateEnemy moves actors: it steps the enemy at
     * cannonIndex through byte-coded animation rows in moveData, moving it and firing spawn patterns
     * as steps end. Settings, the seven-entry score table and game progress persist in a record store
     * through loadSlot and saveSlot, which pack values as big-endian ints with readInt and writeInt.
     * Most state sits in public fields that other code may set, and paint mainly reads them.
     */
    /*
     * Also a Runnable and PlayerListener. Its fields hold screen, stage, actor and save state, and
     * paint reads them every frame.
     */

    private String[] aboutLines;
    public boolean active = false;
    public int subState = 0;
    public int selection;
    public boolean busy = false;
    public boolean held = false;
    public boolean finished = false;
    public int delay;
    public int timer;
    public int depth;
    public int worldX;
    public int savedScore;
    /**
     * Toggled on every title-screen paint, so the prompt is drawn on alternate frames.
     */
    /**
     * Flipped once every time a non-exploding type 15 actor is drawn; it picks source column 0 or
     * 48 of images[58].
     */
    public boolean blink;
    public boolean ready;

    /**
     * Advances the enemies sprite at cannonIndex by one tick. It first rewinds a looping step,
     * then reads the step's three bytes. When the tick count reaches the step's length, it ends
     * the animation or moves to the next step. Finally it applies the row's movement type and the
     * opcode's motion. Each step lasts its length plus one calls: with length 3, stepTick runs 0,
     * 1, 2, 3, and on that fourth call the step advances and stepTick ends at 0. On the last step
     * (step equals lastStep) animating is cleared and the method returns without moving the
     * sprite.
     */
    private final void animateEnemy() throws Exception {
        // 循环状态下按章节和首领状态把动画步骤拉回
        if (this.enemies[this.cannonIndex].bossPart) {
            // Chapter 1 rewinds only while a boss flag is set, with midBossActive taking priority.
            // Under midBossActive, step 10 goes back to 2; under finalBossActive, step 13 goes back to 3.
            if (this.chapter == 1) {
                if (this.midBossActive && this.enemies[this.cannonIndex].step > 9) {
                    // Resetting stepTick together with step makes the rewound step run its full
                    // length.
                    this.enemies[this.cannonIndex].step = 2;
                    this.enemies[this.cannonIndex].stepTick = 0;
                }
                else if (this.finalBossActive && this.enemies[this.cannonIndex].step > 12) {
                    this.enemies[this.cannonIndex].step = 3;
                    this.enemies[this.cannonIndex].stepTick = 0;
                }
            } else if (this.chapter == 2) {
                // Chapter 2 chooses the limit by sprite kind. Kind 15 loops steps 2 to 3, kind 16
                // steps 2 to 6, kind 19 steps 2 to 11, and other kinds steps 2 to 3.
                if (this.enemies[this.cannonIndex].kind == 15) {
                    if (this.enemies[this.cannonIndex].step > 3) {
                        this.enemies[this.cannonIndex].step = 2;
                        this.enemies[this.cannonIndex].stepTick = 0;
                    }
                } else if (this.enemies[this.cannonIndex].kind == 16) {
                    if (this.enemies[this.cannonIndex].step > 6) {
                        this.enemies[this.cannonIndex].step = 2;
                        this.enemies[this.cannonIndex].stepTick = 0;
                    }
                } else if (this.enemies[this.cannonIndex].kind == 19) {
                    if (this.enemies[this.cannonIndex].step > 11) {
                        this.enemies[this.cannonIndex].step = 2;
                        this.enemies[this.cannonIndex].stepTick = 0;
                    }
                } else {
                    if (this.enemies[this.cannonIndex].step > 3) {
                        this.enemies[this.cannonIndex].step = 2;
                        this.enemies[this.cannonIndex].stepTick = 0;
                    }
                }
            } else if (this.chapter == 3) {
                // Chapter 3 follows chapter 1's pattern with limits 11 and 5, and both rewind to
                // step 2.
                if (this.midBossActive && this.enemies[this.cannonIndex].step > 11) {
                    this.enemies[this.cannonIndex].step = 2;
                    this.enemies[this.cannonIndex].stepTick = 0;
                }
                else if (this.finalBossActive && this.enemies[this.cannonIndex].step > 5) {
                    this.enemies[this.cannonIndex].step = 2;
                    this.enemies[this.cannonIndex].stepTick = 0;
                }
            }
        }
        // 每个动画步骤在数据中占三个字节
        this.opcode = this.moveData[this.enemies[this.cannonIndex].type][this.enemies[this.cannonIndex].step * 3 + 2];
        this.frameLength = this.moveData[this.enemies[this.cannonIndex].type][this.enemies[this.cannonIndex].step * 3 + 3];
        this.stepPattern = this.moveData[this.enemies[this.cannonIndex].type][this.enemies[this.cannonIndex].step * 3 + 4];
        // Both header bytes are reread every tick. Byte 3 picks the movement type switched on
        // below, and byte 2 is the step number that ends the animation.
        this.moveType = this.moveData[this.enemies[this.cannonIndex].type][3];
        this.lastStep = this.moveData[this.enemies[this.cannonIndex].type][2];
        // A step ends on the tick where stepTick equals its length, so its sound or spawn fires
        // once per pass through the step.
        if (this.enemies[this.cannonIndex].stepTick == this.frameLength) {
            if (this.stepPattern != 0) {
                // Kind 15 also arms attackTimer each time one of its steps fires.
                if (this.enemies[this.cannonIndex].kind == 15) {
                    this.attackTimer = 5;
                }
                // spawnPattern receives the row's movement type and the nonzero sound byte.
                spawnPattern(this.moveType, this.stepPattern);
            }
            if (this.enemies[this.cannonIndex].step == this.lastStep) {
                // 最后一步播放完毕
                this.enemies[this.cannonIndex].animating = false;
                return;
            } else {
                this.enemies[this.cannonIndex].step++;
                // Set to -1 so the increment below leaves the new step at tick 0.
                this.enemies[this.cannonIndex].stepTick = -1;
            }
        }
        this.enemies[this.cannonIndex].stepTick++;
        // The movement type adjusts flags before the shared motion step. Type 1 with opcode 26
        // instead drops the sprite 5 pixels and skips all other motion this tick.
        switch (this.moveType) {
            case 0:
                // For type 0, airborne is true exactly while the opcode is 27.
                if (this.opcode == 27) {
                    this.enemies[this.cannonIndex].airborne = true;
                } else {
                    this.enemies[this.cannonIndex].airborne = false;
                }
                break;
            case 1:
                if (this.opcode == 26) {
                    this.enemies[this.cannonIndex].posY += 5;
                    return;
                }
                break;
            case 4:
                // For type 4, opcode 38 makes the sprite airborne except on the first tick after a
                // step advance, when stepTick is 0.
                if (this.opcode == 38 && this.enemies[this.cannonIndex].stepTick != 0) {
                    this.enemies[this.cannonIndex].airborne = true;
                } else {
                    this.enemies[this.cannonIndex].airborne = false;
                }
                break;
            // Type 12 picks variant 1 to 3 from opcodes 30 to 32 and otherwise keeps the previous
            // variant.
            case 12:
                if (this.opcode == 30) {
                    this.enemies[this.cannonIndex].variant = 1;
                } else if (this.opcode == 31) {
                    this.enemies[this.cannonIndex].variant = 2;
                } else if (this.opcode == 32) {
                    this.enemies[this.cannonIndex].variant = 3;
                }
                break;
            // Types 23 and 51 always set a variant: 0 for opcode 11, 1 for opcode 33, and 2 for
            // anything else.
            case 23:
            case 51:
                if (this.opcode == 11) {
                    this.enemies[this.cannonIndex].variant = 0;
                } else if (this.opcode == 33) {
                    this.enemies[this.cannonIndex].variant = 1;
                } else {
                    this.enemies[this.cannonIndex].variant = 2;
                }
                break;
            // Type 24 maps opcodes 9 to 16 onto variants; other opcodes leave variant unchanged.
            case 24:
                switch (this.opcode) {
                    case 9:
                        this.enemies[this.cannonIndex].variant = 6;
                        break;
                    case 10:
                        this.enemies[this.cannonIndex].variant = 2;
                        break;
                    case 11:
                        this.enemies[this.cannonIndex].variant = 0;
                        break;
                    case 12:
                        this.enemies[this.cannonIndex].variant = 4;
                        break;
                    case 13:
                        this.enemies[this.cannonIndex].variant = 7;
                        break;
                    case 14:
                        this.enemies[this.cannonIndex].variant = 1;
                        break;
                    case 15:
                        this.enemies[this.cannonIndex].variant = 5;
                        break;
                    case 16:
                        this.enemies[this.cannonIndex].variant = 3;
                        break;
                }
                break;
        }

        // Under any boss flag, opcodes up to 8 and opcode 27 lose one pixel here. This cancels the
        // one-pixel drop those cases add below, so they move without that downward drift.
        if ((this.midBossActive || this.finalBossActive || this.stageCleared) && (this.opcode <= 8 || this.opcode == 27)) {
            this.enemies[this.cannonIndex].posY--;
        }
        // The opcode gives the motion. For example, opcode 0 with speed 3 moves 3 right and 1
        // down, or only 3 right under a boss flag.
        switch (this.opcode) {
            case 0:
                this.enemies[this.cannonIndex].posX += this.enemies[this.cannonIndex].speed;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 1:
                this.enemies[this.cannonIndex].posX -= this.enemies[this.cannonIndex].speed;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 2:
            case 30:
            case 31:
            case 32:
                this.enemies[this.cannonIndex].posY += this.enemies[this.cannonIndex].speed;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 3:
                this.enemies[this.cannonIndex].posY -= this.enemies[this.cannonIndex].speed;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 4:
                // Diagonal opcodes use speed minus 1 on each axis, so speed 1 leaves only the
                // one-pixel drop.
                this.enemies[this.cannonIndex].posX += this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY += this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 5:
                this.enemies[this.cannonIndex].posX -= this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY += this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 6:
                this.enemies[this.cannonIndex].posX += this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY -= this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 7:
                this.enemies[this.cannonIndex].posX -= this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY -= this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY++;
                break;
            case 8:
            case 34:
                this.enemies[this.cannonIndex].posY++;
                break;
            case 9:
                this.enemies[this.cannonIndex].posX += this.enemies[this.cannonIndex].speed;
                break;
            case 10:
                this.enemies[this.cannonIndex].posX -= this.enemies[this.cannonIndex].speed;
                break;
            case 11:
                this.enemies[this.cannonIndex].posY += this.enemies[this.cannonIndex].speed;
                break;
            case 12:
                this.enemies[this.cannonIndex].posY -= this.enemies[this.cannonIndex].speed;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                this.enemies[this.cannonIndex].posX += this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY += this.enemies[this.cannonIndex].speed - 1;
                break;
            case 17:
                if (this.moveType == 4) {
                    // Direction stays within 16 values by wrapping: 14 plus 4 gives 2.
                    this.enemies[this.cannonIndex].direction = (this.enemies[this.cannonIndex].direction + 4) % 16;
                }
                break;
            case 18:
            case 20:
            case 22:
            case 24:
                // Opcodes 18 to 25 move up and to the left, with one axis reduced by 3 instead of
                // 1. With speed 5, opcode 18 moves 4 left and 2 up, and opcode 19 moves 2 left and
                // 4 up.
                this.enemies[this.cannonIndex].posX -= this.enemies[this.cannonIndex].speed - 1;
                this.enemies[this.cannonIndex].posY -= this.enemies[this.cannonIndex].speed - 3;
                break;
            case 19:
            case 21:
            case 23:
            case 25:
                this.enemies[this.cannonIndex].posX -= this.enemies[this.cannonIndex].speed - 3;
                this.enemies[this.cannonIndex].posY -= this.enemies[this.cannonIndex].speed - 1;
                break;
            case 27:
                if (this.moveType == 1) {
                    // Only type 1 turns on opcode 27, by one direction unit per tick.
                    this.enemies[this.cannonIndex].direction = (this.enemies[this.cannonIndex].direction + 1) % 16;
                }
                this.enemies[this.cannonIndex].posY++;
                break;
            case 33:
                break;
            case 35:
                this.enemies[this.cannonIndex].posY--;
                break;
            case 38:
                this.enemies[this.cannonIndex].direction = (this.enemies[this.cannonIndex].direction + 4) % 16;
                break;
        }
    }

    /**
     * Reads persisted data. If the store holds fewer than two records, it seeds eight records
     * instead and loads nothing but default settings, whatever slot is. Otherwise, slots 0 and 1
     * load the settings record and the score table. A slot N of 2 or more loads game record N+1
     * into the player, items, itemCount and pendingSlot. Any exception is swallowed, so fields keep
     * whatever had been read before the failure.
     */
    public final void loadSlot(int slot) throws Exception {
        System.gc();
        // 读取记录
        try {
            // Passing true creates the store if it is absent, which is what lets the seeding
            // branch below run on first launch.
            this.recordStore = RecordStore.openRecordStore("dragon1", true);
            int idx;
            byte[] gameRecord = new byte[40];
            byte[] scoreRecord = new byte[28];
            // 记录的id索引号从1开始
            // 记录不足时新建全部记录
            if (this.recordStore.getNumRecords() < 2) {
                // Defaults put both progress counters at 1 and index 1 at 1, so a later settings
                // save does not stop the music.
                this.settings[0] = 1;
                this.settings[1] = 1;
                this.settings[2] = 0;
                this.settings[3] = 1;
                for (idx = gameRecord.length - 1; idx >= 0; idx--) {
                    gameRecord[idx] = 0;
                }
                this.recordStore.addRecord(this.settings, 0, this.settings.length); // 1号记录设置
                this.recordStore.addRecord(scoreRecord, 0, scoreRecord.length); // 2号记录
                this.recordStore.addRecord(gameRecord, 0, gameRecord.length); // 3号记录
                this.recordStore.addRecord(gameRecord, 0, gameRecord.length); // 4号记录
                this.recordStore.addRecord(gameRecord, 0, gameRecord.length); // 5号记录
                this.recordStore.addRecord(gameRecord, 0, gameRecord.length); // 6号记录
                this.recordStore.addRecord(gameRecord, 0, gameRecord.length); // 7号记录
                this.recordStore.addRecord(gameRecord, 0, gameRecord.length); // 8号记录
                // After the zero-filled adds, each game record is rewritten with nine zero ints
                // followed by 19. A fresh slot therefore loads hp 19 and everything else as 0.
                writeInt(gameRecord, 0, 0);
                writeInt(gameRecord, 4, 0);
                writeInt(gameRecord, 8, 0);
                writeInt(gameRecord, 12, 0);
                writeInt(gameRecord, 16, 0);
                writeInt(gameRecord, 20, 0);
                writeInt(gameRecord, 24, 0);
                writeInt(gameRecord, 28, 0);
                writeInt(gameRecord, 32, 0);
                writeInt(gameRecord, 36, 19);
                this.recordStore.setRecord(3, gameRecord, 0, gameRecord.length);
                this.recordStore.setRecord(4, gameRecord, 0, gameRecord.length);
                this.recordStore.setRecord(5, gameRecord, 0, gameRecord.length);
                this.recordStore.setRecord(6, gameRecord, 0, gameRecord.length);
                this.recordStore.setRecord(7, gameRecord, 0, gameRecord.length);
                this.recordStore.setRecord(8, gameRecord, 0, gameRecord.length);
            } else {
                if (slot < 2) {
                    this.settings = this.recordStore.getRecord(1);
                    byte[] storedScores = this.recordStore.getRecord(2);
                    for (idx = 0; idx < 7; idx++) {
                        this.highScores[idx] = readInt(storedScores, 4 * idx);
                    }
                } else {
                    // Slot 2 reads record 3, and slot 7 reads record 8, the last seeded record.
                    byte[] storedGame = this.recordStore.getRecord(slot + 1);
                    // Field order must match saveSlot's write order: type, score, five items,
                    // itemCount, pendingSlot, hp.
                    this.player.type = readInt(storedGame, 0);
                    this.player.score = readInt(storedGame, 4);
                    this.items[0] = readInt(storedGame, 8);
                    this.items[1] = readInt(storedGame, 12);
                    this.items[2] = readInt(storedGame, 16);
                    this.items[3] = readInt(storedGame, 20);
                    this.items[4] = readInt(storedGame, 24);
                    this.itemCount = readInt(storedGame, 28);
                    this.pendingSlot = readInt(storedGame, 32);
                    this.player.hp = readInt(storedGame, 36);
                    // The stored score is read and then replaced with 0, so a loaded game starts
                    // from score 0.
                    this.player.score = 0;
                }
            }
            this.recordStore.closeRecordStore();
        } catch (Exception exception) {
            // A failed read still closes the store.
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes persisted data by slot. Slot 0 stores settings and slot 1 stores the score table.
     * Slots 2 and up store the current game into record slot+1, after possibly raising one
     * progress counter. RecordStoreException is caught and ignored, so a failed save gives no sign
     * to the caller.
     */
    public final void saveSlot(int slot) throws Exception {
        int idx;
        if (slot < 2) {
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                if (slot != 0) {
                    byte[] scoreRecord = new byte[28];
                    for (idx = 0; idx < 7; idx++) {
                        writeInt(scoreRecord, 4 * idx, this.highScores[idx]);
                    }
                    this.recordStore.setRecord(2, scoreRecord, 0, scoreRecord.length);
                } else {
                    // Saving settings while index 1 is zero also stops the music at once.
                    this.recordStore.setRecord(1, this.settings, 0, this.settings.length);
                    if (this.settings[1] == 0) {
                        stopMusic();
                    }
                }
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            return;
        }
        if (slot < 5) {
            // settings[0] rises by at most one per save and never past 3. With settings[0] at 1,
            // saving slot 4 makes it 2, while saving slot 2 leaves it alone.
            if (this.settings[0] < slot - 1 && this.settings[0] < 3) {
                this.settings[0] = (byte) (this.settings[0] + 1);
                try {
                    this.recordStore = RecordStore.openRecordStore("dragon1", true);
                    this.recordStore.setRecord(1, this.settings, 0, this.settings.length);
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            // These saved fields keep this snapshot after the call returns.
            this.savedWeaponLevel = this.player.type;
            this.savedScore = this.player.score;
            this.savedItem0 = this.items[0];
            this.savedItem1 = this.items[1];
            this.savedItem2 = this.items[2];
            this.savedItem3 = this.items[3];
            this.savedItem4 = this.items[4];
            this.savedItemCount = this.itemCount;
            this.savedItemSlot = this.pendingSlot;
            this.savedPlayerHp = this.player.hp;
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] gameRecord = new byte[40];
                // This is the big-endian layout loadSlot reads: ten ints of 4 bytes each, 40 bytes
                // in all.
                writeInt(gameRecord, 0, this.savedWeaponLevel);
                writeInt(gameRecord, 4, this.savedScore);
                writeInt(gameRecord, 8, this.savedItem0);
                writeInt(gameRecord, 12, this.savedItem1);
                writeInt(gameRecord, 16, this.savedItem2);
                writeInt(gameRecord, 20, this.savedItem3);
                writeInt(gameRecord, 24, this.savedItem4);
                writeInt(gameRecord, 28, this.savedItemCount);
                writeInt(gameRecord, 32, this.savedItemSlot);
                writeInt(gameRecord, 36, this.savedPlayerHp);
                this.recordStore.setRecord(slot + 1, gameRecord, 0, gameRecord.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        } else {
            // Slots 5 and up use settings[3] against slot-4 in the same way: with settings[3] at
            // 1, saving slot 6 raises it to 2.
            if (this.settings[3] < slot - 4 && this.settings[3] < 3) {
                this.settings[3] = (byte) (this.settings[3] + 1);
                try {
                    this.recordStore = RecordStore.openRecordStore("dragon1", true);
                    this.recordStore.setRecord(1, this.settings, 0, this.settings.length);
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            this.savedWeaponLevel = this.player.type;
            this.savedScore = this.player.score;
            this.savedItem0 = this.items[0];
            this.savedItem1 = this.items[1];
            this.savedItem2 = this.items[2];
            this.savedItem3 = this.items[3];
            this.savedItem4 = this.items[4];
            this.savedItemCount = this.itemCount;
            this.savedItemSlot = this.pendingSlot;
            this.savedPlayerHp = this.player.hp;
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] gameRecord = new byte[40];
                writeInt(gameRecord, 0, this.savedWeaponLevel);
                writeInt(gameRecord, 4, this.savedScore);
                writeInt(gameRecord, 8, this.savedItem0);
                writeInt(gameRecord, 12, this.savedItem1);
                writeInt(gameRecord, 16, this.savedItem2);
                writeInt(gameRecord, 20, this.savedItem3);
                writeInt(gameRecord, 24, this.savedItem4);
                writeInt(gameRecord, 28, this.savedItemCount);
                writeInt(gameRecord, 32, this.savedItemSlot);
                writeInt(gameRecord, 36, this.savedPlayerHp);
                this.recordStore.setRecord(slot + 1, gameRecord, 0, gameRecord.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Inserts player.score into the descending seven-entry table. It finds the first entry
     * strictly below the score, shifts that entry and the ones after it down one place, and writes
     * the score there. With [90,80,70,60,50,40,30] and score 75, i is 2 and the table becomes
     * [90,80,75,70,60,50,40]. A score equal to an entry lands below it, and a score above no entry
     * changes nothing.
     */
    public final void insertHighScore() throws Exception {
        for (int i = 0; i < 7; i++) {
            if (this.highScores[i] < this.player.score) {
                // At the last index there is nothing to shift, so the score just replaces the
                // bottom entry.
                if (6 != i) {
                    // Copying through tmp moves 6-i entries, so the old entry at index 6 falls off
                    // the end.
                    int[] tmp = new int[6 - i];
                    System.arraycopy(this.highScores, i, tmp, 0, tmp.length);
                    System.arraycopy(tmp, 0, this.highScores, i + 1, tmp.length);
                }
                this.highScores[i] = this.player.score;
                return;
            }
        }

    }

    /**
     * Decodes four bytes at offset, most significant first. Masking each byte with 0xff
     * stops sign extension, so bytes FF FF FF FF give -1 and 00 00 00 13 give 19. The caller must
     * leave at least four bytes from the offset.
     */
    private final int readInt(byte[] buffer, int offset) throws Exception {
        int value;

        value = ((buffer[(0 + offset)] & 0xff) << 24);
        value |= ((buffer[(1 + offset)] & 0xff) << 16);
        value |= ((buffer[(2 + offset)] & 0xff) << 8);
        value |= ((buffer[(3 + offset)] & 0xff) << 0);

        return value;
    }

    /**
     * Inverse of readInt, writing the most significant byte first, so any int, negative included,
     * round-trips through the pair.
     */
    private final void writeInt(byte[] buffer, int offset, int value) throws Exception {
        buffer[(0 + offset)] = (byte) ((value >> 24) & 0xff);
        buffer[(1 + offset)] = (byte) ((value >> 16) & 0xff);
        buffer[(2 + offset)] = (byte) ((value >> 8) & 0xff);
        buffer[(3 + offset)] = (byte) ((value >> 0) & 0xff);
    }

    /**
     * Stores g in screenGraphics, applies menu keys in every state but 2000, clips to the 176 by
     * 208 area and draws the current screen back to front. A screen that throws has its exception
     * printed rather than propagated, and the banner step after the try still runs.
     */
    public final void paint(Graphics g) {
        g.setFont(this.plainSmallFont);
        try {
            this.screenGraphics = g;
            if (this.gameState != 2000) {
                updateSoftKeys();
            }

            g.setClip(0, 0, WIDTH, HEIGHT);

            switch (this.gameState) {
                case 2000:
                    clearScreen(g);
                    break;
                case 15: // 载入
                    // The loading bar is a 121-wide outline from x 28, with the fill starting one
                    // pixel inside, so a loadProgress from 0 to 120 stays within the frame.
                    g.setColor(16777215);
                    g.fillRect(0, 0, WIDTH, HEIGHT);
                    g.setColor(0);
                    g.drawString("载入中，请稍等", 88, 134, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0);
                    g.drawRect(28, 154, 121, 10);

                    g.setColor(16711680);
                    g.fillRect(29, 155, this.loadProgress, 9);
                    break;
                case 0:
                case 1:
                    // Drops this canvas's references to these two images while a stage is loading.
                    this.uiImages[4] = null;
                    this.uiImages[5] = null;
                    drawLoading(g);
                    break;
                case 2:
                    drawScrollingBackground(g);
                    if (bossReachActive) {
                        drawBossTrail(g);
                    }
                    paintActors(g);
                    drawEffects(g);
                    drawTitle(g);
                    // Before introShown, the title shows a blinking prompt. Afterwards it shows
                    // the title menu, or the HUD labels when a dialog, help or game-over flag is
                    // set.
                    if (this.introShown) {
                        if (this.modeSelectOpen || this.levelModeOpen || this.levelSelectOpen) {
                            drawHudLabels(g);
                        } else {
                            drawMenuItem(g, menuTexts, this.menuCursor, 1, menuTexts.length - 1, 13565951, 4210752,
                                    0, 16777215,
                                    0, 8421631, -1);
                        }
                        drawInfoText(g);
                    } else {
                        g.setColor(16777215);
                        // 提示文字隔帧闪烁
                        if (this.blink) {
                            drawOutlinedText(g, 88, this.maxPlayerY - 25, "请按任意键", 16777215, 0,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        this.blink = !this.blink;
                        g.drawImage(this.uiImages[13], 88, this.maxPlayerY - 1,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    break;
                case 6:
                    drawHelp(g);
                    drawInfoText(g);
                    break;
                case 16:
                    if (!shopVisited) {
                        shopVisited = true;
                    }

                    drawShopScreen(g);
                    break;
                case 7:
                    drawAbout(g);
                    drawInfoText(g);
                    break;
                case 8:
                    drawHighScores(g);
                    drawInfoText(g);
                    break;
                case 3:
                    if (!this.inDialog || this.dialogState == 1) {
                        // During play, chapter 1 in phase 0 is all black, and a dialog whose
                        // dialogState is not 1 shows the info screen. Otherwise the scene is drawn
                        // back to front with the HUD last.
                        if (this.chapter == 1 && this.levelTick == 0) {
                            drawBlackScreen(g);
                            break;
                        } else {
                            drawScrollingBackground(g);
                            // Actors and bullets are hidden during a dialog unless this stage
                            // phase is marked 2 or the chapter is 3.
                            if (!this.inDialog || stageTable[this.chapter - 1][this.dialogPage] == 2 || this.chapter == 3) {
                                paintActors(g);
                                paintDebris(g);
                            }
                            if (this.chapter == 1 && this.bossReachActive) {
                                drawBossTrail(g);
                            }
                            // These effect layers are skipped while the player is hidden.
                            if (!this.player.hidden) {
                                if (this.barrageActive) {
                                    drawBarrage(g);
                                }
                                if (this.columnGrowing) {
                                    drawStack(g);
                                }
                                if (this.columnRising) {
                                    drawBase(g);
                                }
                                if (this.overlayShown) {
                                    drawWave(g);
                                }

                            }
                            drawMarkers(g);
                            drawEffects(g);
                            if (!this.inDialog) {
                                drawDrops(g);
                            }
                            // The player is drawn after actors and effects so it sits above them,
                            // and is left out while input is locked or a dialog is open.
                            if (!this.gameLost && !this.inDialog) {
                                drawPlayer(g);
                            }
                            drawScore(g);
                            if (!this.inDialog) {
                                drawBomb(g);
                                drawItems(g);
                            }
                            drawChargeBar(g);
                            drawHpBar(g);
                            if (!this.inDialog) {
                                drawBossBar(g);
                            }

                            if (continueOffered) {
                                drawFailScreen(g);
                            }
                        }
                    } else {
                        drawInfoScreen(g);
                    }
                    // 暂停菜单
                    if (this.menuOpen) {
                        // The pause overlay clears a 176 by 220 area, widening the clip past the
                        // 208-pixel height used elsewhere. It then draws the pause title unless
                        // input is locked, and a menu from pauseMenuTexts.
                        g.setColor(0);
                        g.setClip(0, 0, WIDTH, 220);
                        g.fillRect(0, 0, WIDTH, 220);
                        g.drawImage(this.uiImages[9], 121 - (this.arrowsOut ? 0 : 2) + 5, 203, Graphics.BOTTOM | Graphics.LEFT);
                        drawClippedMirrored(g, 39 + (this.arrowsOut ? 0 : 2) - 5, 187, this.uiImages[9], 0, 0, 16, 16);
                        if (!this.gameLost) {
                            drawOutlinedText(g, 88, 104, "暂停", 16777215, 0,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (this.modeSelectOpen || this.levelModeOpen || this.levelSelectOpen) {
                            drawHudLabels(g);
                        } else {
                            drawMenuItem(g, pauseMenuTexts, this.menuCursor, 1, menuTexts.length - 1, 13565951, 4210752,
                                    0, 16777215, 0, 8421631, -1);
                        }
                    }
                    break;
                case 4:
                    // The stats screen shows its menu only while menuOpen is set.
                    drawStats(g, this.tallyStep);
                    if (this.menuOpen) {
                        if (this.modeSelectOpen || this.levelModeOpen || this.levelSelectOpen) {
                            drawHudLabels(g);
                        } else {
                            drawMenuItem(g, pauseMenuTexts, this.menuCursor, 0, pauseMenuTexts.length,
                                    13565951, 4210752, 0, 16777215,
                                    0, 8421631, -1);
                        }
                    }
                    drawInfoText(g);
                    break;
                default:
                    break;
            }
            // Drawn after every screen, so the continue prompt is always on top.
            if (this.awaitingKey) {
                drawOutlinedText(g, "按任意键继续", 88, 104, 16711680, 16777215, Graphics.TOP | Graphics.HCENTER,
                        this.smallFont);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (purchasePrompt) {
            g.drawImage(this.payStartImage, 10, 0, 0);
            drawInfoText(g);
        }
    }

    private final void drawBlackScreen(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Draws seven rows 20 pixels apart from y 40, each with a label cut from images[54] and the
     * table value drawn at x 136. Row 0 takes an 18-wide region at source x 92. Rows 1 to 6 take
     * 13-wide regions at source x 16*(6-idx), so row 1 uses x 80 and row 6 uses x 0.
     */
    private final void drawHighScores(Graphics g) throws Exception {
        // 清屏
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(16711680);
        drawOutlinedText(g, 88, 25, "名誉榜", 16777215, 15749120,
                Graphics.BOTTOM | Graphics.HCENTER);
        // 画排行榜
        g.setColor(16777215);

        for (int idx = 0; idx < 7; idx++) {
            if (idx > 0) {
                drawClipped(g, 30, 40 + idx * 20, this.images[54], 16 * (6 - idx), 0, 13, 16);
            } else {
                drawClipped(g, 28, 40 + idx * 20, this.images[54], 92, 0, 18, 16);
            }
            drawNumber(g, 136, 40 + idx * 20, this.highScores[idx]);
        }

    }

    /**
     * The scroll bar on the right spans textTopLine to textTopLine plus textBoxRows, and the text
     * itself comes from aboutLines.
     */
    private final void drawAbout(Graphics g) throws Exception {
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        drawVerticalBar(g, 158, 8, textTopLine, textTopLine + textBoxRows, 9, 0, 12632256, 255);
        g.setColor(16711680);
        g.drawString("关于", 88, 15, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        drawTextBox(g, this.aboutLines);
    }

    /**
     * Draws the text eight times in outlineColor, one pixel off in every direction, then once in
     * fillColor on top. The fill must come last to cover the middle of the outline. The clip is
     * reset first, so any clip the caller set is lost.
     */
    private final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor,
            int anchor, Font font) throws Exception {
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the right label at x 166 and the left label at x 10, both bottom-anchored at y 202; a
     * null label is skipped.
     */
    private final void drawInfoText(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(16777215);
        if (this.rightSoftLabel != null)
            g.drawString(this.rightSoftLabel, 166, 202, Graphics.RIGHT | Graphics.BOTTOM);
        if (this.leftSoftLabel != null)
            g.drawString(this.leftSoftLabel, 10, 202, Graphics.BOTTOM | Graphics.LEFT);
    }

    /*
     * Draws every screen of a vertical-scrolling shooter on a fixed 176x208 canvas: loading, title,
     * help, info, stage results, the scrolling tile background, the player ship with its effects,
     * enemies, shots and menu labels. The background is pre-rendered by buildFrame into six 48-pixel
     * banner buffers, and drawScrollingBackground stacks them using rotation and bgScrollY as a
     * scroll offset. Timers and flags such as flashTimer, shieldTimer, barrageTimer, chargeLevel
     * and player.phase advance once per draw call, so each method must be called once per frame for
     * its animation to keep its speed. The field loopIndex is shared: several draw loops overwrite it,
     * while drawSmallExplosion, drawLargeExplosion and spawnEnemyDebris read it as the current enemies slot, so it
     * must be set just before those calls.
     */


    /**
     * Graphics.HCENTER | Graphics.TOP (1 + 16), used to center titles horizontally.
     */
    private static final int STRING_ALIGN = 17;
    public static final short WIDTH = 176;
    public static final short HEIGHT = 208;
    /**
     * Tiles per background row; 11 tiles of 16 pixels span the 176-pixel width.
     */
    private static final int NUM_COLUMNS = 11;
    private String[] helpLines;
    public int gameCount;
    public boolean playerHit = false;
    public int retryCount;
    public short firstSpeed;
    public int keyStatus;
    public boolean enemyDown = false;
    // images
    public Image gameImage = null;
    public int keyStatusPre;
    /**
     * Which of the six banner slots the last built frame went into; also shifts the stacking order
     * in drawScrollingBackground.
     */
    private byte rotation = 0;

    /**
     * 说明
     * @param g
     */
    private final void drawHelp(Graphics g)
    {
    	// Vertical offset of the title; it grows by one font line plus a pixel for each scrolled
    	// line.
    	int titleOffset = helpScroll * (smallFont.getHeight() + 1);
    	g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0x000000);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		
		// Scroll bar on the right edge: the window from textTopLine to textTopLine + textBoxRows
		// out of lineCount + 9 lines, black frame, grey track, blue thumb.
		drawVerticalBar(g, 158, 8, textTopLine,  textTopLine + textBoxRows, lineCount + 2 + 7, 0x000000,  0xc0c0c0, 255);		
		g.setColor(0xff0000);
		g.drawString("帮助", WIDTH >> 1, 4 - titleOffset, STRING_ALIGN);

		g.setColor(0xffffff);
		drawTextBox(g, helpLines);

		//显示操作说明
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		           
		 // Each row is 20 pixels tall and starts one row after the help text; with 5 help lines
		 // and textTopLine 2 the first row lands at y = 40 + 4 * 20 = 120.
		 g.drawImage(images[53], 10, 40+(helpLines.length-textTopLine+1)*20, 0); 
		 g.drawString("炸弹能全屏幕攻击", 30, 40+(helpLines.length-textTopLine+1)*20, 0);
		 g.drawImage(images[61], 10, 40+(helpLines.length-textTopLine+2)*20, 0);
		 g.drawString("增加能量盾牌使飞", 30, 40+(helpLines.length-textTopLine+2)*20, 0);
		 g.drawString("行器处于无敌状态", 30, 40+(helpLines.length-textTopLine+3)*20, 0);
		 g.drawImage(images[52], 10, 40+(helpLines.length-textTopLine+2+2)*20, 0);
		 g.drawString("喷射激光炮", 30, 40+(helpLines.length-textTopLine+2+2)*20, 0);
		 g.drawImage(images[50], 10, 40+(helpLines.length-textTopLine+2+3)*20, 0);
		 g.drawString("增长子弹级别", 30, 40+(helpLines.length-textTopLine+2+3)*20, 0);
		 g.drawImage(images[51], 10, 40+(helpLines.length-textTopLine+2+4)*20, 0); 
		 g.drawString("增加飞行器能量", 30, 40+(helpLines.length-textTopLine+2+4)*20, 0); 
		 // The clip is reset so later drawing on this canvas is not cut to the text box.
		 g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Draws a frame, a track and a thumb. The thumb runs from windowStart to windowEnd out of
     * total, scaled into height pixels; with height 158, windowStart 10, windowEnd 20 and a total
     * of 40, it starts 39 pixels down and is 79 - 39 - 2 = 38 pixels tall.
     */
    public final void drawVerticalBar(Graphics g, int height, int barWidth, int windowStart, int windowEnd, int total, int frameColor, int trackColor, int thumbColor)
    {
            int thumbTop = height * windowStart / total;
            // A window end past the total is cut back so the thumb never runs below the track.
            if (windowEnd > total)
            {
            	windowEnd = total;
            }
             
            g.setColor(frameColor);
            // Outer frame, one pixel larger on each side than the track drawn next.
            g.fillRect(WIDTH-barWidth, 20, barWidth, height);
            g.setColor(trackColor);
            g.fillRect(WIDTH - (barWidth - 1), 20 + 1, barWidth - 2, height - 2);
            g.setColor(thumbColor);
            g.fillRect(WIDTH - (barWidth - 1), thumbTop + 20 + 1, barWidth - 2, height * windowEnd / total - thumbTop - 2);
    }

    /**
     * Shows the label for each open selector; more than one may be drawn in the same frame if
     * several flags are set.
     */
    private final void drawHudLabels(Graphics g) throws Exception
    {

    	if (modeSelectOpen)
            {
    		drawMenuItem(g, difficultyNames, 		 modeChoice, 	   0, 2, 0xceffff, 0x404040, 0, 0xFFFFFF, 0, 0x8080FF, -1);
    		
            }
    	if (levelModeOpen)
            {
            	drawMenuItem(g, difficultyNames, 		 levelModeChoice, 	   0, 2, 0xceffff, 0x404040, 0, 0xFFFFFF, 0, 0x8080FF, -1);
              }
    	if (levelSelectOpen)
            {
    		// The value passed in the arrow slot is one more than settings[0] or settings[3],
    		// chosen by settings[2].
    		drawMenuItem(g, levelNames, 			choiceIndex, 				   0, settings[2] == 0 ? settings[0] + 1 : settings[3] + 1, 0xceffff, 0x404040, 0, 0xFFFFFF, 0, 0x8080FF, -1);
              }
            
            
    }

   
    /**
     * Only g, labels and selected shape the output; the rest of the color and type arguments are not
     * read here. arrowsOut flips on every call, so the arrows jitter by 2 pixels every other frame.
     */
    public final void drawMenuItem(Graphics g, String[] labels, int selected, int type,
            int arrowType, int bgColorOn, int bgColorFocus, int frameColor, int textColorOn,
            int textColorFocus, int commandTextColor, int commandBgColor) throws Exception
    {
    	// Entry 4 is special: it switches to one of two single-entry label sets picked by
    	// settings[1] and shows its first entry.
    	if (selected == 4)
        {
            labels = (settings[1] == 1 ? musicOnLabel : musicOffLabel);
            selected = 0;
        }
            // In state 3 only the text is drawn, near the bottom edge, anchored HCENTER | BOTTOM
            // (33).
            if (gameState == 3) {
                arrowsOut = !arrowsOut;
              
               g.setColor(0xFFFFFF);
          	   g.drawString(labels[selected], 88, HEIGHT-6, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else 
            {
            	// Two copies of uiImages[9] frame the label, the right one whole and the left one
            	// cut to its top-left 16x16 region; both move 2 pixels on alternate calls.
            	g.drawImage(uiImages[9], 121 - (arrowsOut ? 0:2), HEIGHT-40, Graphics.BOTTOM | Graphics.LEFT);
            	drawClippedMirrored(g, 39 + (arrowsOut ? 0:2), HEIGHT-56, uiImages[9], 0, 0, 16, 16);
            	arrowsOut = !arrowsOut;
            	g.setColor(0xFFFFFF);
            	g.drawString(labels[selected], 88, HEIGHT-41, Graphics.BOTTOM | Graphics.HCENTER);

            }
    }

    private final void drawInfoScreen(Graphics g) throws Exception
    {
            drawInfoPanel(g);
    }

    /**
     * About screen
     * @param g
     * @throws Exception
     */
    private final void drawInfoPanel(Graphics g) throws Exception
    {
    	// Reaching the info panel marks the game as exiting and requests music track 5 on every
    	// redraw.
    	this.exiting = true;
    	playMusic(5, 0);
		g.setColor(0);
		g.fillRect(0,0,WIDTH,HEIGHT);
		g.drawImage(uiImages[7], 19, 58, 0);
		g.setColor(0xffff00);
		drawTextBox(g, infoLines);
    }

    /**
     * Success interface is displayed
     * @param g
     * @param step
     * @throws Exception
     */
    private final void drawStats(Graphics g, int step) throws Exception
    {
    		g.setColor(0x000000);
    		g.fillRect(0, 0, WIDTH, HEIGHT);
            // Steps past 11 show the full screen; steps below 1 leave only the black background.
            if (step > 11)
            {
                step = 11;
            }
            if (step < 1)
            {
                return;
            }
            switch (step)
            {
	            	case 11:
	            	drawNumber(g, 129, 146, player.score);
	                case 10:
	                	 drawShadowText(g, WIDTH/2-58, 145, "总积分", 0xffffff, 0xF05000);
	                case 9:
	                	drawNumber(g, 129, 126, scoreBase);
	                case 8:
	                	 drawShadowText(g, WIDTH/2-56, 125, "积分", 0xffffff, 0x045004);
	                case 7:
	                	 drawShadowText(g, 75, 103, "=", 0xffffff, 0x045004);
	                	 drawNumber(g, 129, 105, hpBonus);
	                case 6:
	                	 drawEnergyBar(g);
	                case 5:
	                	 drawShadowText(g, WIDTH/2-56, 90, "能量", 0xffffff, 0x045004);
	                case 4:
	                	 drawShadowText(g, 75, 68, "=", 0xffffff, 0x045004);
	                	 drawNumber(g, 129, 70, hitRateBonus);
	                case 3:
	                	 drawNumber(g, 115, 56, hitRate);
	                     g.drawImage(images[0], 129, 57, 0);
	                case 2:
	                	 drawShadowText(g, WIDTH/2-56, 55, "击落率", 0xffffff, 0x045004);
	                case 1:
	                	 
	                	 drawOutlinedText(g, WIDTH/2, HEIGHT/2-87, "本关成绩", 0xffffff, 0xF05000, STRING_ALIGN);
	                	 break;
	                default:
	                	 break;
            }
    }

    /**
     * Clamps a negative player.hp to 0 in place, so the player sprite itself is changed. Each hit
     * point is 3 pixels of green from x = 90, with brown filling the rest of the 57-pixel track;
     * hp 10 gives 30 green and 27 brown pixels, and hp 19 fills the bar.
     */
    private final void drawEnergyBar(Graphics g) throws Exception
    {
            if (player.hp < 0)
            {
                player.hp = 0;
            }

            g.drawImage(images[62], 77, 92, 0);
            
            g.setColor(0x06FF00);
            g.fillRect(WIDTH/2+2, 97, player.hp * 3, 2);

            g.setColor(0x804834);
            g.fillRect(WIDTH/2+2 + player.hp * 3, 97, 57 - player.hp * 3, 2);
    }

    /**
     * Display the text with outline
     * @param g
     * @param x
     * @param y
     * @param text
     * @param fontColor Font color
     * @param outlineColor Outline colour
     */
    private final void drawOutlinedText(Graphics g, int x, int y, String text,  int fontColor,
            int outlineColor, int anchor) throws Exception
    {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.setColor(fontColor);
            g.drawString(text, x, y, anchor);
    }

    private final void drawShadowText(Graphics g, int x, int y, String text, int fontColor,
            int outlineColor) throws Exception
    {
            // Anchor 0 is treated by MIDP as TOP | LEFT, so x and y are the top-left corner.
            drawOutlinedText(g, x, y, text, fontColor, outlineColor, 0);
    }
    
    /**
     * Draws number right-aligned so its last digit starts at x, moving 8 pixels left per digit,
     * using the 10-pixel-high digit strip images[69]. Digit d from 1 to 9 is cut at x = 8d - 8 and
     * 0 at x = 72; for 205 the glyphs are cut at 32, 72 and 8 and drawn at x, x - 8 and x - 16. Only the
     * lowest seven digits appear, and loopIndex is overwritten.
     */
    private final void drawNumber(Graphics g, int x, int y, int number) throws Exception
    {
            int remaining = number;
            loopIndex = 0;
            while (loopIndex < 7)
            {
                    // A number that is 0 from the start still shows one zero; otherwise the loop
                    // stops once the remaining digits run out.
                    if (remaining == 0)
                    {
                        if (loopIndex == 0)
                        {
                                drawClipped(g, x, y, images[69], 72, 0, 8, 10);
                        }
                            return;
                    }
                    if (remaining % 10 != 0)
                    {
                        drawClipped(g, x - 8 * loopIndex, y, images[69], (remaining % 10 * 8) - 8, 0, 8, 10);
                    }
                    else
                    {
                    	drawClipped(g, x - 8 * loopIndex, y, images[69], 72, 0, 8, 10);
                    }
                        remaining /= 10;
                        loopIndex++;
            }
    }


   

    private final void drawLoading(Graphics g) throws Exception
    {
		g.setColor(0xffffff);
		g.fillRect(0, 0, WIDTH, HEIGHT);
        g.drawImage(uiImages[2], 0, 0, 0);
        g.setColor(0);
        g.drawString("载入中，请稍等", WIDTH >> 1, HEIGHT / 2 + 30, STRING_ALIGN);
        // The progress bar is only shown in state 1; other states show just the splash and
        // message.
        if (gameState == 1)
        {
                g.setColor(0);
                g.drawRect(28, HEIGHT / 2 + 50, 121, 10);
                g.setColor(0xff0000);
                g.fillRect(29, HEIGHT / 2 + 51, scanIndex, 9);
        }
    }

    private final void drawTitle(Graphics g) throws Exception
    {
    		g.drawImage(uiImages[0], WIDTH >> 1, 20, Graphics.HCENTER | Graphics.TOP);
        
            g.drawImage(uiImages[7], WIDTH >> 1, HEIGHT / 2 - 45, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Renders three tile rows of the current chapter into banner slot ((frameNum - 1) / 3) % 6.
     * frameNum % 3 picks the tile sheet and how many 16-pixel tiles each sheet row holds. Tile n
     * is cut at (n % count * 16, n / count * 16), so with 8 per row tile 10 comes from (32, 16).
     */
    private final void buildFrame(int frameNum) throws Exception
    {
    	// chapter is 1-based; chapter 1 reads levelData[0].
    	if (levelBytes == null)
        {
    		levelBytes = levelData[this.chapter - 1];
        }

            try
            {
                int tileSheet = 0;
                int tilesPerRow = 0;
                // Number of tile rows in this chapter's map.
                int rowCount = levelBytes.length / NUM_COLUMNS;
                if (frameNum % 3 == 1)
                {
            		tileSheet = 100;
            		tilesPerRow = 8;
                }
                else if (frameNum % 3 == 2)
                {
                	tileSheet = 116;
                	tilesPerRow = 8;
                }
                else if (frameNum % 3 == 0)
                {
                	tileSheet = 147;
                	tilesPerRow = 17;
                }
                
                rotation = (byte)((frameNum - 1) / 3 % 6);

                // Rows are taken from the end of the map backward: with 100 rows, frame 1 reads
                // rows 97 to 99 and each later frame moves the window one row toward the start.
                for (int row = 2; row >= 0; row--)
                {
                    for (int col = NUM_COLUMNS; col-- != 0;)
                    {
                        byte tile = levelBytes[(row + rowCount - 3 - (frameNum - 1)) * NUM_COLUMNS + col];
                        drawClipped(bufferGraphics[rotation], col * 16, row * 16, images[tileSheet], tile % tilesPerRow * 16, tile / tilesPerRow * 16, 16, 16);
                    }
                }
            }
            catch (Exception e)
            {
            	// A row index before the start of the map throws and ends the frame early;
            	// levelBytes is dropped either way so the next call fetches the map again.
            	levelBytes = null;
            }
            levelBytes = null;
    }
   

  

    /**
     * Stacks the six banners into a 288-pixel column and shifts it by bgScrollY. Banner i sits
     * at ((6 - i + rotation) % 6) * 48 + bgScrollY - 82; with rotation 0 and bgScrollY 0,
     * banner 0 is at -82 and banner 5 at -34. Leaves loopIndex at -1.
     */
    private final void drawScrollingBackground(Graphics g) throws Exception
    {
	    	g.setColor(0);
            g.setClip(0, 0, WIDTH, HEIGHT);
            g.fillRect(0, 0, WIDTH, HEIGHT);

            // A dead player cancels the wave overlay.
            if (!player.active)
            {
            	overlayShown = false;
            }

            loopIndex = 5;
            while (loopIndex >= 0)
            {
                g.drawImage(bannerImages[loopIndex], 0, (6 - loopIndex + rotation) % 6 * 48 + bgScrollY - 80 - 2, 0);
                loopIndex--;
            }
    }
   
    private final void drawPlayer(Graphics g) throws Exception
    {
	       
	        // animFrame loops 0 to 11, which divides evenly by both 2 and 3 for the alternating
	        // exhaust frames.
	        animFrame++;
	        if (animFrame >= 12)
	        {
	        	animFrame = 0;
	        }
	        // Charge glow grows in three steps at levels 1-2, 3-4 and 5-6; from 7 it alternates
	        // two frames by parity.
	        if (chargeLevel > 0)
	        {
	                if (chargeLevel < 3)
	                {
	                	 g.drawImage(images[55], player.posX - 9, player.posY - 12 - 12, 0);    
	                }
	                else if (chargeLevel < 5)
	                {
	                	 g.drawImage(images[56], player.posX - 15, player.posY - 12 - 22, 0);
	                }
	                else if (chargeLevel < 7)
	                {
	                	 g.drawImage(images[57], player.posX - 22, player.posY - 12 - 34, 0);
	                }
	                else {
	                        // At exactly level 17 parity stops changing, so blink toggles each
	                        // frame to keep the alternation going.
	                        if (chargeLevel == 17)
	                        {
	                        	blink = !blink;
	                        }
	                        if (chargeLevel != 17 && chargeLevel % 2 == 0 || (chargeLevel == 17 && blink))
	                        {
	                        	 g.drawImage(images[25], player.posX - 15, player.posY - 12 - 31, 0);
	                        }
	                        else if (chargeLevel != 17 && chargeLevel % 2 == 1 || (chargeLevel == 17 && !blink))
	                        {
	                        	 g.drawImage(images[26], player.posX - 19, player.posY - 12 - 41, 0);
	                        }
	                }
	        }
            // Each ship frame is cut out of a wider strip, so the clip keeps only shipFrameWidths[tilt
            // + 3] pixels around posX and 25 pixels from posY - 12.
            g.setClip(player.posX - shipFrameWidths[player.tilt+3] / 2, player.posY - 12, shipFrameWidths[player.tilt+3], 25);
            g.drawImage(images[1 + player.type / 3], player.posX-shipFrameX[player.tilt+3] - shipFrameWidths[player.tilt+3] / 2, player.posY - 12, 0);
            g.setClip(0, 0, WIDTH, HEIGHT);
	        if (keyTwoHeld && !steeringToCenter)
	        {
	        	g.drawImage(images[22 + animFrame % 2], player.posX - 7, player.posY + 12, 0);
	            g.drawImage(images[22 + animFrame % 2], player.posX + 2, player.posY + 12, 0);
	        }
	            
	        // The twin exhaust flames only show when no special state is running.
	        if (!steeringToCenter && !flyingOut && !columnGrowing && !fireHeld && !barrageActive && !overlayShown&& !player.exploding)
	        {
	                g.drawImage(images[20 + animFrame % 2], player.posX - 10, player.posY - 8, Graphics.BOTTOM | Graphics.LEFT);
	                g.drawImage(images[20 + animFrame % 2], player.posX + 5, player.posY - 8, Graphics.BOTTOM | Graphics.LEFT);
	        } 
	        g.drawImage(images[4 + animFrame % 3], player.posX -3, player.posY - 12, Graphics.BOTTOM | Graphics.LEFT);
	        // Two flashes at ticks 2 and 4; after tick 22 the timer is set to -1 so the increment
	        // below leaves it at 0.
	        if (invulnerable)
	        {
	                if (flashTimer == 2 || flashTimer == 4)
	                {
	                        g.drawImage(images[9], player.posX - 18, player.posY - 12, 0);
	                }
	                if (flashTimer > 22)
	                {
	                    invulnerable = false;
	                    flashTimer = -1;
	                }
	                flashTimer++;
	        }

	        // Steps 0 to 7 draw a four-stage muzzle effect, two steps per image; step 8 ends both
	        // pickupFlash and tierUpFlash. animCounter keeps counting up on every call while pickupFlash is still
	        // set.
	        if (tierUpFlash && player.pickupFlash)
	        {
	                switch (player.animCounter)
	                {
		                    case 0:
		                    case 1:
		                    {
			                    	g.drawImage(images[7 + 2 * (player.type / 3)], player.posX - 18, player.posY - 12, 0);
		                    }
		                    break;
		                    case 2:
		                    case 3:
		                    {
		                        	g.drawImage(images[8 + 2 * (player.type / 3)], player.posX - 18, player.posY - 12, 0);
		                    }
		                    break;
		                    case 4:
		                    case 5:
		                    {
		                       	g.drawImage(images[7], player.posX - 8, player.posY + 13, 0);
		                        g.drawImage(images[7], player.posX + 1, player.posY + 13, 0);
		                    }
		                    break;
		                    case 6:
		                    case 7:
		                    {
		                        g.drawImage(images[8], player.posX - 6, player.posY + 13, 0);
		                        g.drawImage(images[8], player.posX + 1, player.posY + 13, 0);
		                    }
		                    break;
		                    case 8:
		                    {
			                    	player.pickupFlash = false;
			                    	tierUpFlash = false;
		                    }
		                    break;
	                }
	                player.animCounter++;
	        }
	        else if (player.pickupFlash)
	        {
	                // Three five-step images, then after step 14 player.pickupFlash is cleared.
	                if (player.animCounter < 5)
	                {
	                	g.drawImage(images[40], player.posX - 27, player.posY - 26, 0);
	                }
		            else if (player.animCounter < 10)
		            {
		            	g.drawImage(images[41], player.posX - 18, player.posY - 20, 0);
		            }
		            else if (player.animCounter < 15)
		            {
		            	g.drawImage(images[42], player.posX - 15, player.posY - 8, 0);
		            }
	                else
		            {
		            	player.pickupFlash = false;
		            }
	                player.animCounter++;
	        }

	        // phase advances once per call: two frames each of three explosion images, then at
	        // phase 7 the player is marked dead and the death time is stored.
	        if (player.exploding)
	        {
		            player.tick++;
		            switch (player.tick)
		            {
			                case 1:	case 2:
			                {
			                	g.drawImage(images[13], player.posX - 15, player.posY - 16, 0);
			                }
			                break;
			                case 3:	case 4:
			                {
			                	
			                	g.drawImage(images[14], player.posX - 13, player.posY - 16, 0);
			                }
			                break;
			                case 5:	case 6:
			                {
			                	g.drawImage(images[15], player.posX - 6, player.posY - 14, 0);
			                }
			                break;
			                case 7:
			                {
			                	  player.active = false;
				             	  continueOffered = true;
				             	  startTime = System.currentTimeMillis();
			                }
			                break;
		            }
	        }
	
	
	        // Shield image changes at ticks 0-2, 3-5 and 6 on; the shield is switched off once the
	        // timer reaches 100.
	        if (shieldActive)
	        {
	                if (shieldTimer <= 2)
	                {
	                		g.drawImage(images[35], player.posX - 14, player.posY - 19, 0);
	                }
	                else if (shieldTimer <= 5)
	                {
	                		g.drawImage(images[34], player.posX - 19, player.posY - 15, 0);
	                }
	                else
	                {
	                		g.drawImage(images[36], player.posX - 17, player.posY - 15, 0);
	                }

	                if(shieldTimer >=100)
	             	{
	                	shieldActive = false;
	             	}
	                shieldTimer++;
	        }

            // A pending reset clears the hit counter once and drops the request.
            if (player.resetHit)
            {
            		player.resetHit = false;
            		player.hitCount = 0;
            }

    }
    
    /**
     * Cycles three beam images above the player on barrageTimer % 3; this method only reads the
     * timer, apart from resetting it to 0 once it passes 50.
     */
    private final void drawBarrage(Graphics g) throws Exception
    {
    	 if (barrageTimer % 3 == 0)
             {
    			 g.drawImage(images[27], player.posX - 10, player.posY - 130, 0);   
                    
             }
    	 else
	    	 if (barrageTimer % 3 == 1)
	         {
	    		 g.drawImage(images[28], player.posX - 15, player.posY - 131, 0);    
	         }
	         else if (barrageTimer % 3 == 2)
	         {
	        	 g.drawImage(images[29], player.posX -7, player.posY-100, 0);    
	         }
	    	 if (barrageTimer > 50)
	             {
	    			 barrageActive = false;
	                 barrageTimer = 0;
	             }
    }

    	
    /**
     * Maps steps of the boss's reach attack to trail images: up to 3 gives 82, 4-8 gives 83, 9-13
     * gives 84, 14-18 gives 85, anything higher gives 0. Values of 0 or below also fall in the first range.
     */
    private final int trailSegmentImage(int step) throws Exception {
    	if (step <= 3)
        {
                return 82;
        }

        if (step <= 8)
        {
                return 83;
        }

        if (step <= 13)
        {
                return 84;
        }
        if (step <= 18)
        {
                return 85;
        }
        return 0;
    }
    
    
    
	
    /**
     * Walks all 48 slots of playerShots, so that array must hold at least 48 sprites. frame % 3 picks
     * state 16, 17 or 18 with a matching offset for drawStatusImage.
     */
    private final void drawMarkers(Graphics g) throws Exception
    {
		loopIndex = 0;
		while (loopIndex < 48) 
		{
			if(playerShots[loopIndex].active){
				switch(playerShots[loopIndex].frame % 3)
				 {
				case 0:
					drawStatusImage(16,playerShots[loopIndex].type,(playerShots[loopIndex].posX) - 1,(playerShots[loopIndex].posY) - 4);
					break;
				case 1:
					drawStatusImage(17,playerShots[loopIndex].type,(playerShots[loopIndex].posX) - 1,(playerShots[loopIndex].posY) - 8);
					break;
				case 2:
					drawStatusImage(18,playerShots[loopIndex].type,(playerShots[loopIndex].posX) - 2,(playerShots[loopIndex].posY) - 16);
					break;
			}
			
		}
			loopIndex++;
	  }	  
	}


    /**
     * Draws a column columnLength * 8 pixels tall above the player; beyond 4 links the top is
     * rebuilt from segments 4 links apart. For columnLength 10, one images[32] segment is drawn at
     * posY - 35 and then an images[31] top 16 pixels tall at posY - 24. stackCount is left with
     * the last value used.
     */
    private final void drawStack(Graphics g) throws Exception 
    {
        stackCount = columnLength;       
        drawClipped(g, player.posX - 16, player.posY - stackCount * 8 - 8, images[30], 0, 0, 32, stackCount * 8);
        if (stackCount <= 4)
        {
        	return;
        }
        else 
        {
	        for (stackCount = columnLength - 4; stackCount > 4; stackCount -= 4)
	        {
	        	g.drawImage(images[32], player.posX - 16, player.posY - stackCount * 8 - 8 + 21, 0);
	        }
	        drawClipped(g, player.posX - 16, player.posY - stackCount * 8 - 8, images[31], 0, 0, 32, stackCount * 8);    
        }
    }
	
	    
    /**
	 * Draws the base
	 */
	private final void drawBase(Graphics g) 
	{
		// Five 28-pixel segments are stacked upward from baseY, then the top piece, all lifted by
		// 8 pixels per chain link. stackCount ends at 6.
		for (stackCount = 1; stackCount < 6; stackCount++)
		{
	    	g.drawImage(images[32], baseX - 16, baseY - stackCount * 28- 28 - columnLength * 8 , 0);
	    }
	    g.drawImage(images[31], baseX - 16, baseY - 28 - columnLength * 8, 0);
	}	
  
    private final void drawWave(Graphics g) throws Exception 
    {
		// Stage 6 or more ends the overlay without drawing.
		if(waveStep >=6 )
		{
			overlayShown = false;
			return;
		}
		// Picks one of four frames, images[46] to images[49]; waveStep 5 wraps back to the first.
		animPhase = waveStep % 4;
		
		// The centre piece rises 40 pixels per step, from y 160 at waveStep 0 to y -40 at waveStep 5.
		g.drawImage(images[33], 61 , 160 - waveStep*40, 0);
		// Anchor 3 is HCENTER | VCENTER; the six copies form two columns narrowing toward the
		// bottom.
		g.drawImage(images[46 + animPhase], 30 , 50, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(images[46 + animPhase], 146 , 50, Graphics.HCENTER | Graphics.VCENTER);			
		g.drawImage(images[46 + animPhase], 40 , 100, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(images[46 + animPhase], 136 , 100, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(images[46 + animPhase], 50 , 150, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(images[46 + animPhase], 126 , 150, Graphics.HCENTER | Graphics.VCENTER);
	}
	    
    /**
     * Draws enemies[loopIndex] as a 16-pixel sprite centred on its position plus (offsetX, offsetY). Phase
     * 0-12 picks one of three images; at phase 4 and 8 the ranges overlap and two images are
     * drawn. When bgScrolling the sprite also drops by phase pixels.
     */
    private final void drawSmallExplosion(Graphics g,int offsetX,int offsetY) throws Exception 
    {
        if( enemies[loopIndex].tick >= 0 && enemies[loopIndex].tick <= 4 )
	    {                 	
        	g.drawImage(images[43], enemies[loopIndex].posX-8 + offsetX, bgScrolling ?(enemies[loopIndex].posY-8+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-8 + offsetY), 0);	              
    	}								
		if( 4 <= enemies[loopIndex].tick && enemies[loopIndex].tick <= 8 )
	    {
			g.drawImage(images[44], enemies[loopIndex].posX-8 + offsetX, bgScrolling ?(enemies[loopIndex].posY-8+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-8 + offsetY), 0);
		}
		if( 8 <= enemies[loopIndex].tick && enemies[loopIndex].tick <= 12 )
	    {
			g.drawImage(images[45], enemies[loopIndex].posX-8 + offsetX, bgScrolling ?(enemies[loopIndex].posY-8+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-8 + offsetY), 0);
		}
	}
    /**
     * Same as drawSmallExplosion for a 32-pixel sprite, with four phase bands (0-4, 4-6, 6-9, 9-12)
     * and the same overlaps at the band edges.
     */
    private final void drawLargeExplosion(Graphics g,int offsetX,int offsetY) throws Exception 
    {
	       if( enemies[loopIndex].tick >= 0 && enemies[loopIndex].tick <= 4 )
	       {    
	    	   
	    	  g.drawImage(images[46], enemies[loopIndex].posX-16 + offsetX, bgScrolling ?(enemies[loopIndex].posY-16+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-16 + offsetY), 0);
    	   }								
	    	if( 4 <= enemies[loopIndex].tick && enemies[loopIndex].tick <= 6 )
	       {
	    		g.drawImage(images[47], enemies[loopIndex].posX-16 + offsetX, bgScrolling ?(enemies[loopIndex].posY-16+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-16 + offsetY), 0);
	    	}
	    	if( 6 <= enemies[loopIndex].tick && enemies[loopIndex].tick <= 9 )
	       {
	    		g.drawImage(images[48], enemies[loopIndex].posX-16 + offsetX, bgScrolling ?(enemies[loopIndex].posY-16+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-16 + offsetY), 0);
	    	}
	       if( 9 <= enemies[loopIndex].tick && enemies[loopIndex].tick <= 12 )
	       {    	   
	        	g.drawImage(images[49], enemies[loopIndex].posX-16 + offsetX, bgScrolling ?(enemies[loopIndex].posY-16+ offsetY + enemies[loopIndex].tick) : (enemies[loopIndex].posY-16 + offsetY), 0);
	       }
	}    

    /**
     * Uses the first free slot of the 30 in debris, placed relative to the current
     * enemies[loopIndex]. tick starts at -delay. If every slot is in use, the piece is dropped
     * with no error.
     */
    private final void spawnEnemyDebris( int offsetX, int offsetY, int delay , int kind ) throws Exception 
		{
			for( int i=0; i <30; i++ )
			{
				if( debris[i].active == false )
				{
					debris[i].posX = enemies[loopIndex].posX + offsetX;
					debris[i].posY = enemies[loopIndex].posY + offsetY ;
		            debris[i].active = true;
		            debris[i].tick = 0-delay;	  
		            debris[i].kind = kind;	                      
		            return;
		        }
		    }
	    }
    /**
     * Same slot search as spawnEnemyDebris, but x and y are absolute screen coordinates and need no
     * current enemy.
     */
    private final void spawnDebris( int x, int y, int delay , int kind ) throws Exception 
	{
		for( int i=0; i <30; i++ )
		{
			if( debris[i].active == false )
			{
				debris[i].posX = x;
				debris[i].posY = y ;
				debris[i].active = true;
				debris[i].tick = 0-delay;	  
				debris[i].kind = kind;	                      
				return;
		     }
		}
	}

    /*
     * Draws one frame of the game's moving objects: explosion debris, enemies and the small images
     * built from the shared images table. paintDebris and paintActors walk the debris and enemies
     * pools with the shared field loopIndex as cursor. The helpers setDirection and drawBulletFrame
     * read the entry at loopIndex, so they only make sense while one of those loops is running.
     * Exploding actors advance their own tick, emit a one-time burst of shots through spawnEnemyDebris and
     * clear the midBossActive or finalBossActive flags. drawFrame, drawFrameSet, drawStatusImage and
     * drawBulletFrame draw on screenGraphics rather than on the Graphics passed to the paint methods.
     */

	public short walkDirection;
	public int jumpStep;
	public int jumpPhase;
	public int frameIndex;

	// restos de explosión: tipos 1 y 3 son pequeños, el resto grandes
	private final void paintDebris(Graphics graphics) throws Exception {
		// There is no catch here, so a null entry ends the whole method with an exception.
		for (this.loopIndex = 0; this.loopIndex < 30; this.loopIndex++) {
			if (this.debris[this.loopIndex].active) {
				// During scrolling, debris of type 0, 1 or 2 drifts down one pixel per frame to
				// follow the scroll; types 3 and above stay put.
				if (this.bgScrolling && this.debris[this.loopIndex].kind < 3) {
					this.debris[this.loopIndex].posY++;
				}
				// A negative tick counts up to zero without drawing, so tick -3 appears three
				// frames later.
				if (this.debris[this.loopIndex].tick < 0) {
					// retardo antes de aparecer
					this.debris[this.loopIndex].tick++;
				} else {
					// Large debris is drawn 16 pixels up and left of posX,posY from images 46 to
					// 49; small debris is drawn 8 pixels up and left from images 43 to 45.
					if (this.debris[this.loopIndex].kind != 1 && this.debris[this.loopIndex].kind != 3) {
						// The ranges share their end points, so at tick 4, 6 and 9 two frames are
						// drawn and the later one lands on top.
						if (this.debris[this.loopIndex].tick >= 0 && this.debris[this.loopIndex].tick <= 4) {
							graphics.drawImage(this.images[46], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
						if (4 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 6) {
							graphics.drawImage(this.images[47], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
						if (6 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 9) {
							graphics.drawImage(this.images[48], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
						if (9 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 12) {
							graphics.drawImage(this.images[49], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
					} else {
						if (this.debris[this.loopIndex].tick >= 0 && this.debris[this.loopIndex].tick <= 4) {
							graphics.drawImage(this.images[43], this.debris[this.loopIndex].posX - 8, this.debris[this.loopIndex].posY - 8, 0);
						}
						if (4 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 8) {
							graphics.drawImage(this.images[44], this.debris[this.loopIndex].posX - 8, this.debris[this.loopIndex].posY - 8, 0);
						}
						if (8 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 12) {
							graphics.drawImage(this.images[45], this.debris[this.loopIndex].posX - 8, this.debris[this.loopIndex].posY - 8, 0);
						}
					}
					// Drawing covers ticks 0 through 12, thirteen frames in all; the entry is
					// switched off once tick reaches 13.
					this.debris[this.loopIndex].tick++;
					if (this.debris[this.loopIndex].tick > 12) {
						this.debris[this.loopIndex].active = false;
					}
				}
			}
		}
	}

	// elige una de ocho direcciones hacia el desplazamiento dado
	private void setDirection(int deltaX, int deltaY) throws Exception { if (deltaX < 0) {
	    // A zero delta takes the positive branch, so deltaX = deltaY = 0 ends as direction 0.
	    this.dirX = -1;
	    deltaX = 0 - deltaX;
	  } else {
	    this.dirX = 1;
	  } 
	  if (deltaY < 0) {
	    this.dirY = -1;
	    deltaY = 0 - deltaY;
	  } else {
	    this.dirY = 1;
	  } 
	  // After this step deltaX and deltaY are absolute values. If |dy| is at least 2.5 times |dx|
	  // the result is 0; if it is at least 0.4 times |dx| it is 7; otherwise it is 6. Example: dx
	  // 10, dy 2 gives 4 < 50 and 10 < 20, so 6; dx 5, dy 5 gives 10 < 25 but 25 >= 10, so 7.
	  if (2 * deltaY >= 5 * deltaX) {
	    this.enemies[this.loopIndex].direction = 0;
	  } else if (5 * deltaY >= 2 * deltaX) {
	    this.enemies[this.loopIndex].direction = 7;
	  } else {
	    this.enemies[this.loopIndex].direction = 6;
	  } 
	  // A negative x mirrors the base value with (8 - d) % 8: 0 stays 0, 7 becomes 1 and 6 becomes
	  // 2.
	  if (this.dirX == -1) {
	    this.enemies[this.loopIndex].direction = (8 - this.enemies[this.loopIndex].direction) % 8;
	  }
	  // A negative y then maps d to (12 - d) % 8: 0 becomes 4, 7 becomes 5, 1 becomes 3, and 6 and
	  // 2 stay put. Example: dx -5, dy -5 gives 7, then 1, then 3.
	  if (this.dirY == -1) {
	    this.enemies[this.loopIndex].direction = (8 - this.enemies[this.loopIndex].direction + 4) % 8;
	  } }
	
	/**
	 * Draws every active enemy slot, 0 to 23, in two passes: types for which isContactType is
	 * false first, then the rest on top. A non-exploding actor draws its own images. An exploding
	 * one calls drawLargeExplosion or drawSmallExplosion and increments tick.
	 */
	private void paintActors(Graphics graphics) throws Exception {
		// Only NullPointerException is caught; any other exception leaves this method.
		try {
			for (this.loopIndex = 0; this.loopIndex < 24; this.loopIndex++) {
				if (this.enemies[this.loopIndex].active && !isContactType(this.enemies[this.loopIndex].kind)) {
					switch (this.enemies[this.loopIndex].kind) {
					case 0:
						// Each case uses the same pattern: a non-exploding actor draws and breaks,
						// while an exploding one falls through to the explosion draw and tick
						// increment below.
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.enemies[this.loopIndex].airborne ? this.images[101] : this.images[102],
									this.enemies[this.loopIndex].posX - 8, this.enemies[this.loopIndex].posY - 8, 0);
							break;
						}
						drawSmallExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 1:
						if (!this.enemies[this.loopIndex].exploding) {
							// animCounter / 4 % 2 swaps images every four counts: 0 to 3 draw 103,
							// 4 to 7 draw 104, and 8 draws 103 again.
							graphics.drawImage(this.images[(103 + this.enemies[this.loopIndex].animCounter / 4 % 2)],
									this.enemies[this.loopIndex].posX - 12, this.enemies[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 2:
					case 7:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[105 + this.enemies[this.loopIndex].animCounter / 4 % 2],
									this.enemies[this.loopIndex].posX - 12, this.enemies[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 5:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[112], this.enemies[this.loopIndex].posX - 26,
									this.enemies[this.loopIndex].posY - 22, 0);
							graphics.drawImage(this.images[111], this.enemies[this.loopIndex].posX - 15,
									this.enemies[this.loopIndex].posY - 27, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						// Shots spawn only while tick is still 0, the first exploding frame,
						// because tick is incremented right after; each spawnEnemyDebris call gets an
						// offset from the actor and two further values.
						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(-11, 5, 2, 1);
							spawnEnemyDebris(11, 1, 3, 2);
							spawnEnemyDebris(0, -11, 7, 1);
							spawnEnemyDebris(-6, 4, 8, 2);
							spawnEnemyDebris(3, 4, 11, 1);
						}
						this.enemies[this.loopIndex].tick++;
						// Cleared on every exploding frame, not just the first.
						this.midBossActive = false;
						break;

					case 10:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[117], this.enemies[this.loopIndex].posX - 8,
									this.enemies[this.loopIndex].posY - 24, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);

						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(0, -8, 1, 1);
							spawnEnemyDebris(0, 8, 3, 1);
							spawnEnemyDebris(0, 1, 8, 1);
						}

						this.enemies[this.loopIndex].tick++;
						break;

					case 11:
						if (!this.enemies[this.loopIndex].exploding) {
							// Draws a 32 by 96 region whose source x alternates between 0 and 33
							// on every draw.
							drawClipped(graphics, this.enemies[this.loopIndex].posX - 16,
									this.enemies[this.loopIndex].posY - 48, this.images[118], this.frameToggle ? 0 : 33, 0,
									32, 96);

							this.frameToggle = !this.frameToggle;
							break;
						}
						drawLargeExplosion(graphics, 0, 0);

						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(0, 12, 1, 2);
							spawnEnemyDebris(0, -13, 2, 2);
							spawnEnemyDebris(1, 4, 7, 1);
							spawnEnemyDebris(-1, -2, 9, 1);
						}

						this.enemies[this.loopIndex].tick++;
						break;

					case 12:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[119], this.enemies[this.loopIndex].posX - 16,
									this.enemies[this.loopIndex].posY - 48, 0);

							// variant picks the parts drawn over images[119]: 0 draws two
							// images[130], 1 draws images[130] above images[129], and 2 draws only
							// images[129] in the upper spot; any other value draws the base alone.
							if (this.enemies[this.loopIndex].variant == 0) {
								graphics.drawImage(this.images[130],
										this.enemies[this.loopIndex].posX - 8, this.enemies[this.loopIndex].posY - 8 - 29,
										0);
								graphics.drawImage(this.images[130],
										this.enemies[this.loopIndex].posX - 8, this.enemies[this.loopIndex].posY - 8 - 16,
										0);
								break;
							}
							if (this.enemies[this.loopIndex].variant == 1) {
								graphics.drawImage(this.images[130],
										this.enemies[this.loopIndex].posX - 8, this.enemies[this.loopIndex].posY - 8 - 29,
										0);
								graphics.drawImage(this.images[129],
										this.enemies[this.loopIndex].posX - 12,
										this.enemies[this.loopIndex].posY - 12 - 16, 0);
								break;
							}
							if (this.enemies[this.loopIndex].variant == 2) {
								graphics.drawImage(this.images[129],
										this.enemies[this.loopIndex].posX - 12,
										this.enemies[this.loopIndex].posY - 12 - 29, 0);
							}
							break;
						}
						drawLargeExplosion(graphics, 0, 10);

						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(3, 8, 1, 1);
							spawnEnemyDebris(-3, -6, 2, 1);
							spawnEnemyDebris(0, 22, 5, 2);
							spawnEnemyDebris(0, -23, 5, 2);
							spawnEnemyDebris(2, -9, 8, 1);
							spawnEnemyDebris(-4, 0, 10, 2);
							spawnEnemyDebris(1, 3, 12, 1);
						}
						this.enemies[this.loopIndex].tick++;
						break;

					case 15:
						if (!this.enemies[this.loopIndex].exploding) {
							// A 48 by 160 region whose source x alternates between 0 and 48
							// through blink; images[132] is always drawn over it.
							drawClipped(graphics, this.enemies[this.loopIndex].posX - 24,
									this.enemies[this.loopIndex].posY - 80, this.images[58], this.blink ? 0 : 48, 0, 48,
									160);

							graphics.drawImage(this.images[132], this.enemies[this.loopIndex].posX - 23,
									this.enemies[this.loopIndex].posY - 82, 0);

							if (this.attackTimer > 0) {
								graphics.drawImage(this.images[131], this.enemies[this.loopIndex].posX - 23, this.enemies[this.loopIndex].posY - 82, 0);
								this.attackTimer--;
							}

							this.blink = !this.blink;
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(3, 38, 1, 2);
							spawnEnemyDebris(-3, -36, 1, 2);
							spawnEnemyDebris(1, 2, 3, 1);
							spawnEnemyDebris(0, 12, 5, 2);
							spawnEnemyDebris(0, -13, 5, 2);
							spawnEnemyDebris(2, -5, 8, 1);
							spawnEnemyDebris(-4, 4, 10, 1);
							spawnEnemyDebris(-1, -31, 14, 2);
							spawnEnemyDebris(2, 30, 15, 2);
							spawnEnemyDebris(-2, -14, 17, 1);
							spawnEnemyDebris(1, 17, 18, 1);
						}
						this.enemies[this.loopIndex].tick++;
						this.midBossActive = false;
						break;

					case 16:
						if (!this.enemies[this.loopIndex].exploding) {
							// setDirection writes enemies[loopIndex].direction, which drawFrame
							// uses straight away to pick one of eight images starting at 134;
							// loopIndex is this loop's cursor, so the right actor is updated.
							setDirection(player.posX - this.enemies[this.loopIndex].posX, player.posY - this.enemies[this.loopIndex].posY);
							drawFrame(134, this.enemies[this.loopIndex].direction, this.enemies[this.loopIndex].posX, this.enemies[this.loopIndex].posY - 12);
							break;
						}
						
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 17:
						if (!this.enemies[this.loopIndex].exploding) {
							// In chapter 2 images[146] is drawn 8 pixels above posY; in every
							// other chapter images[59] is drawn 10 pixels above.
							graphics.drawImage(this.images[((this.chapter == 2) ? 146 : 59)],
									this.enemies[this.loopIndex].posX - 8,
									(this.chapter == 2) ? (this.enemies[this.loopIndex].posY - 8)
											: (this.enemies[this.loopIndex].posY - 10),
									0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 18:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[133], this.enemies[this.loopIndex].posX - 24,
									this.enemies[this.loopIndex].posY - 26 - 48, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);

						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(8, 58, 1, 1);
							spawnEnemyDebris(-3, -16, 1, 2);
							spawnEnemyDebris(7, 112, 3, 2);
							spawnEnemyDebris(-1, 70, 4, 1);
							spawnEnemyDebris(0, 51, 5, 2);
							spawnEnemyDebris(9, -1, 5, 2);
							spawnEnemyDebris(2, 80, 8, 1);
							spawnEnemyDebris(-2, 41, 9, 2);
							spawnEnemyDebris(2, 63, 9, 2);
							spawnEnemyDebris(-4, 100, 10, 1);
							spawnEnemyDebris(0, 30, 12, 2);
							spawnEnemyDebris(-9, 70, 14, 1);
						}
						this.finalBossActive = false;
						this.enemies[this.loopIndex].tick++;
						break;

					case 19:
						if (!this.enemies[this.loopIndex].exploding) {
							// frame goes through drawFrameSet's ten-to-five mapping with a
							// 12-pixel offset on both axes.
							drawFrameSet(142, 12, this.enemies[this.loopIndex].frame, this.enemies[this.loopIndex].posX, this.enemies[this.loopIndex].posY);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 20:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[148], this.enemies[this.loopIndex].posX - 8,
									this.enemies[this.loopIndex].posY - 8, 0);
							break;
						}
						drawSmallExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 21:
						if (!this.enemies[this.loopIndex].exploding) {
							setDirection(player.posX - this.enemies[this.loopIndex].posX, player.posY - this.enemies[this.loopIndex].posY);
							graphics.drawImage(this.images[149], this.enemies[this.loopIndex].posX - 12, this.enemies[this.loopIndex].posY - 12, 0);
							drawFrame(173, this.enemies[this.loopIndex].direction, this.enemies[this.loopIndex].posX, this.enemies[this.loopIndex].posY - 12);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 22:
						if (!this.enemies[this.loopIndex].exploding) {
							setDirection(player.posX - this.enemies[this.loopIndex].posX, player.posY - this.enemies[this.loopIndex].posY);
							graphics.drawImage(this.images[150], this.enemies[this.loopIndex].posX - 12, this.enemies[this.loopIndex].posY - 12, 0);
							drawFrame(181, this.enemies[this.loopIndex].direction, this.enemies[this.loopIndex].posX, this.enemies[this.loopIndex].posY - 12);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 27:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[164], this.enemies[this.loopIndex].posX - 65,
									this.enemies[this.loopIndex].posY - 36, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(14, 28, 1, 1);
							spawnEnemyDebris(-23, -16, 1, 2);
							spawnEnemyDebris(7, -12, 3, 2);
							spawnEnemyDebris(-1, 20, 4, 1);
							spawnEnemyDebris(20, 0, 5, 2);
							spawnEnemyDebris(9, -13, 5, 2);
							spawnEnemyDebris(-22, 8, 8, 1);
							spawnEnemyDebris(-12, -24, 9, 2);
							spawnEnemyDebris(2, 5, 9, 2);
							spawnEnemyDebris(-4, 11, 10, 1);
							spawnEnemyDebris(0, 30, 12, 2);
							spawnEnemyDebris(-9, -17, 14, 1);
						}
						this.enemies[this.loopIndex].tick++;
						this.finalBossActive = false;
						break;

					case 28:
						if (!this.enemies[this.loopIndex].exploding) {
							setDirection(player.posX - this.enemies[this.loopIndex].posX, player.posY - this.enemies[this.loopIndex].posY);
							drawFrame(165, this.enemies[this.loopIndex].direction, this.enemies[this.loopIndex].posX, this.enemies[this.loopIndex].posY - 12);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;
					}

					// The hit flash shows images 71 + hitFrame / 2, so hitFrame 0 to 5 gives 71,
					// 71, 72, 72, 73, 73; after hitFrame passes 5 the flash stops and the counter
					// resets to 0.
					if (this.enemies[this.loopIndex].hitFlash == true) {
						graphics.drawImage(this.images[71 + this.enemies[this.loopIndex].hitFrame / 2], this.enemies[this.loopIndex].posX + this.enemies[this.loopIndex].hitOffsetX - 8,
								this.enemies[this.loopIndex].posY + this.enemies[this.loopIndex].hitOffsetY - 12, 0);
						this.enemies[this.loopIndex].hitFrame++;
						if (this.enemies[this.loopIndex].hitFrame > 5) {
							this.enemies[this.loopIndex].hitFlash = false;
							this.enemies[this.loopIndex].hitFrame = 0;
						}
					}
				}
			}
			// The second pass runs after the first has finished, so these actors are drawn over
			// the first pass's actors.
			for (this.loopIndex = 0; this.loopIndex < 24; this.loopIndex++) {
				if (this.enemies[this.loopIndex].active && isContactType(this.enemies[this.loopIndex].kind)) {
					switch (this.enemies[this.loopIndex].kind) {
					case 3:
					case 8:
						if (!this.enemies[this.loopIndex].exploding) {
							// animCounter below 4 or from 8 to 11 draws images[107]; 4 to 7, and
							// 12 or more, draws images[108].
							if (this.enemies[this.loopIndex].animCounter < 4) {
								graphics.drawImage(this.images[107], this.enemies[this.loopIndex].posX - 16,
										this.enemies[this.loopIndex].posY - 12, 0);
								break;
							}
							if (this.enemies[this.loopIndex].animCounter < 8) {
								graphics.drawImage(this.images[108], this.enemies[this.loopIndex].posX - 16,
										this.enemies[this.loopIndex].posY - 12, 0);
								break;
							}
							if (this.enemies[this.loopIndex].animCounter < 12) {
								graphics.drawImage(this.images[107], this.enemies[this.loopIndex].posX - 16,
										this.enemies[this.loopIndex].posY - 12, 0);
								break;
							}
							graphics.drawImage(this.images[108], this.enemies[this.loopIndex].posX - 16,
									this.enemies[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 4:
						if (!this.enemies[this.loopIndex].exploding) {
							// images[109] while animCounter is under 7, images[110] from 7 on.
							if (this.enemies[this.loopIndex].animCounter < 7) {
								graphics.drawImage(this.images[109], this.enemies[this.loopIndex].posX - 12,
										this.enemies[this.loopIndex].posY - 8, 0);
							} else {
								graphics.drawImage(this.images[110], this.enemies[this.loopIndex].posX - 12,
										this.enemies[this.loopIndex].posY - 8, 0);
							}
							if (this.enemies[this.loopIndex].airborne) {
								// animCounter % 4 alternates the two side flashes every two
								// counts: 0 and 1 draw images[80], 2 and 3 draw images[81], each
								// 10 pixels left and right of centre.
								if (this.enemies[this.loopIndex].animCounter % 4 < 2) {
									graphics.drawImage(this.images[80], this.enemies[this.loopIndex].posX + 10 - 8,
											this.enemies[this.loopIndex].posY + 5 - 8, 0);
									graphics.drawImage(this.images[80], this.enemies[this.loopIndex].posX - 10 - 8,
											this.enemies[this.loopIndex].posY + 5 - 8, 0);
									break;
								}
								graphics.drawImage(this.images[81], this.enemies[this.loopIndex].posX + 10 - 8,
										this.enemies[this.loopIndex].posY + 5 - 8, 0);
								graphics.drawImage(this.images[81], this.enemies[this.loopIndex].posX - 10 - 8,
										this.enemies[this.loopIndex].posY + 5 - 8, 0);
							}
							break;
						}
						this.enemies[this.loopIndex].tick++;
						drawSmallExplosion(graphics, 0, 0);
						break;

					case 6:
						if (!this.enemies[this.loopIndex].exploding) {
							// This type advances its own counter here, wrapping at 16, so each
							// draw of it moves its animation on by one step.
							this.enemies[this.loopIndex].animCounter = (this.enemies[this.loopIndex].animCounter + 1) % 16;
							graphics.drawImage(this.images[113], this.enemies[this.loopIndex].posX - 29, this.enemies[this.loopIndex].posY - 50, 0);
							
							// Counts 0 to 7 draw rows 0 to 19 of images[114] and counts 8 to 15
							// draw rows 20 to 38, at two heights on each side of the body.
							if (this.enemies[this.loopIndex].animCounter / 8 % 2 == 0) {
								drawClipped(graphics, this.enemies[this.loopIndex].posX - 29 - 33,
										this.enemies[this.loopIndex].posY - 45 + 1, this.images[114], 0, 0, 33,
										20);

								drawClippedMirrored(graphics, this.enemies[this.loopIndex].posX + 29,
										this.enemies[this.loopIndex].posY - 45 + 1, this.images[114], 0, 0, 33,
										20);

								drawClipped(graphics, this.enemies[this.loopIndex].posX - 29 - 33,
										this.enemies[this.loopIndex].posY - 19 + 1, this.images[114], 0, 0, 33,
										20);

								drawClippedMirrored(graphics, this.enemies[this.loopIndex].posX + 29,
										this.enemies[this.loopIndex].posY - 19 + 1, this.images[114], 0, 0, 33,
										20);
							} else {
								drawClipped(graphics, this.enemies[this.loopIndex].posX - 29 - 33,
										this.enemies[this.loopIndex].posY - 45 + 15, this.images[114], 0, 20, 33,
										19);

								drawClippedMirrored(graphics, this.enemies[this.loopIndex].posX + 29,
										this.enemies[this.loopIndex].posY - 45 + 15, this.images[114], 0, 20, 33,
										19);

								drawClipped(graphics, this.enemies[this.loopIndex].posX - 29 - 33,
										this.enemies[this.loopIndex].posY - 19 + 15, this.images[114], 0, 20, 33,
										19);

								drawClippedMirrored(graphics, this.enemies[this.loopIndex].posX + 29,
										this.enemies[this.loopIndex].posY - 19 + 15, this.images[114], 0, 20, 33,
										19);
							}
							break;
						}
						drawLargeExplosion(graphics, 0, 0);

						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(-11, 3, 1, 1);
							spawnEnemyDebris(11, -1, 2, 2);
							spawnEnemyDebris(0, 7, 7, 1);
							spawnEnemyDebris(-6, -4, 8, 2);
							spawnEnemyDebris(3, -4, 11, 1);
						}
						this.enemies[this.loopIndex].tick++;
						this.finalBossActive = false;
						break;

					case 13:
					case 14:
					case 25:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[120], this.enemies[this.loopIndex].posX - 16,
									this.enemies[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 23:
					case 51:
						if (!this.enemies[this.loopIndex].exploding) {
							// variant is added to 151, so variant 0 draws images[151], 1 draws 152
							// and so on.
							graphics.drawImage(this.images[151 + enemies[this.loopIndex].variant], this.enemies[this.loopIndex].posX - 16,
									this.enemies[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 24:
						if (!this.enemies[this.loopIndex].exploding) {
							drawFrame(154, this.enemies[this.loopIndex].variant, this.enemies[this.loopIndex].posX, this.enemies[this.loopIndex].posY - 16);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						this.enemies[this.loopIndex].tick++;
						break;

					case 26:
						if (!this.enemies[this.loopIndex].exploding) {
							graphics.drawImage(this.images[162], this.enemies[this.loopIndex].posX - 46,
									this.enemies[this.loopIndex].posY - 32, 0);
							// animCounter % 2 * 12 picks source row 0 or 12 of images[163] for the
							// 48 by 12 strip under the body.
							drawClipped(graphics, this.enemies[this.loopIndex].posX - 46 + 22,
									this.enemies[this.loopIndex].posY - 32 + 46, this.images[163], 0,
									this.enemies[this.loopIndex].animCounter % 2 * 12, 48, 12);
							break;
						}
						drawLargeExplosion(graphics, 0, 0);
						if (this.enemies[this.loopIndex].tick == 0) {
							spawnEnemyDebris(8, 58, 1, 1);
							spawnEnemyDebris(-3, -16, 1, 2);
							spawnEnemyDebris(27, 12, 3, 2);
							spawnEnemyDebris(-21, 15, 4, 1);
							spawnEnemyDebris(0, 23, 5, 2);
							spawnEnemyDebris(5, -15, 5, 2);
							spawnEnemyDebris(2, 0, 8, 1);
							spawnEnemyDebris(-2, 41, 9, 2);
							spawnEnemyDebris(14, 15, 9, 2);
							spawnEnemyDebris(-14, 12, 10, 1);
							spawnEnemyDebris(1, 7, 12, 2);
							spawnEnemyDebris(-9, 18, 14, 1);
							spawnEnemyDebris(9, 18, 15, 1);
						}
						this.enemies[this.loopIndex].tick++;
						this.midBossActive = false;
						break;
					}

					if (this.enemies[this.loopIndex].hitFlash == true) {
						// A type 46 actor with a nonzero variant skips the flash image but still
						// moves hitFrame on, so its flash ends on the same schedule.
						if (this.enemies[this.loopIndex].kind != 46 || this.enemies[this.loopIndex].variant == 0) {
							graphics.drawImage(this.images[71 + this.enemies[this.loopIndex].hitFrame / 2],
									this.enemies[this.loopIndex].posX + this.enemies[this.loopIndex].hitOffsetX - 8,
									this.enemies[this.loopIndex].posY + this.enemies[this.loopIndex].hitOffsetY - 12, 0);
						}
						this.enemies[this.loopIndex].hitFrame++;
						if (this.enemies[this.loopIndex].hitFrame > 5) {
							this.enemies[this.loopIndex].hitFlash = false;
							this.enemies[this.loopIndex].hitFrame = 0;
						}
					}
				}
			}
		} catch (NullPointerException exception) {
			// The stack trace is printed and the method returns, so actors after the failing slot
			// are not drawn in this frame.
			exception.printStackTrace();
		}
	}
	/**
	 * Draws bullet frame firstImage + frame at bullets[loopIndex], shifted up and left by offset;
	 * the caller must have set loopIndex to that bullet.
	 */
	private final void drawBulletFrame(
			int firstImage,        // primera imagen de la animación
			int offset,            // margen / desfase en píxeles
			int frame              // frame actual (0..11)
	) throws Exception {
	    // Frames outside 0 to 11 draw nothing.
	    if (frame >= 0 && frame <= 11) {
	        screenGraphics.drawImage(images[firstImage + frame], bullets[loopIndex].posX - offset, bullets[loopIndex].posY - offset, 0);
	    }
	}
	/**
	 * Draws the given image or the fixed images 19 or 24, depending on mode and on player.status;
	 * any mode other than 0 to 4 draws nothing.
	 */
	private final void drawStatusImage(
			int image,             // imagen normal
			int mode,              // modo de dibujo (0..4)
			int posX,              // posición X
			int posY               // posición Y
	) throws Exception {
	    switch (mode) {
	        case 0:
	            screenGraphics.drawImage(images[image], posX, posY, 0);
	            return;
	        case 1:
	            // status / 3 == 2 holds only for status 6, 7 and 8; then the given image is used,
	            // and otherwise images[19] in mode 1 or images[24] in mode 2.
	            if (player.type / 3 == 2) {
	                screenGraphics.drawImage(images[image], posX, posY, 0);
	                return;
	            }
	            screenGraphics.drawImage(images[19], posX, posY, 0);
	            return;
	        case 2:
	            if (player.type / 3 == 2) {
	                screenGraphics.drawImage(images[image], posX, posY, 0);
	                return;
	            }
	            screenGraphics.drawImage(images[24], posX, posY, 0);
	            return;
	        case 3:
	            screenGraphics.drawImage(images[19], posX, posY, 0);
	            return;
	        case 4:
	            screenGraphics.drawImage(images[24], posX, posY, 0);
	            break;
	    }
	}
	/**
	 * Maps a frame from 0 to 9 onto five images from firstImage, rising and then falling, and
	 * draws it shifted up and left by offset.
	 */
	private final void drawFrameSet(
			int firstImage,      // primera imagen del monstruo
			int offset,            // margen / desfase en píxeles
			int frame,             // frame actual
			int posX,              // posición X
			int posY               // posición Y
	) throws Exception {
	    // 0 maps to +0, 1 and 9 to +1, 2, 3, 7 and 8 to +2, 4 and 6 to +3, and 5 to +4; any other
	    // frame draws nothing.
	    switch (frame) {
	        case 0:
	            screenGraphics.drawImage(images[firstImage], posX - offset, posY - offset, 0);
	            break;
	        case 1:
	        case 9:
	            screenGraphics.drawImage(images[firstImage + 1], posX - offset, posY - offset, 0);
	            break;
	        case 2:
	        case 3:
	        case 7:
	        case 8:
	            screenGraphics.drawImage(images[firstImage + 2], posX - offset, posY - offset, 0);
	            break;
	        case 4:
	        case 6:
	            screenGraphics.drawImage(images[firstImage + 3], posX - offset, posY - offset, 0);
	            break;
	        case 5:
	            screenGraphics.drawImage(images[firstImage + 4], posX - offset, posY - offset, 0);
	            break;
	    }
	}
	/**
	 * Draws image firstImage + frameOffset, where frameOffset is the direction from 0 to 7 that
	 * setDirection writes.
	 */
	private final void drawFrame(
			int firstImage,        // primera imagen del monstruo
			int frameOffset,         // desplazamiento del frame (0..7)
			int posX,              // posición X
			int posY               // posición Y
	) throws Exception {
	    // Verificamos si el frameOffset es válido (0..7)
	    if (frameOffset < 0 || frameOffset > 7) return;

	    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so posX is the image's horizontal centre
	    // and posY its top edge; callers pass posY - 12 to raise it.
	    this.screenGraphics.drawImage(images[firstImage + frameOffset], posX, posY, Graphics.HCENTER | Graphics.TOP);
	}

    /*
     * Draws the in-game heads-up display, effect sprites, boss trail and drops onto a 176 by 208
     * screen. It also allocates the fixed sprite pools, swaps per-stage image banks, resets state when
     * a stage starts, and routes key presses by the current gameState. The draw methods read
     * positions and flags from the Sprite pools and write back only animation counters such as
     * tick and timer. The loop counters index, loopIndex and slotIndex are instance
     * fields shared between methods rather than locals. createSprites must run before resetPlayer,
     * startStage or any draw method, because all of them dereference the pools and the items array it
     * allocates.
     */

    public boolean bossWarning = false;
    public int tick = 0;
    public boolean dashing = false;
    public boolean bossDying = false;
    public boolean bossDead = false;
    public int bossTimer = 0;
    public int bossHits = 0;
    public boolean invincible = false;
    /**
     * Loop counter shared by drawEffects, drawDrops and drawScore, kept as a field rather than a
     * local.
     */
    public int index;
    public boolean bossEntering = false;
    public boolean bossLeaving = false;
    public int bossOffsetX;
    public int bossOffsetY;
    public int targetX;
    public boolean warningShown = false;
    public boolean extraLife = false;
    public int menuSelection;
    public boolean keysLocked = false;
    public int bossBarBlink = 0;
    public int bossBarWidth = 0;
    public int hpBlink = 0;
    private static int instanceCount;
    public boolean soundEnabled = false;

    /**
     * Walks effect slots 0 to 39 and draws each active one according to its type. x and y act as
     * the centre: small frames are drawn 8 pixels up and left, large frames 16. Explosion types
     * advance their own timer here and clear active when it ends.
     */
    private final void drawEffects(Graphics graphics) throws Exception {
        loopIndex = 0;
        while (loopIndex < 40) {
            if (bullets[loopIndex].active) {
                switch (bullets[loopIndex].type) {
                    case 0:
                        graphics.drawImage(images[78], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        break;
                    case 1:
                        graphics.drawImage(images[115], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        break;
                    case 2:
                        graphics.drawImage(images[79], bullets[loopIndex].posX - 4, bullets[loopIndex].posY - 4, 0);
                        break;
                    case 3:
                        // Alternates two frames every two draws: timer 0 and 1 use
                        // images[80], and 2 and 3 use images[81].
                        if (bullets[loopIndex].timer % 4 < 2) {
                            graphics.drawImage(images[80], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        } else {
                            graphics.drawImage(images[81], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        }
                        bullets[loopIndex].timer++;
                        break;
                    case 4:
                    case 10:
                        // Types 4 and 10 share the same small explosion. Until exploding is set,
                        // they show an animation frame through drawBulletFrame.
                        if (!bullets[loopIndex].exploding) {
                            drawBulletFrame(88, 8, bullets[loopIndex].frame);
                            break;
                        }
                        // tick advances once per draw, so the animation length is counted
                        // in frames drawn. The ranges are inclusive, so at 4 and at 8 both
                        // neighbouring frames are drawn. At 12, images[45] is drawn once more in
                        // the same call that frees the slot.
                        bullets[loopIndex].tick++;
                        if (bullets[loopIndex].tick >= 0 && bullets[loopIndex].tick <= 4) {
                            graphics.drawImage(images[43], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        }
                        if (4 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 8) {
                            graphics.drawImage(images[44], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        }
                        if (8 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 12) {
                            graphics.drawImage(images[45], bullets[loopIndex].posX - 8, bullets[loopIndex].posY - 8, 0);
                        }
                        if (bullets[loopIndex].tick >= 12) {
                            bullets[loopIndex].active = false;
                        }
                        break;
                    case 5:
                        if (!bullets[loopIndex].exploding) {
                            // Frames 0 to 8 come from the sprite sheet at 121. Frame 9 uses
                            // images[129], and any higher frame uses images[130].
                            if (bullets[loopIndex].frame < 9) {
                                drawFrame(121, bullets[loopIndex].frame, bullets[loopIndex].posX, bullets[loopIndex].posY - 16);
                                break;
                            }
                            graphics.drawImage(images[bullets[loopIndex].frame == 9 ? 129 : 130], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                            break;
                        }
                        // Same countdown as the small explosion, but with four larger frames
                        // switching at 4, 6 and 9, and the slot freed at 12.
                        bullets[loopIndex].tick++;
                        if (bullets[loopIndex].tick >= 0 && bullets[loopIndex].tick <= 4) {
                            graphics.drawImage(images[46], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (4 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 6) {
                            graphics.drawImage(images[47], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (6 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 9) {
                            graphics.drawImage(images[48], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (9 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 12) {
                            graphics.drawImage(images[49], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (bullets[loopIndex].tick >= 12) {
                            bullets[loopIndex].active = false;
                        }
                        break;
                    case 6:
                        // Phases 0 to 3 always draw images[87]. Phases 4 to 6 draw it only on even
                        // timer values, so it flickers. Phase 7 draws an explosion instead,
                        // and other phases draw nothing. timer is not advanced in this
                        // branch.
                        if (bullets[loopIndex].phase >= 4 && bullets[loopIndex].phase <= 6 && bullets[loopIndex].timer % 2 == 0) {
                            graphics.drawImage(images[87], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                            break;
                        }
                        if (bullets[loopIndex].phase >= 0 && bullets[loopIndex].phase <= 3) {
                            graphics.drawImage(images[87], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                            break;
                        }
                        if (bullets[loopIndex].phase == 7) {
                            spawnDebris(bullets[loopIndex].posX, bullets[loopIndex].posY, 1, 2);
                        }
                        break;
                    case 7:
                        // Type 7 follows type 5, but takes every pre-explosion frame from the
                        // sprite sheet at 154, with no fixed images for frames 9 and up.
                        if (!bullets[loopIndex].exploding) {
                            drawFrame(154, bullets[loopIndex].frame, bullets[loopIndex].posX, bullets[loopIndex].posY - 16);
                            break;
                        }
                        bullets[loopIndex].tick++;
                        if (bullets[loopIndex].tick >= 0 && bullets[loopIndex].tick <= 4) {
                            graphics.drawImage(images[46], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (4 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 6) {
                            graphics.drawImage(images[47], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (6 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 9) {
                            graphics.drawImage(images[48], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (9 <= bullets[loopIndex].tick && bullets[loopIndex].tick <= 12) {
                            graphics.drawImage(images[49], bullets[loopIndex].posX - 16, bullets[loopIndex].posY - 16, 0);
                        }
                        if (bullets[loopIndex].tick >= 12) {
                            bullets[loopIndex].active = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            loopIndex++;
        }
    }

    /**
     * Draws every third trail segment, from the start index down towards 0. Each segment sits 15 +
     * index * 6 pixels below bosses[bossIndex].y, so higher indices are lower on screen.
     */
    private final void drawBossTrail(Graphics graphics) throws Exception {
        // The clamping below keeps the start index in the same remainder mod 3 as attackStage. For
        // example, 22 has remainder 1, so drawing starts at 16 and then covers 16, 13, 10, 7, 4
        // and 1.
        attackFrame = attackStage;
        // Longer trails start from one of the last three segments.
        if (attackFrame > 18 && attackFrame % 3 == 0) {
            attackFrame = 18;
        }
        if (attackFrame > 18 && attackFrame % 3 == 1) {
            attackFrame = 16;
        }
        if (attackFrame > 18 && attackFrame % 3 == 2) {
            attackFrame = 17;
        }
        while (attackFrame >= 0) {
            int image;
            int offset;
            // trailSegmentImage chooses the segment image. Images below index 85 are shifted left by 10
            // and the rest by 12, so both kinds line up on the boss's x.
            if ((image = trailSegmentImage(attackFrame)) < 85) {
                offset = 10;
            } else {
                offset = 12;
            }
            graphics.drawImage(images[image], enemies[bossIndex].posX - offset, enemies[bossIndex].posY + 15 + attackFrame * 6, 0);
            attackFrame -= 3;
        }
    }

    /**
     * Draws each active drop among the first five slots as a single icon chosen from its kind.
     */
    private final void drawDrops(Graphics graphics) throws Exception {
        index = 0;
        while (index < 5) {
            if (drops[index].active) {
                int image;
                // Kind 1 maps to images[50] and kind 4 to images[53]. Kind 5 would give 54 and is
                // redirected to images[61].
                if ((image = 50 + drops[index].item - 1) == 54) {
                    image = 61;
                }
                // halfWidth is used for both axes, so the icon is placed as if square, moved 2
                // pixels toward the centre.
                graphics.drawImage(images[image], drops[index].posX - drops[index].halfWidth + 2, drops[index].posY - drops[index].halfWidth + 2, 0);
            }
            index++;
        }
    }

    /**
     * Caps the score at seven digits so it fits the seven digit cells.
     */
    private final void drawScore(Graphics graphics) throws Exception {
        if (player.score > 9999999) {
            player.score = 9999999;
        }
        int remaining = player.score;
        // Digits are drawn from the lowest one, right to left.
        index = 0;
        // Each digit is cut from the 8 pixel wide strip images[69]: digits 1 to 9 start at (d - 1)
        // * 8, and zero uses the cell at 72. For 305, the loop draws 5 at x 152, 0 at x 144 and 3
        // at x 136. It then stops when remaining reaches 0, so no leading zeros appear.
        while (index < 7) {
            if (remaining == 0) {
                // A score of 0 still draws a single zero in the rightmost cell.
                if (index == 0) {
                    drawClipped(graphics, 152, 3, images[69], 72, 0, 8, 10);
                }
                return;
            }
            if (remaining % 10 != 0) {
                drawClipped(graphics, 152 - 8 * index, 3, images[69], remaining % 10 * 8 - 8, 0, 8, 10);
            } else {
                drawClipped(graphics, 152 - 8 * index, 3, images[69], 72, 0, 8, 10);
            }
            remaining /= 10;
            index++;
        }
    }

    private final void drawBomb(Graphics graphics) throws Exception {
        if (itemCount != 0) {
            // The bomb icon sits on the bottom row, 17 pixels per slot from the right edge, so
            // pendingSlot 0 puts it at x 159.
            graphics.drawImage(images[68], WIDTH - 17 * (pendingSlot + 1), 191, 0);
        }
    }

    private final void drawItems(Graphics graphics) throws Exception {
        slotIndex = 0;
        while (slotIndex < 5) {
            if (items[slotIndex] != 0) {
                int image;
                // Item values start at 3: 3 maps to images[52] and 4 to images[53], while 5 would
                // give 54 and is redirected to images[61]. These icons use the same bottom-row
                // positions as the bomb icon.
                if ((image = 52 + items[slotIndex] - 3) == 54) {
                    image = 61;
                }
                graphics.drawImage(images[image], WIDTH - 17 * (slotIndex + 1), 191, 0);
            }
            slotIndex++;
        }
    }

    private final void drawBossBar(Graphics graphics) throws Exception {
        // The bar is hidden once the player is dead, even if a boss is still up.
        if ((midBossActive || finalBossActive) && !gameLost) {
            drawBossHp(graphics);
        }
    }

    private final void drawBossHp(Graphics graphics) throws Exception {
        // Scales boss hp to a bar width per stage and per fight kind. Stage 1 uses full hp for the
        // boss and two thirds for the mid-boss, stage 2 uses half, and stage 3 uses two fifths for
        // the boss and one sixth for the mid-boss. A stage 3 boss with 300 hp gives 120, then 80
        // with settings[2] set, drawn 40 pixels wide. Any other stage keeps the width from the
        // previous call.
        switch (chapter) {
            case 1:
                if (midBossActive) {
                    bossBarWidth = enemies[bossIndex].hp;
                    break;
                }
                bossBarWidth = enemies[bossIndex].hp * 2 / 3;
                break;
            case 2:
                bossBarWidth = enemies[bossIndex].hp / 2;
                break;
            case 3:
                if (midBossActive) {
                    bossBarWidth = enemies[bossIndex].hp * 2 / 5;
                    break;
                }
                bossBarWidth = enemies[bossIndex].hp / 6;
                break;
            default:
                break;
        }
        if (settings[2] != 0) {
            bossBarWidth *= 2;
            bossBarWidth /= 3;
        }
        bossBarBlink = (bossBarBlink + 1) % 8;
        graphics.drawImage(images[66], 28, 16, 0);
        graphics.setColor(16773120);
        // The fill is drawn at half the computed width, from x 31.
        graphics.fillRect(31, 19, bossBarWidth / 2, 2);
    }

    /**
     * Clamps hp to 0..19 on the player sprite itself before drawing, so later reads see the
     * clamped value.
     */
    private final void drawHpBar(Graphics graphics) throws Exception {
        if (player.hp > 19) {
            player.hp = 19;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        hpBlink = (hpBlink + 1) % 8;
        // Low health blinks in a warning colour.
        if (player.hp <= 4 && hpBlink >= 5 && player.active) {
            graphics.drawImage(images[63], 1, 4, 0);
            graphics.setColor(16736308);
            // Each hp point is 3 pixels wide. The empty part starts at 13 + hp * 3 and runs to x
            // 71, so at hp 19 one pixel is left.
            graphics.fillRect(13 + player.hp * 3, 9, 58 - player.hp * 3, 2);
        } else {
            graphics.drawImage(images[62], 1, 4, 0);
            graphics.setColor(8407092);
            graphics.fillRect(13 + player.hp * 3, 9, 58 - player.hp * 3, 2);
        }
        // The filled part is drawn last, on the same row starting at x 13.
        graphics.setColor(458496);
        graphics.fillRect(13, 9, player.hp * 3, 2);
    }

    /**
     * The frame is the right half of images[64] at x 34 plus its mirror at x 0, together forming a
     * 69 pixel bar.
     */
    private final void drawChargeBar(Graphics graphics) throws Exception {
        drawClipped(graphics, 34, 193, images[64], 35, 0, 35, 11);
        drawClippedMirrored(graphics, 0, 193, images[64], 35, 0, 34, 11);
        if (!barrageReady) {
            // charge 17 fills all 69 pixels. charge 8 gives 32, which is still inside the left
            // half.
            drawClipped(graphics, 0, 193, images[64], 0, 0, chargeLevel * 69 / 17, 11);
            // Above 8, the fill passes 35 pixels, so the remainder is drawn as a mirrored piece in
            // the right half. For example, charge 12 gives 48, which yields a 13 pixel piece taken
            // from source x 21.
            if (chargeLevel > 8) {
                drawClippedMirrored(graphics, 34, 193, images[64], 69 - chargeLevel * 69 / 17, 0, chargeLevel * 69 / 17 - 35, 11);
                return;
            }
        } else {
            // When full, the bar flashes on 4 of every 8 frames, using only the top 8 rows of the
            // images.
            blinkTimer = (blinkTimer + 1) % 8;
            if (blinkTimer < 4) {
                drawClipped(graphics, 0, 193, images[64], 0, 0, 35, 8);
                drawClippedMirrored(graphics, 34, 193, images[64], 0, 0, 34, 8);
            }
        }
    }

    /**
     * Draws the text four times in outlineColor at one-pixel offsets around (88, 104), then once
     * in color on top, giving a one-pixel outline. Anchor 17 is HCENTER | TOP, so the text is
     * centred on x 88.
     */
    private final void drawOutlinedText(Graphics graphics, String text, int color, int outlineColor) throws Exception {
        graphics.setColor(outlineColor);
        graphics.drawString(text, 87, 104, STRING_ALIGN);
        graphics.drawString(text, 89, 104, STRING_ALIGN);
        graphics.drawString(text, 88, 105, STRING_ALIGN);
        graphics.drawString(text, 88, 103, STRING_ALIGN);
        graphics.setColor(color);
        graphics.drawString(text, 88, 104, STRING_ALIGN);
    }

    private final void drawFailScreen(Graphics graphics) throws Exception {
        drawOutlinedText(graphics, "\u95ef\u5173\u5931\u8d25", 16719872, 7942929);
        graphics.drawImage(payContinueImage, 10, 0, 0);
        // Countdown digit from a strip of 13 pixel wide digits.
        graphics.setClip(82, 130, 13, 19);
        // Shifting the strip left by countdown * 13 shows cell number countdown inside the clip.
        // For example, countdown 9 draws the strip at x -35, exposing its pixels 117 to 129.
        graphics.drawImage(digitsImage, (int) (82L - continueCountdown * 13L), 130, 0);
        // Restores the full screen clip before the info text is drawn.
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        drawInfoText(graphics);
    }

    /**
     * Draws the width by height region of image starting at (srcX, srcY) at position (x, y), by
     * clipping and offsetting. It then restores the full 176 by 208 clip that later drawing relies
     * on.
     */
    private final void drawClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) throws Exception {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Works like drawClipped, but mirrors the region horizontally through drawRegion
     * (TRANS_MIRROR). It prints any exception instead of passing it on.
     */
    private final void drawClippedMirrored(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        try {
            graphics.setClip(x, y, width, height);
            graphics.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
            graphics.setClip(0, 0, WIDTH, HEIGHT);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Allocates every pool and its Sprite objects once. Later stage starts only clear the active
     * flags, so the same objects are reused for the whole game.
     */
    private final void createSprites() throws Exception {
        player = new Sprite();
        playerShots = new Sprite[49];
        enemies = new Sprite[25];
        bullets = new Sprite[41];
        drops = new Sprite[6];
        debris = new Sprite[31];
        items = new int[5];
        shotSlots = new int[49];
        bulletSlots = new int[41];
        // The player's hit box extends 3 pixels in each direction from its centre.
        player.halfWidth = 3;
        player.halfHeight = 3;
        player.speed = 2;
        player.exploding = false;
        loopIndex = 0;
        while (loopIndex < 49) {
            playerShots[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 25) {
            enemies[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 41) {
            bullets[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 6) {
            drops[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 31) {
            debris[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            items[loopIndex] = 0;
            loopIndex++;
        }
        // Stage starts at 0, so the first startStage call moves it to 1.
        chapter = 0;
    }

    /**
     * Restores the player for a new game at full hp 19, the cap drawHpBar uses, and clears the
     * items, bomb and extraLife. It sets stage back to 0. The enemy, boss, effect, drop and bullet
     * pools are cleared later by startStage.
     */
    private final void resetPlayer() throws Exception {
        player.active = true;
        player.type = 0;
        player.hp = 19;
        player.exploding = false;
        player.score = 0;
        loopIndex = 0;
        while (loopIndex < 5) {
            items[loopIndex] = 0;
            loopIndex++;
        }
        chapter = 0;
        pendingSlot = 0;
        itemCount = 0;
        extraLife = false;
    }

    // The stage image banks share slots 100..188; only the current stage's bank is kept loaded.
    private final void loadStageImages() throws Exception {
        // A bank is loaded only when its first slot is null, so calling again for the same stage
        // does nothing. The banks hold 16, 31 and 42 images and fill slots 100 to 115, 116 to 146
        // and 147 to 188. The other banks are dropped and System.gc is called before loading. Any
        // stage other than 1 to 3 loads nothing.
        if (chapter == 1 && images[100] == null) {
            for (int slot = 116; slot < 189; slot++) {
                images[slot] = null;
            }
            System.gc();
            loadImages("/part1.dat", images, 100, 16);
            return;
        }
        if (chapter == 2 && images[116] == null) {
            for (int slot = 100; slot < 116; slot++) {
                images[slot] = null;
            }
            for (int slot = 147; slot < 189; slot++) {
                images[slot] = null;
            }
            System.gc();
            loadImages("/part2.dat", images, 116, 31);
            return;
        }
        if (chapter == 3 && images[147] == null) {
            for (int slot = 100; slot < 147; slot++) {
                images[slot] = null;
            }
            System.gc();
            loadImages("/part3.dat", images, 147, 42);
            return;
        }
    }

    /**
     * Advances to the next stage and resets all per-stage state. Unless the screen is 0 or 1, it
     * switches to loading state 15 and repaints after each step so loadProgress shows. The saved
     * state is restored at the end.
     */
    private final void startStage() throws Exception {
        int savedScreen = this.gameState;
        if (this.gameState != 0 && this.gameState != 1) {
            this.gameState = 15;
        }
        loadProgress = 0;
        if (this.gameState == 15) {
            repaint();
            serviceRepaints();
        }
        // stage is incremented before loading, so the image bank, frames and data all match the
        // new stage.
        chapter++;
        System.gc();
        loadStageImages();
        System.gc();
        // Builds frames stage, stage + 3, up to stage + 15; for stage 2 these are 2, 5, 8, 11, 14
        // and 17.
        for (int i = 0; i < 6; i++) {
            buildFrame(chapter + 3 * i);
        }
        loadMoveData();
        if (this.gameState == 15) {
            loadProgress += 10;
            repaint();
            serviceRepaints();
        }
        // The player starts at (88, 157), horizontally centred on the 176 pixel screen.
        roundTimer = 0;
        player.posX = 88;
        player.posY = 157;
        levelRow = 0;
        levelTick = 0;
        loopIndex = 0;
        // Clears the first 48, 24, 40, 5 and 30 slots of the pools, matching the ranges the draw
        // loops walk.
        while (loopIndex < 48) {
            playerShots[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 24) {
            enemies[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 40) {
            bullets[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            drops[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 30) {
            debris[loopIndex].active = false;
            loopIndex++;
        }
        if (this.gameState == 15) {
            loadProgress += 10;
            repaint();
            serviceRepaints();
        }
        bossReachActive = false;
        attackStage = 0;
        gameCompleted = false;
        warningShown = false;
        dashing = false;
        midBossActive = false;
        finalBossActive = false;
        chargeArmed = false;
        invincible = false;
        stageCleared = false;
        invulnerable = false;
        gameLost = false;
        bossEntering = false;
        bossLeaving = false;
        barrageReady = false;
        blinkTimer = 0;
        bossWarning = false;
        chargeLevel = 0;
        inDialog = false;
        bossDying = false;
        bossDead = false;
        bossTimer = 0;
        bossHits = 0;
        menuOpen = false;
        levelSelectOpen = false;
        bossOffsetX = 0;
        bossOffsetY = 0;
        // -100 keeps a key pressed during the previous stage from being read as the last key.
        lastKey = -100;
        this.clearFrames = 0;
        bgScrollY = 0;
        player.hit = false;
        if (this.gameState == 15) {
            // Progress jumps to 120 after the two steps of 10, marking the load as finished.
            loadProgress = 120;
            repaint();
            serviceRepaints();
        }
        this.gameState = savedScreen;
    }

    /**
     * Maps both 22 and -22 to -22, and both 21 and -21 to -21. Digit keys, # and * are returned as
     * their own codes, so keyPressed can tell the 2, 4, 6, 8 and 5 keys apart from the Canvas UP,
     * LEFT, RIGHT, DOWN and FIRE actions. Every other code uses the Canvas mapping.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode != 22 && keyCode != -22) {
            if (keyCode != 21 && keyCode != -21) {
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
                    return keyCode;
                }
                return super.getGameAction(keyCode);
            }
            return -21;
        }
        return -22;
    }

    /**
     * Handles one press in order: awaitingKey swallows it, gameLost drops it, a purchase prompt
     * may act on it, and then gameState decides. Any exception from a handler is caught and
     * ignored, leaving state as far as it got.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (awaitingKey) {
            awaitingKey = false;
            return;
        }
        if (keysLocked) {
            return;
        }
        // Only a paid confirm returns, so that the mode picker it opens waits for its own keys;
        // otherwise the same press also reaches the screen switch below.
        if (purchasePrompt) {
            if ((gameAction == -22 || gameAction == KEY_NUM5) && sendPurchaseSms()) {
                confirmPurchase();
                return;
            }
            if (gameAction == -22 || gameAction == -21) {
                purchasePrompt = false;
            }
        }
        try {
            switch (gameState) {
                case 0:
                case 1:
                    return;
                case 2:
                    if (!levelModeOpen && !modeSelectOpen && !this.levelSelectOpen) {
                        // The first press on the menu only sets introShown; later presses go to
                        // the menu handler.
                        if (!introShown) {
                            introShown = true;
                            return;
                        }
                        handleMenuKey(gameAction);
                        return;
                    }
                    if (modeSelectOpen) {
                        handleModeSelectKey(gameAction);
                        return;
                    }
                    if (levelModeOpen) {
                        handleLevelModeKey(gameAction);
                        return;
                    }
                    if (this.levelSelectOpen) {
                        handleLevelSelectKey(gameAction);
                        return;
                    }
                    break;
                case 3:
                    if (menuOpen) {
                        if (!levelModeOpen && !modeSelectOpen && !this.levelSelectOpen) {
                            // When the player is dead, the pause screen uses the main menu handler
                            // instead of the pause handler.
                            if (gameLost) {
                                handleMenuKey(gameAction);
                                return;
                            }
                            handlePauseMenuKey(gameAction);
                            return;
                        }
                        if (modeSelectOpen) {
                            handleModeSelectKey(gameAction);
                            return;
                        }
                        if (levelModeOpen) {
                            handleLevelModeKey(gameAction);
                            return;
                        }
                        if (this.levelSelectOpen) {
                            handleLevelSelectKey(gameAction);
                            return;
                        }
                        break;
                    }
                    lastKey = gameAction;
                    switch (gameAction) {
                        // -22 first counts the press, then resolves a pending continue. If
                        // the SMS payment holds, the player is revived with full hp where they fell;
                        // otherwise the run ends and loading begins.
                        case -22:
                            softKeyPresses++;
                            if (continueOffered) {
                                if (sendContinueSms()) {
                                    softKeyPresses = 1;
                                    continueOffered = false;
                                    player.active = true;
                                    player.type = 0;
                                    player.hp = 19;
                                    player.exploding = false;
                                    gameLost = false;
                                    repaint();
                                    serviceRepaints();
                                    break;
                                }
                                if (continueOffered) {
                                    gameLost = true;
                                    continueOffered = false;
                                    softKeyPresses = 1;
                                }
                                menuOpen = false;
                                loadProgress = 0;
                                gameState = 15;
                                repaint();
                                serviceRepaints();
                                returnToMainMenu();
                            }
                            break;
                        case -21:
                            // -21 declines a pending continue, marking the player dead before the
                            // checks below.
                            if (continueOffered) {
                                gameLost = true;
                                continueOffered = false;
                                softKeyPresses = 1;
                            }
                            // After a stage clear with dialogState 2, this starts loading.
                            // Otherwise it pauses with music stopped, putting the cursor on 1 when
                            // the player is dead and 0 when alive.
                            if (inDialog && dialogState == 2) {
                                menuOpen = false;
                                loadProgress = 0;
                                gameState = 15;
                                repaint();
                                serviceRepaints();
                                returnToMainMenu();
                                break;
                            }
                            stopMusic();
                            menuOpen = true;
                            updateSoftKeys();
                            if (gameLost) {
                                menuCursor = 1;
                                break;
                            }
                            menuCursor = 0;
                            break;
                        // The Canvas action and the matching digit code set the same flag; for
                        // example, UP (1) and the 2 key (50) both set keyTwoHeld.
                        case UP:
                        case KEY_NUM2:
                            keyTwoHeld = true;
                            break;
                        case LEFT:
                        case KEY_NUM4:
                            leftHeld = true;
                            break;
                        case RIGHT:
                        case KEY_NUM6:
                            rightHeld = true;
                            break;
                        case DOWN:
                        case KEY_NUM8:
                            keyEightHeld = true;
                            break;
                        case FIRE:
                        case KEY_NUM5:
                            fireHeld = true;
                            break;
                        case KEY_NUM1:
                            nextItemHeld = true;
                            break;
                        case KEY_NUM3:
                            useItemHeld = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 4:
                    if (menuOpen) {
                        if (!levelModeOpen && !modeSelectOpen && !this.levelSelectOpen) {
                            handlePauseMenuKey(gameAction);
                            return;
                        }
                        if (modeSelectOpen) {
                            handleModeSelectKey(gameAction);
                            return;
                        }
                        if (levelModeOpen) {
                            handleLevelModeKey(gameAction);
                            return;
                        }
                        if (this.levelSelectOpen) {
                            handleLevelSelectKey(gameAction);
                            return;
                        }
                        break;
                    }
                    // In state 4, -22 stops the music only while levelTick is nonzero. Every
                    // press is recorded in lastKey and sets statsKeyPressed.
                    if (gameAction == -22 && levelTick != 0) {
                        stopMusic();
                    }
                    lastKey = gameAction;
                    statsKeyPressed = true;
                    return;
                case 6:
                    handleHelpKey(gameAction);
                    return;
                case 7:
                    handleAboutKey(gameAction);
                    return;
                case 8:
                    // Only -21 or FIRE leaves this screen, returning to previousScreen.
                    if (gameAction != -21 && gameAction != FIRE) {
                        break;
                    }
                    gameState = previousScreen;
                    return;
                case 16:
                    // If sendPurchaseSms succeeds, this waits 2000 ms and then hands a fixed
                    // address to the MIDlet's platformRequest before returning to state 4. A -21
                    // press returns to state 4 without doing so.
                    if (gameAction == KEY_NUM5 || gameAction == -22) {
                        if (!sendPurchaseSms()) {
                            return;
                        }
                        sleepFor(2000);
                        midlet.platformRequest("http://203.0.113.10/bfc/wappushgame/1/game/xscq/mlgj_E398.jad");
                        gameState = 4;
                        repaint();
                        serviceRepaints();
                    }
                    if (gameAction == -21) {
                        gameState = 4;
                        repaint();
                        serviceRepaints();
                        return;
                    }
                    break;
                case 2000:
                    // Any key leaves the start state 2000 for state 0.
                    gameState = 0;
                    repaint();
                    serviceRepaints();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {}
    }

    /*
     * A MIDP canvas that runs a menu-driven game by keeping a numeric gameState and routing key
     * presses to handlers for the main and pause menus, mode and level pickers, and the help and about
     * text boxes. The handlers change shared fields such as gameState, menuCursor, the open flags and
     * the settings bytes, and the soft-key labels and drawing are chosen from those fields. It also
     * loads resources: image packs whose entries each carry a size prefix, per-chapter move tables,
     * and MIDI tracks played through one shared Player. Text boxes must be set up with setupTextBox
     * before drawTextBox or scrollText, because those read the static scroll state it resets. Two
     * methods send a fixed text message over a Wireless Messaging API connection and report success as
     * a boolean.
     */
    /*
     * Screen coordinates assume a 176 by 208 display, which is the size that clearScreen and
     * drawTextBox use to clear the screen and reset the clip.
     */

    public Sprite[] sprites = null;
    public int imageIndex;
    /**
     * Records which chapter's move table is in moveData (1 or 16), so loadMoveData can skip
     * reloading it.
     */
    public byte loadedMoveSet = 0;
    private static int scrollOffset;
    private String[] lineBuffer;

    // Sets the soft key labels for the current game state.
    private final void updateSoftKeys() throws Exception {
        // Cases return once labels are set; in state 3 the skip labels from the later check
        // overwrite the continue-prompt labels when both apply.
        switch (gameState) {
            case 0:
            case 1:
                setStatus(null, null);
                return;
            case 2:
                if (introShown) {
                    if (purchasePrompt) {
                        setStatus("\u53d6\u6d88", "\u786e\u8ba4");
                        return;
                    }
                    if (menuCursor == 4) {
                        setStatus("", "\u53d8\u66f4");
                        return;
                    }
                    if (!modeSelectOpen && !levelModeOpen && !levelSelectOpen) {
                        setStatus("", "\u9009\u62e9");
                        return;
                    }
                    setStatus("\u8fd4\u56de", "\u9009\u62e9");
                    return;
                }
                break;
            case 3:
                if (continueOffered) {
                    setStatus("", "\u662f");
                }
                if (inDialog && dialogState == 2) {
                    setStatus("\u8df3\u8fc7", " ");
                    return;
                }
                break;
            case 4:
                if (menuOpen) {
                    if (menuCursor == 4) {
                        setStatus("", "\u53d8\u66f4");
                        return;
                    }
                    setStatus("\u8fd4\u56de", "\u9009\u62e9");
                    return;
                }
                // A progress above 10 replaces the skip/menu pair with labels that depend on
                // gameCompleted.
                if (tallyStep > 10) {
                    if (gameCompleted) {
                        setStatus("\u5c3e\u58f0", "\u83dc\u5355");
                        return;
                    }
                    setStatus("\u7ee7\u7eed\u6e38\u620f", "");
                    return;
                }
                setStatus("\u8df3\u8fc7", "\u83dc\u5355");
                return;
            case 6:
            case 7:
            case 8:
                setStatus("\u8fd4\u56de", "  ");
                return;
            case 2000:
                updateTime();
                break;
            default:
                break;
        }
    }

    /**
     * Any left or right key (game action 2 or 5, or digits 4 and 6) toggles modeChoice between 0
     * and 1; select stores it and enters state 3, and -21 only closes the picker.
     */
    private final void handleModeSelectKey(int key) throws Exception {
        if (key != LEFT && key != RIGHT && key != KEY_NUM4 && key != KEY_NUM6) {
            if (key != KEY_NUM5 && key != -22 && key != FIRE) {
                if (key == -21) {
                    modeSelectOpen = false;
                }
                return;
            }
            // Storing the mode in settings[2] is what makes handleLevelSelectKey pick settings[0]
            // or settings[3] as the level cap.
            settings[2] = (byte) modeChoice;
            saveSlot(0);
            gameState = 3;
            menuOpen = false;
            modeSelectOpen = false;
            newGamePending = true;
            return;
        }
        if (modeChoice == 0) {
            modeChoice = 1;
            return;
        }
        modeChoice = 0;
    }

    /**
     * Up or digit 2 and down or digit 8 move scrollLine; -21 or fire returns to the state saved in
     * previousScreen before the box opened.
     */
    private final void handleHelpKey(int key) {
        if ((key == UP || key == KEY_NUM2) && textTopLine > 0) {
            textTopLine--;
        } else if ((key == DOWN || key == KEY_NUM8) && textTopLine < helpLines.length - 10 + 2 + 6 + 1 + 2) {
            textTopLine++;
        } else if (key == -21 || key == FIRE) {
            gameState = previousScreen;
        }
    }

    private final void handleAboutKey(int key) {
        if ((key == UP || key == KEY_NUM2) && textTopLine > 0) {
            textTopLine--;
        } else if ((key == DOWN || key == KEY_NUM8) && textTopLine < aboutLines.length - 6) {
            textTopLine++;
        } else if (key == -21 || key == FIRE) {
            gameState = previousScreen;
        }
    }

    // Main menu: entries 1..6, wrapping around.
    private final void handleMenuKey(int key) throws Exception {
        // Pressing up at entry 1 goes to 0 and then wraps to 6, and pressing down at 6 wraps back
        // to 1.
        if (key == LEFT || key == KEY_NUM4) {
            menuCursor--;
            if (menuCursor == 0) {
                menuCursor = 6;
            }
        } else if (key == RIGHT || key == KEY_NUM6) {
            menuCursor++;
            if (menuCursor == 7) {
                menuCursor = 1;
            }
        } else if (key == KEY_NUM5 || key == -22 || key == FIRE) {
            selectMenuItem();
        }
    }

    // Pause menu: entries 0..6, wrapping around.
    private final void handlePauseMenuKey(int key) throws Exception {
        // Unlike the main menu this list includes entry 0, so pressing up from 0 wraps to 6 and
        // pressing down from 6 wraps to 0.
        if (key == LEFT || key == KEY_NUM4) {
            menuCursor--;
            if (menuCursor == -1) {
                menuCursor = 6;
            }
        } else if (key == RIGHT || key == KEY_NUM6) {
            menuCursor++;
            if (menuCursor == 7) {
                menuCursor = 0;
            }
        } else if (key == KEY_NUM5 || key == -22 || key == FIRE) {
            selectMenuItem();
        } else if (key == -21) {
            // Closing the pause menu during play (state 3) resumes the track that stopMusic last
            // remembered in lastMusic.
            menuOpen = false;
            if (gameState == 3) {
                playMusic(lastMusic, 0);
            }
        }
    }

    /**
     * What each cursor value does depends on gameState: in state 2 entries 1 and 6 ask for
     * confirmation or quit the MIDlet, and in other states they return to the main menu through
     * the loading state 15.
     */
    private final void selectMenuItem() throws Exception {
        if (menuCursor == 0) {
            menuOpen = false;
            if (gameState == 3) {
                playMusic(lastMusic, 0);
            }
            return;
        }
        if (menuCursor == 1) {
            if (gameState == 2) {
                purchasePrompt = true;
                return;
            }
            // A pending continue prompt is declined (gameLost), and the counter is reset to 1,
            // before leaving the game.
            if (continueOffered) {
                gameLost = true;
                continueOffered = false;
                softKeyPresses = 1;
            }
            menuOpen = false;
            loadProgress = 0;
            // State 15 with loadProgress 0 is painted at once by repaint and serviceRepaints, so
            // it shows before returnToMainMenu blocks while it clears data.
            gameState = 15;
            repaint();
            serviceRepaints();
            returnToMainMenu();
            return;
        }
        if (menuCursor == 2) {
            helpScroll = 0;
            previousScreen = gameState;
            gameState = 6;
            // The help text is wrapped only the first time, because the helpLines passed in is
            // returned as it is by wrapText once it is non-null; with a height of 138, eight lines
            // are visible.
            helpLines = setupTextBox(5, 40, 161, 138,
                    "  \u8d44\u8d39\u63d0\u793a:\n\u652f\u4ed8\u4e00\u5143\u4eba\u6c11\u5e01\uff08\u4e0d\u5305\u542b\u901a\u4fe1\u8d39\uff09\u53ef\u5728\u4efb\u52a1\u5931\u8d25\u65f6\u7ee7\u7eed\u6e38\u620f\n\n   \u57fa\u672c\u64cd\u4f5c\n\n\u79fb\u52a8\uff1a\u65b9\u5411\u952e/\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\n\u84c4\u529b\u653b\u51fb\uff1a\u786e\u5b9a\u952e/\u6570\u5b57\u952e5\uff0c\u84c4\u529b\u6761\u6ee1\u540e\u677e\u5f00\u6309\u952e\u5c31\u4f1a\u53d1\u51fa\u8be5\u653b\u51fb\n\u4f7f\u7528\u9053\u5177\uff1a\u6570\u5b57\u952e1\u9009\u62e9\u9053\u5177\uff0c\u6570\u5b57\u952e3\u4f7f\u7528\u9053\u5177\u3002\n\u6682\u505c\uff1a\u5de6\u8f6f\u952e\n\n      \u9053\u5177\u8bf4\u660e",
                    helpLines);
            return;
        }
        if (menuCursor == 3) {
            previousScreen = gameState;
            gameState = 8;
            return;
        }
        // This flips settings[1] between 0 and 1 and saves it; it does not start or stop the
        // current Player itself.
        if (menuCursor == 4) {
            // Toggle music on/off
            settings[1] = (byte) (1 - settings[1]);
            saveSlot(0);
            return;
        }
        if (menuCursor == 5) {
            previousScreen = gameState;
            gameState = 7;
            // The about text is wrapped only the first time, in the same way as the help text, and
            // is shown in state 7 until -21 or fire restores previousScreen.
            aboutLines = setupTextBox(5, 40, 166, 138,
                    "\u5f00\u53d1\u5546\uff1a\n\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8\n\u5982\u679c\u6709\u4ec0\u4e48\u5efa\u8bae\uff0c\n\u8bf7\u81f4\u7535\uff1a\n000\uff0d00000000-000\n\u90ae\u7bb1\uff1a\nservice@studio.example\n\u975e\u5e38\u611f\u8c22\u60a8\u7684\u4f7f\u7528",
                    aboutLines);
            return;
        }
        if (menuCursor == 6) {
            if (gameState == 2) {
                stopMusic();
                midlet.notifyDestroyed();
                return;
            }
            loadProgress = 0;
            gameState = 15;
            repaint();
            serviceRepaints();
            returnToMainMenu();
            return;
        }
        if (menuCursor == 7) {
            if (gameState == 2) {
                stopMusic();
                midlet.notifyDestroyed();
                return;
            }
            loadProgress = 0;
            gameState = 15;
            repaint();
            serviceRepaints();
            returnToMainMenu();
        }
    }

    /**
     * Always opens with the first mode highlighted, whatever was chosen before.
     */
    private final void openModeSelect() {
        modeChoice = 0;
        modeSelectOpen = true;
    }

    /**
     * Runs once the purchase SMS went through: closes the prompt and opens the mode picker, whose
     * confirm starts play.
     */
    private final void confirmPurchase() {
        purchasePrompt = false;
        openModeSelect();
    }

    /**
     * Works like handleModeSelectKey, but confirming opens the level picker at level 1 instead of
     * starting play.
     */
    private final void handleLevelModeKey(int key) throws Exception {
        if (key != LEFT && key != RIGHT && key != KEY_NUM4 && key != KEY_NUM6) {
            if (key != KEY_NUM5 && key != -22 && key != FIRE) {
                if (key == -21) {
                    levelModeOpen = false;
                }
                return;
            }
            settings[2] = (byte) levelModeChoice;
            saveSlot(0);
            levelModeOpen = false;
            levelSelectOpen = true;
            choiceIndex = 1;
            return;
        }
        if (levelModeChoice == 0) {
            levelModeChoice = 1;
            return;
        }
        levelModeChoice = 0;
    }

    private final void handleLevelSelectKey(int key) {
        // Highest reachable level depends on the chosen mode
        byte maxLevel;
        // Mode 0 uses settings[0] as its cap and any other mode uses settings[3].
        if (settings[2] == 0) {
            maxLevel = settings[0];
        } else {
            maxLevel = settings[3];
        }
        // With a cap of 3 the cursor cycles 1, 2, 3: pressing right at 3 gives 4, which equals the
        // cap plus one and resets to 1, and pressing left at 1 gives 0, which wraps to 3.
        if (key == LEFT || key == KEY_NUM4) {
            choiceIndex--;
            if (choiceIndex == 0) {
                choiceIndex = maxLevel;
            }
        } else if (key == RIGHT || key == KEY_NUM6) {
            choiceIndex++;
            if (choiceIndex == maxLevel + 1) {
                choiceIndex = 1;
            }
        } else if (key == KEY_NUM5 || key == -22 || key == FIRE) {
            // If the cap is 0, wrapping leaves choiceIndex at 0, so this check closes the picker
            // without starting a level.
            if (choiceIndex > 0) {
                gameState = 3;
                levelStartPending = true;
                menuOpen = false;
            }
            levelSelectOpen = false;
        } else if (key == -21) {
            levelSelectOpen = false;
        }
    }

    /**
     * Clears game and level data before changing state; music stops when leaving a game and track
     * 0 starts otherwise, and the cursor returns to entry 1 of state 2.
     */
    private final void returnToMainMenu() throws Exception {
        resetPlayer();
        startStage();
        if (introShown) {
            stopMusic();
        } else {
            playMusic(0, 0);
        }
        menuCursor = 1;
        menuOpen = false;
        levelTick = 2;
        introShown = false;
        inDialog = false;
        gameState = 2;
    }

    public final void keyRepeated(int keyCode) {}

    /**
     * The code is mapped through getGameAction and then matched against both game actions and
     * digit key codes, so that releasing a key clears its held flag.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
            case KEY_NUM2:
                keyTwoHeld = false;
                break;
            case LEFT:
            case KEY_NUM4:
                leftHeld = false;
                break;
            case RIGHT:
            case KEY_NUM6:
                rightHeld = false;
                break;
            case DOWN:
            case KEY_NUM8:
                keyEightHeld = false;
                break;
            case FIRE:
            case KEY_NUM5:
                fireHeld = false;
                // Releasing fire sets fireReleased and drops chargeLevel back to 0, so each charge
                // starts from empty.
                fireReleased = true;
                chargeLevel = 0;
                break;
            case KEY_NUM1:
                nextItemHeld = false;
                break;
            case KEY_NUM3:
                useItemHeld = false;
                break;
            default:
                break;
        }
        // Every release sets fireCooldown to 16, whichever key it was.
        fireCooldown = 16;
    }

    // Loads the move table for the current chapter unless it is already loaded.
    private final void loadMoveData() throws Exception {
        // chapter must be 1 to 3, because the three tables below are indexed by chapter minus one.
        if (loadedMoveSet == 1 && chapter == 1 || loadedMoveSet == 16 && chapter == 2 || loadedMoveSet == 256 && chapter == 3) {
            return;
        }
        // The old table is dropped before the new one is allocated, which lets System.gc reclaim
        // it on a small heap.
        moveData = null;
        moveData = new byte[moveRows[chapter - 1]][moveCols[chapter - 1]];
        readMoveData("/Move" + chapter + ".dat", moveData, moveRows[chapter - 1], moveOffsets[chapter - 1]);
        if (chapter == 1) {
            loadedMoveSet = 1;
        } else if (chapter == 2) {
            loadedMoveSet = 16;
        } else if (chapter == 3) {
            loadedMoveSet = 0;
        }
        System.gc();
        addLoadProgress(10);
    }

    // Adds to the state-15 loading bar, up to its full 120 pixels, and shows it at once.
    private final void addLoadProgress(int step) {
        if (gameState == 15) {
            loadProgress = Math.min(120, loadProgress + step);
            repaint();
            serviceRepaints();
        }
    }

    // Reads a resource into rows; the byte 57 ('9') ends a row.
    public final void readMoveData(String path, byte[][] rows, short rowCount, short size) throws Exception {
        // The whole resource is read into a buffer of the given size; for example, the bytes 3, 4,
        // 57, 7 make row 0 start 3, 4 and row 1 start 7, with the rest of each row staying zero.
        int pos = 0;
        resourceStream = getClass().getResourceAsStream(path);
        byte[] buffer = new byte[size];
        try {
            resourceStream.read(buffer);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {}
        int length = buffer.length;
        for (int row = 0; row < rowCount && pos < length; row++) {
            int col = 0;
            while (pos < length) {
                if (buffer[pos] == 57) {
                    pos++;
                    break;
                }
                rows[row][col] = buffer[pos++];
                col++;
            }
        }
    }

    /**
     * Fills the full 176 by 208 screen with white (0xFFFFFF) and then asks for garbage collection.
     */
    private final void clearScreen(Graphics g) throws Exception {
        g.setColor(16777215);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        System.gc();
    }

    public final void updateTime() {
        System.currentTimeMillis();
    }

    /**
     * A track is only reloaded when the id changes; resource "/3.mid" is used for id 3, and any
     * failure is swallowed, which leaves music and currentMusic as they were.
     */
    private final void loadMusic(int id) {
        try {
            if (currentMusic != id) {
                stopMusic();
                InputStream stream = getClass().getResourceAsStream("/" + id + ".mid");
                music = Manager.createPlayer(stream, "audio/midi");
                currentMusic = id;
                lastMusic = currentMusic;
                return;
            }
        } catch (Exception e) {}
    }

    // Tracks below 4 loop, the others play once.
    private final void playMusic(int id, int mode) throws Exception {
        // Returns without playing anything when music is switched off in settings[1] or the id is
        // 6 or higher.
        if (settings[1] == 0) {
            return;
        }
        if (id >= 6) {
            return;
        }
        loadMusic(id);
        try {
            if (currentMusic < 4) {
                // setLoopCount(255) plays the track 255 times rather than forever.
                music.setLoopCount(255);
            } else {
                music.setLoopCount(1);
            }
            music.start();
        } catch (Exception e) {
        }
    }

    /**
     * Releases the Player, and keeps its id in lastMusic so the pause menu can resume it.
     */
    private final void stopMusic() throws Exception {
        try {
            if (music != null) {
                lastMusic = currentMusic;
                currentMusic = -1;
                music.stop();
                music.close();
                music = null;
            }
        } catch (Exception e) {}
    }

    // Each image in the pack is preceded by its size as five ASCII digits.
    public final void loadImages(String path, Image[] target, int start, int count) throws Exception {
        // For example, the prefix "01234" is parsed as 1234, and that many bytes are then read as
        // one image.
        byte[] sizeBytes = new byte[5];
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            int remaining = count;
            int slot = start;
            while (remaining > 0) {
                stream.read(sizeBytes);
                int size = Integer.parseInt(new String(sizeBytes));
                byte[] data = new byte[size];
                stream.read(data);
                // These slots are left empty
                for (; slot == 65 || slot == 67 || slot == 70 || slot == 74 || slot == 75 || slot == 76 || slot == 77; slot++) {}
                // With start 64 and count 3, target go into slots 64, 66 and 68, because 65 and 67
                // are skipped.
                target[slot] = Image.createImage(data, 0, size);
                // Every tenth image updates loadProgress and forces a paint; at 120 or above the
                // counter is pulled back to 120, so the bar never passes 120.
                if (scanIndex % 10 == 0) {
                    if (scanIndex >= 120) {
                        scanIndex = 120;
                    }
                    loadProgress = scanIndex;
                    repaint();
                    serviceRepaints();
                }
                remaining--;
                slot++;
                scanIndex++;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    // Splits text into lines at newlines and where it gets wider than the given width.
    public final String[] wrapText(int width, String text, String[] cached) {
        // A non-null cached array is returned unchanged, and lineCount is set from its length so
        // drawTextBox and scrollText still know how many lines there are.
        if (cached != null) {
            lineCount = cached.length;
            return cached;
        }
        lineCount = 0;
        int lineStart = 0;
        char prev = '\0';
        // A scratch array of 50 lines is used, and the exact-size result is copied out of it at
        // the end.
        lineBuffer = new String[50];
        for (int pos = 0; pos < text.length(); pos++) {
            if (pos > 0) {
                prev = text.charAt(pos - 1);
            }
            // A newline ends the line before it and is dropped; for "ab\ncd" the lines are "ab"
            // and "cd".
            if (prev == '\n') {
                if (lineStart == pos) {
                    lineBuffer[lineCount++] = "";
                } else {
                    lineBuffer[lineCount++] = text.substring(lineStart, pos - 1);
                }
                lineStart = pos;
            } else if (smallFont.stringWidth(text.substring(lineStart, pos)) > width && prev != '\uff0c' && prev != '\u3002' && prev != '\uff1a') {
                lineBuffer[lineCount++] = text.substring(lineStart, pos - 1);
                lineStart = pos - 1;
            }
            // The last character flushes the rest of the text as the final line, so an empty
            // string yields no lines.
            if (pos == text.length() - 1) {
                lineBuffer[lineCount++] = text.substring(lineStart);
            }
        }
        String[] lines = new String[lineCount];
        System.arraycopy(lineBuffer, 0, lines, 0, lineCount);
        lineBuffer = null;
        return lines;
    }

    /**
     * The number of visible lines is the height divided by the 20-pixel line pitch plus 2; a
     * height of 138 gives 6 plus 2, which is 8, so partly shown lines at the edges are also drawn.
     */
    public final String[] setupTextBox(int x, int y, int width, int height, String text, String[] cached) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
        textBoxRows = height / 20 + 2;
        textTopLine = 0;
        scrollOffset = 0;
        return wrapText(width, text, cached);
    }

    public final void drawTextBox(Graphics g, String[] lines) {
        try {
            // Clipping to the box hides the rows that stick out while scrollOffset shifts them up,
            // and the clip is reset to the full screen afterwards.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int row = 0; row < textBoxRows && row + textTopLine < lineCount; row++) {
                if (textTopLine + row >= 0) {
                    g.drawString(lines[textTopLine + row], clipX, clipY - scrollOffset + row * 20, 0);
                }
            }
            g.setClip(0, 0, WIDTH, HEIGHT);
        } catch (Exception e) {
        }
    }

    // Scrolls the text box by one pixel; false once all lines have passed.
    public final boolean scrollText() {
        // scrollOffset cycles from 1 to 20, the line pitch, and each wrap moves on one line, so
        // each line takes 20 calls while the scroll is not paused.
        if (!paused) {
            scrollOffset++;
        }
        if (scrollOffset > 20) {
            scrollOffset = 1;
            textTopLine++;
        }
        if (textTopLine >= lineCount) {
            return false;
        }
        return true;
    }

    /**
     * Opens an sms connection, sends one text message with a fixed payload, and returns true only
     * if send completes; the connection is closed in finally whatever the outcome.
     */
    public final boolean sendPurchaseSms() {
        MessageConnection connection = null;
        try {
            String payload = "BILLING_CODE_PLACEHOLDER";
            String address = "sms://SERVICE_NUMBER_PLACEHOLDER";
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(payload);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
            System.gc();
        }
    }

    /**
     * Does the same as sendPurchaseSms, with its own copy of the payload and address.
     */
    public final boolean sendContinueSms() {
        MessageConnection connection = null;
        try {
            String payload = "BILLING_CODE_PLACEHOLDER";
            String address = "sms://SERVICE_NUMBER_PLACEHOLDER";
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(payload);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
            System.gc();
        }
    }

    /**
     * Draws on black with a 20-pixel line pitch; the title is centred at x 88, half the screen
     * width, using anchor 17 (HCENTER and TOP), and the other lines use anchor 20 (LEFT and TOP)
     * at x 10.
     */
    public final void drawShopScreen(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, 204);
            drawOutlinedText(g, 88, 10, "\u7cbe\u54c1\u6e38\u620f\u5e97", 16777215, 0, STRING_ALIGN);
            drawOutlinedText(g, 10, 40, "\u7ecf\u5178\u6e38\u620f\u5927\u4f5c<\u731b\u9f99\u8fc7\u6c5f>", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, 10, 60, "\u767b\u9646\u624b\u673a\u5566\uff01\u8ba9\u6211\u4eec\u91cd", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, 10, 80, "\u6e29\u7ae5\u5e74\u7f8e\u4e3d\u7684\u56de\u5fc6\u5427\u3002", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, 10, 100, "\u4e0b\u8f7d\u65b9\u5f0f\u4e3a\uff1a\u70b9\u51fb\u201c\u7acb", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, 10, 120, "\u523b\u4e0b\u8f7d\u201d\u540e\uff0c\u9009\u62e9 \u201c\u8fde", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, 10, 140, "\u63a5\u7f51\u7edc\u201d1\u6b21\u5b8c\u6210\u4e0b\u8f7d\u3002", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, 10, 160, "\u6e38\u620f\u8d44\u8d39\uff1a1\u5143", 16777215, 0, Graphics.TOP | Graphics.LEFT);
            drawInfoText(g);
        } catch (Exception e) {
        }
    }
}
