package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;

public final class Display2 extends Canvas implements Runnable, GameInterface {
  static final int[] soundLengths = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
  /**
   * Every sound array is indexed by the same id 0..9, matching the ten entries of soundLengths.
   */
  static Player[] soundPlayers = new Player[10];
  static byte[][] soundData = new byte[10][];
  static int[] soundStates = new int[10];
  static long[] soundTimes = new long[10];
  static boolean audioEnabled;
  static int mode;
  static String statusText;
  static final int[] stageValues;
  static int[] segmentStringIds;
  static byte[][] cellKinds;
  static short[][] levelLayoutA;
  static short[][] levelLayoutB;
  static int[][] mapRows;
  static int hudMode;
  static final int[][] keyTable;
  static final int[] valueTable;
  static final int[] scoreTable;
  static int hintIndex;
  static int frameDelta;
  static int boostGauge;
  static int boostGaugeMax;
  static int menuContext;
  static int phase;
  static int bonusCount;
  static int bonusCount2;
  static int comboCount2;
  static int currentValue;
  static int hudY;
  static Graphics screenGraphics;
  static Graphics3D graphics3D;
  static RacerCar player;
  static RacerCar[] aiCars;
  static RacerCar[] bulletSprites;
  static RacerCar boss;
  static int viewMode;
  static int viewOffset;
  static int camSideSlip;
  static int bonusScore;
  static int camX;
  static int animPhase;
  static int bonusTime;
  static int shakeAmount;
  static int lapTimer;
  static int bumpMeter;
  static int crashMeter;
  static int rollAngle;
  static int swayAngle;
  static int scale;
  static long currentTime;
  static long lastNoticeTime;
  static long elapsedTime;
  static long resumeTime;
  static Sprite2 font;
  static Sprite2 smallFont;
  static int softKeyLeft;
  static int softKeyRight;
  static int resultScroll;
  static int scrollOffset;
  static int highlightHeight;
  static int stepCounter;
  static boolean stageMenuOpened;
  static int lineHeight;
  static int screenWidth2;
  static int screenHeight;
  static boolean dirty2;
  static boolean aimEnabled;
  static Sprite2 backdrop;
  static int viewTop;
  static int viewHeight;
  static int offsetY;
  static byte[] messageBytes;
  static byte messageLines;
  static int maxPlayers;
  static int combo;
  static int bonus;
  static int screenOffsetY;
  static int cursorX;
  static int deaths;
  static int hits;
  static int currentPiece;
  static RacerCar activeCar;
  static int cameraDistance;
  static long cameraTime;
  static int frameCounter;
  static Image background2;
  static final int[] highlightColors;
  static int focusSlot;
  static int particleCount;
  static int hudValue;
  static int stageCursor;
  static byte musicTrack;
  static int stageScroll;
  static int raceMusic;
  static int inputBits;
  private static int keysUp;
  static int replayIndex;
  static Sprite2 hudSprite;
  static int activeBank;
  static int activeStage;
  static byte buttonState;
  static short[][] collisionMap;
  static int startStep;
  static int flybyStep;
  static int focusIndex;
  static long replayTime;
  static int effectTimer;
  static int resetCount;
  static boolean countdownFinished;
  static boolean groundVisible;
  static final int MENU_TOP;
  static final int MENU_LEFT;
  static final int MENU_WIDTH;
  static final int MENU_HEIGHT;
  static final int ITEM_HEIGHT;
  static final int ITEM_GAP;
  static final int TITLE_Y;
  static final int FOOTER_Y;
  static final int ICON_SIZE;
  static final int ARROW_SIZE;
  static final int SCROLL_STEP;
  public static int projNear;
  public static int projFar;
  public static int projFocal;
  public static int camRightX;
  public static int camRightY;
  public static int camRightZ;
  public static int camForwardX;
  public static int camForwardY;
  public static int camForwardZ;
  public static int camUpX;
  public static int camUpY;
  public static int camUpZ;
  public static int projCenterX;
  public static int projCenterY;
  public static int projWidth;
  public static int projHeight;
  static byte selectedColumn;
  static byte selectedRow;
  static int dialogCounter;

  private static void updateCameraDistance() {
    // Time accumulates even when no car is followed, so the 3000 window can already be over when a
    // car is assigned.
    cameraTime += (long) frameDelta;
    if (activeCar == null) {
      return;
    }
    if (cameraTime < 3000L) {
      // For the first 3000 of cameraTime the camera aims at 5/4 of the base distance, so a base of
      // 800 gives 1000. After that it returns toward the base.
      cameraDistance = GameCanvas.approach(cameraDistance, 5 * RacerCar.baseCameraDistance >> 2, 10);
      return;
    }
    cameraDistance = GameCanvas.approach(cameraDistance, RacerCar.baseCameraDistance, 10);
  }

  private static void updateGame() {
    Track.flashLevel = GameCanvas.fixedMul(Track.flashLevel, 128);
    updateCameraDistance();
    frameCounter++;
    // The track animator advances on every fourth frame only.
    if (frameCounter % 4 == 0) {
      Track.animator.step();
    }
    // Phases 3 and 4 leave the switch with a plain break and reach the replay exit check.
    phaseUpdate: {
      switch (phase) {
        case 0:
          elapsedTime += (long) frameDelta;
          updateRace();
          player.steer();
          player.move();
          player.collide();
          player.animate();
          boss.move();
          boss.collide();
          boss.animate();
          // Bullet sprites always use ten fixed slots, so bulletSprites must hold at least ten
          // entries.
          for (int i = 0; i < 10; i++) {
            bulletSprites[i].move();
            bulletSprites[i].collide();
            bulletSprites[i].animate();
          }
          updateOpponents();
          // This only refreshes the timestamp, at most once per 1000 after the third lap.
          if (!player.finished && player.lap >= 3 && currentTime - lastNoticeTime > 1000L) {
            lastNoticeTime = currentTime;
          }
          if (shouldShowGoalMessage()) {
            if (cellKinds[activeBank][currentPiece] == 6) {
              showMessage((byte) 0, 190);
            } else {
              showMessage((byte) 1, 191);
            }
          }
          if (shouldShowSegmentPrompt()) {
            showMessageText((byte) 2,
                new StringBuffer().append(getString(192))
                    .append(getString(segmentStringIds[segmentIndex(player.segmentSlot)])).append("?").toString());
          }
          checkRaceEvents();
          break phaseUpdate;
        case 1:
        case 13:
          updateDialog();
          break phaseUpdate;
        case 2:
          stepCounter++;
          updateStartSequence(stepCounter, false);
          break phaseUpdate;
        case 3:
          if ((inputBits & 0xc020) != 0) {
            skipReplay();
            playEffect(0);
            break;
          }
          updateReplay();
          break;
        case 4:
          break;
        case 5:
          // Start lights and camera keep updating in the frame the countdown ends. The race timers
          // are zeroed before resetRace runs.
          updateStartLights();
          if (countdownFinished) {
            player.frozen = false;
            playMusic(raceMusic, 1);
            setPhase(6);
            if (Config.soundMode == 1) {
              stopSounds();
            }
            lapTimer = 0;
            camSideSlip = 0;
            elapsedTime = 0L;
            resetRace();
          }
          updateStartCamera();
          updateStartEffects();
          break phaseUpdate;
        case 6:
          elapsedTime += (long) frameDelta;
          resumeTime += (long) frameDelta;
          updateRace();
          for (int i = 0; i < 10; i++) {
            bulletSprites[i].move();
            bulletSprites[i].collide();
          }
          updateOpponents();
          for (int i = 0; i < maxPlayers; i++) {
            aiCars[i].move();
            aiCars[i].collide();
          }
          boss.move();
          boss.collide();
          boss.animate();
          player.steer();
          player.move();
          player.collide();
          player.animate();
          updateStartLights();
          // Returning here skips the flyby, camera follow, boost gauge and pause checks for the
          // frame in which the race ends.
          if ((inputBits & 0x40000) != 0) {
            player.lanePriority = 0;
            // currentValue is set to the goal count before the reward check. For kind 3 that
            // leaves no shortfall, so combo comes out as the full levelLayoutA value.
            currentValue = Track.goalCounts[currentPiece];
            // This is called for its side effects: it sets combo and may store a best time. Its
            // result is ignored.
            isLevelAvailable();
            awardCash(combo + 15000, true);
            setPhase(7);
            return;
          }
          break phaseUpdate;
        case 7:
          if (elapsedTime == 0L) {
            resultScroll = 0;
          }
          elapsedTime += (long) frameDelta;
          player.setDirection(-1);
          player.decelerate(8);
          player.move();
          player.collide();
          player.animate();
          // Confirm is ignored until 2000 of elapsedTime have passed in the result phase.
          if ((inputBits & 0xc020) != 0 && elapsedTime > 2000L) {
            gotoScreen(28);
            return;
          }
          break phaseUpdate;
        case 8:
          stepCounter++;
          updateResultSequence(stepCounter, false);
          break phaseUpdate;
        case 9:
          updateStageMenu();
          break phaseUpdate;
        case 10:
          updateUnlockSequence(stepCounter, false);
          // Unlike phases 2, 8 and 14, this phase passes the counter before incrementing it, so
          // the first call sees the unchanged value.
          stepCounter++;
          break phaseUpdate;
        case 11:
          updateMenuList();
          break phaseUpdate;
        case 12:
          updateCarSelect();
          break phaseUpdate;
        case 14:
          stepCounter++;
          updateGaugeSequence(stepCounter, false);
          break phaseUpdate;
        case 15:
          updateCarSelect2();
          break phaseUpdate;
        case 16:
          updateCustomize();
          break phaseUpdate;
        case 17:
          updateOptions();
          break phaseUpdate;
        case 18:
          if ((inputBits & 0xc020) != 0) {
            setPhase(8);
            selectedRow = -1;
            selectedColumn = -1;
            playEffect(0);
            if (activeBank == 0) {
              int[] pages = {-1, 0, 108, 109, 110};
              showTextPages(screenHeight >> 2, screenHeight >> 1, pages, 8, pages.length - 2);
            }
          }
          break phaseUpdate;
        case 19:
          updateInfoScreen();
          break phaseUpdate;
        case 20:
          updateSummaryScreen();
          break phaseUpdate;
        case 21:
          updateAltDialog();
          break phaseUpdate;
        default:
          break phaseUpdate;
      }
      if (replayTime >= 1000L && (inputBits & 0xc020) != 0) {
        exitReplay();
        playEffect(0);
      }
    }
    if (groundVisible && countdownFinished) {
      updateFlyby();
    }
    followCar(activeCar);
    // The gauge climbs by 4 per boosted frame and falls by 1 otherwise, clamped to
    // 0..boostGaugeMax. Ten boosted frames from 0 give 40, and undoing that takes 40 plain frames.
    if (player.boostTime > 0) {
      boostGauge += 4;
    } else {
      boostGauge--;
    }
    if (boostGauge < 0) {
      boostGauge = 0;
    }
    if (boostGauge > boostGaugeMax) {
      boostGauge = boostGaugeMax;
    }
    // Pause applies only in phases 0, 5 and 6. The return stops the stage-menu check below from
    // also running in this frame.
    if ((inputBits & 0x8000) != 0 && (phase == 0 || phase == 5 || phase == 6) && phase != 7) {
      stopSounds();
      enterMenu(23, 0);
      playEffect(1);
      keysUp |= keyToAction(6);
      return;
    }
    // This requires 0x8000 to be clear, so pause wins when both bits are set.
    if ((phase == 0 || phase == 6 || phase == 5) && (inputBits & 0x10000) != 0 && (inputBits & 0x8000) == 0) {
      suspendRace();
      stopSounds();
      setPhase(9);
      activeStage = activeBank;
      // The piece index is saved into buttonState for the stage menu. drawInfoPanel later reads
      // mapRows through activeStage and buttonState.
      buttonState = (byte) currentPiece;
      openStageMenu(menuContext == 33, 0, true);
      stageMenuOpened = true;
    }
  }

  private static void renderGame() {
    // Menu, selection and sequence phases skip the 3D scene entirely and use the branches below.
    if (phase != 2
        && phase != 8
        && phase != 9
        && phase != 10
        && phase != 14
        && phase != 11
        && phase != 12
        && phase != 15
        && phase != 16
        && phase != 13) {
      // The sign of scale flips on every frame the 3D scene is drawn.
      scale *= -1;
      // Speed is capped at 200 before the quarter is added, so the angle runs from 60 up to 110.
      // At 120 km/h it is 90.
      updateViewAngle(60 + ((player.speedKmh < 200 ? player.speedKmh : 200) >> 2));
      setCameraTransform(bonusScore, GameCanvas.fixedMul(GameCanvas.toFixed(camSideSlip), GameCanvas.toFixed(bumpMeter)), 0,
          camX, animPhase, bonusTime + crashMeter);
      updateCamera(camSideSlip);

      // The background is drawn exactly once per frame: before the segments are built when
      // networking is off, and after prepareRender when it is on.
      if (!Config.networkEnabled) {
        Track.renderBackground(screenGraphics, graphics3D, bonusScore, bonusTime, false);
      }

      Track.setFocus(activeCar.segmentOffset, activeCar.segmentSlot, activeCar.laneOffset);

      // During replay, the focus is forced back to the player's slot, with particleCount as the
      // lane value.
      if (phase == 3) {
        Track.setFocus(-1, player.segmentSlot, particleCount);
      }

      Track.buildVisibleSegments();
      Track.collectObjects();
      Track.updateNeighbours();

      prepareRender(Track.renderList);
      if (Config.networkEnabled) {
        Track.renderBackground(screenGraphics, graphics3D, bonusScore, bonusTime, true);
      }
      Track.renderTrack(graphics3D);
      player.renderTrail(graphics3D);

      for (int i = 0; i < 10; i++) {
        // With vsync the squared range is 8000*8000 = 64,000,000, otherwise 5000*5000 =
        // 25,000,000. Both fit in an int before the cast to long.
        if (Track.isInRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
            bulletSprites[i].posX, bulletSprites[i].posY)) {
          bulletSprites[i].renderRacer(graphics3D);
        }
      }

      for (int i = 0; i < maxPlayers; i++) {
        if (Track.isInRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
            aiCars[i].posX, aiCars[i].posY)) {
          aiCars[i].renderRacer(graphics3D);
        }
      }

      if (Track.isInRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
          boss.posX, boss.posY)) {
        boss.renderRacer(graphics3D);
      }

      // The player car is always drawn, with no range test.
      player.renderRacer(graphics3D);
      boss.renderSprites(graphics3D);

      if (Config.musicEnabled && !Config.soundEnabled && (phase == 5 || (groundVisible && phase == 6))) {
        renderCars(graphics3D);
      }

      renderEffects();

      if (Config.musicEnabled && Config.soundEnabled && (phase == 5 || (groundVisible && phase == 6))) {
        drawFocusCar();
      }

      if (Config.fullscreen) {
        for (int i = 0; i < 2; i++) {
          player.billboardWheels[i].draw(null);
        }
      }

      if (phase == 6 && currentPiece != -1 && elapsedTime > 500D) {
        for (int i = 0; i < maxPlayers; i++) {
          if (Track.isInRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
              aiCars[i].posX, aiCars[i].posY)) {
            GameCanvas.project(
                projFocal,
                projCenterX, projCenterY, projWidth, projHeight,
                camRightX, camRightY, camRightZ,
                camUpX, camUpY, camUpZ, camForwardX, camForwardY, camForwardZ,
                camX, animPhase, bonusTime,
                aiCars[i].posX,
                aiCars[i].posY,
                aiCars[i].posZ + 400);

            if (cellKinds[activeBank][currentPiece] == 3
                || hudMode == 1
                || hudMode == 4) {
              // The screen position is the view center plus the projected offsets, and Y is
              // subtracted because screen Y grows downward.
              drawHealthBar(aiCars[i], (screenWidth2 >> 1) + GameCanvas.backgroundImage,
                  viewTop + (viewHeight >> 1) - GameCanvas.projectedY);
            } else if (aiCars[i].lanePriority < 3) {
              // Frames 31..33 mark lane priorities 0..2. Higher priorities get no marker.
              hudSprite.paintFrame(
                  screenGraphics,
                  31 + aiCars[i].lanePriority,
                  (screenWidth2 >> 1) + GameCanvas.backgroundImage,
                  viewTop + (viewHeight >> 1) - GameCanvas.projectedY,
                  0);
            }
          }
        }
      }

      if (boss.alive
          && phase != 3
          && phase != 20
          && Track.isInRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
              boss.posX, boss.posY)) {
        GameCanvas.project(
            projFocal,
            projCenterX, projCenterY, projWidth, projHeight,
            camRightX, camRightY, camRightZ,
            camUpX, camUpY, camUpZ, camForwardX, camForwardY, camForwardZ,
            camX, animPhase, bonusTime,
            boss.posX,
            boss.posY,
            boss.posZ + 250);

        drawHealthBar(boss, (screenWidth2 >> 1) + GameCanvas.backgroundImage,
            viewTop + (viewHeight >> 1) - GameCanvas.projectedY);
      }

      if (phase == 7) {
        drawInfoPanel();
      }

      if (phase == 17) {
        if (musicTrack == 0) {
          drawMusicMenu();
        } else if (musicTrack == 1) {
          drawSoundMenu();
        }
      }

      if (phase == 18) {
        drawBottomBar();
      }

      // When dirty2 is set, no dialog or frame is drawn this pass.
      if (!dirty2) {
        if (phase == 1) {
          showMainDialog();
        } else if (phase == 21) {
          drawAltDialog();
        } else {
          drawFrame();
        }
      }

      if (phase == 6) {
        drawRaceHud(screenGraphics, screenHeight >> 2);
      }
    }
    else if (phase == 9) {
      drawStage();
    }
    else if (phase == 13) {
      // bonusCount 12 keeps the car select screen behind the dialog, and any other value keeps the
      // customize screen. dialogCounter against comboCount2 chooses which dialog appears on top.
      if (bonusCount == 12) {
        drawCarSelect();
        if (dialogCounter > comboCount2) {
          showResultDialog();
        }
        else {
          showMainDialog();
        }
      }
      else {
        drawCustomize();
        if (dialogCounter > comboCount2) {
          showResultDialog();
        }
        else {
          showMainDialog();
        }
      }
    }
    else if (phase == 11) {
      drawMenuList();
    }
    else if (phase == 12) {
      drawCarSelect();
    }
    else if (phase == 15) {
      drawCarSelect2();
    }
    else if (phase == 16) {
      drawCustomize();
    }
    else if (phase == 14) {
      drawGaugeView(5);
    }
    else {
      drawGaugeView(6);
    }
    // This runs after every branch, including the non-3D ones.
    keysUp |= keyToAction(6);
  }

  private static void drawHealthBar(RacerCar car, int centerX, int centerY) {
    int width = 20;
    // The bar is 20 pixels at health 100, so health 50 gives 10. A negative width fills nothing.
    int barWidth = car.health * 20 / 100;
    // The color index is health*100/3400, floored at 0: health 100 gives 2, 68 gives 2, 34 gives 1
    // and 33 gives 0. Health must stay low enough for the index to exist in highlightColors.
    int colorIndex = 0 > car.health * 100 / 3400 ? 0 : car.health * 100 / 3400;
    int barX = centerX - (width >> 1);
    int barY = centerY - 3;

    screenGraphics.setColor(0);
    screenGraphics.fillRect(barX, barY, width, 6);

    screenGraphics.setColor(highlightColors[colorIndex]);
    screenGraphics.fillRect(barX, barY, barWidth, 6);

    screenGraphics.setColor(0xFFFFFF);
    // drawRect covers width+1 by 7 pixels, so the outline encloses the fill.
    screenGraphics.drawRect(barX, barY, width, 6);
  }

  private static void drawOverlay(int x, int y, int width, int height) {
    drawOverlay(x, y, width, height, 0x403C47, 0xFFFFFF);
  }

  private static void drawOverlay(int x, int y, int width, int height, int color, int color2) {
    // The translucent strip image is rebuilt only when the fill color changes.
    if (background2 == null || focusSlot != color) {
      background2 = null;
      focusSlot = color;

      int[] pixels = new int[screenWidth2 * 10];
      for (int i = 0; i < pixels.length; i++) {
        // An alpha of 0xC4 (196 of 255) keeps the scene partly visible through the strip.
        pixels[i] = 0xC4000000 | (color & 0xFFFFFF);
      }

      background2 = Image.createRGBImage(pixels, screenWidth2, 10, true);
    }

    screenGraphics.setClip(x, y, width, height);

    // One extra strip covers any remainder, and the clip trims it. A height of 45 draws 5 strips,
    // or 50 pixels, cut to 45.
    int rows = (height / 10) + 1;
    for (int i = 0; i < rows; i++) {
      screenGraphics.drawImage(background2, 0, y + (i * 10), Graphics.LEFT | Graphics.TOP);
    }

    screenGraphics.setColor(color2);
    screenGraphics.drawLine(0, y, screenWidth2, y);
    screenGraphics.drawLine(0, y + height - 1, screenWidth2, y + height - 1);

    // The clip is restored to the full screen so later drawing isn't cut off.
    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
  }

  private static void showMainDialog() {
    font.setStyle(0);
    lineHeight = font.getLineHeight();
    highlightHeight = lineHeight + (lineHeight >> 1);

    // The box holds messageLines plus two rows, plus two more line heights. At line height 12,
    // spacing 2 and 3 lines that is 5*14 + 24 = 94 pixels, centered vertically.
    int h =
        ((messageLines + 2) * (font.getLineHeight() + font.lineSpacing))
            + (font.getLineHeight() << 1);
    int x = 0;
    int y = (screenHeight >> 1) - (h >> 1);
    int w = screenWidth2;

    drawOverlay(x, y, w, h);
    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

    y += font.getLineHeight() >> 1;
    font.drawBytes(screenGraphics, messageBytes, (x + w) >> 1, y, 1);
    y += font.getLineHeight() + (messageLines * (font.getLineHeight() + font.lineSpacing));

    // offsetY 0 or 1 selects which of the two options uses style 2.
    if (offsetY == 0) {
      font.setStyle(2);
    } else {
      font.setStyle(0);
    }
    font.drawStringId(screenGraphics, 0, (x + w) >> 1, y, 3);

    y += font.getLineHeight() << 1;
    if (offsetY == 1) {
      font.setStyle(2);
    } else {
      font.setStyle(0);
    }
    font.drawStringId(screenGraphics, 1, (x + w) >> 1, y, 3);

    // When offsetY is 0, y steps back two line heights to the first option, so the gradients frame
    // the selected row.
    y -= ((1 - offsetY) * (font.getLineHeight() << 1));
    fillGradient(screenGraphics,
        x,
        x + w,
        y - (highlightHeight >> 1) + 1,
        (int) 0x00FF0000,
        (int) 0x00FFFFFF);

    fillGradient(screenGraphics,
        x,
        x + w,
        y + (highlightHeight >> 1) + 1,
        (int) 0x00FF0000,
        (int) 0x00FFFFFF);

    softKeyLeft = 267;
    softKeyRight = -1;
    drawSoftKeys();
  }

  private static void showResultDialog() {
    // This uses lineHeight as last set by showMainDialog. The box is four line heights tall and
    // centered on the screen.
    int y = (screenHeight >> 1) + (-2 * lineHeight);
    int h = 4 * lineHeight;

    drawOverlay(0, y, screenWidth2, h);
    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

    font.setStyle(0);
    font.drawStringId(screenGraphics, 185,
        (screenWidth2) >> 1,
        screenHeight >> 1,
        3);

    softKeyLeft = 261;
    softKeyRight = -1;
    drawSoftKeys();
  }

  static boolean isLevelAvailable() {
    boolean visible = false;

    // Negative bank or piece values mean there is nothing to check. They return before any table
    // is indexed.
    if (activeBank < 0 || currentPiece < 0) {
      return false;
    }

    switch (cellKinds[activeBank][currentPiece]) {
      case 0:
      case 2:
      case 4:
        if (player.lanePriority < 3) {
          visible = true;
          // The reward drops by levelLayoutB per priority step. With A=1000 and B=200, priority 2
          // gives 600.
          combo =
              levelLayoutA[activeBank][currentPiece]
                  - (player.lanePriority
                  * levelLayoutB[activeBank][currentPiece]);
        } else {
          visible = false;
        }
        break;

      case 1:
        // The limit is scaled by 10000 into resumeTime units. A limit of 9 allows up to 90,000.
        if ((Track.timeLimits[currentPiece] * 10000 - resumeTime) >= 0L) {
          visible = true;
          combo = levelLayoutA[activeBank][currentPiece];
        } else {
          visible = false;
        }
        break;

      case 3:
        // This passes only within 2 of the goal, losing levelLayoutB per missing unit. With goal
        // 10 and value 8 the reward is A - 2*B.
        if (currentValue >= (Track.goalCounts[currentPiece] - 2)) {
          combo =
              levelLayoutA[activeBank][currentPiece]
                  - ((Track.goalCounts[currentPiece] - currentValue)
                  * levelLayoutB[activeBank][currentPiece]);
          visible = true;
        } else {
          visible = false;
        }
        break;

      case 5:
        switch (hudMode) {
          case 0:
            if (hudY >= Track.goalCounts[currentPiece]) {
              combo = levelLayoutA[activeBank][currentPiece];
              visible = true;
            } else {
              visible = false;
            }
            break;
          case 1:
            if (currentValue >= Track.goalCounts[currentPiece]) {
              combo = levelLayoutA[activeBank][currentPiece];
              visible = true;
            } else {
              visible = false;
            }
            break;
          case 2:
            if (player.lanePriority == 0) {
              visible = true;
              combo = levelLayoutA[activeBank][currentPiece];
            } else {
              visible = false;
            }
            break;
          case 3: {
            int alive = 0;
            // The count includes Track.lastPiece itself.
            for (int b = 0; b <= Track.lastPiece; b++) {
              alive += (Track.pieceStates[b] == 1) ? 1 : 0;
            }

            if (alive >= Track.goalCounts[currentPiece]) {
              visible = true;
              combo = levelLayoutA[activeBank][currentPiece];
            } else {
              visible = false;
            }
          }
          break;
          case 4: {
            if (currentValue >= Track.goalCounts[currentPiece]) {
              visible = true;
              combo = levelLayoutA[activeBank][currentPiece];
            } else {
              visible = false;
            }
          }
          break;
        }
        break;

      default:
        visible = false;
        break;
    }

    // Record the best completion time in seconds.
    if (visible && !aimEnabled) {
      if (!canStartRace()) {
        // -1 marks a piece with no stored time. Otherwise the stored seconds are compared in
        // thousandths, and the record is replaced only by a strictly smaller time.
        if (collisionMap[activeBank][currentPiece] == -1
            || ((collisionMap[activeBank][currentPiece] * 1000) > resumeTime)) {

          // The time is truncated to whole seconds, so 83,450 is stored as 83.
          collisionMap[activeBank][currentPiece] = (short) (resumeTime / 1000L);
        }
      }
    }

    return visible;
  }

  private static void drawInfoPanel() {
    int y;

    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
    screenGraphics.setColor(0);

    // This runs every frame of the result phase, so combo is recomputed each time the panel is
    // drawn.
    if (!isLevelAvailable()) {
      backdrop.paintFrame(
          screenGraphics, 0, screenWidth2, backdrop.getFrameHeight(0) >> 1, 1);

      y = backdrop.getFrameHeight(0) >> 1;

      font.drawStringId(screenGraphics, mapRows[activeStage][buttonState], 5, y, 6);

      int h = backdrop.getFrameHeight(0);
      drawOverlay(0, h, screenWidth2, screenHeight - h, 0x403C47, 0xFFFFFF);
      y = h + font.getLineHeight();

      font.drawStringId(screenGraphics, 159, screenWidth2 >> 1, y, 3);
      y = y + (2 * font.getLineHeight());

      byte[] data = null;

      if (currentTrackCell() == 5) {

        data = smallFont.wrap(getString(98 + activeBank).getBytes(), screenWidth2);

      } else {

        if (activeStage == 0 && buttonState == 1) {
          data = smallFont.wrap(getString(50).getBytes(), screenWidth2);
        } else {
          data = smallFont.wrap(getString(160).getBytes(), screenWidth2);
        }
      }

      smallFont.setStyle(0);
      smallFont.drawWrapped(screenGraphics, data, screenWidth2 >> 1, y, 17);
      return;
    }

    backdrop.paintFrame(screenGraphics, 0, screenWidth2, backdrop.getFrameHeight(0) >> 1, 1);

    font.drawStringId(
        screenGraphics,
        162,
        5,
        backdrop.getFrameHeight(0) >> 1,
        6);

    drawOverlay(0,
        (screenHeight >> 2),
        screenWidth2,
        (screenHeight >> 1),
        0x403C47,
        0xFFFFFF);

    y = (screenHeight >> 2) + 10;
    font.setStyle(1);

    if (cellKinds[activeBank][currentPiece] == 3) {

      // The availability check only passes for kind 3 within 2 of the goal, so the id stays within
      // 163..165.
      font.drawStringId(
          screenGraphics,
          163 + (Track.goalCounts[currentPiece] - currentValue),
          10,
          y,
          20);

    } else if ((currentTrackCell() == 5) || (currentTrackCell() == 1)) {

      font.drawStringId(screenGraphics, 166, 10, y, 20);

    } else {

      // For kinds 0, 2 and 4 the availability check already required lanePriority below 3, so the
      // id stays within 163..165.
      font.drawStringId(
          screenGraphics,
          163 + player.lanePriority,
          10,
          y,
          20);
    }

    font.drawString(screenGraphics,
        new StringBuffer().append(combo).append("$").toString(), screenWidth2 - 10, y, 24);

    font.setStyle(0);

    for (int i = 0; i < 5; i++) {
      y += font.getLineHeight() + (font.getLineHeight() >> 1);

      font.drawStringId(
          screenGraphics,
          167 + i,
          10,
          y,
          20);

      switch (i) {
        case 0: {

          font.drawString(screenGraphics,
              new StringBuffer().append(bonus).append("$").toString(), screenWidth2 - 10, y, 24);
        }
        break;
        case 1: {

          font.drawString(
              screenGraphics,
              new StringBuffer().append(screenOffsetY).append("$").toString(),
              screenWidth2 - 10,
              y,
              24);
        }
        break;
        case 2: {

          font.drawString(screenGraphics,
              new StringBuffer().append(cursorX).append("$").toString(), screenWidth2 - 10, y, 24);
        }
        break;

        case 3: {

          font.drawString(
              screenGraphics,
              new StringBuffer().append(hits).append("$").toString(),
              screenWidth2 - 10,
              y,
              24);
        }
        break;

        case 4: {
          // Positive deaths are shown with a leading minus sign.
          String s =
              (deaths > 0) ? "-" : "";

          font.drawString(screenGraphics,
              new StringBuffer().append(s).append(deaths).append("$")
                  .toString(), screenWidth2 - 10, y, 24);
        }
        break;
      }
    }

    font.setStyle(1);

    font.drawString(
        screenGraphics,
        new StringBuffer().append(getString(172)).append(" ").append(bonusCount2).append("$").append(" !").toString(),
        screenWidth2 >> 1,
        screenHeight - (screenHeight >> 2) - 10,
        33);

    font.setStyle(0);
  }

}
