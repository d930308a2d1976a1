/*
 * A MIDP canvas that runs a menu-driven game by keeping a numeric gameState and routing key
 * presses to handlers for the main and pause menus, mode and level pickers, and the help and about
 * text boxes. The handlers change shared fields such as gameState, menuCursor, the open flags and
 * the settings bytes, and the soft-key labels and drawing are chosen from those fields. It also
 * loads resources: image packs whose entries each carry a size prefix, per-chapter move tables,
 * and MIDI tracks played through one shared Player. Text boxes must be set up with setupTextBox
 * before drawTextBox or scrollText, because those read the static scroll state it resets. Two
 * methods send a fixed text message over a Wireless Messaging API connection and report success as
 * a boolean.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screen coordinates assume a 176 by 208 display, which is the size that clearScreen and
 * drawTextBox use to clear the screen and reset the clip.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Static, so it is shared by every instance; when set, selecting entry 1 grants a continue and
     * updateSoftKeys shows the prompt labels in state 3.
     */
    private static boolean continuePrompt;
    /**
     * Set by main-menu entry 1 in state 2 so that updateSoftKeys switches to the two confirmation
     * labels.
     */
    private static boolean confirmShown;
    private String[] helpLines;
    private String[] aboutLines;
    /**
     * Replaced by loadMoveData with a moveRows by moveCols table for the current chapter, then
     * filled by readMoveData.
     */
    public static byte[][] animData = null;
    /**
     * The three move tables are indexed by chapter minus one, so chapter 2 gives 155 rows, 41
     * columns and a 2664-byte read.
     */
    public static final short[] moveRows = {176, 155, 157};
    public static final short[] moveCols = {44, 41, 41};
    public static final short[] moveDataSizes = {2868, 2664, 2781};
    public boolean levelChosen = false;
    public boolean modeChosen = false;
    public boolean fireReleased = false;
    /**
     * Starts at 2000, the state in which updateSoftKeys only reads the clock instead of setting
     * labels.
     */
    public int gameState = 2000;
    public int previousState = 0;
    public int inputState;
    public boolean key1Held = false;
    public boolean upHeld = false;
    public boolean key3Held = false;
    public boolean leftHeld = false;
    public boolean fireHeld = false;
    public boolean rightHeld = false;
    public boolean downHeld = false;
    public int stage = 0;
    public int chapter;
    public int frame;
    public boolean skippable = false;
    public int idleTicks = 0;
    public int menuCursor = 1;
    public int choiceIndex = 1;
    public boolean menuOpen;
    public boolean levelSelectOpen = false;
    public int chargeLevel = 0;
    public boolean busy = false;
    public int loadedImageCount;
    public int loadProgress;
    public int actionCount;
    public int menuMode = 0;
    public int scenePhase = 0;
    public boolean continueGranted = false;
    public Sprite[] sprites = null;
    public boolean inGame = false;
    public boolean gameCleared = false;
    public int modeChoice;
    public boolean modeSelectOpen = false;
    public int levelModeChoice;
    public boolean levelModeSelectOpen = false;
    /**
     * Index 0 is the level cap for mode 0, index 1 is the music on/off flag toggled as 1 minus its
     * value, index 2 is the chosen mode, and index 3 is the level cap for the other mode; changes
     * are stored with saveRecord(0).
     */
    public byte[] settings = new byte[4];
    public int progress;
    public short keyState;
    public final short[] offsets = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    /**
     * One static Player holds the loaded track; loadMusic and stopMusic create and release it, and
     * currentMusic records which id it holds, with -1 meaning none.
     */
    private static Player music;
    private int currentMusic = -1;
    public final Font smallFont = Font.getFont(0, 0, 8);
    private Image[] bannerImages = new Image[6];
    public Graphics screenGraphics;
    public Image[] uiImages = new Image[15];
    private Midlet midlet = null;
    public InputStream resourceStream = null;
    public boolean dataLoaded = false;
    public Image background = null;
    public int imageIndex;
    private int helpScroll;
    public boolean active;
    public int continueCount = 1;
    /**
     * Records which chapter's move table is in animData (1 or 16), so loadMoveData can skip
     * reloading it.
     */
    public byte loadedMoveSet = 0;
    public int lastMusic = -1;
    /**
     * These four statics hold the scroll state for whichever text box setupTextBox last set up, so
     * only one box can scroll at a time.
     */
    private static int visibleLineCount;
    private static int scrollLine;
    private static int scrollOffset;
    private static int lineCount;
    private String[] lineBuffer;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    public boolean scrollPaused = false;

    // Sets the soft key labels for the current game state.
    private final void updateSoftKeys() throws Exception {
        // Cases return once labels are set; in state 3 the skip labels from the later check
        // overwrite the continue-prompt labels when both apply.
        switch (gameState) {
            case 0:
            case 1:
                setSoftKeys(null, null);
                return;
            case 2:
                if (inGame) {
                    if (confirmShown) {
                        setSoftKeys("\u53d6\u6d88", "\u786e\u8ba4");
                        return;
                    }
                    if (menuCursor == 4) {
                        setSoftKeys("", "\u53d8\u66f4");
                        return;
                    }
                    if (!modeSelectOpen && !levelModeSelectOpen && !levelSelectOpen) {
                        setSoftKeys("", "\u9009\u62e9");
                        return;
                    }
                    setSoftKeys("\u8fd4\u56de", "\u9009\u62e9");
                    return;
                }
                break;
            case 3:
                if (continuePrompt) {
                    setSoftKeys("", "\u662f");
                }
                if (skippable && scenePhase == 2) {
                    setSoftKeys("\u8df3\u8fc7", " ");
                    return;
                }
                break;
            case 4:
                if (menuOpen) {
                    if (menuCursor == 4) {
                        setSoftKeys("", "\u53d8\u66f4");
                        return;
                    }
                    setSoftKeys("\u8fd4\u56de", "\u9009\u62e9");
                    return;
                }
                // A progress above 10 replaces the skip/menu pair with labels that depend on
                // gameCleared.
                if (progress > 10) {
                    if (gameCleared) {
                        setSoftKeys("\u5c3e\u58f0", "\u83dc\u5355");
                        return;
                    }
                    setSoftKeys("\u7ee7\u7eed\u6e38\u620f", "");
                    return;
                }
                setSoftKeys("\u8df3\u8fc7", "\u83dc\u5355");
                return;
            case 6:
            case 7:
            case 8:
                setSoftKeys("\u8fd4\u56de", "  ");
                return;
            case 2000:
                updateTime();
                break;
            default:
                break;
        }
    }

    /**
     * Any left or right key (game action 2 or 5, or digits 4 and 6) toggles modeChoice between 0
     * and 1; select stores it and enters state 3, and -21 only closes the picker.
     */
    private final void handleModeSelectKey(int key) throws Exception {
        if (key != 2 && key != 5 && key != 52 && key != 54) {
            if (key != 53 && key != -22 && key != 8) {
                if (key == -21) {
                    modeSelectOpen = false;
                }
                return;
            }
            // Storing the mode in settings[2] is what makes handleLevelSelectKey pick settings[0]
            // or settings[3] as the level cap.
            settings[2] = (byte) modeChoice;
            saveRecord(0);
            gameState = 3;
            menuOpen = false;
            modeSelectOpen = false;
            modeChosen = true;
            return;
        }
        if (modeChoice == 0) {
            modeChoice = 1;
            return;
        }
        modeChoice = 0;
    }

    /**
     * Up or digit 2 and down or digit 8 move scrollLine; -21 or fire returns to the state saved in
     * previousState before the box opened.
     */
    private final void handleHelpKey(int key) {
        if ((key == 1 || key == 50) && scrollLine > 0) {
            scrollLine--;
        } else if ((key == 6 || key == 56) && scrollLine < helpLines.length - 10 + 2 + 6 + 1 + 2) {
            scrollLine++;
        } else if (key == -21 || key == 8) {
            gameState = previousState;
        }
    }

    private final void handleAboutKey(int key) {
        if ((key == 1 || key == 50) && scrollLine > 0) {
            scrollLine--;
        } else if ((key == 6 || key == 56) && scrollLine < aboutLines.length - 6) {
            scrollLine++;
        } else if (key == -21 || key == 8) {
            gameState = previousState;
        }
    }

    // Main menu: entries 1..6, wrapping around.
    private final void handleMenuKey(int key) throws Exception {
        // Pressing up at entry 1 goes to 0 and then wraps to 6, and pressing down at 6 wraps back
        // to 1.
        if (key == 2 || key == 52) {
            menuCursor--;
            if (menuCursor == 0) {
                menuCursor = 6;
            }
        } else if (key == 5 || key == 54) {
            menuCursor++;
            if (menuCursor == 7) {
                menuCursor = 1;
            }
        } else if (key == 53 || key == -22 || key == 8) {
            selectMenuItem();
        }
    }

    // Pause menu: entries 0..6, wrapping around.
    private final void handlePauseMenuKey(int key) throws Exception {
        // Unlike the main menu this list includes entry 0, so pressing up from 0 wraps to 6 and
        // pressing down from 6 wraps to 0.
        if (key == 2 || key == 52) {
            menuCursor--;
            if (menuCursor == -1) {
                menuCursor = 6;
            }
        } else if (key == 5 || key == 54) {
            menuCursor++;
            if (menuCursor == 7) {
                menuCursor = 0;
            }
        } else if (key == 53 || key == -22 || key == 8) {
            selectMenuItem();
        } else if (key == -21) {
            // Closing the pause menu during play (state 3) resumes the track that stopMusic last
            // remembered in lastMusic.
            menuOpen = false;
            if (gameState == 3) {
                playMusic(lastMusic, 0);
            }
        }
    }

    /**
     * What each cursor value does depends on gameState: in state 2 entries 1 and 6 ask for
     * confirmation or quit the MIDlet, and in other states they return to the main menu through
     * the loading state 15.
     */
    private final void selectMenuItem() throws Exception {
        if (menuCursor == 0) {
            menuOpen = false;
            if (gameState == 3) {
                playMusic(lastMusic, 0);
            }
            return;
        }
        if (menuCursor == 1) {
            if (gameState == 2) {
                confirmShown = true;
                return;
            }
            // A pending continue prompt is turned into a granted continue, and the counter is
            // reset to 1, before leaving the game.
            if (continuePrompt) {
                continueGranted = true;
                continuePrompt = false;
                continueCount = 1;
            }
            menuOpen = false;
            loadProgress = 0;
            // State 15 with loadProgress 0 is painted at once by repaint and serviceRepaints, so
            // it shows before returnToMainMenu blocks while it clears data.
            gameState = 15;
            repaint();
            serviceRepaints();
            returnToMainMenu();
            return;
        }
        if (menuCursor == 2) {
            helpScroll = 0;
            previousState = gameState;
            gameState = 6;
            // The help text is wrapped only the first time, because the helpLines passed in is
            // returned as it is by wrapText once it is non-null; with a height of 138, eight lines
            // are visible.
            helpLines = setupTextBox(5, 40, 161, 138,
                    "  \u8d44\u8d39\u63d0\u793a:\n\u652f\u4ed8\u4e00\u5143\u4eba\u6c11\u5e01\uff08\u4e0d\u5305\u542b\u901a\u4fe1\u8d39\uff09\u53ef\u5728\u4efb\u52a1\u5931\u8d25\u65f6\u7ee7\u7eed\u6e38\u620f\n\n   \u57fa\u672c\u64cd\u4f5c\n\n\u79fb\u52a8\uff1a\u65b9\u5411\u952e/\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\n\u84c4\u529b\u653b\u51fb\uff1a\u786e\u5b9a\u952e/\u6570\u5b57\u952e5\uff0c\u84c4\u529b\u6761\u6ee1\u540e\u677e\u5f00\u6309\u952e\u5c31\u4f1a\u53d1\u51fa\u8be5\u653b\u51fb\n\u4f7f\u7528\u9053\u5177\uff1a\u6570\u5b57\u952e1\u9009\u62e9\u9053\u5177\uff0c\u6570\u5b57\u952e3\u4f7f\u7528\u9053\u5177\u3002\n\u6682\u505c\uff1a\u5de6\u8f6f\u952e\n\n      \u9053\u5177\u8bf4\u660e",
                    helpLines);
            return;
        }
        if (menuCursor == 3) {
            previousState = gameState;
            gameState = 8;
            return;
        }
        // This flips settings[1] between 0 and 1 and saves it; it does not start or stop the
        // current Player itself.
        if (menuCursor == 4) {
            // Toggle music on/off
            settings[1] = (byte) (1 - settings[1]);
            saveRecord(0);
            return;
        }
        if (menuCursor == 5) {
            previousState = gameState;
            gameState = 7;
            // The about text is wrapped only the first time, in the same way as the help text, and
            // is shown in state 7 until -21 or fire restores previousState.
            aboutLines = setupTextBox(5, 40, 166, 138,
                    "\u5f00\u53d1\u5546\uff1a\n\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8\n\u5982\u679c\u6709\u4ec0\u4e48\u5efa\u8bae\uff0c\n\u8bf7\u81f4\u7535\uff1a\n000\uff0d00000000-000\n\u90ae\u7bb1\uff1a\nservice@studio.example\n\u975e\u5e38\u611f\u8c22\u60a8\u7684\u4f7f\u7528",
                    aboutLines);
            return;
        }
        if (menuCursor == 6) {
            if (gameState == 2) {
                stopMusic();
                midlet.notifyDestroyed();
                return;
            }
            loadProgress = 0;
            gameState = 15;
            repaint();
            serviceRepaints();
            returnToMainMenu();
            return;
        }
        if (menuCursor == 7) {
            if (gameState == 2) {
                stopMusic();
                midlet.notifyDestroyed();
                return;
            }
            loadProgress = 0;
            gameState = 15;
            repaint();
            serviceRepaints();
            returnToMainMenu();
        }
    }

    /**
     * Always opens with the first mode highlighted, whatever was chosen before.
     */
    private final void openModeSelect() {
        modeChoice = 0;
        modeSelectOpen = true;
    }

    /**
     * Works like handleModeSelectKey, but confirming opens the level picker at level 1 instead of
     * starting play.
     */
    private final void handleLevelModeKey(int key) throws Exception {
        if (key != 2 && key != 5 && key != 52 && key != 54) {
            if (key != 53 && key != -22 && key != 8) {
                if (key == -21) {
                    levelModeSelectOpen = false;
                }
                return;
            }
            settings[2] = (byte) levelModeChoice;
            saveRecord(0);
            levelModeSelectOpen = false;
            levelSelectOpen = true;
            choiceIndex = 1;
            return;
        }
        if (levelModeChoice == 0) {
            levelModeChoice = 1;
            return;
        }
        levelModeChoice = 0;
    }

    private final void handleLevelSelectKey(int key) {
        // Highest reachable level depends on the chosen mode
        byte maxLevel;
        // Mode 0 uses settings[0] as its cap and any other mode uses settings[3].
        if (settings[2] == 0) {
            maxLevel = settings[0];
        } else {
            maxLevel = settings[3];
        }
        // With a cap of 3 the cursor cycles 1, 2, 3: pressing right at 3 gives 4, which equals the
        // cap plus one and resets to 1, and pressing left at 1 gives 0, which wraps to 3.
        if (key == 2 || key == 52) {
            choiceIndex--;
            if (choiceIndex == 0) {
                choiceIndex = maxLevel;
            }
        } else if (key == 5 || key == 54) {
            choiceIndex++;
            if (choiceIndex == maxLevel + 1) {
                choiceIndex = 1;
            }
        } else if (key == 53 || key == -22 || key == 8) {
            // If the cap is 0, wrapping leaves choiceIndex at 0, so this check closes the picker
            // without starting a level.
            if (choiceIndex > 0) {
                gameState = 3;
                levelChosen = true;
                menuOpen = false;
            }
            levelSelectOpen = false;
        } else if (key == -21) {
            levelSelectOpen = false;
        }
    }

    /**
     * Clears game and level data before changing state; music stops when leaving a game and track
     * 0 starts otherwise, and the cursor returns to entry 1 of state 2.
     */
    private final void returnToMainMenu() throws Exception {
        clearGameData();
        clearLevelData();
        if (inGame) {
            stopMusic();
        } else {
            playMusic(0, 0);
        }
        menuCursor = 1;
        menuOpen = false;
        menuMode = 2;
        inGame = false;
        skippable = false;
        gameState = 2;
    }

    public final void keyRepeated(int keyCode) {}

    /**
     * The code is mapped through getGameAction and then matched against both game actions and
     * digit key codes, so that releasing a key clears its held flag.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case 1:
            case 50:
                upHeld = false;
                break;
            case 2:
            case 52:
                leftHeld = false;
                break;
            case 5:
            case 54:
                rightHeld = false;
                break;
            case 6:
            case 56:
                downHeld = false;
                break;
            case 8:
            case 53:
                fireHeld = false;
                // Releasing fire sets fireReleased and drops chargeLevel back to 0, so each charge
                // starts from empty.
                fireReleased = true;
                chargeLevel = 0;
                break;
            case 49:
                key1Held = false;
                break;
            case 51:
                key3Held = false;
                break;
            default:
                break;
        }
        // Every release sets inputState to 16, whichever key it was.
        inputState = 16;
    }

    // Loads the move table for the current chapter unless it is already loaded.
    private final void loadMoveData() throws Exception {
        // chapter must be 1 to 3, because the three tables below are indexed by chapter minus one.
        if (loadedMoveSet == 1 && chapter == 1 || loadedMoveSet == 16 && chapter == 2 || loadedMoveSet == 256 && chapter == 3) {
            return;
        }
        // The old table is dropped before the new one is allocated, which lets System.gc reclaim
        // it on a small heap.
        animData = null;
        animData = new byte[moveRows[chapter - 1]][moveCols[chapter - 1]];
        readMoveData("/Move" + chapter + ".dat", animData, moveRows[chapter - 1], moveDataSizes[chapter - 1]);
        if (chapter == 1) {
            loadedMoveSet = 1;
        } else if (chapter == 2) {
            loadedMoveSet = 16;
        } else if (chapter == 3) {
            loadedMoveSet = 0;
        }
        System.gc();
        addLoadProgress(10);
    }

    // Reads a resource into rows; the byte 57 ('9') ends a row.
    public final void readMoveData(String path, byte[][] rows, short rowCount, short size) throws Exception {
        // The whole resource is read into a buffer of the given size; for example, the bytes 3, 4,
        // 57, 7 make row 0 start 3, 4 and row 1 start 7, with the rest of each row staying zero.
        int pos = 0;
        resourceStream = getClass().getResourceAsStream(path);
        byte[] buffer = new byte[size];
        try {
            resourceStream.read(buffer);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {}
        int length = buffer.length;
        for (int row = 0; row < rowCount && pos < length; row++) {
            int col = 0;
            while (pos < length) {
                if (buffer[pos] == 57) {
                    pos++;
                    break;
                }
                rows[row][col] = buffer[pos++];
                col++;
            }
        }
    }

    /**
     * Fills the full 176 by 208 screen with white (0xFFFFFF) and then asks for garbage collection.
     */
    private final void clearScreen(Graphics g) throws Exception {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        System.gc();
    }

    public final void updateTime() {
        System.currentTimeMillis();
    }

    /**
     * A track is only reloaded when the id changes; resource "/3.mid" is used for id 3, and any
     * failure is swallowed, which leaves music and currentMusic as they were.
     */
    private final void loadMusic(int id) {
        try {
            if (currentMusic != id) {
                stopMusic();
                InputStream stream = getClass().getResourceAsStream("/" + id + ".mid");
                music = Manager.createPlayer(stream, "audio/midi");
                currentMusic = id;
                lastMusic = currentMusic;
                return;
            }
        } catch (Exception e) {}
    }

    // Tracks below 4 loop, the others play once.
    private final void playMusic(int id, int mode) throws Exception {
        // Returns without playing anything when music is switched off in settings[1] or the id is
        // 6 or higher.
        if (settings[1] == 0) {
            return;
        }
        if (id >= 6) {
            return;
        }
        loadMusic(id);
        try {
            if (currentMusic < 4) {
                // setLoopCount(255) plays the track 255 times rather than forever.
                music.setLoopCount(255);
            } else {
                music.setLoopCount(1);
            }
            music.start();
        } catch (Exception e) {
        }
    }

    /**
     * Only releases the Player while music is enabled, and keeps its id in lastMusic so the pause
     * menu can resume it.
     */
    private final void stopMusic() throws Exception {
        try {
            if (music != null && settings[1] == 1) {
                lastMusic = currentMusic;
                currentMusic = -1;
                music.stop();
                music.close();
                music = null;
            }
        } catch (Exception e) {}
    }

    // Each image in the pack is preceded by its size as five ASCII digits.
    public final void loadImages(String path, Image[] images, int start, int count) throws Exception {
        // For example, the prefix "01234" is parsed as 1234, and that many bytes are then read as
        // one image.
        byte[] sizeBytes = new byte[5];
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            int remaining = count;
            int index = start;
            while (remaining > 0) {
                stream.read(sizeBytes);
                int size = Integer.parseInt(new String(sizeBytes));
                byte[] data = new byte[size];
                stream.read(data);
                // These slots are left empty
                for (; index == 65 || index == 67 || index == 70 || index == 74 || index == 75 || index == 76 || index == 77; index++) {}
                // With start 64 and count 3, images go into slots 64, 66 and 68, because 65 and 67
                // are skipped.
                images[index] = Image.createImage(data, 0, size);
                // Every tenth image updates loadProgress and forces a paint; at 120 or above the
                // counter is pulled back to 120, so the bar never passes 120.
                if (loadedImageCount % 10 == 0) {
                    if (loadedImageCount >= 120) {
                        loadedImageCount = 120;
                    }
                    loadProgress = loadedImageCount;
                    repaint();
                    serviceRepaints();
                }
                remaining--;
                index++;
                loadedImageCount++;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    // Splits text into lines at newlines and where it gets wider than the given width.
    public final String[] wrapText(int width, String text, String[] cached) {
        // A non-null cached array is returned unchanged, and lineCount is set from its length so
        // drawTextBox and scrollText still know how many lines there are.
        if (cached != null) {
            lineCount = cached.length;
            return cached;
        }
        lineCount = 0;
        int lineStart = 0;
        char prev = '\0';
        // A scratch array of 50 lines is used, and the exact-size result is copied out of it at
        // the end.
        lineBuffer = new String[50];
        for (int pos = 0; pos < text.length(); pos++) {
            if (pos > 0) {
                prev = text.charAt(pos - 1);
            }
            // A newline ends the line before it and is dropped; for "ab\ncd" the lines are "ab"
            // and "cd".
            if (prev == '\n') {
                if (lineStart == pos) {
                    lineBuffer[lineCount++] = "";
                } else {
                    lineBuffer[lineCount++] = text.substring(lineStart, pos - 1);
                }
                lineStart = pos;
            } else if (smallFont.stringWidth(text.substring(lineStart, pos)) > width && prev != '\uff0c' && prev != '\u3002' && prev != '\uff1a') {
                lineBuffer[lineCount++] = text.substring(lineStart, pos - 1);
                lineStart = pos - 1;
            }
            // The last character flushes the rest of the text as the final line, so an empty
            // string yields no lines.
            if (pos == text.length() - 1) {
                lineBuffer[lineCount++] = text.substring(lineStart);
            }
        }
        String[] lines = new String[lineCount];
        System.arraycopy(lineBuffer, 0, lines, 0, lineCount);
        lineBuffer = null;
        return lines;
    }

    /**
     * The number of visible lines is the height divided by the 20-pixel line pitch plus 2; a
     * height of 138 gives 6 plus 2, which is 8, so partly shown lines at the edges are also drawn.
     */
    public final String[] setupTextBox(int x, int y, int width, int height, String text, String[] cached) {
        this.textX = x;
        this.textY = y;
        this.textWidth = width;
        this.textHeight = height;
        visibleLineCount = height / 20 + 2;
        scrollLine = 0;
        scrollOffset = 0;
        return wrapText(width, text, cached);
    }

    public final void drawTextBox(Graphics g, String[] lines) {
        try {
            // Clipping to the box hides the rows that stick out while scrollOffset shifts them up,
            // and the clip is reset to the full screen afterwards.
            g.setClip(textX, textY, textWidth, textHeight);
            for (int row = 0; row < visibleLineCount && row + scrollLine < lineCount; row++) {
                if (scrollLine + row >= 0) {
                    g.drawString(lines[scrollLine + row], textX, textY - scrollOffset + row * 20, 0);
                }
            }
            g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
        }
    }

    // Scrolls the text box by one pixel; false once all lines have passed.
    public final boolean scrollText() {
        // scrollOffset cycles from 1 to 20, the line pitch, and each wrap moves on one line, so
        // each line takes 20 calls while the scroll is not paused.
        if (!scrollPaused) {
            scrollOffset++;
        }
        if (scrollOffset > 20) {
            scrollOffset = 1;
            scrollLine++;
        }
        if (scrollLine >= lineCount) {
            return false;
        }
        return true;
    }

    /**
     * Opens an sms connection, sends one text message with a fixed payload, and returns true only
     * if send completes; the connection is closed in finally whatever the outcome.
     */
    public final boolean sendPurchaseSms() {
        MessageConnection connection = null;
        try {
            String payload = "BILLING_CODE_PLACEHOLDER";
            String address = "sms://SERVICE_NUMBER_PLACEHOLDER";
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(payload);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
            System.gc();
        }
    }

    /**
     * Does the same as sendPurchaseSms, with its own copy of the payload and address.
     */
    public final boolean sendContinueSms() {
        MessageConnection connection = null;
        try {
            String payload = "BILLING_CODE_PLACEHOLDER";
            String address = "sms://SERVICE_NUMBER_PLACEHOLDER";
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(payload);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
            System.gc();
        }
    }

    /**
     * Draws on black with a 20-pixel line pitch; the title is centred at x 88, half the screen
     * width, using anchor 17 (HCENTER and TOP), and the other lines use anchor 20 (LEFT and TOP)
     * at x 10.
     */
    public final void drawShopScreen(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            drawStringWithBorder(g, 88, 10, "\u7cbe\u54c1\u6e38\u620f\u5e97", 16777215, 0, 17);
            drawStringWithBorder(g, 10, 40, "\u7ecf\u5178\u6e38\u620f\u5927\u4f5c<\u731b\u9f99\u8fc7\u6c5f>", 16777215, 0, 20);
            drawStringWithBorder(g, 10, 60, "\u767b\u9646\u624b\u673a\u5566\uff01\u8ba9\u6211\u4eec\u91cd", 16777215, 0, 20);
            drawStringWithBorder(g, 10, 80, "\u6e29\u7ae5\u5e74\u7f8e\u4e3d\u7684\u56de\u5fc6\u5427\u3002", 16777215, 0, 20);
            drawStringWithBorder(g, 10, 100, "\u4e0b\u8f7d\u65b9\u5f0f\u4e3a\uff1a\u70b9\u51fb\u201c\u7acb", 16777215, 0, 20);
            drawStringWithBorder(g, 10, 120, "\u523b\u4e0b\u8f7d\u201d\u540e\uff0c\u9009\u62e9 \u201c\u8fde", 16777215, 0, 20);
            drawStringWithBorder(g, 10, 140, "\u63a5\u7f51\u7edc\u201d1\u6b21\u5b8c\u6210\u4e0b\u8f7d\u3002", 16777215, 0, 20);
            drawStringWithBorder(g, 10, 160, "\u6e38\u620f\u8d44\u8d39\uff1a1\u5143", 16777215, 0, 20);
            drawSoftKeys(g);
        } catch (Exception e) {
        }
    }
}
