package app.racing;

import SellaNia.GloftGLMH;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

public final class Display2 extends Canvas implements Runnable, GameInterface {

  static Player[] sounds = new Player[10];

  static Player[] musicPlayers;

  static int mode;

  static String statusText;

  static long startTime;

  static final int[][] levelTable;

  static final int[] BUILD_COSTS;

  static byte[] levelBytes;

  static short[][] levelLayoutA;

  static int[][] bonusTable;

  static final int[][] hitTable;

  static boolean[] flags;

  static final byte[][][] animationData;

  static final int[] bounds;

  static int gameState;

  static int phase;

  static boolean flagD;

  static byte[] buffer;

  static Graphics screenGraphics;

  static Graphics3D graphics3D;

  static Camera camera;

  static Transform cameraTransform;

  static Background background;

  static RacerCar player;

  static RacerCar[] aiCars;

  static RacerCar[] bulletSprites;

  static RacerCar boss;

  static Image backgroundImage;

  static Graphics bufferGraphics;


  static Sprite2 font;
  static Sprite2 bulletSprite;
  static Sprite2 bodyFont;
  static Sprite2 arrowSprites;

  static int animFrame;

  public static ParticleEmitter2 currentFont;


  static int animPhase2;

  static int charSpacing;
  static int actionTicks;
  static int cursorX2;
  static boolean cursorVisible;
  static boolean needsClear;
  static boolean fullScreen;

  //variaveis da tela
  static int screenWidth2;
  static int screenHeight;

  static byte[] inputBuffer;

  static int footerHeight;
  static int lineCount;
  static int carIndex;

  static Sprite2 arrowImage;
  static Sprite2[] carModels;
  static int screenOffsetY;
  static int cursorX;
  static int deaths;
  static int hits;

  static int lastTarget;
  static int currentPiece;
  static int selectedSlot;
  static int lastSelectedIndex;
  static int comboTimer;

  static int dragIndex;
  static int camStartX;

  static int cheatIndex;
  static int bonus;
  static int heldKeys;
  static int inputBits;
  static int credits;

  private static int keysDown;

  private static int keysUp;

  //variaveis do arquivo
  static int checkpointIndex;


  static int[] checkpointX;
  static byte[][] checkpointData;
  static InputStream resourceStream;
  static int streamPos;


  //variaveis do filesystem
  static byte[] dataBuffer;
  static int dataPos;
  static byte[] dataBuffer2;
  static int fileLength;

  static Sprite2 cursorSprite;
  static Sprite2 gaugeSprites;
  static int bonusTimer;
  static ParticleEmitter carModel;
  static Sprite2 mapSprite;
  static Image2D[] frameImages;
  static Sprite2[] carTextures;


  /**
   * Loads the player and, unless gameState is 32, the AI cars, bullets and boss. The steps run in
   * order: meshes from the car resource, then sprites from "/meshprop", then effects once no
   * resource is open.
   */
  private static void loadModels() {
    String s;
    openResource(s = SpriteInstance.getString(RacerCar.carInfo[carIndex][0]), true);
    player.initModels();

    if (gameState != 32) {
      for (int i = 0; i < 2; i++) {
        aiCars[i].initModels(i);
      }

      // Cars 2 to 4 reuse the meshes of cars 0 and 1 via i & 1: car 2 uses 0, car 3 uses 1, car 4
      // uses 0.
      for (int i = 2; i < 5; i++) {
        aiCars[i].model = aiCars[i & 1].model;
        aiCars[i].shadowModel = aiCars[i & 1].shadowModel;
        aiCars[i].wheelModel = aiCars[i & 1].wheelModel;
      }

      for (int i = 0; i < 10; i++) {
        bulletSprites[i].initModels();
      }

      boss.initModels();
    }

    closeResource();
    openResource("/meshprop", true);
    player.loadSprites();
    if (gameState != 32) {
      for (int i = 0; i < 5; i++) {
        aiCars[i].loadSprites();
      }

      for (int i = 0; i < 10; i++) {
        bulletSprites[i].loadSprites();
      }

      boss.loadSprites();
    }

    closeResource();
    player.createEffects();
    if (gameState != 32) {
      for (int i = 0; i < 5; i++) {
        aiCars[i].createEffects();
      }
      for (int i = 0; i < 10; i++) {
        bulletSprites[i].createEffects();
      }
      boss.createEffects();
    }

  }

  /**
   * After this, player, aiCars, bulletSprites and boss are null. They must be created again before
   * loadModels runs.
   */
  private static void unloadResources() {
    Track.unloadTrack();
    Props.unload();
    if (carModel != null) {
      carModel.release();
      carModel = null;
    }
    if (mapSprite != null) {
      mapSprite.dispose();
      mapSprite = null;
    }
    if (carModels != null) {
      for (int i = 0; i < carModels.length; i++) {
        carModels[i] = null;
      }
      carModels = null;
    }
    if (player.model != null) {
      player.model.release();
      player.model = null;
    }
    if (player.wheelModel != null) {
      player.wheelModel.release();
      player.wheelModel = null;
    }
    if (player.particleA != null) {
      player.particleA.release();
      player.particleA = null;
    }
    if (player.sideObject != null) {
      player.sideObject.release();
      player.sideObject = null;
    }
    if (player.trailEmitter != null) {
      player.trailEmitter.release();
      player.trailEmitter = null;
    }
    player.lastAttacker = null;
    if (player.trailX != null) {
      for (int i = 0; i < player.trailX.length; i++) {
        player.trailX[i] = null;
      }
      player.trailX = (int[][]) null;
    }
    if (player.trailY != null) {
      for (int i = 0; i < player.trailY.length; i++) {
        player.trailY[i] = null;
      }
      player.trailY = (int[][]) null;
    }
    if (player.trailZ != null) {
      for (int i = 0; i < player.trailZ.length; i++) {
        player.trailZ[i] = null;
      }
      player.trailZ = (short[][]) null;
    }
    RacerCar.routeMap = null;
    RacerCar.routeEnds = null;
    for (int i = 0; i < 5; i++) {
      if (aiCars[i].trailX != null) {
        for (int j = 0; j < aiCars[i].trailX.length; j++) {
          aiCars[i].trailX[j] = null;
        }
        aiCars[i].trailX = (int[][]) null;
      }
      if (aiCars[i].trailY != null) {
        for (int j = 0; j < aiCars[i].trailY.length; j++) {
          aiCars[i].trailY[j] = null;
        }
        aiCars[i].trailY = (int[][]) null;
      }
      if (aiCars[i].trailZ != null) {
        for (int j = 0; j < aiCars[i].trailZ.length; j++) {
          aiCars[i].trailZ[j] = null;
        }
        aiCars[i].trailZ = (short[][]) null;
      }
      RacerCar.routeMap = null;
      RacerCar.routeEnds = null;
    }

    for (int i = 0; i < 10; i++) {
      if (bulletSprites[i].trailX != null) {
        for (int j = 0; j < bulletSprites[i].trailX.length; j++) {
          bulletSprites[i].trailX[j] = null;
        }
        bulletSprites[i].trailX = (int[][]) null;
      }
      if (bulletSprites[i].trailY != null) {
        for (int j = 0; j < bulletSprites[i].trailY.length; j++) {
          bulletSprites[i].trailY[j] = null;
        }
        bulletSprites[i].trailY = (int[][]) null;
      }
      if (bulletSprites[i].trailZ != null) {
        for (int j = 0; j < bulletSprites[i].trailZ.length; j++) {
          bulletSprites[i].trailZ[j] = null;
        }
        bulletSprites[i].trailZ = (short[][]) null;
      }
      RacerCar.routeMap = null;
      RacerCar.routeEnds = null;
    }
    if (boss.trailX != null) {
      for (int i = 0; i < boss.trailX.length; i++) {
        boss.trailX[i] = null;
      }
      boss.trailX = (int[][]) null;
    }
    if (boss.trailY != null) {
      for (int i = 0; i < boss.trailY.length; i++) {
        boss.trailY[i] = null;
      }
      boss.trailY = (int[][]) null;
    }
    if (boss.trailZ != null) {
      for (int i = 0; i < boss.trailZ.length; i++) {
        boss.trailZ[i] = null;
      }
      boss.trailZ = (short[][]) null;
    }
    RacerCar.routeMap = null;
    RacerCar.routeEnds = null;
    for (int i = 0; i < 2; i++) {
      if (player.billboardWheels[i] != null) {
        player.billboardWheels[i].dispose();
        player.billboardWheels[i] = null;
      }
      if (player.billboardSides[i] != null) {
        player.billboardSides[i].dispose();
        player.billboardSides[i] = null;
      }
    }
    player.billboardWheels = null;
    player.billboardSides = null;
    if (player.billboardA != null) {
      player.billboardA.dispose();
      player.billboardA = null;
    }
    if (player.billboardB != null) {
      player.billboardB.dispose();
      player.billboardB = null;
    }
    player = null;

    for (int i = 0; i < 5; i++) {
      if (aiCars[i].model != null) {
        aiCars[i].model.release();
        aiCars[i].model = null;
      }
      if (aiCars[i].wheelModel != null) {
        aiCars[i].wheelModel.release();
        aiCars[i].wheelModel = null;
      }
      if (aiCars[i].particleA != null) {
        aiCars[i].particleA.release();
        aiCars[i].particleA = null;
      }
      aiCars[i].lastAttacker = null;
      aiCars[i] = null;
    }
    aiCars = null;

    for (int i = 0; i < 10; i++) {
      if (bulletSprites[i].model != null) {
        bulletSprites[i].model.release();
        bulletSprites[i].model = null;
      }
      if (bulletSprites[i].particlesB != null) {
        bulletSprites[i].particlesB.release();
        bulletSprites[i].particlesB = null;
      }
      bulletSprites[i].lastAttacker = null;
      bulletSprites[i] = null;
    }
    bulletSprites = null;

    if (boss.model != null) {
      boss.model.release();
      boss.model = null;
    }
    if (boss.trailEmitter != null) {
      boss.trailEmitter.release();
      boss.trailEmitter = null;
    }
    boss.lastAttacker = null;
    boss = null;

    if (currentFont != null) {
      currentFont.dispose();
      currentFont = null;
    }

    // Textures are cleared last, after every model that might use them has been released.
    TextureHolder.clearTextures();
    TextureHolder.clearCache();
    collectGarbage(false);
  }


  /**
   * Clears every key mask and blocks presses for "state" calls of updateKeys, which counts bonus
   * down by one per call. Releases are never blocked, so a key let go during the lock cannot stay
   * held.
   */
  static void lockInput(int state) {

    bonus = state;
    heldKeys = 0;
    inputBits = 0;
    credits = 0;
    keysDown = 0;
    keysUp = 0;

  }

  protected final void keyPressed(int keyCode) {
    if (bonus > 0) {
      return;
    }
    int action = keyToAction(keyCode);

    keysDown |= action;

  }

  protected final void keyRepeated(int keyCode) {
    if (bonus > 0) {
      return;
    }
    keysDown |= keyToAction(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    keysUp |= keyToAction(keyCode);
  }

  /**
   * Negative codes are folded to positive so both signs map to the same bit. Digits 0 to 9 give
   * bits 1 to 512, codes 1 to 5 give 1024 to 16384, and 6 and 7 swap their bits when
   * Config.debugMode is set. Unknown codes give 0 and leave every mask unchanged.
   */
  private static int keyToAction(int keyCode) {
    int code = keyCode < 0 ? -keyCode : keyCode;
    switch (code) {
      case 1: // '\001'
        return 1024;

      case 2: // '\002'
        return 2048;

      case 3: // '\003'
        return 4096;

      case 4: // '\004'
        return 8192;

      case 5: // '\005'
        return 16384;

      case 6: // '\006'
        if (Config.debugMode) {
          return 65536;
        } else {
          return 32768;
        }

      case 7: // '\007'
        if (Config.debugMode) {
          return 32768;
        } else {
          return 65536;
        }

      case 255:
        return 131072;

      case 48: // '0'
        return 1;

      case 49: // '1'
        return 2;

      case 50: // '2'
        return 4;

      case 51: // '3'
        return 8;

      case 52: // '4'
        return 16;

      case 53: // '5'
        return 32;

      case 54: // '6'
        return 64;

      case 55: // '7'
        return 128;

      case 56: // '8'
        return 256;

      case 57: // '9'
        return 512;

      case 35: // '#'
        return 524288;

      case 42: // '*'
        return 262144;

      case 11: // '\013'
        return 0;

    }
    return 0;
  }

  /**
   * Runs once per tick. A key pressed and released within the same tick is still held for that
   * tick: its release bit survives "keysUp &= keysDown" and clears it on the next call. inputBits
   * keeps only keys that were not held on the previous tick (credits holds that previous mask), so
   * it marks fresh presses only.
   */
  private static void updateKeys() {
    if (bonus > 0) {
      bonus--;
    }

    heldKeys &= ~keysUp;
    heldKeys |= keysDown;
    keysUp &= keysDown;
    keysDown = 0;
    inputBits = heldKeys & ~credits;
    credits = heldKeys;
  }

  /**
   * Header layout: a 2-byte little-endian count N, then N 4-byte little-endian offsets measured
   * from the end of the header (byte 2 + 4N). Entry i spans offsets[i] to offsets[i + 1], so only
   * N - 1 entries exist. With N = 3 and offsets 0, 10, 10, entry 0 is 10 bytes at file byte 14 and
   * entry 1 is empty. Any exception is swallowed and gives false.
   */
  static boolean openResource(String path, boolean flag) {
    closeResource();

    try {
      collectGarbage(false);
      resourceStream = "a".getClass().getResourceAsStream(PathUtil.resolve(path));
      collectGarbage(false);
      streamPos = 0;
      checkpointIndex = resourceStream.read() & 0xff;
      checkpointIndex += (resourceStream.read() & 0xff) << 8;
      streamPos += 2;
      checkpointX = new int[checkpointIndex];
      for (int i = 0; i < checkpointIndex; i++) {
        checkpointX[i] = resourceStream.read() & 0xff;
        checkpointX[i] += (resourceStream.read() & 0xff) << 8;
        checkpointX[i] += (resourceStream.read() & 0xff) << 16;
        checkpointX[i] += (resourceStream.read() & 0xff) << 24;
        streamPos += 4;
      }

      // With flag set, every entry is read into memory and the stream is closed. Without it, the
      // stream stays open for forward-only reads through readResource.
      if (flag) {
        checkpointData = new byte[checkpointIndex][];
        for (int i = 0; i < checkpointIndex - 1; i++) {
          int size;
          // Empty entries keep a null slot.
          if ((size = checkpointX[i + 1] - checkpointX[i]) > 0) {
            checkpointData[i] = new byte[size];
            resourceStream.read(checkpointData[i]);
          }
        }

        resourceStream.close();
        resourceStream = null;
      }
      collectGarbage(false);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Resets the count to 0, so readResource returns null until openResource is called again.
   */
  static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    resourceStream = null;
    checkpointX = null;
    if (checkpointData != null) {
      for (int i = 0; i < checkpointIndex; i++) {
        checkpointData[i] = null;
      }
      checkpointData = (byte[][]) null;
    }
    checkpointIndex = 0;
    streamPos = 0;
    collectGarbage(false);
  }

  /**
   * Frees the cached bytes of one entry, using the same range as readResource, to release memory
   * after a sprite has taken its data.
   */
  private static void discardCacheEntry(int index) {
    if (index < 0 || index >= checkpointIndex - 1) {
      return;
    }
    if (checkpointData == null) {
      return;
    } else {
      checkpointData[index] = null;
      return;
    }
  }

  /**
   * Gives null for an index outside 0..N-2, an empty entry, a missing stream, or an entry behind
   * the current stream position. copy only matters when entries are cached; otherwise a fresh
   * array is always read.
   */
  static byte[] readResource(int index, boolean copy) {
    if (index < 0 || index >= checkpointIndex - 1) {
      return null;
    }

    int size;
    if ((size = checkpointX[index + 1] - checkpointX[index]) == 0) {
      return null;
    }

    if (checkpointData != null) {
      if (copy) {
        byte[] result = new byte[size];
        System.arraycopy(checkpointData[index], 0, result, 0, size);
        return result;
      } else {
        return checkpointData[index];
      }
    }

    byte[] buf = null;
    try {

      if (resourceStream == null) {
        return null;
      }

      // the stream can only move forward: entries behind the current position cannot be read
      int skip;
      // Example: N = 8 gives a 34-byte header, so an entry at offset 100 starts at byte 134. From
      // streamPos 50 this skips 84 bytes.
      if ((skip = 2 + 4 * checkpointIndex + checkpointX[index] - streamPos) < 0) {
        return null;
      }

      resourceStream.skip(skip);
      buf = new byte[size];
      resourceStream.read(buf);
      // Leaves the position just past this entry, so only later entries stay readable.
      streamPos = 2 + 4 * checkpointIndex + checkpointX[index] + size;
    } catch (Exception ex) {
    }
    collectGarbage(false);
    return buf;
  }

  static void setDataBuffer(byte[] data) {
    dataBuffer = data;
    dataPos = 0;
  }

  static void clearDataBuffer() {
    dataBuffer = null;
    dataPos = 0;
  }

  static float readFloat() {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Little-endian, advances dataPos by 4. The bytes 0x34 0x12 0x00 0x00 give 4660.
   */
  static int readInt() {
    return (dataBuffer[dataPos++] & 0xff) + ((dataBuffer[dataPos++] & 0xff) << 8) + ((dataBuffer[dataPos++] & 0xff) << 16)
        + ((dataBuffer[dataPos++] & 0xff) << 24);
  }

  /**
   * Unsigned 16-bit value, 0..65535. readShortArray narrows it, so 0xFFFF becomes -1.
   */
  private static int readShort() {
    return (dataBuffer[dataPos++] & 0xff) + ((dataBuffer[dataPos++] & 0xff) << 8);
  }

  private static int readByte() {
    return dataBuffer[dataPos++] & 0xff;
  }

  /**
   * Each array is prefixed with a 4-byte element count. Rows are read in order, each with its own
   * count.
   */
  static int[][] readIntMatrix() {
    int[][] result = new int[readInt()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readIntArray();
    }
    return result;
  }

  static int[] readIntArray() {
    int[] result = new int[readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = readInt();
    }
    return result;
  }

  static short[] readShortArray() {
    short[] result = new short[readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (short) readShort();
    }
    return result;
  }

  private static short[][] readShortMatrix() {
    short[][] result = new short[readInt()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readShortArray();
    }
    return result;
  }

  static byte[] readByteArray() {
    byte[] result = new byte[readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) readByte();
    }
    return result;
  }

  /**
   * The file starts with a 2-byte little-endian length of up to 65535. dataBuffer2 must already be
   * allocated by allocFileBuffer and hold that many bytes. fileLength stays set for loadImage.
   */
  public static void loadFileBuffer(String path) {
    InputStream stream = null;
    try {

      stream = "".getClass().getResourceAsStream(PathUtil.resolve(path));
      fileLength = (stream.read() & 0xff)
          | (stream.read() & 0xff) << 8;
      stream.read(dataBuffer2, 0, fileLength);
      stream.close();
      collectGarbage(false);
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void allocFileBuffer() {
    if (dataBuffer2 == null) {
      dataBuffer2 = new byte[0x8000];
    }
  }

  private static void freeFileBuffer() {
    dataBuffer2 = null;
    collectGarbage(false);
  }

  public static Image loadImage(String path) {
    loadFileBuffer(path);
    return ImageFactory.createImage(dataBuffer2, 0, fileLength);
  }

  /**
   * Phase 0 resets the animation. Phase 1 advances animPhase2 by charSpacing until it reaches
   * 12288. After that, one loading step runs per call, keyed by actionTicks, so each frame does
   * only part of the work.
   */
  private static void updateStage() {
    if (phase == 0) {
      animPhase2 = 0;
      phase++;
      fullScreen = true;
      return;
    } else if (phase == 1) {
      animPhase2 += charSpacing;
      if (animPhase2 >= 12288) {
        animPhase2 = 0;
        phase++;
      }
    } else {
      fullScreen = false;
      needsClear = true;
      switch (actionTicks++) {
        case 0:
          return;

        case 1:
          RacerCar.bonusBase = 0;

          if (Sprite.tmpMatrix != null) {
            Sprite.tmpMatrix[0] = 0.0F;
            Sprite.tmpMatrix[1] = Sprite.tmpMatrix[0];
          }

          if (ParticleEmitter.matrix != null) {
            ParticleEmitter.matrix[0] = 0.0F;
            ParticleEmitter.matrix[1] = ParticleEmitter.matrix[0];
          }

          if (AppContext.counters != null) {
            AppContext.counters[0] = 0;
            AppContext.counters[1] = AppContext.counters[0];
          }

          GameCanvas.reset();
          return;

        case 2:
          if (SpriteInstance.matrix != null) {
            SpriteInstance.matrix[0] = 0.0F;
            SpriteInstance.matrix[1] = SpriteInstance.matrix[0];
          }
          Particle.idCounter = 0;
          // idCounter goes 0, 1, then 2, so the check below never fires.
          Particle.idCounter++;
          Particle.idCounter = 2 * Particle.idCounter;
          if (Particle.idCounter < 2) {
            Particle.idCounter++;
          }
          if (ParticleEmitter2.matrix != null) {
            ParticleEmitter2.matrix[0] = 0.0F;
            ParticleEmitter2.matrix[1] = ParticleEmitter2.matrix[0];
          }

          Track.segmentCounts = null;
          TextureHolder.textureCount = 0;
          return;

        case 3:
          return;

        case 4:
          font.buildCache(0, 0, -1, -1);
          font.buildCache(1, 0, -1, -1);
          font.buildCache(2, 0, -1, -1);
          font.buildCache(3, 0, -1, -1);
          font.freeTempData();
          bulletSprite.buildCache(0, 0, -1, -1);
          bulletSprite.freeTempData();
          bulletSprite.freeRawData();
          bodyFont.buildCache(0, 0, -1, -1);
          bodyFont.freeTempData();
          bodyFont.freeRawData();
          if (Config.networkEnabled) {
            Track.loadBackgrounds();
            return;
          }
          // Without network, step 4 ends here and does nothing more.
          break;

        case 5:
          // Opens the menu archive fully cached. Steps 6 and 7 read entries from it, and step 7
          // closes it, so these steps must stay in this order.
          allocFileBuffer();
          openResource("/menu", true);
          loadPromptSprites();
          return;

        case 6:
          arrowImage = new Sprite2();
          arrowImage.load(readResource(4, false), 0);
          arrowImage.buildCache(0, 0, -1, -1);
          arrowImage.freeRawData();
          arrowImage.selectFrame(0);
          lineCount = arrowImage.getFrameHeight(0);
          cursorSprite = new Sprite2();
          cursorSprite.load(readResource(5, false), 0);
          // Only entries 5 and 6 are dropped after loading. Entries 3 and 4 stay cached until
          // closeResource.
          discardCacheEntry(5);
          cursorSprite.buildCache(0, 0, -1, -1);
          cursorSprite.freeRawData();
          gaugeSprites = new Sprite2();
          gaugeSprites.load(readResource(6, false), 0);
          discardCacheEntry(6);
          gaugeSprites.buildCache(0, 0, -1, -1);
          gaugeSprites.buildCache(1, 0, -1, -1);
          gaugeSprites.freeRawData();
          return;

        case 7:
          arrowSprites = new Sprite2();
          arrowSprites.load(readResource(3, false), 0);
          arrowSprites.buildCache(0, 0, -1, -1);
          arrowSprites.freeRawData();

          footerHeight = 0;
          for (int i = 0; i < arrowSprites.modules.length; i++) {
            int c1;
            if ((c1 = arrowSprites.getModuleHeight(i)) > footerHeight) {
              footerHeight = c1;
            }
          }
          // Tallest module plus a 2-pixel margin: a 14-pixel module gives 16.
          footerHeight += 2;
          closeResource();
          return;

        case 8:
          backgroundImage = ImageFactory.createBlankImage(screenWidth2, screenHeight);
          bufferGraphics = backgroundImage.getGraphics();
          return;

        // The counter restarts at 1, not 0, so the next pass through this switch skips the idle
        // step.
        default:
          actionTicks = 1;
          if (cursorVisible) {
            initMenu(4, cursorX2);
            return;
          } else {
            actionTicks = 0;
            changeState(2);
          }
          break;
      } // fim switch
    } // fim do else

  }

  /**
   * Clears the screen once per request: the flag is reset whether or not a clear happened.
   */
  private static void clearScreen() {
    if (needsClear) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
    }
    needsClear = false;
  }

  /**
   * "BR" selects language 0; everything else selects 1.
   */
  private static void initLanguage() {
    animFrame = GloftGLMH.lastUrl.equals("BR") ? 0 : 1;

    // cursorX2 is set to -1, which never equals 0 or 1, so the first branch always runs and
    // actionTicks restarts at 0.
    cursorX2 = -1;
    if (animFrame != cursorX2) {
      cursorX2 = animFrame;
      actionTicks = 0;
    } else {
      actionTicks = 1;
    }
    updateFlag();
    changeState(2);
  }

  /**
   * Runs one step per call and then advances actionTicks. Values with no case only advance.
   */
  private static void initStage() {
    collectGarbage(true);
    switch (actionTicks) {
      case 1:
        graphics3D = Graphics3D.getInstance();
        camera = new Camera();
        cameraTransform = new Transform();
        background = new Background();
        // The background does not clear the colour buffer, so 2D content drawn beforehand stays
        // visible.
        background.setColorClearEnable(false);
        TextureHolder.init();
        break;
      case 2:
        if (cursorVisible) {
          cursorVisible = false;
          loadLanguageText(cursorX2);
        }

        updateFlag();
        break;

      case 4:
        font.buildCache(1, 0, -1, -1);
        font.freeRawData();
        font.freeTempData();
        break;

      case 5:
        Track.loadTrack();
        carTextures = new Sprite2[2];
        frameImages = new Image2D[2];
        for (int i = 0; i < 2; i++) {
          // 99 is Image2D.RGB, so each frame image is 64x32 RGB.
          frameImages[i] = new Image2D(99, 64, 32);
        }
        break;

      case 7:
        inputBuffer = null;
        initMenu(5, 0);
        break;

    }
    actionTicks++;
  }

  private static void showStage() {
    drawGaugeScreen(58, actionTicks);
  }

  /**
   * Uses the same gauge as showStage, with the step shifted by 7.
   */
  private static void showNextStage() {
    drawGaugeScreen(58, actionTicks + 7);
  }
}
