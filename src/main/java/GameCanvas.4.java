/*
 * Spawns and moves projectiles from a fixed pool of 40 Sprite slots in bullets. spawnPattern finds
 * the first dead slot and lays out one to six bullets around the cannon sprite
 * enemies2[cannonIndex] according to a pattern. It then stamps size, speed and type onto them
 * according to a variant. The chosen slot indices travel through the shared pathLengths array and
 * the counters activeCount and slotIndex rather than through parameters. The aiming helpers reduce
 * the offset to the player to a small set of direction vectors, and the homing ones rotate a
 * bullet's heading by at most one step per call. updateSprites runs once per tick over all 40
 * slots, applying per-type homing, collisions and animation before it moves each bullet or retires
 * it off screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds the bullet pool together with scratch fields shared by the spawning and steering helpers.
 * Slot indices and aim signs pass between those helpers through fields, so a helper call changes
 * state that its caller then reads.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public int mode;
    public int stage = 0;
    public boolean bossAlive = false;
    public int chapter, frame;
    public boolean gameOver2 = false;
    /**
     * Patterns 4 and 18 and variant 15 touch entries up to index 5, so the array needs at least
     * six entries.
     */
    public int[] pathLengths; // slot indices into bullets used while spawning
    /**
     * cannonIndex selects the enemies2 entry that spawnPattern fires from, and every pattern
     * positions and aims relative to that sprite.
     */
    public int spriteIndex, cannonIndex,
            cameraX;
    public boolean running = false;
    public Sprite player = null;
    public Sprite[] enemies2 = null;
    public Sprite[] enemies = null;
    public Sprite[] bullets = null;
    public boolean fadeOut = false;
    /**
     * activeCount counts the bullets a pattern has set up and is also the pathLengths index that
     * setVelocityFromOffset and setVelocityByIndex write to. slotIndex is the cursor
     * setCurrentHitbox reads. dirX and dirY keep the sign, +1 or -1, of the last aim offset.
     */
    public int activeCount, slotIndex, dirX, dirY, attackStage, baseX;
    public boolean boosted;
    public int bombs;
    public short keyState;
    /**
     * Cursor into offsets for pattern 17. spawnPattern wraps it from 9 back to 0 after each shot.
     */
    public int bossTick;
    /**
     * Horizontal spawn offsets for pattern 17, read in order, so successive shots fall from
     * scattered x positions: the first three land at x-27, x+12 and x+35.
     */
    public final short[] offsets =
            {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    private static boolean paused;
    private static Player music;
    private int lastIndex = -1;
    public Image[] images = new Image[15];
    private static int tickCount;

    /**
     * Spawns at most one burst per call. The outer loop stops at the first dead slot and the
     * method returns once that slot is configured, so nothing is spawned when all 40 slots are
     * alive. pattern decides positions and directions, and variant decides hitbox, speed and type.
     * The two are independent except where variants 6 and 27 also check pattern.
     */
    private final void spawnPattern(int variant, short pattern) throws Exception
    {
        // The loop counter lives in pathLengths[0], so the helpers, which read slot indices from
        // that array, see the chosen slot without needing a parameter.
        for (pathLengths[0] = 0; pathLengths[0] < 40; pathLengths[0]++)
        {
            if (!bullets[pathLengths[0]].alive)
            {
                switch (pattern)
                {
                    // Pattern 1 drops one bullet straight down, spawned lower under the cannon for
                    // variant 1.
                    case 1:
                        if (variant == 1)
                        {
                            bullets[pathLengths[0]].setPosition(
                                    enemies2[cannonIndex].x,
                                    enemies2[cannonIndex].y + 15);
                        } else
                        {
                            bullets[pathLengths[0]].setPosition(
                                    enemies2[cannonIndex].x,
                                    enemies2[cannonIndex].y + 5);
                        }
                        bullets[pathLengths[0]].dx = 0;
                        bullets[pathLengths[0]].dy = 1;
                        activeCount = 1;
                        // Variant 0 also clears the cannon's firing flag after this shot.
                        if (variant == 0)
                        {
                            enemies2[cannonIndex].firing = false;
                        }
                        break;
                    // Pattern 2 fires a pair that splits left and right, falling faster in chapter
                    // 1 (dy 5) than otherwise (dy 4).
                    case 2:
                        bullets[pathLengths[0]].setPosition(
                                enemies2[cannonIndex].x,
                                enemies2[cannonIndex].y + 5);
                        bullets[pathLengths[0]].dx = -1;
                        bullets[pathLengths[0]].dy = (chapter == 1 ? 5 : 4);
                        activeCount = 1;
                        // The second bullet's slot is searched from just after the first one;
                        // pathLengths[activeCount] is the probe.
                        pathLengths[activeCount] = pathLengths[0] + 1;
                        // Both bounds matter. The slot bound stops the probe at the end of the
                        // pool, which leaves only one bullet if no further free slot exists. The
                        // count bound stops the search after two bullets.
                        while (pathLengths[activeCount] < 40 && activeCount < 2)
                        {
                            if (!bullets[pathLengths[activeCount]].alive)
                            {
                                bullets[pathLengths[activeCount]]
                                        .setPosition(enemies2[cannonIndex].x,
                                                enemies2[cannonIndex].y + 5);
                                bullets[pathLengths[activeCount]].dx = 1;
                                bullets[pathLengths[activeCount]].dy
                                        = (chapter == 1 ? 5 : 4);
                                // Seeds the next probe from the slot just filled before
                                // activeCount is bumped. The increment below then advances that
                                // new probe too, so the following search starts two past the
                                // filled slot.
                                pathLengths[activeCount + 1]
                                        = pathLengths[activeCount] + 1;
                                activeCount++;
                            }
                            // Runs on every pass: after a miss it moves the current probe on by
                            // one, and after a hit it advances the newly seeded probe.
                            pathLengths[activeCount]++;
                        }
                        break;
                    // Pattern 3 is a three-way fan with dx -1, 0 and +1 and dy 4.
                    case 3:
                        bullets[pathLengths[0]].setPosition(
                                enemies2[cannonIndex].x,
                                enemies2[cannonIndex].y + 5);
                        bullets[pathLengths[0]].dx = -1;
                        bullets[pathLengths[0]].dy = 4;
                        activeCount = 1;
                        pathLengths[activeCount] = pathLengths[0] + 1;
                        while (pathLengths[activeCount] < 40 && activeCount < 3)
                        {
                            if (!bullets[pathLengths[activeCount]].alive)
                            {
                                bullets[pathLengths[activeCount]]
                                        .setPosition(enemies2[cannonIndex].x,
                                                enemies2[cannonIndex].y + 5);
                                if (activeCount == 1)
                                {
                                    bullets[pathLengths[activeCount]].dx = 0;
                                    bullets[pathLengths[activeCount]].dy = 4;
                                } else if (activeCount == 2)
                                {
                                    bullets[pathLengths[activeCount]].dx = 1;
                                    bullets[pathLengths[activeCount]].dy = 4;
                                }
                                pathLengths[activeCount + 1]
                                        = pathLengths[activeCount] + 1;
                                activeCount++;
                            }
                            pathLengths[activeCount]++;
                        }
                        break;
                    // Pattern 4 is a five-way fan with dx from -2 to +2 and dy 2. At the speed of
                    // 2 that variants 4 and 6 give, the outer bullets move 4 pixels sideways and 4
                    // down per tick.
                    case 4:
                        bullets[pathLengths[0]].setPosition(
                                enemies2[cannonIndex].x,
                                enemies2[cannonIndex].y + 5);
                        bullets[pathLengths[0]].dx = -2;
                        bullets[pathLengths[0]].dy = 2;
                        activeCount = 1;
                        pathLengths[activeCount] = pathLengths[0] + 1;
                        while (pathLengths[activeCount] < 40 && activeCount < 5)
                        {
                            if (!bullets[pathLengths[activeCount]].alive)
                            {
                                bullets[pathLengths[activeCount]]
                                        .setPosition(enemies2[cannonIndex].x,
                                                enemies2[cannonIndex].y + 5);
                                if (activeCount == 1)
                                {
                                    bullets[pathLengths[activeCount]].dx = -1;
                                    bullets[pathLengths[activeCount]].dy = 2;
                                } else if (activeCount == 2)
                                {
                                    bullets[pathLengths[activeCount]].dx = 0;
                                    bullets[pathLengths[activeCount]].dy = 2;
                                } else if (activeCount == 3)
                                {
                                    bullets[pathLengths[activeCount]].dx = 1;
                                    bullets[pathLengths[activeCount]].dy = 2;
                                } else if (activeCount == 4)
                                {
                                    bullets[pathLengths[activeCount]].dx = 2;
                                    bullets[pathLengths[activeCount]].dy = 2;
                                }
                                pathLengths[activeCount + 1]
                                        = pathLengths[activeCount] + 1;
                                activeCount++;
                            }
                            pathLengths[activeCount]++;
                        }
                        break;
                    // Pattern 5 is a single shot aimed at the player. activeCount is zeroed first
                    // because setVelocityFromOffset writes to bullets[pathLengths[activeCount]],
                    // which must be the slot positioned here.
                    case 5:
                        activeCount = 0;
                        if (chapter == 1)
                        {
                            bullets[pathLengths[activeCount]].setPosition(
                                    enemies2[cannonIndex].x,
                                    enemies2[cannonIndex].y + 5);
                        } else if (variant == 27)
                        {
                            bullets[pathLengths[activeCount]].setPosition(
                                    enemies2[cannonIndex].x,
                                    enemies2[cannonIndex].y + 10);
                        } else
                        {
                            bullets[pathLengths[activeCount]].setPosition(
                                    enemies2[cannonIndex].x,
                                    enemies2[cannonIndex].y);
                        }
                        // The aim offset is measured from 5 pixels below the cannon centre,
                        // whichever spawn height was chosen above.
                        setVelocityFromOffset(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y - 5);
                        activeCount = 1;
                        break;
                    // Pattern 6 fires two aimed bullets from 10 pixels either side of the cannon.
                    // Both use the same offset from the cannon centre, so both get the same
                    // quantised velocity and fly parallel.
                    case 6:
                        enemies2[cannonIndex].firing = false;
                        activeCount = 0;
                        bullets[pathLengths[activeCount]]
                                .setPosition(enemies2[cannonIndex].x - 10,
                                        enemies2[cannonIndex].y + 5);
                        setVelocityFromOffset(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y - 5);
                        activeCount = 1;
                        pathLengths[activeCount] = pathLengths[0] + 1;
                        while (pathLengths[activeCount] < 40 && activeCount < 2)
                        {
                            if (!bullets[pathLengths[activeCount]].alive)
                            {
                                bullets[pathLengths[activeCount]]
                                        .setPosition(enemies2[cannonIndex].x + 10,
                                                enemies2[cannonIndex].y + 5);
                                // activeCount is 1 at this point, so the velocity lands on the
                                // second slot.
                                setVelocityFromOffset(player.x - enemies2[cannonIndex].x,
                                        player.y - enemies2[cannonIndex].y - 5);
                                pathLengths[activeCount + 1]
                                        = pathLengths[activeCount] + 1;
                                activeCount++;
                            }
                            pathLengths[activeCount]++;
                        }
                        break;
                    // Pattern 7 positions no bullet. It raises bossAlive and resets attackStage,
                    // while the variant switch below still writes to slot pathLengths[0].
                    case 7:
                        bossAlive = true;
                        attackStage = 0;
                        break;
                    // Pattern 10 starts a 12-direction homing bullet. Heading 0 is straight down,
                    // and the single turnTowardTarget call then rotates it at most one step toward
                    // the player.
                    case 10:
                        bullets[pathLengths[0]]
                                .setPosition(enemies2[cannonIndex].x,
                                        enemies2[cannonIndex].y + 17);
                        bullets[pathLengths[0]].heading = 0;
                        turnTowardTarget(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y - 17,
                                pathLengths[0]);
                        activeCount = 1;
                        break;
                    // Pattern 11 spawns above the cannon, 16 or 29 pixels up depending on its
                    // phase, and aims with the 8-direction turner. The y offset is measured from
                    // that spawn point.
                    case 11:
                        activeCount = 0;
                        bullets[pathLengths[activeCount]]
                                .setPosition(enemies2[cannonIndex].x,
                                        enemies2[cannonIndex].phase == 1
                                                ? enemies2[cannonIndex].y - 16
                                                : enemies2[cannonIndex].y - 29);
                        bullets[pathLengths[activeCount]].heading = 0;
                        turnTowardTargetEight(player.x - enemies2[cannonIndex].x,
                                enemies2[cannonIndex].phase == 1
                                        ? player.y - enemies2[cannonIndex].y + 16
                                        : player.y - enemies2[cannonIndex].y + 29,
                                pathLengths[0]);
                        activeCount = 1;
                        break;
                    case 12:
                        bullets[pathLengths[0]]
                                .setPosition(enemies2[cannonIndex].x,
                                        enemies2[cannonIndex].y);
                        bullets[pathLengths[0]].heading = 0;
                        turnTowardTarget(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y,
                                pathLengths[0]);
                        activeCount = 1;
                        break;
                    // Pattern 13 advances the cannon's index through 0..9 on each shot and takes
                    // the velocity from the setVelocityByIndex table, giving a sweep that ignores
                    // the player. activeCount is zeroed first so that the table write lands on
                    // this slot.
                    case 13:
                        activeCount = 0;
                        bullets[pathLengths[activeCount]]
                                .setPosition(enemies2[cannonIndex].x,
                                        enemies2[cannonIndex].y);
                        enemies2[cannonIndex].index = (enemies2[cannonIndex].index + 1) % 10;
                        setVelocityByIndex(enemies2[cannonIndex].index);
                        activeCount = 1;
                        break;
                    case 14:
                        bullets[pathLengths[0]]
                                .setPosition(enemies2[cannonIndex].x,
                                        enemies2[cannonIndex].y + 5);
                        bullets[pathLengths[0]].heading = 0;
                        turnTowardTarget(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y - 5,
                                pathLengths[0]);
                        activeCount = 1;
                        break;
                    // Patterns 15 and 16 spawn at fixed points on the top edge, x 45 and x 131,
                    // and aim with the offset from the cannon to the player.
                    case 15:
                        bullets[pathLengths[0]]
                                .setPosition(45, 0);
                        bullets[pathLengths[0]].heading = 0;
                        turnTowardTargetEight(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y,
                                pathLengths[0]);
                        break;
                    case 16:
                        bullets[pathLengths[0]]
                                .setPosition(131, 0);
                        bullets[pathLengths[0]].heading = 0;
                        turnTowardTargetEight(player.x - enemies2[cannonIndex].x,
                                player.y - enemies2[cannonIndex].y,
                                pathLengths[0]);
                        break;
                    // Pattern 17 drops a bullet straight down from an x offset read from
                    // offsets[bossTick]. With bossTick 2 it spawns 35 pixels right of the cannon,
                    // and bossTick then becomes 3.
                    case 17:
                        bullets[pathLengths[0]]
                                .setPosition(
                                        enemies2[cannonIndex].x +
                                                offsets[bossTick],
                                        enemies2[cannonIndex].y + 10);
                        bullets[pathLengths[0]].dx = 0;
                        bullets[pathLengths[0]].dy = 1;
                        bossTick = bossTick + 1;
                        if (bossTick > 9)
                        {
                            bossTick = 0;
                        }
                        break;
                    // Pattern 18 places six bullets, three 10 pixels left of the cannon and three
                    // 10 pixels right, each 5 pixels lower than the last. Each starts at heading 2
                    // and takes one homing step. The slot scan refreshes only pathLengths[0], so
                    // entries 1 to 5 are whatever slot indices the array already held.
                    case 18:
                        for (int j = 0; j < 6; j++)
                        {
                            bullets[pathLengths[j]]
                                    .setPosition(enemies2[cannonIndex].x +
                                                    (j < 3 ? -10 : 10),
                                            enemies2[cannonIndex].y + 30 + j * 5);
                            bullets[pathLengths[j]].heading = 2;
                            turnTowardTarget(player.x - enemies2[cannonIndex].x +
                                            (j < 3 ? -3 : 3),
                                    player.y - enemies2[cannonIndex].y + j * 3,
                                    pathLengths[j]);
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
                        bullets[pathLengths[0]].type = 0;
                        break;
                    case 1:
                        setFirstHitbox(4, 6, 7, 5);
                        bullets[pathLengths[0]].type = 1;
                        // Variant 1 links bullet and cannon both ways: the bullet stores its
                        // cannon, and the cannon's index is overwritten with the bullet's slot.
                        bullets[pathLengths[0]].index = cannonIndex;
                        enemies2[cannonIndex].index = pathLengths[0];
                        break;
                    case 2:
                        slotIndex = 0;
                        // setCurrentHitbox reads slotIndex, so the field itself must serve as the
                        // loop cursor here.
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(2, 3, 3, 1);
                            bullets[pathLengths[slotIndex]].type = 2;
                            slotIndex++;
                        }
                        break;
                    case 3:
                        setFirstHitbox(2, 3, 3, 6);
                        bullets[pathLengths[0]].type = 2;
                        break;
                    case 4:
                        slotIndex = 0;
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(4, 5, 5, 2);
                            bullets[pathLengths[slotIndex]].type = 3;
                            bullets[pathLengths[slotIndex]].timer = 0;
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
                            bullets[pathLengths[slotIndex]].type = 2;
                            slotIndex++;
                        }
                        break;
                    case 7:
                    case 8:
                        setFirstHitbox(2, 3, 3, 2);
                        bullets[pathLengths[0]].type = 2;
                        break;
                    case 11:
                    case 17:
                        setFirstHitbox(5, 3, 3, 2);
                        bullets[pathLengths[0]].type = 4;
                        // The timer starts at 0 because updateSprites re-aims type 4 on every
                        // fifth tick until the timer reaches 60.
                        bullets[pathLengths[0]].timer = 0;
                        break;
                    case 12:
                        setFirstHitbox(5, 10, 10, 2);
                        bullets[pathLengths[0]].type = 5;
                        // Type 5 re-aims in updateSprites only at timers 5 and 10, so it bends
                        // twice and then flies straight.
                        bullets[pathLengths[0]].timer = 0;
                        break;
                    case 13:
                        setFirstHitbox(3, 3, 3, 7);
                        bullets[pathLengths[0]].type = 2;
                        break;
                    case 14:
                    case 51:
                        slotIndex = 0;
                        while (slotIndex < activeCount)
                        {
                            setCurrentHitbox(3, 3, 3, 2);
                            bullets[pathLengths[slotIndex]].type = 2;
                            slotIndex++;
                        }
                        break;
                    case 15:
                        for (int j = 0; j < 6; j++)
                        {
                            setCurrentHitbox(5, 3, 3, 2);
                            bullets[pathLengths[j]].type = 4;
                            bullets[pathLengths[j]].timer = 0;
                        }
                        break;
                    case 16:
                    case 25:
                    case 28:
                        setFirstHitbox(4, 3, 3, 3);
                        bullets[pathLengths[0]].type = 2;
                        break;
                    case 19:
                        setFirstHitbox(4, 3, 3, 1);
                        bullets[pathLengths[0]].type = 2;
                        break;
                    case 20:
                        setFirstHitbox(3, 3, 3, 2);
                        bullets[pathLengths[0]].type = 4;
                        bullets[pathLengths[0]].timer = 0;
                        break;
                    case 21:
                    case 23:
                    case 24:
                        setFirstHitbox(5, 3, 3, 2);
                        bullets[pathLengths[0]].type = 2;
                        break;
                    case 22:
                        setFirstHitbox(5, 6, 6, 2);
                        bullets[pathLengths[0]].type = 0;
                        break;
                    case 26:
                        setFirstHitbox(8, 5, 5, 3);
                        // Type 6 runs a timed animation in updateSprites. Phase and timer start at
                        // 0, so its growth from the spawn half-size of 5 is counted from here.
                        bullets[pathLengths[0]].type = 6;
                        bullets[pathLengths[0]].phase = 0;
                        bullets[pathLengths[0]].timer = 0;
                        break;
                    case 27:
                        // With pattern 5, variant 27 makes a small plain bullet; with any other
                        // pattern it makes a large type 7 homing bullet.
                        if (pattern == 5)
                        {
                            setFirstHitbox(2, 3, 3, 2);
                            bullets[pathLengths[0]].type = 2;
                            break;
                        }
                        setFirstHitbox(6, 8, 8, 2);
                        bullets[pathLengths[0]].type = 7;
                        bullets[pathLengths[0]].timer = 0;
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
     * the slot named by pathLengths[slotIndex]. The caller must set slotIndex first.
     */
    private final void setCurrentHitbox(int frame, int halfW, int halfH, int speed) throws Exception
    {
        bullets[pathLengths[slotIndex]].frame = frame;
        bullets[pathLengths[slotIndex]].halfW = halfW;
        bullets[pathLengths[slotIndex]].halfH = halfH;
        bullets[pathLengths[slotIndex]].speed = speed;
    }

    /**
     * Same writes as setCurrentHitbox, aimed at the first slot of the burst, pathLengths[0].
     */
    private final void setFirstHitbox(int frame, int halfW, int halfH, int speed) throws Exception
    {
        bullets[pathLengths[0]].frame = frame;
        bullets[pathLengths[0]].halfW = halfW;
        bullets[pathLengths[0]].halfH = halfH;
        bullets[pathLengths[0]].speed = speed;
    }

    /**
     * Reduces an offset to one of five directions per quadrant by comparing dy against multiples
     * of dx, so no division or trigonometry is needed. Example: dx -10, dy 20 sets dirX to -1.
     * Since 20 < 60 but 60 >= 50, the result is (1,3), then flipped to (-1,3). A zero offset meets
     * the first test and fires straight down. The result goes to
     * bullets[pathLengths[activeCount]].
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
            bullets[pathLengths[activeCount]].dx = 0;
            bullets[pathLengths[activeCount]].dy = 3;
        } else if (3 * dy >= 5 * dx)
        {
            bullets[pathLengths[activeCount]].dx = 1;
            bullets[pathLengths[activeCount]].dy = 3;
        } else if (5 * dy >= 3 * dx)
        {
            bullets[pathLengths[activeCount]].dx = 2;
            bullets[pathLengths[activeCount]].dy = 2;
        } else if (6 * dy >= dx)
        {
            bullets[pathLengths[activeCount]].dx = 3;
            bullets[pathLengths[activeCount]].dy = 1;
        } else
        {
            bullets[pathLengths[activeCount]].dx = 3;
            bullets[pathLengths[activeCount]].dy = 0;
        }
        // Signs are applied last because the sector tests work on absolute values.
        bullets[pathLengths[activeCount]].dx *= dirX;
        bullets[pathLengths[activeCount]].dy *= dirY;
    }

    /**
     * Steers one bullet toward an offset using 12 headings 30 degrees apart: 0 is down (0,3), 3
     * left, 6 up and 9 right. It picks a target sector, moves heading at most one step toward it
     * and takes the velocity from the matching table entry, so homing bullets turn gradually. It
     * overwrites dirX and dirY.
     */
    private final void turnTowardTarget(int dx, int dy, int index) throws Exception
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
            bullets[index].targetAngle = 0;
        } else if (dy >= dx)
        {
            bullets[index].targetAngle = 11;
        } else if (5 * dy >= dx)
        {
            bullets[index].targetAngle = 10;
        } else
        {
            bullets[index].targetAngle = 9;
        }
        // Mirror for a leftward target: 11, 10 and 9 become 1, 2 and 3, and 0 stays 0.
        if (dirX == -1)
        {
            bullets[index].targetAngle = (12 - bullets[index].targetAngle) % 12;
        }
        // Mirror for an upward target across the horizontal: 0 becomes 6, 11 becomes 7 (1,-2), and
        // a left-side 1 becomes 5 (-1,-2).
        if (dirY == -1)
        {
            bullets[index].targetAngle = (12 - bullets[index].targetAngle + 6) % 12;
        }
        // Turn by one step. For a heading h below 6, it turns +1 when the target lies strictly
        // between h and h+6, otherwise -1; for h of 6 or more the test is mirrored. Example:
        // heading 0 with target 3 gives heading 1 and velocity (-1,2). A target exactly opposite
        // turns by -1. Afterwards targetAngle equals the new heading.
        if (bullets[index].heading != bullets[index].targetAngle)
        {
            if (bullets[index].heading < 6)
            {
                if (((bullets[index].heading + 6) % 12) > bullets[index].targetAngle &&
                        bullets[index].heading < bullets[index].targetAngle)
                {
                    bullets[index].targetAngle =
                            (bullets[index].heading + 1) % 12;
                    bullets[index].heading = bullets[index].targetAngle;
                } else
                {
                    bullets[index].targetAngle =
                            (bullets[index].heading + 11) % 12;
                    bullets[index].heading = bullets[index].targetAngle;
                }
            } else if ((bullets[index].heading + 6) % 12 <= bullets[index].targetAngle &&
                    bullets[index].heading >= bullets[index].targetAngle)
            {
                bullets[index].targetAngle =
                        (bullets[index].heading + 11) % 12;
                bullets[index].heading = bullets[index].targetAngle;
            } else
            {
                bullets[index].targetAngle = (bullets[index].heading + 1) % 12;
                bullets[index].heading = bullets[index].targetAngle;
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
        if (bullets[index].targetAngle >= 0 && bullets[index].targetAngle <= 11)
        {
            bullets[index].dx = dirs[bullets[index].targetAngle][0];
            bullets[index].dy = dirs[bullets[index].targetAngle][1];
        }
    }

    /**
     * Eight-direction form of turnTowardTarget with 45-degree steps: 0 is down, 2 left, 4 up, 6
     * right, and odd values are diagonals such as (2,2). Each call turns at most one step.
     */
    private final void turnTowardTargetEight(int dx, int dy, int index) throws Exception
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
            bullets[index].targetAngle = 0;
        } else if (5 * dy >= 2 * dx)
        {
            bullets[index].targetAngle = 7;
        } else
        {
            bullets[index].targetAngle = 6;
        }
        bullets[index].dx *= dirX;
        bullets[index].dy *= dirY;
        // Same mirroring as the 12-step form: 7 and 6 become 1 and 2 for a leftward target, and 0
        // becomes 4 for an upward one.
        if (dirX == -1)
        {
            bullets[index].targetAngle = (8 - bullets[index].targetAngle) % 8;
        }
        if (dirY == -1)
        {
            bullets[index].targetAngle = (8 - bullets[index].targetAngle + 4) % 8;
        }
        // heading must lie in 0..7 for the table lookup below; the spawning patterns set it to 0
        // before the first call.
        if (bullets[index].heading != bullets[index].targetAngle)
        {
            if (bullets[index].heading < 4)
            {
                if (((bullets[index].heading + 4) % 8) > bullets[index].targetAngle &&
                        bullets[index].heading < bullets[index].targetAngle)
                {
                    bullets[index].targetAngle =
                            (bullets[index].heading + 1) % 8;
                    bullets[index].heading = bullets[index].targetAngle;
                } else
                {
                    bullets[index].targetAngle =
                            (bullets[index].heading + 7) % 8;
                    bullets[index].heading = bullets[index].targetAngle;
                }
            } else if ((bullets[index].heading + 4) % 8 <= bullets[index].targetAngle &&
                    bullets[index].heading >= bullets[index].targetAngle)
            {
                bullets[index].targetAngle =
                        (bullets[index].heading + 7) % 8;
                bullets[index].heading = bullets[index].targetAngle;
            } else
            {
                bullets[index].targetAngle = (bullets[index].heading + 1) % 8;
                bullets[index].heading = bullets[index].targetAngle;
            }
        }
        final int[][] dirs =
                {
                        {0, 3}, {-2, 2},
                        {-3, 0}, {-2, -2},
                        {0, -3}, {2, -2},
                        {3, 0}, {2, 2}
                };
        bullets[index].dx = dirs[bullets[index].targetAngle][0];
        bullets[index].dy = dirs[bullets[index].targetAngle][1];
    }

    /**
     * Writes a fixed velocity chosen by an index from 0 to 9 to bullets[pathLengths[activeCount]],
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
        bullets[pathLengths[activeCount]].dx = vectors[index][0];
        bullets[pathLengths[activeCount]].dy = vectors[index][1];
    }

    /**
     * Advances every live bullet by one tick. Types 4, 5 and 7 check overlap against the enemies
     * array, clear alive on every overlapping entry and mark themselves hit, then home on the
     * player at fixed intervals. Type 6 runs a timed size animation. Every bullet that gets past
     * those steps then moves by speed times its velocity, or is retired once it is outside the 176
     * by 208 field.
     */
    private final void updateSprites() throws Exception
    {
        for (spriteIndex = 0; spriteIndex < 40; spriteIndex++)
        {
            if (!bullets[spriteIndex].alive)
            {
                continue;
            }
            // A bullet already marked hit sinks one extra pixel per tick while boosted is set. For
            // types 4, 5 and 7 this is the only movement it gets, since they skip the rest of the
            // loop once hit.
            if (bullets[spriteIndex].hit && boosted)
            {
                bullets[spriteIndex].y++;
            }
            if (bullets[spriteIndex].type == 4)
            {
                if (!bullets[spriteIndex].hit)
                {
                    // Box overlap test with a 2-pixel margin: the pair collides when both axis
                    // distances reported by absDiff are within the summed half-sizes plus 2. The
                    // loop does not stop at a hit, so one bullet can clear several entries in the
                    // same tick. Nothing is checked while the player is not alive.
                    for (int j = 0; j < 48; j++)
                    {
                        if (!enemies[j].alive || !player.alive)
                        {
                            continue;
                        }
                        if (absDiff(bullets[spriteIndex].x, enemies[j].x) > bullets[spriteIndex].halfW + enemies[j].halfW + 2)
                        {
                            continue;
                        }
                        if (absDiff(bullets[spriteIndex].y, enemies[j].y) > bullets[spriteIndex].halfH + enemies[j].halfH + 2)
                        {
                            continue;
                        }
                        bullets[spriteIndex].hit = true;
                        enemies[j].alive = false;
                    }
                    bullets[spriteIndex].timer++;
                    // Re-aims at timers 5, 10 and so on up to 55, so a type 4 bullet gets eleven
                    // one-step turns and then keeps its last heading.
                    if (bullets[spriteIndex].timer % 5 == 0 &&
                            bullets[spriteIndex].timer < 60 && player.alive)
                    {
                        turnTowardTarget(player.x - bullets[spriteIndex].x,
                                player.y - bullets[spriteIndex].y, spriteIndex);
                    }
                } else
                {
                    // A type 4 bullet that is already hit stops here, so it neither moves nor
                    // reaches the off-screen test.
                    continue;
                }
            } else if (bullets[spriteIndex].type == 5)
            {
                if (!bullets[spriteIndex].hit)
                {
                    for (int j = 0; j < 48; j++)
                    {
                        if (!enemies[j].alive || !player.alive)
                        {
                            continue;
                        }
                        // Same overlap test as type 4 but without the 2-pixel margin.
                        if (absDiff(bullets[spriteIndex].x, enemies[j].x) > bullets[spriteIndex].halfW + enemies[j].halfW)
                        {
                            continue;
                        }
                        if (absDiff(bullets[spriteIndex].y, enemies[j].y) > bullets[spriteIndex].halfH + enemies[j].halfH)
                        {
                            continue;
                        }
                        bullets[spriteIndex].hit = true;
                        enemies[j].alive = false;
                    }
                    bullets[spriteIndex].timer++;
                    // A timer below 12 allows turns only at ticks 5 and 10, so the bullet makes at
                    // most two 45-degree turns.
                    if (bullets[spriteIndex].timer % 5 == 0 &&
                            bullets[spriteIndex].timer < 12 && player.alive)
                    {
                        turnTowardTargetEight(player.x - bullets[spriteIndex].x,
                                player.y - bullets[spriteIndex].y, spriteIndex);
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
                    bullets[spriteIndex].halfW = 7;
                    bullets[spriteIndex].halfH = 7;
                    bullets[spriteIndex].phase = 2;
                } else if (bullets[spriteIndex].timer < 28)
                {
                    bullets[spriteIndex].halfW = 9;
                    bullets[spriteIndex].halfH = 9;
                    bullets[spriteIndex].phase = 3;
                } else if (bullets[spriteIndex].timer < 35)
                {
                    bullets[spriteIndex].halfW = 14;
                    bullets[spriteIndex].halfH = 14;
                    bullets[spriteIndex].phase = 4;
                } else if (bullets[spriteIndex].timer < 40)
                {
                    bullets[spriteIndex].halfW = 12;
                    bullets[spriteIndex].halfH = 12;
                    bullets[spriteIndex].phase = 5;
                } else if (bullets[spriteIndex].timer < 43)
                {
                    bullets[spriteIndex].halfW = 9;
                    bullets[spriteIndex].halfH = 9;
                    bullets[spriteIndex].phase = 6;
                } else if (bullets[spriteIndex].timer < 46)
                {
                    bullets[spriteIndex].phase = 7;
                } else
                {
                    bullets[spriteIndex].alive = false;
                }
                // The timer advances after the phase is chosen, so the value tested next tick is
                // one higher.
                bullets[spriteIndex].timer++;
            } else if (bullets[spriteIndex].type == 7)
            {
                if (bullets[spriteIndex].hit)
                {
                    continue;
                }
                // Type 7 checks only the first 32 enemies and uses no margin. Its homing follows
                // the type 4 schedule but with eight directions.
                for (int j = 0; j < 32; j++)
                {
                    if (!enemies[j].alive || !player.alive)
                    {
                        continue;
                    }
                    if (absDiff(bullets[spriteIndex].x, enemies[j].x) > bullets[spriteIndex].halfW + enemies[j].halfW)
                    {
                        continue;
                    }
                    if (absDiff(bullets[spriteIndex].y, enemies[j].y) > bullets[spriteIndex].halfH + enemies[j].halfH)
                    {
                        continue;
                    }
                    bullets[spriteIndex].hit = true;
                    enemies[j].alive = false;
                }
                bullets[spriteIndex].timer++;
                if (bullets[spriteIndex].timer % 5 == 0 &&
                        bullets[spriteIndex].timer < 60 && player.alive)
                {
                    turnTowardTargetEight(player.x - bullets[spriteIndex].x,
                            player.y - bullets[spriteIndex].y, spriteIndex);
                }
            }
            // Off screen
            if (bullets[spriteIndex].y > 208 ||
                    bullets[spriteIndex].x < 0 ||
                    bullets[spriteIndex].x > 176 ||
                    bullets[spriteIndex].y < 0)
            {
                // A bullet found outside x 0..176 or y 0..208 is marked dead and does not move
                // this tick.
                bullets[spriteIndex].alive = false;
            } else
            {
                // Moves by speed times the velocity vector: speed 2 with (-1,4) shifts the bullet
                // 2 pixels left and 8 down.
                bullets[spriteIndex].x += bullets[spriteIndex].speed * bullets[spriteIndex].dx;
                bullets[spriteIndex].y += bullets[spriteIndex].speed * bullets[spriteIndex].dy;
            }
        }
    }
}
