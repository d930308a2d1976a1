/*
 * Runs a full-screen MIDP shooter on one canvas: the constructor loads interface images and six
 * 176x48 off-screen buffers, and startGameLoop starts a single thread that executes run(). run()
 * dispatches on gameState: 2000 is a short splash, 0 loads assets, 1 and 2 lead into the menu, 3
 * is play, 4 is the end-of-level tally, and 6 to 15 only repaint or wait. Each play frame handles
 * input, bullets, spawning from the level tables, the boss loop in updateBoss and collisions, then
 * repaints and sleeps 80 ms. Nearly all state sits in public fields that the loop, the key
 * handling and the painting code share. hideNotify and pauseGame save gameState in savedState and
 * clear firstShow; showNotify and startGameLoop restore it only while firstShow is false.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Is Runnable so that run() can serve as the game thread. The PlayerListener callback is empty, so
 * player events are received but ignored.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * While true, the play loop shows a countdown from startTime instead of advancing the game.
     * When the count reaches zero, inputLocked is set and this flag is cleared.
     */
    private static boolean confirmShown;
    private static boolean menuOpen;
    private String[] infoLines;
    /**
     * The six arrays below are indexed by chapter - 1 and are read only by updateBoss. When
     * phaseCode passes an end tick, it rewinds to the matching reset tick and levelRow jumps back,
     * so a section of the spawn schedule plays again until the boss is dealt with. For example,
     * chapter 1 with bossAlert goes from tick 935 back to 671 and row 61.
     */
    public final int[] stageEndTicks = { 934, 980, 1050 };
    public final int[] scoreSteps = { 671, 710, 800 };
    public final int[] stageResetRow = { 61, 62, 60 };
    /**
     * Used for the bossPhaseB loop. In chapter 2, phaseCode 1871 rewinds to 1631 and levelRow is
     * set to 140.
     */
    public final int[] bossEndTicks = { 1900, 1870, 2020 };
    public final int[] bossResetTicks = { 1629, 1631, 1920 };
    public final int[] bossResetRow = { 140, 140, 145 };
    /**
     * One row per scheduled spawn, indexed by levelRow. Column 0 is an x offset that spawnSprite
     * adds to 88, column 1 is y, column 3 is the enemy type and column 4 is the movement pattern.
     */
    public static byte[][] animData = null;
    public String bottomText = null;
    public String statusLine2 = null;
    public boolean menuPending = false;
    public boolean gameOver = false;
    public boolean fireReleased = false;
    /**
     * The starting state. run() counts resultTicks up to 50 with 5 ms sleeps and then switches to
     * state 0 to load assets.
     */
    public int gameState = 2000;
    public int pendingHits;
    /**
     * Cycled by autoSteer in updatePlayerInput. Only entries 0 to gold - 1 are consulted, because
     * gold is used as the modulus.
     */
    public int[] items;
    public int level;
    public boolean hitFlag = false;
    public int frameCounter = 0;
    public int shakeOffset = 0;
    public boolean autoSteer = false;
    public boolean keyTwoHeld = false;
    public boolean fireRequested = false;
    public boolean brakeDown = false;
    public boolean boostActive = false;
    public boolean accelDown = false;
    public boolean keyEightHeld = false;
    public int gold = 0;
    /**
     * One frame counter shared by two phases that run one after the other: the explosion phase
     * ends after 50 frames and bossMode2 after 24. It is reset to zero at each switch.
     */
    public int chainLength = 0;
    public boolean explosionActive = false;
    public int stage = 0;
    public boolean overlayShown = false;
    public boolean bossAlive = false;
    public int chapter;
    public int roundTimer = 0;
    public int frame;
    public boolean inDialog = false;
    public boolean bonusShown = false;
    public boolean dodging = false;
    public int comboCount = 0;
    public int idleCount = 0;
    public int menuCursor = 1;
    public int choiceIndex = 1;
    /**
     * While true, states 2 and 3 stop the music and only repaint every 100 ms, which freezes the
     * game under the menu. State 4 also only repaints while it is set.
     */
    public boolean actionPending;
    public boolean gameOver2 = false;
    public int chargeLevel = 0;
    public boolean aimActive = false;
    public boolean pendingBonus = false;
    public boolean barrageActive = false;
    public int barrageTimer;
    public int loadProgress2;
    public int loadProgress;
    public int cannonIndex;
    /**
     * The shared index into animData and into the speedTable row for the chapter. It advances once
     * per scheduled spawn, even when all 24 slots are full and nothing is placed.
     */
    public int levelRow = 0;
    public int cameraX;
    public int pendingSlot = 0;
    /**
     * The level clock. It advances once per play frame and is compared with speedTable for spawns,
     * with fixed ticks that open dialogs, and with the boss loop arrays. It is also the first-pass
     * marker for state 4.
     */
    public int phaseCode = 0;
    public int routeTicks;
    public int inputTimer;
    public int dialogState = 0;
    public boolean running = false;
    public boolean inputLocked = false;
    public Sprite player = null;
    public Sprite[] enemies2 = null;
    public int attackFrame;
    public boolean bossMode = false;
    public boolean fadeOut = false;
    public int attackStage;
    public int levelProgress;
    public int hitsCount;
    public int hitRate;
    public int energy;
    public int distanceBonus;
    public int scoreBase;
    public boolean bossAlert = false;
    public boolean bossPhaseB = false;
    public int bossIndex;
    public int baseX;
    public int baseY;
    public boolean bossMode2 = false;
    public boolean introShown = false;
    public int blinkTimer;
    public boolean bossActive = false;
    public boolean boosted;
    public int bombs;
    /*----setting 设置项---------- */
    public byte[] settings = new byte[4];
    public int bannerCount;
    public short maxHp;
    public short keyState;
    public int bossTick;
    public final short[] offsets = { -27, 12, 35, -35, 19, 27, -12, -4, 4, -19 };
    private static Player music;
    private int lastKey = -1;
    // 玩家可移动到的最低位置
    public int maxPlayerY = 208 - smallFont.getHeight() - 1 - 2;
    private Image[] bannerImages = new Image[6];
    private Graphics[] bufferGraphics = new Graphics[6];
    public Graphics screenGraphics;
    /**
     * The offset and count pairs passed in loadAssets (0/61, 61/39, 100/16) fill indices 0 to 115
     * contiguously.
     */
    public Image[] images = new Image[189];
    public Image[] uiImages = new Image[15];
    private Midlet midlet = null;
    private Thread gameThread;
    /**
     * True while the canvas counts as shown. pauseGame sets it to false, and the resume paths
     * restore savedState only in that case, so repeated show calls are harmless.
     */
    public boolean firstShow = true;
    // 资源流文件流
    // Resource stream file stream
    public InputStream resourceStream = null;
    /**
     * Holds gameState from the moment pauseGame runs until showNotify or startGameLoop copies it
     * back.
     */
    public int savedState = 0;
    public boolean dataLoaded = false;
    public Image background = null;
    public Image bannerImage = null;
    public Image figureImage = null;
    public long startTime = 0L;
    /**
     * Seconds left in the confirm countdown, computed as 9 minus the whole seconds elapsed since
     * startTime.
     */
    public long frameDelay = 9L;
    public int animFrame2;
    public int actionCount;
    private int fadeTicks = 0;
    public boolean exiting = false;
    private byte controlMode = 0;
    public boolean exitFlag;
    public int musicStep = 1;
    private int resultTicks = 0;
    private static int aboutRange;
    private static int aboutScroll;
    public boolean paused = false;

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
                bannerImages[i] = Image.createImage(176, 48);
                bufferGraphics[i] = bannerImages[i].getGraphics();
            }
            initArrays();
            loadMusicTrack(0);
        } catch (Exception localException) {
        }
    }

    public final void playerUpdate(Player player, String s, Object o) {
    }

    // 在第一个空闲槽位上按关卡数据生成敌机
    // Spawn the next enemy of the level data into the first free slot
    public final void spawnEnemy() throws Exception {
        // Looks for the first of the 24 slots whose alive flag is false. loadProgress2 is left
        // holding that index, because spawnSprite writes through it. If every slot is alive, the
        // loop ends at 24 and nothing is spawned.
        loadProgress2 = 0;
        while (loadProgress2 < 24) {
            if (!enemies2[loadProgress2].alive) {
                // The type is written before the switch, so even a type with no matching case
                // overwrites the slot's type without calling spawnSprite.
                enemies2[loadProgress2].type = animData[levelRow][3];
                switch (enemies2[loadProgress2].type) {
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
                        // Types 5, 15 and 26 set bossAlert, and types 6, 18 and 27 set bossPhaseB.
                        // updateBoss uses these flags to keep replaying part of the spawn table.
                        // bossIndex records which slot holds the big enemy.
                        spawnSprite(16, 15, 2, 120, 0, 24000);
                        enemies2[loadProgress2].large = true;
                        bossAlert = true;
                        bossIndex = loadProgress2;
                        break;
                    case 6:
                        spawnSprite(15, 20, 3, 180, 5, 50000);
                        enemies2[loadProgress2].large = true;
                        bossPhaseB = true;
                        bossIndex = loadProgress2;
                        break;
                    case 10:
                        spawnSprite(5, 17, 6, 3, 0, 2000);
                        break;
                    case 11:
                        spawnSprite(7, 27, 2, 5, 0, 2350);
                        break;
                    case 12:
                        spawnSprite(12, 27, 2, 7, 0, 2700);
                        enemies2[loadProgress2].moveState = 0;
                        break;
                    case 13:
                    case 14:
                    case 25:
                        spawnSprite(11, 8, 5, 3, 4, 1930);
                        break;
                    case 15:
                        spawnSprite(7, 45, 2, 240, 0, 29000);
                        enemies2[loadProgress2].large = true;
                        bossIndex = loadProgress2;
                        bossAlert = true;
                        if (!inputLocked)
                            return;
                    case 16:
                        spawnSprite(7, 7, 2, 10000, 0, 5000);
                        enemies2[loadProgress2].large = true;
                        break;
                    case 17:
                        spawnSprite(6, 6, 2, 10000, 0, 7000);
                        enemies2[loadProgress2].large = true;
                        break;
                    case 18:
                        spawnSprite(8, 75, 2, 240, 0, 60000);
                        enemies2[loadProgress2].large = true;
                        bossIndex = loadProgress2;
                        bossPhaseB = true;
                        break;
                    case 19:
                        spawnSprite(8, 8, 2, 10000, 0, 20000);
                        enemies2[loadProgress2].large = true;
                        enemies2[loadProgress2].timer = 0;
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
                        enemies2[loadProgress2].moveState = 0;
                        break;
                    case 24:
                        spawnSprite(8, 8, 5, 5, 6, 3240);
                        enemies2[loadProgress2].moveState = 0;
                        break;
                    case 26:
                        spawnSprite(23, 31, 3, 300, 6, 34000);
                        enemies2[loadProgress2].large = true;
                        bossIndex = loadProgress2;
                        bossTick = 0;
                        bossAlert = true;
                        if (!inputLocked)
                            return;
                    case 27:
                        spawnSprite(30, 30, 3, 720, 0, 75000);
                        enemies2[loadProgress2].large = true;
                        bossIndex = loadProgress2;
                        bossPhaseB = true;
                        break;
                    case 28:
                        spawnSprite(6, 6, 0, 110, 0, 10000);
                        enemies2[loadProgress2].large = true;
                        break;
                    default:
                        break;
                }
                // Returns after filling one slot, so each call spawns at most one enemy. The
                // caller loops when several rows share a tick.
                return;
            }
            loadProgress2++;
        }
    }

    /**
     * spawnSprite uses this to decide which enemies get extra hp from player.rank from chapter 3
     * on: only kinds 0 and 1 qualify. Examples: 51 gives 1, 12 gives 2, 26 gives 3, and 5 gives 0.
     */
    public final int getSpriteKind(int n) throws Exception {
        // 3: boss types, 2: other types 10-28, 1: types 0 and 51, 0: all others
        if (n < 10 || n > 28) {
            if (n == 0 || n == 51) {
                return 1;
            }
            return 0;
        }
        if (n == 15 || n == 18 || n == 26 || n == 27) {
            return 3;
        }
        return 2;
    }

    /**
     * Returns true for exactly the set of types that spawnEnemy gives a nonzero attack argument:
     * 3, 4, 6, 8, 13, 14, 23, 24, 25, 26 and 51.
     */
    public final boolean isPassableType(int n) throws Exception {
        switch (n) {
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
    public final void spawnSprite(final int width, final int height, final int speed, final int hp, final int attack, final int score) throws Exception {
        // Places the enemy at 88 plus the row's x offset, where 88 is the centre column the player
        // is steered back to. Score is stored in hundreds with integer division, so 1850 becomes
        // 18. The row index is kept as rank.
        enemies2[loadProgress2].setPosition(animData[levelRow][0] + 88, animData[levelRow][1]);
        enemies2[loadProgress2].pattern = animData[levelRow][4];
        enemies2[loadProgress2].rank = levelRow;
        enemies2[loadProgress2].sizeX = width;
        enemies2[loadProgress2].sizeY = height;
        enemies2[loadProgress2].speed = speed;
        enemies2[loadProgress2].attackType = attack;
        enemies2[loadProgress2].score = score / 100;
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
            if (this.chapter >= 3 && this.getSpriteKind(enemies2[loadProgress2].type) <= 1) {
                if (this.player.rank < 3) {
                    enemies2[loadProgress2].hp = baseHp;
                } else if (this.player.rank < 6) {
                    enemies2[loadProgress2].hp = baseHp * 3 / 2;
                } else {
                    enemies2[loadProgress2].hp = baseHp * 2;
                }
            } else {
                enemies2[loadProgress2].hp = baseHp;
            }
        } else if (this.chapter >= 3 && this.getSpriteKind(enemies2[loadProgress2].type) <= 1) {
            if (this.player.rank < 3) {
                enemies2[loadProgress2].hp = baseHp * 3 / 2;
            } else if (this.player.rank < 6) {
                enemies2[loadProgress2].hp = baseHp * 9 / 4;
            } else {
                enemies2[loadProgress2].hp = baseHp * 3;
            }
        } else {
            enemies2[loadProgress2].hp = baseHp * 3 / 2;
        }
    }

    // 每次只向目标移动一个方向
    // Moves the player one step towards the target, one axis per call
    public final void steerTowards(int targetX, int targetY) throws Exception {
        // Moves 3 px on one axis per call, finishing y before touching x. Because of the ±2 dead
        // zone it settles without bouncing. Example: y 170 toward 157 steps through 167, 164, 161
        // and 158, then stops, since 158 is neither >= 160 nor <= 154, and x starts moving on the
        // next call.
        if (this.player.y >= targetY + 3) {
            final Sprite player = this.player;
            player.y -= 3;
        } else if (this.player.y <= targetY - 3) {
            final Sprite player2 = this.player;
            player2.y += 3;
        } else if (this.player.x >= targetX + 3) {
            final Sprite player3 = this.player;
            player3.x -= 3;
        } else if (this.player.x <= targetX - 3) {
            final Sprite player4 = this.player;
            player4.x += 3;
        }
    }

    // 求两点距离
    public final int absDiff(final int n, final int n2) throws Exception {
        // Returns |n - n2| using only subtraction, so (3, 10) and (10, 3) both give 7.
        if (n >= n2) {
            return n - n2;
        }
        return n2 - n;
    }

    /**
     * Sets gameState to 1 and repaints before the slow image reads. loadProgress2 is reused here
     * as a progress value: 0 at the start and 120 once all three parts are read.
     */
    private final void loadAssets() throws Exception {
        try {
            loadProgress2 = 0;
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
            loadProgress2 = 120; // 载入进度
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
        if (this.firstShow) {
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
                if (this.actionPending == false) {
                    if (this.inDialog) {
                        this.paused = false;
                        this.actionPending = false;
                    } else {
                        this.actionPending = true;
                    }
                    if (inputLocked) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 0;
                    }
                }
                break;
        }
        // Marks the canvas as shown, so a later showNotify or startGameLoop without a pause in
        // between does not restore savedState again.
        this.firstShow = true;
    }

    /**
     * Does nothing while gameState is 1. In state 0 it sets dataLoaded, which makes every pass of
     * run() skip its state handling. A dialog in play is flagged as paused before pauseGame saves
     * the state.
     */
    public final void hideNotify() {
        if (this.gameState == 1) {
            return;
        }
        if (this.gameState == 0) {
            this.dataLoaded = true;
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
        if (!this.firstShow) // 第二次进入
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
                    if (this.actionPending == false) {
                        this.actionPending = true;
                        if (inputLocked) {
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
        this.firstShow = true;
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
        if (this.firstShow) {
            this.stopMusic(); // 暂停播放背景音乐
            savedState = gameState;
            // 记录游戏已隐藏，并松开所有按键
            this.firstShow = false;
            this.keyTwoHeld = false;
            brakeDown = false;
            boostActive = false;
            this.fireReleased = true;
            this.accelDown = false;
            this.keyEightHeld = false;
            this.stopMusic(); // 暂停播放背景音乐
        }
    }

    public final void run() {
        try {
            background = Image.createImage("/rmb.png");
            bannerImage = Image.createImage("/rmbstart.png");
            figureImage = Image.createImage("/number.png");

            while (true) {
                // While dataLoaded is set, every pass skips straight back to the top of the loop.
                if (this.dataLoaded) {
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
                        // After loading, slot 1 is read and startLevel sets initial values. Then
                        // gameState 1 hands over to the menu states.
                        this.loadSlot(1);
                        // 游戏初始值设定
                        this.startLevel();
                        this.gameState = 1;
                        this.applyMenuKeys();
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
                        player.y = 300;
                        if (this.introShown == true) {
                            this.stopMusic(); // 暂停播放背景音乐
                        } else {
                            playMusicTrack(0, 0);
                        }
                        // While gameOver2 is set, the menu only repaints every 80 ms and skips the
                        // shared play code.
                        if (this.gameOver2) {
                            this.repaint();
                            this.sleepFor(80);
                            continue;
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        // Only the first pass does the tally. updateBoss sets phaseCode to -1, and
                        // the same play frame increments it to 0 before state 4 runs.
                        if (phaseCode == 0) {
                            // 结算
                            hitRate = hitsCount * 100 / levelProgress;
                            energy = hitRate * 100 * chapter;
                            distanceBonus = (player.hp + 1) * 200 * chapter;
                            scoreBase = player.score;

                            player.score = scoreBase + energy + distanceBonus;
                            lastKey = -1;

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
                                // After the last chapter, chapter stays at 4, bossActive routes
                                // the tally to the ending text, and slot 1 is saved after the high
                                // score table is updated.
                                chapter += 1;
                                bossActive = true;
                                insertHighScore(); // 记录游戏分数
                                saveSlot(1);
                            }
                        }

                        if (actionPending) {
                            this.repaint();
                            this.sleepFor(100);
                            continue;
                        }

                        // Once bannerCount exceeds 10, either the ending dialog opens (dialogState
                        // 2, with text wrapped into the 10,123 156x40 box) or the next level
                        // starts. If it is still 10 or below, it is forced to 11 and level is
                        // moved off -21, so this block does not run again on later passes.
                        if (level == -21) {
                            if (bannerCount > 10) {
                                if (bossActive) {
                                    level = 100;
                                    gameState = 3;
                                    inDialog = true;
                                    dialogState = 2;
                                    // 对话
                                    infoLines = wrapTextArea(10, 123, 156, 40,
                                            "\u5929\u8fb9\u4e0e\u6d77\u9762\u8fde\u6210\u4e00\u7ebf\uff0c\u88ab\u5915\u9633\u7167\u5c04\u7684\u4e00\u7247\u8840\u7ea2\uff0c\u957f\u7a7a\u4e2d\u5212\u51fa\u4e00\u9053\u9053\u70df\u96fe\uff0c\u4e00\u67b6\u4e00\u67b6\u95ea\u4eae\u7684\u6218\u673a\u5ffd\u95ea\u800c\u8fc7\uff0c\u65b0\u7684\u4efb\u52a1\u6b63\u7b49\u5f85\u7740\u8fd9\u4e9b\u7a7a\u4e2d\u6597\u58eb\u53bb\u5b8c\u6210\u3002",
                                            infoLines);
                                    // Starts the ending text scroll at minus aboutRange.
                                    aboutScroll = -aboutRange;
                                } else {
                                    startLevel();
                                    gameState = 3;
                                    // phaseCode is set to -1 because the increment below this
                                    // block raises it to 0 before play resumes. That is the value
                                    // the chapter-start checks test for.
                                    phaseCode = -1;
                                    this.sleepFor(100);
                                    if (this.chapter == 2) {
                                        this.playMusicTrack(2, 0);
                                    } else
                                        this.playMusicTrack(1, 0);
                                }
                            } else {
                                stopMusic();
                                this.sleepFor(100);
                                bannerCount = 11;
                                level = 100;
                            }
                        }

                        // bannerCount advances every 8 passes, or after 3 passes when hitFlag is
                        // set. The flag is consumed each time it counts.
                        if ((hitFlag && frameCounter > 2) || frameCounter > 7) {
                            bannerCount++;
                            hitFlag = false;
                            frameCounter = 0;
                        }

                        frameCounter++;
                        phaseCode++;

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
                if (actionPending) {
                    stopMusic();
                    this.repaint();
                    this.sleepFor(100);
                    continue;
                }

                if (confirmShown) {
                    // 倒计时
                    this.frameDelay = (9L - (System.currentTimeMillis() - startTime) / 1000L);
                    // Example: 4 seconds after startTime the count reads 5. When it reaches zero,
                    // the ending dialog switches to state 15 and starts a new game; otherwise the
                    // pause menu opens with the cursor set from inputLocked.
                    if (frameDelay == 0) {
                        if (confirmShown) {
                            inputLocked = true;
                            confirmShown = false;
                            musicStep = 1;
                        }

                        if (inDialog && dialogState == 2) {
                            actionPending = false;
                            loadProgress = 0;
                            gameState = 15;
                            this.repaint();
                            serviceRepaints();
                            startNewGame();
                        } else {
                            stopMusic();
                            actionPending = true;
                            applyMenuKeys();
                            if (inputLocked) {
                                menuCursor = 1;
                            } else
                                menuCursor = 0;
                        }
                    }
                    applyMenuKeys();
                    this.repaint();
                    this.serviceRepaints();
                    continue;
                }

                // Starts the chosen level from the menu. The slot is choiceIndex + 1 when
                // settings[2] is 0 and choiceIndex + 4 otherwise, and chapter is set to
                // choiceIndex - 1. running is set so that the chapter-1 intro dialog is skipped.
                // Chapter 2 gets music track 2 and every other chapter gets track 1.
                if (menuPending) {
                    resetRound();
                    if (settings[2] == 0) {
                        this.loadSlot(choiceIndex + 1);
                    } else {
                        this.loadSlot(choiceIndex + 4);
                    }
                    chapter = choiceIndex - 1;
                    startLevel();
                    player.y = 157;
                    running = true;
                    menuPending = false;
                    if (chapter == 2) {
                        playMusicTrack(2, 0);
                    } else
                        playMusicTrack(1, 0);
                }

                // Restarts the current chapter after a game over and opens the intro dialog
                // (dialogState 0), which restarts the music and puts the player at y 157.
                if (gameOver) {
                    resetRound();
                    startLevel();
                    actionPending = false;
                    player.y = 157;
                    inDialog = true;
                    dialogState = 0;
                    gameOver = false;
                    if (chapter == 2) {
                        playMusicTrack(2, 0);
                    } else
                        playMusicTrack(1, 0);
                }

                // 释放火力 Release firepower
                if (fireReleased) {
                    // Releasing fire with a full charge, where pendingBonus was set in
                    // updatePlayerInput, starts a barrage with timers reset. This happens only if
                    // the player is not dying.
                    fireReleased = false;
                    if (pendingBonus && !player.dying) {
                        pendingBonus = false;
                        barrageActive = true;
                        barrageTimer = 0;
                        blinkTimer = 0;
                    }
                }
                // Runs on the first play frame of chapter 1: it opens the intro dialog unless the
                // level was started from the menu. Incrementing phaseCode makes it run only once.
                if (chapter == 1 && phaseCode == 0 && gameState != 2) {
                    if (!running) {
                        inDialog = true;
                        dialogState = 0;
                    }
                    phaseCode++;
                    running = false;
                }
                // At a fixed tick per chapter, dialog state 1 opens once; the increment stops it
                // from opening again on the next frame.
                if ((chapter == 1 && phaseCode == 1629) || (chapter == 2 && phaseCode == 1630)
                        || (chapter == 3 && phaseCode == 1891)) {
                    fadeTicks = 0;
                    inDialog = true;
                    dialogState = 1;
                    comboCount = 0;
                    phaseCode++;
                }

                if (!inDialog) {
                    // Every 48 counted frames, a frame number is built from the chapter and the
                    // elapsed blocks. Example: chapter 1 at roundTimer 96 gives 1 + 15 + 2*3 = 22.
                    // roundTimer advances only in updateBoss's non-boss branch.
                    if (roundTimer % 48 == 0 && roundTimer != 0) {
                        pendingHits = 0;
                        buildFrame(chapter + 15 + roundTimer / 48 * 3);
                    }

                    // At each chapter's closing tick, a dead player gets the menu. A living one
                    // enters bonusShown, which levels the tilt, cancels any charge and steers back
                    // to the centre at 88,157.
                    if ((chapter == 1 && phaseCode == 1530) || (chapter == 2 && phaseCode == 1485)
                            || (chapter == 3 && phaseCode == 1776)) {
                        if (!player.alive) {
                            actionPending = true;
                            menuCursor = 1;
                        } else {
                            bonusShown = true;
                            pendingBonus = false;
                            blinkTimer = 0;
                        }
                    }

                    if (bonusShown) {
                        if (player.tilt > 0) {
                            player.tilt--;
                        }
                        if (player.tilt < 0) {
                            player.tilt++;
                        }
                        chargeLevel = 0;
                        steerTowards(88, 157);
                    } else if (dodging) {
                        chargeLevel = 0;
                        Sprite player = this.player;
                        player.y -= 10;
                    } else {
                        updatePlayerInput();
                        spawnBullets();
                    }
                    moveBullets();
                    animateEnemies();
                    // 按时间表生成敌机
                    if (!bossMode) {
                        // Spawns every schedule row whose tick equals phaseCode, so several
                        // enemies can appear on the same frame. levelProgress counts them and
                        // later serves as the divisor for hitRate.
                        while (this.speedTable[this.chapter - 1][this.levelRow] == this.phaseCode) {
                            levelProgress++;
                            this.spawnEnemy();
                            levelRow++;
                        }
                    }

                    updateSprites();
                    updateDrops();

                    if (barrageActive) {
                        checkEnemyContacts();
                        barrageTimer++;
                    }

                    if (explosionActive) {
                        checkHitsFromBelow();
                        chainLength++;
                        // After 50 frames the explosion phase hands over to bossMode2. The
                        // player's position is saved as baseX and baseY for it, and shakeOffset is
                        // set to -4.
                        if (chainLength > 50) {
                            baseX = player.x;
                            baseY = player.y;
                            explosionActive = false;
                            bossMode2 = true;
                            chainLength = 0;
                            shakeOffset = -4;
                        }
                    }

                    if (bossMode2) {
                        checkTopHits();
                        chainLength++;
                        if (chainLength > 24) {
                            bossMode2 = false;
                            chainLength = 0;
                        }
                    }

                    if (overlayShown) {
                        checkHitsAround();
                        stage++;
                    }

                    checkBulletHits();
                    // Cleared before every updateBoss call. Only the non-boss branch sets it back
                    // to true, so it reflects the current frame alone.
                    boosted = false;
                    updateBoss();

                    checkPlayerCollisions();
                    clearFinishedDeaths();
                    collectDrops();

                    phaseCode++;
                    shakeOffset++;
                    routeTicks++;
                    inputTimer++;
                } else if (dialogState == 1) {
                    // The fade counter advances every 4 passes, or every 31 passes while level is
                    // -100. The dialog closes in the same pass, so this branch runs for a single
                    // frame each time.
                    comboCount++;
                    if ((level != -100 || comboCount > 30) && comboCount > 3) {
                        fadeTicks++;
                        comboCount = 0;
                    }
                    bonusShown = false;
                    inDialog = false;
                } else if (dialogState == 0) { // 回到游戏
                    // Closing the intro dialog restarts the chapter's music and puts the player
                    // back at y 157.
                    if (this.chapter == 2) {
                        this.playMusicTrack(2, 0);
                    } else
                        playMusicTrack(1, 0);
                    idleCount++;
                    player.y = 157;
                    inDialog = false;
                } else if (this.dialogState == 2) {
                    idleCount++;
                    // Scrolls the ending text. When advanceTextLines returns false, the game
                    // resets and returns to the menu (state 2) with the cursor on 1 and phaseCode
                    // set to 2.
                    if (!advanceTextLines()) {
                        this.stopMusic();
                        resetRound();
                        startLevel();
                        gameState = 2;
                        if (introShown) {
                            this.stopMusic(); // 暂停播放背景音乐
                        } else {
                            playMusicTrack(0, 0);
                        }
                        menuCursor = 1;
                        this.actionPending = false;
                        inDialog = false;
                        phaseCode = 2;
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
    public final void sleepFor(final int n) throws Exception {
        // Wraps Thread.sleep so that an interruption only shortens the wait.
        try {
            Thread.sleep(n);
        } catch (InterruptedException ex2) {
        }
    }

    public final void setStatus(final String bottomText, final String statusLine2) throws Exception {
        // startGameLoop sets both lines to a single space.
        this.bottomText = bottomText;
        this.statusLine2 = statusLine2;
    }

    // 处理 boss 出场循环和关卡结束
    // Loops the boss section of the level and handles the end of the level
    private final void updateBoss() throws Exception {
        // Chapter 1's boss entry animates for 41 frames while bossAlive is set. With either boss
        // flag up, the spawn clock keeps looping back through the arrays above.
        if (bossAlert) {
            if (chapter == 1 && bossAlive) {
                animateBossEntry();
                attackStage++;
                if (attackStage > 40) {
                    bossAlive = false;
                    attackStage = 0;
                }
            }
            if (phaseCode > stageEndTicks[chapter - 1]) {
                phaseCode = scoreSteps[chapter - 1];
                levelRow = stageResetRow[chapter - 1];
            }
        } else if (bossPhaseB) {
            if (phaseCode > bossEndTicks[chapter - 1]) {
                phaseCode = bossResetTicks[chapter - 1];
                levelRow = bossResetRow[chapter - 1];
            }
        } else {
            // Without a boss, the frame counts toward roundTimer and pendingHits and marks
            // boosted. In boss mode, frames 151 to 175 set dodging, and frame 176 ends the level:
            // phaseCode -1, bannerCount 0, level -100, state 4 and music track 4.
            if (!bossMode) {
                roundTimer++;
                pendingHits++;
                boosted = true;
                return;
            }
            frame++;
            if (frame > 150) {
                dodging = true;
            }
            if (frame > 175) {
                dodging = false;
                phaseCode = -1;
                bannerCount = 0;
                level = -100;
                gameState = 4;
                playMusicTrack(4, 0);
            }
        }
    }

    private final void updatePlayerInput() throws Exception {
        // With neither side key held, tilt moves one step back toward 0 each frame.
        if (!this.brakeDown && !this.accelDown) {
            if (this.player.tilt > 0) {
                this.player.tilt--;
            }
            if (this.player.tilt < 0) {
                this.player.tilt++;
            }
        }
        if (this.player.alive && !this.player.dying) {
            // Advances pendingSlot to the next slot, wrapping at gold, once more than 4 frames
            // have passed and the next item is nonzero. The gold check avoids a modulus by zero.
            if (this.autoSteer && this.gold != 0 && this.routeTicks > 4
                    && this.items[(this.pendingSlot + 1) % this.gold] != 0) {
                this.pendingSlot = (this.pendingSlot + 1) % this.gold;
                this.routeTicks = 0;
            }
            if (this.fireRequested) {
                this.fireWeapon();
            }
            // Bounds are tested before the 6 px move, so y can pass 28 or maxPlayerY by up to 5
            // px. Example: y 30 moves up to 24. maxPlayerY is 208 minus the small font's height
            // minus 3.
            if (this.keyTwoHeld && this.player.y > 28) {
                this.player.y -= 6;
            }
            if (this.keyEightHeld && this.player.y < this.maxPlayerY) {
                this.player.y += 6;
            }
            // Each side key moves x by 6 px within 8 to 168 and leans tilt one step, up to ±3.
            if (this.accelDown) {
                if (this.player.tilt < 3) {
                    this.player.tilt++;
                }
                if (this.player.x < 168) {
                    this.player.x += 6;
                }
            }
            if (this.brakeDown) {
                if (this.player.tilt > -3) {
                    this.player.tilt--;
                }
                if (this.player.x > 8) {
                    this.player.x -= 6;
                }
            }
            // 按住开火键蓄力
            if (this.boostActive) {
                // Charging is blocked while any special attack is active. The first held frame
                // arms aimActive at 0, the next 17 frames count chargeLevel up to 17, and the 19th
                // sets pendingBonus. The charge is spent when fire is released.
                if (this.barrageActive || this.explosionActive || this.bossMode2 || this.overlayShown) {
                    this.chargeLevel = 0;
                } else if (!this.aimActive) {
                    this.chargeLevel = 0;
                    this.aimActive = true;
                } else if (this.chargeLevel < 17) {
                    this.chargeLevel++;
                } else {
                    this.pendingBonus = true;
                }
            }
        }
    }
}
