package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;

public final class Display2 extends Canvas implements Runnable, ScreenLayout {
  
  static final int[] LEVEL_TIMES = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
  
  static byte[][] soundData = new byte[10][];
  
  static int modeStartTime;
  
  static long startTime;
  
  static final int[][] levelTable;
  
  static int[][] bonusTable;
  
  int instanceId;
  
  static int levelCount;
  
  static int levelNumber;
  
  static int menuIndex;
  
  static int gameState;
  
  static int cameraShift;
  
  static byte[] saveBuffer;
  
  static byte[] loadBuffer;
  
  static byte[] carTypes;
  
  static byte[] buffer;
  
  static byte[] flagsC;
  
  static int budget;
  
  static Graphics screenGraphics;
  
  static Graphics3D graphics3D;
  
  static Camera camera;
  
  static RacerCar player;
  
  static RacerCar[] aiCars;
  
  static int blinkTimer;
  
  static Image backgroundImage;
  
  static Sprite2 font;
  
  static short[] glyphWidths;
  
  static byte[] glyphData;
  
  static boolean needsClear;
  
  static int screenWidth2;
  
  static int screenHeight;
  
  static int carIndex;
  
  static Sprite2 backdrop;
  
  static Sprite2 miscSprite;
  
  static int deaths;
  
  static int hits;
  
  static int gameResult;
  
  static int inputBits;
  
  static int credits;
  
  static byte[] dataBuffer2;
  
  static final int gateBase;
  
  static final int endBase;
  
  static int cameraMode;
  
  public static int cameraPosX;
  
  public static int cameraPosY;
  
  public static int cameraPosZ;
  
  public static int cameraDistance;
  
  public static int cameraHeight;
  
  public static int cameraPitch;
  
  public static int cameraYaw;
  
  public static int cameraRoll;
  
  public static int cameraFov;
  
  public static int soundPlay;
  
  public static int soundPause;
  
  public static int soundResume;
  
  public static int soundMute;
  
  static final int[][] carTable;
  
  static int[][] carParts;
  
  static int[][] carStats;
  
  static int pendingCost;
  
  static int bobX;
  
  static int bobY;
  
  static int categoryIndex;
  
  static int cursorIndex;
  
  static int buildQueue2;
  
  static final int[] categoryIds;
  
  static short affordableCount;
  
  static short[][] carUnlockTable;
  
  static short[][] itemTableB;
  
  static short[] ambientLight;
  
  static byte colorChannel;
  
  static short[] lightLevels;
  
  static int cellX;
  
  static int t1;
  
  static int t2;
  
  static Sprite2 cellSprite;
  
  static byte cellFlags;
  
  static int cellIndex;
  
  static byte[] blockStates;
  
  static Sprite2 bodyTexture;
  
  static Sprite2 backSprite;
  
  static Sprite2[] carTextures;
  
  static int captionOffset;
  
  static int timerBorderColor;
  
  static int timerFillColor;
  
  static int timerTextColor;
  
  static long timerStart;
  
  static long pausedTotal;
  
  static long pauseStart;

  private static void handleCarInput() {
    if ((Display2.inputBits & 0xC020) != 0) {
      // State 1 asks to buy at column 2 × 100. State 2 makes the entry the chosen one for bobY.
      if (Display2.flagsC[Display2.cursorIndex] == 1) {
        Display2.pendingCost = Display2.itemTableB[Display2.cursorIndex][2] * 100;
        showMessage((byte) 4, getString(292) + '\n' + Sprite2.captions[1] + Display2.pendingCost + "$ ?");
      } else {
        if (Display2.flagsC[Display2.cursorIndex] == 2)
          Display2.loadBuffer[Display2.bobY] = (byte) Display2.cursorIndex;
        Display2.needsClear = true;
        // restoreStats runs before applyUpgrades for the same bobY.
        Display2.restoreStats(Display2.bobY);
        Display2.applyUpgrades(Display2.carParts[Display2.bobY], Display2.bobY);
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x10000) != 0) {
      Display2.needsClear = true;
      Display2.restoreStats(Display2.bobY);
      // This branch puts back the saved buildQueue2 choice instead of the cursor entry.
      Display2.loadBuffer[Display2.bobY] = (byte) Display2.buildQueue2;
      Display2.applyUpgrades(Display2.carParts[Display2.bobY], Display2.bobY);
      // In gameState 33, leaving sets gameResult to 2 instead of changing phase.
      if (Display2.gameState == 33) {
        Display2.gameResult = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x1010) != 0) {
      Display2.needsClear = true;
      Display2.cursorIndex--;
      // This wraps to the last entry. If affordableCount is 0, the next check holds the cursor at
      // 0.
      if (Display2.cursorIndex < 0)
        Display2.cursorIndex = Display2.affordableCount - 1;
      if (Display2.cursorIndex < 0)
        Display2.cursorIndex = 0;
    } else if ((Display2.inputBits & 0x2040) != 0) {
      Display2.needsClear = true;
      Display2.cursorIndex++;
      // With affordableCount 0, the cursor stays at 0.
      if (Display2.cursorIndex >= Display2.affordableCount)
        Display2.cursorIndex = 0;
    }
  }

  private static void handleColorInput() {
    if ((Display2.inputBits & 0xC020) != 0) {
      if (Display2.gameState == 33) {
        Display2.gameResult = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x10000) != 0) {
      // This branch copies lightLevels back, dropping the channel edits. The other leaving branch
      // keeps them.
      for (int i = 0; i < Display2.ambientLight.length; i++)
        Display2.ambientLight[i] = Display2.lightLevels[i];
      if (Display2.gameState == 33) {
        Display2.gameResult = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x404) != 0) {
      Display2.needsClear = true;
      Display2.colorChannel--;
      // The channel cycles through 0, 1 and 2 in both directions.
      if (Display2.colorChannel < 0)
        Display2.colorChannel = 2;
    } else if ((Display2.inputBits & 0x900) != 0) {
      Display2.needsClear = true;
      Display2.colorChannel++;
      if (Display2.colorChannel >= 3)
        Display2.colorChannel = 0;
    } else if ((Display2.credits & 0x1010) != 0) {
      // held key: darken the selected channel, not below 128
      Display2.needsClear = true;
      Display2.ambientLight[Display2.colorChannel] -= 2;
      if (Display2.ambientLight[Display2.colorChannel] < 128)
        Display2.ambientLight[Display2.colorChannel] = 128;
      // The byte cast keeps the bit pattern, so 128..255 become -128..-1. For example, 200 is
      // passed as -56.
      Marker.setLightColor((byte) Display2.ambientLight[0], (byte) Display2.ambientLight[1], (byte) Display2.ambientLight[2]);
    } else if ((Display2.credits & 0x2040) != 0) {
      Display2.needsClear = true;
      Display2.ambientLight[Display2.colorChannel] += 2;
      if (Display2.ambientLight[Display2.colorChannel] > 255)
        Display2.ambientLight[Display2.colorChannel] = 255;
      Marker.setLightColor((byte) Display2.ambientLight[0], (byte) Display2.ambientLight[1], (byte) Display2.ambientLight[2]);
    }
  }

  private static void handleTrackInput() {
    if ((Display2.inputBits & 0xC020) != 0) {
      if (Display2.gameState == 33) {
        Display2.gameResult = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x10000) != 0) {
      // A delta of 0 reloads the same car with paint cellX.
      changeCar(0, Display2.cellX);
      if (Display2.gameState == 33) {
        Display2.gameResult = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x1010) != 0) {
      Display2.needsClear = true;
      Display2.bobX--;
      // The paint index wraps within the row of carTable for the current car.
      if (Display2.bobX < 0)
        Display2.bobX = carTable[Display2.bobY].length - 1;
      selectPaint(Display2.bobX);
    } else if ((Display2.inputBits & 0x2040) != 0) {
      Display2.needsClear = true;
      Display2.bobX++;
      if (Display2.bobX >= carTable[Display2.bobY].length)
        Display2.bobX = 0;
      selectPaint(Display2.bobX);
    }
  }

  private static void dispatchInput() {
    // Category ids other than these four ignore input.
    switch (Display2.categoryIds[Display2.categoryIndex]) {
      case 206:
        handleColorInput();
        break;
      case 214:
        handleCarInput();
        break;
      case 215:
        handleTrackInput();
        break;
      case 213:
        handleOptionInput();
    }
  }

  private static boolean hasUnlockableCars() {

    Display2.t1 = 0;
    // t2 is the page number starting at 1, and this resets it to the first page.
    Display2.t2 = 1;
    for (int i = 0; i < Display2.carUnlockTable.length; i++)
      if (Display2.buffer[i] == 0 && Display2.budget >= Display2.carUnlockTable[i][1] * 1000)
        Display2.t1++;
    for (int i = 0; i < Display2.itemTableB.length; i++)
      if (Display2.flagsC[i] == 0 && Display2.budget >= Display2.itemTableB[i][1] * 1000)
        Display2.t1++;
    if (Display2.t1 > 0)
      return true;
    return false;
  }

  private static boolean hasUnlockableLevels() {

    Display2.t1 = 0;
    Display2.t2 = 1;
    for (int i = 0; i < Display2.levelTable.length; i++)
      if (Display2.carTypes[i] == 0 && Display2.budget >= Display2.levelTable[i][1])
        Display2.t1++;
    if (Display2.t1 > 0)
      return true;
    return false;
  }

  private static void drawLevelSelect() {

    int i = 1;
    // One entry per page, so the page number minus one is the shown position.
    int j = (Display2.t2 - 1) * i;
    int k = 0;
    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth2, Display2.screenHeight);
    Display2.screenGraphics.setColor(0);
    Display2.backdrop.drawAt(Display2.screenGraphics, 0, Display2.screenWidth2, Display2.backdrop.getHeight(0) >> 1, 1);
    Display2.font.setStyle(0);
    Display2.font.drawAligned(Display2.screenGraphics, 180, Display2.screenWidth2 >> 1, Display2.backdrop.getHeight(0) >> 1, 3);

    int n = Display2.screenHeight >> 2;
    // For a height of 320, the panel runs from 80 to 268, a height of 188.
    int n2 = (Display2.screenHeight >> 2) + (Display2.screenHeight >> 1) + 28;

    drawOverlay(0, n, Display2.screenWidth2, n2 - n, 4209735, 16777215);

    n += Display2.font.getLineHeight() + 8;
    String s = getString(236);
    byte[] array = s.getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth2 - 10);
    Display2.font.setStyle(0);
    Display2.font.drawBytes(Display2.screenGraphics, array, Display2.screenWidth2 >> 1, n, 3);
    n += 2 * Display2.font.getLineHeight();
    for (int l = 0; l < Display2.levelTable.length; l++)
      if (Display2.carTypes[l] == 0 && Display2.budget >= Display2.levelTable[l][1]) {
        if (k >= j && k - j < i) {
          Display2.font.setStyle(2);
          Display2.font.drawAligned(Display2.screenGraphics, Display2.levelTable[l][3], Display2.screenWidth2 >> 1, n, 3);
          loadSceneSet(l);
          // The addition binds tighter than the shift, giving 80 + (160 + 28) / 2 = 174 for a
          // height of 320.
          Display2.cellSprite.drawAt(Display2.screenGraphics, 0, Display2.screenWidth2 >> 1, (Display2.screenHeight >> 2) + ((Display2.screenHeight >> 1) + 28 >> 1), 0);
        }
        k++;
      }

    n = (Display2.screenHeight >> 2) + (Display2.screenHeight >> 1) + 28 - (Display2.font.getLineHeight() << 1);
    Display2.font.setStyle(0);
    array = getString(48).getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth2 - 10);
    Display2.font.drawBytes(Display2.screenGraphics, array, Display2.screenWidth2 >> 1, n, 3);
  }

  private static void loadSceneSet(int index) {
    // The last loaded index is cached in a byte. The resource is reread only when the index
    // changes.
    if (Display2.cellFlags == index)
      return;
    Display2.cellFlags = (byte) index;
    openResource("/misc", true);
    Display2.cellSprite.release();
    Display2.cellSprite.load(readResource(3 + index, false), 0);
    closeResource();
  }

  private static void drawTrackSelect() {
    final int n = 2;
    // With two entries per page, page t2 = 2 shows list positions 2 and 3. The counter runs across
    // both lists, so one page can mix a car and an item.
    int n2 = (Display2.t2 - 1) * n;
    int i = 0;

    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth2, Display2.screenHeight);
    Display2.screenGraphics.setColor(0);
    Display2.backdrop.drawAt(Display2.screenGraphics, 0, Display2.screenWidth2, Display2.backdrop.getHeight(0) >> 1, 1);
    Display2.font.setStyle(0);
    Display2.font.drawAligned(Display2.screenGraphics, 180, Display2.screenWidth2 >> 1, Display2.backdrop.getHeight(0) >> 1, 3);

    int n3 = Display2.screenHeight >> 2;
    int n4 = (Display2.screenHeight >> 2) + (Display2.screenHeight >> 1) + 16;

    drawOverlay(0, n3, Display2.screenWidth2, n4 - n3, 4209735, 16777215);

    n3 += Display2.font.getLineHeight() << 1;
    String s = getString(237);
    byte[] array = s.getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth2 - 10);
    Display2.font.setStyle(0);
    Display2.font.drawBytes(Display2.screenGraphics, array, Display2.screenWidth2 >> 1, n3, 3);
    n3 += 3 * Display2.font.getLineHeight();
    for (int n5 = 0; n5 < Display2.carUnlockTable.length; n5++)
      if (Display2.buffer[n5] == 0 && Display2.budget >= Display2.carUnlockTable[n5][1] * 1000) {
        if (i >= n2 && i - n2 < n) {
          Display2.miscSprite.setStyle(0);
          Display2.miscSprite.drawAt(Display2.screenGraphics, 0 + n5, 16, n3, 0);
          int n6 = Display2.miscSprite.getWidth(0 + n5);
          array = getString(Display2.carUnlockTable[n5][0]).getBytes();
          array = Display2.font.wrapText(array, Display2.screenWidth2 - n6 - 12);
          Display2.font.setStyle(2);
          Display2.font.drawBytes(Display2.screenGraphics, array, n6 + 10 + 6, n3, 6);
          n3 += Display2.miscSprite.getHeight(0 + n5) + 10;
        }
        i++;
      }
    for (int n5 = 0; n5 < Display2.itemTableB.length; n5++)
      if (Display2.flagsC[n5] == 0 && Display2.budget >= Display2.itemTableB[n5][1] * 1000) {
        if (i >= n2 && i - n2 < n) {
          Display2.miscSprite.setStyle(0);
          // Item frames start at 10, so car rows past index 9 would draw item frames.
          Display2.miscSprite.drawAt(Display2.screenGraphics, 10 + n5, 16, n3, 0);
          int n6 = Display2.miscSprite.getWidth(10 + n5);
          array = getString(Display2.itemTableB[n5][0]).getBytes();
          array = Display2.font.wrapText(array, Display2.screenWidth2 - n6 - 10);
          Display2.font.setStyle(2);
          Display2.font.drawBytes(Display2.screenGraphics, array, n6 + 10 + 6, n3, 6);
          n3 += Display2.miscSprite.getHeight(10 + n5) + 10;
        }
        i++;
      }
    Display2.font.setStyle(0);
    array = getString(49).getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth2 - 10);
    Display2.font.drawBytes(Display2.screenGraphics, array, Display2.screenWidth2 >> 1, n4 - (Display2.font.getLineHeight() << 1), 3);
  }

  /**
   * These conditions match hasUnlockableLevels, hasUnlockableCars and both draw lists. They only
   * turn 0 into 1, and other states stay as they are. Change all of them together.
   */
  private static void markUnlocked() {

    if (Display2.carUnlockTable == null)
      return;
    for (int i = 0; i < Display2.levelTable.length; i++)
      if (Display2.carTypes[i] == 0 && Display2.budget >= Display2.levelTable[i][1])
        Display2.carTypes[i] = 1;
    for (int i = 0; i < Display2.carUnlockTable.length; i++)
      if (Display2.buffer[i] == 0 && Display2.budget >= Display2.carUnlockTable[i][1] * 1000)
        Display2.buffer[i] = 1;
    for (int i = 0; i < Display2.itemTableB.length; i++)
      if (Display2.flagsC[i] == 0 && Display2.budget >= Display2.itemTableB[i][1] * 1000)
        Display2.flagsC[i] = 1;
  }

  private static void drawPanel(int n, int n2, int n3, int n4, int n5, int n6) {
    drawFramedPanel(n, n2, n3, n4, n5, 4, 3, n6);
  }

  private static void drawFramedPanel(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {

    Display2.screenGraphics.setClip(n, n2, n3, n4);
    Display2.cellIndex = MathUtil.wrapAngle(MathUtil.rotate(Display2.cellIndex, 11));
    setPerspective(n6, n7);
    renderCarView(n, n2, n3, n4, n5, -275, Display2.cellIndex, 0, true);
    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth2, Display2.screenHeight);
  }

  private static void setPerspective(int n, int n2) {
    // The cast to float comes before dividing, so 4/3 stays 1.333 instead of 1. Both clip planes
    // scale with Config.globalScale.
    Display2.camera.setPerspective(60.0f, (float) n / n2, 10.0f / Config.globalScale, 5000.0f / Config.globalScale);
    Display2.cameraDistance = 10;
    Display2.soundResume = n;
    Display2.soundMute = n2;
    // The shift binds looser than the multiplications, so this is (sin * cameraDistance * 2) << 7,
    // later divided by cos of the same angle.
    Display2.soundPause = MathUtil.sin(341) * Display2.cameraDistance * 2 << 7;
    Display2.soundPause /= MathUtil.cos(341);
    // The division is done in float so the width/height ratio is not truncated. For 4 and 3,
    // soundPlay is 4/3 of soundPause.
    Display2.soundPlay = (int) ((float) (Display2.soundPause * Display2.soundResume) / Display2.soundMute);
  }

  private static void renderCarView(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, boolean b) {

    Display2.screenGraphics.setClip(n, n2, n3, n4);
    int n9 = 0 + n8;
    // The shift binds looser than the subtraction, so the whole fixed-point sum is shifted right
    // by 12. For negative sums the arithmetic shift rounds down.
    int n10 = -500 - MathUtil.cos(n6) * n5 >> 12;
    int n11 = 0 - MathUtil.sin(n6) * n5 >> 12;
    drawBackdrop(Display2.screenGraphics, n, n2, n3, n4, 0);
    setCameraTransform(1024, -275, 0, n9, n10, n11);
    // The preview overwrites the player's position, angle, speed and roll. Anything reading the
    // player afterwards sees this pose.
    Display2.player.posX = 0;
    Display2.player.posY = 0;
    Display2.player.posZ = -5;
    Display2.player.displayAngle = n7;
    Display2.player.speed = 0;
    Display2.player.rollAngle = 0;
    if (b) {
      Display2.player.renderRacer(Display2.graphics3D);
      if (Display2.carTypes[Display2.bobY] != 0)
        Marker.renderShape(Display2.graphics3D, Display2.player.posX, Display2.player.posY, Display2.player.posZ, Display2.player.displayAngle, Display2.player.screenWidth, Display2.player.screenHeight);
    }
    endScene();
    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth2, Display2.screenHeight);
  }

  private static void selectPaint(int paint) {
    allocFileBuffer();
    // Textures load only while null. changeCar releases and nulls both of them, so the next call
    // reloads them for the new car.
    if (Display2.bodyTexture == null) {
      int n = RacerCar.SEGMENT_TABLE[Display2.levelTable[Display2.bobY][0]][0];
      short s = SpriteInstance.spriteTable[n][0];
      Display2.bodyTexture = new Sprite2();
      loadFileBuffer("/res/" + TextureHolder.names[s] + ".tex");
      Display2.bodyTexture.load(Display2.dataBuffer2, 0);
      Display2.player.model.renderable.texture = Display2.bodyTexture;
      closeResource();
    }
    if (Display2.backSprite == null) {
      int n2 = RacerCar.SEGMENT_TABLE[Display2.levelTable[Display2.bobY][0]][1];
      short s2 = SpriteInstance.spriteTable[n2][0];
      Display2.backSprite = new Sprite2();
      loadFileBuffer("/res/" + TextureHolder.names[s2] + ".tex");
      Display2.backSprite.load(Display2.dataBuffer2, 0);
      Display2.player.wheelModel.renderable.texture = Display2.backSprite;
      closeResource();
    }
    Display2.blockStates[Display2.bobY] = (byte) paint;
    Display2.bobX = paint;
    Display2.player.model.renderable.setFrame(paint);
    Display2.player.model.renderable.refresh();
    Display2.player.wheelModel.renderable.setFrame((paint != carTable[Display2.bobY].length) ? 0 : 1);
    Display2.player.wheelModel.renderable.refresh();
    freeFileBuffer();
    collectGarbage(false);
  }

  private static void changeCar(int delta, int paint) {
    // The current meshes are disposed before the new car's meshes are loaded into the same fields.
    if (Display2.player.model != null) {
      Display2.player.model.dispose();
      Display2.player.model = null;
    }
    if (Display2.player.wheelModel != null) {
      Display2.player.wheelModel.dispose();
      Display2.player.wheelModel = null;
    }
    // Any negative result goes to the last row and any result past the end goes to 0. A delta of
    // ±1 steps around the table, but larger deltas do not wrap by remainder.
    Display2.bobY += delta;
    if (Display2.bobY < 0)
      Display2.bobY = Display2.levelTable.length - 1;
    if (Display2.bobY >= Display2.levelTable.length)
      Display2.bobY = 0;
    Display2.carIndex = Display2.levelTable[Display2.bobY][0];
    if (Display2.bodyTexture != null) {
      Display2.bodyTexture.release();
      Display2.bodyTexture = null;
    }
    if (Display2.backSprite != null) {
      Display2.backSprite.release();
      Display2.backSprite = null;
    }
    Display2.player.modelIndex = Display2.carIndex;
    String spriteName = SpriteInstance.getSpriteName(RacerCar.SEGMENT_TABLE[Display2.carIndex][0]);
    openResource(spriteName, true);
    Display2.player.initModels();
    closeResource();
    openResource("/meshprop", true);
    Display2.player.loadSprites();
    closeResource();
    // Passing -1 skips paint selection, so both textures stay null until selectPaint runs.
    if (paint != -1) {
      Display2.bobX = paint;
      Display2.blockStates[Display2.bobY] = (byte) (paint - 1);
      selectPaint(paint);
    }
    // Columns 7 and 8 of carStats are later passed to Marker.renderShape for the preview.
    Display2.player.screenWidth = Display2.carStats[Display2.bobY][7];
    Display2.player.screenHeight = Display2.carStats[Display2.bobY][8];
  }

  private static void loadRivalCars() {
    if (Display2.aiCars == null)
      return;
    for (int i = 0; i < 2; i++) {
      if (Display2.carTextures[i] != null) {
        Display2.carTextures[i].release();
        Display2.carTextures[i] = null;
      }
      if (Display2.aiCars[i].model != null) {
        Display2.aiCars[i].model.dispose();
        Display2.aiCars[i].model = null;
      }
      if (Display2.aiCars[i].wheelModel != null) {
        Display2.aiCars[i].wheelModel.dispose();
        Display2.aiCars[i].wheelModel = null;
      }
    }
    for (int i = 0; i < 2; i++) {
      // Every rival is built from carIndex, the player's current car, and rivals 2 to 4 get the
      // player's parts.
      Display2.aiCars[i].modelIndex = Display2.carIndex;
      String spriteName = SpriteInstance.getSpriteName(RacerCar.SEGMENT_TABLE[Display2.carIndex][0]);
      openResource(spriteName, true);
      Display2.aiCars[i].initRivalModels(i);
      closeResource();
      openResource("/meshprop", true);
      Display2.aiCars[i].loadSprites();
      closeResource();
    }
    // the remaining rivals share the meshes of the first two
    for (int i = 2; i < 5; i++) {
      // With i & 1, rivals 2 and 4 take the meshes of rival 0 and rival 3 takes those of rival 1.
      // These are shared objects, so disposing them for 0 or 1 also affects the rival that shares
      // them.
      Display2.aiCars[i].model = Display2.aiCars[i & 1].model;
      Display2.aiCars[i].detailModel = Display2.aiCars[i & 1].detailModel;
      Display2.aiCars[i].wheelModel = Display2.aiCars[i & 1].wheelModel;
    }
    allocFileBuffer();
    for (int i = 0; i < 2; i++) {
      if (Display2.carTextures[i] == null) {
        int n = RacerCar.SEGMENT_TABLE[Display2.levelTable[Display2.bobY][0]][0];
        short s = SpriteInstance.spriteTable[n][0];
        Display2.carTextures[i] = new Sprite2();
        loadFileBuffer("/res/" + TextureHolder.names[s] + ".tex");
        Display2.carTextures[i].load(Display2.dataBuffer2, 0);
        closeResource();
      }
      // Only rivals 0 and 1 get a texture. Rivals 2 to 4 hold the same model objects, so they show
      // the same textures.
      Display2.aiCars[i].model.renderable.texture = Display2.carTextures[i];
      Display2.aiCars[i].model.renderable.refresh();
    }
    for (int i = 2; i < 5; i++)
      Display2.aiCars[i].applyParts(Display2.carParts[Display2.bobY]);
    freeFileBuffer();
  }

  static int findLevelIndex(int car) {
    for (int i = 0; i < Display2.levelTable.length; i++)
      if (Display2.levelTable[i][0] == car)
        return i;
    // This returns the first matching row, or -1 when the car has no row.
    return -1;
  }

  private static void startTimer() {
    Display2.timerStart = System.currentTimeMillis();
    Display2.pausedTotal = 0L;
    // A pauseStart of -1 means not paused. The checks below treat a timerStart of -1 as no timer
    // running.
    Display2.pauseStart = -1L;
  }

  private static boolean isTimerRunning() {
    if (Display2.timerStart != -1L)
      return true;
    return false;
  }

  private static void pauseTimer() {
    if (Display2.timerStart == -1L)
      return;
    // Only the first pause records a start. Repeated pauses keep the earlier time, so the paused
    // span is not shortened.
    if (Display2.pauseStart == -1L)
      Display2.pauseStart = System.currentTimeMillis();
  }

  private static void resumeTimer() {
    if (Display2.timerStart == -1L)
      return;
    if (Display2.pauseStart != -1L) {
      // The finished pause span moves into pausedTotal and the marker resets. Resuming while not
      // paused changes nothing.
      Display2.pausedTotal += System.currentTimeMillis() - Display2.pauseStart;
      Display2.pauseStart = -1L;
    }
  }

  // time run so far, without the paused spans
  private static long elapsedTime() {
    if (Display2.timerStart == -1L)
      return 0L;
    if (Display2.pauseStart == -1L)
      return System.currentTimeMillis() - Display2.timerStart - Display2.pausedTotal;
    // While paused, the open span is not yet in pausedTotal, so measuring to pauseStart freezes
    // the result at the moment of pausing.
    return Display2.pauseStart - Display2.timerStart - Display2.pausedTotal;
  }

  // seconds left of the 90 second limit
  private static int secondsLeft() {
    // Integer division truncates. At 30,200 ms elapsed this gives 59, and at 89,500 ms it gives 0.
    // The clamp keeps the value from going negative after 91,000 ms.
    int seconds = (int) ((90000L - elapsedTime()) / 1000L);
    if (seconds < 0)
      seconds = 0;
    return seconds;
  }

  private static boolean isTimeUp() {
    if (Display2.timerStart == -1L)
      return false;
    // The comparison is strict, so exactly 90,000 ms is not yet over, even though secondsLeft
    // already shows 0 from just past 89,000 ms.
    if (elapsedTime() > 90000L)
      return true;
    return false;
  }

  // entries lie end to end in glyphData; each offset marks the end of an entry plus one separator byte
  private static String tableString(int index) {
    // Offsets are read as unsigned 16-bit values, and index must be at least 1 because the entry
    // before it marks the start. Example: offsets 10 and 16 give the 5 bytes starting at 10, so
    // the separator byte at 15 is left out.
    return new String(Display2.glyphData, Display2.glyphWidths[index - 1] & 0xffff, (Display2.glyphWidths[index] & 0xffff) - (Display2.glyphWidths[index - 1] & 0xffff) - 1);
  }

  private static void drawTimerBox(Graphics graphics, int y) {
    try {
      // A failure here, such as an out-of-range table entry, is printed and the box is not drawn.
      drawTimerPanel(graphics, 30, y, 180, 20, tableString(372) + " ");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void drawCaption(int y, String text) {
    Display2.font.setStyle(0);
    Display2.font.drawText(Display2.screenGraphics, text.toUpperCase(), 120, y + Display2.captionOffset + 10, 3);
  }

  private static void drawTimerPanel(Graphics graphics, int x, int y, int width, int height, String text) {
    drawTimerFrame(graphics, x, y, width, height, Display2.timerTextColor, Display2.timerFillColor, Display2.timerBorderColor, text);
  }

  private static void drawTimerFrame(Graphics graphics, int x, int y, int width, int height, int textColor, int fillColor, int borderColor, String text) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    // drawRect covers width + 1 pixels, so subtracting one keeps the outline on the filled area.
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(textColor);
    // The seconds left are appended to the label on every draw.
    drawCaption(y, text + secondsLeft());
  }

  private static void drawSoftKeyPanel(Graphics graphics, int x, int y, int width, int height, int topMargin, int bottomMargin, int fillColor, int borderColor) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, width - 1, height - 1);
    try {
      // The anchors 17, 36 and 40 equal Graphics TOP|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT.
      drawLabel(tableString(373), x + width / 2, y + topMargin, 17, 0);
      drawLabel(tableString(374), x + width / 2, y + height - bottomMargin, 17, 2);
      drawLabel(tableString(371), x + 2, y + height - 2, 36, 0);
      drawLabel(tableString(375), x + width - 2, y + height - 2, 40, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void drawLabel(String text, int x, int y, int anchor, int style) {
    Display2.font.setStyle(style);
    Display2.font.drawText(Display2.screenGraphics, text.toUpperCase(), x, y, anchor);
  }
}
