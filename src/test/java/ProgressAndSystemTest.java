import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Chapter end, ending, death and continue, help/about/high scores, music toggle, exit,
 * hide/show and persistence, each driven through the harness's keys and the canvas's own fields.
 */
public class ProgressAndSystemTest extends GameTest {

    /** Record id of the game's store "dragon1", as the game last wrote it. */
    private byte[] record(int id) throws Exception {
        return h.store().openRecordStore("dragon1", false).getRecord(id);
    }

    /** A still enemy bullet of damage 1 lands on the player at hp 0; waits for the continue screen. */
    private void die() throws Exception {
        set("player.hp", 0);
        Object bullet = ((Object[]) get("bullets"))[0];
        GameHarness.set(bullet, "type", 0);
        GameHarness.set(bullet, "dx", 0);
        GameHarness.set(bullet, "dy", 0);
        GameHarness.set(bullet, "speed", 1); // the damage
        GameHarness.set(bullet, "halfWidth", 4);
        GameHarness.set(bullet, "halfHeight", 4);
        GameHarness.set(bullet, "posX", i("player.posX"));
        GameHarness.set(bullet, "posY", i("player.posY"));
        GameHarness.set(bullet, "exploding", false);
        GameHarness.set(bullet, "active", true);
        until("player.exploding", true);
        until("continueOffered", true);
    }

    /** The pause menu's entry label from a frame painted after the call (the arrows beside it jitter). */
    private int[] label() throws Exception {
        for (int k = 0; k < 2; k++) {
            boolean side = b("arrowsOut"); // flips on every paint of the menu
            until(() -> b("arrowsOut") != side);
        }
        return h.screen().getRGB(52, 182, 72, 24, null, 0, 72);
    }

    // The final boss's kill (stageCleared) brings the results 176 frames later, line by line; -21 skips, -21 goes on to chapter 2.
    @Test
    public void chapterEndShowsResultsThenNextChapter() throws Exception {
        toMenu();
        newGame();
        until(() -> i("spawnedEnemies") > 0);
        set("clearFrames", 165); // the boss died 165 frames ago
        set("stageCleared", true);
        until("gameState", 4);
        assertEquals(176, i("clearFrames"));
        until("tallyStep", 1);
        until("tallyStep", 2);
        int pass = i("levelTick"); // counts the results screen's passes
        h.tap(SOFT_LEFT);
        until(() -> i("tallyStep") >= 11);
        assertTrue(i("levelTick") - pass < 8); // sooner than one more line
        h.tap(SOFT_LEFT);
        until(() -> i("gameState") == 3 && i("chapter") == 2 && i("currentMusic") == 2);
    }

    // After chapter 3's results -21 shows the scrolling ending text, then the main menu; the high score is in record 2.
    @Test
    public void endingAfterChapterThree() throws Exception {
        toMenu();
        set("choiceIndex", 3); // as the level picker's confirm: chapter 3
        set("gameState", 3);
        set("levelStartPending", true);
        until(() -> i("chapter") == 3 && !b("levelStartPending") && i("spawnedEnemies") > 0);
        set("player.score", 50000);
        set("clearFrames", 175);
        set("stageCleared", true);
        until(() -> i("gameState") == 4 && i("tallyStep") > 0);
        int score = i("player.score");
        h.tap(SOFT_LEFT);
        until(() -> i("tallyStep") >= 11);
        h.tap(SOFT_LEFT);
        until(() -> i("gameState") == 3 && b("inDialog") && i("dialogState") == 2 && i("currentMusic") == 5);
        int lines = ((String[]) get("infoLines")).length;
        assertTrue(lines > 1);
        int top = i("textTopLine");
        until(() -> i("textTopLine") > top);
        set("textTopLine", lines); // skip the rest of the scroll
        until("gameState", 2);
        assertEquals(1, i("menuCursor"));
        assertEquals(score, ByteBuffer.wrap(record(2)).getInt(0));
    }

    // Hp below 0 explodes into the continue countdown; -22's SMS is refused and the run ends in the menu; a countdown at or past 0 locks the player under the pause menu.
    @Test
    public void deathAndRefusedContinue() throws Exception {
        toMenu();
        newGame();
        die();
        assertFalse(b("player.active"));
        until(() -> i("continueCountdown") == 9);
        int sends = Connection.sends;
        h.tap(SOFT_RIGHT);
        assertEquals(sends + 1, Connection.sends);
        until("gameState", 2);
        h.tap(FIRE);
        h.tap(RIGHT);
        assertEquals(2, i("menuCursor"));
        h.tap(LEFT);
        newGame();
        die();
        set("startTime", System.currentTimeMillis() - 10500); // 0 already passed, as after a slow frame
        until(() -> b("gameLost") && b("menuOpen"));
        assertEquals(3, i("gameState"));
        assertEquals(1, i("menuCursor"));
        h.tap(FIRE);
        until("gameState", 2);
    }

    // Help (scrolling), about and high scores open from the main menu and go back; high scores from the pause menu go back to play.
    @Test
    public void helpAboutHighScores() throws Exception {
        toMenu();
        h.tap(RIGHT);
        h.tap(FIRE);
        assertEquals(6, i("gameState"));
        h.tap(DOWN);
        h.tap(DOWN);
        h.tap(UP);
        assertEquals(1, i("textTopLine"));
        h.tap(SOFT_LEFT);
        assertEquals(2, i("gameState"));
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(FIRE);
        assertEquals(7, i("gameState"));
        h.tap(FIRE);
        assertEquals(2, i("gameState"));
        h.tap(LEFT);
        h.tap(LEFT);
        h.tap(FIRE);
        assertEquals(8, i("gameState"));
        h.tap(SOFT_LEFT);
        assertEquals(2, i("gameState"));
        h.tap(LEFT);
        h.tap(LEFT);
        newGame();
        h.tap(SOFT_LEFT);
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(FIRE);
        assertEquals(8, i("gameState"));
        int phase = i("levelTick");
        h.tap(FIRE);
        assertEquals(3, i("gameState"));
        assertEquals(phase, i("levelTick"));
        assertTrue(b("menuOpen"));
    }

    // Entry 4 turns the music off: settings[1] saved in record 1, the entry's label changes, the track stays stopped on resume.
    @Test
    public void musicToggle() throws Exception {
        toMenu();
        newGame();
        until("currentMusic", 1);
        h.tap(SOFT_LEFT);
        for (int k = 0; k < 4; k++) {
            h.tap(RIGHT);
        }
        int[] on = label();
        h.tap(FIRE);
        assertEquals(0, ((byte[]) get("settings"))[1]);
        assertEquals(0, record(1)[1]);
        assertFalse(Arrays.equals(on, label()));
        h.tap(SOFT_LEFT);
        assertFalse(b("menuOpen"));
        assertNull(get("music"));
        assertEquals(-1, i("currentMusic"));
    }

    // Entry 6 of the main menu closes the MIDlet.
    @Test
    public void exitClosesMidlet() throws Exception {
        toMenu();
        h.tap(LEFT);
        assertEquals(6, i("menuCursor"));
        try {
            h.press(FIRE);
        } catch (AssertionError gone) {
            // press's sync cannot reach a MIDlet that ended while handling the key
        }
        GameHarness.waitFor(() -> h.current() == null, 5000);
    }

    // Hidden and shown again in play, the game waits under the pause menu (cursor 0); -21 resumes play and music; the wait for a key after a hide in loading idles.
    @Test
    public void hideShowPausesPlay() throws Exception {
        toMenu();
        newGame();
        h.hide();
        h.show();
        assertEquals(3, i("gameState"));
        assertTrue(b("menuOpen"));
        assertEquals(0, i("menuCursor"));
        h.tap(SOFT_LEFT);
        assertFalse(b("menuOpen"));
        int phase = i("levelTick");
        until(() -> i("levelTick") > phase + 2 && i("currentMusic") == 1);

        set("awaitingKey", true); // as a hide during loading leaves it: the loop waits for a key, idle
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        long id = ((Thread) get("gameThread")).getId(), used = cpu.getThreadCpuTime(id);
        Thread.sleep(1000);
        assertTrue(cpu.getThreadCpuTime(id) - used < 200_000_000L);
        h.tap(FIRE);
        assertFalse(b("awaitingKey"));
        int wait = i("levelTick");
        until(() -> i("levelTick") > wait);
    }

    // The first start seeds "dragon1" ({1,1,0,1}, 7 empty scores); music setting, unlocked chapter and high score survive a restart.
    @Test
    public void persistenceAcrossRestart() throws Exception {
        toMenu();
        assertArrayEquals(new byte[] {1, 1, 0, 1}, record(1));
        byte[] seededScores = record(2);
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(FIRE); // music off
        h.tap(LEFT);
        h.tap(LEFT);
        h.tap(LEFT);
        newGame();
        until(() -> i("spawnedEnemies") > 0);
        set("clearFrames", 175);
        set("stageCleared", true); // chapter 1 cleared: chapter 2 unlocked
        until(() -> i("gameState") == 4 && i("tallyStep") > 0);
        h.tap(SOFT_LEFT);
        until(() -> i("tallyStep") >= 11);
        h.tap(SOFT_LEFT);
        until(() -> i("gameState") == 3 && i("chapter") == 2);
        set("player.score", 7777);
        die(); // the score enters the table
        h.restart();
        game = h.canvas();
        toMenu();
        assertArrayEquals(new byte[] {2, 0, 0, 1}, (byte[]) get("settings"));
        assertEquals(7777, ((int[]) get("highScores"))[0]);
        assertArrayEquals("record 2 seeded with 7 empty scores", new byte[28], seededScores);
    }
}
