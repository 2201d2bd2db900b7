package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class Display2 extends Canvas implements Runnable, ScreenLayout {
  static final int[] LEVEL_TIMES = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
  static byte[][] soundData = new byte[10][];
  static int[] musicLoops = new int[10];
  static boolean menuActive;
  static int mode;
  static final int[] BUILD_COSTS;
  static int[] itemOffsets;
  static byte[][] cellKinds;
  static int[][] pointYs;
  static int[][] mapRows;
  static int hudMode;
  static boolean[] flags;
  static final int[] colorTable;
  static int frameDelta;
  static int screenId;
  static int gameState;
  static int bonusCount;
  static int pendingStars;
  static int scrollA;
  static int scrollB;
  static Graphics screenGraphics;
  static Graphics3D graphics3D;
  static Background background;
  static RacerCar player;
  /**
   * Race set-up and teardown always touch indices 0 to 4.
   */
  static RacerCar[] aiCars;
  static RacerCar boss;
  static int cameraAngle;
  static int cameraElevation;
  static int cameraDistance;
  static int camSpeed;
  static int crashMeter;
  static int dx;
  static int blinkTimer;
  static int scale;
  static long elapsedTime;
  static long resumeTime;
  static Sprite2 font;
  static Sprite2 smallFont;
  static int drawY;
  static int columnCount;
  static int animFrame;
  static int animSpeed;
  static int knockback;
  static int animPhase;
  static boolean needsClear;
  static int screenWidth2;
  static int screenHeight;
  static boolean bossActive;
  static int inputCooldown;
  static boolean aimEnabled;
  static int lineCount;
  static Sprite2 backdrop;
  static int viewTop;
  static int viewHeight;
  static int maxPlayers;
  static int[] optionValues;
  static int[] optionLimits;
  static int combo;
  static int bonus;
  static int crashes;
  static int deaths;
  static int hits;
  static int nearMisses;
  static int currentPiece;
  static int nextPiece;
  static int lastPiece;
  static TrackTrigger[] particles;
  static boolean gameOver;
  static int introPoint;
  static int introNextPoint;
  static int introX;
  static int introY;
  static int introHeight;
  static int introTargetX;
  static int introTargetY;
  static int introTargetAngle;
  static int introStep;
  static boolean introMoving;
  static int inputBits;
  static int credits;
  static int activeBank;
  static boolean boostReady;
  static final int btnUp;
  public static int cameraHeight;

  private static void drawResults() {
    int y;
    byte[] line1;
    byte[] line2;
    byte[] line3;
    if(needsClear) {
      // Everything below is drawn only while needsClear is set.
      backdrop.draw(screenGraphics, 0, screenWidth2, backdrop.frameHeight(0) >> 1, 1);
      fillFramedRect(0, backdrop.frameHeight(0), screenWidth2, screenHeight - backdrop.frameHeight(0), 4209735, 16777215);
      line1 = smallFont.wrapText(getString(182).getBytes(), screenWidth2 - 10);
      line2 = smallFont.wrapText(getString(183).getBytes(), screenWidth2 - 10);
      // The star count is wrapped in colour codes 1 and 0. It is shown only when pendingStars is
      // positive.
      line3 = smallFont.wrapText((getString(184) + " " + Sprite2.colorCodes[1] + pendingStars + "$" + Sprite2.colorCodes[0]).getBytes(), screenWidth2 - 10);
      font.setColorIndex(0);
      font.drawStringRes(screenGraphics, 181, 2, 4, 4);
      y = backdrop.frameHeight(0);
      // Text starts 40 below the backdrop, with gaps of lineHeight+10 and lineHeight+20. Example:
      // backdrop height 30 puts the first block at 70.
      y += 40;
      smallFont.drawText(screenGraphics, line1, Display2.screenWidth2 >> 1, y, 1);
      y += Sprite2.lineHeight + 10;
      smallFont.drawText(screenGraphics, line2, Display2.screenWidth2 >> 1, y, 1);
      y += Sprite2.lineHeight + 20;
      if(pendingStars > 0) {
        smallFont.drawText(screenGraphics, line3, screenWidth2 >> 1, y, 1);
      }
      font.drawStringRes(screenGraphics, 261, 2, screenHeight - 4, 36);
    }
  }


  private static void updateRaceLoop() {
    player.clearAction(-389);
    if(bossActive && RacerCar.autoAccelerate && player.accelerating) {
      player.clearAction(4);
      if((credits & 0x404) != 0) {
        player.clearAction(4);
      }
    }
    if(player.sliding) {
      player.setFlags(0);
      player.clearAction(4);
    }
    // boostReady is one-shot: it is cleared here.
    if(boostReady) {
      boostReady = false;
      player.addAction(4);
      player.addAction(32);
    }

    if(!player.sliding) {
      if((credits & 1) != 0) {
        // A jump needs action 256 unset, the car upright and grounded, and no piece or a piece
        // whose cell kind is not 2.
        if(!player.hasAction(256) && !player.reversed && !player.airborne && ((Display2.currentPiece == -1) || (Display2.cellKinds[Display2.activeBank][Display2.currentPiece] != 2))) {
          player.addAction(256);
          player.jump();
        }
      }
      else if((credits & 0x2040) != 0) {
        // Reversed driving swaps steering actions 1 and 2.
        player.addAction(player.reversed ? 1 : 2);
      }
      else if((credits & 0x1010) != 0) {
        player.addAction(player.reversed ? 2 : 1);
      }
      // The cell kind is read only when currentPiece is not -1.
      if((Display2.currentPiece == -1) || ((Display2.currentPiece != -1) && (Display2.cellKinds[Display2.activeBank][Display2.currentPiece] != 2))) {
        if((credits & 8) != 0 && !player.sliding) {
          player.addAction((player.reversed ? 1 : 2) | 16);
        }
        else if((credits & 2) != 0 && !player.sliding) {
          player.addAction((player.reversed ? 2 : 1) | 16);
        }
      }
    }
    if(((credits & 0x900) == 0 && (inputBits & 0x900) == 0) || player.reversed || player.sliding) {
      if(((inputBits & 0x4020) == 0 && (credits & 0x4020) == 0) || player.reversed) {
        // Holding 0x900 while sliding forward, or from credits while reversed, flips the car into
        // reverse, except on track cell kind 2.
        if((currentTrackCell() != 2) && ((((inputBits & 0x900) != 0) && player.sliding && !player.reversed) || (((credits & 0x900) != 0) && player.reversed))) {
          player.addAction(64);
          player.reversed = true;
          player.sliding = false;
        }
      }
      else {
        player.clearAction(8);
        player.addAction(4);
        player.sliding = false;
      }
    }
    else {
      player.addAction(8);
    }
    // While sliding only action 4 is added; the return skips action 32.
    if((credits & 0x900) == 0 && (inputBits & 0x900) == 0 && (inputBits & 0x404) != 0 && !player.reversed) {
      if(player.sliding) {
        player.addAction(4);
        return;
      }
      player.addAction(4);
      player.addAction(32);
    }
  }


  private static void fillRect(int x, int y, int width, int height, int color) {
    drawThickLine(Display2.screenGraphics, x, y, width, height, color);
  }


  private static void drawThickLine(Graphics g, int x, int y, int width, int height, int color) {
    try {
      g.setClip(x, y, width, height);
      // Graphics3D refuses to bind while a target is already bound. The catch therefore releases
      // and retries once; an exception from the retry propagates. On return the target is still
      // bound.
      graphics3D.bindTarget(g, true, 0);
      background.setColor(color);
      graphics3D.clear(background);
      return;
    }
    catch(Exception exception) {
      releaseGraphics();
      g.setClip(x, y, width, height);
      graphics3D.bindTarget(g, true, 0);
      background.setColor(color);
      graphics3D.clear(background);
      exception.printStackTrace();
      return;
    }
  }


  private static void fillBackground(int color) {
    fillRect(0, viewTop, Display2.screenWidth2, viewHeight, color);
  }


  private static void releaseGraphics() {
    graphics3D.releaseTarget();
  }


  // Counts for every car how many cars are ahead of it.
  private static void scanNextCorner() {
    player.position = 0;
    for(int i = 0; i < maxPlayers; i++) {
      aiCars[i].position = 0;
    }
    for(int i = 0; i < maxPlayers; i++) {
      if(compareProgress(aiCars[i], player) == 0) {
        player.position++;
      }
    }
    for(int i = 0; i < maxPlayers; i++) {
      if(compareProgress(player, aiCars[i]) == 0) {
        aiCars[i].position++;
      }
      for(int j = 0; j < maxPlayers; j++) {
        if(j != i && compareProgress(aiCars[j], aiCars[i]) == 0) {
          aiCars[i].position++;
        }
      }
    }
  }


  // Returns 0 when the first car is ahead of the second one, else 1.
  static int compareProgress(RacerCar car1, RacerCar car2) {
    if(car1.progress > car2.progress) {
      return 0;
    }
    if(car1.progress < car2.progress) {
      return 1;
    }
    if(car1.node == -1) {
      // The heading always comes from the car that is not the player. When neither car is the
      // player, it comes from car1.
      RacerCar reference = car1 == player ? car2 : car1;
      int angle;
      // With equal progress and no node, car1 counts as ahead when the direction from car2 to car1
      // is within 1024 of the track heading at the reference car. When the reference faces back,
      // 2048 is added to that direction, the same shift startIntro uses to turn a heading round.
      if(((angle = MathUtil.angleDiff(MathUtil.wrapAngle(MathUtil.atan2(car1.posX - car2.posX, car1.posY - car2.posY) + (reference.facingBack ? 2048 : 0)), Track.angleAt(reference.segment, reference.segmentPoint))) < 0 ? -angle : angle)
          < 1024) {
        return 0;
      }
      return 1;
    }
    int segment;
    // The larger target segment of the two is used. If both are -1, car1 is never reported as
    // ahead.
    if((segment = car1.targetSegment > car2.targetSegment ? car1.targetSegment : car2.targetSegment) == -1) {
      return 1;
    }
    // The reference point is the end of the segment that touches car1's node: index 0 when the
    // segment starts there, otherwise its last point.
    int point = Track.segmentEnds[segment][0] == car1.node ? 0 : Track.segmentLengths[segment] - 1;
    int targetX = Track.pointX(segment, point);
    int targetY = Track.pointY(segment, point);
    // The car nearer by Manhattan distance wins. Example: target (0,0), car1 at (10,0), car2 at
    // (0,5) gives 10 against 5, so the result is 1. A tie also returns 1.
    if((car1.posX - targetX < 0 ? -(car1.posX - targetX) : car1.posX - targetX) + (car1.posY - targetY < 0 ? -(car1.posY - targetY) : car1.posY - targetY)
        < (car2.posX - targetX < 0 ? -(car2.posX - targetX) : car2.posX - targetX) + (car2.posY - targetY < 0 ? -(car2.posY - targetY) : car2.posY - targetY)) {
      return 0;
    }
    return 1;
  }


  private static void resetFocusState(){
    Display2.combo = 0;
    Display2.bonus = 0;
    Display2.crashes = 0;
    Display2.deaths = 0;
    Display2.hits = 0;
    Display2.nearMisses = 0;
    Display2.bonusCount = 0;
  }


  private static void applyCarUpgrades() {
    int upgradeCount = 0;
    // A missing part list at either level means no upgrades are applied.
    if(SpriteInstance.modelParts[Display2.player.model.id] == null) {
      upgradeCount = 0;
    }
    else if(SpriteInstance.modelParts[Display2.player.model.id][3] == null) {
      upgradeCount = 0;
    }
    else {
      upgradeCount = SpriteInstance.modelParts[Display2.player.model.id][3].length;
    }
    if(upgradeCount != 0) {
      for(int i = 0; i < upgradeCount; ++i) {
        Display2.player.applyUpgrade(i);
      }
    }
  }


  // Runs one set-up step of a race, or steps 1 to 6 when all is set.
  private static void setupRace(int step, boolean all) {
    // The queued piece is promoted before the loop, so with all set this happens once and the
    // recursive calls find nextPiece at -1.
    if(nextPiece != -1) {
      currentPiece = nextPiece;
      nextPiece = -1;
    }
    if(all) {
      for(int i = 1; i < 7; i++) {
        setupRace(i, false);
      }
      return;
    }
    switch(step) {
      case 1:
        applyCarUpgrades();
        prepareRaceData();
        syncState();
        setMenu(0);
        needsClear = true;
        // hudMode set here is read by steps 2, 3, 5 and 6, so step 1 must run first.
        if(cellKinds[activeBank][currentPiece] == 5) {
          hudMode = activeBank;
        }
        else {
          hudMode = -1;
        }
        resetFocusState();
        player.prepareStart();
        Track.loadAround(Track.pointX(Track.startSegment[currentPiece], Track.startPoint[currentPiece]), Track.pointY(Track.startSegment[currentPiece], Track.startPoint[currentPiece]), true);
        resumeTime = 0L;
        return;
      case 2: {
        Display2.maxPlayers = Track.opponentCounts[Display2.currentPiece];
        Display2.player.placeAt(Track.startSegment[Display2.currentPiece], Track.startPoint[Display2.currentPiece], 0);
        int direction = 1;
        // Cars line up in the opposite direction when the start segment begins at the first route
        // node. Example: start point 20 and direction -1 put the cars at 18, 16, 14.
        if((Track.routeLengths[Display2.currentPiece] > 0) && (Track.segmentEnds[Track.startSegment[Display2.currentPiece]][0] == Track.routeNodes[Display2.currentPiece][0])) {
          direction = -1;
        }

        for(int i = 0; i < Display2.maxPlayers; ++i) {
          Display2.aiCars[i].reset();
          // Kind 3 only zeroes the delay and then falls through to the default placement below.
          if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 3) {
            Display2.aiCars[i].startDelay = 0;
          }
          else {
            if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 7) {
              Display2.aiCars[i].placeAt(Track.startSegment[Display2.currentPiece], Track.startPoint[Display2.currentPiece], i);
              Display2.aiCars[i].behavior = 2;
              continue;
            }
            if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 2) {
              Display2.aiCars[i].placeAt(Track.startSegment[Display2.currentPiece], Track.startPoint[Display2.currentPiece], i);
              continue;
            }
            if((Display2.hudMode == 1) || (Display2.hudMode == 2)) {
              Display2.aiCars[i].placeAt(Track.startSegment[Display2.currentPiece], Track.startPoint[Display2.currentPiece] + (2 * direction), i);
              continue;
            }
            if(Display2.hudMode == 4) {
              if(i == 0) {
                Display2.aiCars[i].placeAt(Track.startSegment[Display2.currentPiece], Track.startPoint[Display2.currentPiece] + (3 * direction), i);
                Display2.aiCars[i].behavior = 1;
                continue;
              }

              // These cars sit around the start point regardless of direction: car 1 at start-1,
              // car 2 at start.
              Display2.aiCars[i].placeAt(Track.startSegment[Display2.currentPiece], (Track.startPoint[Display2.currentPiece] - 2) + i, i);
              continue;
            }
          }

          Display2.aiCars[i].placeAt(Track.startSegment[Display2.currentPiece], Track.startPoint[Display2.currentPiece] + 2 * (i + 1) * direction, i);
        }

        computeTotalLapDistance();
        scanTrackObstacles();
        return;
      }
      case 3:
        if(Track.routeLengths[Display2.currentPiece] > 0) {
          // optionValues holds the running length of the route. Example: segment lengths 10, 8, 12
          // give 10, 18, 30. optionLimits holds the segment of each leg.
          Display2.optionValues = new int[Track.routeLengths[Display2.currentPiece]];
          Display2.optionLimits = new int[Track.routeLengths[Display2.currentPiece]];
          int firstSegment;
          // The first leg is the segment closing the loop from the last route node back to the
          // first. If there is none, the start segment is used.
          if((firstSegment = Track.segmentBetween(Track.routeNodes[Display2.currentPiece][0], Track.routeNodes[Display2.currentPiece][Track.routeLengths[Display2.currentPiece] - 1])) == -1) {
            Display2.optionLimits[0] = Track.startSegment[Display2.currentPiece];
            Display2.optionValues[0] = Track.segmentLengths[Track.startSegment[Display2.currentPiece]];
          }
          else {
            Display2.optionLimits[0] = firstSegment;
            Display2.optionValues[0] = Track.segmentLengths[firstSegment];
          }

          for(int k = 1; k < Track.routeLengths[Display2.currentPiece]; ++k) {
            int segment = Track.segmentBetween(Track.routeNodes[Display2.currentPiece][k - 1], Track.routeNodes[Display2.currentPiece][k]);
            Display2.optionLimits[k] = segment;
            Display2.optionValues[k] = Display2.optionValues[k - 1] + Track.segmentLengths[segment];
          }
        }

        if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 1) {
          floodConnectors();
        }

        if(((Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 1) || (Display2.hudMode == 0)) || ((Display2.hudMode == 1) || (Display2.hudMode == 4))) {
          updateBlockedEdges(true);
        }

        copyCarStates();
        return;
      case 4:
        // optionLimits exists here only because step 3 allocates it under the same routeLengths >
        // 0 condition.
        if(Track.routeLengths[currentPiece] > 0 && hudMode != 4 && cellKinds[activeBank][currentPiece] != 1) {
          for(int i = 0; i < Track.segmentCount; i++) {
            Track.segmentVisible[i] = false;
          }
          for(int i = 0; i < optionLimits.length; i++) {
            Track.segmentVisible[optionLimits[i]] = true;
          }
          Track.segmentVisible[Track.startSegment[currentPiece]] = true;
          Track.segmentVisible[Track.endSegment[currentPiece]] = true;
        }
        if(Track.triggerCounts[currentPiece] > 0) {
          particles = new TrackTrigger[Track.triggerCounts[currentPiece]];
          for(int i = 0; i < Track.triggerCounts[currentPiece]; i++) {
            particles[i] = new TrackTrigger(Track.triggerSegments[currentPiece][i], Track.triggerPoints[currentPiece][i], Track.triggerTypes[currentPiece][i], Track.triggerValues[currentPiece][i]);
          }
        }
        break;
      case 5:
        if(Display2.hudMode == 3) {
          Track.setupBarriers();
        }
        // Corner-quad tracks return without connecting any route node.
        if(Display2.hudMode == 0) {
          Track.floorCornerQuads((int[]) null);
          return;
        }
        if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] != 1) {
          for(int i = 0; i < Track.routeLengths[Display2.currentPiece]; ++i) {
            Track.nodes[Track.routeNodes[Display2.currentPiece][i]].connect(Track.routeNodes[Display2.currentPiece][i]);
          }

          // Besides the route nodes, the far node of the start segment and of the end segment is
          // connected, unless start and end point coincide.
          if((Track.routeLengths[Display2.currentPiece] > 0) && (Track.startPoint[Display2.currentPiece] != Track.endPoint[Display2.currentPiece])) {
            if(Track.segmentEnds[Track.startSegment[Display2.currentPiece]][0] == Track.routeNodes[Display2.currentPiece][0]) {
              Track.nodes[Track.segmentEnds[Track.startSegment[Display2.currentPiece]][1]].connect(Track.segmentEnds[Track.startSegment[Display2.currentPiece]][1]);
            }
            else {
              Track.nodes[Track.segmentEnds[Track.startSegment[Display2.currentPiece]][0]].connect(Track.segmentEnds[Track.startSegment[Display2.currentPiece]][0]);
            }

            if(Track.segmentEnds[Track.endSegment[Display2.currentPiece]][0] == Track.routeNodes[Display2.currentPiece][Track.routeLengths[Display2.currentPiece] - 1]) {
              Track.nodes[Track.segmentEnds[Track.endSegment[Display2.currentPiece]][1]].connect(Track.segmentEnds[Track.endSegment[Display2.currentPiece]][1]);
              return;
            }
            Track.nodes[Track.segmentEnds[Track.endSegment[Display2.currentPiece]][0]].connect(Track.segmentEnds[Track.endSegment[Display2.currentPiece]][0]);
            return;
          }
        }
        break;
      case 6:
        for(int i = 0; i < Display2.maxPlayers; ++i){
          Display2.aiCars[i].progress = Display2.aiCars[i].computeProgress();
        }

        Display2.player.progress = Display2.player.computeProgress();
        scanNextCorner();
        if((Display2.hudMode == 3) || (Display2.activeBank < 3)) {
          Display2.boss.active = false;
        }

        // The fly-over runs only when the race cannot start at once and neither gameOver nor
        // aimEnabled is set.
        if(!canStartRace() && !Display2.gameOver && !Display2.aimEnabled) {
          startIntro();
        }
        else {
          skipIntro();
        }

        // All five cars are switched off before the first maxPlayers are switched on again, so
        // aiCars needs at least five entries and maxPlayers at most five.
        for(int i = 0; i < 5; ++i){
          Display2.aiCars[i].active = false;
        }

        for(int i = 0; i < Display2.maxPlayers; ++i){
          Display2.aiCars[i].active = true;
        }

        resetCars(8000);
        scrollA = Display2.scrollB = 0;
        RacerCar.focusTarget = -1;
        collectGarbage(true);
        break;
      default:
        break;
    }
  }


  // Undoes one set-up step of a race, or steps 1 to 6 when all is set.
  private static void teardownRace(int step, boolean all) {
    if(all) {
      for(int i = 1; i < 7; i++) {
        teardownRace(i, false);
      }
      return;
    }
    // Checked after the all loop, since step 6 clears currentPiece and the earlier steps still
    // index with it.
    if(currentPiece == -1) {
      return;
    }
    switch(step) {
      case 1:
        applyCarUpgrades();
        syncState();
        gameOver = false;
        setMenu(0);
        needsClear = true;
        for(int i = 0; i < 5; i++) {
          aiCars[i].active = false;
        }
        break;
      case 2:
        for(int i = 0; i < Track.segmentCount; i++) {
          Track.segmentVisible[i] = true;
        }
        break;
      case 3:
        Display2.optionValues = null;
        if(Display2.particles != null) {
          for(int i = 0; i < Display2.particles.length; ++i){
            Display2.particles[i] = null;
          }
          Display2.particles = null;
          return;
        }
        break;
      case 4:
        if(Display2.hudMode == 0) {
          Track.clearCornerQuads();
        }
        else if(Display2.hudMode == 3) {
          Track.clearBarriers();
        }
        // This mirrors setup step 5: each node connected there is reset here.
        for(int i = 0; i < Track.routeLengths[Display2.currentPiece]; ++i) {
          Track.nodes[Track.routeNodes[Display2.currentPiece][i]].basic();
        }
        if((Track.routeLengths[Display2.currentPiece] > 0) && (Track.startPoint[Display2.currentPiece] != Track.endPoint[Display2.currentPiece])) {
          if(Track.segmentEnds[Track.startSegment[Display2.currentPiece]][0] == Track.routeNodes[Display2.currentPiece][0]) {
            Track.nodes[Track.segmentEnds[Track.startSegment[Display2.currentPiece]][1]].basic();
          }
          else{
            Track.nodes[Track.segmentEnds[Track.startSegment[Display2.currentPiece]][0]].basic();
          }
          if(Track.segmentEnds[Track.endSegment[Display2.currentPiece]][0] == Track.routeNodes[Display2.currentPiece][Track.routeLengths[Display2.currentPiece] - 1]) {
            Track.nodes[Track.segmentEnds[Track.endSegment[Display2.currentPiece]][1]].basic();
          }
          else {
            Track.nodes[Track.segmentEnds[Track.endSegment[Display2.currentPiece]][0]].basic();
          }
        }

        // After the reset, dead ends whose route flag is clear are closed again.
        clearBlockedEdges();
        updateBlockedEdges(false);
        return;
      case 6:
        clearTrackObstacles();
        lastPiece = currentPiece;
        currentPiece = -1;
        if(aimEnabled) {
          openScreen(21);
        }
        else {
          // Next state: aimEnabled opens screen 21. Otherwise the career advances, or with nothing
          // queued the player is respawned in state 0. Otherwise the queued piece starts in state
          // 2.
          if(canStartRace() && screenId != 21) {
            advanceCareer();
          }
          else if(nextPiece == -1) {
            changeState(0);
            respawnPlayer();
          }
          else {
            currentPiece = nextPiece;
            nextPiece = -1;
            changeState(2);
          }
          if(!canStartRace()) {
            startTransition(20);
          }
        }
        collectGarbage(true);
        break;
      default:
        break;
    }
  }


  // Puts the player back on the track, on a random exit when standing at a junction.
  private static void respawnPlayer() {
    int segment;
    int point;
    if(player.node != -1) {
      int exitIndex = MathUtil.randomRange(0, Track.nodes[player.node].exitCount - 1);
      segment = Track.nodes[player.node].exits[exitIndex];
      point = 0;
      // When the junction is the far end of the chosen segment, the player is put two points
      // before that end instead of at point 0.
      if(Track.segmentEnds[segment][1] == player.node) {
        point = Track.segmentLengths[segment] - 2;
      }
    }
    else {
      segment = player.segment;
      point = player.segmentPoint;
    }
    player.segment = segment;
    player.segmentPoint = point;
    player.posX = Track.pointX(player.segment, player.segmentPoint);
    player.posY = Track.pointY(player.segment, player.segmentPoint);
    Track.loadAround(player.posX, player.posY, true);
    player.setFlags(13620);
    player.addAction(4);
    playSound(currentSoundId(), Settings.volume);
  }


  // Starts the camera fly-over along the track towards the player.
  private static void startIntro() {
    changeState(3);
    resetCamera();
    elapsedTime = 0L;
    introMoving = true;
    introPoint = player.segmentPoint - 15;
    introStep = 2;
    introNextPoint = introPoint + 2;
    // The camera starts 15 points behind the player, or 15 ahead when the start segment ends at
    // the first route node, and walks towards the player two points per hop.
    if(Track.routeLengths[currentPiece] > 0 && Track.segmentEnds[Track.startSegment[currentPiece]][1] == Track.routeNodes[currentPiece][0]) {
      introPoint = player.segmentPoint + 15;
      introStep = -2;
    }
    if(introPoint < 0) {
      introPoint = 0;
    }
    // Clamped to [0, length-2]. Example: player at point 40 with step 2 starts the camera at 25,
    // heading for 27.
    if(introPoint >= Track.segmentLengths[player.segment] - 2) {
      introPoint = Track.segmentLengths[player.segment] - 2;
    }
    introTargetAngle = Track.segmentAngles[player.segment][introPoint];
    if(introStep == -2) {
      introTargetAngle = MathUtil.addAngle(introTargetAngle, 2048);
    }
    introNextPoint = introPoint + introStep;
    cameraAngle = introTargetAngle;
    introX = Track.pointX(player.segment, introPoint);
    introY = Track.pointY(player.segment, introPoint);
    // The camera starts 250 below its target height and eases up to it in updateCamera.
    introHeight = Track.pointZ(player.segment, introPoint) + 300;
    cameraElevation = introHeight - 250;
    cameraDistance = RacerCar.viewDistance;
    introTargetX = Track.pointX(player.segment, introNextPoint);
    introTargetY = Track.pointY(player.segment, introNextPoint);
  }


  private static void updateCamera() {
    elapsedTime += (long) frameDelta;
    cameraDistance = RacerCar.viewDistance;
    cameraElevation = MathUtil.getInterpolationStep(cameraElevation, introHeight, 10);
    if(elapsedTime >= 300L && introMoving) {
      if(introNextPoint == player.segmentPoint) {
        introMoving = false;
        introTargetX = player.posX;
        introTargetY = player.posY;
        introTargetAngle = player.angle;
      }
      else {
        elapsedTime = 0L;
        introPoint = introNextPoint;
        introTargetAngle = Track.segmentAngles[player.segment][introPoint];
        introNextPoint = introPoint + introStep;
        boolean passedPlayer = false;
        if(introStep > 0) {
          if(introNextPoint > player.segmentPoint) {
            passedPlayer = true;
          }
        }
        else {
          introTargetAngle = MathUtil.addAngle(introTargetAngle, 2048);
          if(introNextPoint < player.segmentPoint) {
            passedPlayer = true;
          }
        }
        // Hops of two points can jump over the player's point. The next hop is snapped onto it so
        // the check at the top of the method can end the movement.
        if(passedPlayer) {
          introNextPoint = player.segmentPoint;
        }
        else {
          introTargetX = Track.pointX(player.segment, introNextPoint);
          introTargetY = Track.pointY(player.segment, introNextPoint);
        }
      }
    }
    else {
      int limit = 15;
      if(cellKinds[activeBank][currentPiece] == 1) {
        limit = 5;
      }
      // While the camera hops, elapsedTime is reset every 300, so this limit only fires once the
      // hops have stopped: after 4500, or 1500 for cell kind 1.
      if(elapsedTime > limit * 300) {
        skipIntro();
      }
      // Position eases only on frames without a hop.
      introX = MathUtil.getInterpolationStep(introX, introTargetX, 20);
      introY = MathUtil.getInterpolationStep(introY, introTargetY, 20);
    }
    if(!introMoving) {
      // The camera turns more gently once it has settled behind the player.
      cameraAngle = MathUtil.approachAngle(cameraAngle, introTargetAngle, 8);
      return;
    }
    cameraAngle = MathUtil.approachAngle(cameraAngle, introTargetAngle, 15);
  }


  private static void skipIntro() {
    // The player is stepped 35 times so the race starts from the same state the fly-over would
    // have reached.
    for(int i = 0; i < 35; i++) {
      simulateCar(player);
    }
    startRaceStage(activeBank, currentPiece);
  }


  static void updateTriggers() {
    // particles is allocated in setup step 4 only when the count is above zero, and then with
    // exactly that many entries.
    for(int i = 0; i < Track.triggerCounts[currentPiece]; i++) {
      particles[i].check(player);
    }
  }


  // Closes the dead-end segments, all of them or only those whose route is locked.
  private static void updateBlockedEdges(boolean all) {
    for(int i = 0; i < Track.segmentCount; i++) {
      if(Track.segmentEnds[i][0] == -1 || Track.segmentEnds[i][1] == -1) {
        // One end is -1, so the larger value is the real node. Example: ends (-1, 7) give node 7.
        short node = Track.segmentEnds[i][0] > Track.segmentEnds[i][1] ? Track.segmentEnds[i][0] : Track.segmentEnds[i][1];
        int blocked;
        // Inside this branch blocked is always 1, so the segment is hidden and its node connected.
        // With all false, segments whose route flag is set are left as they are.
        if((blocked = all ? 1 : !flags[routeIndexOf(i)] ? 1 : 0) != 0) {
          Track.segmentVisible[i] = blocked == 0;
          Track.nodes[node].connect(node);
        }
      }
    }
  }


  private static void clearBlockedEdges() {
    for(int i = 0; i < Track.segmentCount; i++) {
      if(Track.segmentEnds[i][0] == -1 || Track.segmentEnds[i][1] == -1) {
        short node = Track.segmentEnds[i][0] > Track.segmentEnds[i][1] ? Track.segmentEnds[i][0] : Track.segmentEnds[i][1];
        Track.segmentVisible[i] = true;
        Track.nodes[node].basic();
      }
    }
  }
}
