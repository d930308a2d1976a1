/*
 * Draws the in-game heads-up display, effect sprites, boss trail and drops onto a 176 by 208
 * screen. It also allocates the fixed sprite pools, swaps per-stage image banks, resets state when
 * a stage starts, and routes key presses by the current screenState. The draw methods read
 * positions and flags from the Sprite pools and write back only animation counters such as
 * explodeTimer and blinkFrame. The loop counters index, loopIndex and slotIndex are instance
 * fields shared between methods rather than locals. createSprites must run before resetPlayer,
 * startStage or any draw method, because all of them dereference the pools and the items array it
 * allocates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Static, so it outlives a single canvas instance. While set, the next -22 press in gameplay
     * either revives the player, when isPaid() holds, or ends the run and starts loading.
     */
    private static boolean continuePending;
    /**
     * While set, -22 or the 5 key (53) with isPaid() calls confirmPurchase, and -22 or -21 clears
     * the prompt. The same press then still goes on to the screenState dispatch in keyPressed.
     */
    private static boolean purchasePrompt;
    public final int[] stageLimits = {671, 710, 800};
    public boolean bossWarning = false;
    /**
     * Selects which branch of keyPressed handles input: 0 and 1 ignore keys, 2 is the menu, 3 is
     * gameplay, 6 to 8 and 16 are sub-screens, and 15 is shown while startStage loads. Starting at
     * 2000 means the first key press only moves it to 0.
     */
    public int screenState = 2000;
    public int previousScreen = 0;
    public int stageTick;
    /**
     * Five item slots, where 0 marks an empty slot; drawItems turns other values into icon
     * indices.
     */
    public int[] items;
    /**
     * Holds the last game action seen in states 3 and 4. startStage sets it to -100.
     */
    public int lastKey;
    public boolean anyKeyPressed = false;
    public boolean key1Pressed = false;
    public boolean upPressed = false;
    public boolean key3Pressed = false;
    public boolean leftPressed = false;
    public boolean firePressed = false;
    public boolean rightPressed = false;
    public boolean downPressed = false;
    public int bombs = 0;
    public boolean bossActive = false;
    public int tick = 0;
    public boolean dashing = false;
    public boolean bossAlive = false;
    public int stage;
    public int distance = 0;
    public int stageTimer;
    public boolean stageComplete = false;
    public boolean bossDying = false;
    public boolean bossDead = false;
    public int bossTimer = 0;
    public int bossHits = 0;
    public int pauseCursor = 1;
    public boolean paused;
    public boolean settingsOpen = false;
    public int charge = 0;
    public boolean shooting = false;
    public boolean chargeFull = false;
    public boolean invincible = false;
    public int loopIndex;
    public int loadProgress;
    public int[] enemyPath;
    public int[] pathLengths;
    /**
     * Loop counter shared by drawEffects, drawDrops and drawScore, kept as a field rather than a
     * local.
     */
    public int index;
    public int spawnIndex = 0;
    public int slotIndex;
    public int comboCount;
    public int bombSlot = 0;
    public int enemyCount = 0;
    public int clearState = 0;
    public boolean gameOver = false;
    public boolean bossMode = false;
    public boolean fadeOut = false;
    public boolean playerDead = false;
    public Sprite player = null;
    public Sprite[] bosses = null;
    public Sprite[] enemies = null;
    public Sprite[] effects = null;
    public Sprite[] drops = null;
    public boolean bossEntering = false;
    public boolean bossLeaving = false;
    public int trailLength;
    public int trailIndex;
    public int bossOffsetX;
    public int bossOffsetY;
    public boolean bossFight = false;
    public boolean midBossFight = false;
    public int activeBoss;
    public int targetX;
    public boolean warningShown = false;
    public boolean introSkipped = false;
    public int blinkTimer;
    public boolean extraLife = false;
    public Sprite[] enemyBullets = null;
    public int frameCount;
    public boolean aboutOpen = false;
    public int menuIndex;
    public boolean instructionsOpen = false;
    /**
     * Four option bytes. Only settings[2] is read here: a nonzero value shrinks the boss bar to
     * two thirds.
     */
    public byte[] settings = new byte[4];
    public short maxHp;
    public short keyState;
    public final short[] offsets = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    private static Player music;
    private int currentTrack = -1;
    private Image[] bannerImages = new Image[6];
    public Graphics offscreen;
    /**
     * Holds 189 image slots. Slots 100 to 188 hold whichever stage bank loadStageImages last
     * loaded, and the lower slots are indexed directly by the draw methods.
     */
    public Image[] images = new Image[189];
    public Image[] uiImages = new Image[15];
    private Midlet midlet = null;
    public boolean skipNextKey = false;
    public static final String[] texts;
    public Image failImage = null;
    public Image digitImage = null;
    /**
     * Digit shown on the fail screen; drawFailScreen shifts the digit strip left by countdown
     * times 13 pixels.
     */
    public long countdown = 9L;
    public int menuSelection;
    public boolean inputLocked = false;
    public int powerBlink = 0;
    public int powerBarWidth = 0;
    public int hpBlink = 0;
    /**
     * Incremented on every -22 press during gameplay, and reset to 1 whenever a pending continue
     * is resolved.
     */
    public int continueCount = 1;
    private static int instanceCount;
    public boolean soundEnabled = false;

    /**
     * Walks effect slots 0 to 39 and draws each active one according to its type. x and y act as
     * the centre: small frames are drawn 8 pixels up and left, large frames 16. Explosion types
     * advance their own timer here and clear active when it ends.
     */
    private final void drawEffects(Graphics graphics) throws Exception {
        index = 0;
        while (index < 40) {
            if (effects[index].active) {
                switch (effects[index].type) {
                    case 0:
                        graphics.drawImage(images[78], effects[index].x - 8, effects[index].y - 8, 0);
                        break;
                    case 1:
                        graphics.drawImage(images[115], effects[index].x - 8, effects[index].y - 8, 0);
                        break;
                    case 2:
                        graphics.drawImage(images[79], effects[index].x - 4, effects[index].y - 4, 0);
                        break;
                    case 3:
                        // Alternates two frames every two draws: blinkFrame 0 and 1 use
                        // images[80], and 2 and 3 use images[81].
                        if (effects[index].blinkFrame % 4 < 2) {
                            graphics.drawImage(images[80], effects[index].x - 8, effects[index].y - 8, 0);
                        } else {
                            graphics.drawImage(images[81], effects[index].x - 8, effects[index].y - 8, 0);
                        }
                        effects[index].blinkFrame++;
                        break;
                    case 4:
                    case 10:
                        // Types 4 and 10 share the same small explosion. Until exploding is set,
                        // they show an animation frame through drawEffectFrame.
                        if (!effects[index].exploding) {
                            drawEffectFrame(88, 8, effects[index].frame);
                            break;
                        }
                        // explodeTimer advances once per draw, so the animation length is counted
                        // in frames drawn. The ranges are inclusive, so at 4 and at 8 both
                        // neighbouring frames are drawn. At 12, images[45] is drawn once more in
                        // the same call that frees the slot.
                        effects[index].explodeTimer++;
                        if (effects[index].explodeTimer >= 0 && effects[index].explodeTimer <= 4) {
                            graphics.drawImage(images[43], effects[index].x - 8, effects[index].y - 8, 0);
                        }
                        if (4 <= effects[index].explodeTimer && effects[index].explodeTimer <= 8) {
                            graphics.drawImage(images[44], effects[index].x - 8, effects[index].y - 8, 0);
                        }
                        if (8 <= effects[index].explodeTimer && effects[index].explodeTimer <= 12) {
                            graphics.drawImage(images[45], effects[index].x - 8, effects[index].y - 8, 0);
                        }
                        if (effects[index].explodeTimer >= 12) {
                            effects[index].active = false;
                        }
                        break;
                    case 5:
                        if (!effects[index].exploding) {
                            // Frames 0 to 8 come from the sprite sheet at 121. Frame 9 uses
                            // images[129], and any higher frame uses images[130].
                            if (effects[index].frame < 9) {
                                drawSpriteFrame(121, effects[index].frame, effects[index].x, effects[index].y - 16);
                                break;
                            }
                            graphics.drawImage(images[effects[index].frame == 9 ? 129 : 130], effects[index].x - 16, effects[index].y - 16, 0);
                            break;
                        }
                        // Same countdown as the small explosion, but with four larger frames
                        // switching at 4, 6 and 9, and the slot freed at 12.
                        effects[index].explodeTimer++;
                        if (effects[index].explodeTimer >= 0 && effects[index].explodeTimer <= 4) {
                            graphics.drawImage(images[46], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (4 <= effects[index].explodeTimer && effects[index].explodeTimer <= 6) {
                            graphics.drawImage(images[47], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (6 <= effects[index].explodeTimer && effects[index].explodeTimer <= 9) {
                            graphics.drawImage(images[48], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (9 <= effects[index].explodeTimer && effects[index].explodeTimer <= 12) {
                            graphics.drawImage(images[49], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (effects[index].explodeTimer >= 12) {
                            effects[index].active = false;
                        }
                        break;
                    case 6:
                        // Phases 0 to 3 always draw images[87]. Phases 4 to 6 draw it only on even
                        // blinkFrame values, so it flickers. Phase 7 draws an explosion instead,
                        // and other phases draw nothing. blinkFrame is not advanced in this
                        // branch.
                        if (effects[index].phase >= 4 && effects[index].phase <= 6 && effects[index].blinkFrame % 2 == 0) {
                            graphics.drawImage(images[87], effects[index].x - 16, effects[index].y - 16, 0);
                            break;
                        }
                        if (effects[index].phase >= 0 && effects[index].phase <= 3) {
                            graphics.drawImage(images[87], effects[index].x - 16, effects[index].y - 16, 0);
                            break;
                        }
                        if (effects[index].phase == 7) {
                            drawExplosion(effects[index].x - 16, effects[index].y - 16, 1, 2);
                        }
                        break;
                    case 7:
                        // Type 7 follows type 5, but takes every pre-explosion frame from the
                        // sprite sheet at 154, with no fixed images for frames 9 and up.
                        if (!effects[index].exploding) {
                            drawSpriteFrame(154, effects[index].frame, effects[index].x, effects[index].y - 16);
                            break;
                        }
                        effects[index].explodeTimer++;
                        if (effects[index].explodeTimer >= 0 && effects[index].explodeTimer <= 4) {
                            graphics.drawImage(images[46], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (4 <= effects[index].explodeTimer && effects[index].explodeTimer <= 6) {
                            graphics.drawImage(images[47], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (6 <= effects[index].explodeTimer && effects[index].explodeTimer <= 9) {
                            graphics.drawImage(images[48], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (9 <= effects[index].explodeTimer && effects[index].explodeTimer <= 12) {
                            graphics.drawImage(images[49], effects[index].x - 16, effects[index].y - 16, 0);
                        }
                        if (effects[index].explodeTimer >= 12) {
                            effects[index].active = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            index++;
        }
    }

    /**
     * Draws every third trail segment, from the start index down towards 0. Each segment sits 15 +
     * index * 6 pixels below bosses[activeBoss].y, so higher indices are lower on screen.
     */
    private final void drawBossTrail(Graphics graphics) throws Exception {
        // The clamping below keeps the start index in the same remainder mod 3 as trailLength. For
        // example, 22 has remainder 1, so drawing starts at 16 and then covers 16, 13, 10, 7, 4
        // and 1.
        trailIndex = trailLength;
        // Longer trails start from one of the last three segments.
        if (trailIndex > 18 && trailIndex % 3 == 0) {
            trailIndex = 18;
        }
        if (trailIndex > 18 && trailIndex % 3 == 1) {
            trailIndex = 16;
        }
        if (trailIndex > 18 && trailIndex % 3 == 2) {
            trailIndex = 17;
        }
        int startX = 0;
        int startY = 0;
        while (trailIndex >= 0) {
            int image;
            int offset;
            // trailImage chooses the segment image. Images below index 85 are shifted left by 10
            // and the rest by 12, so both kinds line up on the boss's x.
            if ((image = trailImage(trailIndex)) < 85) {
                offset = 10;
            } else {
                offset = 12;
            }
            graphics.drawImage(images[image], bosses[activeBoss].x - offset, bosses[activeBoss].y + 15 + trailIndex * 6, 0);
            trailIndex -= 3;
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
                if ((image = 50 + drops[index].kind - 1) == 54) {
                    image = 61;
                }
                // halfWidth is used for both axes, so the icon is placed as if square, moved 2
                // pixels toward the centre.
                graphics.drawImage(images[image], drops[index].x - drops[index].halfWidth + 2, drops[index].y - drops[index].halfWidth + 2, 0);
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
        if (bombs != 0) {
            // The bomb icon sits on the bottom row, 17 pixels per slot from the right edge, so
            // bombSlot 0 puts it at x 159.
            graphics.drawImage(images[68], 176 - 17 * (bombSlot + 1), 191, 0);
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
                graphics.drawImage(images[image], 176 - 17 * (slotIndex + 1), 191, 0);
            }
            slotIndex++;
        }
    }

    private final void drawBossBar(Graphics graphics) throws Exception {
        // The bar is hidden once the player is dead, even if a boss is still up.
        if ((bossFight || midBossFight) && !playerDead) {
            drawBossHp(graphics);
        }
    }

    private final void drawBossHp(Graphics graphics) throws Exception {
        // Scales boss hp to a bar width per stage and per fight kind. Stage 1 uses full hp for the
        // boss and two thirds for the mid-boss, stage 2 uses half, and stage 3 uses two fifths for
        // the boss and one sixth for the mid-boss. A stage 3 boss with 300 hp gives 120, then 80
        // with settings[2] set, drawn 40 pixels wide. Any other stage keeps the width from the
        // previous call.
        switch (stage) {
            case 1:
                if (bossFight) {
                    powerBarWidth = bosses[activeBoss].hp;
                    break;
                }
                powerBarWidth = bosses[activeBoss].hp * 2 / 3;
                break;
            case 2:
                powerBarWidth = bosses[activeBoss].hp / 2;
                break;
            case 3:
                if (bossFight) {
                    powerBarWidth = bosses[activeBoss].hp * 2 / 5;
                    break;
                }
                powerBarWidth = bosses[activeBoss].hp / 6;
                break;
            default:
                break;
        }
        if (settings[2] != 0) {
            powerBarWidth *= 2;
            powerBarWidth /= 3;
        }
        powerBlink = (powerBlink + 1) % 8;
        graphics.drawImage(images[66], 28, 16, 0);
        graphics.setColor(16773120);
        // The fill is drawn at half the computed width, from x 31.
        graphics.fillRect(31, 19, powerBarWidth / 2, 2);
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
        if (!chargeFull) {
            // charge 17 fills all 69 pixels. charge 8 gives 32, which is still inside the left
            // half.
            drawClipped(graphics, 0, 193, images[64], 0, 0, charge * 69 / 17, 11);
            // Above 8, the fill passes 35 pixels, so the remainder is drawn as a mirrored piece in
            // the right half. For example, charge 12 gives 48, which yields a 13 pixel piece taken
            // from source x 21.
            if (charge > 8) {
                drawClippedMirrored(graphics, 34, 193, images[64], 69 - charge * 69 / 17, 0, charge * 69 / 17 - 35, 11);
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
        graphics.drawString(text, 87, 104, 17);
        graphics.drawString(text, 89, 104, 17);
        graphics.drawString(text, 88, 105, 17);
        graphics.drawString(text, 88, 103, 17);
        graphics.setColor(color);
        graphics.drawString(text, 88, 104, 17);
    }

    private final void drawFailScreen(Graphics graphics) throws Exception {
        drawOutlinedText(graphics, "\u95ef\u5173\u5931\u8d25", 16719872, 7942929);
        graphics.drawImage(failImage, 10, 0, 0);
        // Countdown digit from a strip of 13 pixel wide digits.
        graphics.setClip(82, 130, 13, 19);
        // Shifting the strip left by countdown * 13 shows cell number countdown inside the clip.
        // For example, countdown 9 draws the strip at x -35, exposing its pixels 117 to 129.
        graphics.drawImage(digitImage, (int) (82L - countdown * 13L), 130, 0);
        // Restores the full screen clip before the info text is drawn.
        graphics.setClip(0, 0, 176, 208);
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
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Works like drawClipped, but mirrors the region horizontally through drawRegion's transform
     * 2. It prints any exception instead of passing it on.
     */
    private final void drawClippedMirrored(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        try {
            graphics.setClip(x, y, width, height);
            graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
            graphics.setClip(0, 0, 176, 208);
            return;
        } catch (Exception e) {
            Exception error = e;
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
        enemies = new Sprite[49];
        bosses = new Sprite[25];
        effects = new Sprite[41];
        drops = new Sprite[6];
        enemyBullets = new Sprite[31];
        items = new int[5];
        enemyPath = new int[49];
        pathLengths = new int[41];
        // The player's hit box extends 3 pixels in each direction from its centre.
        player.halfWidth = 3;
        player.halfHeight = 3;
        player.speed = 2;
        player.exploding = false;
        loopIndex = 0;
        while (loopIndex < 49) {
            enemies[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 25) {
            bosses[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 41) {
            effects[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 6) {
            drops[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 31) {
            enemyBullets[loopIndex] = new Sprite();
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            items[loopIndex] = 0;
            loopIndex++;
        }
        // Stage starts at 0, so the first startStage call moves it to 1.
        stage = 0;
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
        stage = 0;
        bombSlot = 0;
        bombs = 0;
        extraLife = false;
    }

    // The stage image banks share slots 100..188; only the current stage's bank is kept loaded.
    private final void loadStageImages() throws Exception {
        // A bank is loaded only when its first slot is null, so calling again for the same stage
        // does nothing. The banks hold 16, 31 and 42 images and fill slots 100 to 115, 116 to 146
        // and 147 to 188. The other banks are dropped and System.gc is called before loading. Any
        // stage other than 1 to 3 loads nothing.
        int i = 0;
        if (stage == 1 && images[100] == null) {
            for (int slot = 116; slot < 189; slot++) {
                images[slot] = null;
            }
            System.gc();
            loadImages("/part1.dat", images, 100, 16);
            return;
        }
        if (stage == 2 && images[116] == null) {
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
        if (stage == 3 && images[147] == null) {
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
        int savedScreen = this.screenState;
        if (this.screenState != 0 && this.screenState != 1) {
            this.screenState = 15;
        }
        loadProgress = 0;
        if (this.screenState == 15) {
            repaint();
            serviceRepaints();
        }
        // stage is incremented before loading, so the image bank, frames and data all match the
        // new stage.
        stage++;
        System.gc();
        loadStageImages();
        System.gc();
        // Builds frames stage, stage + 3, up to stage + 15; for stage 2 these are 2, 5, 8, 11, 14
        // and 17.
        for (int i = 0; i < 6; i++) {
            buildFrame(stage + 3 * i);
        }
        loadStageData();
        if (this.screenState == 15) {
            loadProgress += 10;
            repaint();
            serviceRepaints();
        }
        // The player starts at (88, 157), horizontally centred on the 176 pixel screen.
        distance = 0;
        player.x = 88;
        player.y = 157;
        spawnIndex = 0;
        enemyCount = 0;
        loopIndex = 0;
        // Clears the first 48, 24, 40, 5 and 30 slots of the pools, matching the ranges the draw
        // loops walk.
        while (loopIndex < 48) {
            enemies[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 24) {
            bosses[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 40) {
            effects[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            drops[loopIndex].active = false;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 30) {
            enemyBullets[loopIndex].active = false;
            loopIndex++;
        }
        if (this.screenState == 15) {
            loadProgress += 10;
            repaint();
            serviceRepaints();
        }
        bossAlive = false;
        trailLength = 0;
        bossActive = false;
        warningShown = false;
        dashing = false;
        bossFight = false;
        midBossFight = false;
        shooting = false;
        invincible = false;
        bossMode = false;
        fadeOut = false;
        playerDead = false;
        bossEntering = false;
        bossLeaving = false;
        chargeFull = false;
        blinkTimer = 0;
        bossWarning = false;
        charge = 0;
        stageComplete = false;
        bossDying = false;
        bossDead = false;
        bossTimer = 0;
        bossHits = 0;
        paused = false;
        settingsOpen = false;
        bossOffsetX = 0;
        bossOffsetY = 0;
        // -100 keeps a key pressed during the previous stage from being read as the last key.
        lastKey = -100;
        this.stageTimer = 0;
        stageTick = 0;
        player.hit = false;
        if (this.screenState == 15) {
            // Progress jumps to 120 after the two steps of 10, marking the load as finished.
            loadProgress = 120;
            repaint();
            serviceRepaints();
        }
        this.screenState = savedScreen;
    }

    /**
     * Maps both 22 and -22 to -22, and both 21 and -21 to -21. Digit keys, # and * are returned as
     * their own codes, so keyPressed can tell the 2, 4, 6, 8 and 5 keys apart from the Canvas UP,
     * LEFT, RIGHT, DOWN and FIRE actions. Every other code uses the Canvas mapping.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode != 22 && keyCode != -22) {
            if (keyCode != 21 && keyCode != -21) {
                if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
                    return keyCode;
                }
                return super.getGameAction(keyCode);
            }
            return -21;
        }
        return -22;
    }

    /**
     * Handles one press in order: skipNextKey swallows it, inputLocked drops it, a purchase prompt
     * may act on it, and then screenState decides. Any exception from a handler is caught and
     * ignored, leaving state as far as it got.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (skipNextKey) {
            skipNextKey = false;
            return;
        }
        if (inputLocked) {
            return;
        }
        // This block does not return, so the same press also reaches the screen switch below.
        if (purchasePrompt) {
            if ((gameAction == -22 || gameAction == 53) && isPaid()) {
                confirmPurchase();
            }
            if (gameAction == -22 || gameAction == -21) {
                purchasePrompt = false;
            }
        }
        try {
            switch (screenState) {
                case 0:
                case 1:
                    return;
                case 2:
                    if (!instructionsOpen && !aboutOpen && !this.settingsOpen) {
                        // The first press on the menu only sets introSkipped; later presses go to
                        // the menu handler.
                        if (!introSkipped) {
                            introSkipped = true;
                            return;
                        }
                        handleMenuKey(gameAction);
                        return;
                    }
                    if (aboutOpen) {
                        handleAboutKey(gameAction);
                        return;
                    }
                    if (instructionsOpen) {
                        handleInstructionsKey(gameAction);
                        return;
                    }
                    if (this.settingsOpen) {
                        handleSettingsKey(gameAction);
                        return;
                    }
                    break;
                case 3:
                    if (paused) {
                        if (!instructionsOpen && !aboutOpen && !this.settingsOpen) {
                            // When the player is dead, the pause screen uses the main menu handler
                            // instead of the pause handler.
                            if (playerDead) {
                                handleMenuKey(gameAction);
                                return;
                            }
                            handlePauseKey(gameAction);
                            return;
                        }
                        if (aboutOpen) {
                            handleAboutKey(gameAction);
                            return;
                        }
                        if (instructionsOpen) {
                            handleInstructionsKey(gameAction);
                            return;
                        }
                        if (this.settingsOpen) {
                            handleSettingsKey(gameAction);
                            return;
                        }
                        break;
                    }
                    lastKey = gameAction;
                    switch (gameAction) {
                        // -22 first counts the press, then resolves a pending continue. If
                        // isPaid() holds, the player is revived with full hp where they fell;
                        // otherwise the run ends and loading begins.
                        case -22:
                            continueCount++;
                            if (continuePending) {
                                if (isPaid()) {
                                    continueCount = 1;
                                    continuePending = false;
                                    player.active = true;
                                    player.type = 0;
                                    player.hp = 19;
                                    player.exploding = false;
                                    playerDead = false;
                                    repaint();
                                    serviceRepaints();
                                    break;
                                }
                                if (continuePending) {
                                    playerDead = true;
                                    continuePending = false;
                                    continueCount = 1;
                                }
                                paused = false;
                                loadProgress = 0;
                                screenState = 15;
                                repaint();
                                serviceRepaints();
                                beginLoading();
                            }
                            break;
                        case -21:
                            // -21 declines a pending continue, marking the player dead before the
                            // checks below.
                            if (continuePending) {
                                playerDead = true;
                                continuePending = false;
                                continueCount = 1;
                            }
                            // After a stage clear with clearState 2, this starts loading.
                            // Otherwise it pauses with music stopped, putting the cursor on 1 when
                            // the player is dead and 0 when alive.
                            if (stageComplete && clearState == 2) {
                                paused = false;
                                loadProgress = 0;
                                screenState = 15;
                                repaint();
                                serviceRepaints();
                                beginLoading();
                                break;
                            }
                            stopMusic();
                            paused = true;
                            openPauseMenu();
                            if (playerDead) {
                                pauseCursor = 1;
                                break;
                            }
                            pauseCursor = 0;
                            break;
                        // The Canvas action and the matching digit code set the same flag; for
                        // example, UP (1) and the 2 key (50) both set upPressed.
                        case 1:
                        case 50:
                            upPressed = true;
                            break;
                        case 2:
                        case 52:
                            leftPressed = true;
                            break;
                        case 5:
                        case 54:
                            rightPressed = true;
                            break;
                        case 6:
                        case 56:
                            downPressed = true;
                            break;
                        case 8:
                        case 53:
                            firePressed = true;
                            break;
                        case 49:
                            key1Pressed = true;
                            break;
                        case 51:
                            key3Pressed = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 4:
                    if (paused) {
                        if (!instructionsOpen && !aboutOpen && !this.settingsOpen) {
                            handlePauseKey(gameAction);
                            return;
                        }
                        if (aboutOpen) {
                            handleAboutKey(gameAction);
                            return;
                        }
                        if (instructionsOpen) {
                            handleInstructionsKey(gameAction);
                            return;
                        }
                        if (this.settingsOpen) {
                            handleSettingsKey(gameAction);
                            return;
                        }
                        break;
                    }
                    // In state 4, -22 stops the music only while enemyCount is nonzero. Every
                    // press is recorded in lastKey and sets anyKeyPressed.
                    if (gameAction == -22 && enemyCount != 0) {
                        stopMusic();
                    }
                    lastKey = gameAction;
                    anyKeyPressed = true;
                    return;
                case 6:
                    handleDifficultyKey(gameAction);
                    return;
                case 7:
                    handleHelpListKey(gameAction);
                    return;
                case 8:
                    // Only -21 or FIRE leaves this screen, returning to previousScreen.
                    if (gameAction != -21 && gameAction != 8) {
                        break;
                    }
                    screenState = previousScreen;
                    return;
                case 16:
                    // If confirmDownload succeeds, this waits 2000 ms and then hands a fixed
                    // address to the MIDlet's platformRequest before returning to state 4. A -21
                    // press returns to state 4 without doing so.
                    if (gameAction == 53 || gameAction == -22) {
                        int choice = 0;
                        if (!confirmDownload()) {
                            return;
                        }
                        delay(2000);
                        midlet.platformRequest("http://203.0.113.10/bfc/wappushgame/1/game/xscq/mlgj_E398.jad");
                        screenState = 4;
                        repaint();
                        serviceRepaints();
                    }
                    if (gameAction == -21) {
                        screenState = 4;
                        repaint();
                        serviceRepaints();
                        return;
                    }
                    break;
                case 2000:
                    // Any key leaves the start state 2000 for state 0.
                    screenState = 0;
                    repaint();
                    serviceRepaints();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {}
    }
}
