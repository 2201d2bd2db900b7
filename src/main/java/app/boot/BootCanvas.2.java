package app.boot;

import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
	static Sprite hudSprite;
	static Sprite bodyFont;
	static Sprite backgroundSprite = null;
	public static Sprite[] sprites;
	
	private static Image backgroundImage2;
	private static Image backImage;
	private static Graphics graphics;
	
static int lineSpacing = 2;

static Image backgroundImage = null;
public static int cameraMode;
/** Frame counter; also drives loading steps and blinking. */
public static int animFrame2;

public static long startTime;
public static boolean paused;
/** Camera left edge in map pixels. */
public static int scrollX;
/** Camera top edge in map pixels. */
public static int scrollY;
/** Camera target X. */
public static int displayX;
/** Camera target Y. */
public static int displayY;

/** Camera X step of the current frame. */
public static int cameraX;
/** Camera Y step of the current frame. */
public static int cameraY;
/** Forced camera target X for the next frame; 0 when unused. */
public static int cameraCoord;
/** Forced camera target Y for the next frame; 0 when unused. */
public static int pageIndex;

/** Camera limits in map pixels; 0 disables a limit. */
public static int minX;
public static int maxX;
public static int minY;
public static int maxY;

public static int camSpeed;
public static int lastState;
public static int cameraPos;
public static int bannerOffset = -1024;
public static int spawnCounter;
public static int hitCounter;
public static boolean busy;
/** Camera bounds [left, top, right, bottom] in map pixels. */
public static int[] cameraBounds = new int[4];
public static int flagSoundLooping = 2;
public static int flagSoundOnce = 4;
public static boolean cameraSnap = false;
public static Entity currentActor;
public static int fadeAmount;
public static Entity activeObject;
/** Undo stack of (old value, index) pairs for tiles changed by plotRecorded. */
static int[] buffer500 = new int[500];
static int lastSelection = -1;
/** Remaining screen shake strength. */
static int menuIndex;

static boolean isTransitioning;

private static boolean flagS2;

private static Image iconImage;

private static Sprite smallFont;

private static int levelFlag = 0;

/**
 * Indexed by stage, so stage must be between 0 and 10.
 */
static final int[] stageTypes = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};

public static int stage;
public static int fxCounter;
public static boolean debugMode;
public static int airborne;
private static int levelIndex = 0;
public static int selectedRow;
private static int[][] levelTable = {{ 1, 2, 5, 36,  7, 6, 8, 9, 10 }, { 1, 14, 8, 10 }, { 12 }, { 4, 3, 5, 36, 7, 6, 8, 9, 10 }, { 31, 32, 33 }, { 26, 89, 82 }, { 26, 89 }, { 48, 49 }, { 37, 38 } };

static boolean musicOn = true;

public static int bonusCount;
public static byte barMax = 52;

public static int cursorRow;
public static int bannerOffsetY;
static byte[] unlockFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                              0, 0};
public static Entity player;
public static Entity rightPlayer;
public static Entity exitEntity;
public static int levelCount;
/** Map width in tiles. */
private static int mapWidth;
/** Map width in pixels. */
public static int mapWidth2;
/** Map height in pixels. */
private static int mapHeight2;
private static byte[] pixelBuffer;
static String currentText;
	static byte[] saveData = new byte[512];
	
	/**
	 * Runs once per frame. It picks the target first, then steps the scroll toward it, then
	 * applies the map edges, then the min/max limits, then shake; each later stage overrides the
	 * earlier ones. The flagSoundLooping bit jumps straight to the target and clears the limits.
	 * The flagSoundOnce bit makes the camera follow horizontally even when the actor is not
	 * moving.
	 */
	private static void updateCamera(int flags) {
		boolean frozen = Entity.isScrollLocked();
		if(airborne == 0) {
			cameraPos += bannerOffset;
		}
		if((flags & flagSoundLooping) != 0) {
			player.resetState();
			activeObject = null;
			pageIndex = 0;
			cameraCoord = 0;
		}
		if(Entity.rightPlayerActive) {
			currentActor = rightPlayer;
		} else {
			currentActor = player;
		}
		
		int speedLimit = 28;
		int stepLimit = 28;
		
		// When busy is set, no target or step is computed, but the map clamps below still apply.
		if(!busy) {
			int noneA = 0, lockX = 0, lockY = 0;
			int fastFlag = currentActor == player && (currentActor.state == 30 || currentActor.state == 31 || currentActor.state == 32
					|| (Entity.target != null && Entity.target.type == 34 && Entity.target.life > 0 && Entity.target.isActive() && Entity.target.counter <= 180)
					|| currentActor.state == 52 || currentActor.state == 53 || currentActor.state == 54 || currentActor.state == 37 || currentActor.state == 38
					|| currentActor.state == 128 || currentActor.state == 175 || currentActor.state == 98 || currentActor.state == 99 || currentActor.state == 100
					|| currentActor.state == 185 || currentActor.state == 183 || currentActor.state == 101 || (currentActor.state >= 56 && currentActor.state <= 63) || currentActor.state == 65 || currentActor.type == 37
					|| (currentActor.attached != null && currentActor.attached.type == 47)) || (currentActor == rightPlayer && (currentActor.state == 9 || currentActor.state == 19 || currentActor.state == 20
					|| currentActor.state == 22 || currentActor.state == 23 || currentActor.state == 24 || currentActor.state == 25 || currentActor.state == 33 || currentActor.state == 34 || currentActor.state == 35)) ? 1 : 0;
			
			if(activeObject != null && activeObject.cameraTarget != null) { // If camera has focus
				switch(activeObject.focusMode) {
				case 0:
					displayX = currentActor.posX - (activeObject.cameraTarget[2] - activeObject.posX);
					displayY = currentActor.posY - (activeObject.cameraTarget[3] - activeObject.posY);
					fastFlag = 1;
					lockY = 1;
					lockX = 1;
					break;
				case 2:
					int dx = activeObject.cameraTarget[2] - activeObject.posX;
					int dy = activeObject.cameraTarget[3] - activeObject.posY;
					// An offset of exactly 1 locks the axis at its current target. Larger offsets
					// follow the actor as in mode 0. Zero or a negative offset leaves the axis
					// free.
					if(dx == 1) {
						lockX = 1;
					} else if(dx > 1) {
						displayX = currentActor.posX - dx;
						lockX = 1;
					}
					if(dy == 1) {
						lockY = 1;
					} else if(dy > 1) {
						displayY = currentActor.posY - dy;
						lockY = 1;
					}
					break;
				}
			}
			
			if(frozen) {
				lockY = 1;
			}
			
			// Forced targets are used once and then cleared. Since 0 means unset, map coordinate 0
			// cannot be forced.
			if(cameraCoord != 0) {
				displayX = cameraCoord;
				cameraCoord = 0;
			} else if(lockX == 0) {
				if(exitEntity != null && exitEntity.status == 1 && exitEntity.isActive()) {
					// Midpoint of the two entities minus half of the 240-pixel screen width.
					displayX = (exitEntity.posX + currentActor.posX) / 2 - 120;
				} else if(currentActor == player && (currentActor.state == 30 || currentActor.state == 31 || currentActor.state == 32
						|| (currentActor.state >= 56 && currentActor.state <= 63) || (currentActor.state >= 71 && currentActor.state <= 78)
						|| (currentActor.state >= 137 && currentActor.state <= 140) || currentActor.state == 142 || currentActor.state == 133
						|| currentActor.state == 134 || currentActor.state == 65 || currentActor.state == 37 || currentActor.state == 38
						|| currentActor.state == 128 || currentActor.state == 175 || currentActor.type == 37)) {
					displayX = currentActor.posX - 120;
				} else if(currentActor.attached != null && currentActor.attached.type == 47) {
					displayX = currentActor.posX - 120 + (currentActor.facingLeft ? -24 : 24);
				} else if(Entity.target != null && Entity.target.type == 34 && Entity.target.life > 0 && Entity.target.isActive() && Entity.target.counter <= 180) {
					displayX = (currentActor.posX + Entity.target.posX - 240) / 2;
					speedLimit = 14;
				} else {
					// Facing right puts the actor 60 px from the left edge and facing left puts it
					// 180 px from it, which leaves more view ahead.
					displayX = rightPlayer != null && (rightPlayer.state == 15 || rightPlayer.state == 9 || rightPlayer.state == 14
							|| rightPlayer.state == 13 || rightPlayer.state == 21 || rightPlayer.state == 27) ? (currentActor.posX + rightPlayer.posX - 240) / 2
							: (currentActor.facingLeft ? currentActor.posX - 180 : currentActor.posX - 60);
				}
			}
			
			if(pageIndex != 0) {
				displayY = pageIndex;
				pageIndex = 0;
				// After a forced vertical target, the next 10 frames cap the vertical step at 7.
				if(currentActor == player && currentActor.fallState == 0) {
					fadeAmount = 10;
				}
			} else if(lockY == 0) {
				if(stageTypes[stage] != 4 && !currentActor.grounded && (!hasRunningScripts() || !debugMode)) currentActor.updateBox();
				if(currentActor.state == 52) {
					displayY = currentActor.posY - 160;
				} else if(currentActor.state == 112 || currentActor.state == 113 || currentActor.state == 12 || (currentActor.state >= 7 && currentActor.state <= 11)
						|| currentActor.attached != null && currentActor.attached.type == 47) {
					displayY = currentActor.posY - 213;
				} else if(rightPlayer != null && (rightPlayer.state == 15 || rightPlayer.state == 9 || rightPlayer.state == 14
						|| rightPlayer.state == 13 || rightPlayer.state == 21 || rightPlayer.state == 27)) {
					displayY = (currentActor.posY + rightPlayer.posY - 320) / 2;
				} else if((currentActor.state >= 71 && currentActor.state <= 78) || (currentActor.state >= 137 && currentActor.state <= 140)
						|| currentActor.state == 142 || currentActor.state == 133 || currentActor.state == 134) {
					displayY = currentActor.posY - 160;
				} else if(currentActor == rightPlayer && currentActor.state == 42) {
					displayY = currentActor.posY - 160;
				} else if(currentActor == player && (currentActor.state == 164 || currentActor.state == 165)) {
					// Uses a wider 96-pixel margin, so the camera only moves once the box leaves
					// the middle band.
					if(currentActor.box[1] < (displayY + 96)) {
						displayY = currentActor.box[1] - 96;
					} else if(currentActor.box[3] > (displayY + 320 - 96)) {
						displayY = currentActor.box[3] + 96 - 320;
					}
				} else if(stageTypes[stage] == 4 || (!currentActor.grounded && (flags & flagSoundLooping) == 0)) {
				} else {
					displayY = currentActor.posY - 230;
				}
				// Dead zone: the actor's box is kept at least 48 px inside the top and bottom of
				// the 320-pixel screen.
				if(currentActor != rightPlayer || currentActor.state != 42) {
					if(currentActor.box[1] < (displayY + 48)) {
						displayY = currentActor.box[1] - 48;
					} else if(currentActor.box[3] > (displayY + 320 - 48)) {
						displayY = currentActor.box[3] + 48 - 320;
					}
				}
			}
			
			if(activeObject != null && activeObject.bounds != null && activeObject.focusMode == 1) { // Keep camera inside the focus bounds
				int bx1 = activeObject.bounds[0];
				int by1 = activeObject.bounds[1];
				int bx2 = activeObject.bounds[2];
				int by2 = activeObject.bounds[3];
				if(displayX < bx1) {
					displayX = bx1;
				} else if(displayX + 240 > bx2){
					displayX = bx2 - 240;
				}
				if(displayY < by1) {
					displayY = by1;
				} else if(displayY + 320 > by2){
					displayY = by2 - 320;
				}
			}
			
			if(cameraSnap && lastState != currentActor.trackX && currentActor.trackX < scrollX && currentActor.trackX > scrollX + 240) {
				cameraSnap = false;
			}
			
			// Speed ramps up by 1 per frame while trackX changes and drops to half the limit as
			// soon as it stays put. With a limit of 28 it restarts at 14.
			if(cameraSnap) {
				camSpeed = speedLimit;
			} else if(lastState != currentActor.trackX) {
				if(camSpeed < speedLimit) camSpeed++;
			} else {
				camSpeed = speedLimit / 2;
			}
			
			if(player.state == 60 || player.state == 57 || player.state == 58 || player.state == 59 || player.state == 62 || player.state == 63
					|| player.state == 56 || player.state == 61) camSpeed = 15;
			lastState = currentActor.trackX;

			if((flags & flagSoundLooping) != 0) {
				scrollX = displayX;
				scrollY = displayY;
				cameraX = 0;
				cameraY = 0;
				if(stageTypes[stage] == 4) {
					minX = 0;
					maxX = 0;
					minY = 0;
					maxY = 320;
				} else {
					maxY = 0;
					maxX = 0;
					minY = 0;
					minX = 0;
				}
			} else {
				// Horizontal steps stop while the actor is not moving sideways and nothing forces
				// a follow. Vertical steps always apply.
				if((currentActor.speedX == 0 && (flags & flagSoundOnce) == 0 && fastFlag == 0 && !cameraSnap)
						&& (rightPlayer == null || rightPlayer.state != 15 && rightPlayer.state != 9 && rightPlayer.state != 14
						&& rightPlayer.state != 13 && rightPlayer.state != 21 && rightPlayer.state != 27)) {
					cameraX = 0;
				} else if(stageTypes[stage] == 4) {
					cameraX = displayX - scrollX;
				} else {
					cameraX = clampStep(displayX - scrollX, camSpeed);
				}
				if(fadeAmount > 0) {
					stepLimit = 7;
					fadeAmount--;
				}
				cameraY = clampStep(displayY - scrollY, stepLimit);
				scrollX += cameraX;
				scrollY += cameraY;		
			}
			
			// Puts the scroll anchor on the bottom edge of the screen at once, with no easing.
			if(frozen) {
				displayY = Entity.scrollAnchor.posY - 320;
				scrollY = displayY;
			}
		}
		
		if(Entity.centerCamera) {
			scrollX = currentActor.posX - 120;
			scrollY = currentActor.posY - 160;
		}
		
		// The map clamps zero the step, so cameraX and cameraY report only movement that actually
		// happened.
		if(scrollX < 0) {
			scrollX = 0;
			cameraX = 0;
		} else if(scrollX > mapWidth2 - 240) {
			scrollX = mapWidth2 - 240;
			cameraX = 0;
		}
		if(scrollY < 0) {
			scrollY = 0;
			cameraY = 0;
		} else if(scrollY > mapHeight2 - 320) {
			scrollY = mapHeight2 - 320;
			cameraY = 0;
		}
		
		// While bannerOffsetY is positive, the camera centres on the actor horizontally and the
		// min/max limits are skipped. The limits are also skipped while scripts run.
		if(bannerOffsetY > 0) {
			scrollX = currentActor.posX - 120;
			scrollY = displayY;
			cameraX = 0;
		} else if(!hasRunningScripts())  {
			// Each limit applies only when it is above 0.
			if(minX > 0 && scrollX < minX) {
				scrollX = minX;
				cameraX = 0;
			} else if(maxX > 0 && (scrollX > maxX - 240)) {
				scrollX = maxX - 240;
				cameraX = 0;
			}
			if(minY > 0 && scrollY < minY) {
				scrollY = minY;
				cameraY = 0;
			} else if(maxY > 0 && (scrollY > maxY - 320)) {
				scrollY = maxY - 320;
				cameraY = 0;
			}
		}
		
		if(cameraMode == 21) {
			cameraX = 0;
			cameraY = 0;
		}
		
		// Shake is added after all clamps, so it can push the view past the map edges. With
		// isTransitioning, the strength stays constant and flips sign each frame. Otherwise it
		// decays by 1 per frame, so 3 gives -3, +2, -1.
		if(menuIndex > 0) {
			if(isTransitioning) scrollY += (animFrame2 % 2 >= 1) ? menuIndex : -menuIndex; // Screen shake
			else {
				scrollY += ((menuIndex & 1) != 0) ? -menuIndex : menuIndex; // Fading shake
				menuIndex--;
			}
		}
		
		// Written last so that readers see the shaken position.
		cameraBounds[0] = scrollX;
		cameraBounds[1] = scrollY;
		cameraBounds[2] = scrollX + 240;
		cameraBounds[3] = scrollY + 320;
		spawnCounter = scrollX + 120;
		hitCounter = scrollY + 152;
	}
	
	/**
	 * Moves half the remaining distance per frame, capped at ±limit. A gap of 100 with limit 28
	 * gives 28, a gap of 30 gives 15, and a gap of 1 gives 0 because integer division truncates
	 * toward zero.
	 */
	private static int clampStep(int delta, int limit) {
		int step;
		if((step = delta / 2) > limit) {
			step = limit;
		} else if(step < -limit) {
			step = -limit;
		}
		return step;
	}
	
	/**
	 * Bounds are in pixels; dividing by 24 gives tile coordinates. Each side gets a wall of value
	 * 20 that is two tiles thick, and every tile is recorded for undo. A pair of edges is skipped
	 * when either coordinate on that axis is tile 0. A 10 by 8 tile area records (8 + 10) * 4 = 72
	 * tiles, which uses 144 stack slots.
	 */
	public static void setFocusActor(Entity actor) {
		activeObject = actor;
		if(activeObject.focusMode == 1) { // Block the tiles along the focus bounds
			int x1 = activeObject.bounds[0] / 24;
			int y1 = activeObject.bounds[1] / 24;
			int x2 = activeObject.bounds[2] / 24;
			int y2 = activeObject.bounds[3] / 24;
			if(x1 != 0 && x2 != 0) for(int j = y1; j < y2; j++) {
				plotRecorded(x1, j, 20);
				plotRecorded(x1 - 1, j, 20);
				plotRecorded(x2, j, 20);
				plotRecorded(x2 + 1, j, 20);
			}
			if(y1 != 0 && y2 != 0) for(int j = x1; j < x2; j++) {
				plotRecorded(j, y1, 20);
				plotRecorded(j, y1 - 1, 20);
				plotRecorded(j, y2, 20);
				plotRecorded(j, y2 + 1, 20);
			}
		}
	}
	
	/**
	 * Focus mode 1 walls placed by setFocusActor are undone here. activeObject must not be null.
	 */
	public static void clearFocusActor() {
		if(activeObject.focusMode == 1) {
			restoreUndo();
		}
		activeObject = null;
	}
	
	/**
	 * Pushes the old tile and its index before writing, two ints per tile, so the 500-int stack
	 * holds 250 tiles until restoreUndo empties it. Only indices at or past the end of the map are
	 * skipped.
	 */
	static void plotRecorded(int x, int y, int value) {
		int index;
		if((index = x + y * mapWidth) >= pixelBuffer.length) return;
		buffer500[++lastSelection] = pixelBuffer[index];
		buffer500[++lastSelection] = index;
		pixelBuffer[index] = (byte)value;
	}
	
	/**
	 * Pops (index, old value) pairs in reverse order, so a tile plotted more than once ends at the
	 * value it had before the first plot. Leaves lastSelection at -1.
	 */
	private static void restoreUndo() {
		while(lastSelection > 0) {
			int index = buffer500[lastSelection--];
			pixelBuffer[index] = (byte)buffer500[lastSelection--];
		}
	}
	
	/**
	 * Unlike plotRecorded, nothing is recorded here, so restoreUndo will not revert this write.
	 */
	static void plotPixel(int x, int y, int value) {
		int index;
		if((index = x + y * mapWidth) >= pixelBuffer.length) return;
		pixelBuffer[index] = (byte)value;
	}
	
	static void setShake(int amount, boolean flag) {
		isTransitioning = flag;
		menuIndex = Math.abs(amount);
	}
	
	private static void showMessage(String a, String b) {
		showMessageTimed(a, b, true);
	}
	
	private static void showMessageTimed(String a, String b, boolean save) {
		showMessageFull(a, b, save, false);
	}
	
	/**
	 * Unless force is set, nothing is drawn while flagS2 is on. b goes to the bottom-left corner
	 * and a to the bottom-right; save draws the backdrop frames first.
	 */
	private static void showMessageFull(String a, String b, boolean save, boolean force) {
		if(flagS2 && !force) return;
		String text1 = a;
		String text2 = b;
		String text3 = text1;
		hudSprite.textStyle = 0;
		
		if(text2 != null && text2 != "") { // Left label
			if(save) backgroundSprite.drawFrame(graphics, 18, 0, 0, 320, 0, 0, 0);
			hudSprite.drawString(graphics, text2, 1, 321, 36);
		}
		
		if(text3 != null && text3 != "") { // Right label
			if(save) backgroundSprite.drawFrame(graphics, 19, 0, 240, 320, 0, 0, 0);
			hudSprite.drawString(graphics, text3, 236, 321, 40);
		}
	}
	
	private static void drawSelectScreen() {
		String title = getString(0, 16);
		// selectedRow must stay below the length of the current levelTable row, and rows hold from
		// 1 to 9 entries.
		if(levelTable[levelIndex][selectedRow] == 15) title = getString(0, 29);
		else if(levelTable[levelIndex][selectedRow] == 82 || levelTable[levelIndex][selectedRow] == 31
				|| levelTable[levelIndex][selectedRow] == 32 || levelTable[levelIndex][selectedRow] == 33) title = getString(0, 46);
		int lines;
		// The returned value is treated as a line count. Extra lines grow the box evenly around
		// its centre at y 160. For example, 4 lines with spacing 12 add 24 px, giving top 117 and
		// height 84.
		if((lines = hudSprite.textWidth(title, 230)) > 2) { // Grow the box for the extra lines
			int height = (lines - 2) * hudSprite.lineSpacing();
			graphics.setClip(0, 130 - height / 2 - 1, 240, 60 + height);
			graphics.setColor(0);
			// The fill and outline are one pixel narrower so the outline fits inside the 240-pixel
			// clip.
			graphics.fillRect(0, 130 - height / 2 - 1, 239, 60 - 1 + height);
			graphics.setColor(0xffffff);
			graphics.drawRect(0, 130 - height / 2 - 1, 239, 60 - 1 + height);
		} else {
			graphics.setClip(0, 130, 240, 60);
			graphics.setColor(0);
			graphics.fillRect(0, 130, 239, 60 - 1);
			graphics.setColor(0xffffff);
			graphics.drawRect(0, 130, 239, 60 - 1);
		}
		
		// Draw text for level
		hudSprite.drawWrappedText(graphics, title, 120, 160, 230, 3);
		
		graphics.setClip(0, 280, 240, 40);
		showMessageFull(getString(0, 18), getString(0, 17), true, true);
	}
	
	/**
	 * Runs one loading step per frame, keyed on animFrame2, so the progress bar (out of 50)
	 * redraws between steps. Strings load at step 16, before anything reads them. The archive
	 * opened at 31 is closed at 37, before the images are built at 38.
	 */
	private static void drawStage() throws Exception {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		try {
		if(iconImage == null) iconImage = ImageLoader.loadImage("/logo.png");
		} catch (Exception e) {e.printStackTrace();}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 320);
		
		drawProgressBar(animFrame2, 50);
		
		if(animFrame2 == 1) {
			saveRecords(false);
			// A value of 0 in save byte 2 means music is on.
			musicOn = readByte(saveData, 2) == 0;
			loadSinTable();
		} else if(animFrame2 == 16) {
			loadStrings(3);
			loadStrings(0);
			loadStrings(1);
			loadStrings(2);
			currentText = getString(0, 91);
		} else if(animFrame2 == 31) {
			openArchive("/2");
			backgroundSprite = loadSprite(0);
		} else if(animFrame2 == 35) { // Nothing to load on this step
		} else if(animFrame2 == 36) {
		} else if(animFrame2 == 37) {
			closeStream();
		} else if(animFrame2 == 38) {
			backgroundSprite.loadImages(0, 0, -1, -1);
			backgroundSprite.finishLoading();
		} else if(animFrame2 == 39) {
		} else if(animFrame2 == 40) {
			createTextScene();
		} else if(animFrame2 >= 50) {
			// Released before leaving so the next screen loads its own image.
			iconImage = null;
			changeState(26);
		}
		System.gc();
	}
	
	private static void drawTitleScreen2() {
		graphics.setClip(0, 0, 240, 320);
		try {
		if(iconImage == null) iconImage = ImageLoader.loadImage("/u.png");
		} catch (Exception e) {e.printStackTrace();}
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Shows three 50-frame pages, then switches to state 23 from frame 150.
		if(animFrame2 < 50) {
			graphics.drawImage(iconImage, 120, 160, 3);
			bodyFont.drawText(graphics, getString(0, 42), 120, 240, 3);
		} else if(animFrame2 < 100) {
			bodyFont.drawText(graphics, getString(0, 43), 120, 160, 3);
		} else if(animFrame2 < 150) {
			bodyFont.drawText(graphics, getString(0, 44), 120, 160, 3);
		} else {
			changeState(23);
			iconImage = null;
		}
	}
	
	/**
	 * index picks the image row from sprite 2. The slot in sprite 3 is cleared after backImage
	 * takes it, so only the static field keeps that image.
	 */
	private static void loadAssets(int index) {
		try {
			openArchive("/1");
			smallFont = loadSprite(2);
			smallFont.loadImages(index, 0, -1, -1);
			backgroundImage2 = smallFont.images[index][0];
			smallFont = loadSprite(3);
			smallFont.loadImages(0, 0, -1, -1);
			backImage = smallFont.images[0][0];
			smallFont.images[0][0] = null;
			smallFont = null;
			closeStream();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	private static void drawIntroScreen() {
		graphics.setClip(0, 0, 240, 320);
		if(backgroundImage2 == null) loadAssets(0);
		graphics.drawImage(backgroundImage2, 0, 0, 0);
		graphics.drawImage(backImage, 120, 15, 17);
		drawCursorAt(169, 0);
		hudSprite.textStyle = 1;
		// Blinks: the text shows for 5 frames out of every 10.
		if(animFrame2 % 10 < 5) hudSprite.drawString(graphics, getString(0, 11), 120, 160, 17);
	    bodyFont.drawText(graphics, getString(0, 45), 120, 300, 3);

		if(isKeyPressed(65568)) changeState(2);
	}
	
	/**
	 * Expects backgroundImage2 to be loaded already by drawIntroScreen. levelFlag pages 0 to 4
	 * wrap around.
	 */
	private static void drawResultScreen() {
		graphics.setClip(0, 0, 240, 320);
		int padding = 3;

		graphics.drawImage(backgroundImage2, 0, 0, 0);
		fillPixelRect(graphics, 0, 0, 240, 320, 0xb0000000);
		backgroundSprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
		
		hudSprite.textStyle = 1;
		hudSprite.drawString(graphics, getString(0, 7), 240 / 2, 10, 17);
		hudSprite.textStyle = 0;
		
		if(levelFlag == 3) {
			hudSprite.drawString(graphics, getString(0, 37), 240 / 2, 72, 3);
		} else if(levelFlag == 4) {
			hudSprite.drawString(graphics, getString(0, 38), 240 / 2, 72, 3);
		} else {
			hudSprite.drawWrappedText(graphics, getString(0, 31 + levelFlag), 240 / 2, 72, 160 / 2 + 77, 3);
		}
		backgroundSprite.drawFrame(graphics, 20, animFrame2 % backgroundSprite.frameCount(20), 15, 70, 0, 0, 0);
		backgroundSprite.drawFrame(graphics, 21, animFrame2 % backgroundSprite.frameCount(21), 225, 70, 0, 0, 0);
		
		if(levelFlag == 4) {
			// The time is stored in seconds, so 125 is shown as "2:05".
			short time = readShort(saveData, 257);
			String text = time / 60 + ":";
			int seconds = time % 60;
			if(seconds < 10) text += "0";
			text += seconds;
			hudSprite.drawString(graphics, getString(0, 75), 3, 150, 20);
			hudSprite.drawString(graphics, text, 240 - padding, 150, 24);
			hudSprite.drawString(graphics, getString(0, 72), 3, 171, 20);
			hudSprite.drawString(graphics, "" + readShort(saveData, 259), 240 - padding, 171, 24);
		} else {
			int offY = 0;
			int offX = 0;
			for(int i = 0; i < 7; i++) {
				hudSprite.drawString(graphics, menuLabel(2, 0) + " " + (selectedRow + i + 1), 18, 117 + i * 21, 20);
				// Each page holds 11 shorts. With selectedRow at most 4, the 7 rows reach entry
				// 10. Page 1, row 2 reads its first line at offset 48 + 22 + 4 = 74.
				short amount = readShort(saveData, 48 + levelFlag * 11 * 2 + (selectedRow + i) * 2);
				hudSprite.drawString(graphics, formatNumber(amount), 240 - 18, 117 + i * 21, 24);
			}
			if(selectedRow > 0) backgroundSprite.drawFrame(graphics, 22, animFrame2 % backgroundSprite.frameCount(22), 120, 107, 0, 0, 0); // Up arrow
			if(selectedRow < 4) backgroundSprite.drawFrame(graphics, 23, animFrame2 % backgroundSprite.frameCount(23), 120, 269, 0, 0, 0); // Down arrow
		}
		showMessage(getString(0, 20), "");
		
		if(isKeyPressed(16388)) {
			// Scrolling is ignored on page 4 and at either end of the list.
			if(selectedRow <= 0 || levelFlag >= 4) return;
			selectedRow--;
		} else if(isKeyPressed(33024)) {
			if(selectedRow >= 4 || levelFlag >= 4) return;
			selectedRow++;
		} else if(isKeyPressed(8256)) {
			levelFlag++;
			if(levelFlag > 4) {
				levelFlag = 0;
				return;
			}
		} else if(isKeyPressed(4112)) {
			levelFlag--;
			if(levelFlag < 0) {
				levelFlag = 4;
				return;
			}
		} else if(isKeyPressed(131072)) {
			popState();
		}
	}
	
}
