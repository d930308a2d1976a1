import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** The game's rules, called through reflection on the canvas the running Midlet built. */
public class RulesTest extends GameTest {

    /** Waits for the title's attract play, then parks run() in state 9 (sleep only, no repaint). */
    @Before
    public void park() throws Exception {
        until(() -> i("gameState") == 2 && i("levelTick") > 3);
        set("gameState", 9);
        until(() -> {
            int p = i("levelTick");
            Thread.sleep(250);
            return p == i("levelTick") && i("gameState") == 9;
        });
    }

    private Object at(String pool, int n) throws Exception {
        return ((Object[]) get(pool))[n];
    }

    private static int f(Object o, String field) throws Exception {
        return ((Number) GameHarness.get(o, field)).intValue();
    }

    private static boolean active(Object o) throws Exception {
        return (Boolean) GameHarness.get(o, "active");
    }

    private static void put(Object o, String field, Object v) throws Exception {
        GameHarness.set(o, field, v);
    }

    private int[] ints(String field) throws Exception {
        return (int[]) get(field);
    }

    private void fill(String field, int... values) throws Exception {
        System.arraycopy(values, 0, ints(field), 0, values.length);
    }

    private int action(int key) throws Exception {
        return (Integer) call("getGameAction", key);
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = RulesTest.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int r; (r = in.read(buf)) > 0;) {
                out.write(buf, 0, r);
            }
            return out.toByteArray();
        }
    }

    // Soft keys in both signs map to -21/-22, digits, # and * keep their codes, arrows give the Canvas actions.
    @Test
    public void gameActionMapping() throws Exception {
        assertEquals(-21, action(21));
        assertEquals(-21, action(-21));
        assertEquals(-22, action(22));
        assertEquals(-22, action(-22));
        for (int key : new int[] {48, 50, 53, 57, 35, 42}) {
            assertEquals(key, action(key));
        }
        assertEquals(1, action(UP));
        assertEquals(6, action(DOWN));
        assertEquals(2, action(LEFT));
        assertEquals(5, action(RIGHT));
        assertEquals(8, action(FIRE));
    }

    // The score goes in before the first lower entry, the rest shift down, the last falls off; a low score is ignored.
    @Test
    public void highScoreInsert() throws Exception {
        fill("highScores", 90, 80, 70, 60, 50, 40, 30);
        set("player.score", 75);
        call("insertHighScore");
        assertArrayEquals(new int[] {90, 80, 75, 70, 60, 50, 40}, ints("highScores"));
        set("player.score", 1000);
        call("insertHighScore");
        assertArrayEquals(new int[] {1000, 90, 80, 75, 70, 60, 50}, ints("highScores"));
        set("player.score", 55);
        call("insertHighScore"); // only the bottom entry is below: replaced, nothing shifted
        assertArrayEquals(new int[] {1000, 90, 80, 75, 70, 60, 55}, ints("highScores"));
        set("player.score", 20);
        call("insertHighScore");
        assertArrayEquals(new int[] {1000, 90, 80, 75, 70, 60, 55}, ints("highScores"));
    }

    // First start seeds 8 records ({1,1,0,1}, table, 6 slots); slots round-trip; slots 2..4 raise settings[0] by one up to 3.
    @Test
    public void saveAndLoadSlots() throws Exception {
        RecordStore rs = h.store().openRecordStore("dragon1", false);
        assertEquals(8, rs.getNumRecords());
        assertArrayEquals(new byte[] {1, 1, 0, 1}, rs.getRecord(1));
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {1, 1, 0, 1}, (byte[]) get("settings"));
        // the seeded table is read back whole: all 7 entries
        fill("highScores", 5, 5, 5, 5, 5, 5, 5);
        call("loadSlot", 1);
        assertArrayEquals(new int[7], ints("highScores"));

        byte[] settings = (byte[]) get("settings");
        call("saveSlot", 2); // slot 2 unlocks nothing beyond level 1
        assertEquals(1, settings[0]);
        call("saveSlot", 4);
        assertEquals(2, settings[0]);
        call("saveSlot", 4);
        assertEquals(3, settings[0]);
        call("saveSlot", 4);
        assertEquals(3, settings[0]);
        assertEquals(1, settings[3]);
        call("saveSlot", 6); // slots 5..7 raise the hard-mode cap instead
        assertEquals(3, settings[0]);
        assertEquals(2, settings[3]);
        rs = h.store().openRecordStore("dragon1", false);
        assertArrayEquals(new byte[] {3, 1, 0, 2}, rs.getRecord(1));
        rs.closeRecordStore();

        set("player.type", 5);
        set("player.score", 12345);
        fill("items", 3, 4, 5, 0, 0);
        set("itemCount", 3);
        set("pendingSlot", 2);
        set("player.hp", 11);
        call("saveSlot", 3);
        set("player.type", 0);
        set("player.score", 777);
        fill("items", 0, 0, 0, 0, 0);
        set("itemCount", 0);
        set("pendingSlot", 0);
        set("player.hp", 19);
        call("loadSlot", 3);
        assertEquals(5, i("player.type"));
        assertEquals(0, i("player.score"));
        assertArrayEquals(new int[] {3, 4, 5, 0, 0}, ints("items"));
        assertEquals(3, i("itemCount"));
        assertEquals(2, i("pendingSlot"));
        assertEquals(11, i("player.hp"));
    }

    // Lines fit the box width and break at '\n'; scrollText moves 20 px per line and ends after the last one.
    @Test
    public void textWrapAndScroll() throws Exception {
        String text = "The quick brown fox jumps over the lazy dog and runs far away into the woods\nEnd";
        String[] lines = (String[]) call("setupTextBox", 10, 123, 100, 40, text, null);
        Font font = (Font) get("smallFont");
        assertTrue(lines.length >= 3);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 100);
            joined.append(line);
        }
        assertEquals(text.replace("\n", ""), joined.toString());
        assertEquals("End", lines[lines.length - 1]);
        assertEquals(lines.length, i("lineCount"));
        assertEquals(40 / 20 + 2, i("textBoxRows"));
        assertSame(lines, call("wrapText", 100, "other", lines)); // a cached wrap is reused

        set("paused", true);
        assertTrue((Boolean) call("scrollText"));
        assertEquals(0, i("scrollOffset"));
        set("paused", false);
        int calls = 1;
        while ((Boolean) call("scrollText")) {
            calls++;
            assertTrue(calls < 1000);
        }
        assertEquals(20 * lines.length + 1, calls);
    }

    // Packs skip slots 65, 67, 70, 74-77; Move1..3 split into moveRows rows at byte 57, each row as in the file.
    @Test
    public void shippedResources() throws Exception {
        Object[] images = (Object[]) get("images");
        for (int n = 0; n < 189; n++) {
            boolean skipped = n == 65 || n == 67 || n == 70 || (n >= 74 && n <= 77);
            boolean loaded = n < 116 && n != 60 && !skipped; // 60 is dropped by loadAssets
            assertEquals("slot " + n, loaded, images[n] != null);
        }
        short[] rows = (short[]) get("moveRows");
        for (int chapter = 1; chapter <= 3; chapter++) {
            set("chapter", chapter);
            set("loadedMoveSet", (byte) 0);
            call("loadMoveData");
            byte[][] data = (byte[][]) get("moveData");
            assertEquals(rows[chapter - 1], data.length);
            byte[] file = resource("/Move" + chapter + ".dat");
            int pos = 0;
            for (int r = 0; r < data.length; r++) {
                int c = 0;
                for (; file[pos] != 57; pos++, c++) {
                    assertEquals("Move" + chapter + " row " + r + " col " + c, file[pos], data[r][c]);
                }
                pos++;
                for (; c < data[r].length; c++) {
                    assertEquals(0, data[r][c]);
                }
            }
        }
    }

    /** Spawns the schedule row `row` and returns the hp of the slot spawnEnemy filled. */
    private int spawnHp(int row, int kind, int playerType, int hard) throws Exception {
        set("levelRow", row);
        set("player.type", playerType);
        ((byte[]) get("settings"))[2] = (byte) hard;
        call("spawnEnemy");
        Object e = at("enemies", i("scanIndex"));
        assertEquals(kind, f(e, "kind"));
        return f(e, "hp");
    }

    // Hp = 2*base, x1.5 in hard mode; from chapter 3 types 0-9/51 also scale with rank (x1, x1.5, x2), types 10-28 do not.
    @Test
    public void enemyHpByDifficultyAndRank() throws Exception {
        for (int n = 0; n < 24; n++) {
            put(at("enemies", n), "active", false);
        }
        set("chapter", 1); // Move1 row 3: type 1, base hp 3
        assertEquals(6, spawnHp(3, 1, 7, 0));
        assertEquals(9, spawnHp(3, 1, 7, 1));
        set("chapter", 3);
        set("loadedMoveSet", (byte) 0);
        call("loadMoveData"); // Move3 row 17: type 51, row 31: type 20, both base hp 4
        assertEquals(8, spawnHp(17, 51, 2, 0));
        assertEquals(12, spawnHp(17, 51, 3, 0));
        assertEquals(16, spawnHp(17, 51, 6, 0));
        assertEquals(12, spawnHp(17, 51, 0, 1));
        assertEquals(18, spawnHp(17, 51, 5, 1));
        assertEquals(24, spawnHp(17, 51, 8, 1));
        assertEquals(8, spawnHp(31, 20, 8, 0));
        assertEquals(12, spawnHp(31, 20, 8, 1));
    }

    // Using the item at pendingSlot shifts the stock, lowers itemCount, starts the effect; refused or throttled uses keep it.
    @Test
    public void useItem() throws Exception {
        for (String flag : new String[] {"barrageActive", "columnGrowing", "columnRising", "overlayShown", "shieldActive"}) {
            set(flag, false);
        }
        fill("items", 3, 4, 5, 0, 0);
        set("itemCount", 3);
        set("pendingSlot", 0);
        set("inputTimer", 4);
        call("useStockedItem"); // throttled
        assertArrayEquals(new int[] {3, 4, 5, 0, 0}, ints("items"));
        assertEquals(3, i("itemCount"));
        assertFalse(b("columnGrowing"));

        set("inputTimer", 5);
        set("columnLength", 9);
        call("useStockedItem");
        assertArrayEquals(new int[] {4, 5, 0, 0, 0}, ints("items"));
        assertEquals(2, i("itemCount"));
        assertTrue(b("columnGrowing"));
        assertEquals(0, i("columnLength"));
        assertEquals(0, i("inputTimer"));

        set("inputTimer", 5);
        call("useStockedItem"); // item 4 refused while the explosion runs
        assertArrayEquals(new int[] {4, 5, 0, 0, 0}, ints("items"));
        assertFalse(b("overlayShown"));
        assertEquals(5, i("inputTimer"));

        set("pendingSlot", 1); // the last item: item 5 turns on shieldActive, the cursor steps back
        call("useStockedItem");
        assertArrayEquals(new int[] {4, 0, 0, 0, 0}, ints("items"));
        assertEquals(1, i("itemCount"));
        assertEquals(0, i("pendingSlot"));
        assertTrue(b("shieldActive"));

        set("columnGrowing", false);
        set("inputTimer", 5);
        set("waveStep", 3);
        call("useStockedItem");
        assertArrayEquals(new int[5], ints("items"));
        assertEquals(0, i("itemCount"));
        assertTrue(b("overlayShown"));
        assertEquals(0, i("waveStep"));
    }

    // With midBossActive/finalBossActive up, passing the end tick rewinds levelTick and levelRow; otherwise no rewind.
    @Test
    public void bossLoopRewind() throws Exception {
        set("bossReachActive", false);
        set("stageCleared", false);
        set("finalBossActive", false);
        set("midBossActive", true);
        set("chapter", 2);
        set("levelRow", 99);
        set("levelTick", 980); // at the end tick: not yet
        call("updateBoss");
        assertEquals(980, i("levelTick"));
        assertEquals(99, i("levelRow"));
        set("levelTick", 981);
        call("updateBoss");
        assertEquals(710, i("levelTick"));
        assertEquals(62, i("levelRow"));

        set("midBossActive", false);
        set("finalBossActive", true);
        set("chapter", 3);
        set("levelTick", 2021);
        call("updateBoss");
        assertEquals(1920, i("levelTick"));
        assertEquals(145, i("levelRow"));

        set("finalBossActive", false);
        set("levelTick", 2021);
        int round = i("roundTimer");
        call("updateBoss");
        assertEquals(2021, i("levelTick"));
        assertEquals(145, i("levelRow"));
        assertEquals(round + 1, i("roundTimer"));
    }

    // Hp 0 survives, below 0 kills once (exploding, score into the saved table); drops in reach are collected with their effect.
    @Test
    public void playerCollisionRules() throws Exception {
        set("player.active", true);
        set("player.exploding", false);
        set("player.posX", 88);
        set("player.posY", 157);
        fill("highScores", 0, 0, 0, 0, 0, 0, 0);
        set("player.score", 5000);
        set("player.hp", 0);
        call("hurtPlayer");
        assertFalse(b("player.exploding"));
        assertTrue(b("invulnerable"));
        set("player.hp", -1);
        call("hurtPlayer");
        assertTrue(b("player.exploding"));
        assertEquals(5000, ints("highScores")[0]);
        set("player.score", 9000);
        call("hurtPlayer"); // already exploding: no second entry
        assertEquals(0, ints("highScores")[1]);
        fill("highScores", 0, 0, 0, 0, 0, 0, 0);
        call("loadSlot", 1); // the table was saved
        assertEquals(5000, ints("highScores")[0]);

        set("player.exploding", false);
        for (int n = 0; n < 5; n++) {
            put(at("drops", n), "active", false);
        }
        Object drop = at("drops", 0);
        put(drop, "halfWidth", 5);
        put(drop, "halfHeight", 5);
        put(drop, "posY", 157);
        put(drop, "item", 2);
        put(drop, "active", true);
        put(drop, "posX", 88 + 5 + 3 + 5); // one pixel out of reach
        set("player.hp", 10);
        call("collectDrops");
        assertTrue(active(drop));
        assertEquals(10, i("player.hp"));
        put(drop, "posX", 88 + 5 + 3 + 4);
        call("collectDrops");
        assertFalse(active(drop));
        assertEquals(18, i("player.hp"));
        put(drop, "active", true);
        set("player.hp", 12);
        call("collectDrops");
        assertEquals(19, i("player.hp"));

        put(drop, "item", 1);
        put(drop, "active", true);
        set("player.type", 2);
        set("tierUpFlash", false);
        call("collectDrops");
        assertEquals(3, i("player.type"));
        assertTrue(b("tierUpFlash"));
        put(drop, "active", true);
        set("player.type", 8);
        call("collectDrops");
        assertEquals(8, i("player.type"));
        assertFalse(active(drop));

        put(drop, "item", 4);
        put(drop, "active", true);
        fill("items", 3, 0, 0, 0, 0);
        set("itemCount", 1);
        int score = i("player.score");
        call("collectDrops");
        assertArrayEquals(new int[] {3, 4, 0, 0, 0}, ints("items"));
        assertEquals(2, i("itemCount"));
        assertEquals(score + 200, i("player.score"));
        assertFalse(active(drop));
    }

    // Pattern 18 with variant 15 puts six homing bullets into six dead slots, each with the variant's hitbox; live bullets stay as they were.
    @Test
    public void sixBulletBurst() throws Exception {
        for (int n = 0; n < 40; n++) {
            put(at("bullets", n), "active", n == 0 || n == 2 || n == 4);
            put(at("bullets", n), "halfWidth", 0);
        }
        fill("bulletSlots", 0, 2, 4, 2, 4, 0); // as earlier bursts left them
        set("cannonIndex", 0);
        put(at("enemies", 0), "posX", 88);
        put(at("enemies", 0), "posY", 40);
        call("spawnPattern", 15, (short) 18);
        int[] slots = Arrays.copyOf(ints("bulletSlots"), 6);
        assertEquals(6, Arrays.stream(slots).distinct().count());
        for (int slot : slots) {
            Object bullet = at("bullets", slot);
            assertTrue(slot != 0 && slot != 2 && slot != 4);
            assertTrue(active(bullet));
            assertEquals(4, f(bullet, "type"));
            assertEquals(3, f(bullet, "halfWidth"));
            assertEquals(5, f(bullet, "frame"));
        }
        assertEquals(0, f(at("bullets", 0), "halfWidth"));
    }
}
