public final class Sprite
{
    public int posX;
    public int posY;

    public boolean active;

    public int level;

    public int score;

    public boolean moving;

    public boolean finished;

    public int timer;

    public int velocity;

    public int depth;

    public int frame;

    public int stage;

    public int tileIndex;

    public int lives;

    public int extent;

    public int offset;

    public int capacity;

    public int step;

    public int stepTick;

    public int index;

    public int slot;

    public boolean visible;

    public int hp;

    public boolean exploding;

    public boolean ready;

    public int tick;

    public int limit;

    public int pending;

    public int flags;

    public int count;

    public int width;

    public int halfWidth, halfHeight;
    public int dx, dy, speed;
    public int heading, targetAngle;
    public int type, kind, item;
    public int phase;
    public int direction, variant, animCounter;
    public boolean bossPart, airborne, pickupFlash;
    public boolean hitFlash;
    public int hitFrame, hitOffsetX, hitOffsetY;
    public int tilt, order, attackType, hitCount;
    public boolean animating, hidden, resetHit, hit;

    public Sprite()
    {
        // Fields that reset skips keep Java's default zero or false until setPosition or spawn sets
        // them.
        reset();
    }

    // Clears the state flags, timer and counters
    public final void reset()
    {
        // Position, level, score, lives, step and hp are not touched here, so they survive a
        // reset.
        active   = false;
        moving   = false;
        finished = false;
        timer    = 0;
        frame    = 0;
        exploding = false;
        ready    = false;
        tick     = 0;
        visible  = false;
        hitFlash = false;
        hitFrame = 0;
    }

    // Activates at the given position and resets the script step and flags
    public final void setPosition(int x, int y)
    {
        active   = true;
        moving   = false;
        posX     = x;
        posY     = y;
        frame    = 0;
        // The script step restarts at 1, not 0.
        step     = 1;
        stepTick = 0;
        exploding = false;
        ready    = false;
        tick     = 0;
        visible  = false;
        hitFlash = false;
        hitFrame = 0;
    }

    // Activates at the given position, resets hp and the tick count
    public final void spawn(int x, int y)
    {
        moving   = false;
        active   = true;
        posX     = x;
        posY     = y;
        frame    = 0;
        tileIndex = 0;
        tick     = 0;
        // Unlike setPosition, spawn leaves step, stepTick, exploding, ready and visible as they
        // were.
        hp       = 100;
    }
}
