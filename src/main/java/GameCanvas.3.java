/*
 * Runs the per-frame combat rules of a vertical shooter. It fires the player's shots from a pool,
 * moves them, and resolves hits among shots, enemies, enemy bullets and the player. It also
 * handles kills, scoring, boss-clear cleanup, item drops, pickups and the use of stocked items.
 * All state lives in public instance fields, and some of them also serve as shared cursors:
 * enemyIndex, dropIndex, pathStep and cannonIndex. Helpers such as isArmoredEnemy,
 * killCurrentEnemy, spawnDrops, bounceDrop and placeBullet read the cursor rather than take an
 * argument, so a caller must set it before each call. The loops treat enemies as 48 player shots,
 * enemies2 as 24 enemies, bullets as 40 enemy bullets, drops as 5 pickups and items as 5 stock
 * slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static boolean unlock;
    public final int[] thresholds = {
        671, 710, 800
    };
    public boolean menuPending = false;
    public boolean gameOver = false;
    public boolean fireReleased = false;
    /**
     * spawnBullets refuses to fire while this equals 2; other values, including the default, let
     * firing proceed.
     */
    public int spawnMode = 2000;
    public int animFrame = 0;
    /**
     * Stock of item codes 3 to 5, with 0 marking an empty slot; collectDrops fills the first empty
     * slot and clearDeadItems shifts later entries left, so filled slots stay packed at the front.
     */
    public int[] items;
    public int level;
    /**
     * Fire cooldown: spawnBullets only fires when this is above 2, and resets it to 0 when it
     * fires.
     */
    public int shakeOffset = 0;
    public boolean boostActive = false;
    /**
     * Number of filled slots in items; clearDeadItems and collectDrops keep it in step with the
     * array.
     */
    public int gold = 0;
    public int explosionTimer;
    /**
     * Reach of the column attacks: set to 0 when item 3 is used, then scaled by 4 or 8 pixels in
     * checkHitsFromBelow and checkTopHits.
     */
    public int chainLength = 0;
    public boolean explosionActive = false;
    public int stage = 0;
    public boolean overlayShown = false;
    public boolean bossAlive = false;
    public int frame;
    public boolean started = false;
    public boolean barrageActive = false;
    public int loadProgress2;
    /**
     * Holds the slot index of each shot placed in the current volley, indexed by pathStep;
     * placeBullet reads the current entry.
     */
    public int[] enemyPath;
    public int[] pathLengths;
    public int cannonIndex;
    public int levelRow = 0;
    public int bulletIndex;
    public int enemyIndex;
    public int dropIndex;
    public int slotIndex3;
    public int cameraX;
    /**
     * Selected stock slot, in the range 0 to gold-1 while any item is held.
     */
    public int pendingSlot = 0;
    public int phaseCode = 0;
    /**
     * Input throttle: a stocked item can only be used when this is above 4, and using one resets
     * it to 0.
     */
    public int inputTimer;

    public boolean running = false;
    public boolean attacking = false;
    /**
     * Set by item 5: it widens the player's collision box to a fixed half-size of 17, makes bullet
     * contact harmless, and turns off the boss's extending attack.
     */
    public boolean closeRange = false;
    public Sprite player = null;
    public Sprite[] enemies2 = null;
    public Sprite[] enemies = null;
    public Sprite[] bullets = null;
    public Sprite[] drops = null;

    public int attackFrame;

    public boolean bossMode = false;

    public int flashTimer = 0;
    /**
     * Set by hurtPlayer; while true the player takes no damage from bullets, enemy contact or the
     * boss attack.
     */
    public boolean fadeOut = false;
    public int attackStage;
    public int hitsCount;
    public boolean bossAlert = false;
    public boolean bossPhaseB = false;
    public int bossIndex;
    public int baseX;
    public int baseY;
    public boolean bossMode2 = false;
    public boolean introShown = false;

    /**
     * Scratch damage value: each hit check stores its damage here before subtracting it from an
     * enemy's hp.
     */
    public int damageDealt;
    public int pathStep;
    public int bombs;

    /**
     * settings[2] nonzero multiplies kill scores by 5/2 and adds 1 to the damage taken from
     * bullets.
     */
    public byte[] settings = new byte[4];

    public short patternId;

    private static Player music;
    public boolean dataLoaded = false;

    public static final String[] dialogTexts;
    public long frameDelay = 9L;
    public int spawnCount;
    public int animFrame2;
    private byte statusCode = 0;

    public boolean exitFlag;

    private static int loadProgress;


    /**
     * Uses the stocked item at pendingSlot. Code 3 starts an explosion with chainLength 0, code 4
     * shows the overlay from stage 0, and code 5 turns on closeRange. When the effect is refused,
     * the early return keeps the item in stock and leaves inputTimer unchanged.
     */
    private final void clearDeadItems() throws Exception { //アイテム
        if (gold != 0 && inputTimer > 4) {
            if (items[pendingSlot] == 3) {
                if (barrageActive || explosionActive || bossMode2 || overlayShown) return;
                chainLength = 0;
                explosionActive = true;
            } else if (items[pendingSlot] == 4) {
                if (barrageActive || explosionActive || bossMode2 || overlayShown) return;
                stage = 0;
                overlayShown = true;
            } else if (items[pendingSlot] == 5) {
                if (closeRange) return;
                closeRange = true;
                explosionTimer = 0;
            }

            // The used slot is removed by shifting later items left. For example, with items
            // {3,4,5,0,0}, gold 3 and pendingSlot 0, the result is {4,5,0,0,0} with gold 2.
            if (gold != (pendingSlot + 1)) {
                for (cameraX = pendingSlot; cameraX < gold - 1; cameraX++)
                    items[cameraX] = items[cameraX + 1];
                // The loop exits with cameraX at gold-1, so this clears the now-duplicated last
                // filled slot.
                items[cameraX] = 0;
                gold--;
            } else {
                items[pendingSlot] = 0;
                gold--;
            }

            // Pulls the cursor back when it points one past the last item. For example, with gold
            // 2, using slot 1 leaves gold 1 and moves pendingSlot to 0.
            if (pendingSlot == gold && pendingSlot != 0) pendingSlot--;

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
        if (explosionActive || boostActive || barrageActive || overlayShown ||
                player.dead || shakeOffset <= 2) return;

        for (enemyPath[0] = 0; enemyPath[0] < 48; enemyPath[0]++) {
            if (!enemies[enemyPath[0]].active) {
                if (spawnMode == 2) return;
                // Firing restarts the cooldown, and pathStep counts shots placed so far in this
                // volley.
                shakeOffset = pathStep = 0;
                enemyPath[pathStep] = enemyPath[0] + 1;
                while (pathLengths[pathStep] < 48) {
                    if (!enemies[enemyPath[pathStep]].active) {
                        if (player.type % 3 == 0) placeBullet(2, 2, 3);
                        else if (player.type % 3 == 1) placeBullet(4, 4, 4);
                        else if (player.type % 3 == 2) placeBullet(6, 6, 5);
                        // The next search starts one slot past the one just filled, so each shot
                        // in the volley takes a different slot.
                        enemyPath[(pathStep + 1)] = enemyPath[pathStep] + 1;
                        pathStep++;
                        // Returns as soon as the volley size is reached, so placeBullet never
                        // reads a formation row beyond the table for this type.
                        if (player.type / 3 == 0 && pathStep == 1) return;
                        else if (player.type / 3 == 1 && pathStep == 3) return;
                        else if (player.type / 3 == 2 && pathStep == 5) return;
                    }
                    enemyPath[pathStep]++;
                }
            }
        }
    }

    /**
     * Configures the shot slot at enemyPath[pathStep] with the given half-size and damage. It then
     * positions the shot from row pathStep of the formation table chosen by player.type/3,
     * measured from 13 pixels above the player, and sets its velocity from the same row. For
     * example, row 1 of pattern2 spawns the shot at (posX-6, posY-11) moving (-1,-14). order
     * records the shot's place within the volley.
     */
    private final void placeBullet(int halfWidth, int halfHeight, int damage) throws Exception {
        // 各行: 自機からのX・Yずれ、X・Y移動量
        int[][] pattern1 = {{0, 0, 0, -14}};
        int[][] pattern2 = {{0, 0, 0, -14}, {-6, 2, -1, -14}, {6, 2, 1, -14}};
        int[][] pattern3 = {
                {0, 0, 0, -14},
                {-6, 0, -1, -14},
                {6, 0, 1, -14},
                {-12, 0, -3, -14},
                {12, 0, 3, -14}
        };
        enemies[enemyPath[pathStep]].type = (player.type % 3);
        enemies[enemyPath[pathStep]].order = pathStep;
        enemies[enemyPath[pathStep]].halfWidth = halfWidth;
        enemies[enemyPath[pathStep]].halfHeight = halfHeight;
        enemies[enemyPath[pathStep]].damage = damage;
        if (player.type / 3 == 0) {
            enemies[enemyPath[pathStep]].spawn(player.posX + pattern1[pathStep][0], player.posY - 13 + pattern1[pathStep][1]);
            enemies[enemyPath[pathStep]].dx = pattern1[pathStep][2];
            enemies[enemyPath[pathStep]].dy = pattern1[pathStep][3];
        } else if (player.type / 3 == 1) {
            enemies[enemyPath[pathStep]].spawn(player.posX + pattern2[pathStep][0], player.posY - 13 + pattern2[pathStep][1]);
            enemies[enemyPath[pathStep]].dx = pattern2[pathStep][2];
            enemies[enemyPath[pathStep]].dy = pattern2[pathStep][3];
        } else if (player.type / 3 == 2) {
            enemies[enemyPath[pathStep]].spawn(player.posX + pattern3[pathStep][0], player.posY - 13 + pattern3[pathStep][1]);
            enemies[enemyPath[pathStep]].dx = pattern3[pathStep][2];
            enemies[enemyPath[pathStep]].dy = pattern3[pathStep][3];
        }
    }


    private final void moveBullets() throws Exception { //自機攻撃 移動
        // loadProgress2 serves here only as the loop index over the 48 shot slots.
        for (loadProgress2 = 0; loadProgress2 < 48; loadProgress2++) {
            if (enemies[loadProgress2].active) {
                // Bounds are checked before moving, so a shot is retired on the frame after it
                // leaves the 2 to 178 by 2 to 228 area, not on the frame it crosses the edge.
                if (enemies[loadProgress2].posY < 2 || enemies[loadProgress2].posX < 2 || enemies[loadProgress2].posX > 178 || enemies[loadProgress2].posY > 228) {
                    enemies[loadProgress2].active = false;
                } else {
                    enemies[loadProgress2].posX += enemies[loadProgress2].dx;
                    enemies[loadProgress2].posY += enemies[loadProgress2].dy;
                }
            }
        }
    }

    private final void animateEnemies() throws Exception {  //敵アニメ
        for (cannonIndex = 0; cannonIndex < 24; cannonIndex++) {
            if (enemies2[cannonIndex].active && !enemies2[cannonIndex].dead) {
                // Animation cycles through 16 steps; animateHero is then called once for each
                // living enemy while cannonIndex names that enemy.
                enemies2[cannonIndex].animStep = (enemies2[cannonIndex].animStep + 1) % 16;
                animateHero();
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
    private final void checkEnemyContacts() throws Exception { //自機上方の縦長範囲にいる敵と弾への攻撃判定
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies2[enemyIndex].active && !enemies2[enemyIndex].dead && player.active && !isArmoredEnemy()) {
                if (absDiff(player.posX, enemies2[enemyIndex].posX) <= 15 + enemies2[enemyIndex].halfWidth && absDiff(player.posY - 65, enemies2[enemyIndex].posY) <= 65 + enemies2[enemyIndex].halfHeight) {
                    enemies2[enemyIndex].hp -= damageDealt;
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
                        enemies2[enemyIndex].hp -= damageDealt;
                        bullets[enemyIndex].active = false;
                    } else {
                        enemies2[enemyIndex].hp -= damageDealt;
                        bullets[enemyIndex].dead = true;
                    }
                }
            }
        }
    }

    /**
     * Tests the boss's extending attack against the player. Its tip sits 15+frame*6 pixels below
     * the boss at enemies2[bossIndex]; for example, frame 10 puts it 75 pixels down. The hit
     * margin widens with the frame: +6, then +8, then +10 with +11 vertically, then +12. A hit
     * costs 4 hp, and hurtPlayer then sets fadeOut, which skips this check on later frames.
     */
    private final void attackEnemy() throws Exception { //敵の伸びる攻撃と自機の当たり判定
        if (closeRange || fadeOut) return;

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
                if (absDiff(player.posX, enemies2[bossIndex].posX) <= player.halfWidth + 6 && absDiff(player.posY, enemies2[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 6) {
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
                if (absDiff(player.posX, enemies2[bossIndex].posX) <= player.halfWidth + 8 && absDiff(player.posY, enemies2[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 8) {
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
                if (absDiff(player.posX, enemies2[bossIndex].posX) <= player.halfWidth + 10 && absDiff(player.posY, enemies2[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 11) {
                    player.hp -= 4;
                    hurtPlayer();
                }
                return;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                if (absDiff(player.posX, enemies2[bossIndex].posX) <= player.halfWidth + 12 && absDiff(player.posY, enemies2[bossIndex].posY + 15 + attackFrame * 6) <= player.halfHeight + 12) {
                    player.hp -= 4;
                    hurtPlayer();
                }
                return;

        }
    }


    /**
     * Column attack that grows with chainLength. The box is centred at posY-8-4*chainLength with
     * half-height 4*chainLength, so it reaches from posY-8 up to posY-8-8*chainLength. For
     * example, chainLength 5 covers posY-48 to posY-8, widened by each target's half-height. Every
     * enemy in range takes 2 damage, and every bullet in range is cleared.
     */
    private final void checkHitsFromBelow() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies2[enemyIndex].active && !enemies2[enemyIndex].dead && player.active && !isArmoredEnemy()) {
                if (absDiff(player.posX, enemies2[enemyIndex].posX) <= 14 + enemies2[enemyIndex].halfWidth && absDiff(player.posY - 8 - chainLength * 4, enemies2[enemyIndex].posY) <= chainLength * 4 + enemies2[enemyIndex].halfHeight) {
                    damageDealt = 2;
                    enemies2[enemyIndex].hp -= damageDealt;
                    killCurrentEnemy();
                }
            }
        }

        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if (bullets[enemyIndex].active && player.active) {
                if (absDiff(player.posX, bullets[enemyIndex].posX) <= 14 + bullets[enemyIndex].halfWidth && absDiff(player.posY - 8 - chainLength * 4, bullets[enemyIndex].posY) <= chainLength * 4 + bullets[enemyIndex].halfHeight) {
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else bullets[enemyIndex].dead = true;
                }
            }
        }
    }

    /**
     * Hits everything within 14 pixels (plus half-width) of baseX whose posY is above the line
     * baseY+halfHeight-8*chainLength. The line climbs as chainLength grows: with baseY 200,
     * chainLength 10 and half-height 8, targets need posY below 128. Enemies take 2 damage each.
     */
    private final void checkTopHits() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies2[enemyIndex].active && !enemies2[enemyIndex].dead && player.active && !isArmoredEnemy()) {
                if (absDiff(baseX, enemies2[enemyIndex].posX) <= 14 + enemies2[enemyIndex].halfWidth && (enemies2[enemyIndex].posY) < (baseY + enemies2[enemyIndex].halfHeight) - 8 * chainLength) {
                    damageDealt = 2;
                    enemies2[enemyIndex].hp -= damageDealt;
                    killCurrentEnemy();
                }
            }
        }


        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if ((bullets[enemyIndex].active) && (player.active)) {
                if (absDiff(baseX, bullets[enemyIndex].posX) <= 14 + bullets[enemyIndex].halfWidth && (bullets[enemyIndex].posY) < (baseY + bullets[enemyIndex].halfHeight) - 8 * chainLength) {
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else bullets[enemyIndex].dead = true;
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
            if (enemies2[enemyIndex].active && !enemies2[enemyIndex].dead && player.active && !isArmoredEnemy()) {
                damageDealt = 1;
                enemies2[enemyIndex].hp -= damageDealt;
                killCurrentEnemy();
            }
        }

        for (enemyIndex = 0; enemyIndex < 40; enemyIndex++) {
            if (bullets[enemyIndex].active) {
                if (player.active && (absDiff(player.posX, bullets[enemyIndex].posX) < 7 + bullets[enemyIndex].halfWidth || absDiff(player.posY, bullets[enemyIndex].posY) < 7 + bullets[enemyIndex].halfHeight || (absDiff((absDiff(player.posX, bullets[enemyIndex].posX)), (absDiff(player.posY, bullets[enemyIndex].posY))) < (bullets[enemyIndex].halfWidth + bullets[enemyIndex].halfHeight) / 2 + 5))) {
                    if (bullets[enemyIndex].type != 4 && bullets[enemyIndex].type != 5 && bullets[enemyIndex].type != 7 && bullets[enemyIndex].type != 10) {
                        bullets[enemyIndex].active = false;
                    } else bullets[enemyIndex].dead = true;
                }
            }
        }
    }

    private final void clearFinishedDeaths() throws Exception {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            // Enemies flagged dead stay active while their counter runs, and are only reset once
            // it passes 12.
            if (enemies2[enemyIndex].active && enemies2[enemyIndex].dead && enemies2[enemyIndex].counter > 12) {
                enemies2[enemyIndex].reset();
            }
        }
    }

    /**
     * Each active shot takes on the first overlapping enemy only. The shot is spent, the enemy
     * loses the shot's damage, and the break moves on to the next shot.
     */
    private final void checkBulletHits() throws Exception {
        for (bulletIndex = 0; bulletIndex < 48; bulletIndex++) {
            if (enemies[bulletIndex].active) {
                for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
                    if (enemies2[enemyIndex].active && !enemies2[enemyIndex].dead && player.active && !isArmoredEnemy()) {
                        if (absDiff(enemies[bulletIndex].posX, enemies2[enemyIndex].posX) <= enemies[bulletIndex].halfWidth + enemies2[enemyIndex].halfWidth && absDiff(enemies[bulletIndex].posY, enemies2[enemyIndex].posY) <= enemies[bulletIndex].halfHeight + enemies2[enemyIndex].halfHeight) {
                            enemies[bulletIndex].active = false;
                            damageDealt = enemies[bulletIndex].damage;
                            enemies2[enemyIndex].hp -= damageDealt;
                            killCurrentEnemy();
                            if (!enemies2[enemyIndex].dead) {
                                enemies2[enemyIndex].knocked = true;
                                enemies2[enemyIndex].knockTimer = 0;
                                // Knockback points from the enemy toward the shot, taking the full
                                // x offset and half the y offset. For example, a shot at (100,150)
                                // and an enemy at (96,160) give knockX 4 and knockY -5. Kinds 15
                                // and 18 take the full y offset.
                                enemies2[enemyIndex].knockX = (enemies[bulletIndex].posX - enemies2[enemyIndex].posX);
                                enemies2[enemyIndex].knockY = ((enemies[bulletIndex].posY - enemies2[enemyIndex].posY) / 2);
                                if (enemies2[enemyIndex].kind == 15 || enemies2[enemyIndex].kind == 18) {
                                    enemies2[enemyIndex].knockY = (enemies[bulletIndex].posY - enemies2[enemyIndex].posY);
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
        if (enemies2[enemyIndex].kind == 16 || enemies2[enemyIndex].kind == 17 || enemies2[enemyIndex].kind == 19) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the enemy at enemyIndex after damage has been applied, and acts only when its hp is
     * 0 or below. Nothing happens once the player is dead, so no score is added after death.
     */
    private final void killCurrentEnemy() throws Exception {
        if (player.dead) return;

        if (enemies2[enemyIndex].hp <= 0) {
            hitsCount++;
            if (player.active) {
                if (settings[2] == 0) {
                    player.score += enemies2[enemyIndex].score;
                } else {
                    // Integer arithmetic: a score of 30 gives 75, and a score of 15 gives 37
                    // because the fraction is dropped.
                    player.score += enemies2[enemyIndex].score * 5 / 2;
                }
            }
            enemies2[enemyIndex].dead = true;

            // ボス撃破時は残りの敵と弾をまとめて消す
            if (enemies2[enemyIndex].boss && enemies2[enemyIndex].kind != 28) {
                for (int i = 0; i < 24; i++) {
                    if (enemies2[i].active && !enemies2[i].dead) {
                        hitsCount++;
                        enemies2[i].dead = true;
                    }
                }
                for (int i = 0; i < 40; i++) {
                    if (bullets[i].active) bullets[i].active = false;
                }

                if (enemies2[enemyIndex].kind == 5) {
                    bossAlert = false;
                    bossAlive = false;
                    levelRow = 80;
                    phaseCode = 875;
                } else if (enemies2[enemyIndex].kind == 15) {
                    bossAlert = false;
                    levelRow = 79;
                    phaseCode = 1001;
                } else if (enemies2[enemyIndex].kind == 6 || enemies2[enemyIndex].kind == 18 || enemies2[enemyIndex].kind == 27) {
                    bossPhaseB = false;
                    bossMode = true;
                } else if (enemies2[enemyIndex].kind == 26) {
                    bossAlert = false;
                    levelRow = 78;
                    phaseCode = 1100;
                }
            }

            if (enemies2[enemyIndex].item > 0) {
                spawnDrops();
            }

            // The linked bullet is removed only when its own linkIndex points back to this enemy,
            // so a bullet slot since reused by another enemy is left alone.
            if (enemies2[enemyIndex].kind == 1 && bullets[enemies2[enemyIndex].linkIndex].linkIndex == enemyIndex) bullets[enemies2[enemyIndex].linkIndex].active = false;
        }
    }

    /**
     * Spawns pickups at the enemy at enemyIndex, into free slots of the 5-slot pool. Item codes 1
     * to 5 give one drop of that item. Codes 6 to 11 give a pair, and codes 12 and above give
     * three. If too few slots are free, fewer drops appear.
     */
    private final void spawnDrops() throws Exception { //アイテムドロップ
        if (enemies2[enemyIndex].item < 6) {
            for (dropIndex = 0; dropIndex < 5; dropIndex++) {
                if (!drops[dropIndex].active) {
                    drops[dropIndex].spawn(enemies2[enemyIndex].posX, enemies2[enemyIndex].posY);
                    drops[dropIndex].item = enemies2[enemyIndex].item;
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
        } else if (enemies2[enemyIndex].item < 12) {
            spawnCount = 0;
            for (dropIndex = 0; dropIndex < 5; dropIndex++) {
                if (!drops[dropIndex].active) {
                    drops[dropIndex].spawn(enemies2[enemyIndex].posX, enemies2[enemyIndex].posY);
                    drops[dropIndex].dx = (spawnCount == 0 ? 3 : -3);
                    drops[dropIndex].dy = 2;
                    switch (enemies2[enemyIndex].item) {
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
                    drops[dropIndex].spawn(enemies2[enemyIndex].posX, enemies2[enemyIndex].posY);
                    drops[dropIndex].dx = (spawnCount == 0 ? -3 : 3);
                    drops[dropIndex].dy = (spawnCount == 1 ? -2 : 2);
                    switch (enemies2[enemyIndex].item) {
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
                if (drops[dropIndex].counter >= 7) {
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
            if (drops[dropIndex].counter < 2) drops[dropIndex].dx = 3;
            else {
                drops[dropIndex].dx = 0 - drops[dropIndex].dx;
                drops[dropIndex].counter++;
            }
        }

        if (drops[dropIndex].posX >= 176) {
            if (drops[dropIndex].counter < 2) drops[dropIndex].dx = -3;
            else {
                drops[dropIndex].dx = 0 - drops[dropIndex].dx;
                drops[dropIndex].counter++;
            }
        }

        if (drops[dropIndex].posY <= 0) {
            if (drops[dropIndex].counter < 2) drops[dropIndex].dy = 2;
            else {
                drops[dropIndex].dy = 0 - drops[dropIndex].dy;
                drops[dropIndex].counter++;
            }
        }

        if (drops[dropIndex].posY >= 208) {
            drops[dropIndex].dy = 0 - drops[dropIndex].dy;
            drops[dropIndex].counter++;
        }
    }

    /**
     * Checks enemy bullets against the player first, then enemy bodies. With closeRange on, a
     * fixed half-size of 17 replaces the player's box and contact clears bullets or damages
     * enemies without hurting the player. Otherwise bullets cost their damage, and enemy bodies
     * cost their damage while taking player.damage. Both are skipped while fadeOut is set.
     */
    private final void checkPlayerCollisions() throws Exception { //被弾判定2
        for (bulletIndex = 0; bulletIndex < 40; bulletIndex++) {
            if (bullets[bulletIndex].active && player.active) {
                if (closeRange) {
                    if (absDiff(bullets[bulletIndex].posX, player.posX) <= bullets[bulletIndex].halfWidth + 17 && absDiff(bullets[bulletIndex].posY, player.posY) <= bullets[bulletIndex].halfHeight + 17) {
                        if (bullets[bulletIndex].type != 4 && bullets[bulletIndex].type != 5 && bullets[bulletIndex].type != 7 && bullets[bulletIndex].type != 10) {
                            bullets[bulletIndex].active = false;
                        } else {
                            bullets[bulletIndex].dead = true;
                        }
                    }
                } else if (absDiff(bullets[bulletIndex].posX, player.posX) <= bullets[bulletIndex].halfWidth + player.halfWidth && absDiff(bullets[bulletIndex].posY, player.posY) <= bullets[bulletIndex].halfHeight + player.halfHeight) {
                    if (bullets[bulletIndex].type != 4	&& bullets[bulletIndex].type != 5	&& bullets[bulletIndex].type != 7 && bullets[bulletIndex].type != 10) {
                        bullets[bulletIndex].active = false;
                    } else bullets[bulletIndex].dead = true;
                    if (!fadeOut) {
                        if (settings[2] == 0) {
                            player.hp -= bullets[bulletIndex].damage;
                        } else {
                            player.hp -= bullets[bulletIndex].damage + 1;
                        }
                        hurtPlayer();
                        if (!player.dead) {
                            player.knocked = true;
                            player.knockTimer = 0;
                            // Knockback is half the offset from the player to the bullet.
                            player.knockX = ((bullets[bulletIndex].posX - player.posX) / 2);
                            player.knockY = ((bullets[bulletIndex].posY - player.posY) / 2);
                        }
                    }
                }
            }
        }

        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            // Body contact applies only to kinds for which isPassableType returns true and that
            // are not armoured.
            if (enemies2[enemyIndex].active && player.active && !isArmoredEnemy() && isPassableType(enemies2[enemyIndex].kind)) {
                if (closeRange) {
                    if (absDiff(enemies2[enemyIndex].posX, player.posX) <= enemies2[enemyIndex].halfWidth + 17 && absDiff(enemies2[enemyIndex].posY, player.posY) <= enemies2[enemyIndex].halfHeight + 17) {
                        if (!enemies2[enemyIndex].dead) {
                            damageDealt = player.damage;
                            enemies2[enemyIndex].hp -= damageDealt;
                            killCurrentEnemy();
                        }
                    }
                } else if (absDiff(enemies2[enemyIndex].posX, player.posX) <= enemies2[enemyIndex].halfWidth + player.halfWidth && absDiff(enemies2[enemyIndex].posY, player.posY) <= enemies2[enemyIndex].halfHeight + player.halfHeight) {
                    if (!enemies2[enemyIndex].dead) {
                        damageDealt = player.damage;
                        enemies2[enemyIndex].hp -= damageDealt;
                        killCurrentEnemy();
                        if (!fadeOut) {
                            player.hp -= enemies2[enemyIndex].damage;
                            hurtPlayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the post-hit state by setting fadeOut and restarting flashTimer. Death occurs only
     * when hp goes below 0, so exactly 0 survives. The early return on a dead player ensures the
     * high-score insert and saveSlot(1) run once.
     */
    private final void hurtPlayer() throws Exception {
        if (player.dead) return;
        flashTimer = 0;
        fadeOut = true;
        if (player.hp < 0) {
            player.counter = 0;
            player.dead = true;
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
                            player.glow = true;
                            player.animStep = 0;
                            player.type++;
                            // Reaching type 3 or 6, the start of a wider volley tier, also sets
                            // attacking.
                            if (player.type % 3 == 0) attacking = true;
                        } else if (drops[dropIndex].item == 2) {  //回復
                            player.score += 100;
                            player.glow = true;
                            player.animStep = 0;
                            // Healing adds 8 but caps at 19: hp 10 becomes 18, while any hp of 11
                            // or more becomes 19.
                            if (player.hp >= 11) player.hp = 19;
                            else player.hp += 8;
                        } else if ((drops[dropIndex].item >= 3) && (drops[dropIndex].item <= 5)) { //入手
                            player.score += 200;
                            // A stock item goes into the first empty slot, and the return ends the
                            // scan for this frame. With all 5 slots full, the item is lost but the
                            // 200 points are still given.
                            for (slotIndex3 = 0; slotIndex3 < 5; slotIndex3++) {
                                if (items[slotIndex3] == 0) {
                                    gold++;
                                    items[slotIndex3] = drops[dropIndex].item;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
