import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the game as a phone does (Midlet in MicroEmulator, headless, record store in memory)
 * before each test and ends it after; the helpers read and write the canvas's own fields by
 * dotted path, e.g. i("player.posX").
 */
public abstract class GameTest {
    /** Key codes MicroEmulator's device sends. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    protected final GameHarness h = new GameHarness();
    protected Canvas game;

    @Before
    public void launch() throws Exception {
        h.start("Midlet");
        game = h.canvas();
    }

    @After
    public void end() throws Exception {
        h.stop();
    }

    protected Object get(String path) throws Exception {
        Object o = game;
        for (String name : path.split("\\.")) {
            o = GameHarness.get(o, name);
        }
        return o;
    }

    protected int i(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    protected boolean b(String path) throws Exception {
        return (Boolean) get(path);
    }

    protected void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? game : get(path.substring(0, dot));
        GameHarness.set(o, path.substring(dot + 1), value);
    }

    protected Object call(String method, Object... args) throws Exception {
        return GameHarness.call(game, method, args);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Bounded poll: fails the test if the check does not hold within 20 s. */
    protected void until(Check check) {
        GameHarness.waitFor(() -> {
            try {
                return check.ok();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
    }

    protected void until(String path, Object value) {
        until(() -> value.equals(get(path)));
    }

    /** From launch to the main menu: waits for the title, then any key. */
    protected void toMenu() throws Exception {
        until("gameState", 2);
        h.tap(FIRE);
        until("introShown", true);
    }

    /** From the main menu: entry 1 paid by SMS (the stand-in switched to paid here only), mode 0, into chapter 1 play. */
    protected void newGame() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        h.tap(FIRE);
        h.tap(SOFT_RIGHT);
        h.tap(FIRE);
        until(() -> !b("newGamePending") && i("gameState") == 3 && i("chapter") == 1 && !b("inDialog") && i("levelTick") > 1);
        org.microemu.cldc.sms.Connection.paid = false;
    }
}
