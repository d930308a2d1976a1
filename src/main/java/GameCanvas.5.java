/*
 * Runs the game's single screen. paint dispatches on gameState to draw the loading bar, title,
 * help, about, store, high-score, play and stats screens onto a 176 by 208 area, with a pause
 * overlay and status labels layered on top. animateHero moves actors: it steps the enemy at
 * cannonIndex through byte-coded animation rows in animData, moving it and firing spawn patterns
 * as steps end. Settings, the seven-entry score table and game progress persist in a record store
 * through loadSlot and saveSlot, which pack values as big-endian ints with readInt and writeInt.
 * Most state sits in public fields that other code may set, and paint mainly reads them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Also a Runnable and PlayerListener. Its fields hold screen, stage, actor and save state, and
 * paint reads them every frame.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Set to true the first time the store screen (state 16) is painted, and never cleared here.
     */
    private static boolean assetsLoaded;
    /**
     * When true during play (state 3), the end screen is drawn over the HUD.
     */
    private static boolean confirmShown;
    /**
     * When true, bannerImage and the status labels are drawn outside the try block in paint.
     */
    private static boolean bannerShown;
    private String[] aboutLines;
    public final int[] scoreSteps = { 671, 710, 800 };
    /**
     * Animation rows indexed by a sprite's animId. Byte 2 is the last step number and byte 3
     * selects the movement type. Step s uses bytes 3s+2, 3s+3 and 3s+4 for opcode, length and
     * sound, so step 2 reads bytes 8, 9 and 10.
     */
    public static byte[][] animData = null;
    /**
     * Left-aligned status label drawn by drawInfoText; null hides it.
     */
    public String bottomText = null;
    /**
     * Right-aligned status label drawn by drawInfoText; null hides it.
     */
    public String statusLine2 = null;
    public boolean active = false;
    /**
     * Selects the screen paint draws. The starting value 2000 only fills the background, and it is
     * the one state for which paint skips applyMenuKeys.
     */
    public int gameState = 2000;
    public int[] items;
    public int frame;
    public int gold = 0;
    public boolean explosionActive = false;
    public int subState = 0;
    public boolean overlayShown = false;
    public boolean bossAlive = false;
    public int chapter;
    public int selection;
    public boolean inDialog = false;
    public int menuCursor = 1;
    public boolean actionPending;
    public boolean gameOver2 = false;
    public boolean busy = false;
    public boolean barrageActive = false;
    public int loadProgress;
    /**
     * Index into enemies2 of the sprite that animateHero advances.
     */
    public int cannonIndex;
    public int cameraX;
    public int pendingSlot = 0;
    public int phaseCode = 0;
    public int dialogState = 0;
    public boolean held = false;
    public boolean inputLocked = false;
    public Sprite player = null;
    public Sprite[] enemies2 = null;
    public Sprite[] enemies = null;
    public int bossTick;
    public boolean bossMode = false;
    public boolean finished = false;
    public boolean bossAlert = false;
    public boolean bossPhaseB = false;
    public int delay;
    public boolean bossMode2 = false;
    public boolean introShown = false;
    public int timer;
    public boolean dialogOpen = false;
    public int depth;
    public boolean helpOpen = false;
    /**
     * Persisted as record 1. Indexes 0 and 3 are progress counters that saveSlot raises one at a
     * time up to 3. When index 1 is zero, saving settings also stops the music.
     */
    public byte[] settings = new byte[4];
    public int bannerCount;
    /**
     * Scratch values animateHero copies out of the current animation row. maxHp holds the row's
     * movement type and keyState its last step number, whatever the names suggest.
     */
    public short opcode;
    public short frameLength;
    public short frameSound;
    public short maxHp;
    public short keyState;
    public int worldX;
    public final short[] offsets = { -27, 12, 35, -35, 19, 27, -12, -4, 4, -19 };
    public static final byte[][] stageTable;
    private static Player musicPlayer;
    private int previousState = -1;

    public final Font smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /**
     * Same Font object as smallFont2, so both names measure and draw identically.
     */
    public final Font smallFont = smallFont2;
    /**
     * Lowest y used for title text: 208 minus the font height minus 3, so a font 12 pixels high
     * gives 193.
     */
    public int maxPlayerY = 208 - smallFont.getHeight() - 1 - 2;
    private Image[] extraImages = new Image[6];
    public Graphics screenGraphics;
    /**
     * Main image slots; drawHighScores cuts its row labels from regions of images[54].
     */
    public Image[] images = new Image[189];
    /**
     * Interface images. paint drops slots 4 and 5 whenever a stage-loading screen is drawn. It
     * uses slot 9 in the pause overlay and slot 13 under the title prompt.
     */
    public Image[] uiImages = new Image[15];
    /**
     * When true, paint overlays a continue prompt on whatever screen is shown.
     */
    public boolean dataLoaded = false;
    public static final String[] menuTexts;
    public static final String[] menuTextsAlt;
    public static final String[] dialogTexts;

    public Image background = null;
    public Image bannerImage = null;
    public long frameDelay = 9L;
    /**
     * Opened and closed within each loadSlot or saveSlot call.
     */
    public RecordStore recordStore;
    /**
     * Snapshot of the values saveSlot last wrote to a game record, in the record's field order;
     * loadSlot reads into the player fields instead, not these.
     */
    public int savedLevel;
    public int savedAux;
    public int savedHp;
    public int savedAtk;
    public int savedDef;
    public int savedSpd;
    public int savedMag;
    public int savedGold;
    public int savedKills;
    public int actionCount;
    /**
     * Despite its name, this is the seven-entry descending score table. insertHighScore keeps it
     * ordered, drawHighScores shows it, and it is stored as record 2.
     */
    public int[] channelVolumes = new int[7];
    /**
     * Column into stageTable's row for the current chapter; paint uses it to decide whether actors
     * show during a dialog.
     */
    private int stagePhase = 0;
    /**
     * Toggled on every title-screen paint, so the prompt is drawn on alternate frames.
     */
    public boolean blink;
    public boolean ready;
    /**
     * When false, the two pause-overlay images each move two pixels toward the screen centre (x
     * 126 becomes 124, x 34 becomes 36).
     */
    public boolean leftSide;
    /**
     * Set to 5 by animateHero when a kind-15 sprite's step fires its sound value.
     */
    public int attackTimer = 0;
    /**
     * aboutScroll and aboutRange give the span drawn on the about screen's scroll bar, from
     * aboutScroll to aboutScroll plus aboutRange.
     */
    private static int aboutRange;
    private static int aboutScroll;

    /**
     * Advances the enemies2 sprite at cannonIndex by one tick. It first rewinds a looping step,
     * then reads the step's three bytes. When the tick count reaches the step's length, it ends
     * the animation or moves to the next step. Finally it applies the row's movement type and the
     * opcode's motion. Each step lasts its length plus one calls: with length 3, stepTick runs 0,
     * 1, 2, 3, and on that fourth call the step advances and stepTick ends at 0. On the last step
     * (step equals keyState) animating is cleared and the method returns without moving the
     * sprite.
     */
    private final void animateHero() throws Exception {
        // 循环状态下按章节和首领状态把动画步骤拉回
        if (this.enemies2[this.cannonIndex].looping) {
            // Chapter 1 rewinds only while a boss flag is set, with bossAlert taking priority.
            // Under bossAlert, step 10 goes back to 2; under bossPhaseB, step 13 goes back to 3.
            if (this.chapter == 1) {
                if (this.bossAlert && this.enemies2[this.cannonIndex].step > 9) {
                    // Resetting stepTick together with step makes the rewound step run its full
                    // length.
                    this.enemies2[this.cannonIndex].step = 2;
                    this.enemies2[this.cannonIndex].stepTick = 0;
                }
                else if (this.bossPhaseB && this.enemies2[this.cannonIndex].step > 12) {
                    this.enemies2[this.cannonIndex].step = 3;
                    this.enemies2[this.cannonIndex].stepTick = 0;
                }
            } else if (this.chapter == 2) {
                // Chapter 2 chooses the limit by sprite kind. Kind 15 loops steps 2 to 3, kind 16
                // steps 2 to 6, kind 19 steps 2 to 11, and other kinds steps 2 to 3.
                if (this.enemies2[this.cannonIndex].kind == 15) {
                    if (this.enemies2[this.cannonIndex].step > 3) {
                        this.enemies2[this.cannonIndex].step = 2;
                        this.enemies2[this.cannonIndex].stepTick = 0;
                    }
                } else if (this.enemies2[this.cannonIndex].kind == 16) {
                    if (this.enemies2[this.cannonIndex].step > 6) {
                        this.enemies2[this.cannonIndex].step = 2;
                        this.enemies2[this.cannonIndex].stepTick = 0;
                    }
                } else if (this.enemies2[this.cannonIndex].kind == 19) {
                    if (this.enemies2[this.cannonIndex].step > 11) {
                        this.enemies2[this.cannonIndex].step = 2;
                        this.enemies2[this.cannonIndex].stepTick = 0;
                    }
                } else {
                    if (this.enemies2[this.cannonIndex].step > 3) {
                        this.enemies2[this.cannonIndex].step = 2;
                        this.enemies2[this.cannonIndex].stepTick = 0;
                    }
                }
            } else if (this.chapter == 3) {
                // Chapter 3 follows chapter 1's pattern with limits 11 and 5, and both rewind to
                // step 2.
                if (this.bossAlert && this.enemies2[this.cannonIndex].step > 11) {
                    this.enemies2[this.cannonIndex].step = 2;
                    this.enemies2[this.cannonIndex].stepTick = 0;
                }
                else if (this.bossPhaseB && this.enemies2[this.cannonIndex].step > 5) {
                    this.enemies2[this.cannonIndex].step = 2;
                    this.enemies2[this.cannonIndex].stepTick = 0;
                }
            }
        }
        // 每个动画步骤在数据中占三个字节
        this.opcode = this.animData[this.enemies2[this.cannonIndex].animId][this.enemies2[this.cannonIndex].step * 3 + 2];
        this.frameLength = this.animData[this.enemies2[this.cannonIndex].animId][this.enemies2[this.cannonIndex].step * 3 + 3];
        this.frameSound = this.animData[this.enemies2[this.cannonIndex].animId][this.enemies2[this.cannonIndex].step * 3 + 4];
        // Both header bytes are reread every tick. Byte 3 picks the movement type switched on
        // below, and byte 2 is the step number that ends the animation.
        this.maxHp = this.animData[this.enemies2[this.cannonIndex].animId][3];
        this.keyState = this.animData[this.enemies2[this.cannonIndex].animId][2];
        // A step ends on the tick where stepTick equals its length, so its sound or spawn fires
        // once per pass through the step.
        if (this.enemies2[this.cannonIndex].stepTick == this.frameLength) {
            if (this.frameSound != 0) {
                // Kind 15 also arms attackTimer each time one of its steps fires.
                if (this.enemies2[this.cannonIndex].kind == 15) {
                    this.attackTimer = 5;
                }
                // spawnPattern receives the row's movement type and the nonzero sound byte.
                spawnPattern(this.maxHp, this.frameSound);
            }
            if (this.enemies2[this.cannonIndex].step == this.keyState) {
                // 最后一步播放完毕
                this.enemies2[this.cannonIndex].animating = false;
                return;
            } else {
                this.enemies2[this.cannonIndex].step++;
                // Set to -1 so the increment below leaves the new step at tick 0.
                this.enemies2[this.cannonIndex].stepTick = -1;
            }
        }
        this.enemies2[this.cannonIndex].stepTick++;
        // The movement type adjusts flags before the shared motion step. Type 1 with opcode 26
        // instead drops the sprite 5 pixels and skips all other motion this tick.
        switch (this.maxHp) {
            case 0:
                // For type 0, airborne is true exactly while the opcode is 27.
                if (this.opcode == 27) {
                    this.enemies2[this.cannonIndex].airborne = true;
                } else {
                    this.enemies2[this.cannonIndex].airborne = false;
                }
                break;
            case 1:
                if (this.opcode == 26) {
                    this.enemies2[this.cannonIndex].posY += 5;
                    return;
                }
                break;
            case 4:
                // For type 4, opcode 38 makes the sprite airborne except on the first tick after a
                // step advance, when stepTick is 0.
                if (this.opcode == 38 && this.enemies2[this.cannonIndex].stepTick != 0) {
                    this.enemies2[this.cannonIndex].airborne = true;
                } else {
                    this.enemies2[this.cannonIndex].airborne = false;
                }
                break;
            // Type 12 picks variant 1 to 3 from opcodes 30 to 32 and otherwise keeps the previous
            // variant.
            case 12:
                if (this.opcode == 30) {
                    this.enemies2[this.cannonIndex].variant = 1;
                } else if (this.opcode == 31) {
                    this.enemies2[this.cannonIndex].variant = 2;
                } else if (this.opcode == 32) {
                    this.enemies2[this.cannonIndex].variant = 3;
                }
                break;
            // Types 23 and 51 always set a variant: 0 for opcode 11, 1 for opcode 33, and 2 for
            // anything else.
            case 23:
            case 51:
                if (this.opcode == 11) {
                    this.enemies2[this.cannonIndex].variant = 0;
                } else if (this.opcode == 33) {
                    this.enemies2[this.cannonIndex].variant = 1;
                } else {
                    this.enemies2[this.cannonIndex].variant = 2;
                }
                break;
            // Type 24 maps opcodes 9 to 16 onto variants; other opcodes leave variant unchanged.
            case 24:
                switch (this.opcode) {
                    case 9:
                        this.enemies2[this.cannonIndex].variant = 6;
                        break;
                    case 10:
                        this.enemies2[this.cannonIndex].variant = 2;
                        break;
                    case 11:
                        this.enemies2[this.cannonIndex].variant = 0;
                        break;
                    case 12:
                        this.enemies2[this.cannonIndex].variant = 4;
                        break;
                    case 13:
                        this.enemies2[this.cannonIndex].variant = 7;
                        break;
                    case 14:
                        this.enemies2[this.cannonIndex].variant = 1;
                        break;
                    case 15:
                        this.enemies2[this.cannonIndex].variant = 5;
                        break;
                    case 16:
                        this.enemies2[this.cannonIndex].variant = 3;
                        break;
                }
                break;
        }

        // Under any boss flag, opcodes up to 8 and opcode 27 lose one pixel here. This cancels the
        // one-pixel drop those cases add below, so they move without that downward drift.
        if ((this.bossAlert || this.bossPhaseB || this.bossMode) && (this.opcode <= 8 || this.opcode == 27)) {
            this.enemies2[this.cannonIndex].posY--;
        }
        // The opcode gives the motion. For example, opcode 0 with speed 3 moves 3 right and 1
        // down, or only 3 right under a boss flag.
        switch (this.opcode) {
            case 0:
                this.enemies2[this.cannonIndex].posX += this.enemies2[this.cannonIndex].speed;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 1:
                this.enemies2[this.cannonIndex].posX -= this.enemies2[this.cannonIndex].speed;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 2:
            case 30:
            case 31:
            case 32:
                this.enemies2[this.cannonIndex].posY += this.enemies2[this.cannonIndex].speed;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 3:
                this.enemies2[this.cannonIndex].posY -= this.enemies2[this.cannonIndex].speed;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 4:
                // Diagonal opcodes use speed minus 1 on each axis, so speed 1 leaves only the
                // one-pixel drop.
                this.enemies2[this.cannonIndex].posX += this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY += this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 5:
                this.enemies2[this.cannonIndex].posX -= this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY += this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 6:
                this.enemies2[this.cannonIndex].posX += this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY -= this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 7:
                this.enemies2[this.cannonIndex].posX -= this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY -= this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 8:
            case 34:
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 9:
                this.enemies2[this.cannonIndex].posX += this.enemies2[this.cannonIndex].speed;
                break;
            case 10:
                this.enemies2[this.cannonIndex].posX -= this.enemies2[this.cannonIndex].speed;
                break;
            case 11:
                this.enemies2[this.cannonIndex].posY += this.enemies2[this.cannonIndex].speed;
                break;
            case 12:
                this.enemies2[this.cannonIndex].posY -= this.enemies2[this.cannonIndex].speed;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                this.enemies2[this.cannonIndex].posX += this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY += this.enemies2[this.cannonIndex].speed - 1;
                break;
            case 17:
                if (this.maxHp == 4) {
                    // Direction stays within 16 values by wrapping: 14 plus 4 gives 2.
                    this.enemies2[this.cannonIndex].direction = (this.enemies2[this.cannonIndex].direction + 4) % 16;
                }
                break;
            case 18:
            case 20:
            case 22:
            case 24:
                // Opcodes 18 to 25 move up and to the left, with one axis reduced by 3 instead of
                // 1. With speed 5, opcode 18 moves 4 left and 2 up, and opcode 19 moves 2 left and
                // 4 up.
                this.enemies2[this.cannonIndex].posX -= this.enemies2[this.cannonIndex].speed - 1;
                this.enemies2[this.cannonIndex].posY -= this.enemies2[this.cannonIndex].speed - 3;
                break;
            case 19:
            case 21:
            case 23:
            case 25:
                this.enemies2[this.cannonIndex].posX -= this.enemies2[this.cannonIndex].speed - 3;
                this.enemies2[this.cannonIndex].posY -= this.enemies2[this.cannonIndex].speed - 1;
                break;
            case 27:
                if (this.maxHp == 1) {
                    // Only type 1 turns on opcode 27, by one direction unit per tick.
                    this.enemies2[this.cannonIndex].direction = (this.enemies2[this.cannonIndex].direction + 1) % 16;
                }
                this.enemies2[this.cannonIndex].posY++;
                break;
            case 33:
                break;
            case 35:
                this.enemies2[this.cannonIndex].posY--;
                break;
            case 38:
                this.enemies2[this.cannonIndex].direction = (this.enemies2[this.cannonIndex].direction + 4) % 16;
                break;
        }
    }

    /**
     * Reads persisted data. If the store holds fewer than two records, it seeds eight records
     * instead and loads nothing but default settings, whatever slot is. Otherwise, slots 0 and 1
     * load the settings record and the score table. A slot N of 2 or more loads game record N+1
     * into the player, items, gold and pendingSlot. Any exception is swallowed, so fields keep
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
            byte[] tmpBufLong = new byte[40];
            byte[] tmpBufShort = new byte[20];
            // 记录的id索引号从1开始
            // 记录不足时新建全部记录
            if (this.recordStore.getNumRecords() < 2) {
                // Defaults put both progress counters at 1 and index 1 at 1, so a later settings
                // save does not stop the music.
                this.settings[0] = 1;
                this.settings[1] = 1;
                this.settings[2] = 0;
                this.settings[3] = 1;
                for (idx = tmpBufLong.length - 1; idx >= 0; idx--) {
                    tmpBufLong[idx] = 0;
                }
                this.recordStore.addRecord(this.settings, 0, this.settings.length); // 1号记录设置
                this.recordStore.addRecord(tmpBufShort, 0, tmpBufShort.length); // 2号记录
                this.recordStore.addRecord(tmpBufLong, 0, tmpBufLong.length); // 3号记录
                this.recordStore.addRecord(tmpBufLong, 0, tmpBufLong.length); // 4号记录
                this.recordStore.addRecord(tmpBufLong, 0, tmpBufLong.length); // 5号记录
                this.recordStore.addRecord(tmpBufLong, 0, tmpBufLong.length); // 6号记录
                this.recordStore.addRecord(tmpBufLong, 0, tmpBufLong.length); // 7号记录
                this.recordStore.addRecord(tmpBufLong, 0, tmpBufLong.length); // 8号记录
                // After the zero-filled adds, each game record is rewritten with nine zero ints
                // followed by 19. A fresh slot therefore loads energy 19 and everything else as 0.
                writeInt(tmpBufLong, 0, 0);
                writeInt(tmpBufLong, 4, 0);
                writeInt(tmpBufLong, 8, 0);
                writeInt(tmpBufLong, 12, 0);
                writeInt(tmpBufLong, 16, 0);
                writeInt(tmpBufLong, 20, 0);
                writeInt(tmpBufLong, 24, 0);
                writeInt(tmpBufLong, 28, 0);
                writeInt(tmpBufLong, 32, 0);
                writeInt(tmpBufLong, 36, 19);
                this.recordStore.setRecord(3, tmpBufLong, 0, tmpBufLong.length);
                this.recordStore.setRecord(4, tmpBufLong, 0, tmpBufLong.length);
                this.recordStore.setRecord(5, tmpBufLong, 0, tmpBufLong.length);
                this.recordStore.setRecord(6, tmpBufLong, 0, tmpBufLong.length);
                this.recordStore.setRecord(7, tmpBufLong, 0, tmpBufLong.length);
                this.recordStore.setRecord(8, tmpBufLong, 0, tmpBufLong.length);
            } else {
                if (slot < 2) {
                    this.settings = this.recordStore.getRecord(1);
                    byte[] tmpBus = this.recordStore.getRecord(2);
                    for (idx = 0; idx < 7; idx++) {
                        this.channelVolumes[idx] = readInt(tmpBus, 4 * idx);
                    }
                } else {
                    // Slot 2 reads record 3, and slot 7 reads record 8, the last seeded record.
                    byte[] data = this.recordStore.getRecord(slot + 1);
                    // Field order must match saveSlot's write order: animId, score, five items,
                    // gold, pendingSlot, energy.
                    this.player.animId = readInt(data, 0);
                    this.player.score = readInt(data, 4);
                    this.items[0] = readInt(data, 8);
                    this.items[1] = readInt(data, 12);
                    this.items[2] = readInt(data, 16);
                    this.items[3] = readInt(data, 20);
                    this.items[4] = readInt(data, 24);
                    this.gold = readInt(data, 28);
                    this.pendingSlot = readInt(data, 32);
                    this.player.energy = readInt(data, 36);
                    // The stored score is read and then replaced with 0, so a loaded game starts
                    // from score 0.
                    this.player.score = 0;
                }
            }
            this.recordStore.closeRecordStore();
        } catch (Exception exception) {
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
                    byte[] tmpBusShort = new byte[28];
                    for (idx = 0; idx < 7; idx++) {
                        writeInt(tmpBusShort, 4 * idx, this.channelVolumes[idx]);
                    }
                    this.recordStore.setRecord(2, tmpBusShort, 0, tmpBusShort.length);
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
            this.savedLevel = this.player.animId;
            this.savedAux = this.player.score;
            this.savedHp = this.items[0];
            this.savedAtk = this.items[1];
            this.savedDef = this.items[2];
            this.savedSpd = this.items[3];
            this.savedMag = this.items[4];
            this.savedGold = this.gold;
            this.savedKills = this.pendingSlot;
            this.actionCount = this.player.energy;
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] tmpBufLong = new byte[40];
                // This is the big-endian layout loadSlot reads: ten ints of 4 bytes each, 40 bytes
                // in all.
                writeInt(tmpBufLong, 0, this.savedLevel);
                writeInt(tmpBufLong, 4, this.savedAux);
                writeInt(tmpBufLong, 8, this.savedHp);
                writeInt(tmpBufLong, 12, this.savedAtk);
                writeInt(tmpBufLong, 16, this.savedDef);
                writeInt(tmpBufLong, 20, this.savedSpd);
                writeInt(tmpBufLong, 24, this.savedMag);
                writeInt(tmpBufLong, 28, this.savedGold);
                writeInt(tmpBufLong, 32, this.savedKills);
                writeInt(tmpBufLong, 36, this.actionCount);
                this.recordStore.setRecord(slot + 1, tmpBufLong, 0, tmpBufLong.length);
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
            this.savedLevel = this.player.animId;
            this.savedAux = this.player.score;
            this.savedHp = this.items[0];
            this.savedAtk = this.items[1];
            this.savedDef = this.items[2];
            this.savedSpd = this.items[3];
            this.savedMag = this.items[4];
            this.savedGold = this.gold;
            this.savedKills = this.pendingSlot;
            this.actionCount = this.player.energy;
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] tmpBufLong = new byte[40];
                writeInt(tmpBufLong, 0, this.savedLevel);
                writeInt(tmpBufLong, 4, this.savedAux);
                writeInt(tmpBufLong, 8, this.savedHp);
                writeInt(tmpBufLong, 12, this.savedAtk);
                writeInt(tmpBufLong, 16, this.savedDef);
                writeInt(tmpBufLong, 20, this.savedSpd);
                writeInt(tmpBufLong, 24, this.savedMag);
                writeInt(tmpBufLong, 28, this.savedGold);
                writeInt(tmpBufLong, 32, this.savedKills);
                writeInt(tmpBufLong, 36, this.actionCount);
                this.recordStore.setRecord(slot + 1, tmpBufLong, 0, tmpBufLong.length);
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
            if (this.channelVolumes[i] < this.player.score) {
                // At the last index there is nothing to shift, so the score just replaces the
                // bottom entry.
                if (6 != i) {
                    // Copying through tmp moves 6-i entries, so the old entry at index 6 falls off
                    // the end.
                    int[] tmp = new int[6 - i];
                    System.arraycopy(this.channelVolumes, i, tmp, 0, tmp.length);
                    System.arraycopy(tmp, 0, this.channelVolumes, i + 1, tmp.length);
                }
                this.channelVolumes[i] = this.player.score;
                return;
            }
        }

    }

    /**
     * Decodes four bytes at buffer_offset, most significant first. Masking each byte with 0xff
     * stops sign extension, so bytes FF FF FF FF give -1 and 00 00 00 13 give 19. The caller must
     * leave at least four bytes from the offset.
     */
    private final int readInt(byte[] buffer, int buffer_offset) throws Exception {
        int value;

        value = ((buffer[(0 + buffer_offset)] & 0xff) << 24);
        value |= ((buffer[(1 + buffer_offset)] & 0xff) << 16);
        value |= ((buffer[(2 + buffer_offset)] & 0xff) << 8);
        value |= ((buffer[(3 + buffer_offset)] & 0xff) << 0);

        return value;
    }

    /**
     * Inverse of readInt, writing the most significant byte first, so any int, negative included,
     * round-trips through the pair.
     */
    private final void writeInt(byte[] buffer, int buffer_offset, int value) throws Exception {
        buffer[(0 + buffer_offset)] = (byte) ((value >> 24) & 0xff);
        buffer[(1 + buffer_offset)] = (byte) ((value >> 16) & 0xff);
        buffer[(2 + buffer_offset)] = (byte) ((value >> 8) & 0xff);
        buffer[(3 + buffer_offset)] = (byte) ((value >> 0) & 0xff);
    }

    /**
     * Stores g in screenGraphics, applies menu keys in every state but 2000, clips to the 176 by
     * 208 area and draws the current screen back to front. A screen that throws has its exception
     * printed rather than propagated, and the banner step after the try still runs.
     */
    public final void paint(Graphics g) {
        g.setFont(this.smallFont2);
        try {
            this.screenGraphics = g;
            if (this.gameState != 2000) {
                applyMenuKeys();
            }

            g.setClip(0, 0, 176, 208);

            switch (this.gameState) {
                case 2000:
                    fillBackground(g);
                    break;
                case 15: // 载入
                    // The loading bar is a 121-wide outline from x 28, with the fill starting one
                    // pixel inside, so a loadProgress from 0 to 120 stays within the frame.
                    g.setColor(16777215);
                    g.fillRect(0, 0, 176, 208);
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
                    drawStageLoading(g);
                    break;
                case 2:
                    drawScrollingBackground(g);
                    if (bossAlive) {
                        drawWaveCounter(g);
                    }
                    paintActors(g);
                    drawEffects(g);
                    drawTitle(g);
                    // Before introShown, the title shows a blinking prompt. Afterwards it shows
                    // the title menu, or the HUD labels when a dialog, help or game-over flag is
                    // set.
                    if (this.introShown) {
                        if (this.dialogOpen || this.helpOpen || this.gameOver2) {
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
                    if (!assetsLoaded) {
                        assetsLoaded = true;
                    }

                    drawStoreScreen(g);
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
                        if (this.chapter == 1 && this.phaseCode == 0) {
                            drawBlackScreen(g);
                            break;
                        } else {
                            drawScrollingBackground(g);
                            // Actors and bullets are hidden during a dialog unless this stage
                            // phase is marked 2 or the chapter is 3.
                            if (!this.inDialog || stageTable[this.chapter - 1][this.stagePhase] == 2 || this.chapter == 3) {
                                paintActors(g);
                                paintBullets(g);
                            }
                            if (this.chapter == 1 && this.bossAlive) {
                                drawWaveCounter(g);
                            }
                            // These effect layers are skipped while the player is hidden.
                            if (!this.player.hidden) {
                                if (this.barrageActive) {
                                    drawBarrage(g);
                                }
                                if (this.explosionActive) {
                                    drawStack(g);
                                }
                                if (this.bossMode2) {
                                    drawBase(g);
                                }
                                if (this.overlayShown) {
                                    drawOverlay(g);
                                }

                            }
                            drawMarkers(g);
                            drawEffects(g);
                            if (!this.inDialog) {
                                drawDrops(g);
                            }
                            // The player is drawn after actors and effects so it sits above them,
                            // and is left out while input is locked or a dialog is open.
                            if (!this.inputLocked && !this.inDialog) {
                                drawPlayer(g);
                            }
                            drawScore(g);
                            if (!this.inDialog) {
                                drawPendingSlot(g);
                                drawSlots(g);
                            }
                            drawChargeBar(g);
                            drawHealthBar(g);
                            if (!this.inDialog) {
                                drawTimer(g);
                            }

                            if (confirmShown) {
                                drawEndScreen(g);
                            }
                        }
                    } else {
                        drawInfoScreen(g);
                    }
                    // 暂停菜单
                    if (this.actionPending) {
                        // The pause overlay clears a 176 by 220 area, widening the clip past the
                        // 208-pixel height used elsewhere. It then draws the pause title unless
                        // input is locked, and a menu from menuTextsAlt.
                        g.setColor(0);
                        g.setClip(0, 0, 176, 220);
                        g.fillRect(0, 0, 176, 220);
                        g.drawImage(this.uiImages[9], 121 - (this.leftSide ? 0 : 2) + 5, 203, Graphics.BOTTOM | Graphics.LEFT);
                        drawRegionClipped(g, 39 + (this.leftSide ? 0 : 2) - 5, 187, this.uiImages[9], 0, 0, 16, 16);
                        if (!this.inputLocked) {
                            drawOutlinedText(g, 88, 104, "暂停", 16777215, 0,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (this.dialogOpen || this.helpOpen || this.gameOver2) {
                            drawHudLabels(g);
                        } else {
                            drawMenuItem(g, menuTextsAlt, this.menuCursor, 1, menuTexts.length - 1, 13565951, 4210752,
                                    0, 16777215, 0, 8421631, -1);
                        }
                    }
                    break;
                case 4:
                    // The stats screen shows its menu only while actionPending is set.
                    drawStats(g, this.bannerCount);
                    if (this.actionPending) {
                        if (this.dialogOpen || this.helpOpen || this.gameOver2) {
                            drawHudLabels(g);
                        } else {
                            drawMenuItem(g, menuTextsAlt, this.menuCursor, 0, menuTextsAlt.length,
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
            if (this.dataLoaded) {
                drawOutlinedText(g, "按任意键继续", 88, 104, 16711680, 16777215, Graphics.TOP | Graphics.HCENTER,
                        this.smallFont);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (bannerShown) {
            g.drawImage(this.bannerImage, 10, 0, 0);
            drawInfoText(g);
        }
    }

    private final void drawBlackScreen(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws seven rows 20 pixels apart from y 40, each with a label cut from images[54] and the
     * table value drawn at x 136. Row 0 takes an 18-wide region at source x 92. Rows 1 to 6 take
     * 13-wide regions at source x 16*(6-idx), so row 1 uses x 80 and row 6 uses x 0.
     */
    private final void drawHighScores(Graphics g) throws Exception {
        // 清屏
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16711680);
        drawOutlinedText(g, 88, 25, "名誉榜", 16777215, 15749120,
                Graphics.BOTTOM | Graphics.HCENTER);
        // 画排行榜
        g.setColor(16777215);

        for (int idx = 0; idx < 7; idx++) {
            if (idx > 0) {
                drawImageClipped(g, 30, 40 + idx * 20, this.images[54], 16 * (6 - idx), 0, 13, 16);
            } else {
                drawImageClipped(g, 28, 40 + idx * 20, this.images[54], 92, 0, 18, 16);
            }
            drawNumber(g, 136, 40 + idx * 20, this.channelVolumes[idx]);
        }

    }

    /**
     * The scroll bar on the right spans aboutScroll to aboutScroll plus aboutRange, and the text
     * itself comes from aboutLines.
     */
    private final void drawAbout(Graphics g) throws Exception {
        int scrollX = 0;
        int scrollY = 0;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        drawVerticalBar(g, 158, 8, aboutScroll, aboutScroll + aboutRange, 9, 0, 12632256, 255);
        g.setColor(16711680);
        g.drawString("关于", 88, 15, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        drawTextArea(g, this.aboutLines);
    }

    /**
     * Draws the text eight times in outlineColor, one pixel off in every direction, then once in
     * fillColor on top. The fill must come last to cover the middle of the outline. The clip is
     * reset first, so any clip the caller set is lost.
     */
    private final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor,
            int anchor, Font font) throws Exception {
        g.setClip(0, 0, 176, 208);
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
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        if (this.statusLine2 != null)
            g.drawString(this.statusLine2, 166, 202, Graphics.RIGHT | Graphics.BOTTOM);
        if (this.bottomText != null)
            g.drawString(this.bottomText, 10, 202, Graphics.BOTTOM | Graphics.LEFT);
    }
}
