package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;

/**
 * All state is static, so drawing and input act on one shared game state.
 */
public final class Display2 extends Canvas
  implements Runnable, GameConstants
{
  static final int[] timeLimits = { 27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000 };
  static boolean running;
  static long[] timestamps;
  static int level;
  static final int[] levelTable;
  static byte[] eventCounts;
  static byte[][] eventTypes;
  static int eventVariant;
  static final int[] scoreTable;
  static int frameTime;
  static int gameState;
  static int raceMode;
  static int menuPhase;
  static Graphics gfx;
  static Background background;
  static RacerCar player;
  static Sprite2 font;
  static int raceStep;
  static boolean menuDirty;
  static int screenWidth;
  static int screenHeight;
  static int[] gateSegments;
  static int currentEvent;
  static int chosenEvent;
  static int menuX;
  static int menuY;
  static int menuAction;
  static int menuMax;
  static int keyFlags;
  static Sprite2 mapSprite;
  static Sprite2 hudSprite;
  static Sprite2 speedoSprite;
  static String bannerText;
  static long bannerDuration;
  static long bannerElapsed;
  static int bannerId;
  static int bannerY;
  static int mapScale;
  static int currentTier;
  static int stageIndex;
  static int selectedTier;
  static byte selectedEvent;
  static byte maxTier;
  static short[][] eventStatus;
  static int routeStep;
  static int arrowBob;
  static int arrowBobDir;
  static int fixedNeedle;
  
  private static void drawMarkers(int originX, int originY)
  {
    if ((gameState != 33) && (currentEvent != -1) && (eventVariant != 0) && (eventVariant != 1))
    {
      int playerX = player.posX / mapScale + originX;
      int playerY = -player.posY / mapScale + originY;
      
      int halfWidth = hudSprite.frameWidth(2) >> 1;
      int halfHeight = hudSprite.frameHeight(2) >> 1;
      
      int margin = mapSprite.frameWidth(37);
      
      if ((eventTypes[currentTier][currentEvent] == 0) || (eventTypes[currentTier][currentEvent] == 1))
      {
        // At most three markers are drawn: frames 39..41 for pending ones and 44..46 for passed
        // ones.
        for (int marker = 0; (marker < TrackData.markerCount[currentEvent]) && (marker < 3); marker++)
        {
          int markerX = TrackData.pointX(TrackData.markerSegment[currentEvent][marker], TrackData.markerPoint[currentEvent][marker]) / mapScale + originX;
          int markerY = -TrackData.pointY(TrackData.markerSegment[currentEvent][marker], TrackData.markerPoint[currentEvent][marker]) / mapScale + originY;
          
          if (marker < player.markersPassed)
          {
            mapSprite.drawFrame(gfx, 44 + marker, markerX, markerY, 0);
          }
          else
          {
            // In this branch marker >= markersPassed, so only the next unpassed marker is clamped.
            // For example, with halfWidth 40 and margin 6, a marker 100 px right of the player is
            // drawn at playerX + 34.
            if ((marker <= player.markersPassed) && (raceMode != 9) && (player.markersPassed < TrackData.markerCount[currentEvent]))
            {
              // keep the next marker inside the visible map window around the player
              markerX = (markerX - playerX < 0 ? -(markerX - playerX) : markerX - playerX) < halfWidth ? markerX : markerX > playerX ? playerX + halfWidth - margin : playerX - halfWidth + margin;
              markerY = (markerY - playerY < 0 ? -(markerY - playerY) : markerY - playerY) < halfHeight ? markerY : markerY > playerY ? playerY + halfHeight - margin : playerY - halfHeight + margin;
            }
            
            mapSprite.drawFrame(gfx, 39 + marker, markerX, markerY, 0);
          }
        }
      }
      
      int goalX = TrackData.pointX(TrackData.goalSegment[currentEvent], TrackData.goalPoint[currentEvent]) / mapScale + originX;
      int goalY = -TrackData.pointY(TrackData.goalSegment[currentEvent], TrackData.goalPoint[currentEvent]) / mapScale + originY;
      
      // The goal is clamped to the window only once every marker is passed, or when there are
      // none. Mode 9 never clamps.
      if ((raceMode != 9) && ((player.markersPassed >= TrackData.markerCount[currentEvent]) || (TrackData.markerCount[currentEvent] == 0)))
      {
        goalX = (goalX - playerX < 0 ? -(goalX - playerX) : goalX - playerX) < halfWidth ? goalX : goalX > playerX ? playerX + halfWidth - margin : playerX - halfWidth + margin;
        goalY = (goalY - playerY < 0 ? -(goalY - playerY) : goalY - playerY) < halfHeight ? goalY : goalY > playerY ? playerY + halfHeight - margin : playerY - halfHeight + margin;
      }
      
      mapSprite.drawFrame(gfx, 37, goalX, goalY, 0);
    }
  }
  
  private static void drawRoute(int originX, int originY)
  {
    if ((gameState != 33) && (raceMode != 7) && (raceMode != 17) && (raceMode != 4) && (raceMode != 20) && (currentEvent != -1) && (raceMode != 18) && (eventTypes[currentTier][currentEvent] != 6))
    {
      // In mode 9 every track point is used. Elsewhere only every 10th point is used, which gives
      // a coarser polyline.
      if (raceMode == 9)
      {
        routeStep = 1;
      }
      else
      {
        routeStep = 10;
      }
      
      if (eventTypes[currentTier][currentEvent] == 1)
      {
        int goalX = TrackData.pointX(TrackData.goalSegment[currentEvent], TrackData.goalPoint[currentEvent]) / mapScale + originX;
        int goalY = -TrackData.pointY(TrackData.goalSegment[currentEvent], TrackData.goalPoint[currentEvent]) / mapScale + originY;
        mapSprite.drawFrame(gfx, 37, goalX, goalY, 0);
        
        return;
      }
      // itemState is indexed by item alone, not by event.
      if ((eventTypes[currentTier][currentEvent] == 5) && (eventVariant == 0))
      {
        for (int item = 0; item < TrackData.itemCount[currentEvent]; item++)
        {
          if (TrackData.itemState[item] != -1)
          {
            int itemX = TrackData.pointX(TrackData.itemSegment[currentEvent][item], TrackData.itemPoint[currentEvent][item]) / mapScale + originX;
            int itemY = -TrackData.pointY(TrackData.itemSegment[currentEvent][item], TrackData.itemPoint[currentEvent][item]) / mapScale + originY;
            mapSprite.drawFrame(gfx, 0, itemX, itemY, 0);
          }
        }
      }
      else if ((TrackData.routeMode[currentEvent] > 0) && (eventVariant != 4))
      {
        TrackData.computeRoute(player.nodeCode, player.segmentSlot, player.laneNumber);
        
        int startSegment;
        int startPoint;
        if (TrackData.routeNode != -1)
        {
          startSegment = RacerCar.segmentForNode(TrackData.routeNode, (byte)0);
          // Start at whichever end of the segment touches routeNode: point 0 if it is the first
          // node, else the last point.
          startPoint = TrackData.segmentNodes[startSegment][0] == TrackData.routeNode ? 0 : TrackData.segmentLength[startSegment] - 1;
        }
        else
        {
          startSegment = player.segmentSlot;
          startPoint = player.laneNumber;
        }
        
        byte targetSegment;
        short targetPoint;
        if (eventTypes[currentTier][currentEvent] == 0)
        {
          if (player.markersPassed < TrackData.markerCount[currentEvent])
          {
            targetSegment = TrackData.markerSegment[currentEvent][player.markersPassed];
            targetPoint = TrackData.markerPoint[currentEvent][player.markersPassed];
          }
          else
          {
            targetSegment = TrackData.goalSegment[currentEvent];
            targetPoint = TrackData.goalPoint[currentEvent];
          }
        }
        else
        {
          targetSegment = TrackData.goalSegment[currentEvent];
          targetPoint = TrackData.goalPoint[currentEvent];
        }
        
        if (startSegment == targetSegment)
        {
          drawSegmentRange(startSegment, startPoint, targetPoint, false, false, originX, originY);
          return;
        }
        
        int done = 0;
        int segment = startSegment;
        int point = startPoint;
        int direction = 0;
        int nextNode = -1;
        boolean toEnd = false;
        boolean toStart = false;
        
        // walk from segment to segment along the route until the target segment is drawn
        while (done == 0)
        {
          int previousNode = nextNode;
          nextNode = findNeighborDirection(segment);
          
          if (segment == startSegment)
          {
            // On the start segment only the connector toward the node the route leaves by is
            // drawn; direction 0 walks toward index 0 and segmentNodes[segment][0].
            toStart = (direction = TrackData.segmentNodes[segment][0] == nextNode ? 0 : 1) == 0;
            toEnd = direction == 1;
          }
          
          // On the target segment the direction comes from the node the walk entered by, so the
          // line runs from targetPoint back to that node; start and target never coincide here
          // because that case returned above.
          if (segment == targetSegment)
          {
            toStart = (direction = TrackData.segmentNodes[segment][0] == previousNode ? 0 : 1) == 0;
            toEnd = direction == 1;
            point = targetPoint;
            done = 1;
          }
          
          drawSegmentPart(segment, point, (byte)direction, toStart, toEnd, originX, originY);
          
          // Intermediate segments are drawn whole: from point 0 upward, with connectors to both
          // end nodes.
          segment = RacerCar.segmentForNode(nextNode, (byte)0);
          point = 0;
          direction = 1;
          toStart = true;
          toEnd = true;
        }
      }
    }
  }
  
  /**
   * Returns the route node for leaving the segment. If the end-node indices differ by one, the
   * higher wins; if one is -1, the other wins; otherwise the lower. For example, indices 3 and 4
   * give routeNodes[event][4], and 2 and 7 give routeNodes[event][2].
   */
  static int findNeighborDirection(int segment)
  {
    // With no event selected, node 0 is returned.
    if (currentEvent == -1)
    {
      return 0;
    }
    
    int firstIndex = RacerCar.nodeIndex(TrackData.segmentNodes[segment][0]);
    int secondIndex = RacerCar.nodeIndex(TrackData.segmentNodes[segment][1]);
    
    if ((firstIndex - secondIndex < 0 ? -(firstIndex - secondIndex) : firstIndex - secondIndex) == 1)
    {
      return TrackData.routeNodes[currentEvent][firstIndex > secondIndex ? firstIndex : secondIndex];
    }
    
    if ((firstIndex < secondIndex ? firstIndex : secondIndex) == -1)
    {
      return TrackData.routeNodes[currentEvent][firstIndex > secondIndex ? firstIndex : secondIndex];
    }
    
    return TrackData.routeNodes[currentEvent][firstIndex < secondIndex ? firstIndex : secondIndex];
  }
  
  /**
   * Draws from point toward index 0 (direction 0) or toward the end (direction 1), in routeStep
   * strides. For example, with length 25, point 3 and step 10 it draws to 13 and then 23, and the
   * connector then joins 23 to node 1.
   */
  private static void drawSegmentPart(int segment, int point, byte direction, boolean toStart, boolean toEnd, int originX, int originY)
  {
    int lastX = TrackData.pointX(segment, point) / mapScale + originX;
    int lastY = -TrackData.pointY(segment, point) / mapScale + originY;
    
    int nextX = 0;
    int nextY = 0;
    
    int step = direction == 0 ? -routeStep : routeStep;
    
    int index;
    // Clamping keeps the first stride inside the segment even when point is within one stride of
    // an end.
    if ((index = point + step) < 0)
    {
      index = 0;
    }
    else if (index >= TrackData.segmentLength[segment])
    {
      index = TrackData.segmentLength[segment] - 1;
    }
    
    for (; (index < TrackData.segmentLength[segment]) && (index >= 0); index += step)
    {
      nextX = TrackData.pointX(segment, index) / mapScale + originX;
      nextY = -TrackData.pointY(segment, index) / mapScale + originY;
      
      drawThickLine(gfx, lastX, lastY, nextX, nextY, 4, 255);
      lastX = nextX;
      lastY = nextY;
    }
    
    int endX = nextX;
    int endY = nextY;
    
    if (toStart)
    {
      short node = TrackData.segmentNodes[segment][0];
      int fromX;
      int fromY;
      if (direction == 0)
      {
        fromX = endX;
        fromY = endY;
      }
      else
      {
        fromX = TrackData.pointX(segment, point) / mapScale + originX;
        fromY = -TrackData.pointY(segment, point) / mapScale + originY;
      }
      int nodeX = TrackData.nodes[node].x / mapScale + originX;
      int nodeY = -TrackData.nodes[node].y / mapScale + originY;
      
      drawThickLine(gfx, fromX, fromY, nodeX, nodeY, 4, 255);
    }
    
    if (toEnd)
    {
      short node = TrackData.segmentNodes[segment][1];
      int fromX;
      int fromY;
      if (direction == 1)
      {
        fromX = endX;
        fromY = endY;
      }
      else
      {
        fromX = TrackData.pointX(segment, point) / mapScale + originX;
        fromY = -TrackData.pointY(segment, point) / mapScale + originY;
      }
      int nodeX = TrackData.nodes[node].x / mapScale + originX;
      int nodeY = -TrackData.nodes[node].y / mapScale + originY;
      
      drawThickLine(gfx, fromX, fromY, nodeX, nodeY, 4, 255);
    }
  }
  
  /**
   * The order of fromPoint and toPoint does not matter. Only whole strides are drawn: 0..25 with
   * step 10 draws 0-10 and 10-20. Equal points draw one zero-length line.
   */
  private static void drawSegmentRange(int segment, int fromPoint, int toPoint, boolean toStart, boolean toEnd, int originX, int originY)
  {
    if (fromPoint > toPoint)
    {
      int swap = fromPoint;
      fromPoint = toPoint;
      toPoint = swap;
    }
    
    int nextPoint;
    if ((nextPoint = fromPoint + routeStep) > toPoint)
    {
      nextPoint = toPoint;
    }
    
    do
    {
      int lineX1 = TrackData.pointX(segment, fromPoint) / mapScale + originX;
      int lineY1 = -TrackData.pointY(segment, fromPoint) / mapScale + originY;
      int lineX2 = TrackData.pointX(segment, nextPoint) / mapScale + originX;
      int lineY2 = -TrackData.pointY(segment, nextPoint) / mapScale + originY;
      
      drawThickLine(gfx, lineX1, lineY1, lineX2, lineY2, 4, 255);
      
      fromPoint = nextPoint;
    } while ((nextPoint += routeStep) <= toPoint);
    
    // Connectors start at the segment's end points, not at fromPoint or toPoint.
    if (toStart)
    {
      short node = TrackData.segmentNodes[segment][0];
      
      int lineX1 = TrackData.pointX(segment, 0) / mapScale + originX;
      int lineY1 = -TrackData.pointY(segment, 0) / mapScale + originY;
      int lineX2 = TrackData.nodes[node].x / mapScale + originX;
      int lineY2 = -TrackData.nodes[node].y / mapScale + originY;
      
      drawThickLine(gfx, lineX1, lineY1, lineX2, lineY2, 4, 255);
    }
    
    if (toEnd)
    {
      short node = TrackData.segmentNodes[segment][1];
      
      int lineX1 = TrackData.pointX(segment, TrackData.segmentLength[segment] - 1) / mapScale + originX;
      int lineY1 = -TrackData.pointY(segment, TrackData.segmentLength[segment] - 1) / mapScale + originY;
      int lineX2 = TrackData.nodes[node].x / mapScale + originX;
      int lineY2 = -TrackData.nodes[node].y / mapScale + originY;
      
      drawThickLine(gfx, lineX1, lineY1, lineX2, lineY2, 4, 255);
    }
  }
  
  // draws a line of the given thickness, widened across its minor axis
  private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int thickness, int color)
  {
    graphics.setColor(color);
    int dx = x2 - x1;
    int dy = y2 - y1;
    
    if (dx < 0)
    {
      dx = -dx;
    }
    if (dy < 0)
    {
      dy = -dy;
    }
    int firstOffset = -(thickness >> 1);
    int lastOffset = thickness - 1 >> 1;
    int offset;
    // Mostly horizontal lines are widened vertically. Steep lines, and exact diagonals (dx == dy),
    // are widened horizontally.
    if (dx > dy)
    {
      switch (thickness)
      {
      case 1: 
        graphics.drawLine(x1, y1, x2, y2);
        break;
      case 2: 
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2);
        
        if (x1 < x2)
        {
          graphics.fillRect(x1, y1 - 1, 2, 2);
        }
        else
        {
          graphics.fillRect(x1 - 1, y1 - 1, 2, 2);
        }
        if (x2 < x1)
        {
          graphics.fillRect(x2, y2 - 1, 2, 2);
        }
        else
        {
          graphics.fillRect(x2 - 1, y2 - 1, 2, 2);
        }
        break;
      
      case 3: 
        graphics.fillRect(x1 - 1, y1 - 1, 3, 3);
        graphics.fillRect(x2 - 1, y2 - 1, 3, 3);
        
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        
        break;
      
      case 5: 
        graphics.fillRect(x1 - 1, y1 - 2, 3, 5);
        graphics.fillRect(x1 - 2, y1 - 1, 5, 2);
        
        graphics.fillRect(x2 - 1, y2 - 2, 3, 5);
        graphics.fillRect(x2 - 2, y2 - 1, 5, 2);
        
        graphics.drawLine(x1, y1 - 2, x2, y2 - 2);
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
        break;
      
      default: 
        // Offsets run from -(t >> 1) to (t - 1) >> 1. For example, thickness 4 gives -2..1, four
        // lines, which is the path every call here takes.
        for (offset = firstOffset; offset <= lastOffset; offset++)
        {
          graphics.drawLine(x1, y1 + offset, x2, y2 + offset);
        }
      }
    }
    else
    {
      switch (thickness)
      {
      case 1: 
        graphics.drawLine(x1, y1, x2, y2);
        break;
      case 2: 
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        
        if (y1 < y2)
        {
          graphics.fillRect(x1 - 1, y1, 2, 2);
        }
        else
        {
          graphics.fillRect(x1 - 1, y1 - 1, 2, 2);
        }
        if (y2 < y1)
        {
          graphics.fillRect(x2 - 1, y2, 2, 2);
        }
        else
        {
          graphics.fillRect(x2 - 1, y2 - 1, 2, 2);
        }
        break;
      
      case 3: 
        graphics.fillRect(x1 - 1, y1 - 1, 3, 3);
        graphics.fillRect(x2 - 1, y2 - 1, 3, 3);
        
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        
        break;
      
      case 5: 
        graphics.fillRect(x1 - 1, y1 - 2, 3, 5);
        graphics.fillRect(x1 - 2, y1 - 1, 5, 2);
        
        graphics.fillRect(x2 - 1, y2 - 2, 3, 5);
        graphics.fillRect(x2 - 2, y2 - 1, 5, 2);
        
        graphics.drawLine(x1 - 2, y1, x2 - 2, y2);
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        graphics.drawLine(x1 + 2, y1, x2 + 2, y2);
        break;
      
      default: 
        for (offset = firstOffset; offset <= lastOffset; offset++)
        {
          graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
        }
      }
    }
  }
  
  // slides the banner text in from the right, holds it centred, then slides it out to the left
  private static void drawBanner()
  {
    if (bannerDuration == -1L)
    {
      return;
    }
    
    // Elapsed time advances before drawing, so the first frame is already one frameTime in.
    bannerElapsed += (long)frameTime;
    
    int textX;
    // The first quarter slides in from the right edge, the middle half holds at centre, and the
    // last quarter slides to the left edge. For example, width 240 and duration 2000: at 250 x =
    // 180, from 500 to 1500 x = 120, at 1750 x = 60. bannerDuration must be at least 4 so the
    // quarter is not zero.
    if (bannerElapsed < bannerDuration >> 2)
    {
      textX = (int)(screenWidth - (screenWidth >> 1) * bannerElapsed / (bannerDuration >> 2));
    }
    else if (bannerElapsed < bannerDuration - (bannerDuration >> 2))
    {
      textX = screenWidth >> 1;
    }
    else
    {
      textX = (int)((screenWidth >> 1) * (bannerDuration - bannerElapsed) / (bannerDuration >> 2));
    }
    font.setPalette(0);
    font.drawString(gfx, bannerText, textX, bannerY, 3);
    
    // Reset to -1 so later calls return at once until a new banner is set.
    if (bannerElapsed >= bannerDuration)
    {
      bannerDuration = -1L;
      bannerId = -1;
    }
  }
  
  private static void drawDirectionArrow()
  {
    // Starting at 0 with a step of ±1, the bob runs 0, 1, 0, -1, 0 and so on. It advances on every
    // call, even when no arrow is drawn.
    arrowBob += arrowBobDir;
    if ((arrowBob >= 1) || (arrowBob <= -1))
    {
      arrowBobDir = -arrowBobDir;
    }
    
    if ((raceMode == 6) && ((eventTypes[currentTier][currentEvent] == 0) || (eventTypes[currentTier][currentEvent] == 4) || (eventVariant == 2)))
    {
      int carNode = getCarLane(player);
      byte gateNode = -1;
      // gateSegments and routeNodes[currentEvent] are parallel: the gate whose segment the car is
      // on supplies the node.
      for (int gate = 0; gate < gateSegments.length; gate++)
      {
        if (player.segmentSlot == gateSegments[gate])
        {
          gateNode = TrackData.routeNodes[currentEvent][gate];
          break;
        }
      }
      
      int arrowFrame = -1;
      if ((player.nodeCode == -1) && (gateNode != -1))
      {
        if ((carNode != gateNode) && (player.nodeCode == -1))
        {
          arrowFrame = 10;
        }
        else if ((isCarNear(player, 10)) || (player.nodeCode != -1))
        {
          int gateSegment = RacerCar.segmentForNode(gateNode, (byte)0);
          
          int carAngle;
          if (player.nodeCode == -1)
          {
            int anglePoint = player.mirrored ? 0 : TrackData.segmentLength[player.segmentSlot] - 2;
            
            carAngle = FixedMath.addAngle(TrackData.segmentAngle(player.segmentSlot, anglePoint), player.mirrored ? 2048 : 0);
          }
          else
          {
            carAngle = player.velocityAngle;
          }
          
          // gatePoint 0 means the gate segment starts at the car's node; its angle is then offset
          // by 2048 like a mirrored car's.
          int gatePoint = TrackData.segmentNodes[gateSegment][0] == carNode ? 0 : TrackData.segmentLength[gateSegment] - 2;
          
          // angle between the car's heading and the exit segment decides which arrow to show
          int turn = FixedMath.normalizeAngle(carAngle - FixedMath.addAngle(TrackData.segmentAngle(gateSegment, gatePoint), gatePoint == 0 ? 2048 : 0));
          
          // The turn falls into one of these ranges: [-1536, -512) gives frame 9, [512, 1536)
          // gives frame 8, and everything else gives frame 7.
          if ((-1536 <= turn) && (turn < -512))
          {
            arrowFrame = 9;
          }
          else if (turn >= 512)
          {
            if (turn < 1536)
            {
              arrowFrame = 8;
            }
            else if (player.nodeCode != -1)
            {
              arrowFrame = 10;
            }
            else
            {
              arrowFrame = 7;
            }
          }
          else
          {
            arrowFrame = 7;
          }
        }
      }
      
      // The clip is reset so the arrow is not cut to the map area.
      gfx.setClip(0, 0, screenWidth, screenHeight);
      if (arrowFrame != -1)
      {
        int arrowX = screenWidth >> 1;
        int arrowY = 111;
        // Frames 7 and 10 bob vertically and the others bob horizontally.
        if ((arrowFrame != 7) && (arrowFrame != 10))
        {
          arrowX += arrowBob;
        }
        else
        {
          arrowY = 111 + arrowBob;
        }
        hudSprite.drawFrame(gfx, arrowFrame, arrowX, arrowY, 0);
      }
    }
  }
  
  private static void moveSelection(boolean skipSpecial, int step)
  {
    moveSelectionWrap(skipSpecial, step, false);
  }
  
  private static void moveSelectionWrap(boolean skipSpecial, int step, boolean firstOpen)
  {
    // While an event is running, the selection is pinned to it.
    if (currentEvent != -1)
    {
      selectedEvent = ((byte)currentEvent);
      return;
    }
    
    // On tier 0 a zero step becomes 1, so event 0 is stepped past after a tier change.
    if ((step == 0) && (selectedTier == 0))
    {
      step = 1;
    }
    
    if (skipSpecial)
    {
      do
      {
        // Adding the count keeps a -1 step non-negative. For example, with 5 events, (0 + 5 - 1) %
        // 5 = 4. The tier must hold at least one event of another type, or this loops forever.
        selectedEvent = ((byte)((selectedEvent + eventCounts[selectedTier] + step) % eventCounts[selectedTier]));
      } while ((eventTypes[selectedTier][selectedEvent] == 6) || (eventTypes[selectedTier][selectedEvent] == 7));
      return;
    }
    
    // Scans from event 1 for the first event that is not type 7 and has status ≤ 0. If none is
    // found, it steps forward by one instead.
    if (firstOpen)
    {
      selectedEvent = 0;
      do
      {
        selectedEvent++;
        if (selectedEvent >= eventCounts[selectedTier])
        {
          moveSelectionWrap(skipSpecial, 1, false);
          return;
        }
      } while ((eventTypes[selectedTier][selectedEvent] == 7) || (eventStatus[selectedTier][selectedEvent] > 0));
      return;
    }
    
    do
    {
      selectedEvent = ((byte)((selectedEvent + eventCounts[selectedTier] + step) % eventCounts[selectedTier]));
    } while (eventTypes[selectedTier][selectedEvent] == 7);
  }
  
  private static void handleInput()
  {
    // This bit is consumed before the phase check below, so it is handled even mid-phase.
    if ((keyFlags & 0x10000) != 0)
    {
      keyFlags &= ~0x10000;
      if (gameState == 33)
      {
        menuDirty = true;
        menuAction = 1;
      }
      else
      {
        setPhase(menuPhase);
        startStageIntro(currentTier);
        checkStageAdvance();
      }
    }
    
    if ((menuPhase != 0) && (gameState != 33))
    {
      // Confirm bits are dropped while a phase runs, so a press is not replayed once the phase
      // ends.
      keyFlags &= ~0xc020;
      return;
    }
    
    if ((keyFlags & 0x2040) != 0)
    {
      menuDirty = true;
      moveSelection(gameState == 33, 1);
    }
    
    if ((keyFlags & 0x1010) != 0)
    {
      menuDirty = true;
      moveSelection(gameState == 33, -1);
    }
    
    // Tier changes wrap within 0..maxTier, and the event resets to 0 before a zero-step reselect.
    if (((keyFlags & 0x900) != 0) && (maxTier > 0))
    {
      menuDirty = true;
      selectedTier--;
      selectedEvent = 0;
      if (selectedTier < 0)
      {
        selectedTier = maxTier;
      }
      moveSelection(gameState == 33, 0);
    }
    
    if (((keyFlags & 0x404) != 0) && (maxTier > 0))
    {
      menuDirty = true;
      selectedTier++;
      selectedEvent = 0;
      if (selectedTier > maxTier)
      {
        selectedTier = 0;
      }
      moveSelection(gameState == 33, 0);
    }
    
    // menuDirty is not cleared here, so the intro restarts on every call while it stays set.
    if (menuDirty)
    {
      startStageIntro(selectedTier);
    }
    
    if ((keyFlags & 0xc020) != 0)
    {
      keyFlags &= ~0xc020;
      if (gameState == 33)
      {
        // Events with status -2 cannot be started from this state.
        if (eventStatus[selectedTier][selectedEvent] != -2)
        {
          currentTier = selectedTier;
          chosenEvent = selectedEvent;
          raceStep = 0;
          applyState(0, true);
          changeState(20);
          return;
        }
      }
      else if ((eventTypes[selectedTier][selectedEvent] != 5) || (eventStatus[selectedTier][selectedEvent] != -2))
      {
        if (selectedTier != currentTier)
        {
          changeState(31);
        }
        else if (eventTypes[selectedTier][selectedEvent] == 6)
        {
          setPhase(10);
          chosenEvent = selectedEvent;
          raceStep = 0;
        }
        else
        {
          setPhase(2);
        }
        
        // currentTier is updated only after changeState(31) has run, so that call still sees the
        // previous tier.
        currentTier = selectedTier;
        chosenEvent = selectedEvent;
        raceStep = 0;
      }
    }
  }
  
  private static void drawHud()
  {
    if (currentTrackCell() == 2)
    {
      speedoSprite.setPalette(1);
    }
    else
    {
      speedoSprite.setPalette(0);
    }
    
    int needleValue = raceMode == 5 ? fixedNeedle : player.getRpm();
    gfx.setClip(0, 0, screenWidth, screenHeight);
    
    int centerX = screenWidth + speedoSprite.frameOffsetX(0, 0);
    int centerY = screenHeight + speedoSprite.frameOffsetY(0, 0);
    
    speedoSprite.drawFrame(gfx, 1, screenWidth, screenHeight, 0);
    
    int radius = (speedoSprite.frameWidth(1) >> 1) - 7;
    
    // Needle angle is linear in the value: 0 gives 1536, 2600 gives 2660, and 5200 gives 3784.
    // Larger values are not clamped.
    int angle = 1536 + needleValue * 2248 / 5200;
    
    // The shift by 12 removes the fixed-point scale of FixedMath.cos and sin.
    int tipX = centerX + (FixedMath.cos(angle) * radius >> 12);
    int tipY = centerY + (FixedMath.sin(angle) * radius >> 12);
    
    gfx.setColor(15599365);
    // A 3x3 block of offset lines forms the needle body, and the single line drawn after it sits
    // on top.
    for (int offsetX = -1; offsetX <= 1; offsetX++)
    {
      for (int offsetY = -1; offsetY <= 1; offsetY++)
      {
        gfx.drawLine(centerX + offsetX, centerY + offsetY, tipX + offsetX, tipY + offsetY);
      }
    }
    gfx.setColor(16700191);
    gfx.drawLine(centerX, centerY, tipX, tipY);
    
    int speed = player.speedKmh;
    // Hundreds and tens are drawn only when reached, so there are no leading zeros; an inner zero
    // is kept, so 105 shows 1, 0, 5. Digit frames start at 5.
    if (player.speedKmh >= 100)
    {
      speedoSprite.drawFrame(gfx, 5 + speed / 100, screenWidth + speedoSprite.frameOffsetX(2, 0), screenHeight + speedoSprite.frameOffsetY(2, 0), 0);
      
      speed %= 100;
    }
    if (player.speedKmh >= 10)
    {
      speedoSprite.drawFrame(gfx, 5 + speed / 10, screenWidth + speedoSprite.frameOffsetX(3, 0), screenHeight + speedoSprite.frameOffsetY(3, 0), 0);
      
      speed %= 10;
    }
    
    speedoSprite.drawFrame(gfx, 5 + speed % 10, screenWidth + speedoSprite.frameOffsetX(4, 0), screenHeight + speedoSprite.frameOffsetY(4, 0), 0);
    
    if (currentTrackCell() == 2)
    {
      font.setPalette(0);
      font.drawText(gfx, 178, screenWidth + speedoSprite.frameOffsetX(0, 0) - 6, screenHeight + speedoSprite.frameOffsetY(1, 0) - (font.lineHeight() << 1), 3);
      // lastCheckpoint is shown one-based.
      font.drawString(gfx, RacerCar.lastCheckpoint + 1 + "/" + player.segmentCount, screenWidth + speedoSprite.frameOffsetX(0, 0) - 6, screenHeight + speedoSprite.frameOffsetY(1, 0) - font.lineHeight(), 3);
    }
  }
}
