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

/**
 * As a Canvas it is drawn and receives key events through MIDP, as a Runnable it can be run by the
 * thread held in gameThread, and as a PlayerListener it can receive events from the music Player.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Static, so these three flags are shared by every instance and outlive any single canvas
     * object; all start false.
     */
    private static boolean assetsLoaded;
    private static boolean confirmShown;
    private static boolean menuOpen;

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
    public final int[][] speedTable = {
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
     * speedTable. An index from 0 to 2 is therefore valid for all of them, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public final int[] stageEndTicks = {934, 980, 1050};

    public final int[] scoreSteps = {671, 710, 800};
    public final int[] stageResetRow = {61, 62, 60};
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
    public static byte[][] animData = null;

    /**
     * Static final only fixes the array reference, so the three short values in this table and the
     * two below can still be overwritten at run time.
     */
    public static final short[] moveRows = {176, 155, 157};

    public static final short[] moveCols = {44, 41, 41};

    public static final short[] moveOffsets = {2868, 2664, 2781};

    public String bottomText = null;
    public String statusLine2 = null;

    public boolean menuPending = false;
    public boolean gameOver = false;
    public boolean fireReleased = false;

    public int gameState = 2000;
    public int previousScreen = 0;
    public int animFrame = 0;

    public int pendingHits;
    public int[] items;
    public int level;
    public boolean hitFlag;

    public int frameCounter;

    public int shakeOffset;


    public boolean autoSteer                = false;


    public boolean keyTwoHeld               = false;


    public boolean fireRequested            = false;


    public boolean  brakeDown                = false;


    public boolean  boostActive              = false;


    public boolean  accelDown                = false;


    public boolean keyEightHeld             = false;


    public int  gold                   = 0;


    public int      explosionTimer;


    public int          chainLength              = 0;


    public boolean   explosionActive          = false;


    public int      stage;


    public boolean     overlayShown             = false;


    public boolean     bossAlive                = false;


    public int   chapter;


    public int    roundTimer               = 0;


    public int frame;

    public boolean      inDialog                 = false;


    public boolean   bonusShown              = false;


    public boolean  dodging                  = false;


    public int     comboCount               = 0;


    public int       idleCount                = 0;


    public int        menuCursor               = 1;


    public int       choiceIndex              = 1;


    public boolean      actionPending;


    public boolean  gameOver2           = false;


    public int   chargeLevel              = 0;


    public boolean    aimActive                = false;


    public boolean  pendingBonus             = false;


    public boolean   barrageActive            = false;


    public int       barrageTimer;


    public int loadProgress2;


    public int     loadProgress;


    /**
     * Both path arrays are null until assigned, so indexing either before that throws
     * NullPointerException.
     */
    public int[]       enemyPath;
    public int[]       pathLengths;


    public int   spriteIndex;


    public int     loopIndex;


    public int    cannonIndex;


    public int    levelRow                 = 0;


    public int   bulletIndex;


    public int    enemyIndex;


    public int      dropIndex;


    public int   slotIndex3;


    public int    slotIndex2;


    public int         cameraX;


    public int   pendingSlot              = 0;


    public int     phaseCode                = 0;


    public int      routeTicks;


    public int    inputTimer;


    public int     stackCount;


    public int   dialogState              = 0;


    public boolean          running             = false;


    public boolean       attacking           = false;


    public boolean      closeRange              = false;

    public boolean inputLocked = false;

    /**
     * All sprite references and sprite arrays start null and must be created before any element is
     * used.
     */
    public Sprite player = null;

    public Sprite[] enemies2 = null;

    public Sprite[] enemies = null;

    public Sprite[] bullets = null;

    public Sprite[] drops = null;


    public int     attackFrame;


    public boolean     bossMode                = false;


    public int      flashTimer               = 0;


    public boolean      fadeOut                 = false;


    public int    activeCount;


    public int         slotIndex;


    public int           dirX;


    public int           dirY;


    public int    attackStage;


    public int     stackLevel;


    public int    levelProgress;


    public int      hitsCount;


    public int       hitRate;


    public int          energy;


    public int   distanceBonus;


    public int     scoreBase;


    public boolean    bossAlert               = false;


    public boolean       bossPhaseB              = false;


    public int        bossIndex;


    public int               baseX;


    public int               baseY;


    public boolean   bossMode2            = false;


    public boolean       introShown              = false;


    public int    damageDealt;


    public int      blinkTimer;


    public boolean    bossActive           = false;


    public int          pathStep;


    public boolean            boosted;

    public Sprite[] bullets2 = null;


    public int         coins;


    public boolean     dialogOpen              = false;


    public int         bombs;


    public boolean      helpOpen                = false;

    /**
     * Starts as four zero bytes, since new Java arrays are zero-filled.
     */
    public byte[] settings = new byte[4];
    public int              bannerCount;


    public short      opcode;


    public short    frameLength;


    public short        frameSound;


    public short      maxHp;


    public short     keyState;


    public int         bossTick;
    /**
     * Ten offsets made of five magnitudes, 27, 12, 35, 19 and 4, each present once as a positive
     * value and once as a negative one, so all ten sum to zero.
     */
    public final short[] offsets = new short[] {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};

    /**
     * A blank static final, like levelData, rowOffsets, columnWidths and the string tables below.
     * Java requires each of these to be assigned exactly once during the class's static
     * initialization, and after that the reference stays fixed.
     */
    public static final byte[][] stageTable;
    private static Player music;


    /**
     * Starts at -1 before any key is stored.
     */
    private int lastKey = -1;

    /**
     * A small plain system font obtained once per canvas.
     */
    public final Font smallFont2 = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Refers to the same Font object as smallFont2, not a copy, so text measured with either name
     * gets the same sizes.
     */
    public final Font smallFont = smallFont2;

    /**
     * Computed once, at construction, from the small font height. With a 12-pixel font the value
     * is 208 - 12 - 1 - 2 = 193. Instance initializers run in declaration order, so smallFont must
     * stay declared above this line, or the compiler rejects the forward reference.
     */
    public int maxPlayerY = (208 - smallFont.getHeight() - 1) - 2;
    /**
     * bannerImages and bufferGraphics both hold six slots, so slot i of one pairs with slot i of
     * the other; all slots start null.
     */
    private Image[] bannerImages = new Image[6];
    private Graphics[] bufferGraphics = new Graphics[6];

    public Graphics screenGraphics;

    /**
     * 189 general image slots and 15 UI image slots, all null until an image is stored in them.
     */
    public Image[] images = new Image[189];

    public Image[] uiImages = new Image[15];
    /**
     * Null at construction, so the owning midlet has to be stored here before anything uses it.
     */
    private Midlet midlet = null;
    private Thread gameThread;
    public boolean firstShow = true;

    public InputStream resourceStream = null;

    /**
     * savedState starts at 0, and dataLoaded below starts false.
     */
    public int savedState = 0;


    public boolean dataLoaded = false;

    public static final String[] menuTexts;
    public static final String[] menuTextsAlt;

    public static final String[] difficultyNames;

    public static final String[] levelNames;

    public static final String[] dialogTexts;

    public static final String[] aboutText;

    public Image background = null;

    public Image bannerImage = null;

    public Image figureImage = null;


    public long startTime = 0L;


    public long frameDelay = 9L;


    public int spawnCount;


    /**
     * Null until a record store is opened; the saved stat ints below default to 0 until they are
     * filled.
     */
    public RecordStore recordStore;
    public int savedLevel;
    public int animFrame2;
    public int savedHp;
    public int savedAtk;
    public int savedDef;
    public int savedSpd;
    public int savedMag;
    public int savedGold;
    public int savedKills;
    public int actionCount;

    /**
     * Seven volume entries, all zero at construction.
     */
    public int[] channelVolumes = new int[7];
    private int scrollLine;


    private int fadeTicks = 0;

    public boolean exiting2 = false;
    /**
     * Static and shared by all instances, while levelBytes below belongs to each canvas and starts
     * null.
     */
    private static final byte[][] levelData;
    public byte[] levelBytes = null;

    private byte controlMode = 0;
    /**
     * Both offset and width tables are static final blanks, so each is assigned once at class
     * initialization.
     */
    private static final int[] rowOffsets;
    private static final int[] columnWidths;

    private int animPhase = 0;
    public boolean assetsLoadedFlag;
    public boolean exitFlag;
    public boolean leftSide;
    public int attackTimer = 0;
    public int hpBarFrame = 0;
    public int hpBarWidth = 0;
    public int scoreFrame = 0;
    public int musicStep = 1;
    public byte moveFlag = 0;
    private int resultTicks = 0;
    /**
     * Starts at -1, a value no zero-based array index can take, while musicStep starts at 1.
     */
    public int lastMusic = -1;

    /**
     * These four static ints are shared across instances and default to 0, unlike wrappedLines and
     * the clip fields below, which belong to each canvas.
     */
    private static int aboutRange;
    private static int aboutScroll;
    private static int lineScrollOffset;
    private static int textWidth;
    /**
     * Starts null; the four clip ints default to 0 and paused starts false.
     */
    private String[] wrappedLines;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public boolean paused = false;
}
