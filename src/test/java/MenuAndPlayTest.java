/*
 * Drives the game from launch through the main menu into chapter 1 play and checks menu
 * navigation, the purchase prompt, ship movement, firing, items and the pause menu by reading the
 * canvas's own fields. Each test starts from GameTest's fresh launch, taps or holds keys on the
 * event thread, then waits with bounded polls (until, frames, paints) for the game thread before
 * asserting. Tests that need play go through play(), which pays for the new game and sets the SMS
 * flag back to unpaid.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MenuAndPlayTest extends GameTest {
    /**
     * Key codes of the digit keys 1, 3, 4 and 6; they equal the character codes of those digits.
     */
    static final int KEY_1 = 49, KEY_3 = 51, KEY_4 = 52, KEY_6 = 54;
    /**
     * Soft-key labels, compared only for equality against the trimmed field text.
     */
    static final String CHOOSE = "\u9009\u62e9", CHANGE = "\u53d8\u66f4", CANCEL = "\u53d6\u6d88", CONFIRM = "\u786e\u8ba4";

    /**
     * A null field becomes "", so a label not yet set compares unequal to any expected label
     * instead of throwing.
     */
    private String label(String field) throws Exception {
        Object o = get(field);
        return o == null ? "" : o.toString().trim();
    }

    /**
     * Record 1 of "dragon1" in the harness's in-memory store, as the game last saved it; false
     * means the store must already exist.
     */
    private byte[] savedSettings() throws Exception {
        return h.store().openRecordStore("dragon1", false).getRecord(1);
    }

    /** Play frames, counted by the run loop's levelTick. */
    private void frames(int n) throws Exception {
        // The counter is read once before waiting, so n counts frames from now. levelTick stands
        // still while play is frozen, so paints(n) is the counter to use under the pause menu.
        int p = i("levelTick");
        until(() -> i("levelTick") >= p + n);
    }

    /** Painted frames, counted by drawPlayer's animFrame (which keeps running while play is frozen). */
    private void paints(int n) throws Exception {
        // seen[0] holds the last animFrame observed and seen[1] the number of changes. It is an
        // array because the lambda can only capture effectively final variables. Polls 10 ms apart
        // may miss values, so this waits for at least n paints: readings 4, 4, 5, 7 count two
        // changes.
        int[] seen = {i("animFrame"), 0};
        until(() -> {
            int a = i("animFrame");
            if (a != seen[0]) {
                seen[0] = a;
                seen[1]++;
            }
            return seen[1] >= n;
        });
    }

    /** Chapter 1 in play, through the paid new game. */
    private void play() throws Exception {
        toMenu();
        newGame();
    }

    // Splash, loading, title with attract play and track 0, any key opens the menu with its soft label
    @Test
    public void launchShowsTitleThenMenu() throws Exception {
        // Collects each distinct gameState in order, collapsing repeats, until the title state 2
        // appears.
        List<Integer> states = new ArrayList<>();
        until(() -> {
            int s = i("gameState");
            if (states.isEmpty() || states.get(states.size() - 1) != s) {
                states.add(s);
            }
            return s == 2;
        });
        assertEquals(2000, (int) states.get(0));
        assertTrue(states.toString(), states.contains(0));
        // A first run seeds record 1 with {1,1,0,1}.
        assertArrayEquals(new byte[] {1, 1, 0, 1}, savedSettings());
        assertEquals(0, i("currentMusic"));
        // Attract play on the title keeps levelTick advancing, with the player held at posY 300.
        int demo = i("levelTick");
        until(() -> i("levelTick") > demo + 2);
        assertEquals(300, i("player.posY"));
        assertFalse(b("introShown"));
        assertEquals("", label("rightSoftLabel"));

        // The first key on the title sets introShown and puts the cursor on entry 1; the soft
        // label is painted later, hence the poll.
        h.tap(DOWN);
        assertTrue(b("introShown"));
        assertEquals(1, i("menuCursor"));
        until(() -> CHOOSE.equals(label("rightSoftLabel")));
        assertEquals(2, i("gameState"));
    }

    // Left/right and digits 4/6 walk entries 1..6 with wrap; entry 4 relabels the right soft key
    @Test
    public void mainMenuCursorWrapsAndRelabels() throws Exception {
        toMenu();
        // Trace: 1, LEFT wraps to 6, KEY_6 wraps to 1, UP and SOFT_LEFT leave 1, RIGHT 2, RIGHT 3,
        // KEY_6 4.
        h.tap(LEFT);
        assertEquals(6, i("menuCursor"));
        h.tap(KEY_6);
        assertEquals(1, i("menuCursor"));
        h.tap(UP);
        h.tap(SOFT_LEFT);
        assertEquals(1, i("menuCursor"));
        h.tap(RIGHT);
        h.tap(RIGHT);
        h.tap(KEY_6);
        assertEquals(4, i("menuCursor"));
        until(() -> CHANGE.equals(label("rightSoftLabel")));
        h.tap(KEY_4);
        assertEquals(3, i("menuCursor"));
        until(() -> CHOOSE.equals(label("rightSoftLabel")));
    }

    // The purchase prompt; the refused SMS starts nothing and the prompt comes back; -21 closes it
    @Test
    public void refusedPurchaseKeepsMenu() throws Exception {
        toMenu();
        // FIRE on entry 1 opens the purchase prompt.
        h.tap(FIRE);
        assertTrue(b("purchasePrompt"));
        until(() -> CANCEL.equals(label("leftSoftLabel")) && CONFIRM.equals(label("rightSoftLabel")));

        // Unpaid, the confirm still sends one SMS, but the prompt stays and the mode picker never
        // opens, even three frames later.
        h.tap(SOFT_RIGHT);
        assertEquals(1, org.microemu.cldc.sms.Connection.sends);
        assertTrue(b("purchasePrompt"));
        assertFalse(b("modeSelectOpen"));
        frames(3);
        assertEquals(2, i("gameState"));
        assertFalse(b("modeSelectOpen"));

        h.tap(SOFT_LEFT);
        assertFalse(b("purchasePrompt"));
        until(() -> CHOOSE.equals(label("rightSoftLabel")));
        assertEquals(2, i("gameState"));
    }

    // Paid purchase opens the mode picker; its confirm saves the mode and starts chapter 1, then track 1
    @Test
    public void paidNewGameStartsChapterOne() throws Exception {
        toMenu();
        // The first SOFT_RIGHT opens the prompt as FIRE does; paid is set only before the second
        // one, which confirms.
        h.tap(SOFT_RIGHT);
        org.microemu.cldc.sms.Connection.paid = true;
        h.tap(SOFT_RIGHT);
        assertFalse(b("purchasePrompt"));
        assertTrue(b("modeSelectOpen"));
        assertEquals(0, i("modeChoice"));
        h.tap(RIGHT);
        assertEquals(1, i("modeChoice"));
        h.tap(LEFT);
        assertEquals(0, i("modeChoice"));
        h.tap(KEY_6);
        assertEquals(1, i("modeChoice"));

        // The confirm stores the chosen mode in settings[2] both in memory and in record 1;
        // chapter 1 then starts on track 1 with the player at posY 157.
        h.tap(FIRE);
        assertFalse(b("modeSelectOpen"));
        assertEquals(1, ((byte[]) get("settings"))[2]);
        assertEquals(1, savedSettings()[2]);
        until(() -> i("gameState") == 3 && !b("inDialog") && i("currentMusic") == 1);
        assertEquals(1, i("chapter"));
        assertEquals(157, i("player.posY"));
    }

    // Held arrows move the ship 6 px a frame; release stops it
    @Test
    public void heldArrowsFlyTheShip() throws Exception {
        play();
        // At 6 px a frame, 18 px takes three held frames. After release one frame is allowed for a
        // last step, then three more frames must leave both coordinates unchanged.
        int x = i("player.posX"), y = i("player.posY");
        h.press(RIGHT);
        until(() -> i("player.posX") >= x + 18);
        h.release(RIGHT);
        frames(1);
        int stopX = i("player.posX");
        frames(3);
        assertEquals(stopX, i("player.posX"));
        assertEquals(y, i("player.posY"));

        h.press(UP);
        until(() -> i("player.posY") <= y - 18);
        h.release(UP);
        frames(1);
        int stopY = i("player.posY");
        frames(3);
        assertEquals(stopY, i("player.posY"));
        assertEquals(stopX, i("player.posX"));
    }

    // Auto-fire fills the shot pool; held FIRE charges to 17 and arms the bonus; release starts the barrage
    @Test
    public void fireChargesAndReleasesBarrage() throws Exception {
        play();
        until(() -> {
            // An active entry in playerShots shows auto-fire running before FIRE is held.
            for (Object shot : (Object[]) get("playerShots")) {
                if ((Boolean) GameHarness.get(shot, "active")) {
                    return true;
                }
            }
            return false;
        });
        h.press(FIRE);
        until(() -> i("chargeLevel") == 17 && b("barrageReady"));
        assertFalse(b("barrageActive"));
        h.release(FIRE);
        until(() -> b("barrageActive"));
        assertFalse(b("barrageReady"));
    }

    // Key '1' held steps the selected slot, '3' uses it: the effect starts, the stock closes up, itemCount drops
    @Test
    public void itemsSelectAndUse() throws Exception {
        play();
        // items is the game's own array, so these writes change the stock directly; itemCount and
        // pendingSlot are set to match three items with slot 2 selected.
        int[] items = (int[]) get("items");
        items[0] = 3;
        items[1] = 5;
        items[2] = 4;
        set("itemCount", 3);
        set("pendingSlot", 2);

        // KEY_1 moves pendingSlot from 2 to 1. KEY_3 then uses slot 1 (item 5), the later entries
        // close up to {3,4,0,0,0} and the count drops 3 to 2. The second use (item 4) gives
        // {3,0,0,0,0} and pendingSlot 0.
        h.press(KEY_1);
        until(() -> i("pendingSlot") == 1);
        h.release(KEY_1);
        h.press(KEY_3);
        until(() -> i("itemCount") == 2);
        h.release(KEY_3);
        assertTrue(b("shieldActive"));
        assertArrayEquals(new int[] {3, 4, 0, 0, 0}, items);
        assertEquals(1, i("pendingSlot"));

        h.press(KEY_3);
        until(() -> i("itemCount") == 1);
        h.release(KEY_3);
        assertTrue(b("overlayShown"));
        assertArrayEquals(new int[] {3, 0, 0, 0, 0}, items);
        assertEquals(0, i("pendingSlot"));
    }

    // -21 pauses (music off, play frozen, cursor 0..6); entry 0 or -21 resumes with the music
    @Test
    public void pauseMenuFreezesAndResumes() throws Exception {
        play();
        // Opening the pause menu stops the music. Two paints let play settle, then three more
        // paints must leave levelTick, roundTimer and posX unchanged.
        h.tap(SOFT_LEFT);
        assertTrue(b("menuOpen"));
        assertEquals(0, i("menuCursor"));
        assertEquals(-1, i("currentMusic"));
        paints(2);
        int phase = i("levelTick"), timer = i("roundTimer"), x = i("player.posX");
        paints(3);
        assertEquals(phase, i("levelTick"));
        assertEquals(timer, i("roundTimer"));
        assertEquals(x, i("player.posX"));
        assertEquals(-1, i("currentMusic"));

        // Cursor range 0..6: LEFT wraps 0 to 6, RIGHT wraps back to 0, KEY_6 gives 1, KEY_4 gives
        // 0, so FIRE picks entry 0 and resumes.
        h.tap(LEFT);
        assertEquals(6, i("menuCursor"));
        h.tap(RIGHT);
        assertEquals(0, i("menuCursor"));
        h.tap(KEY_6);
        assertEquals(1, i("menuCursor"));
        h.tap(KEY_4);
        h.tap(FIRE);
        assertFalse(b("menuOpen"));
        until(() -> i("currentMusic") == 1);
        frames(2);

        // SOFT_LEFT both opens and closes the pause menu; music returns to track 1 and frames keep
        // advancing.
        h.tap(SOFT_LEFT);
        assertTrue(b("menuOpen"));
        h.tap(SOFT_LEFT);
        assertFalse(b("menuOpen"));
        assertEquals(3, i("gameState"));
        until(() -> i("currentMusic") == 1);
        frames(2);
    }
}
