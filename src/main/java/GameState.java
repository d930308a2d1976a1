public final class GameState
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

    public int phase;

    public int step;

    public int index;

    public int slot;

    public boolean visible;

    public int energy;

    public boolean gameOver;

    public boolean ready;

    public int counter;

    public int limit;

    public int pending;

    public int flags;

    public int count;

    public int width;

    public GameState()
    {
        // Fields that reset skips keep Java's default zero or false until start or setup sets
        // them.
        reset();
    }

    // Clears the state flags, timer and counters
    public final void reset()
    {
        // Position, level, score, lives, phase and energy are not touched here, so they survive a
        // reset.
        active   = false;
        moving   = false;
        finished = false;
        timer    = 0;
        frame    = 0;
        gameOver = false;
        ready    = false;
        counter  = 0;
        visible  = false;
    }

    // Activates at the given position and resets phase and flags
    public final void start(int x, int y)
    {
        active   = true;
        moving   = false;
        posX     = x;
        posY     = y;
        frame    = 0;
        // Phase restarts at 1, not 0.
        phase    = 1;
        step     = 0;
        gameOver = false;
        ready    = false;
        counter  = 0;
        visible  = false;
    }

    // Activates at the given position and resets energy
    public final void setup(int x, int y)
    {
        moving   = false;
        active   = true;
        posX     = x;
        posY     = y;
        frame    = 0;
        tileIndex = 0;
        // Unlike start, setup leaves phase, step, gameOver, ready, counter and visible as they
        // were.
        energy   = 100;
    }
}
