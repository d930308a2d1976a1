/*
 * Draws every screen of a vertical-scrolling shooter on a fixed 176x208 canvas: loading, title,
 * help, info, stage results, the scrolling tile background, the player ship with its effects,
 * enemies, shots and menu labels. The background is pre-rendered by buildFrame into six 48-pixel
 * banner buffers, and drawScrollingBackground stacks them using rotation and pendingHits as a
 * scroll offset. Timers and flags such as flashTimer, explosionTimer, barrageTimer, chargeLevel
 * and player.phase advance once per draw call, so each method must be called once per frame for
 * its animation to keep its speed. The field animIndex is shared: several draw loops overwrite it,
 * while drawSmallEnemy, drawLargeEnemy and spawnShot read it as the current enemies2 slot, so it
 * must be set just before those calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Graphics.HCENTER | Graphics.TOP (1 + 16), used to center titles horizontally.
     */
    private static final int STRING_ALIGN = 17;
    public static final short WIDTH = 176;
    public static final short HEIGHT = 208;
    /**
     * Tiles per background row; 11 tiles of 16 pixels span the 176-pixel width.
     */
    private static final int NUM_COLUMNS = 11;

    /**
     * Set once the dying animation in drawPlayer reaches phase 7, together with startTime.
     */
    private static boolean playerDied;
    private static boolean visibleMenu;
    private String[] helpLines;
    private String[] infoLines;
    public int gameState = 2000;
    public int animFrame = 0;
    public int pendingHits;
    public int level;
    public boolean keyTwoHeld = false;
    public boolean boostActive = false;
    public int explosionTimer;
    public int chainLength = 0;
    public boolean explosionActive = false;
    public int stage = 0;
    public boolean overlayShown = false;
    public int chapter;
    public boolean bonusShown = false;
    public boolean dodging = false;
    public int choiceIndex = 1;
    public boolean levelMenuOpen = false;
    public int chargeLevel = 0;
    public boolean barrageActive = false;
    public int barrageTimer;
    /**
     * Width in pixels of the red loading bar; 120 fills the 121-wide outline in drawLoading.
     */
    public int loadProgress2;
    // shared loop index, also used as the current enemy index
    public int animIndex;
    public int gameCount;
    public int stackCount;
    public boolean playerHit = false;
    public boolean attacking = false;
    public boolean closeRange = false;
    // the hero
    public Sprite player = null;
    public Sprite[] enemies2 = null;
    public Sprite[] enemies = null;
    public int retryCount;
    public int flashTimer = 0;
    public boolean fadeOut = false;
    public int hitRate;
    public int energy;
    public int distanceBonus;
    public int scoreBase;
    public int baseX;
    public int baseY;
    public boolean boosted;
    public Sprite[] bullets2 = null;
    public int coins;
    public boolean dialogOpen = false;
    public int bombs;
    public boolean helpOpen = false;
    /**
     * settings[1] picks dialogTexts or soundOffLabel in drawMenuItem; settings[2] decides whether
     * settings[0] or settings[3] feeds the level menu.
     */
    public byte[] settings = new byte[4];
    public short firstSpeed;
    public int keyStatus;
    public final short[] offsetTable = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    private static Player musicPlayer;
    public final Font smallFont = baseFont;
    /**
     * The six 176x48 background strips stacked by drawScrollingBackground.
     */
    private Image[] bannerImages = new Image[6];
    /**
     * Targets of buildFrame; the index chosen is the current rotation value.
     */
    private Graphics[] bufferGraphics = new Graphics[6];
    public Image[] images = new Image[189];
    public Image[] uiImages = new Image[15];
    public boolean enemyDown = false;
    public static final String[] difficultyNames1;
    public static final String[] levelNames1;
    public static final String[] dialogTexts;
    public static final String[] soundOffLabel;
    // images
    public Image gameImage = null;
    public long startTime = 0L;
    public int keyStatusPre;
    private int scrollLine;
    public boolean exiting = false;
    /**
     * One tile map per chapter, read by buildFrame as rows of NUM_COLUMNS tile bytes.
     */
    private static final byte[][] levelData;
    public byte[] levelBytes = null;
    /**
     * Which of the six banner slots the last built frame went into; also shifts the stacking order
     * in drawScrollingBackground.
     */
    private byte rotation = 0;
    private static final int[] offsets;
    private static final int[] widthArray;
    private int animPhase = 0;
    public boolean blink;
    public boolean leftSide;
    private static int aboutRange;
    private static int aboutScroll;
    private static int boxY;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * 说明
     * @param g
     */
    private final void drawHelp(Graphics g)
    {
    	// Vertical offset of the title; it grows by one font line plus a pixel for each scrolled
    	// line.
    	int tempCoord = scrollLine * (smallFont.getHeight() + 1);
    	smallFont.getHeight();
    	int y = 0;
    	g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0x000000);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		
		// Scroll bar on the right edge: the window from aboutScroll to aboutScroll + aboutRange
		// out of boxY + 9 lines, black frame, grey track, blue thumb.
		drawVerticalBar(g, 158, 8, aboutScroll,  aboutScroll + aboutRange, boxY + 2 + 7, 0x000000,  0xc0c0c0, 255);		
		g.setColor(0xff0000);
		g.drawString("帮助", WIDTH >> 1, 4 - tempCoord, STRING_ALIGN);

		g.setColor(0xffffff);
		drawTextArea(g, helpLines);

		//显示操作说明
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		           
		 // Each row is 20 pixels tall and starts one row after the help text; with 5 help lines
		 // and aboutScroll 2 the first row lands at y = 40 + 4 * 20 = 120.
		 g.drawImage(images[53], 10, 40+(helpLines.length-aboutScroll+1)*20, 0); 
		 g.drawString("炸弹能全屏幕攻击", 30, 40+(helpLines.length-aboutScroll+1)*20, 0);
		 g.drawImage(images[61], 10, 40+(helpLines.length-aboutScroll+2)*20, 0);
		 g.drawString("增加能量盾牌使飞", 30, 40+(helpLines.length-aboutScroll+2)*20, 0);
		 g.drawString("行器处于无敌状态", 30, 40+(helpLines.length-aboutScroll+3)*20, 0);
		 g.drawImage(images[52], 10, 40+(helpLines.length-aboutScroll+2+2)*20, 0);
		 g.drawString("喷射激光炮", 30, 40+(helpLines.length-aboutScroll+2+2)*20, 0);
		 g.drawImage(images[50], 10, 40+(helpLines.length-aboutScroll+2+3)*20, 0);
		 g.drawString("增长子弹级别", 30, 40+(helpLines.length-aboutScroll+2+3)*20, 0);
		 g.drawImage(images[51], 10, 40+(helpLines.length-aboutScroll+2+4)*20, 0); 
		 g.drawString("增加飞行器能量", 30, 40+(helpLines.length-aboutScroll+2+4)*20, 0); 
		 // The clip is reset so later drawing on this canvas is not cut to the text box.
		 g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Parameter names do not match their roles: posX is the total the bar represents, posY is the
     * frame color, rectColor the track and lineColor the thumb. The thumb runs from value to
     * capacity scaled into height pixels; with height 158, value 10, capacity 20 and a total of
     * 40, it starts 39 pixels down and is 79 - 39 - 2 = 38 pixels tall.
     */
    public final void drawVerticalBar(Graphics g, int height, int lineWidth, int value, int capacity, int posX, int posY, int rectColor, int lineColor)
    {
            int h = height * value / posX;
            // A window end past the total is cut back so the thumb never runs below the track.
            if (capacity > posX)
            {
            	capacity = posX;
            }
             
            g.setColor(posY);
            // Outer frame, one pixel larger on each side than the track drawn next.
            g.fillRect(WIDTH-lineWidth, 20, lineWidth, height);
            g.setColor(rectColor);
            g.fillRect(WIDTH - (lineWidth - 1), 20 + 1, lineWidth - 2, height - 2);
            g.setColor(lineColor);
            g.fillRect(WIDTH - (lineWidth - 1), h + 20 + 1, lineWidth - 2, height * capacity / posX - h - 2);
    }

    /**
     * Shows the label for each open selector; more than one may be drawn in the same frame if
     * several flags are set.
     */
    private final void drawHudLabels(Graphics g) throws Exception
    {

    	if (dialogOpen)
            {
    		drawMenuItem(g, difficultyNames1, 		 coins, 	   0, 2, 0xceffff, 0x404040, 0, 0xFFFFFF, 0, 0x8080FF, -1);
    		
            }
    	if (helpOpen)
            {
            	drawMenuItem(g, difficultyNames1, 		 bombs, 	   0, 2, 0xceffff, 0x404040, 0, 0xFFFFFF, 0, 0x8080FF, -1);
              }
    	if (levelMenuOpen)
            {
    		// The value passed in the arrow slot is one more than settings[0] or settings[3],
    		// chosen by settings[2].
    		drawMenuItem(g, levelNames1, 			choiceIndex, 				   0, settings[2] == 0 ? settings[0] + 1 : settings[3] + 1, 0xceffff, 0x404040, 0, 0xFFFFFF, 0, 0x8080FF, -1);
              }
            
            
    }

   
    /**
     * Only g, labels and focus shape the output; the rest of the color and type arguments are not
     * read here. leftSide flips on every call, so the arrows jitter by 2 pixels every other frame.
     */
    public final void drawMenuItem(Graphics g, String[] labels, int focus, int type,
            int arrowType, int bgColorOn, int bgColorFocus, int frameColor, int textColorOn,
            int textColorFocus, int commandTextColor, int commandBgColor) throws Exception
    {
    	// Focus 4 is special: it switches to one of two single-entry label sets picked by
    	// settings[1] and shows its first entry.
    	if (focus == 4)
        {
            labels = (settings[1] == 1 ? dialogTexts : soundOffLabel);
            focus = 0;
        }
            // In state 3 only the text is drawn, near the bottom edge, anchored HCENTER | BOTTOM
            // (33).
            if (gameState == 3) {
                leftSide = !leftSide;
              
               g.setColor(0xFFFFFF);
          	   g.drawString(labels[focus], 88, HEIGHT-6, 33);
            }
            else 
            {
            	// Two copies of uiImages[9] frame the label, the right one whole and the left one
            	// cut to its top-left 16x16 region; both move 2 pixels on alternate calls.
            	g.drawImage(uiImages[9], 121 - (leftSide ? 0:2), HEIGHT-40, Graphics.BOTTOM | Graphics.LEFT);
            	drawRegionClipped(g, 39 + (leftSide ? 0:2), HEIGHT-56, uiImages[9], 0, 0, 16, 16);
            	leftSide = !leftSide;
            	g.setColor(0xFFFFFF);
            	g.drawString(labels[focus], 88, HEIGHT-41, 33);

            }
    }

    private final void drawInfoScreen(Graphics g) throws Exception
    {
            drawInfoPanel(g);
    }

    /**
     * About screen
     * @param g
     * @throws Exception
     */
    private final void drawInfoPanel(Graphics g) throws Exception
    {
    	// Reaching the info panel marks the game as exiting and requests music track 5 on every
    	// redraw.
    	this.exiting = true;
    	playMusicTrack(5, 0);
		g.setColor(0);
		g.fillRect(0,0,WIDTH,HEIGHT);
		g.drawImage(uiImages[7], 19, 58, 0);
		g.setColor(0xffff00);
		drawTextArea(g, infoLines);
    }

    /**
     * Success interface is displayed
     * @param g
     * @param step
     * @throws Exception
     */
    private final void drawStats(Graphics g, int step) throws Exception
    {
    		g.setColor(0x000000);
    		g.fillRect(0, 0, WIDTH, HEIGHT);
            // Steps past 11 show the full screen; steps below 1 leave only the black background.
            if (step > 11)
            {
                step = 11;
            }
            if (step < 1)
            {
                return;
            }
            switch (step)
            {
	            	case 11:
	            	drawNumber(g, 129, 146, player.score);
	                case 10:
	                	 drawShadowText(g, WIDTH/2-58, 145, "总积分", 0xffffff, 0xF05000);
	                case 9:
	                	drawNumber(g, 129, 126, scoreBase);
	                case 8:
	                	 drawShadowText(g, WIDTH/2-56, 125, "积分", 0xffffff, 0x045004);
	                case 7:
	                	 drawShadowText(g, 75, 103, "=", 0xffffff, 0x045004);
	                	 drawNumber(g, 129, 105, distanceBonus);
	                case 6:
	                	 drawEnergyBar(g);
	                case 5:
	                	 drawShadowText(g, WIDTH/2-56, 90, "能量", 0xffffff, 0x045004);
	                case 4:
	                	 drawShadowText(g, 75, 68, "=", 0xffffff, 0x045004);
	                	 drawNumber(g, 129, 70, energy);
	                case 3:
	                	 drawNumber(g, 115, 56, hitRate);
	                     g.drawImage(images[0], 129, 57, 0);
	                case 2:
	                	 drawShadowText(g, WIDTH/2-56, 55, "击落率", 0xffffff, 0x045004);
	                case 1:
	                	 
	                	 drawOutlinedText(g, WIDTH/2, HEIGHT/2-87, "本关成绩", 0xffffff, 0xF05000, 0x11);
	                	 break;
	                default:
	                	 break;
            }
    }

    /**
     * Clamps a negative player.hp to 0 in place, so the player sprite itself is changed. Each hit
     * point is 3 pixels of green from x = 90, with brown filling the rest of the 57-pixel track;
     * hp 10 gives 30 green and 27 brown pixels, and hp 19 fills the bar.
     */
    private final void drawEnergyBar(Graphics g) throws Exception
    {
            if (player.hp < 0)
            {
                player.hp = 0;
            }

            g.drawImage(images[62], 77, 92, 0);
            
            g.setColor(0x06FF00);
            g.fillRect(WIDTH/2+2, 97, player.hp * 3, 2);

            g.setColor(0x804834);
            g.fillRect(WIDTH/2+2 + player.hp * 3, 97, 57 - player.hp * 3, 2);
    }

    /**
     * Display the text with outline
     * @param g
     * @param x
     * @param y
     * @param text
     * @param fontColor Font color
     * @param outlineColor Outline colour
     */
    private final void drawOutlinedText(Graphics g, int x, int y, String text,  int fontColor,
            int outlineColor, int anchor) throws Exception
    {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.setColor(fontColor);
            g.drawString(text, x, y, anchor);
    }

    private final void drawShadowText(Graphics g, int x, int y, String text, int fontColor,
            int shadowColor) throws Exception
    {
            // Anchor 0 is treated by MIDP as TOP | LEFT, so x and y are the top-left corner.
            drawOutlinedText(g, x, y, text, fontColor, shadowColor, 0 | 0);
    }
    
    /**
     * Draws number right-aligned so its last digit starts at tx, moving 8 pixels left per digit,
     * using the 10-pixel-high digit strip images[69]. Digit d from 1 to 9 is cut at x = 8d - 8 and
     * 0 at x = 72; for 205 the glyphs come from x 32, 72 and 8 at tx, tx - 8 and tx - 16. Only the
     * lowest seven digits appear, and animIndex is overwritten.
     */
    private final void drawNumber(Graphics g, int tx, int ty, int number) throws Exception
    {
            int n = number;
            animIndex = 0;
            while (animIndex < 7)
            {
                    // A number that is 0 from the start still shows one zero; otherwise the loop
                    // stops once the remaining digits run out.
                    if (n == 0)
                    {
                        if (animIndex == 0)
                        {
                                drawImageClipped(g, tx, ty, images[69], 72, 0, 8, 10);
                        }
                            return;
                    }
                    if (n % 10 != 0)
                    {
                        drawImageClipped(g, tx - 8 * animIndex, ty, images[69], (n % 10 * 8) - 8, 0, 8, 10);
                    }
                    else
                    {
                    	drawImageClipped(g, tx - 8 * animIndex, ty, images[69], 72, 0, 8, 10);
                    }
                        n /= 10;
                        animIndex++;
            }
    }


   

    private final void drawLoading(Graphics g) throws Exception
    {
		g.setColor(0xffffff);
		g.fillRect(0, 0, WIDTH, HEIGHT);
        g.drawImage(uiImages[2], 0, 0, 0);
        g.setColor(0);
        g.drawString("载入中，请稍等", WIDTH >> 1, HEIGHT / 2 + 30, 17);
        // The progress bar is only shown in state 1; other states show just the splash and
        // message.
        if (gameState == 1)
        {
                g.setColor(0);
                g.drawRect(28, HEIGHT / 2 + 50, 121, 10);
                g.setColor(0xff0000);
                g.fillRect(29, HEIGHT / 2 + 51, loadProgress2, 9);
        }
    }

    private final void drawTitle(Graphics g) throws Exception
    {
    		g.drawImage(uiImages[0], WIDTH >> 1, 20, 17);
        
            g.drawImage(uiImages[7], WIDTH >> 1, HEIGHT / 2 - 45, 17);
    }

    /**
     * Renders three tile rows of the current chapter into banner slot ((frameNum - 1) / 3) % 6.
     * frameNum % 3 picks the tile sheet and how many 16-pixel tiles each sheet row holds. Tile n
     * is cut at (n % count * 16, n / count * 16), so with 8 per row tile 10 comes from (32, 16).
     */
    private final void buildFrame(int frameNum) throws Exception
    {
    	// chapter is 1-based; chapter 1 reads levelData[0].
    	if (levelBytes == null)
        {
    		levelBytes = levelData[this.chapter - 1];
        }

            try
            {
                int bulletToDodge = 0;
                int numBullets = 0;
                int currentLayer = 0;
                // Number of tile rows in this chapter's map.
                int byteNum = levelBytes.length / NUM_COLUMNS;
                if (frameNum % 3 == 1)
                {
            		bulletToDodge = 100;
            		numBullets = 8;
                }
                else if (frameNum % 3 == 2)
                {
                	bulletToDodge = 116;
                	numBullets = 8;
                }
                else if (frameNum % 3 == 0)
                {
                	bulletToDodge = 147;
                	numBullets = 17;
                }
                
                rotation = (byte)((frameNum - 1) / 3 % 6);

                // Rows are taken from the end of the map backward: with 100 rows, frame 1 reads
                // rows 97 to 99 and each later frame moves the window one row toward the start.
                for (int row = 2; row >= 0; row--)
                {
                    for (int col = NUM_COLUMNS; col-- != 0;)
                    {
                        byte n = levelBytes[(row + byteNum - 3 - (frameNum - 1)) * NUM_COLUMNS + col];
                        drawImageClipped(bufferGraphics[rotation], col * 16, row * 16, images[bulletToDodge], n % numBullets * 16, n / numBullets * 16, 16, 16);
                    }
                }
            }
            catch (Exception e)
            {
            	// A row index before the start of the map throws and ends the frame early;
            	// levelBytes is dropped either way so the next call fetches the map again.
            	levelBytes = null;
            }
            levelBytes = null;
    }
   

  

    /**
     * Stacks the six banners into a 288-pixel column and shifts it by pendingHits. Banner i sits
     * at ((6 - i + rotation) % 6) * 48 + pendingHits - 82; with rotation 0 and pendingHits 0,
     * banner 0 is at -82 and banner 5 at -34. Leaves animIndex at -1.
     */
    private final void drawScrollingBackground(Graphics g) throws Exception
    {
	    	g.setColor(0);
            g.setClip(0, 0, WIDTH, HEIGHT);
            g.fillRect(0, 0, WIDTH, HEIGHT);

            // A dead player cancels the wave overlay.
            if (!player.alive)
            {
            	overlayShown = false;
            }

            animIndex = 5;
            while (animIndex >= 0)
            {
                g.drawImage(bannerImages[animIndex], 0, (6 - animIndex + rotation) % 6 * 48 + pendingHits - 80 - 2, 0);
                animIndex--;
            }
    }
   
    private final void drawPlayer(Graphics g) throws Exception
    {
	       
	        // animFrame loops 0 to 11, which divides evenly by both 2 and 3 for the alternating
	        // exhaust frames.
	        animFrame++;
	        if (animFrame >= 12)
	        {
	        	animFrame = 0;
	        }
	        // Charge glow grows in three steps at levels 1-2, 3-4 and 5-6; from 7 it alternates
	        // two frames by parity.
	        if (chargeLevel > 0)
	        {
	                if (chargeLevel < 3)
	                {
	                	 g.drawImage(images[55], player.posX - 9, player.posY - 12 - 12, 0);    
	                }
	                else if (chargeLevel < 5)
	                {
	                	 g.drawImage(images[56], player.posX - 15, player.posY - 12 - 22, 0);
	                }
	                else if (chargeLevel < 7)
	                {
	                	 g.drawImage(images[57], player.posX - 22, player.posY - 12 - 34, 0);
	                }
	                else {
	                        // At exactly level 17 parity stops changing, so blink toggles each
	                        // frame to keep the alternation going.
	                        if (chargeLevel == 17)
	                        {
	                        	blink = !blink;
	                        }
	                        if (chargeLevel != 17 && chargeLevel % 2 == 0 || (chargeLevel == 17 && blink))
	                        {
	                        	 g.drawImage(images[25], player.posX - 15, player.posY - 12 - 31, 0);
	                        }
	                        else if (chargeLevel != 17 && chargeLevel % 2 == 1 || (chargeLevel == 17 && !blink))
	                        {
	                        	 g.drawImage(images[26], player.posX - 19, player.posY - 12 - 41, 0);
	                        }
	                }
	        }
            // Each ship frame is cut out of a wider strip, so the clip keeps only widthArray[type
            // + 3] pixels around posX and 25 pixels from posY - 12.
            g.setClip(player.posX - widthArray[player.type+3] / 2, player.posY - 12, widthArray[player.type+3], 25);
            g.drawImage(images[1 + player.frame / 3], player.posX-offsets[player.type+3] - widthArray[player.type+3] / 2, player.posY - 12, 0);
            g.setClip(0, 0, WIDTH, HEIGHT);
	        if (keyTwoHeld && !bonusShown)
	        {
	        	g.drawImage(images[22 + animFrame % 2], player.posX - 7, player.posY + 12, 0);
	            g.drawImage(images[22 + animFrame % 2], player.posX + 2, player.posY + 12, 0);
	        }
	            
	        // The twin exhaust flames only show when no special state is running.
	        if (!bonusShown && !dodging && !explosionActive && !boostActive && !barrageActive && !overlayShown&& !player.dying)
	        {
	                g.drawImage(images[20 + animFrame % 2], player.posX - 10, player.posY - 8, Graphics.BOTTOM | Graphics.LEFT);
	                g.drawImage(images[20 + animFrame % 2], player.posX + 5, player.posY - 8, Graphics.BOTTOM | Graphics.LEFT);
	        } 
	        g.drawImage(images[4 + animFrame % 3], player.posX -3, player.posY - 12, Graphics.BOTTOM | Graphics.LEFT);
	        // Two flashes at ticks 2 and 4; after tick 22 the timer is set to -1 so the increment
	        // below leaves it at 0.
	        if (fadeOut)
	        {
	                if (flashTimer == 2 || flashTimer == 4)
	                {
	                        g.drawImage(images[9], player.posX - 18, player.posY - 12, 0);
	                }
	                if (flashTimer > 22)
	                {
	                    fadeOut = false;
	                    flashTimer = -1;
	                }
	                flashTimer++;
	        }

	        // Steps 0 to 7 draw a four-stage muzzle effect, two steps per image; step 8 ends both
	        // firing and attacking. animStep keeps counting up on every call while firing is still
	        // set.
	        if (attacking && player.firing)
	        {
	                switch (player.animStep)
	                {
		                    case 0:
		                    case 1:
		                    {
			                    	g.drawImage(images[7 + 2 * (player.frame / 3)], player.posX - 18, player.posY - 12, 0);
		                    }
		                    break;
		                    case 2:
		                    case 3:
		                    {
		                        	g.drawImage(images[8 + 2 * (player.frame / 3)], player.posX - 18, player.posY - 12, 0);
		                    }
		                    break;
		                    case 4:
		                    case 5:
		                    {
		                       	g.drawImage(images[7], player.posX - 8, player.posY + 13, 0);
		                        g.drawImage(images[7], player.posX + 1, player.posY + 13, 0);
		                    }
		                    break;
		                    case 6:
		                    case 7:
		                    {
		                        g.drawImage(images[8], player.posX - 6, player.posY + 13, 0);
		                        g.drawImage(images[8], player.posX + 1, player.posY + 13, 0);
		                    }
		                    break;
		                    case 8:
		                    {
			                    	player.firing = false;
			                    	attacking = false;
		                    }
		                    break;
	                }
	                player.animStep++;
	        }
	        else if (player.firing)
	        {
	                // Three five-step images, then after step 14 attacking is cleared while
	                // player.firing stays set.
	                if (player.animStep < 5)
	                {
	                	g.drawImage(images[40], player.posX - 27, player.posY - 26, 0);
	                }
		            else if (player.animStep < 10)
		            {
		            	g.drawImage(images[41], player.posX - 18, player.posY - 20, 0);
		            }
		            else if (player.animStep < 15)
		            {
		            	g.drawImage(images[42], player.posX - 15, player.posY - 8, 0);
		            }
	                else
		            {
		            	attacking = false;
		            }
	                player.animStep++;
	        }

	        // phase advances once per call: two frames each of three explosion images, then at
	        // phase 7 the player is marked dead and the death time is stored.
	        if (player.dying)
	        {
		            player.phase++;
		            switch (player.phase)
		            {
			                case 1:	case 2:
			                {
			                	g.drawImage(images[13], player.posX - 15, player.posY - 16, 0);
			                }
			                break;
			                case 3:	case 4:
			                {
			                	
			                	g.drawImage(images[14], player.posX - 13, player.posY - 16, 0);
			                }
			                break;
			                case 5:	case 6:
			                {
			                	g.drawImage(images[15], player.posX - 6, player.posY - 14, 0);
			                }
			                break;
			                case 7:
			                {
			                	  player.alive = false;
				             	  playerDied = true;
				             	  startTime = System.currentTimeMillis();
			                }
			                break;
		            }
	        }
	
	
	        // Shield image changes at ticks 0-2, 3-5 and 6 on; the shield is switched off once the
	        // timer reaches 100.
	        if (closeRange)
	        {
	                if (explosionTimer <= 2)
	                {
	                		g.drawImage(images[35], player.posX - 14, player.posY - 19, 0);
	                }
	                else if (explosionTimer <= 5)
	                {
	                		g.drawImage(images[34], player.posX - 19, player.posY - 15, 0);
	                }
	                else
	                {
	                		g.drawImage(images[36], player.posX - 17, player.posY - 15, 0);
	                }

	                if(explosionTimer >=100)
	             	{
	                	closeRange = false;
	             	}
	                explosionTimer++;
	        }

            // A pending reset clears the hit counter once and drops the request.
            if (player.resetHit)
            {
            		player.resetHit = false;
            		player.hitCount = 0;
            }

    }
    
    /**
     * Cycles three beam images above the player on barrageTimer % 3; this method only reads the
     * timer, apart from resetting it to 0 once it passes 50.
     */
    private final void drawBarrage(Graphics g) throws Exception
    {
    	 if (barrageTimer % 3 == 0)
             {
    			 g.drawImage(images[27], player.posX - 10, player.posY - 130, 0);   
                    
             }
    	 else
	    	 if (barrageTimer % 3 == 1)
	         {
	    		 g.drawImage(images[28], player.posX - 15, player.posY - 131, 0);    
	         }
	         else if (barrageTimer % 3 == 2)
	         {
	        	 g.drawImage(images[29], player.posX -7, player.posY-100, 0);    
	         }
	    	 if (barrageTimer > 50)
	             {
	    			 barrageActive = false;
	                 barrageTimer = 0;
	             }
    }

    	
    /**
     * Maps level ranges to icon indices: up to 3 gives 82, 4-8 gives 83, 9-13 gives 84, 14-18
     * gives 85, anything higher gives 0. Values of 0 or below also fall in the first range.
     */
    private final int iconForLevel(int lvl) throws Exception {
    	if (lvl <= 3)
        {
                return 82;
        }

        if (lvl <= 8)
        {
                return 83;
        }

        if (lvl <= 13)
        {
                return 84;
        }
        if (lvl <= 18)
        {
                return 85;
        }
        return 0;
    }
    
    
    
	
    /**
     * Walks all 48 slots of enemies, so that array must hold at least 48 sprites. frame % 3 picks
     * state 16, 17 or 18 with a matching offset for drawState.
     */
    private final void drawMarkers(Graphics g) throws Exception
    {
		animIndex = 0;
		while (animIndex < 48) 
		{
			if(enemies[animIndex].alive){
				switch(enemies[animIndex].frame % 3)
				 {
				case 0:
					drawState(16,enemies[animIndex].type,(enemies[animIndex].posX) - 1,(enemies[animIndex].posY) - 4);
					break;
				case 1:
					drawState(17,enemies[animIndex].type,(enemies[animIndex].posX) - 1,(enemies[animIndex].posY) - 8);
					break;
				case 2:
					drawState(18,enemies[animIndex].type,(enemies[animIndex].posX) - 2,(enemies[animIndex].posY) - 16);
					break;
			}
			
		}
			animIndex++;
	  }	  
	}


    /**
     * Draws a column chainLength * 8 pixels tall above the player; beyond 4 links the top is
     * rebuilt from segments 4 links apart. For chainLength 10, one images[32] segment is drawn at
     * posY - 35 and then an images[31] top 16 pixels tall at posY - 24. stackCount is left with
     * the last value used.
     */
    private final void drawStack(Graphics g) throws Exception 
    {
        stackCount = chainLength;       
        drawImageClipped(g, player.posX - 16, player.posY - stackCount * 8 - 8, images[30], 0, 0, 32, stackCount * 8);
        if (stackCount <= 4)
        {
        	return;
        }
        else 
        {
	        for (stackCount = chainLength - 4; stackCount > 4; stackCount -= 4)
	        {
	        	g.drawImage(images[32], player.posX - 16, player.posY - stackCount * 8 - 8 + 21, 0);
	        }
	        drawImageClipped(g, player.posX - 16, player.posY - stackCount * 8 - 8, images[31], 0, 0, 32, stackCount * 8);    
        }
    }
	
	    
    /**
	 * Draws the base
	 */
	private final void drawBase(Graphics g) 
	{
		// Five 28-pixel segments are stacked upward from baseY, then the top piece, all lifted by
		// 8 pixels per chain link. stackCount ends at 6.
		for (stackCount = 1; stackCount < 6; stackCount++)
		{
	    	g.drawImage(images[32], baseX - 16, baseY - stackCount * 28- 28 - chainLength * 8 , 0);
	    }
	    g.drawImage(images[31], baseX - 16, baseY - 28 - chainLength * 8, 0);
	}	
  
    private final void drawWave(Graphics g) throws Exception 
    {
		// Stage 6 or more ends the overlay without drawing.
		if(stage >=6 )
		{
			overlayShown = false;
			return;
		}
		// Picks one of four frames, images[46] to images[49]; stage 5 wraps back to the first.
		animPhase = stage % 4;
		
		// The centre piece rises 40 pixels per stage, from y 160 at stage 0 to y -40 at stage 5.
		g.drawImage(images[33], 61 , 160 - stage*40, 0);
		// Anchor 3 is HCENTER | VCENTER; the six copies form two columns narrowing toward the
		// bottom.
		g.drawImage(images[46 + animPhase], 30 , 50, 3);
		g.drawImage(images[46 + animPhase], 146 , 50, 3);			
		g.drawImage(images[46 + animPhase], 40 , 100, 3);
		g.drawImage(images[46 + animPhase], 136 , 100, 3);
		g.drawImage(images[46 + animPhase], 50 , 150, 3);
		g.drawImage(images[46 + animPhase], 126 , 150, 3);
	}
	    
    /**
     * Draws enemies2[animIndex] as a 16-pixel sprite centred on its position plus (ax, ay). Phase
     * 0-12 picks one of three images; at phase 4 and 8 the ranges overlap and two images are
     * drawn. When boosted the sprite also drops by phase pixels.
     */
    private final void drawSmallEnemy(Graphics g,int ax,int ay) throws Exception 
    {
        if( enemies2[animIndex].phase >= 0 && enemies2[animIndex].phase <= 4 )
	    {                 	
        	g.drawImage(images[43], enemies2[animIndex].posX-8 + ax, boosted ?(enemies2[animIndex].posY-8+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-8 + ay), 0);	              
    	}								
		if( 4 <= enemies2[animIndex].phase && enemies2[animIndex].phase <= 8 )
	    {
			g.drawImage(images[44], enemies2[animIndex].posX-8 + ax, boosted ?(enemies2[animIndex].posY-8+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-8 + ay), 0);
		}
		if( 8 <= enemies2[animIndex].phase && enemies2[animIndex].phase <= 12 )
	    {
			g.drawImage(images[45], enemies2[animIndex].posX-8 + ax, boosted ?(enemies2[animIndex].posY-8+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-8 + ay), 0);
		}
	}
    /**
     * Same as drawSmallEnemy for a 32-pixel sprite, with four phase bands (0-4, 4-6, 6-9, 9-12)
     * and the same overlaps at the band edges.
     */
    private final void drawLargeEnemy(Graphics g,int ax,int ay) throws Exception 
    {
	       if( enemies2[animIndex].phase >= 0 && enemies2[animIndex].phase <= 4 )
	       {    
	    	   
	    	  g.drawImage(images[46], enemies2[animIndex].posX-16 + ax, boosted ?(enemies2[animIndex].posY-16+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-16 + ay), 0);
    	   }								
	    	if( 4 <= enemies2[animIndex].phase && enemies2[animIndex].phase <= 6 )
	       {
	    		g.drawImage(images[47], enemies2[animIndex].posX-16 + ax, boosted ?(enemies2[animIndex].posY-16+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-16 + ay), 0);
	    	}
	    	if( 6 <= enemies2[animIndex].phase && enemies2[animIndex].phase <= 9 )
	       {
	    		g.drawImage(images[48], enemies2[animIndex].posX-16 + ax, boosted ?(enemies2[animIndex].posY-16+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-16 + ay), 0);
	    	}
	       if( 9 <= enemies2[animIndex].phase && enemies2[animIndex].phase <= 12 )
	       {    	   
	        	g.drawImage(images[49], enemies2[animIndex].posX-16 + ax, boosted ?(enemies2[animIndex].posY-16+ ay + enemies2[animIndex].phase) : (enemies2[animIndex].posY-16 + ay), 0);
	       }
	}    

    /**
     * Uses the first free slot of the 30 in bullets2, placed relative to the current
     * enemies2[animIndex]. phase is stored as -speed and kind as type. If every slot is in use,
     * the shot is dropped with no error.
     */
    private final void spawnShot( int tempX, int tempY, int speed , int type ) throws Exception 
		{
			int i = 0;
			for( i=0; i <30; i++ )
			{
				if( bullets2[i].alive == false )
				{
					bullets2[i].posX = enemies2[animIndex].posX + tempX;
					bullets2[i].posY = enemies2[animIndex].posY + tempY ;
		            bullets2[i].alive = true;
		            bullets2[i].phase = 0-speed;	  
		            bullets2[i].kind = type;	                      
		            return;
		        }
		    }
	    }
    /**
     * Same slot search as spawnShot, but x and y are absolute screen coordinates and need no
     * current enemy.
     */
    private final void spawnEffect( int x, int y, int speed , int type ) throws Exception 
	{
		int i = 0;
		for( i=0; i <30; i++ )
		{
			if( bullets2[i].alive == false )
			{
				bullets2[i].posX = x;
				bullets2[i].posY = y ;
				bullets2[i].alive = true;
				bullets2[i].phase = 0-speed;	  
				bullets2[i].kind = type;	                      
				return;
		     }
		}
	}
}
