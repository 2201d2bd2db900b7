package app.boot;

import SellaNia.GameListener;
import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
	static Sprite tintedSprite;
	static Sprite secondarySprite;
	static Sprite extraSprite = null;
	private static Sprite[] spritePair = new Sprite[2];
	public static Sprite[] sprites;
	private static Image bufferImage;
	private static Image backgroundImage2;
	private static Random random;
	private static Graphics graphics;
	static int lineSpacing = 2;
	static Image backgroundImage = null;
	public static int frameCount = 0;
	public static int cameraMode;
	public static long startTime;
	public static long lastTime;
	public static boolean paused;
	public static int cameraX;
	public static int cameraY;
	public static int pageIndex;
	public static int currentTextIndex;
	public static int minX;
	public static int maxX;
	public static int minY;
	public static int maxY;
	public static int camSpeed;
	public static int hitCounter;
	public static boolean busy;
	public static int[] cameraBounds = new int[4];
	public static Entity currentActor;
	public static Entity activeObject;
	static int lastSelection = -1;
	static int menuIndex;
	static boolean isTransitioning;
	private static int levelFlag = 0;
	static final int[] stageTypes = new int[]{
		0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3
	};
	public static int stage;
	public static int fxCounter;
	public static byte phase;
	public static boolean keyHeld;
	public static int hudTimer;
	public static int hudCounter;
	public static Entity[] actorList;
	public static int tileWidth = 36;
	public static int tileHeight = 24;
	public static int[] counters = new int[5];
	static int lastIndex = -1;
	static int lastStage = 0;
	static int lastMenu = 0;
	public static int difficulty = 0;
	public static int selectedRow;
	static boolean gameOver2 = false;
	static int gameMode = 0;
	static boolean musicOn = true;
	public static int bonusCount;
	public static int bonusTarget;
	public static Entity bossObject;
	public static byte barMax = 52;
	public static int coinCount;
	public static int cursorRow;
	public static int bonusCount2;
	public static int bannerOffsetY;
	public static Entity cursorEntity;
	public static int cursorStep;
	public static Entity bossBar;
	public static int bossTimer;
	private static int[][] columnTable;
	public static Entity player;
	public static Entity boss;
	public static Entity exitEntity;
	public static int maxEntities = 600;
	public static int playerY;
	public static Entity[] entityPool = new Entity[maxEntities];
	public static int bonusTimer;
	public static int freeCount = 0;
	public static int hintDelay = 10;
	public static Entity[] enemies;
	private static byte[] scriptData;
	private static byte musicTrack;
	static Sprite backgroundSprite2;
	private static String[] resourcePaths = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15"};
	private static int[] eventFlags = new int[61];
	public static int alpha = 0;
	private static int mapWidth;
	private static int mapHeight;
	public static int mapWidth2;
	private static int mapHeight2;
	private static byte[][] tileIndices = new byte[2][];
	private static byte[][] tileFlags = new byte[2][];
	private static byte[] pixelBuffer;
	static int[] sinTable;
	private static String[][] menuStrings = new String[16][];
	static String currentText;
	static int separatorNone = 0;
	static int separatorComma = 1;
	static int separatorDot = 2;
	private static byte[] dataBuffer;
	public static int pendingScript;
	public static boolean finished;

	private static void loadSpriteSheets() throws Exception {
		openArchive("/1");

		tintedSprite = loadSprite(0);
		tintedSprite.origin = -3;
		int[] tintedPixels = new int[1000];
		int[] greyPixels = new int[1000];
		tintedSprite.frameImages = new Image[3][tintedSprite.frameTotal];

		// Each frame gets a normal, a tinted and a grey variant; the blue channel carries the opacity
		for(int frame = 0; frame < tintedSprite.frameTotal; ++frame) {
			byte width = tintedSprite.frameWidths[frame];
			byte height = tintedSprite.frameHeights[frame];
			int[] pixels = tintedSprite.getFramePixels(frame, 0);

			// Every frame must fit the 1000-pixel scratch buffers, so width*height must be at most
			// 1000.
			for(int px = 0; px < width * height; ++px) {
				int red = pixels[px] >> 16 & 255;
				int green = pixels[px] >> 8 & 255;
				int blue = pixels[px] & 255;
				// The blue channel encodes opacity, and the colour is un-premultiplied against
				// white. For example, r=200, g=100, b=55 gives opacity 200 and newRed = 255 -
				// 145*255/200 = 71. Results are clamped to 0..255.
				int opacity = 255 - blue;
				int newRed = 255 - (red + opacity - 255) * 255 / opacity;
				int newGreen = 255 - (green + opacity - 255) * 255 / opacity;
				int newBlue = 255 - (blue + opacity - 255) * 255 / opacity;
				if (newRed < 0) {
					newRed = 0;
				} else if (newRed > 255) {
					newRed = 255;
				}

				if (newGreen < 0) {
					newGreen = 0;
				} else if (newGreen > 255) {
					newGreen = 255;
				}

				if (newBlue < 0) {
					newBlue = 0;
				} else if (newBlue > 255) {
					newBlue = 255;
				}

				pixels[px] = opacity << 24 | newRed << 16 | newGreen << 8 | newBlue;
				// The tinted variant swaps red and blue and darkens green to 3/4 below 208. The
				// grey variant is the plain channel average.
				int tintRed = newBlue;
				int tintGreen = newGreen;
				if (newGreen < 208) {
					tintGreen = tintGreen * 3 >> 2;
				}

				tintedPixels[px] = opacity << 24 | tintRed << 16 | tintGreen << 8 | newRed;
				int grey = (newRed + newGreen + newBlue) / 3;
				greyPixels[px] = opacity << 24 | grey << 16 | grey << 8 | grey;
			}

			tintedSprite.frameImages[0][frame] = Image.createRGBImage(pixels, width, height, true);
			tintedSprite.frameImages[1][frame] = Image.createRGBImage(tintedPixels, width, height, true);
			tintedSprite.frameImages[2][frame] = Image.createRGBImage(greyPixels, width, height, true);
		}

		secondarySprite = loadSprite(1);
		secondarySprite.origin = -1;
		tintedSprite.setBank(2);
		Sprite.setScale(2, 30);
		closeStream();
	}

	private static void loadScript(int level) throws Exception {
		openArchive(resourcePaths[level]);
		// The stream is closed before parsing, so parseScripts works only on the bytes already
		// read.
		byte[] script = readChunk(0);
		byte[] scriptTable = readChunk(10);
		closeStream();
		scriptData = script;
		parseScripts(scriptTable);
	}

	private static void scanScript() {
		for(int i = 0; i < 61; ++i) {
			eventFlags[i] = 0;
		}

		short[] args = new short[20];
		int pos = 0;

		// Each record is a count byte followed by that many 16-bit little-endian arguments whose
		// high byte is sign-extended. At most 20 arguments fit in args. A record with count 0
		// leaves args[0] from the previous record, and that value is tested again.
		while(pos < scriptData.length) {
			byte argCount = scriptData[pos++];

			for(int arg = 0; arg < argCount; ++arg) {
				args[arg] = (short)((scriptData[pos++] & 255) + (scriptData[pos++] << 8));
			}

			// Only the first argument selects an event. Every sprite index it maps to is flagged
			// so that steps 20..80 load it.
			if (args[0] < Entity.eventIndex.length && Entity.eventIndex[args[0]] != -1) {
				eventFlags[Entity.eventIndex[args[0]]] = 1;
			}
		}
	}

	// Performs one loading step; returns true once every step has been done
	private static boolean runScriptCommand(int step) {
		System.gc();

		try {
			if (step == 11) {
				loadStrings(5 + stage);
			} else if (step != 12) {
				if (step == 13) {
					loadMap(stage);
				} else if (step < 18) {
					loadSprites(step - 14);
				} else if (step == 18) {
					loadScript(stage);
				} else if (step == 19) {
					openArchive("/3");
					scanScript();
				} else if (step < 81) {
					int index = step - 20;
					// Index 40 loads no sprite; this slot resets entity state instead.
					if (index == 40) {
						Entity.resetEntity();
					} else if (eventFlags[index] == 1 || gameMode == 2) {
						// Mode 2 loads every index in this list whether or not the script flagged
						// it, and nothing outside it.
						if (gameMode == 2 && index != 0 && index != 21 && index != 16 && index != 39 && index != 25 && index != 44 && index != 29 && index != 6) {
							return false;
						}

						sprites[index] = loadSprite(index);
						if (index == 0) {
							sprites[index].initSegment(0, 0, 36);
							sprites[index].setRange(0, 36, -1, -1);
							sprites[index].build();
						} else if (index != 46 && index != 50) {
							// These indices are loaded here but built later: 3 and 57 at step 83,
							// 27 at step 84, 30 at step 85, 7 at step 90 and 29 at step 92. Step
							// 83 and onward reload 3, 57, 27 and 30 unconditionally.
							if (index != 29 && index != 7 && index != 30 && index != 27 && index != 3 && index != 57) {
								if (index == 60) {
									return false;
								}

								if (index == 39) {
									sprites[index].setRange(0, 0, -1, -1);
								} else {
									for(int segment = 0; segment < sprites[index].segmentCount; ++segment) {
										sprites[index].setRange(segment, 0, -1, -1);
									}
								}

								sprites[index].build();
							}
						} else {
							sprites[index].initSegment(0, 0, -1);
							sprites[index].build();
						}
					}
				} else if (step != 81 && step != 82) {
					if (step == 83) {
						sprites[3] = loadSprite(3);
						sprites[57] = loadSprite(57);
						sprites[3].initSegment(0, 0, -1);
						sprites[57].initSegment(0, 0, 27);
						sprites[57].setRange(0, 27, -1, -1);
						sprites[3].build();
						sprites[57].build();
					} else if (step == 84) {
						sprites[27] = loadSprite(27);
						sprites[27].setRange(0, 0, -1, -1);
						sprites[27].build();
					} else if (step == 85) {
						if (stageTypes[stage] == 4) {
							sprites[30] = loadSprite(30);
							sprites[30].setRange(0, 0, -1, -1);
							sprites[30].build();
						}
					} else if (step != 86 && step != 87) {
						if (step == 88) {
							closeStream();
						} else if (step == 89) {
							openArchive("/4");
							// musicTrack picks the background chunk from "/4" by stage type. Type
							// 4 loads none.
							if (stageTypes[stage] != 4) {
								if (stageTypes[stage] == 1) {
									musicTrack = 1;
								} else if (stageTypes[stage] == 2) {
									musicTrack = 2;
								} else if (stageTypes[stage] == 3) {
									musicTrack = 3;
								} else {
									musicTrack = 0;
								}

								backgroundSprite2 = loadSprite(musicTrack);
								if (backgroundSprite2 != null) {
									int firstFrame = stage == 3 ? 1 : 0;
									backgroundSprite2.setRange(firstFrame, 0, -1, -1);
									backgroundSprite2.build();
									backgroundSprite2.startFrame = firstFrame;
								}
							}

							closeStream();
						} else if (step == 90) {
							if (sprites[7] != null) {
								sprites[7].setRange(0, 0, -1, -1);
								sprites[7].build();
							}
						} else if (step != 91) {
							if (step == 92) {
								if (sprites[29] != null) {
									sprites[29].setRange(0, 0, -1, -1);
									sprites[29].build();
								}
							} else if (step == 93) {
								if (stageTypes[stage] != 4) {
								}
							} else if (step == 94) {
								if (stageTypes[stage] == 4) {
									createSnowFlakes();
								}
							} else if (step == 95) {
								loadLevel(false);
							} else if (step > 95) {
								return true;
							}
						}
					}
				}
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private static void resetGame() {
		Entity.clearEntityState();
		reset();
		scriptData = null;
		Entity.freeEntities();
		releaseScripts();
		resetMapState();
		clearMap();
		phase = 0;
		menuIndex = 0;
		Entity.targetEntity = null;
		playerY = 0;
		activeObject = null;
		currentTextIndex = 0;
		pageIndex = 0;
		bonusCount2 = 0;
		Entity.triggerActive = false;
		pendingScript = -1;
		minX = 0;
		maxX = 0;
		minY = 0;
		maxY = 0;
		Entity.eventActive = false;
		Entity.eventCount = 0;
		Entity.eventTimer = 0;
		Entity.eventStep = 0;
		Entity.eventValue = 0;
		if (backgroundSprite2 != null) {
			backgroundSprite2 = null;
		}

		stopSounds();
		spritePair[0] = null;
		spritePair[1] = null;
		if (bossObject != null) {
			// Owner links are cut before the references are dropped so that the released entities
			// no longer point at each other.
			bossObject.owner = null;
			bossObject = null;
		}

		for(int i = 0; i < 61; ++i) {
			if (sprites[i] != null) {
				sprites[i] = null;
			}
		}

		cameraX = 0;
		cameraY = 0;

		for(int i = 0; i < maxEntities; ++i) {
			if (entityPool[i] != null) {
				entityPool[i].owner = null;
				entityPool[i] = null;
			}
		}

		for(int i = 5; i < 16; ++i) {
			unloadStrings(i);
		}

		if (currentActor != null) {
			currentActor.owner = null;
		}

		currentActor = null;
		cursorEntity = null;
		if (actorList != null) {
			for(int i = 0; i < actorList.length; ++i) {
				actorList[i] = null;
			}

			actorList = null;
		}

		Entity.stateBuffer = null;
		bossBar = null;
		tileWidth = 36;
		tileHeight = 24;
		if (enemies != null) {
			for(int i = 0; i < enemies.length; ++i) {
				enemies[i] = null;
			}

			enemies = null;
		}

		Entity.finishedFlag = false;
		bannerOffsetY = 0;
		hudCounter = 0;
		hudTimer = 0;
		boss = null;
		Entity.stateIndex = -1;
		exitEntity = null;
		System.gc();
	}

	private static void resetLevel(boolean restoreSave) {
		if (!restoreSave && stageTypes[stage] != 4) {
			lineSpacing = 2;
		}

		Entity.finishedFlag = false;
		stopShake();
		reset();
		loadLevel(restoreSave);
		if (!restoreSave) {
			clearMap();
			System.gc();

			// A map load failure is swallowed; the level then continues with a cleared map.
			try {
				loadMap(stage);
			} catch (Exception e) {
			}
		}

		if (restoreSave) {
			incrementStat(1);
			short savedFlag;
			// Save layout, as 16-bit little-endian values: flag at offset 0, position at 2/4/6,
			// facing at 8, counters[0] at 10, counters[3] at 12, and counters[2] in thousands at
			// 14. A zero flag means there is no checkpoint to restore.
			if ((savedFlag = readShort(Entity.saveData, 0)) != 0) {
				player.locX = readShort(Entity.saveData, 2);
				player.locY = readShort(Entity.saveData, 4);
				player.locZ = readShort(Entity.saveData, 6);
				player.initState();
				player.setState(0);
				player.facingLeft = readShort(Entity.saveData, 8) == 1;
				counters[0] = readShort(Entity.saveData, 10);
				counters[3] = readShort(Entity.saveData, 12);
				counters[2] = readShort(Entity.saveData, 14) * 1000;
			} else {
				resetStats();
				player.facingLeft = false;
			}
		} else {
			resetStats();
			// A fresh start clears the saved flag so that a later restore falls back to the
			// default stats.
			writeShort(Entity.saveData, 0, (short)0);
		}

		applyPlayerSettings();
		Entity.eventActive = false;
		Entity.eventCount = 0;
		Entity.eventTimer = 0;
		Entity.eventStep = 0;
		Entity.eventValue = 0;
		minX = 0;
		maxX = 0;
		minY = 0;
		maxY = 0;
		resetScriptState();
		resetView();
		initHud();
		resetEffects();
		phase = 0;
		menuIndex = 0;
		Entity.targetEntity = null;
		playerY = 0;
		activeObject = null;
		currentTextIndex = 0;
		pageIndex = 0;
		bonusCount2 = 0;
		Entity.triggerActive = false;
		pendingScript = -1;
		if (actorList != null) {
			for(int i = 0; i < actorList.length; ++i) {
				actorList[i] = null;
			}

			actorList = null;
		}

		Entity.stateBuffer = null;
		bossBar = null;
		tileWidth = 36;
		tileHeight = 24;
		if (enemies != null) {
			for(int i = 0; i < enemies.length; ++i) {
				enemies[i] = null;
			}

			enemies = null;
		}

		Entity.updateEntities();
		bannerOffsetY = 0;
		hudCounter = 0;
		bonusCount = 0;
		hudTimer = 0;
		boss = null;
		Entity.stateIndex = -1;
		exitEntity = null;
		changeState(8);
		advanceScreen();
	}

	private static void applyPlayerSettings() {
		if (gameMode == 2) {
			barMax = 88;
		} else {
			// Each 3 steps of alpha add 12, e.g. alpha 7 gives 52+24 = 76 with cursorStep 1.
			// barMax is a byte, so alpha above 20 pushes it past 127 and it wraps negative.
			barMax = (byte)(52 + 12 * (alpha / 3));
		}

		cursorStep = alpha % 3;
		player.y = barMax;
		coinCount = 0;
		cursorRow = 0;
		Entity.showingHelpFlag = false;
		Entity.targetSprite = null;
		Entity.pageCurrent = 0;
		Entity.pageCountEntity = 0;
		Entity.charIndex = 0;
		Entity.textVisible = false;
		Entity.shakingFlag = false;
	}

	private static byte[] readMapData(int chunk) throws Exception {
		byte[] data = readChunk(chunk);
		seekChunk(chunk + 1);
		mapWidth = readUnsignedShort();
		// mapWidth/mapHeight are overwritten on every call, so after loadMap they hold the
		// dimensions read from chunk 8. getTile and setTile index pixelBuffer with those values,
		// so the call order in loadMap matters.
		mapHeight = readUnsignedShort();
		return data;
	}

	private static byte[] readRawData(int chunk) throws Exception {
		byte[] data = readChunk(chunk);
		return data;
	}

	private static void loadMap(int level) throws Exception {
		openArchive(resourcePaths[level]);
		pixelBuffer = readMapData(1);
		tileIndices[0] = readMapData(4);
		tileFlags[0] = readRawData(6);
		tileIndices[1] = readMapData(7);
		tileFlags[1] = readRawData(9);
		// Pixel width at 24 per tile. Stage type 4 is fixed at 288, i.e. 12 tiles.
		mapWidth2 = mapWidth * 24;
		if (stageTypes[level] == 4) {
			mapWidth2 = 288;
		}

		mapHeight2 = mapHeight * 24;
		closeStream();

		// 0xFF bytes (read as -1) in the tile buffer are normalised to tile 0.
		for(int i = 0; i < pixelBuffer.length; ++i) {
			if (pixelBuffer[i] == -1) {
				pixelBuffer[i] = 0;
			}
		}

		lastSelection = -1;
	}

	private static void clearMap() {
		tileIndices[0] = null;
		tileIndices[1] = null;
		tileFlags[0] = null;
		tileFlags[1] = null;
		pixelBuffer = null;
	}

	public static int getTile(int x, int y) {
		// Any x outside the map, or any y at or past the bottom, reads as tile 20. Above the top
		// it reads as 0 on stage type 4 and as 20 elsewhere.
		if (x >= 0 && x < mapWidth && y < mapHeight) {
			if (stageTypes[stage] == 4) {
				if (y < 0) {
					return 0;
				}
			} else if (y < 0) {
				return 20;
			}

			// Stage type 4 repeats an 11x15 pattern through columnTable instead of indexing the
			// whole map.
			if (stageTypes[stage] == 4) {
				int column = x % 11;
				int row = y % 15;
				return pixelBuffer[columnTable[column][row]];
			}

			return pixelBuffer[x + y * mapWidth];
		} else {
			return 20;
		}
	}

	public static void setTile(int x, int y, int tile) {
		// Writes outside the map are ignored silently.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			pixelBuffer[x + y * mapWidth] = (byte)tile;
		}
	}

	private static void loadSinTable() throws Exception {
		openArchive("/19");
		seekChunk(0);
		sinTable = new int[256];

		for(int i = 0; i < 256; ++i) {
			sinTable[i] = readStreamInt();
		}

		closeStream();
	}

	public static int sin(int angle) {
		while(angle < 0) {
			angle += 360;
		}

		// Maps whole degrees onto the 256-entry table: 90 becomes index 90*256/360 = 64, and 359
		// becomes 255. Negative angles are lifted by repeated +360, so very large negative inputs
		// loop for a long time.
		return sinTable[angle % 360 * 256 / 360];
	}

	public static int arcSin(int value) {
		if (value <= 256 && value >= 0) {
			for(int i = 0; i < 64; ++i) {
				// Returns for the first i whose entry is at or above value while entry i+1 is at
				// or below it. The answer is quantized to 90/64-degree steps, e.g. i=31 gives 45.
				// It reads at most up to sinTable[64], and yields -1 if no pair brackets value.
				if (sinTable[i] >= value && sinTable[i + 1] <= value) {
					return (i + 1) * 90 / 64;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	public static int cos(int angle) {
		return sin(90 - angle);
	}

	public static int randomRange(int min, int max) {
		if (max != min) {
			int value;
			if ((value = random.nextInt()) < 0) {
				value *= -1;
			}

			// For max > min the result lies in min..max-1. Equal bounds return max.
			return min + value % (max - min);
		} else {
			return max;
		}
	}

	// Integer approximation of the length of the vector (dx, dy)
	public static int approxDistance(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		} else {
			if (dx < 0) {
				dx = -dx;
			}

			if (dy < 0) {
				dy = -dy;
			}

			int smaller = dx > dy ? dy : dx;
			// Integer approximation of the vector length: the larger component plus 3/8 of the
			// smaller, truncated by the shifts. For dx=30, dy=40 it gives 70-15-7+3 = 51 where the
			// exact length is 50. For dx=3, dy=4 it gives 6.
			return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
		}
	}

	static Sprite loadSprite(int chunk) throws Exception {
		Sprite sprite = new Sprite();
		sprite.load(readChunk(chunk), 0);
		return sprite;
	}

	public static Sprite getSprite(int index) {
		return sprites[index];
	}

	private static void loadStrings(int table) throws Exception {
		// Only savedLevel 0 or 1 opens a string archive. Any other value reads the chunk from
		// whatever stream is currently open.
		switch(GloftGLMH.savedLevel) {
		case 0:
			openArchive("/16");
			break;
		case 1:
			openArchive("/17");
			break;
		default:
			break;
		}

		byte[] data = readChunk(table);
		closeStream();
		parseStrings(table, data);
	}

	private static void unloadStrings(int table) {
		clearStrings(table);
	}

	private static void parseStrings(int table, byte[] data) {
		if (data == null) {
			return;
		}

		try {
			InputStream input = new ByteArrayInputStream(data);
			DataInputStream reader = new DataInputStream(input);
			DataInputStream entryReader = null;
			// Header: a 32-bit little-endian entry count, then one 16-bit little-endian byte
			// length per entry, then the entry bytes.
			int count = reader.read() & 255 | (reader.read() & 255) << 8 | (reader.read() & 255) << 16 | (reader.read() & 255) << 24;
			short[] lengths = new short[count];

			for(int i = 0; i < count; ++i) {
				lengths[i] = (short)(reader.read() & 255 | (reader.read() & 255) << 8);
			}

			menuStrings[table] = new String[count];

			// Each entry is prefixed with its length so that readUTF can decode it
			for(int i = 0; i < count; ++i) {
				short length;
				byte[] text = new byte[length = lengths[i]];
				// readUTF expects a 2-byte big-endian length before the modified-UTF-8 bytes, so
				// one is prepended.
				byte[] utf = new byte[length + 2];
				reader.read(text, 0, length);
				utf[0] = (byte)(text.length >> 8);
				utf[1] = (byte)text.length;
				System.arraycopy(text, 0, utf, 2, text.length);
				input = new ByteArrayInputStream(utf);
				entryReader = new DataInputStream(input);
				menuStrings[table][i] = entryReader.readUTF();
			}

			// With a count of 0, entryReader is still null and this close throws. The catch
			// absorbs it, and the table is already an empty array. Any failure leaves the later
			// entries of the table null.
			reader.close();
			input.close();
			entryReader.close();
		} catch (Exception e) {
		}
	}

	private static void clearStrings(int table) {
		menuStrings[table] = null;
	}

	static String getString(int table, int index) {
		return menuStrings[table][index];
	}

	// Groups the digits in threes with the separator used by the current language
	private static String formatNumber(long value) {
		boolean nonNegative = value >= 0L;
		String digits = String.valueOf(Math.abs(value));
		boolean groupLongOnly = false;
		int separator = separatorNone;
		// currentText must be set before any number is formatted.
		if (currentText.equals("EN")) {
			separator = separatorComma;
		} else if (currentText.equals("DE") || currentText.equals("GE") || currentText.equals("IT")) {
			separator = separatorDot;
		} else if (currentText.equals("SP")) {
			groupLongOnly = true;
		} else if (currentText.equals("FR")) {
			groupLongOnly = true;
		} else if (!currentText.equals("PT") && !currentText.equals("PL")) {
			if (!currentText.equals("BR") && !currentText.equals("PT-BR")) {
				if (currentText.equals("RU")) {
					groupLongOnly = true;
				} else if (currentText.equals("TR")) {
					separator = separatorDot;
				} else if (currentText.equals("CZ")) {
					groupLongOnly = true;
				}
			} else {
				separator = separatorDot;
			}
		}

		String result;
		// Languages flagged groupLongOnly leave numbers of up to 4 digits ungrouped (1234 stays
		// "1234") and group with spaces above that ("12 345"). English gives "1,234,567", and
		// German, Italian, Turkish and Brazilian give "1.234.567". A negative value gets a "- "
		// prefix, with a space.
		if (groupLongOnly && digits.length() < 5) {
			result = digits;
		} else {
			result = "";

			for(int end = digits.length(); end > 0; end -= 3) {
				String separatorText = " ";
				if (separator == separatorDot) {
					separatorText = ".";
				} else if (separator == separatorComma) {
					separatorText = ",";
				}

				if (!groupLongOnly || groupLongOnly && digits.length() >= 5) {
					if (end != digits.length()) {
						result = new StringBuffer().append(separatorText).append(result).toString();
					}

					result = new StringBuffer().append(digits.substring(end - 3 < 0 ? 0 : end - 3, end)).append(result).toString();
				}
			}
		}

		if (!nonNegative) {
			result = new StringBuffer().append("- ").append(result).toString();
		}

		return result;
	}

	static int writeByte(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte)value;
		return offset;
	}

	static int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte)(value & 255);
		buffer[offset++] = (byte)(value >>> 8 & 255);
		return offset;
	}

	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte)(value & 255);
		buffer[offset++] = (byte)(value >>> 8 & 255);
		buffer[offset++] = (byte)(value >>> 16 & 255);
		buffer[offset++] = (byte)(value >>> 24 & 255);
		return offset;
	}

	private static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	private static short readShort(byte[] buffer, int offset) {
		// Little-endian. The result is a signed short, so 0xFFFF reads back as -1.
		return (short)(buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
	}

	private static int readInt(byte[] buffer, int offset) {
		return buffer[offset++] & 255 | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
	}
}
