package app.boot;

import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
	static Sprite titleFont;
	static Sprite bodyFont;
	static Sprite backgroundSprite = null;
	private static Sprite overlaySprites[] = new Sprite[2];
	public static Sprite sprites[];
	private static Image backgroundImage2;
	private static Graphics graphics;
	static int defaultMode = 2;
	public static int stateCounter = 0;
	public static int cameraMode;
	public static int currentState;
	public static int cursorAnim;
	public static long startTime;
	public static int scrollX;
	public static int scrollY;
	public static int targetScrollX;
	public static int targetScrollY;
	public static int scrollMinX;
	public static int scrollMinY;
	public static int scrollMaxX;
	public static int scrollMaxY;
	public static int shakeX;
	public static int shakeY;
	public static int viewWidth;
	public static int viewHeight;
	public static int bonusScore;
	public static int markerPos = -1024;
	public static int levelTime;
	public static int modeBit1 = 1;
	public static int modeBit2 = 2;
	public static int modeBit4 = 4;
	static int selectedItem = -1;
	static int menuCount;
	static boolean paused;
	private static boolean subMenuOpen;
	private static Image iconImage;
	private static Sprite smallFont;
	private static int levelFlag = 0;
	static int gameMode = 0;
	static final int stageTypes[] = {
		0, 0, 4, 0, 1, 2, 1, 4, 2, 3,
		3
	};
	public static int stage;
	public static int levelBest;
	public static boolean debugMode;
	public static byte mapFlag;
	public static int score;
	public static boolean keyHeld;
	public static boolean godmode;
	public static int airborne;
	public static int continuesLeft;
	private static Image edgeFadeImage;
	public static int gridWidth = 36;
	public static int gridHeight = 24;
	public static int counters[] = new int[5];
	private static final int baseScoreTable[] = {
		200, 300, 500
	};
	private static final int shortTimeBonus[] = {
		150, 200, 300
	};
	private static int levelIndex = 0;
	public static int selectedRow;
	public static boolean showingHelp;
	private static int levelTable[][] = {
		{1, 2, 5, 36, 7, 6, 8, 9, 10},
		{1, 14, 8, 10},
		{12},
		{4, 3, 5, 36, 7, 6, 8, 9, 10},
		{31, 32, 33},
		{26, 89, 82},
		{26, 89},
		{48, 49},
		{37, 38},
	};
	private static int menuTitles[] = {
		0, -1, 5, 0, 81, 6, 6, 8, 36
	};
	static boolean demoMode = false;
	static int phase = 0;
	static boolean firstStart = true;

	/* Time limit per stage, in seconds */
	static final int levelTimeLimits[] = {
		210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510
	};
	public static byte barMax = 52;
	public static int bonusCount2;
	public static int fader;
	static byte unlockFlags[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
		1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0
	};
	public static Entity player;
	public static Entity rightPlayer;
	public static Entity boss;
	public static int maxEntities = 600;
	public static Entity objects[] = new Entity[maxEntities];
	public static int levelCount;
	public static int playerY;
	public static Entity entityPool[] = new Entity[maxEntities];
	public static int bonusTimer;
	public static int freeCount = 0;
	public static Entity pendingObjects[] = new Entity[hintDelay];
	public static int creditsTimer;
	static Sprite backgroundSprite2;
	public static int beta = 0;
	public static int mapWidth2;
	private static int maxLevelWidth;
	public static boolean soundToggle = false;
	public static boolean cutsceneActive;
	static int keysMask;
	static int keysHeld;
	public static int textMode;
	public static boolean finished;
	public static boolean isShaking;
	public static int shakeOffset;
	public static int shakeSpeed;
	static int snowX[];

	private static void drawLevelSelect() {
		// Shadows the static levelCount. Rows wrap at both ends, and string ids run from 50 or 63
		// plus selectedRow.
		int levelCount = (gameMode == 0) ? 13 : 8;
		String ltext = getString(0, ((gameMode == 0) ? 50 : 63) + selectedRow);
		graphics.setClip(0, 0, 240, 320);
		if (currentState == 14 || backgroundImage2 == null) {
			graphics.setColor(0x000000); /* Black background */
			graphics.fillRect(0, 0, 240, 320);
		} else {
			graphics.drawImage(backgroundImage2, 0, 0, 0);
			drawPixelRect(graphics, 0, 0, 240, 320, 0xb0000000); /* Dim it out */
		}
		backgroundSprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
		titleFont.shadowMode = 1;
		titleFont.drawText(graphics, getString(0, 8), 120, 10, Graphics.TOP | Graphics.HCENTER);

		int strSize = bodyFont.wrapText(ltext, 230);
		// Centres the box on y=160. Example: 3 lines of 16 gives boxY = 160 - 64/2 = 128 and boxH
		// = 3*16 + 31 = 79.
		int boxY = 160 - (strSize + 1) * bodyFont.getLineHeight() / 2;
		int boxH = strSize * bodyFont.getLineHeight() + 31;
		drawPixelRect(graphics, 0, boxY - 5, 240, boxH, 0x80000000);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, boxY - 7, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, boxY - 6, 240, 1);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, boxY + 13, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, boxY + 14, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, boxY + boxH - 6, 240, 1);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, boxY + boxH - 5, 240, 1);
		boxY--;
		bodyFont.shadowMode = 1;
		bodyFont.drawLabel(graphics, getString(0, (gameMode == 0) ? 48 : 49), 120, boxY,
				Graphics.TOP | Graphics.HCENTER);
		boxY += 22;
		bodyFont.shadowMode = 0;
		bodyFont.drawWrapped(graphics, ltext, 120, boxY, 230, Graphics.TOP | Graphics.HCENTER);
		bodyFont.drawLabel(graphics, (selectedRow + 1) + "/" + levelCount,
				120, 271, Graphics.TOP | Graphics.HCENTER);
		backgroundSprite.drawFrame(graphics, 20, cursorAnim % backgroundSprite.getFrameCount(20),
				88, 275, 0, 0, 0);
		backgroundSprite.drawFrame(graphics, 21, cursorAnim % backgroundSprite.getFrameCount(21),
				152, 275, 0, 0, 0);
		showMessage(getString(0, 20), "");
		if (isKeyPressed(0x20000)) {
			popState();
		} else if (isKeyPressed(0x1010)) {
			selectedRow--;
			if (selectedRow < 0) selectedRow = levelCount - 1;
		} else if (isKeyPressed(0x2040)) {
			selectedRow++;
			if (selectedRow >= levelCount) selectedRow = 0;
		}
	}

	private static void drawTitleScreen() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0); /* Black background */
		graphics.fillRect(0, 0, 240, 320);
		titleFont.drawLabel(graphics, getString(0, 71), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		showMessage("", getString(0, 19));
		if (isKeyPressed(0x50020)) changeState(2);
	}

	private static void handleOptions() {
		int keys = checkCombo();
		if (keys == 0) {
			soundToggle = !soundToggle;
		} else if (keys == 1) {
			Entity.debugMode = !Entity.debugMode;
		} else if (keys == 2) {
			godmode = !godmode;
		}
		// Redraws only while cursorAnim is 1. Any key input resets it after this frame's draw.
		if (cursorAnim == 1) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0); /* Black background */
			graphics.fillRect(0, 0, 240, 320);
			backgroundSprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
			titleFont.shadowMode = 0;
			drawMenu(levelIndex, 120);
			if (subMenuOpen) drawSelectScreen();
		}

		if (hasKeyInput()) {
			cursorAnim = 0;
		}

		if (!subMenuOpen) {
			moveSelection(levelTable[levelIndex].length);
		}

		handleInput(levelIndex);
	}

	private static void renderEntities() {
		queryClip(0, 0, 240, 320);
		/* Rebuild the sorted draw list */
		bonusTimer = 0;
		for (int i = 0; i < levelCount; i++) {
			Entity e;
			if (objects[i] != null
					&& ((e = objects[i]).isAlive() || (e.flags & 0x10) != 0 || (e.flags & 0x100) != 0)) {
				insertEntity(e);
			}
		}
		if (hasRunningScripts()) {
			for (int i = 0; i < creditsTimer; i++) {
				Entity e;
				if ((pendingObjects[i] != null) && (e = pendingObjects[i]).isAlive()
						&& ((e.flags & 0x80) == 0)) {
					insertEntity(e);
				}
			}
		}
		if ((player.flags & 0x80) == 0) {
			insertEntity(player);
		}

		for (int i = 0; i < bonusTimer; i++) {
			// While shaking, only entries with sortOrder above -1 act here. The loop after the
			// overlay covers the rest, and the player and kinds 27, 53 and 34 act a second time in
			// the same frame.
			if ((!isShaking) || (entityPool[i].sortOrder > -1)) {
				Entity e = entityPool[i];
				e.act();
				if ((e.child != null) && e.child.isAlive() && ((e.child.flags & 0x80) == 0)) {
					e.child.act();
				}
			}
		}

		Entity whichPlayer = player;
		if (Entity.cameraFollow) whichPlayer = rightPlayer;
		for (int i = 0; i < levelCount; i++) {
			if ((objects[i] != null) && (objects[i].kind == 65)
					&& (objects[i].owner == objects[i]) && (objects[i].variant != -1)
					&& (whichPlayer.posY < objects[i].posY)) {
				if (!objects[i].isAlive()) {
					int bounds[] = new int[4];
					objects[i].actor.queryBounds(bounds, 3, 0, 0, 0, 0, 0);
					int barHeight = 0;
					barHeight += bounds[3] - bounds[1];
					objects[i].actor.queryBounds(bounds, 2, 0, 0, 0, 0, 0);
					// Bar height is the top piece, plus the middle piece times segments, plus the
					// bottom piece. Example: 10 + 8*3 + 10 = 44.
					barHeight += (bounds[3] - bounds[1]) * objects[i].segments;
					objects[i].actor.queryBounds(bounds, 4, 0, 0, 0, 0, 0);
					barHeight += bounds[3] - bounds[1];

					if (whichPlayer.posY > objects[i].posY - barHeight) {
						sprites[6].drawFrame(graphics, 44, objects[i].variant, objects[i].posX - scrollX, 300, 0, 0, 0);
					}
				}
			}
		}
		/* Aiming line with dots along its arc */
		if ((rightPlayer != null) && (rightPlayer.state >= 46) && (rightPlayer.state <= 50)) {
			graphics.setColor(0xffffff);
			graphics.drawLine(
					Entity.lineX1 - scrollX, Entity.lineY1 - scrollY, Entity.lineX2 - scrollX, Entity.lineY2 - scrollY);
			boolean drawLeftToRight = Entity.lineX2 - Entity.lineX1 > 0;
			for (int x = Entity.lineX1 + ((drawLeftToRight) ? 8 : -8);
					(drawLeftToRight && (x < Entity.lineX2))
							|| ((!drawLeftToRight) && (x > Entity.lineX2));
					x += (drawLeftToRight) ? 16 : -16) {
				int y;
				// The doubled value is halved with rounding away from zero. Example: 5 becomes 3
				// and -5 becomes -3. Dots start 8 units from lineX1, are spaced 16 apart and stop
				// before lineX2.
				if ((y = 2 * (x - Entity.lineX1) * cos(Entity.aimAngle) / sin(Entity.aimAngle)
								* (drawLeftToRight ? 1 : -1))
						>= 0) {
					y = (y + 1) / 2; /* positive */
				} else {
					y = (y - 1) / 2; /* negative */
				}

				int laserY = Entity.lineY1 - y;
				rightPlayer.actor.drawFrame(graphics, 53, Entity.animIndex, x - scrollX, laserY - scrollY, 0, 0, 0);
			}
			Entity.animIndex++;
			if (Entity.animIndex >= rightPlayer.actor.getFrameCount(53)) {
				Entity.animIndex = 0;
			}
		}

		/* Shake and fade screen */
		if (Entity.shakeTimer > 0) {
			Entity.shakeTimer--;
			// startShake is called only on the tick that brings shakeTimer to zero, and only while
			// the fade is held fully opaque (offset 0).
			if ((Entity.shakeTimer == 0) && isShaking && (shakeOffset == 0)) {
				startShake(10, 1, 0);
			}
		}
		if (isShaking) {
			// Positive shakeOffset counts down, so alpha rises; negative counts up, so alpha
			// falls. Example: offset 5 gives 5*255/10 = 127, giving 0x7F000000 | shakeSpeed.
			// shakeSpeed is the RGB part and has to fit in the low 24 bits.
			int shakeColor = ((shakeOffset >= 0) ? 10 - shakeOffset : -shakeOffset);
			shakeColor = shakeColor * 0xff / 10;
			/* Alpha in the top byte, colour below */
			shakeColor = (shakeColor * 0x1000000) | shakeSpeed;
			drawPixelRect(graphics, 0, 0, 240, 320, shakeColor);
			if (shakeOffset > 0) {
				shakeOffset--;
			} else if (shakeOffset < 0) {
				shakeOffset++;
				// Only the count up from a negative offset ends the effect. Counting down from a
				// positive offset stops at 0 and holds full opacity.
				if (shakeOffset == 0) isShaking = false;
			}
			/* Redraw some entities above the fade */
			for (int i = 0; i < bonusTimer; i++) {
				if ((entityPool[i].sortOrder > -1) && (entityPool[i] != player)
						&& (entityPool[i].kind != 27) && (entityPool[i].kind != 53)
						&& (entityPool[i].kind != 34)) {
					continue;
				}

				Entity e = entityPool[i];
				e.act();
				if ((e.child != null) && e.child.isAlive() && ((e.child.flags & 0x80) == 0)) {
					e.child.act();
				}
			}
		}

		/* Draw object health bars */
		for (int i = 0; i < levelCount; i++) {
			Entity e;
			if ((e = objects[i]) != null) {
				if (((e.kind == 27) || (e.kind == 53)
							|| ((e.kind == 34) && (e.variant == 1))
							|| ((e.kind == 46) && (e.variant == 5))
							|| (e.kind == 61) || (e.kind == 72))
						&& e.active && (e.hp > 0)) {
					drawHealthBar(e);
				} else if ((e.kind == 34) && (e.variant == 0) && (bonusCount2 > 0) && (e.hp > 0)) {
					drawHealthBar(e);
				} else if ((e.kind == 34) && (e.variant == 1) && (bonusCount2 > 0) && (e.hp > 0) &&
									(e.timer > 0)) {
					drawHealthBar(e);
				}
			}
		}

		if ((Entity.bannerTime > 0) && !hasRunningScripts()) {
			int barx;
			int bary;
			// The bar sits over the target (midway along x), else the carrier, else the player. A
			// kind 46 target uses the player's centre instead.
			if (Entity.targetEntity != null) {
				barx = (player.posX + Entity.targetEntity.posX) / 2;
				bary = Entity.targetEntity.bounds[1] - 22;
				if (Entity.targetEntity.kind == 46) {
					barx = (player.bounds[0] + player.bounds[2]) / 2;
					bary = player.bounds[1] - 22;
				}
			} else if (player.carrier != null) {
				barx = player.carrier.posX;
				bary = player.carrier.bounds[1] - 22;
			} else {
				barx = player.posX;
				bary = player.bounds[1] - 22;
			}
			drawProgressBar(graphics, barx - scrollX, bary - scrollY, 40, Entity.bannerTime, 0);
		}
	}

	/* Insert into the draw list, ordered by depth or by sort order depending on the stage type */
	private static void insertEntity(Entity objectToAdd) {
		int i;
		// Insertion sort that keeps the draw list ordered. With sortOrder, '>' puts a new entry
		// after existing equal ones, so equal keys keep insertion order. Example: [1,3,5] plus 3
		// gives i=2 and [1,3,3,5]. On stage type 4, depth uses '>=', so a new entry goes before
		// equal depths, and kind 41 at state 3 or above always goes to the front.
		for (i = 0; i < bonusTimer; i++) {
			if (stageTypes[stage] == 4) {
				if ((objectToAdd.kind == 41) && (objectToAdd.state >= 3)) break;
				else if (entityPool[i].depth >= objectToAdd.depth
							&& (((objectToAdd.kind != 37) && (objectToAdd.kind != 61))
									|| (entityPool[i].kind != 41)
									|| (entityPool[i].state < 3))) {
						break;
				}
			} else {
				if (entityPool[i].sortOrder > objectToAdd.sortOrder) break;
			}
		}
		/* Shift others up */
		for (int c = bonusTimer; c > i; c--) {
			entityPool[c] = entityPool[c - 1];
		}
		/* Add this object */
		entityPool[i] = objectToAdd;
		bonusTimer++;
	}

	private static void updateTargets() {
		// Target and focus are picked again unless the current target is kind 34 or kind 46
		// variant 2, or the player is in states 124 to 126.
		if
			(((Entity.targetEntity == null)
				|| (!((Entity.targetEntity.kind == 46) && (Entity.targetEntity.variant == 2))
					&& (Entity.targetEntity.kind != 34)))
				&& ((Entity.targetEntity == null)
					|| ((player.state != 124) && (player.state != 125)
						&& (player.state != 126)))) {
			Entity.targetEntity = null;
			Entity.focusEntity = null;
			for (int i = 0; (i < levelCount); i++) {
				// The first living kind 38 becomes the focus, never on stage type 4.
				if (((Entity.focusEntity == null) & (stageTypes[stage] != 4))
					&& (objects[i] != null) && (objects[i].kind == 38)
						&& objects[i].isAlive()) {
					Entity.focusEntity = objects[i];
				}
				// Among living kinds 27 and 53 within 20 units above to 100 below the player, the
				// nearest by distance is kept. Both distances are refreshed before comparing.
				if ((objects[i] != null) && ((objects[i].kind == 27) || (objects[i].kind == 53))
						&& objects[i].isAlive()
						&& (objects[i].posY < player.posY + 100)
						&& (objects[i].posY > player.posY - 20)
						&& objects[i].isInRange()) {
					/* Keep the nearest one */
					if (Entity.targetEntity == null) {
						Entity.targetEntity = objects[i];
					} else {
						Entity.targetEntity.updateDistance();
						objects[i].updateDistance();
						if (objects[i].distance < Entity.targetEntity.distance) {
							Entity.targetEntity = objects[i];
						}
					}
				}
			}
		}

		player.interact();
		if (player.carrier != null) player.carrier.interact();
		if (player.child != null) player.child.interact();
		for (int i = 0; i < levelCount; i++) {
			// && binds tighter than ||, so there are three cases: the normal eligibility test, any
			// kind 15, or kind 46 variant 5 with hitCount below 3.
			if ((objects[i] != null)
						&& ((objects[i].flags & 0x100) == 0)
						&& (((objects[i].hitCount < 2) && ((objects[i].flags & 0x20) == 0))
								|| ((objects[i].flags & 0x10) != 0))
					|| (objects[i] != null) && (objects[i].kind == 15)
					|| (objects[i] != null) && (objects[i].kind == 46)
							&& (objects[i].variant == 5) && (objects[i].hitCount < 3)) {
				objects[i].interact();
				if ((objects[i] != null) && (objects[i].child != null)) {
					objects[i].child.interact();
				}
			}
		}
	}

	private static void updateEntities() {
		for (int i = 0; (i < levelCount); i++) {
			if ((objects[i] != null)
						&& ((objects[i].flags & 0x100) == 0)
						&& (((objects[i].hitCount < 2) && ((objects[i].flags & 0x20) == 0))
								|| ((objects[i].flags & 0x10) != 0))) {
				if ((objects[i].kind == 30)
						|| (objects[i].kind == 47)
						|| (objects[i].kind == 50)
						|| (objects[i].kind == 55)
						|| (objects[i].kind == 56)
						|| (objects[i].kind == 65)
						|| (objects[i].kind == 66)
						|| ((objects[i].kind == 2)
								&& (objects[i].carrier != null)
								&& (objects[i].carrier.kind == 65))
						|| (objects[i].kind == 29)
						|| (objects[i].kind == 57)
						|| (objects[i].kind == 3)
						|| ((objects[i].kind == 68) && (objects[i].state == 5))
						|| (objects[i].kind == 53)
							&& ((objects[i].state == 26)
									|| (objects[i].state == 12)
									|| (objects[i].state == 19)
									|| (objects[i].state == 20)
									|| (objects[i].state == 21)
									|| (objects[i].state == 27))
						|| ((objects[i].kind == 46) && (objects[i].variant == 7))) {
					// Kind 65 is frozen while a cutscene runs.
					if ((objects[i].kind == 65) && cutsceneActive) {
						continue;
					}
					objects[i].interact();
				}
				// A kind 53 in one of the listed states with hp at or below 0 has interact() run
				// twice in this pass.
				if ((objects[i] != null) &&
							(((objects[i].kind == 53) || (objects[i].kind == 27))
										&& (objects[i].hp <= 0)
									|| (objects[i].kind == 75))) {
					objects[i].interact();
				}
			}
		}
		Entity.clearDead();
	}

	private static void updateGame() {
		// Any exception ends the rest of this frame's update and is printed. The next frame starts
		// afresh.
		try {
			if (godmode && isKeyPressed(0x800)) {
				if ((boss != null) && boss.isAlive()) {
					Entity.pulseIndex++;
					if (Entity.pulseIndex > 2) {
						Entity.pulseIndex = 0;
					}
				} else {
					Entity.showHitbox = !Entity.showHitbox;
				}
			}
			// playerY is reused as the number of active kind 27 and 34 entities with hp above 0.
			playerY = 0;
			keyHeld = false;
			for (int i = 0; (i < levelCount); i++) {
				Entity e;
				if ((e = objects[i]) != null) {
					if ((e.isStealthed()) && (player.state == 93)) {
						keyHeld = true;
						if (e.targetId == 0) e.targetId = -1;
					}
					/* Count active living enemies */
					if (((e.kind == 27) || (e.kind == 34))
									&& e.active && (e.hp > 0)) {
						playerY++;
					}
				}
			}

			if (phase == 2) {
				Entity.updateEffects();
			}
			if (hasRunningScripts()) updateScripts();
			if (!debugMode && (fader == 0) && (airborne != 1)) {
				updateTargets();
				Entity.updateAI();
				Entity.frameTick++;
				if ((phase == 1)
						&& (counters[2] / 1000 > levelTimeLimits[stage])) {
					/* Time's up! */
					changeState(12);
				}
			} else {
				updateEntities();
			}
			Entity.clearDead();
			/* Run all scripts and wait for them to finish */
			if (cutsceneActive) {
				// All scripts run to completion inside this one frame, with no drawing in between.
				while (hasRunningScripts() && cutsceneActive) {
					updateScripts();
					updateEntities();
				}
				cutsceneActive = false;
				resetInput();
			}
			updateEnemies();

			updateCamera(modeBit1);

			drawWorld();

			if (airborne == 1) {
				drawSnow();
			}

			if (continuesLeft >= 1) {
				/* Move player to center */
				if (Math.abs(player.posX - mapWidth2 / 2) > 5) {
					player.posX += (mapWidth2 / 2 - player.posX) / 2;
				}
				// Once started, continuesLeft counts frames. The state change comes when it
				// reaches 50.
				continuesLeft++;
				if (continuesLeft >= 50) {
					changeState(15);
					return;
				}
			}
			// Opening state 14 is blocked in debug mode, while airborne and during the continue
			// countdown. The level list restarts at the first row.
			if (isKeyPressed(0x40000) && !debugMode && (airborne != 1)
					&& (continuesLeft < 1)) {
				selectedRow = 0;
				changeState(14);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawWorld() {
		Graphics savedGraphics = graphics;
		/* Parallax offset of the background layer */
		score = -(maxLevelWidth - 240) * scrollX / (mapWidth2 - 240);
		if (stageTypes[stage] == 4) {
			// Stage type 4 instead uses half the width rounded down to a multiple of 24, moving at
			// a third of the scroll.
			score = -(maxLevelWidth / 24 * 24) / 2 - scrollX / 3;
		}
		if (stageTypes[stage] != 4) {
			/* Draw background */
			graphics.setClip(0, 0, 240, 320);
			if (backgroundSprite2 != null) {
				backgroundSprite2.drawLayer(graphics, 0, true, score, 0, 0);
			}
			drawMap(scrollX, scrollY);
		}
		drawStageBackdrop();
		// graphics is a static field. It is put back here so everything drawn afterwards uses the
		// context in effect on entry.
		graphics = savedGraphics;

		drawClouds();
		renderEntities();
		if (Entity.bossLocked) drawBottomBanner(0);

		if ((Entity.bossPhase == 2) && Entity.cameraFollow && (fader == 0)
				&& (player.state == 182)) {
			drawDialogBox(1);
		}

		Entity.updateProjectiles();
		Entity.updateBullets();

		/* Level timer */
		if (!hasRunningScripts() || !debugMode) {
			if ((cameraMode != 21) || (textMode != 2)) {
				drawBanner();
				if (phase == 1) {
					// counters[2] is in milliseconds. The label clamps at "00 : 00" once the limit
					// is reached, while time-up in updateGame fires only when the whole seconds
					// exceed the limit. Example: limit 210 fires at 211000.
					int secondsRemaining = levelTimeLimits[stage] - counters[2] / 1000;
					String label = "00 : 00";
					if (secondsRemaining > 0) {
						label = formatTime(secondsRemaining);
					}
					titleFont.shadowMode = 0;
					titleFont.drawText(graphics, label, 200, 30, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		drawLetterbox();

		if (hasRunningScripts() && debugMode) {
			showMessageTimed(getString(0, 22), "", false);
		}
		if (hasRunningScripts()) drawFooter();
		if (mapFlag > 0) {
			drawEdgeFade();
			mapFlag--;
		}
	}

	private static void drawEdgeFade() {
		/* Gradient strips sliding in from the four screen edges */
		if (edgeFadeImage == null) {
			// 20 x 320 pixels. Only row 0 is computed and every other row is copied from it. Alpha
			// falls across x: x=0 gives 255 and x=10 gives 128.
			int pixels[] = new int[6400];
			for (int y = 0; y < 320; y++) {
				if (y == 0) {
					for (int x = 0; x < 20; x++) {
						pixels[x + y * 20] = (255 - 255 * x / 20 & 0xff) << 24
								| (197 - 0 * x / 20 & 0xff) << 16
								| (0 - 0 * x / 20 & 0xff) << 8
								| 0 - 0 * x / 20 & 0xff;
					}
				} else {
					System.arraycopy(pixels, 0, pixels, y * 20, 20);
				}
			}
			edgeFadeImage = Image.createRGBImage(pixels, 20, 320, true);
		}
		// Transforms 0, 2, 5 and 7 give left, mirrored right, and rotated top and bottom strips.
		// Strips sit mapFlag-20 in from each edge, so they slide back out as drawWorld decrements
		// mapFlag each frame.
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 320, 0, mapFlag - 20, 0, 0);
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 320, 2, 240 - mapFlag, 0, 0);
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 240, 5, 0, mapFlag - 20, 0);
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 240, 7, 0, 320 - mapFlag, 0);
	}

	private static void drawStageBackdrop() {
		if (stageTypes[stage] == 4) {
			Sprite statueSprite = sprites[30];
			sprites[30].scaleY = 100;
			statueSprite.scaleX = 100;
			// Both offsets run from +18 and +12 at x=0 to -18 and -12 at x=mapWidth2, so the two
			// layers shift at different rates.
			gridWidth = -18 * (player.posX - mapWidth2 / 2) / (mapWidth2 / 2);
			gridHeight = -12 * (player.posX - mapWidth2 / 2) / (mapWidth2 / 2);
			graphics.setColor(0x637475);
			graphics.fillRect(0, 157, 240, 163);
			statueSprite.draw(graphics, 1, gridWidth, 157, 0, 0, 0);
			statueSprite.draw(graphics, 2, gridHeight, 157, 0, 0, 0);
		}
	}

}
