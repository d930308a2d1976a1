/*
 * Draws one frame of the game's moving objects: explosion debris, enemies and the small images
 * built from the shared images table. paintDebris and paintActors walk the debris and enemies2
 * pools with the shared field loopIndex as cursor. The helpers setDirection and drawBulletFrame
 * read the entry at loopIndex, so they only make sense while one of those loops is running.
 * Exploding actors advance their own tick, emit a one-time burst of shots through spawnShot and
 * clear the bossAlert or bossPhaseB flags. drawFrame, drawFrameSet, drawStatusImage and
 * drawBulletFrame draw on screenGraphics rather than on the Graphics passed to the paint methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public final short[] offsets = new short[] { -27, 12, 35, -35, 19, 27, -12, -4, 4, -19 };
	public int chapter;
	public int stage = 0;
	/**
	 * Shared loop cursor. paintDebris and paintActors overwrite it, and setDirection and
	 * drawBulletFrame read enemies2[loopIndex] or bullets[loopIndex], so it must point at the
	 * intended entry when those are called.
	 */
	public int loopIndex;
	/**
	 * Signs written by setDirection: -1 for a negative delta, 1 for zero or positive.
	 */
	public int dirX, dirY;
	public int level;
	public short walkDirection;
	public boolean scrolling;
	/**
	 * Flipped once every time a non-exploding type 15 actor is drawn; it picks source column 0 or
	 * 48 of images[58].
	 */
	public boolean blink;
	public int jumpStep;
	public int jumpPhase;
	/**
	 * Set to false on every frame a type 5, 15 or 26 actor is drawn exploding.
	 */
	public boolean bossAlert = false;
	public static final String[] dialogTexts;
	public boolean fadeOut = false;
	public Graphics screenGraphics;
	private static Player music;
	/**
	 * The highest index reached here is 188, from drawFrame(181, 7), which is the last of the 189
	 * slots.
	 */
	public Image[] images = new Image[189];
	public boolean dataLoaded = false;
	public Image background = null;
	public long frameDelay = 9L;
	public int cameraX;
	public int animFrame2;
	public int frameIndex;
	public boolean gameOver2 = false;
	/**
	 * Flipped on every draw of a non-exploding type 11 actor, choosing source x 0 or 33 of
	 * images[118]; all type 11 actors share it, so two of them drawn in one frame toggle it twice.
	 */
	public boolean exitFlag;
	public boolean running = false;
	public Sprite player = null;
	public Sprite[] enemies2 = null;
	public Sprite[] bullets = null;
	/**
	 * While above zero, each draw of a type 15 actor adds the images[131] overlay and takes one
	 * off, so a value of 5 shows the overlay for five draws.
	 */
	public int attackTimer = 0;
	/**
	 * Set to false on every frame a type 6, 18 or 27 actor is drawn exploding.
	 */
	public boolean bossPhaseB = false;
	/**
	 * paintDebris reads entries 0 to 29, so the array needs at least 30 non-null entries or the
	 * loop throws.
	 */
	public Sprite[] debris = null;
	private int lastKey = -1;

	// restos de explosión: tipos 1 y 3 son pequeños, el resto grandes
	private final void paintDebris(Graphics graphics) throws Exception {
		// There is no catch here, so a null entry ends the whole method with an exception.
		for (this.loopIndex = 0; this.loopIndex < 30; this.loopIndex++) {
			if (this.debris[this.loopIndex].active) {
				// During scrolling, debris of type 0, 1 or 2 drifts down one pixel per frame to
				// follow the scroll; types 3 and above stay put.
				if (this.scrolling && this.debris[this.loopIndex].type < 3) {
					this.debris[this.loopIndex].posY++;
				}
				// A negative tick counts up to zero without drawing, so tick -3 appears three
				// frames later.
				if (this.debris[this.loopIndex].tick < 0) {
					// retardo antes de aparecer
					this.debris[this.loopIndex].tick++;
				} else {
					// Large debris is drawn 16 pixels up and left of posX,posY from images 46 to
					// 49; small debris is drawn 8 pixels up and left from images 43 to 45.
					if (this.debris[this.loopIndex].type != 1 && this.debris[this.loopIndex].type != 3) {
						// The ranges share their end points, so at tick 4, 6 and 9 two frames are
						// drawn and the later one lands on top.
						if (this.debris[this.loopIndex].tick >= 0 && this.debris[this.loopIndex].tick <= 4) {
							graphics.drawImage(this.images[46], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
						if (4 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 6) {
							graphics.drawImage(this.images[47], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
						if (6 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 9) {
							graphics.drawImage(this.images[48], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
						if (9 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 12) {
							graphics.drawImage(this.images[49], this.debris[this.loopIndex].posX - 16, this.debris[this.loopIndex].posY - 16, 0);
						}
					} else {
						if (this.debris[this.loopIndex].tick >= 0 && this.debris[this.loopIndex].tick <= 4) {
							graphics.drawImage(this.images[43], this.debris[this.loopIndex].posX - 8, this.debris[this.loopIndex].posY - 8, 0);
						}
						if (4 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 8) {
							graphics.drawImage(this.images[44], this.debris[this.loopIndex].posX - 8, this.debris[this.loopIndex].posY - 8, 0);
						}
						if (8 <= this.debris[this.loopIndex].tick && this.debris[this.loopIndex].tick <= 12) {
							graphics.drawImage(this.images[45], this.debris[this.loopIndex].posX - 8, this.debris[this.loopIndex].posY - 8, 0);
						}
					}
					// Drawing covers ticks 0 through 12, thirteen frames in all; the entry is
					// switched off once tick reaches 13.
					this.debris[this.loopIndex].tick++;
					if (this.debris[this.loopIndex].tick > 12) {
						this.debris[this.loopIndex].active = false;
					}
				}
			}
		}
	}

	// elige una de ocho direcciones hacia el desplazamiento dado
	private void setDirection(int deltaX, int deltaY) throws Exception { if (deltaX < 0) {
	    // A zero delta takes the positive branch, so deltaX = deltaY = 0 ends as direction 0.
	    this.dirX = -1;
	    deltaX = 0 - deltaX;
	  } else {
	    this.dirX = 1;
	  } 
	  if (deltaY < 0) {
	    this.dirY = -1;
	    deltaY = 0 - deltaY;
	  } else {
	    this.dirY = 1;
	  } 
	  // After this step deltaX and deltaY are absolute values. If |dy| is at least 2.5 times |dx|
	  // the result is 0; if it is at least 0.4 times |dx| it is 7; otherwise it is 6. Example: dx
	  // 10, dy 2 gives 4 < 50 and 10 < 20, so 6; dx 5, dy 5 gives 10 < 25 but 25 >= 10, so 7.
	  if (2 * deltaY >= 5 * deltaX) {
	    this.enemies2[this.loopIndex].direction = 0;
	  } else if (5 * deltaY >= 2 * deltaX) {
	    this.enemies2[this.loopIndex].direction = 7;
	  } else {
	    this.enemies2[this.loopIndex].direction = 6;
	  } 
	  // A negative x mirrors the base value with (8 - d) % 8: 0 stays 0, 7 becomes 1 and 6 becomes
	  // 2.
	  if (this.dirX == -1) {
	    this.enemies2[this.loopIndex].direction = (8 - this.enemies2[this.loopIndex].direction) % 8;
	  }
	  // A negative y then maps d to (12 - d) % 8: 0 becomes 4, 7 becomes 5, 1 becomes 3, and 6 and
	  // 2 stay put. Example: dx -5, dy -5 gives 7, then 1, then 3.
	  if (this.dirY == -1) {
	    this.enemies2[this.loopIndex].direction = (8 - this.enemies2[this.loopIndex].direction + 4) % 8;
	  } }
	
	/**
	 * Draws every active enemy slot, 0 to 23, in two passes: types for which isPassableType is
	 * false first, then the rest on top. A non-exploding actor draws its own images. An exploding
	 * one calls drawLargeEnemy or drawSmallEnemy and increments tick.
	 */
	private void paintActors(Graphics graphics) throws Exception {
		// Only NullPointerException is caught; any other exception leaves this method.
		try {
			for (this.loopIndex = 0; this.loopIndex < 24; this.loopIndex++) {
				if (this.enemies2[this.loopIndex].active && !isPassableType(this.enemies2[this.loopIndex].type)) {
					switch (this.enemies2[this.loopIndex].type) {
					case 0:
						// Each case uses the same pattern: a non-exploding actor draws and breaks,
						// while an exploding one falls through to the explosion draw and tick
						// increment below.
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.enemies2[this.loopIndex].powered ? this.images[101] : this.images[102],
									this.enemies2[this.loopIndex].posX - 8, this.enemies2[this.loopIndex].posY - 8, 0);
							break;
						}
						drawSmallEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 1:
						if (!this.enemies2[this.loopIndex].exploding) {
							// animCounter / 4 % 2 swaps images every four counts: 0 to 3 draw 103,
							// 4 to 7 draw 104, and 8 draws 103 again.
							graphics.drawImage(this.images[(103 + this.enemies2[this.loopIndex].animCounter / 4 % 2)],
									this.enemies2[this.loopIndex].posX - 12, this.enemies2[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 2:
					case 7:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[105 + this.enemies2[this.loopIndex].animCounter / 4 % 2],
									this.enemies2[this.loopIndex].posX - 12, this.enemies2[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 5:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[112], this.enemies2[this.loopIndex].posX - 26,
									this.enemies2[this.loopIndex].posY - 22, 0);
							graphics.drawImage(this.images[111], this.enemies2[this.loopIndex].posX - 15,
									this.enemies2[this.loopIndex].posY - 27, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						// Shots spawn only while tick is still 0, the first exploding frame,
						// because tick is incremented right after; each spawnShot call gets an
						// offset from the actor and two further values.
						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(-11, 5, 2, 1);
							spawnShot(11, 1, 3, 2);
							spawnShot(0, -11, 7, 1);
							spawnShot(-6, 4, 8, 2);
							spawnShot(3, 4, 11, 1);
						}
						this.enemies2[this.loopIndex].tick++;
						// Cleared on every exploding frame, not just the first.
						this.bossAlert = false;
						break;

					case 10:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[117], this.enemies2[this.loopIndex].posX - 8,
									this.enemies2[this.loopIndex].posY - 24, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);

						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(0, -8, 1, 1);
							spawnShot(0, 8, 3, 1);
							spawnShot(0, 1, 8, 1);
						}

						this.enemies2[this.loopIndex].tick++;
						break;

					case 11:
						if (!this.enemies2[this.loopIndex].exploding) {
							// Draws a 32 by 96 region whose source x alternates between 0 and 33
							// on every draw.
							drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 16,
									this.enemies2[this.loopIndex].posY - 48, this.images[118], this.exitFlag ? 0 : 33, 0,
									32, 96);

							this.exitFlag = !this.exitFlag;
							break;
						}
						drawLargeEnemy(graphics, 0, 0);

						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(0, 12, 1, 2);
							spawnShot(0, -13, 2, 2);
							spawnShot(1, 4, 7, 1);
							spawnShot(-1, -2, 9, 1);
						}

						this.enemies2[this.loopIndex].tick++;
						break;

					case 12:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[119], this.enemies2[this.loopIndex].posX - 16,
									this.enemies2[this.loopIndex].posY - 48, 0);

							// variant picks the parts drawn over images[119]: 0 draws two
							// images[130], 1 draws images[130] above images[129], and 2 draws only
							// images[129] in the upper spot; any other value draws the base alone.
							if (this.enemies2[this.loopIndex].variant == 0) {
								graphics.drawImage(this.images[130],
										this.enemies2[this.loopIndex].posX - 8, this.enemies2[this.loopIndex].posY - 8 - 29,
										0);
								graphics.drawImage(this.images[130],
										this.enemies2[this.loopIndex].posX - 8, this.enemies2[this.loopIndex].posY - 8 - 16,
										0);
								break;
							}
							if (this.enemies2[this.loopIndex].variant == 1) {
								graphics.drawImage(this.images[130],
										this.enemies2[this.loopIndex].posX - 8, this.enemies2[this.loopIndex].posY - 8 - 29,
										0);
								graphics.drawImage(this.images[129],
										this.enemies2[this.loopIndex].posX - 12,
										this.enemies2[this.loopIndex].posY - 12 - 16, 0);
								break;
							}
							if (this.enemies2[this.loopIndex].variant == 2) {
								graphics.drawImage(this.images[129],
										this.enemies2[this.loopIndex].posX - 12,
										this.enemies2[this.loopIndex].posY - 12 - 29, 0);
							}
							break;
						}
						drawLargeEnemy(graphics, 0, 10);

						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(3, 8, 1, 1);
							spawnShot(-3, -6, 2, 1);
							spawnShot(0, 22, 5, 2);
							spawnShot(0, -23, 5, 2);
							spawnShot(2, -9, 8, 1);
							spawnShot(-4, 0, 10, 2);
							spawnShot(1, 3, 12, 1);
						}
						this.enemies2[this.loopIndex].tick++;
						break;

					case 15:
						if (!this.enemies2[this.loopIndex].exploding) {
							// A 48 by 160 region whose source x alternates between 0 and 48
							// through blink; images[132] is always drawn over it.
							drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 24,
									this.enemies2[this.loopIndex].posY - 80, this.images[58], this.blink ? 0 : 48, 0, 48,
									160);

							graphics.drawImage(this.images[132], this.enemies2[this.loopIndex].posX - 23,
									this.enemies2[this.loopIndex].posY - 82, 0);

							if (this.attackTimer > 0) {
								graphics.drawImage(this.images[131], this.enemies2[this.loopIndex].posX - 23, this.enemies2[this.loopIndex].posY - 82, 0);
								this.attackTimer--;
							}

							this.blink = !this.blink;
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(3, 38, 1, 2);
							spawnShot(-3, -36, 1, 2);
							spawnShot(1, 2, 3, 1);
							spawnShot(0, 12, 5, 2);
							spawnShot(0, -13, 5, 2);
							spawnShot(2, -5, 8, 1);
							spawnShot(-4, 4, 10, 1);
							spawnShot(-1, -31, 14, 2);
							spawnShot(2, 30, 15, 2);
							spawnShot(-2, -14, 17, 1);
							spawnShot(1, 17, 18, 1);
						}
						this.enemies2[this.loopIndex].tick++;
						this.bossAlert = false;
						break;

					case 16:
						if (!this.enemies2[this.loopIndex].exploding) {
							// setDirection writes enemies2[loopIndex].direction, which drawFrame
							// uses straight away to pick one of eight images starting at 134;
							// loopIndex is this loop's cursor, so the right actor is updated.
							setDirection(player.posX - this.enemies2[this.loopIndex].posX, player.posY - this.enemies2[this.loopIndex].posY);
							drawFrame(134, this.enemies2[this.loopIndex].direction, this.enemies2[this.loopIndex].posX, this.enemies2[this.loopIndex].posY - 12);
							break;
						}
						
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 17:
						if (!this.enemies2[this.loopIndex].exploding) {
							// In chapter 2 images[146] is drawn 8 pixels above posY; in every
							// other chapter images[59] is drawn 10 pixels above.
							graphics.drawImage(this.images[((this.chapter == 2) ? 146 : 59)],
									this.enemies2[this.loopIndex].posX - 8,
									(this.chapter == 2) ? (this.enemies2[this.loopIndex].posY - 8)
											: (this.enemies2[this.loopIndex].posY - 10),
									0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 18:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[133], this.enemies2[this.loopIndex].posX - 24,
									this.enemies2[this.loopIndex].posY - 26 - 48, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);

						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(8, 58, 1, 1);
							spawnShot(-3, -16, 1, 2);
							spawnShot(7, 112, 3, 2);
							spawnShot(-1, 70, 4, 1);
							spawnShot(0, 51, 5, 2);
							spawnShot(9, -1, 5, 2);
							spawnShot(2, 80, 8, 1);
							spawnShot(-2, 41, 9, 2);
							spawnShot(2, 63, 9, 2);
							spawnShot(-4, 100, 10, 1);
							spawnShot(0, 30, 12, 2);
							spawnShot(-9, 70, 14, 1);
						}
						this.bossPhaseB = false;
						this.enemies2[this.loopIndex].tick++;
						break;

					case 19:
						if (!this.enemies2[this.loopIndex].exploding) {
							// frame goes through drawFrameSet's ten-to-five mapping with a
							// 12-pixel offset on both axes.
							drawFrameSet(142, 12, this.enemies2[this.loopIndex].frame, this.enemies2[this.loopIndex].posX, this.enemies2[this.loopIndex].posY);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 20:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[148], this.enemies2[this.loopIndex].posX - 8,
									this.enemies2[this.loopIndex].posY - 8, 0);
							break;
						}
						drawSmallEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 21:
						if (!this.enemies2[this.loopIndex].exploding) {
							setDirection(player.posX - this.enemies2[this.loopIndex].posX, player.posY - this.enemies2[this.loopIndex].posY);
							graphics.drawImage(this.images[149], this.enemies2[this.loopIndex].posX - 12, this.enemies2[this.loopIndex].posY - 12, 0);
							drawFrame(173, this.enemies2[this.loopIndex].direction, this.enemies2[this.loopIndex].posX, this.enemies2[this.loopIndex].posY - 12);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 22:
						if (!this.enemies2[this.loopIndex].exploding) {
							setDirection(player.posX - this.enemies2[this.loopIndex].posX, player.posY - this.enemies2[this.loopIndex].posY);
							graphics.drawImage(this.images[150], this.enemies2[this.loopIndex].posX - 12, this.enemies2[this.loopIndex].posY - 12, 0);
							drawFrame(181, this.enemies2[this.loopIndex].direction, this.enemies2[this.loopIndex].posX, this.enemies2[this.loopIndex].posY - 12);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 27:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[164], this.enemies2[this.loopIndex].posX - 65,
									this.enemies2[this.loopIndex].posY - 36, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(14, 28, 1, 1);
							spawnShot(-23, -16, 1, 2);
							spawnShot(7, -12, 3, 2);
							spawnShot(-1, 20, 4, 1);
							spawnShot(20, 0, 5, 2);
							spawnShot(9, -13, 5, 2);
							spawnShot(-22, 8, 8, 1);
							spawnShot(-12, -24, 9, 2);
							spawnShot(2, 5, 9, 2);
							spawnShot(-4, 11, 10, 1);
							spawnShot(0, 30, 12, 2);
							spawnShot(-9, -17, 14, 1);
						}
						this.enemies2[this.loopIndex].tick++;
						this.bossPhaseB = false;
						break;

					case 28:
						if (!this.enemies2[this.loopIndex].exploding) {
							setDirection(player.posX - this.enemies2[this.loopIndex].posX, player.posY - this.enemies2[this.loopIndex].posY);
							drawFrame(165, this.enemies2[this.loopIndex].direction, this.enemies2[this.loopIndex].posX, this.enemies2[this.loopIndex].posY - 12);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;
					}

					// The hit flash shows images 71 + hitFrame / 2, so hitFrame 0 to 5 gives 71,
					// 71, 72, 72, 73, 73; after hitFrame passes 5 the flash stops and the counter
					// resets to 0.
					if (this.enemies2[this.loopIndex].hitFlash == true) {
						graphics.drawImage(this.images[71 + this.enemies2[this.loopIndex].hitFrame / 2], this.enemies2[this.loopIndex].posX + this.enemies2[this.loopIndex].hitOffsetX - 8,
								this.enemies2[this.loopIndex].posY + this.enemies2[this.loopIndex].hitOffsetY - 12, 0);
						this.enemies2[this.loopIndex].hitFrame++;
						if (this.enemies2[this.loopIndex].hitFrame > 5) {
							this.enemies2[this.loopIndex].hitFlash = false;
							this.enemies2[this.loopIndex].hitFrame = 0;
						}
					}
				}
			}
			// The second pass runs after the first has finished, so these actors are drawn over
			// the first pass's actors.
			for (this.loopIndex = 0; this.loopIndex < 24; this.loopIndex++) {
				if (this.enemies2[this.loopIndex].active && isPassableType(this.enemies2[this.loopIndex].type)) {
					switch (this.enemies2[this.loopIndex].type) {
					case 3:
					case 8:
						if (!this.enemies2[this.loopIndex].exploding) {
							// animCounter below 4 or from 8 to 11 draws images[107]; 4 to 7, and
							// 12 or more, draws images[108].
							if (this.enemies2[this.loopIndex].animCounter < 4) {
								graphics.drawImage(this.images[107], this.enemies2[this.loopIndex].posX - 16,
										this.enemies2[this.loopIndex].posY - 12, 0);
								break;
							}
							if (this.enemies2[this.loopIndex].animCounter < 8) {
								graphics.drawImage(this.images[108], this.enemies2[this.loopIndex].posX - 16,
										this.enemies2[this.loopIndex].posY - 12, 0);
								break;
							}
							if (this.enemies2[this.loopIndex].animCounter < 12) {
								graphics.drawImage(this.images[107], this.enemies2[this.loopIndex].posX - 16,
										this.enemies2[this.loopIndex].posY - 12, 0);
								break;
							}
							graphics.drawImage(this.images[108], this.enemies2[this.loopIndex].posX - 16,
									this.enemies2[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 4:
						if (!this.enemies2[this.loopIndex].exploding) {
							// images[109] while animCounter is under 7, images[110] from 7 on.
							if (this.enemies2[this.loopIndex].animCounter < 7) {
								graphics.drawImage(this.images[109], this.enemies2[this.loopIndex].posX - 12,
										this.enemies2[this.loopIndex].posY - 8, 0);
							} else {
								graphics.drawImage(this.images[110], this.enemies2[this.loopIndex].posX - 12,
										this.enemies2[this.loopIndex].posY - 8, 0);
							}
							if (this.enemies2[this.loopIndex].powered) {
								// animCounter % 4 alternates the two side flashes every two
								// counts: 0 and 1 draw images[80], 2 and 3 draw images[81], each
								// 10 pixels left and right of centre.
								if (this.enemies2[this.loopIndex].animCounter % 4 < 2) {
									graphics.drawImage(this.images[80], this.enemies2[this.loopIndex].posX + 10 - 8,
											this.enemies2[this.loopIndex].posY + 5 - 8, 0);
									graphics.drawImage(this.images[80], this.enemies2[this.loopIndex].posX - 10 - 8,
											this.enemies2[this.loopIndex].posY + 5 - 8, 0);
									break;
								}
								graphics.drawImage(this.images[81], this.enemies2[this.loopIndex].posX + 10 - 8,
										this.enemies2[this.loopIndex].posY + 5 - 8, 0);
								graphics.drawImage(this.images[81], this.enemies2[this.loopIndex].posX - 10 - 8,
										this.enemies2[this.loopIndex].posY + 5 - 8, 0);
							}
							break;
						}
						this.enemies2[this.loopIndex].tick++;
						drawSmallEnemy(graphics, 0, 0);
						break;

					case 6:
						if (!this.enemies2[this.loopIndex].exploding) {
							// This type advances its own counter here, wrapping at 16, so each
							// draw of it moves its animation on by one step.
							this.enemies2[this.loopIndex].animCounter = (this.enemies2[this.loopIndex].animCounter + 1) % 16;
							graphics.drawImage(this.images[113], this.enemies2[this.loopIndex].posX - 29, this.enemies2[this.loopIndex].posY - 50, 0);
							
							// Counts 0 to 7 draw rows 0 to 19 of images[114] and counts 8 to 15
							// draw rows 20 to 38, at two heights on each side of the body.
							if (this.enemies2[this.loopIndex].animCounter / 8 % 2 == 0) {
								drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 29 - 33,
										this.enemies2[this.loopIndex].posY - 45 + 1, this.images[114], 0, 0, 33,
										20);

								drawRegionClipped(graphics, this.enemies2[this.loopIndex].posX + 29,
										this.enemies2[this.loopIndex].posY - 45 + 1, this.images[114], 0, 0, 33,
										20);

								drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 29 - 33,
										this.enemies2[this.loopIndex].posY - 19 + 1, this.images[114], 0, 0, 33,
										20);

								drawRegionClipped(graphics, this.enemies2[this.loopIndex].posX + 29,
										this.enemies2[this.loopIndex].posY - 19 + 1, this.images[114], 0, 0, 33,
										20);
							} else {
								drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 29 - 33,
										this.enemies2[this.loopIndex].posY - 45 + 15, this.images[114], 0, 20, 33,
										19);

								drawRegionClipped(graphics, this.enemies2[this.loopIndex].posX + 29,
										this.enemies2[this.loopIndex].posY - 45 + 15, this.images[114], 0, 20, 33,
										19);

								drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 29 - 33,
										this.enemies2[this.loopIndex].posY - 19 + 15, this.images[114], 0, 20, 33,
										19);

								drawRegionClipped(graphics, this.enemies2[this.loopIndex].posX + 29,
										this.enemies2[this.loopIndex].posY - 19 + 15, this.images[114], 0, 20, 33,
										19);
							}
							break;
						}
						drawLargeEnemy(graphics, 0, 0);

						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(-11, 3, 1, 1);
							spawnShot(11, -1, 2, 2);
							spawnShot(0, 7, 7, 1);
							spawnShot(-6, -4, 8, 2);
							spawnShot(3, -4, 11, 1);
						}
						this.enemies2[this.loopIndex].tick++;
						this.bossPhaseB = false;
						break;

					case 13:
					case 14:
					case 25:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[120], this.enemies2[this.loopIndex].posX - 16,
									this.enemies2[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 23:
					case 51:
						if (!this.enemies2[this.loopIndex].exploding) {
							// variant is added to 151, so variant 0 draws images[151], 1 draws 152
							// and so on.
							graphics.drawImage(this.images[151 + enemies2[this.loopIndex].variant], this.enemies2[this.loopIndex].posX - 16,
									this.enemies2[this.loopIndex].posY - 12, 0);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 24:
						if (!this.enemies2[this.loopIndex].exploding) {
							drawFrame(154, this.enemies2[this.loopIndex].variant, this.enemies2[this.loopIndex].posX, this.enemies2[this.loopIndex].posY - 16);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						this.enemies2[this.loopIndex].tick++;
						break;

					case 26:
						if (!this.enemies2[this.loopIndex].exploding) {
							graphics.drawImage(this.images[162], this.enemies2[this.loopIndex].posX - 46,
									this.enemies2[this.loopIndex].posY - 32, 0);
							// animCounter % 2 * 12 picks source row 0 or 12 of images[163] for the
							// 48 by 12 strip under the body.
							drawImageClipped(graphics, this.enemies2[this.loopIndex].posX - 46 + 22,
									this.enemies2[this.loopIndex].posY - 32 + 46, this.images[163], 0,
									this.enemies2[this.loopIndex].animCounter % 2 * 12, 48, 12);
							break;
						}
						drawLargeEnemy(graphics, 0, 0);
						if (this.enemies2[this.loopIndex].tick == 0) {
							spawnShot(8, 58, 1, 1);
							spawnShot(-3, -16, 1, 2);
							spawnShot(27, 12, 3, 2);
							spawnShot(-21, 15, 4, 1);
							spawnShot(0, 23, 5, 2);
							spawnShot(5, -15, 5, 2);
							spawnShot(2, 0, 8, 1);
							spawnShot(-2, 41, 9, 2);
							spawnShot(14, 15, 9, 2);
							spawnShot(-14, 12, 10, 1);
							spawnShot(1, 7, 12, 2);
							spawnShot(-9, 18, 14, 1);
							spawnShot(9, 18, 15, 1);
						}
						this.enemies2[this.loopIndex].tick++;
						this.bossAlert = false;
						break;
					}

					if (this.enemies2[this.loopIndex].hitFlash == true) {
						// A type 46 actor with a nonzero variant skips the flash image but still
						// moves hitFrame on, so its flash ends on the same schedule.
						if (this.enemies2[this.loopIndex].type != 46 || this.enemies2[this.loopIndex].variant == 0) {
							graphics.drawImage(this.images[71 + this.enemies2[this.loopIndex].hitFrame / 2],
									this.enemies2[this.loopIndex].posX + this.enemies2[this.loopIndex].hitOffsetX - 8,
									this.enemies2[this.loopIndex].posY + this.enemies2[this.loopIndex].hitOffsetY - 12, 0);
						}
						this.enemies2[this.loopIndex].hitFrame++;
						if (this.enemies2[this.loopIndex].hitFrame > 5) {
							this.enemies2[this.loopIndex].hitFlash = false;
							this.enemies2[this.loopIndex].hitFrame = 0;
						}
					}
				}
			}
		} catch (NullPointerException exception) {
			// The stack trace is printed and the method returns, so actors after the failing slot
			// are not drawn in this frame.
			exception.printStackTrace();
		}
	}
	/**
	 * Draws bullet frame firstImage + frame at bullets[loopIndex], shifted up and left by offset;
	 * the caller must have set loopIndex to that bullet.
	 */
	private final void drawBulletFrame(
			int firstImage,        // primera imagen de la animación
			int offset,            // margen / desfase en píxeles
			int frame              // frame actual (0..11)
	) throws Exception {
	    // Frames outside 0 to 11 draw nothing.
	    if (frame >= 0 && frame <= 11) {
	        screenGraphics.drawImage(images[firstImage + frame], bullets[loopIndex].posX - offset, bullets[loopIndex].posY - offset, 0);
	    }
	}
	/**
	 * Draws the given image or the fixed images 19 or 24, depending on mode and on player.status;
	 * any mode other than 0 to 4 draws nothing.
	 */
	private final void drawStatusImage(
			int image,             // imagen normal
			int mode,              // modo de dibujo (0..4)
			int posX,              // posición X
			int posY               // posición Y
	) throws Exception {
	    switch (mode) {
	        case 0:
	            screenGraphics.drawImage(images[image], posX, posY, 0);
	            return;
	        case 1:
	            // status / 3 == 2 holds only for status 6, 7 and 8; then the given image is used,
	            // and otherwise images[19] in mode 1 or images[24] in mode 2.
	            if (player.status / 3 == 2) {
	                screenGraphics.drawImage(images[image], posX, posY, 0);
	                return;
	            }
	            screenGraphics.drawImage(images[19], posX, posY, 0);
	            return;
	        case 2:
	            if (player.status / 3 == 2) {
	                screenGraphics.drawImage(images[image], posX, posY, 0);
	                return;
	            }
	            screenGraphics.drawImage(images[24], posX, posY, 0);
	            return;
	        case 3:
	            screenGraphics.drawImage(images[19], posX, posY, 0);
	            return;
	        case 4:
	            screenGraphics.drawImage(images[24], posX, posY, 0);
	            break;
	    }
	}
	/**
	 * Maps a frame from 0 to 9 onto five images from monsterIndex, rising and then falling, and
	 * draws it shifted up and left by offset.
	 */
	private final void drawFrameSet(
			int monsterIndex,      // primera imagen del monstruo
			int offset,            // margen / desfase en píxeles
			int frame,             // frame actual
			int posX,              // posición X
			int posY               // posición Y
	) throws Exception {
	    // 0 maps to +0, 1 and 9 to +1, 2, 3, 7 and 8 to +2, 4 and 6 to +3, and 5 to +4; any other
	    // frame draws nothing.
	    switch (frame) {
	        case 0:
	            screenGraphics.drawImage(images[monsterIndex], posX - offset, posY - offset, 0);
	            break;
	        case 1:
	        case 9:
	            screenGraphics.drawImage(images[monsterIndex + 1], posX - offset, posY - offset, 0);
	            break;
	        case 2:
	        case 3:
	        case 7:
	        case 8:
	            screenGraphics.drawImage(images[monsterIndex + 2], posX - offset, posY - offset, 0);
	            break;
	        case 4:
	        case 6:
	            screenGraphics.drawImage(images[monsterIndex + 3], posX - offset, posY - offset, 0);
	            break;
	        case 5:
	            screenGraphics.drawImage(images[monsterIndex + 4], posX - offset, posY - offset, 0);
	            break;
	    }
	}
	/**
	 * Draws image frameIndex + drawIndex, where drawIndex is the direction from 0 to 7 that
	 * setDirection writes.
	 */
	private final void drawFrame(
			int frameIndex,        // primera imagen del monstruo
			int drawIndex,         // desplazamiento del frame (0..7)
			int posX,              // posición X
			int posY               // posición Y
	) throws Exception {
	    // Verificamos si el drawIndex es válido (0..7)
	    if (drawIndex < 0 || drawIndex > 7) return;

	    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so posX is the image's horizontal centre
	    // and posY its top edge; callers pass posY - 12 to raise it.
	    this.screenGraphics.drawImage(images[frameIndex + drawIndex], posX, posY, 17);
	}
}
