package app.racing;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

/**
 * The canvas holds all game and HUD state in static fields, which the draw and input routines
 * below read and change directly.
 */
public final class Display2 extends Canvas implements Runnable, ScreenLayout {
	static final int[] soundDurations = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
	static Player[] soundPlayers = new Player[10];
	static byte[][] soundData = new byte[10][];
	static int[] soundStates = new int[10];
	static int activeSound;
	static String statusText;
	static final int[] menuItemIds;
	static byte[][] cellKinds;
	static int[][] gridValues;
	static int hudMode;
	static final int[] mainMenuIds;
	static final int[] optionIds;
	static final int[] buttonIds;
	static int frameDelta;
	static int[] cipherKey;
	static int gameState;
	static int phase;
	static int lastPhase;
	static int budget;
	static int lastScreen;
	static int menuIndex2;
	static boolean blinkOn;
	static int menuOffset;
	static int currentValue;
	static int bonusCount;
	static Graphics screenGraphics;
	static Camera camera;
	static Transform cameraTransform;
	static Car player;
	static Car[] aiCars;
	static int bulletCount;
	static int itemCount;
	static int bonusScore;
	static Graphics bufferGraphics;
	static long elapsedTime;
	static long resumeTime;
	static GameSprite font;
	static GameSprite smallFont;
	static GameSprite bulletSprite;
	static GameSprite bodyFont;
	static int columnCount;
	static int animFrame;
	static int menuScroll;
	static int animTick;
	static int actionTicks;
	static int cursorX2;
	static boolean needsClear;
	static boolean needsBgClear;
	static int bannerHeight;
	static int screenWidth2;
	static int screenHeight;
	static boolean featureEnabled;
	static boolean hasFocus;
	static boolean hasFlag;
	static int[] frameIds;
	static boolean dirty2;
	static boolean aimEnabled;
	static GameSprite backdrop;
	static GameSprite[] carModels;
	static int levelWidth;
	static int bottomBarHeight;
	static int currentPiece;
	static int selectedSlot;
	static boolean gameOver;
	static int raceTimer;
	static int lapTimer;
	static int comboMode;
	static int bestTime;
	static int cashAmount;
	static int selectedCar;
	static int selectedTrack;
	static int inputBits;
	static int carColor;
	static int upgradeLevel;
	static int difficulty;
	static int soundVolume;
	static int vibrationLevel;
	static GameSprite cursorSprite;
	static GameSprite gaugeSprites;
	static long hintStartTime;
	static int hintIndex;
	static int textScroll;
	static int textLineCount;
	static int pageIndex;
	static int pageCount;
	static int listOffset;
	static int activeBank;
	static int activeStage;
	static byte buttonState;
	static short[][] collisionMap;
	static int introStep;
	static long elapsedMillis2;
	static int clipBottom;
	static int pieceRow;
	static int cellRow;
	static int cellCol;
	static int hudY2;
	static int[] sceneScript;
	static String errorMessage;
	static long errorMillis;
	static String highScoreName;
	static long highScoreTime;
	static int hudW;
	static int hudH;
	static boolean edgeActive;
	static boolean confirmPending;
	static boolean dirty;

	private static void drawStatusBar() {
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		font.setPalette(0);
		switch (phase) {
		case 19:
			break;
		case 18:
		case 17:
			font.drawStringId(screenGraphics, 261, 2, screenHeight - 2, 36);
			return;
		case 3:
			font.drawStringId(screenGraphics, 263, 2, screenHeight - 2, 36);
			return;
		case 20:
			if (!dirty)
				break;
			font.drawStringId(screenGraphics, 263, 2, screenHeight - 2, 36);
			return;
		case 7:
			font.drawStringId(screenGraphics, 261, 2, screenHeight - 2, 36);
			return;
		case 4:
			// In phase 4 the prompt appears only after the scene has run for 1000 ms.
			if (elapsedMillis2 <= 1000L)
				break;
			font.drawStringId(screenGraphics, 261, 2, screenHeight - 2, 36);
			return;
		default:
			cursorSprite.paintFrame(screenGraphics, 3, 0, screenHeight, 0);
			// When blinkOn is set, the prompt takes palette 2 for 6 of every 14 ticks.
			if (blinkOn && (animTick % 14) < 6) {
				font.setPalette(2);
			} else {
				font.setPalette(0);
			}
			font.drawStringId(screenGraphics, 264, screenWidth2 - 2, screenHeight - 2, 40);
			break;
		}
	}

	private static void drawProgressBar() {
		int x = cursorSprite.getModuleX(0, 0);
		int y = screenHeight + cursorSprite.getModuleY(0, 0);
		int w = cursorSprite.getFrameWidth(0);
		int h = cursorSprite.getFrameHeight(0);
		// boostMax is scaled so that 1000000 is a full bar, and this turns it into a percent. For
		// example, boostMax 500000 gives 50, and a 40 px frame then fills 20 px.
		int bmax = (player.boostMax * 100) / 1000000;
		int nbar = (w * bmax) / 100;
		// While boost is active the filled part vanishes for the second half of every 500 ms, so
		// the bar blinks.
		if (player.boostActive && (elapsedTime % 500L) > 250L) {
			nbar = 0;
		}
		// The same spot is painted twice under two clips: frame 1 up to nbar and frame 0 after it.
		// Both clips must cover the full width w, or a gap is left.
		screenGraphics.setClip(x, y, nbar, h);
		cursorSprite.paintFrame(screenGraphics, 1, 0, screenHeight, 0);
		screenGraphics.setClip(x + nbar, y, w - nbar, h);
		cursorSprite.paintFrame(screenGraphics, 0, 0, screenHeight, 0);
	}

	private static void drawTrackInfo() {
		// Phases 20 and 3 black out the top band and draw none of the track HUD or minimap.
		if (phase == 20 || phase == 3) {
			screenGraphics.setClip(0, 0, screenWidth2, levelWidth);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth2, levelWidth);
		}
		if (currentPiece != -1 && phase != 20 && phase != 3)
			switch (cellKinds[activeBank][currentPiece]) {
			case 1: // '\001'
				String path = "";
				// The limit is scaled by 10000 into milliseconds before resumeTime is subtracted.
				// A result below zero means overtime and is shown with a leading "-".
				long remaining = LevelData.timeLimits[currentPiece] * 10000 - resumeTime;
				if (remaining < 0L) {
					remaining = -remaining;
					path = "-";
				}
				int minutes = 0;
				// Despite its name, seconds holds milliseconds at this point and is only divided
				// by 1000 when appended. For example, 75000 ms gives minutes 1, seconds 15000, and
				// the text "1:15".
				int seconds = (int) remaining;
				if (remaining >= 60000L) {
					minutes = (int) (remaining / 60000L);
					seconds = (int) (remaining % 60000L);
				}
				path = new StringBuffer().append(path).append(minutes).append(":").toString();
				// Pads single-digit seconds so that 65000 ms reads "1:05" and not "1:5".
				if (seconds / 1000 < 10)
					path = new StringBuffer().append(path).append("0").toString();
				path = new StringBuffer().append(path).append(seconds / 1000).toString();
				drawBodyText(path, screenWidth2 - 18, 45, 24);
				break;

			case 3: // '\003'
				String path1 = new StringBuffer().append("/ ").append(LevelData.targetCounts[currentPiece]).toString();
				int btxtW = drawTextWidth(39, (screenWidth2 >> 1) + 3, 10, 17);
				int valueX = (screenWidth2 >> 1) + 3 + (btxtW >> 1)
						+ bulletSprite.getCharWidth();
				String coins = new StringBuffer().append(currentValue).
						append("").toString();
				drawSmallText(coins, valueX, 10, 17);
				drawBodyText(path1, valueX + bulletSprite.getCharWidth(),
						10, 20);
				break;

			case 5: // '\005'
				String path2;
				int vpacing;
				int coinsX;
				int nbx;
				String time;
				long d7;
				switch (hudMode) {
				case 1: // '\001'
					path1 = new StringBuffer().append(
							"/ ").append(LevelData.targetCounts[currentPiece]).toString();
					btxtW = drawTextWidth(39, (screenWidth2 >> 1) + 3, 10, 17);
					coinsX = (screenWidth2 >> 1) + 3 + (btxtW >> 1)
							+ bulletSprite.getCharWidth();
					coins = new StringBuffer().append(
							currentValue).append("").toString();
					drawSmallText(coins, coinsX, 10, 17);
					drawBodyText(path1, coinsX + bulletSprite.getCharWidth(), 10, 20);

					remaining = LevelData.timeLimits[currentPiece] * 10000 - resumeTime;
					path = "";
					if (remaining < 0L) {
						remaining = -remaining;
						path = "-";
					}
					minutes = 0;
					seconds = (int) remaining;
					if (remaining >= 60000L) {
						minutes = (int) (remaining / 60000L);
						seconds = (int) (remaining % 60000L);
					}
					path = new StringBuffer().append(path).append(minutes).append(":").toString();
					if (seconds / 1000 < 10)
						path = new StringBuffer().append(path).append("0").toString();
					path = new StringBuffer().append(path).append(seconds / 1000).toString();
					drawBodyText(path, screenWidth2 - 18, 45, 24);
					break;

				case 3: // '\003'
					path1 = new StringBuffer().append(
							"/ ").append(LevelData.targetCounts[currentPiece]).toString();
					vpacing = drawTextWidth(44, (screenWidth2 >> 1) + 3, 10, 17);
					coinsX = (screenWidth2 >> 1) + 3 + (vpacing >> 1)
							+ bulletSprite.getCharWidth();
					int coinCount = 0;
					// The bound is inclusive: entries 0 to lastItemIndex are scanned, and only
					// state 1 counts.
					for (int i = 0; i <= LevelData.lastItemIndex; i++) {
						if (LevelData.itemStates[i] == 1)
							coinCount++;
					}

					path2 = new StringBuffer().append(coinCount).append("").toString();
					drawSmallText(path2, coinsX, 10, 17);
					drawBodyText(path1, coinsX + bulletSprite.getCharWidth(),
							10, 20);
					break;

				case 0: // '\0'
					nbx = bulletSprite.getCharWidth() >> 1;
					String node = new StringBuffer().append("/").append(LevelData.targetCounts[currentPiece]).toString();
					vpacing = (screenWidth2 >> 1) + 2;
					btxtW = drawTextWidth(43, (screenWidth2 >> 1) + 2, 10, 17);
					coinsX = vpacing + (btxtW >> 1) + nbx;
					path2 = new StringBuffer().append(bonusCount).append("").toString();
					drawSmallText(path2, coinsX, 10, 20);
					// Moves the "/target" text one character width further right once the count
					// has two digits.
					if (bonusCount >= 10) {
						coinsX += 4 * bulletSprite.getCharWidth();
					} else {
						coinsX += 3 * bulletSprite.getCharWidth();
					}
					drawBodyText(node, coinsX, 10, 24);
					// This timer has no sign handling. The padding test compares the millisecond
					// remainder against 10000, so 65000 ms gives "1:05".
					d7 = LevelData.timeLimits[currentPiece] * 10000 - resumeTime;
					time = new StringBuffer().append(d7 / 60000L).append(":").toString();
					if ((d7 % 60000L) >= 10000L) {
						time = new StringBuffer().append(time).append((d7 % 60000L) / 1000L).toString();
					} else {
						time = new StringBuffer().append(time).append("0").append((d7 % 60000L) / 1000L).toString();
					}
					drawBodyText(time, screenWidth2 - 18, 45, 24);
					break;

				case 2: // '\002'
					nbx = bulletSprite.getCharWidth() >> 1;
					drawTextWidth(41, (screenWidth2 >> 1) - (nbx >> 1), 10, 24);
					vpacing = (screenWidth2 >> 1) + (nbx >> 1);
					node = new StringBuffer().append(player.currentLap + 1).append("").toString();
					drawSmallText(node, vpacing, 10, 20);
					vpacing = (screenWidth2 >> 1) + nbx * 3;
					node = new StringBuffer().append("/").append(LevelData.lapCounts[currentPiece] + 1).toString();
					drawBodyText(node, vpacing, 10, 20);
					drawTextWidth(42, screenWidth2 - 32, 10, 24);
					vpacing = screenWidth2 - 3;
					// The section shown is capped at sectionCounts, so after the last section it
					// stays at "n/n". The lap is shown 1-based against lapCounts + 1.
					node = new StringBuffer().append((player.currentSection + 1 < LevelData.sectionCounts[currentPiece]) ?
							(player.currentSection + 1) : ((int) LevelData.sectionCounts[currentPiece])).append("/").append(LevelData.sectionCounts[currentPiece]).toString() ;
					drawBodyText(node, vpacing, 10, 24);
					break;
				}

				break;

			default:
				nbx = bulletSprite.getCharWidth() >> 1;
				drawTextWidth(41, (screenWidth2 >> 1) - (nbx >> 1), 10, 24);
				vpacing = (screenWidth2 >> 1) + (nbx >> 1);
				path2 = new StringBuffer().append(player.currentLap + 1).append("").toString();
				drawSmallText(path2, vpacing, 10, 20);
				vpacing = (screenWidth2 >> 1) + nbx * 3;
				path2 = new StringBuffer().append("/").append(LevelData.lapCounts[currentPiece] + 1).toString();
				drawBodyText(path2, vpacing, 10, 20);
				drawTextWidth(42, screenWidth2 - 32, 10, 24);
				vpacing = screenWidth2 - 3;
				path2 = new StringBuffer().append((player.currentSection + 1 < LevelData.sectionCounts[currentPiece]) ? (player.currentSection + 1) : ((int) LevelData.sectionCounts[currentPiece])).append("/")
						.append(LevelData.sectionCounts[currentPiece]).toString();
				drawBodyText(path2, vpacing, 10, 24);
				break;
			}
		if ((phase != 20) && (phase != 3)) {
			drawMinimap();
		}
	}

	private static void drawOverlays() {
		if ((phase == 20) || (phase == 3)) {
			screenGraphics.setClip(0, screenHeight - bottomBarHeight, screenWidth2,
					bottomBarHeight);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth2,
					bottomBarHeight);
		}
		if ((phase != 4) && (phase != 20) && (phase != 3)) {
			drawHud();
			drawProgressBar();
		}
		drawStatusBar();
	}

	private static void drawFrame2() {
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		updateBanner();
		updateAiHint();
		if (phase == 4)
			drawScene();
		if (phase == 0 && bulletCount > 0) {
			int x = (screenWidth2 - cursorSprite.getFrameWidth(5)) >> 1;
			int y = cursorSprite.getFrameHeight(2) + 8;
			// The bar is as wide as bulletCount percent of frame 5. For example, a 100 px frame at
			// 40 gives 40 px of frame 6, and frame 5 is drawn after it.
			int l = (cursorSprite.getFrameWidth(5) * bulletCount) / 100;
			screenGraphics.setClip(x, y, l, cursorSprite.getFrameHeight(5));
			cursorSprite.paintFrame(screenGraphics, 6, screenWidth2 >> 1, y, 0);
			screenGraphics.setClip(x + l, y, cursorSprite.getFrameWidth(5), cursorSprite.getFrameHeight(5));
			cursorSprite.paintFrame(screenGraphics, 5, screenWidth2 >> 1, y, 0);
			screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		}
		drawPointer();
		drawSubtitle();
		drawMessage2();
	}

	private static void beginScene(int y1, int x1, int[] xs, int next,
			int nParts) {
		lockInput(5);
		setPhase(4);
		initLayout();
		elapsedMillis2 = 0L;
		// When a script has no title (xs[0] == -1), the clock starts at 300 ms and the slide-in is
		// skipped.
		if (xs[0] == -1)
			elapsedMillis2 = 300L;
		pieceRow = y1;
		clipBottom = x1;
		hudY2 = nParts;
		cellCol = 0;
		cellRow = next;
		// Script layout: [0] is the title string id or -1, [1] is a carModels[0] frame or -1, and
		// [2] onward holds one string id per page. drawScene reads the page at cellCol + 2.
		sceneScript = xs;
	}

	private static void advanceScene() {
		cellCol++;
		lockInput(5);
		// Once every page has been shown, the scene hands over to phase cellRow. When that phase
		// is 5, the race is first set up at the player's current position.
		if (cellCol >= hudY2) {
			if (cellRow == 5) {
				initRace(bonusScore, player.posX,
						player.posY, player.posZ);
				animateCarsIntro();
			}
			if (lastPhase == 20) {
				for (int i = 0; i < 5; i++) {
					aiCars[i].alive = false;
				}
			}
			// In combo mode 2 the race start menu is opened in place of the queued phase, and the
			// early return skips lockInput(0).
			if (canStartRace() && comboMode == 2) {
				comboMode = 4;
				selectStartOption();
				return;
			}
			setPhase(cellRow);
			initLayout();
		}
		lockInput(0);
	}

	private static void drawScene() {
		if (cellCol >= hudY2) {
			advanceScene();
			return;
		}
		bannerHeight = backdrop.getFrameHeight(0);
		elapsedMillis2 += (long) frameDelta;
		if (canStartRace() && comboMode == 2) {
			drawMenu(screenGraphics, 1);
			// In combo mode, message 105 covers the scene for its first 2000 ms and input stays
			// locked during that time.
			if (elapsedMillis2 < 2000L) {
				screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
				font.setPalette(0);
				font.drawStringId(screenGraphics, 105, screenWidth2 >> 1, screenHeight >> 1, 3);
				lockInput(5);
				return;
			}
		}
		int h = clipBottom;
		int y = pieceRow;
		int sx = 0;
		if (elapsedMillis2 < 300L) {
			// Slide-in: sx falls from screenWidth2 to 0 over the first 300 ms. With width 240 at
			// 150 ms, sx is 120.
			sx = screenWidth2 - (int) ((screenWidth2 * elapsedMillis2) / 300L);
		}
		if (sceneScript == null) {
			return;
		}
		if (sceneScript[0] != -1) {
			h = clipBottom - bannerHeight;
			y = pieceRow + bannerHeight;
			backdrop.paintFrame(screenGraphics, 0, screenWidth2 + sx,
					pieceRow + bannerHeight / 2, 1);
			font.drawStringId(screenGraphics, sceneScript[0], sx + 10, (y - bannerHeight / 2) + 1,
					6);
			screenGraphics.setColor(0xfcb244);
			screenGraphics.drawLine(sx, pieceRow + 1, sx + screenWidth2, pieceRow + 1);
		}
		if (elapsedMillis2 < 300L) {
			return;
		}
		if (elapsedMillis2 < 1000L) {
			// Between 300 and 1000 ms the box grows from 0 to h. At 650 ms it is h * 350 / 700,
			// which is half height.
			int h2 = (int) ((h * (elapsedMillis2 - 300L)) / 700L);
			drawOverlay(sx, y, screenWidth2, h2, 0x403c47, 0xfcb244);
		} else {
			drawOverlay(sx, y, screenWidth2, h, 0x403c47, 0xfcb244);
			byte name[] = font.prepareText(getString(sceneScript[cellCol + 2])
					.getBytes(), cipherKey);
			smallFont.setPalette(0);
			smallFont.drawWrappedText(screenGraphics, name, sx + 5, y + 5, 20);
			screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
			if (sceneScript[1] != -1) {
				carModels[0].paintFrame(screenGraphics, sceneScript[1], screenWidth2, screenHeight,
						0);
			}
		}
	}

	private static int drawTextWidth(int id, int x, int y, int w) {
		// The width is read back from the shared static GameSprite.stringWidth, so it must be read
		// before any other text call overwrites it.
		bulletSprite.measureStringId(id);
		bulletSprite.drawStringId(screenGraphics, id, x, y, w);
		return GameSprite.stringWidth;
	}

	private static void drawSmallText(String node, int vpacing, int y, int t) {
		bulletSprite.drawString(screenGraphics, node, vpacing, y, t);
	}

	private static void drawBodyText(String node, int vpacing, int y, int t) {
		bodyFont.drawString(screenGraphics, node, vpacing, y, t);
	}

	static void addProgress(int up) {
		// Kept within 0 to 100 because both the bar width and the level thresholds treat it as a
		// percent.
		bulletCount += up;
		if (bulletCount > 100)
			bulletCount = 100;
		else if (bulletCount < 0) {
			bulletCount = 0;
		}
		setProgressLevel(bulletCount);
	}

	private static void setProgressLevel(int nbar) {
		// Maps the 0 to 100 progress into five levels: 0 gives 0, 1 to 33 gives 1, 34 to 65 gives
		// 2, 66 to 89 gives 3, and 90 to 100 gives 4.
		itemCount = 4;
		if (nbar < 1) {
			itemCount = 0;
		} else if (nbar < 34) {
			itemCount = 1;
		} else if (nbar < 66) {
			itemCount = 2;
		} else if (nbar < 90) {
			itemCount = 3;
		}
	}

	static void showMessage(String path) {
		highScoreTime = 0L;
		highScoreName = path;
	}

	private static void drawMessage2() {
		// Compared by reference, so only the literal "" assigned here and in resetState reads as
		// "no message". Each message shows for 1500 ms.
		if (highScoreName == "")
			return;
		highScoreTime += (long) frameDelta;
		if (highScoreTime >= 1500L) {
			highScoreName = "";
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		backdrop.paintFrame(screenGraphics, 0, screenWidth2, 100, 1);
		font.setPalette(2);
		font.drawString(screenGraphics, highScoreName, screenWidth2 >> 1, 100, 3);
	}

	static void showSubtitle(String path) {
		errorMillis = 0L;
		errorMessage = path;
	}

	private static void drawSubtitle() {
		// Same reference test as in drawMessage2. Subtitles last 1000 ms.
		if (errorMessage == "")
			return;
		errorMillis += frameDelta;
		if (errorMillis >= 1000L) {
			errorMessage = "";
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		// The subtitle rises from three quarters of the height to half of it over its life. With
		// height 320: y is 240 at 0 ms and 200 at 500 ms.
		int y = screenHeight
				- ((screenHeight >> 1 >> 1) + (int) ((errorMillis * (screenHeight >> 2)) / 1000L));
		font.setPalette(0);
		font.drawString(screenGraphics, errorMessage, screenWidth2 >> 1, y, 3);
	}

	/**
	 * Code 0 clears every overlay. Codes 1 to 4 clear only the subtitle, the hint, the message and
	 * the pointer, in that order. Other codes do nothing.
	 */
	static void resetState(byte code) {
		switch (code) {
		default:
			break;

		case 0: // '\0'
			errorMessage = "";
			hintIndex = -1;
			hintStartTime = -1L;
			highScoreTime = -1L;
			highScoreName = "";
			edgeActive = false;
			break;

		case 1: // '\001'
			errorMessage = "";
			break;

		case 2: // '\002'
			hintIndex = -1;
			hintStartTime = -1L;
			break;

		case 3: // '\003'
			highScoreTime = -1L;
			highScoreName = "";
			break;

		case 4: // '\004'
			edgeActive = false;
			break;
		}
	}

	static void showPointer(int width, int height) {
		// Ignored in phase 20, which drawPointer skips as well. width is kept as the string id
		// that drawPointer draws.
		if (phase == 20)
			return;
		hudW = width;
		edgeActive = true;
		hudH = height;
	}

	private static void drawPointer() {
		if (edgeActive) {
			if (phase == 20)
				return;
			// The pointer text swaps palettes every 250 ms.
			if ((elapsedTime % 500L) < 250L) {
				smallFont.setPalette(0);
			} else {
				smallFont.setPalette(2);
			}
			smallFont.drawStringId(screenGraphics, hudW, (screenWidth2 >> 1) + 10, hudH, 3);
		}
	}

	private static boolean isPassable(int y, int x) {
		// Negative cells are blocked. The map is indexed by row y first, then column x.
		if (collisionMap[y][x] >= 0)
			return true;
		else
			return false;
	}

	private static void initGame() {
		featureEnabled = GloftGLMH.running;
		hasFocus = featureEnabled;
		changeState(3);
		actionTicks = 0;
	}

	private static void updateSound() {
		if (inputBits != 0) {
			initMenu(7, indexOf(optionIds, 369));
		}

	}

	private static void drawTitle2() {
		// The background buffer is redrawn only once after needsBgClear is set.
		if (needsBgClear) {
			needsBgClear = false;
			drawMenu(bufferGraphics, 0);
		}
		drawBackground();
		// The prompt blinks by showing for 11 of every 20 ticks. needsClear forces it to show once
		// after a clear.
		if (needsClear || (animTick % 20) <= 10) {
			needsClear = false;
			int y = ScreenLayout.PROMPT_Y;
			smallFont.drawStringId(screenGraphics, 18, screenWidth2 >> 1, y, 33);
		}
	}

	private static void updateFlag() {
		hasFlag = cursorX2 != 0;
	}

	private static void drawTitleLogo(int x, int y) {
		drawMenu(screenGraphics, 1);
		font.setPalette(0);
		font.drawStringId(screenGraphics, 17, x, y, 33);
	}

	/**
	 * vmax must be non-zero, since both the angle and the percent divide by it.
	 */
	private static void drawGauge(int val, int vmax) {
		gaugeSprites.setPalette(0);
		int dw = gaugeSprites.getFrameWidth(1);
		int x = (screenWidth2 >> 1) + (dw >> 1) + 2 + 0;
		int y = (screenHeight >> 1) - 6;
		int x0 = x + gaugeSprites.getModuleX(0, 0);
		int y0 = y + gaugeSprites.getModuleY(0, 0);
		screenGraphics.setClip(0, y - gaugeSprites.getFrameHeight(1) - 20, screenWidth2,
				gaugeSprites.getFrameHeight(1) + 10);
		drawMenu(screenGraphics, 1);
		int i = 1;
		gaugeSprites.paintFrame(screenGraphics, i, x, y, 0);
		int r = (dw >> 1) - 7;
		// needle angle: starts at 1536 and sweeps 3072 steps as val goes from 0 to vmax
		int a = 1536 + ((2048 * 3 * val) >> 1) / vmax;
		// FixedMath results are scaled by 4096, so shifting right by 12 leaves a length in pixels.
		int x1 = x0 + ((FixedMath.cos(a) * r) >> 12);
		int y1 = y0 + ((FixedMath.sin(a) * r) >> 12);
		screenGraphics.setColor(0xee0705);
		// Nine offset copies make a red needle 3 px thick, and a 1 px yellow line is drawn through
		// its middle.
		for (int u = -1; u <= 1; u++) {
			for (int v = -1; v <= 1; v++)
				screenGraphics.drawLine(x0 + u, y0 + v, x1 + u, y1 + v);

		}

		screenGraphics.setColor(0xfed31f);
		screenGraphics.drawLine(x0, y0, x1, y1);
		int num = val * 100 / vmax;
		int total = num;
		int divisor = 100;
		if (num >= divisor) {
			int digit = num / divisor;
			int x2 = x + gaugeSprites.getModuleX(2, 0);
			int y2 = y + gaugeSprites.getModuleY(2, 0);
			int j = digit;
			gaugeSprites.paintFrame(screenGraphics, 5 + j, x2, y2, 0);
			num %= divisor;
		}
		divisor /= 10;
		// The tens digit is tested against total, not the remainder, so a zero tens digit still
		// shows. For example, 105 draws 1, 0 and 5.
		if (total >= divisor) {
			int digit = num / divisor;
			int x2 = x + gaugeSprites.getModuleX(3, 0);
			int y2 = y + gaugeSprites.getModuleY(3, 0);
			int j = digit;
			gaugeSprites.paintFrame(screenGraphics, 5 + j, x2, y2, 0);
			num %= divisor;
		}
		int digit = num % 10;
		int x2 = x + gaugeSprites.getModuleX(4, 0);
		int y2 = y + gaugeSprites.getModuleY(4, 0);
		int j = digit;
		gaugeSprites.paintFrame(screenGraphics, 5 + j, x2, y2, 0);
	}

	private static void drawGaugeScreen(int vmax, int vmin) {
		if (needsClear) {
			needsClear = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
			drawTitleLogo(screenWidth2 >> 1, 55);
		}
		// The second argument is drawn as the value and the first as the maximum.
		drawGauge(vmin, vmax);
	}

	private static void drawGaugeView(int xmax) {
		if (needsClear) {
			needsClear = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
			drawTitleLogo(screenWidth2 >> 1, 55);
		}
		drawGauge(actionTicks, xmax);
	}

	private static void handleInput2() {
		moveCursor();
		// This input leaves the menu for state 25 only when columnCount is not negative.
		if (columnCount >= 0 && (inputBits & 0x10000) != 0) {
			gameState = 25;
			animFrame = lastScreen;
		}

		if ((inputBits & 0xc020) != 0 || (inputBits & 0x8000) != 0) {
			// The icon is played on confirm for every entry but 0xfd and 27. The toggle branch
			// below plays it only for 27 and 31.
			if (frameIds[animFrame] != 0xfd
					&& frameIds[animFrame] != 27) {
				drawPlayerIcon(8, 1);
			}
			switch (frameIds[animFrame]) {
			case 22: // '\026'
			{
				initMenu(38, 0);
				if (phase == 0 || aimEnabled
						|| canStartRace()
						&& comboMode == 0) {
					lastScreen = 3;
				} else {
					lastScreen = 4;
				}
				break;
			}

			case 255: {
				// While a race can start, this entry ignores confirm.
				if (canStartRace()) {
					return;
				}

				selectPoint(287);
				lastScreen = 2;
				if (aimEnabled) {
					menuIndex2 = 21;
				} else {
					menuIndex2 = 22;
					budget = 8;
					actionTicks = 0;
					needsClear = true;
					confirmPending = false;
				}
				break;
			}

			case 257: {
				selectPoint(288);
				menuIndex2 = 21;
				actionTicks = 0;

				if (phase == 0 || aimEnabled
						|| canStartRace()
						&& comboMode == 0)
					lastScreen = 5;
				else
					lastScreen = 6;
				break;
			}

			case 23: // '\027'
			{
				initMenu(9, 241);
				lastScreen = indexOf(buttonIds, 23);
				menuIndex2 = 22;
				break;
			}

			case 37: // '%'
			{
				initMenu(22, 0);
				dirty2 = false;
				setPhase(10);
				selectedSlot = buttonState;
				actionTicks = 0;
				break;
			}

			case 256: {
				selectPoint(290);
				lastScreen = 1;
				menuIndex2 = 22;
				if (currentPiece == -1) {
					budget = 0;
				} else {
					gameOver = true;
					budget = 2;
					actionTicks = 0;
				}
				break;
			}

			case 258:// '\u0102'
				selectPoint(289);
				lastScreen = indexOf(buttonIds, 258);
				menuIndex2 = 28;
				toggleOption();
				break;

			case 264:
				initMenu(22, 0);
				dirty2 = false;
				setPhase(9);
				activeStage = activeBank;
				buttonState = (byte) currentPiece;
				moveSelectionWrap(gameState == 33, 0, true);
				needsClear = true;
				break;

			case 253: // '\375'
				gameState = 25;
				break;

			case 370:
				changeState(28);
				break;

			default:
				toggleOption();
				break;
			}
		}
		if ((inputBits & 0x1010) != 0 || (inputBits & 0x2040) != 0) {
			toggleOption();
			if (frameIds[animFrame] == 27
					|| frameIds[animFrame] == 31) {
				drawPlayerIcon(8, 1);
			}
		}

	}

	private static void refresh() {
		redraw();
	}

}
