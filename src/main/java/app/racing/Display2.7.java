package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;

public final class Display2
		extends Canvas
		implements Runnable, Constants {
	static Player[] musicPlayers = new Player[10];
	static byte[][] musicData = new byte[10][];
	static int[] musicStates = new int[10];
	static int currentMusic;
	static boolean musicStarted;
	static int musicVolume;
	static String statusText;
	static long startTime;
	static final int[] trackDataIds;
	static int[] itemOffsets;
	static byte[] levelBytes;
	static byte[][] cellKinds;
	static int[][] gridValues;
	static int[][] pointYs;
	static short[][] levelLayoutA;
	static short[][] levelLayoutB;
	static int[][] mapRows;
	static int[][] bonusTable;
	static int hudMode;
	static final int[][] hitTable;
	static final int hitTableSize;
	static final int[] bounds;
	static final int[] trackColors;
	static final int[] frameIds;
	static final int[] stageMusic;
	static int frameTime;
	int instanceId;
	static int maxLives;
	static int lapCount;
	static int gameState;
	static int phase;
	static int cameraShift;
	static byte[] blockStates;
	static byte[] loadBuffer;
	static int focusIndex;
	static Graphics screenGraphics;
	static Graphics3D graphics3D;
	static Camera camera;
	static Background background;
	static RacerCar player;
	static RacerCar[] aiCars;
	static RacerCar[] bulletSprites;
	static RacerCar boss;
	static int selection;
	static long elapsedTime;
	static Sprite2 font;
	static Sprite2 smallFont;
	static Image backgroundImage2;
	static int raceType;
	static int bannerHeight;
	static int offsetY;
	static int screenOffsetY;
	static int itemX;
	static int stepCounter;
	static int maxPlayers;
	static int cheatCode;
	static int lineCount;
	static int particleCount;
	static int deaths;
	static int animTick;
	static int hits;
	static int actionTicks;
	static boolean advanceState;
	static int hitCount;
	static boolean needsClear;
	static int inputCooldown;
	static int fxTrack;
	static int knockback;
	static int screenWidth2;
	static int screenHeight;
	static byte[] inputBuffer;
	static int maxScore;
	static int combo;
	static int hitRadius;
	static int comboCount;
	static boolean aimEnabled;
	static int animPhase2;
	static int frameCount;
	static int carIndex;
	static Sprite2 titleBar;
	static Sprite2[] carModels;
	static int levelWidth;
	static int animTimer;
	static int levelIndex;
	static int cameraShift2;
	static int facing;
	static int lives;
	static int targetLapCount;
	static int footerHeight;
	static int ammo;
	static int cellY2;
	static int romBlockY;
	static int comboMode2;
	static int selectedSlot2;
	static int currentPiece;
	static int selectedSlot;
	static RacerCar activeCar;
	static int bonus;
	static int ctrlPrev;
	static byte bobPhase;
	static int comboMode;
	static int gameResult;
	static int hudIcon;
	static int bonusLevel;
	static int inputBits;
	static int activeBank;
	static short[][] collisionMap;
	static long elapsedMillis2;
	static ParticleEmitter carModel;
	static Sprite2 mapSprite;
	static final int maxCellId;
	static final int columnCount;
	static final int itemCount;
	static final int charSpacing;
	static final int alignFlags;
	public static int cameraPosY;
	public static int cameraDistance;
	public static int posX;
	public static int soundPlay;
	public static int soundPause;
	public static int soundResume;
	public static int soundMute;
	static byte inputMode;
	static byte aimDir;
	static boolean[] inputHeld;
	static int bobY;
	static int menuId;
	static int cellY;
	static int cellCount;
	static byte[] carTypes;

	private static void drawBottomBar() {
		titleBar.drawFrame(screenGraphics, 0, screenWidth2, titleBar.getFrameHeight(0) >> 1,
				1);
		font.drawText(screenGraphics, 180, screenWidth2 >> 1,
				titleBar.getFrameHeight(0) >> 1, 3);
		// each shown entry takes a label line and a value line
		int boxHeight = 0;
		// -1 hides an entry. Each shown entry adds four line heights to the box.
		if (aimDir != -1) {
			boxHeight = 0 + (font.getLineHeight() << 2);
		}
		if (inputMode != -1) {
			boxHeight += font.getLineHeight() << 2;
		}
		// The shift applies to the difference, so the box is centred vertically.
		drawOverlay(0, screenHeight - boxHeight >> 1, screenWidth2,
				boxHeight, 0x403C47, 0xFFFFFF);
		int y = (screenHeight - boxHeight >> 1) + (font.getLineHeight() << 1);
		if (aimDir != -1) {
			font.setPalette(0);
			font.drawText(screenGraphics, 238, 4, y, 6);
			int valueY = y + font.getLineHeight();
			font.setPalette(1);
			// Value strings are indexed from 111 by the setting.
			font.drawText(screenGraphics, 111 + aimDir, screenWidth2 - 4, valueY, 10);
			y = valueY + (font.getLineHeight() + 6);
		}
		if (inputMode != -1) {
			font.setPalette(0);
			font.drawText(screenGraphics, 36, 4, y, 6);
			int valueY = y + font.getLineHeight();
			font.setPalette(1);
			font.drawText(screenGraphics, 111 + inputMode, screenWidth2 - 4, valueY, 10);
		}
		font.setPalette(0);
	}

	private static void timerFire() {
		elapsedTime += (long) frameTime;
		// page 1 advances by itself after two seconds, the others on a key press
		if (((inputBits & 0xC020) != 0 && bonusLevel != 1) ||
				(bonusLevel == 1 && elapsedTime >= 2000L)) {
			bonusLevel++;
			elapsedTime = 0L;
			// Paging ends once bonusLevel reaches maxLives.
			if (bonusLevel >= maxLives) {
				changeState(37);
			}
			lockInput(0);
		}
	}

	private static void openMainMenu() {
		paintScene(4);
	}

	private static void openOptions() {
		paintScene(61);
	}

	private static void drawTitle() {
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
		byte[] word = smallFont.wrapText(
				getString(151 + bonusLevel).getBytes(),
				screenWidth2 - 10);
		smallFont.setPalette(0);
		smallFont.drawLines(screenGraphics, word, screenWidth2 >> 1,
					screenHeight >> 2, 3);

		int i;
		// Maps a page to its image. Pages 0 and 6 share image 0, and page 1 shows no image.
		switch (bonusLevel) {
		case 0:
		case 6:
			i = 0;
			break;
		case 2:
			i = 4;
			break;
		case 3:
			i = 3;
			break;
		case 4:
			i = 2;
			break;
		case 5:
			i = 1;
			break;
		default:
			i = -1;
			break;
		}
		if (i >= 0) {
			carModels[i].drawFrame(screenGraphics, 0, screenWidth2,
					screenHeight, 0);
		}
		// Page 1 advances on a timer in timerFire, so it gets no key prompt.
		if (bonusLevel != 1) {
			font.drawText(screenGraphics, 261, 2, screenHeight - 4,
					32 | 4);
		}
	}

	private static void updateRaceStart() {
		switch (bobPhase) {
		case -1:
			if (checkFirstUnlock()) {
				bobPhase = 0;
				return;
			}
			if (checkSecondUnlock()) {
				bobPhase = 1;
				return;
			}
			break;
		case 0:
			if ((inputBits & 0xC020) != 0) {
				cellCount++;
				// rounded-up page count
				if ((cellY / 2) + ((cellY % 2 == 0 ? 0 : 1)) < cellCount) {
					// After the first set is done, the second set is shown if it applies, before
					// anything is marked unlocked.
					if (checkSecondUnlock()) {
						bobPhase = 1;
						return;
					}
					markUnlocked();
					if (aimEnabled) {
						changeState(21);
					} else {
						checkUnlocks();
					}
					actionTicks = 0;
					lockInput(0);
					return;
				}
			}
			break;
		case 1:
			if ((inputBits & 0xC020) != 0) {
				cellCount++;
				// Page mode 1 shows one entry per page.
				if ((cellY / 1) + ((cellY % 1 == 0 ? 0 : 1)) < cellCount) {
					markUnlocked();
					if (aimEnabled) {
						changeState(21);
					} else {
						checkUnlocks();
					}
					actionTicks = 0;
					lockInput(0);
				}
			}
			break;
		default:
			break;
		}
	}

	static int currentTrackCell() {
		if (currentPiece != -1) {
			return cellKinds[activeBank][currentPiece];
		}
		return -1;
	}

	private static void copyCarStates() {
		if (hudMode == 4) {
			for (int i = 2; i < 5; i++) {
				aiCars[i].model = aiCars[1].model;
				aiCars[i].shadowModel = aiCars[1].shadowModel;
				aiCars[i].wheelModel = aiCars[1].wheelModel;
			}
		} else {
			for (int i = 2; i < 5; i++) {
				// i & 1 alternates slots 2, 3 and 4 between the models of cars 0, 1 and 0. The
				// model references are shared, not copied.
				aiCars[i].model = aiCars[i & 1].model;
				aiCars[i].shadowModel = aiCars[i & 1].shadowModel;
				aiCars[i].wheelModel = aiCars[i & 1].wheelModel;
			}
		}
	}

	// One loading step per call; actionTicks advances while advanceState stays set.
	private static void stepGameState() {
		advanceState = true;
		collectGarbage(true);
		switch (actionTicks) {
		case 0:
			if (isMusicPlaying() && currentMusic == 0) {
				stopAllMusic();
			}
			// Cycles through 0 to 6 on each load.
			hitRadius = (hitRadius + 1) % 7;
			// Picks a random string id from a run starting at 274; drawMessage shows it while
			// loading.
			focusIndex = MathUtil.randomInt(0, 12);
			focusIndex += 274;
			needsClear = true;
			break;
		case 1:
			clearImages();
			break;
		case 2:
			loadEngineSounds();
			loadSfxSet();
			break;
		case 4:
			// Ticks 3, 5, 49 and 50 have no case, so they only advance the counter.
			openResource("/pngs", true);
			break;
		case 6:
			Track.loadStage = 0;
			// Only one of mapSprite (here) and the tick-15 emitter is created, since they need
			// opposite soundEnabled values.
			if (Config.musicEnabled && Config.soundEnabled) {
				mapSprite = new Sprite2();
				mapSprite.load(readResource(2, false), 0);
				discardCacheEntry(2);
				mapSprite.crop(0, 0, -1, -1);
				mapSprite.build();
			}
			carModels = new Sprite2[1];
			carModels[0] = new Sprite2();
			carModels[0].load(readResource(hitTable[activeBank][6], false), 0);
			discardCacheEntry(hitTable[activeBank][6]);
			break;
		case 7:
			if (Config.fullscreen) {
				byte[] gtb;
				gtb = readResource(0, false);
				backgroundImage2 = ImageLoader.createImage(gtb, 0, gtb.length);
			}
			break;
		case 8:
			// Track.rawData is filled here, parsed at tick 10 and released at tick 11, so these
			// three steps must keep this order.
			loadTrackForRound();
			break;
		case 9:
			initRenderer();
			background.setColorClearEnable(Config.demoMode);
			setTrackSlots();
			break;
		case 10:
			startTrackAudio();
			startStageIntro(activeBank);
			collectGarbage(true);
			break;
		case 11:
			releaseTrack();
			StageSetup.init();
			try {
				loadGameData();
				collectGarbage(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 12:
			setupTrackPhysics();
			break;
		case 13:
			loadCarConfig();
			collectGarbage(false);
			break;
		case 14:
			loadModels();
			setCameraFov(60);
			updateCamera(0);
			break;
		case 15:
			if (Config.musicEnabled && !Config.soundEnabled) {
				carModel = new ParticleEmitter(9, 7);
			}
			break;
		case 16:
			Preloader.begin();
			break;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			// Each call does up to 3 units of work. Once this returns a non-negative value, the
			// counter jumps to 26 and the increment below lands on 27.
			if (Preloader.stepTextures(3) >= 0) {
				advanceState = true;
				actionTicks = 26;
				Preloader.begin();
				break;
			}
			// Holding at 26 repeats this case until the textures finish.
			if (actionTicks == 26) {
				advanceState = false;
			}
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			if (Preloader.stepMeshes(3) >= 0) {
				advanceState = true;
				actionTicks = 36;
				Preloader.begin();
				break;
			}
			if (actionTicks == 36) {
				advanceState = false;
			}
			break;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			if (Preloader.stepAnimations(3) >= 0) {
				advanceState = true;
				actionTicks = 46;
				break;
			}
			if (actionTicks == 46) {
				advanceState = false;
			}
			break;
		case 47:
			// Meshes are prepared only after all three preload loops have finished.
			player.model.mesh.prepare();
			player.wheelModel.mesh.prepare();
			for (int i = 1; i < 5; i++) {
				aiCars[i].model.mesh.prepare();
			}
			freeFileBuffer();
			Preloader.clear();
			break;
		case 48:
			ParticleEmitter.resetAll();
			activeCar = player;
			break;
		case 51:
			// Waits on this tick until a key in the mask is pressed, then chooses where to go
			// next.
			if ((inputBits & 0x4020) != 0) {
				actionTicks = 0;
				inputBuffer = null;
				resetGame();
				if (canStartRace()) {
					selectStartOption();
				} else if (!inputHeld[activeBank] && !aimEnabled) {
					advanceState = false;
					loadLevel(6, 0 + activeBank, true);
				} else if (selectedSlot != -1 && cellKinds[activeBank][selectedSlot] == 6) {
					enterScreen(0, true);
				} else if (aimEnabled || selectedSlot != -1) {
					startRace(0, true);
				} else {
					openTrackSelect();
				}
				cameraShift = 2;
				focusIndex = -1;
			} else {
				// No key yet, so stay on tick 51.
				advanceState = false;
			}
			break;
		default:
			break;
		}
		if (advanceState) {
			actionTicks++;
		}
	}

	private static void selectStartOption() {
		// Only bank 0 has start options; other banks return without action.
		if (activeBank != 0) return;
		switch (comboMode) {
		case 0:
			selectedSlot = 0;
			hudMode = -1;
			startRace(0, true);
			break;
		case 2:
			elapsedMillis2 = 0L;
			elapsedTime = 0L;
			changeState(22);
			final int frames[] = new int[]
					{-1, 0, 106, 107};
			beginScene(screenHeight >> 2, screenHeight >> 1, frames, 0x06,
					frames.length - 2);
			break;
		case 1:
			selectedSlot = 1;
			loadLevel(6, 0, true);
			break;
		case 4:
			actionTicks = 0;
			selectedSlot = 1;
			hudMode = -1;
			startRace(0, true);
			break;
		default:
			break;
		}
	}

	static boolean canStartRace() {
		// Only combo modes 0 to 3 use selectStartOption, and only on bank 0 without aim.
		return comboMode < 4 && !aimEnabled && activeBank == 0;
	}

	private static void drawMessage() {
		paintScene(51);
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		if (focusIndex != -1) {
			byte[] word = smallFont.wrapText(
					getString(focusIndex).getBytes(),
					screenWidth2 - 10);
			smallFont.setPalette(0);
			smallFont.drawLines(screenGraphics, word, screenWidth2 >> 1,
						(screenHeight >> 1) + 20, 1);
		}
		if (actionTicks == 51) {
			// blinking prompt
			if (animTick % 8 < 4) {
				font.drawText(screenGraphics, 19,
						screenWidth2 >> 1, screenHeight - 6,
						32 | 1);
				return;
			}
			needsClear = true;
		}
	}

	private static void tickAnimation() {
		advanceState = true;
		collectGarbage(true);
		switch (actionTicks) {
		case 0:
		case 1:
			stopAllMusic();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
			break;
		case 6:
			switchMenu(-1, true);
			break;
		case 7:
			stopAllMusic();
			break;
		case 8:
			unloadResources();
			releaseAllMusic();
			releaseAllSfx();
			if (Config.fullscreen) {
				backgroundImage2 = null;
			}
			collectGarbage(false);
			break;
		default:
			// From tick 10 on, screen states are applied in order starting at 0. The menu opens
			// once one reports it is done.
			if (applyScreenState(actionTicks - 10)) {
				initMenu(7, 0);
			}
			break;
		}
		if (advanceState) {
			actionTicks++;
		}
	}

	private static void openPauseMenu() {
		drawGaugeScreen(61, actionTicks);
	}

	private static void advanceSequence() {
		actionTicks++;
		// The counter is incremented first, so case 1 runs on the first call.
		switch (actionTicks) {
		case 1:
			if (currentPiece != -1) {
				switchMenu(-1, true);
			}
			break;
		case 2:
			unloadResources();
			break;
		case 3:
			changeState(20);
			actionTicks = 0;
			break;
		default:
			break;
		}
	}

	private static void runLoadStep() {
		// Ticks 0 to 5 enter one screen each. Data loads at tick 6 and the state changes at tick
		// 7.
		switch (actionTicks) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			enterScreen(actionTicks, false);
			break;
		case 7:
			changeState(33);
			menuId = 0;
			gameResult = 1;
			break;
		case 6:
			try {
				loadGameData();
				collectGarbage(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadCarConfig();
			loadModels();
			bobY = 0;
			changeCar(0, carTypes[bobY]);
			player.alive = true;
			break;
		default:
			break;
		}
		actionTicks++;
	}

	private static void runInitStep() {
		switch (gameResult) {
		case 3:
			runPhase3();
			break;
		case 0:
			runPhase0();
			break;
		case 2:
			runPhase2();
			break;
		case 1:
			runPhase1();
			break;
		case 4:
			runPhase4();
			break;
		default:
			break;
		}
	}

	private static void runPhase0() {
		updateTitle();
	}

	private static void runPhase1() {
		updateIntro();
	}

	private static void runPhase4() {
		handleInput();
	}

	private static void runPhase2() {
		updateGarage();
	}

	private static void runPhase3() {
		updateCredits();
	}

	private static void beginPhase() {
		applyState(0, true);
		gameResult = 0;
		showSoundMenu();
		prefetchMusic(0);
		// The menu opens with frame id 369 selected.
		initMenu(7, indexOf(frameIds, 369));
	}

	private static int carSlotCount() {
		switch (activeBank) {
		case 0:
			return 3;
		case 1:
			return 3;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 2;
		default:
			return 0;
		}
	}

	private static void updateHudIcon() {
		if (selectedSlot == -1 && currentPiece == -1 && gameState != 32) {
			hudIcon = -1;
			return;
		}
		if (activeBank == 0) {
			hudIcon = 0;
		}
		if (activeBank > 0) {
			// Banks 1 and 3 give 4, banks 2 and 4 give 5. The phase check below can still override
			// this with 2.
			hudIcon = (activeBank + 1) % 2 + 4;
		}
		if (phase == 33 || phase == 11 || phase == 12 || phase == 13 ||
				phase == 15 || phase == 16 || gameState == 32) {
			hudIcon = 2;
		}
	}

	private static void loadSoundSet() {
		releaseAllMusic();
		openResource("/sound", true);
		loadMusic(8);
		updateHudIcon();
		// -1 means no extra track for this screen.
		if (hudIcon != -1) {
			loadMusic(hudIcon);
		}
		loadMusic(9);
		loadMusic(6);
		loadMusic(7);
		// The music index for the bank: 3 for banks 0 and 1, 1 for bank 2, 2 for banks 3 and 4,
		// and 0 otherwise.
		loadMusic(carSlotCount());
		closeResource();
		// Low quality skips prefetching. Tracks 8 and the bank track are never prefetched here.
		if (!Config.lowQuality) {
			prefetchMusic(9);
			if (hudIcon != -1) {
				prefetchMusic(hudIcon);
			}
			prefetchMusic(6);
			prefetchMusic(7);
		}
	}

	private static void loadEngineSounds() {
		releaseAllMusic();
		openResource("/sound", true);
		loadMusic(8);
		loadMusic(carSlotCount());
		closeResource();
		if (!Config.lowQuality) {
			prefetchMusic(8);
			prefetchMusic(carSlotCount());
		}
	}

	private static void loadSfxSet() {
		releaseAllSfx();
		openResource("/sfx", true);
		loadSfx(0);
		loadSfx(1);
		loadSfx(2);
		loadSfx(3);
		loadSfx(4);
		loadSfx(5);
		closeResource();
	}

	private static void initTrackFlags() {
		// Rows hold at most 12 entries, so every levelBytes value must be 12 or less.
		if (collisionMap == null) {
			collisionMap = new short[hitTableSize][12];
		}
		if (cellKinds != null && levelBytes != null) {
			// -3 marks a map filled before the track data existed. The map is converted only once:
			// the first levelBytes[i] entries of each row become -2 and entry [0][1] becomes -1. A
			// map already converted is kept.
			if (collisionMap[0][0] == -3) {
				for (int i = 0; i < hitTableSize; i++) {
					for (int j = 0; j < levelBytes[i]; j++) {
						collisionMap[i][j] = -2;
					}
				}
				collisionMap[0][1] = -1;
			}
			return;
		}
		// The track data isn't loaded yet, so every entry gets the -3 marker.
		for (int i = 0; i < hitTableSize; i++) {
			for (int j = 0; j < 12; j++) {
				collisionMap[i][j] = -3;
			}
		}
	}

	private static void tickLoading() {
		advanceState = true;
		collectGarbage(true);
		switch (actionTicks) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
			break;
		case 6:
			if (carModels != null) {
				for (int i = 0; i < carModels.length; i++) {
					carModels[i] = null;
				}
				carModels = null;
			}
			break;
		default:
			if (applyScreenState(actionTicks - 10)) {
				initMenu(7, 0);
			}
			break;
		}
		if (advanceState) {
			actionTicks++;
		}
	}

	private static void loadCarModels() {
		advanceState = true;
		collectGarbage(true);
		switch (actionTicks) {
		case 0:
			stopAllMusic();
			break;
		case 1:
			switchMenu(-1, true);
			break;
		case 2:
			unloadResources();
			releaseAllMusic();
			releaseAllSfx();
			openResource("/pngs", true);
			break;
		case 3:
			carModels = new Sprite2[hitTableSize];
			for (int i = 0; i < hitTableSize; i++) {
				carModels[i] = new Sprite2();
				carModels[i].load(readResource(hitTable[i][6], false), 0);
				discardCacheEntry(hitTable[i][6]);
			}
			closeResource();
			break;
		case 4:
			bonusLevel = 0;
			changeState(35);
			break;
		default:
			actionTicks = 0;
			break;
		}
		if (advanceState) {
			actionTicks++;
		}
	}

	private static void setCameraFov(int degrees) {
		lapCount = degrees;
		camera.setPerspective(lapCount,
				(float) screenWidth2 / levelIndex,
				10.0F / Config.globalScale,
				2 * (Config.vsync ? 7500 : 4500) / Config.globalScale);
		cameraDistance = 10;
		// half the field of view, in 4096-per-turn angle units
		int tan = (int) (lapCount / 2 * 4096 / 360.0F);
		soundResume = screenWidth2;
		soundMute = levelIndex;
		// The sin/cos ratio doesn't depend on the table scale. At 60 degrees this is about tan(30)
		// * 20 * 128, which is 1478.
		soundPause = (MathUtil.sin(tan) * cameraDistance * 2 << 7) / MathUtil.cos(tan);
		// Scaled by the aspect ratio, width over levelIndex.
		soundPlay = (int) ((float) (soundPause * soundResume) / soundMute);
	}

	private static void updateCamera(int angle) {
		MathUtil.setProjection(cameraDistance, soundPlay, soundPause,
				soundResume, soundMute,
				MathUtil.sin(1024 - angle), 0,
				MathUtil.cos(1024 - angle), MathUtil.sin(-angle), 0,
				MathUtil.cos(-angle), 0, -4096, 0, 0, 0,
				RacerCar.bonusRange,
				(Config.vsync ? 7500 : 4500) * 2, 0, 0);
		// levelIndex serves as the view height: the horizon sits half of it below levelWidth,
		// minus the projection offset.
		Track.horizonY = levelWidth + (levelIndex >> 1) - MathUtil.projectionOffsetY;
	}

	private static void loadTrackData() {
		// Headers are read once. A non-null levelBytes means every per-track table is already
		// filled.
		if (levelBytes != null) {
			return;
		}
		openResource("/track_data", false);
		levelBytes = new byte[hitTableSize];
		cellKinds = new byte[hitTableSize][];
		gridValues = new int[hitTableSize][];
		pointYs = new int[hitTableSize][];
		levelLayoutA = new short[hitTableSize][];
		levelLayoutB = new short[hitTableSize][];
		mapRows = new int[hitTableSize][];
		bonusTable = new int[hitTableSize][];
		itemOffsets = new int[hitTableSize];
		Track.segmentOffsets = new int[hitTableSize];
		Track.segmentCounts = new int[hitTableSize];
		Track.segmentFlags = new int[hitTableSize];
		for (int i = 0; i < hitTableSize; i++) {
			Track.rawData = readResource(trackDataIds[i], false);
			Track.readHeader(Track.rawData, i);
			// Each raw file is dropped after its header is read, so only one is held at a time.
			Track.rawData = null;
		}
		closeResource();
	}

	private static void loadTrackForRound() {
		loadTrackFile(activeBank);
	}

	private static void loadTrackFile(int trackIndex) {
		switch (trackIndex) {
		case 0:
			openResource("/track_01", false);
			break;
		case 1:
			openResource("/track_02", false);
			break;
		case 2:
			openResource("/track_03", false);
			break;
		case 3:
			openResource("/track_04", false);
			break;
		case 4:
			openResource("/track_05", false);
			break;
		default:
			break;
		}
		Track.rawData = readResource(hitTable[activeBank][0], false);
		closeResource();
		// Parsing starts from the beginning of the freshly read buffer.
		Track.readPos = 0;
	}

	private static void setTrackSlots() {
		Track.loadModelRange(0 + activeBank * 3, 1 + activeBank * 3);
		collectGarbage(false);
	}

	private static void startTrackAudio() {
		Track.parse(Track.rawData);
	}

	private static void releaseTrack() {
		Track.parseObjects(Track.rawData);
		Track.parseScenery(Track.rawData);
		Track.finishLoading();
		Track.rawData = null;
		collectGarbage(false);
	}

	private static void setupTrackPhysics() {
		Track.loadTexture(0 + (activeBank << 1));
		Track.loadSecondaryTexture(1 + (activeBank << 1));
		Track.boundMin = bounds[activeBank * 2 + 0];
		Track.boundMax = bounds[activeBank * 2 + 1];
		Track.configure(-1, 18, 1);
	}

	private static void loadCarConfig() {
		openResource("/carconfig", true);
		byte[] carBytes = readResource(RacerCar.SEGMENT_TABLE[carIndex][2], false);
		byte[] bulletBytes = readResource(RacerCar.SEGMENT_TABLE[0][2], false);
		byte[] bossBytes = readResource(RacerCar.SEGMENT_TABLE[3][2], false);
		closeResource();
		// Cars are built only on the first load. Later calls keep the existing player, AI cars and
		// bullets.
		if (player == null) {
			player = new RacerCar(1, carIndex);
			player.readTrackData(carBytes);
			player.setSkin(bobY);
			player.setup();
		}
		// State 32 builds only the player, with no boss, AI cars or bullets.
		if (gameState != 32) {
			if (boss == null) {
				boss = new RacerCar(4, 3);
				boss.readTrackData(bossBytes);
				boss.setup();
			}
			if (aiCars == null) {
				aiCars = new RacerCar[5];
				for (int k = 0; k < 5; k++) {
					aiCars[k] = new RacerCar(2, carIndex);
					aiCars[k].readTrackData(carBytes);
					aiCars[k].setSkin(bobY);
					aiCars[k].setup();
					aiCars[k].alive = false;
				}
			}
			// pseudo-random variant taken from the clock
			int step, m = (int) System.currentTimeMillis();
			if (m < 0) m = -m;
			// The variant is 0 to 2. It is used only when bulletSprites is first created.
			step = m % 3;
			if (bulletSprites == null) {
				bulletSprites = new RacerCar[10];
				for (int k = 0; k < 10; k++) {
					bulletSprites[k] = new RacerCar(3, 0 + step);
					bulletSprites[k].readTrackData(bulletBytes);
					bulletSprites[k].setup();
				}
			}
		}
		collectGarbage(false);
	}

}
