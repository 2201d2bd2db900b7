package SOFD;

import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BootCanvas extends Canvas implements Runnable, GameListener {

    private static Sprite bgPage;    // 0
    private static Sprite loadSpriteB;     // 1
    private static Sprite enemySprite;  // 2
    private static Sprite itemSprite;   // 3

    public static Sprite[] sprites;
    public static Graphics graphics;
    public static int[] actionOffsets;
    public static Image backdropImage;
    static Image cachedImage = null;
    public static int cameraX2 = -100;
    public static int animSpeed = 5;
    public static int timeLimit = 60;
    public static int boardHeight = 60;
    public static int screenId;
    public static int animTick2;
    public static long frameDuration;
    static int selectedItem = -1;
    static int cineFrame;
    static int cineCounter;
    public static int cursorX;
    public static int cursorY;
    public static int rotation;
    public static int colIndex;
    public static int fallbackStage;
    public static int fallbackLevel;
    public static Actor playerActor;
    public static Actor bossActor;
    static int lastAction;
    public static int jumpHeight;
    public static int dirtyFlag;
    public static int[] actorBounds;
    public static int actorCount;
    public static Actor[] actorList;

    public static final int[] gradientPalette;
    public static final int[] gradientPaletteMid;
    public static final int[] gradientPaletteLow;
    public static final int[] gradientPaletteHigh;

    private static int[] jitterTable;
    private static int[] colorTable2;
    private static Image bannerImage;

    static byte[] animData;
    static byte[] animFlags;

    private static Image backBufferImage;
    private static Graphics bufferGraphics;
    private static boolean fullRedraw;
    private static int lastScore;
    private static int lastLives;
    private static int lastLevel;
    private static int lastCoins;

    public static Actor player;
    public static Actor auxActorA;
    public static Actor auxActorB;
    public static int maxActors;
    public static Actor[] activeActors;
    public static int activeActorCount;
    public static Actor[] enemyPool;
    public static int enemyUsed;
    public static int[] bulletTimers;
    public static int freeSlotCount;
    public static int maxCineActors;
    public static Actor[] cineActors;
    public static int cineActorCount;
    public static byte[] actorIdSlots;
    static short[] deadActorIds;
    public static short[] recycledIds;
    public static int recycledIdCount;
    public static int creditScroll;
    private static byte[] mapLayer0;
    private static byte[] mapLayer1;
    private static byte[] bottomTileIndex;
    private static byte[] bottomTileFlags;
    private static byte[] mapLayer5;
    private static byte[] mapLayer6;
    private static byte[] bottomTileIndexB;
    private static byte[] bottomTileFlagsB;
    public static int baseWidth;
    public static int loadedSlot;
    public static int baseHeight;
    public static int bitCount;

    private static void drawActor(int actorId, int cameraX, int cameraY) {
        setDrawColor(0xfe000000);
        // actorBounds holds five ints per actor: x, y, width, height and type.
        int x = actorBounds[actorId * 5 + 0];
        int y = actorBounds[actorId * 5 + 1];
        int width = actorBounds[actorId * 5 + 2];
        int height = actorBounds[actorId * 5 + 3];
        int type = actorBounds[actorId * 5 + 4];

        // Anything fully outside the 240x320 view around the camera is skipped.
        if ((x + width) < cameraX || (y + height) < cameraY
                || x > cameraX + 240 || y > cameraY + 320) {
            return;
        }

        // Only type 0 rectangles are clipped at the left and top screen edges. Sprite types are
        // drawn at their raw offset.
        if ((x -= cameraX) < 0 && type == 0) {
            width += x;
            x = 0;
        }
        if ((y -= cameraY) < 0 && type == 0) {
            height += y;
            y = 0;
        }

        if (type == 0) {
            fillRect(x, y, width, height);
        } else if (type == 1) {
            sprites[29].drawFrame(graphics, 0, x + 70, y + 70, 0, 0, 0);
        } else if (type == 2) {
            sprites[36].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else {
            sprites[36].drawFrame(graphics, 0, x + 40, y, 1, 0, 0);
        }
    }

    private static void tickActors() {
        int i = 0;
        while (i < actorCount) {
            if (actorList[i] != null
                    && actorList[i].isActive()) {
                actorList[i].update();
                // An attached actor is updated right after its owner, unless it carries flag 128.
                if (actorList[i].attachedActor != null
                        && actorList[i].attachedActor.isActive()
                        && (actorList[i].attachedActor.flags & 128) == 0) {
                    actorList[i].attachedActor.update();
                }
            }
            i++;
        }
    }

    public static void addActor(Actor actorToAdd) {
        actorToAdd.flags |= 32768;
        int slot;
        // Insertion keeps actorList sorted by ascending layer. A new actor goes before existing
        // actors of the same layer and before the first null slot. actorList needs room for one
        // more entry than actorCount.
        for (slot = 0; slot < actorCount
                && actorList[slot] != null
                && actorList[slot].layer < actorToAdd.layer; slot++)
            ;
        int i = actorCount;
        while (i > slot) {
            actorList[i] = actorList[i - 1];
            i--;
        }
        actorList[slot] = actorToAdd;
        actorCount++;
    }

    public static void removeActor(Actor actorToRemove) {
        // -32769 is ~32768, clearing the flag that addActor set. Only the first matching slot is
        // cleared.
        actorToRemove.flags &= -32769;
        for (int i = 0; i < actorCount; i++) {
            if (actorList[i] != actorToRemove) {
                continue;
            }
            actorList[i] = null;
            actorCount--;
            return;
        }
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actorList[i] = null;
        }
        actorCount = 0;
    }

    private static void drawPulse(int mode, int type, int x, int y) {
        // selectedItem counts frames of the pulse. The first frame draws nothing, and frame 25
        // ends the level.
        selectedItem++;
        int radius = 0;
        if (type == 9) {
            radius = selectedItem;
        } else {
            radius = 25 - selectedItem;
        }
        if ((type == 9 && mode == 1)
                || (type == 12 && mode == 1)) {
            x += Actor.offsetX;
            y += Actor.offsetY;
        }
        int bgIndex = 0;
        if ((type == 9 && mode == 0)
                || (type == 12 && mode == 1)) {
            bgIndex = 1;
        }
        if (selectedItem == 1) {
            return;
        }
        if (selectedItem < 25) {
            // The radius runs 0..24 and scales to a diameter of up to 700 pixels with alpha up to
            // 221. For example, radius 10 gives size 280 and alpha 88. Type 9 grows and other
            // types shrink.
            int size = radius * 700 / 25;
            int alpha = radius * 221 / 25;
            setDrawColor(alpha << 24 | (bgIndex == 1 ? 0x0000ff : 0xff0000));
            fillArcShape(x - (size >> 1), y - (size >> 1),
                    size, size, 0, 360);
        } else {
            endLevel();
        }
    }

    public static void drawProgressBar(int startX, int startY, int endY, int angle, int style, int markerY) {
        int stepX = 6 * lookupCos(angle);
        int stepY = 6 * lookupSin(angle);
        // Positions are kept in 8-bit fixed point. markerY is compared against the fixed-point y,
        // so it must be shifted the same way.
        int fixedX = startX << 8;
        boolean markerDrawn = false;

        int fixedY;
        int nextX;
        int nextY;
        for (fixedY = startY << 8; fixedY < endY << 8; fixedY = nextY) {
            nextX = fixedX + stepX;
            nextY = fixedY + stepY;
            int x1 = fixedX >> 8;
            int y1 = fixedY >> 8;
            int x2 = x1;
            int y2 = y1 + 4;
            boolean drawMarker = false;
            if (style == 0 && fixedY >= markerY && !markerDrawn) {
                drawMarker = true;
            }

            if (drawMarker) {
                // In a 14-tick cycle, ticks 0..9 hold frame 0 and ticks 10..13 play frames 1..4.
                int markerFrame = animTick2 % 14;
                if (markerFrame <= 9) {
                    sprites[24].drawAnimFrame(graphics, 14, 0, x1, y1 + 3, 0, 0, 0);
                } else {
                    sprites[24].drawAnimFrame(graphics, 14, markerFrame - 9, x1, y1 + 3, 0, 0, 0);
                }

                // The marker is drawn once, at the first step at or past markerY.
                ++nextY;
                markerDrawn = true;
            } else {
                setDrawColor(0xffffff);
                drawLine(x1, y1, x2, y2);
                setDrawColor(0xc6c6c6);
                drawLine(x1 - 2, y1 + 2, x2 - 2, y2 + 2);
                drawLine(x1 + 1, y1 + 2, x2 + 1, y2 + 2);
                setDrawColor(0x747474);
                drawLine(x1 - 1, y1, x2 - 1, y2);
                setDrawColor(0x646464);
                drawLine(x1 - 3, y1 + 2, x2 - 3, y2 + 2);
                drawLine(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
            }

            fixedX = nextX;
        }

    }

    private static void drawHealthBar(int value, int max) {
        if (jumpHeight > 0) {
            return;
        }
        // 11141120 is 170 << 16, so this is value * 170 / max in 16.16 fixed point. For example,
        // value 50 and max 100 give 85. max must not be 0.
        int width = value * (11141120 / max) >> 16;
        // A full bar is forced to exactly 170 because truncation can leave it a pixel short.
        if (value == max) {
            width = 170;
        }
        int[] colors = gradientPaletteHigh;
        // 113 and 56 split the 170-pixel bar roughly into thirds, each with its own colour set.
        if (width >= 113) {
            colors = gradientPaletteMid;
        } else if (width >= 56) {
            colors = gradientPaletteLow;
        }
        drawSegmentedPanel(35, 255, 170, width, gradientPalette, colors);
    }

    public static void drawRandomStrokes(int start, int length, int center) {
        int end = start + length;
        // Strokes run down the rows start..start+length around column center. Rows are clipped to
        // 0..320, and a center outside 1..240 draws nothing.
        if (start > 320 || end < 0 || center <= 0 || center > 240) {
            return;
        }
        if (start < 0) {
            start = 0;
        }
        if (end > 320) {
            end = 320;
        }

        for (int stroke = 0; stroke < 3; ++stroke) {
            setDrawColor(colorTable2[randomRange(0, 3)]);
            int direction = randomRange(0, 2);
            int stepScale = randomRange(5, 7);
            int amplitude = randomRange(2, 4);
            int pos = start;
            int offset = center - randomRange(0, 3);
            int nextPos = start;
            int roll;
            int nextOffset;
            // direction picks which side of center the zig-zag starts on. Each segment length is
            // stepScale times a jitterTable entry divided by 1000.
            if (direction == 0) {
                while (pos < end - 5 || nextPos < end - 5) {
                    nextPos = pos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    nextOffset = center - amplitude + randomRange(-1, 2);
                    drawLine(offset, pos, nextOffset, nextPos);
                    roll = randomRange(0, 4);
                    // Sometimes a one-pixel vertical tick is added and the next segment starts
                    // below it.
                    if (roll == 0) {
                        drawLine(nextOffset, nextPos, nextOffset, nextPos + 1);
                        ++nextPos;
                    }

                    pos = nextPos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    offset = center + amplitude + randomRange(-1, 2);
                    drawLine(nextOffset, nextPos, offset, pos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(offset, pos, offset, pos + 1);
                        ++pos;
                    }
                }
            } else {
                while (pos < end - 5 || nextPos < end - 5) {
                    nextPos = pos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    nextOffset = center + amplitude + randomRange(-1, 2);
                    drawLine(offset, pos, nextOffset, nextPos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(nextOffset, nextPos, nextOffset, nextPos + 1);
                        ++nextPos;
                    }

                    pos = nextPos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    offset = center - amplitude + randomRange(-1, 2);
                    drawLine(nextOffset, nextPos, offset, pos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(offset, pos, offset, pos + 1);
                        ++pos;
                    }
                }
            }
        }

    }

    /**
     * Assets load in stages by type. 0 opens "/24" and reads the first sprite after a short pause
     * and a GC. 1..3 read the other sprites. 4 closes the stream and forces a full map redraw.
     * 5..8 build images for a chosen image set. animData and animFlags hold four bytes per index,
     * one per sprite.
     */
    private static void loadAsset(int type, int index) throws Exception {
        if (type == 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            System.gc();
            loadResource("/24");
            bgPage = loadSprite(animData[index * 4 + 0]);
        } else if (type == 1) {
            loadSpriteB = loadSprite(animData[index * 4 + 1]);
        } else if (type == 2) {
            enemySprite = loadSprite(animData[index * 4 + 2]);
        } else if (type == 3) {
            itemSprite = loadSprite(animData[index * 4 + 3]);
        } else if (type == 4) {
            fullRedraw = true;
            closeStream();
        } else if (type == 5) {
            byte frame = animFlags[index * 4 + 0];
            // Screen 20 at index 11 always uses image set 1.
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            bgPage.imageSet = frame;
            bgPage.buildImages(frame, 0, -1, -1);
            bgPage.freeData();
            // Only the built banner image is kept, and bgPage is dropped so its sprite can be
            // collected. Type 5 therefore needs type 0 to have run first.
            bannerImage = bgPage.images[frame][0];
            bgPage = null;
        } else if (type == 6) {
            byte frame = animFlags[index * 4 + 1];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            loadSpriteB.imageSet = frame;
            loadSpriteB.buildImages(frame, 0, -1, -1);
            loadSpriteB.freeData();
        } else if (type == 7) {
            byte frame = animFlags[index * 4 + 2];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            enemySprite.imageSet = frame;
            enemySprite.buildImages(frame, 0, -1, -1);
            enemySprite.freeData();
        } else if (type == 8) {
            byte frame = animFlags[index * 4 + 3];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            itemSprite.imageSet = frame;
            itemSprite.buildImages(frame, 0, -1, -1);
            itemSprite.freeData();
        }
    }

    private static void clearBackdrop() {
        bannerImage = null;
    }

    private static void initBackBuffer() {
        if (backBufferImage == null) {
            // The buffer is one 20-pixel tile wider and taller than the 240x320 screen. This lets
            // it hold a partly scrolled-in column and row, and it is used as a wrapping ring.
            backBufferImage = ImageLoader.createBlankImage(260, 340);
        }
        if (bufferGraphics == null) {
            bufferGraphics = backBufferImage.getGraphics();
        }
        fullRedraw = true;
    }

    private static void refreshTiles(int cameraX, int cameraY, boolean allowOverflow) {
        if (cameraY < 0) {
            // Java integer division truncates toward zero, so a camera at y = -5 would map to tile
            // row 0 instead of -1. Shifting back one tile first gives -25 / 20 = -1; the shift is
            // undone once the four tile bounds are taken.
            cameraY -= 20;
        }

        int redrawTileX1 = cameraX / 20;
        int redrawTileX2 = (cameraX + 240 - 1) / 20;
        int redrawTileY1 = cameraY / 20;
        int redrawTileY2 = (cameraY + 320 - 1) / 20;
        if (cameraY < 0) {
            cameraY += 20;
        }

        int tileX1;
        if (redrawTileX1 < 0) {
            tileX1 = redrawTileX1 = 0;
        } else {
            tileX1 = redrawTileX1;
            if (redrawTileX1 > baseWidth - 1 && !allowOverflow) {
                redrawTileX1 = baseWidth - 1;
            }
        }
        int tileX2 = redrawTileX2;

        if (redrawTileY1 < 0) {
            redrawTileY1 = 0;
        } else if (redrawTileY1 > baseHeight - 1) {
            redrawTileY1 = baseHeight - 1;
        }

        // lastScore/lastLevel hold the previous first and last tile column, and
        // lastLives/lastCoins the previous first and last row. If the old and new windows don't
        // overlap, everything is redrawn. Otherwise only the newly exposed columns are drawn, and
        // tileX1/tileX2 are narrowed so the row pass below doesn't draw those columns twice.
        if (!fullRedraw && (redrawTileX1 != lastScore || redrawTileX2 != lastLevel)) {
            if (redrawTileX2 < lastScore || redrawTileX1 > lastLevel) {
                fullRedraw = true;
            } else if (redrawTileX1 < lastScore) {
                tileX1 = lastScore;
                redrawTiles(redrawTileX1, redrawTileY1, lastScore - 1, redrawTileY2);
            } else if (redrawTileX2 > lastLevel) {
                tileX2 = lastLevel;
                redrawTiles(lastLevel + 1, redrawTileY1, redrawTileX2, redrawTileY2);
            }
        }

        if (!fullRedraw && (redrawTileY1 != lastLives || redrawTileY2 != lastCoins)) {
            if (redrawTileY2 < lastLives || redrawTileY1 > lastCoins) {
                fullRedraw = true;
            } else if (redrawTileY1 < lastLives) {
                redrawTiles(tileX1, redrawTileY1, tileX2, lastLives - 1);
            } else if (redrawTileY2 > lastCoins) {
                redrawTiles(tileX1, lastCoins + 1, tileX2, redrawTileY2);
            }
        }

        if (fullRedraw) {
            fullRedraw = false;
            redrawTiles(redrawTileX1, redrawTileY1, redrawTileX2, redrawTileY2);
        }

        lastScore = redrawTileX1;
        lastLives = redrawTileY1;
        lastLevel = redrawTileX2;
        lastCoins = redrawTileY2;
        drawWrappedMap(cameraX, cameraY);
    }

    private static void redrawTiles(int startTileX, int startTileY, int endTileX, int endTileY) {
        for (int j = startTileY; j <= endTileY; ++j) {
            // 13 and 17 are the tile counts of the 260x340 ring buffer, so map tile (i, j) always
            // lands in the same buffer cell. Only the map x index wraps on baseWidth; j is used as
            // is.
            int tileY = j % 17;
            int mapY = j;
            for (int i = startTileX; i <= endTileX; ++i) {
                int tileX = i % 13;
                drawTopTile(bufferGraphics, tileX * 20, tileY * 20, i % baseWidth + mapY * baseWidth);
            }
        }
    }

    private static void drawTileLayer(int cameraX, int cameraY, int layerId) {
        if (cameraY < 0) {
            cameraY -= 20;
        }
        int startTileX = cameraX / 20;
        int startTileY = cameraY / 20;
        int endTileX = (cameraX + 240 - 1) / 20;
        int endTileY = (cameraY + 320 - 1) / 20;

        applyClip(0, 0, 240, 320);
        if (cameraY < 0) {
            cameraY += 20;
        }
        // This local shadows the static dirtyFlag and holds the screen x of the current tile
        // column.
        int dirtyFlag = startTileX * 20 - cameraX;

        for (int i = startTileX; i <= endTileX; ++i) {
            int drawY = startTileY * 20 - cameraY + 0;
            int mapY = i;
            // Layer 2 wraps columns on loadedSlot width and layer 1 on creditScroll width. Layer 1
            // draws two overlay maps, and layer 0 draws nothing.
            if (layerId == 2 && i >= loadedSlot) {
                mapY = i % loadedSlot;
            } else if (layerId == 1 && i >= creditScroll) {
                mapY = i % creditScroll;
            }

            for (int j = startTileY; j <= endTileY; ++j) {
                if (layerId == 1) {
                    drawBottomTile(graphics, mapLayer5, mapLayer6, enemySprite, dirtyFlag, drawY, mapY + j * creditScroll);
                    drawBottomTile(graphics, bottomTileIndexB, bottomTileFlagsB, itemSprite, dirtyFlag, drawY, mapY + j * creditScroll);
                } else if (layerId != 0) {
                    drawBottomTile(graphics, mapLayer0, mapLayer1, loadSpriteB, dirtyFlag, drawY, mapY + j * loadedSlot);
                }
                drawY += 20;
            }
            dirtyFlag += 20;
        }

    }

    private static void drawMapPart(int x, int y, int cropWidth, int cropHeight, int screenX, int screenY) {
        applyClip(screenX, screenY, cropWidth, cropHeight);
        drawImage(backBufferImage, screenX - x, screenY - y, 0);
    }

    private static void drawWrappedMap(int cameraX, int cameraY) {
        if (cameraY < 0) {
            // Java % keeps the sign, so a negative y is moved into 0..339 first. For example, -30
            // % 340 + 340 = 310.
            cameraY = cameraY % 340 + 340;
        }

        int cropX1 = cameraX % 260;
        int cropY1 = cameraY % 340;
        int cropX2 = (cameraX + 240) % 260;
        int cropY2 = (cameraY + 320) % 340;

        // The 260x340 back buffer wraps in both axes, so the 240x320 view can straddle an edge and
        // need up to four blits. For example, cameraX = 250 gives cropX1 = 250 and cropX2 = 490 %
        // 260 = 230. That draws 10 columns from x 250, then 230 columns from x 0 at screen x 10.
        if (cropX2 > cropX1) {
            if (cropY2 > cropY1) {
                drawMapPart(cropX1, cropY1, 240, 320, 0, 0);
            } else {
                drawMapPart(cropX1, cropY1, 240, 320 - cropY2, 0, 0);
                drawMapPart(cropX1, 0, 240, cropY2, 0, 320 - cropY2);
            }
        } else if (cropY2 > cropY1) {
            drawMapPart(cropX1, cropY1, 240 - cropX2, 320, 0, 0);
            drawMapPart(0, cropY1, cropX2, 320, 240 - cropX2, 0);
        } else {
            drawMapPart(cropX1, cropY1, 240 - cropX2, 320 - cropY2, 0, 0);
            drawMapPart(cropX1, 0, 240 - cropX2, cropY2, 0, 320 - cropY2);
            drawMapPart(0, cropY1, cropX2, 320 - cropY2, 240 - cropX2, 0);
            drawMapPart(0, 0, cropX2, cropY2, 240 - cropX2, 320 - cropY2);
        }

    }

    private static void drawTopTile(Graphics graphics, int drawX, int drawY, int tileIndex) {
        if ((bottomTileIndex[tileIndex] & 255) == 255) {
            return;
        }

        int sourceX = 0;
        int mirror = bottomTileIndex[tileIndex] & 255;
        // Transform bits are packed four tiles per byte, two bits each, with the first tile in the
        // highest pair. Bit 0 selects 2 and bit 1 adds 1 to the drawRegion transform, so both bits
        // together give 3.
        int flagIndex = bottomTileFlags[tileIndex >> 2];
        int flip = flagIndex & 255;
        int flip2 = flip >> (3 - (tileIndex & 3)) * 2 & 3;
        if (flip2 != 0) {
            if ((flip2 & 1) != 0) {
                sourceX = 2;
            }
            if ((flip2 & 2) != 0) {
                sourceX |= 1;
            }
        }

        // The banner image is a grid of 20x20 tiles read left to right. With a 100-pixel-wide
        // image, tile 7 sits at x = 140 % 100 = 40, y = 140 / 100 * 20 = 20. An index byte of 255
        // means no tile was drawn.
        int sourceX2 = mirror * 20 % bannerImage.getWidth();
        int sourceY = mirror * 20 / bannerImage.getWidth() * 20;
        graphics.drawRegion(bannerImage, sourceX2, sourceY, 20, 20, sourceX, drawX, drawY, 20);
    }

    private static void drawBottomTile(Graphics graphics, byte[] tileIndexTable, byte[] tileFlagTable, Sprite sprite, int drawX, int drawY, int tileIndex) {
        // An out-of-range index is logged and sets screenId to 11.
        if (tileIndex < 0 || tileIndex >= tileIndexTable.length) {
            System.out.println("invalid bottom map index : " + tileIndex);
            screenId = 11;
        }
        if ((tileIndexTable[tileIndex] & 255) == 255) {
            return;
        }

        int sourceX = 0;
        int mirror = tileIndexTable[tileIndex] & 255;
        int flagIndex = tileFlagTable[tileIndex >> 2];
        int flip = flagIndex & 255;
        int flip2 = flip >> (3 - (tileIndex & 3)) * 2 & 3;
        if (flip2 != 0) {
            if ((flip2 & 1) != 0) {
                sourceX = 2;
            }
            if ((flip2 & 2) != 0) {
                sourceX |= 1;
            }
        }
        // Bottom tiles are drawn from separate per-tile images in the sprite's current image set,
        // not from an atlas.
        graphics.drawRegion(sprite.images[sprite.imageSet][mirror], 0, 0, 20, 20, sourceX, drawX, drawY, 20);
    }

    public static void registerActor(Actor actorToRegister) {
        actorToRegister.slotIndex = -98;
        // Freed slot indexes are reused last-in first-out before the list grows. When the list is
        // full, the actor is only logged and is not stored.
        if (freeSlotCount > 0) {
            activeActors[bulletTimers[--freeSlotCount]] = actorToRegister;
        } else if (activeActorCount >= maxActors) {
            System.out.println("s_actors_num exceed maxnum" + maxActors);
            for (int i = 0; i < activeActorCount; i++) {
                System.out.println(i + " actor == " + activeActors[i].actorType + "   anim: " + activeActors[i].anim);
            }
        } else {
            activeActors[activeActorCount++] = actorToRegister;
        }
    }

    public static void unregisterActor(Actor actorToUnregister) {
        if (actorToUnregister == null) {
            return;
        }
        actorToUnregister.setLink(null);
        actorToUnregister.target = null;
        actorToUnregister.source = null;
        actorToUnregister.leader = null;
        actorToUnregister.follower = null;
        actorToUnregister.holder = null;
        actorToUnregister.heldActor = null;
        actorToUnregister.trigger = null;
        actorToUnregister.pathNode = null;
        // With flag 8192 set, removal is only flagged with 1024 and the actor stays in every list.
        // Its references are still cleared above.
        if ((actorToUnregister.flags & 8192) != 0) {
            actorToUnregister.flags |= 1024;
            return;
        }
        if (Actor.focusActor == actorToUnregister) {
            Actor.focusActor = null;
        }
        for (int i = 0; i < activeActorCount; ++i) {
            if (activeActors[i] == actorToUnregister) {
                if (actorToUnregister.slotIndex != -98) {
                    // -99 marks the id slot as free; -98 means the actor never took one.
                    actorIdSlots[actorToUnregister.slotIndex] = -99;
                }
                if ((activeActors[i].flags & 512) != 0) {
                    recycledIds[recycledIdCount++] = (short) activeActors[i].id;
                }
                activeActors[i].destroy();
                activeActors[i] = null;
                // The slot is nulled, not compacted, and its index is pushed onto the free stack
                // in bulletTimers. activeActorCount never shrinks here, so loops over activeActors
                // must skip nulls.
                bulletTimers[freeSlotCount++] = i;
                break;
            }
        }
        for (int i = 0; i < enemyUsed; ++i) {
            if (enemyPool[i] == actorToUnregister) {
                enemyPool[i] = null;
                break;
            }
        }
        if (Actor.trackedActors != null) {
            for (int i = 0; i < Actor.trackedActors.length; ++i) {
                if (Actor.trackedActors[i] == actorToUnregister) {
                    Actor.trackedActors[i] = null;
                    break;
                }
            }
        }
        if (Actor.sharedActors != null) {
            for (int i = 0; i < Actor.sharedActors.length; ++i) {
                if (Actor.sharedActors[i] == actorToUnregister) {
                    Actor.sharedActors[i] = null;
                    break;
                }
            }
        }
        if (Actor.watchedActors != null) {
            for (int i = 0; i < Actor.watchedActors.length; ++i) {
                if (Actor.watchedActors[i] == actorToUnregister) {
                    Actor.watchedActors[i] = null;
                    break;
                }
            }
        }
        if (Actor.currentTarget == actorToUnregister) {
            Actor.currentTarget = null;
        }
    }

    public static Actor findChildActor(Actor actorToFind) {
        if (actorToFind == null) {
            return null;
        }
        for (int i = 0; i < activeActorCount; ++i) {
            // Only the first active actor whose parent matches is returned.
            if (activeActors[i] != null && activeActors[i].parent == actorToFind) {
                return activeActors[i];
            }
        }
        return null;
    }

    public static Actor findActorById(int actorId) {
        // Lookup order is player, active actors, auxActorA, auxActorB. With duplicate ids, the
        // first match wins.
        if (player != null && player.id == actorId) {
            return player;
        }
        for (int i = 0; i < activeActorCount; ++i) {
            if (activeActors[i] != null && activeActors[i].id == actorId) {
                return activeActors[i];
            }
        }
        if (auxActorA != null && actorId == auxActorA.id) {
            return auxActorA;
        }
        if (auxActorB != null && actorId == auxActorB.id) {
            return auxActorB;
        }
        return null;
    }

    private static void addCineActor(Actor actorToAdd) {
        // When the cine list is full, the actor is logged and dropped.
        if (cineActorCount >= maxCineActors) {
            System.out.print("s_cine_actors_num exceed maxnum" + maxCineActors);
            return;
        }
        cineActors[cineActorCount++] = actorToAdd;
    }

    private static void clearCineActors() {
        for (int i = 0; i < cineActorCount; ++i) {
            cineActors[i] = null;
        }
        cineActorCount = 0;
    }

    private static Actor findCineActorById(int actorId) {
        for (int i = 0; i < cineActorCount; ++i) {
            if (cineActors[i] != null && cineActors[i].id == actorId) {
                return cineActors[i];
            }
        }
        return null;
    }

    public static void saveActor(Actor actorToSave, int slotIndex) {
        // Each save slot is 18 bytes: anim and frame are 1 byte each, posX and posY 2 each, and
        // state, flags and timer 4 each. Anim and frame are cut to a byte and positions to a
        // short.
        Actor.saveBuffer[slotIndex * 18 + 0] = (byte) actorToSave.anim;
        Actor.saveBuffer[slotIndex * 18 + 1] = (byte) actorToSave.frame;
        writeShort(Actor.saveBuffer, slotIndex * 18 + 2, (short) actorToSave.posX);
        writeShort(Actor.saveBuffer, slotIndex * 18 + 4, (short) actorToSave.posY);
        writeInt(Actor.saveBuffer, slotIndex * 18 + 6, actorToSave.state);
        writeInt(Actor.saveBuffer, slotIndex * 18 + 10, actorToSave.flags);
        writeInt(Actor.saveBuffer, slotIndex * 18 + 14, actorToSave.timer);
    }

    private static void loadActor(Actor actorToLoad, int slotIndex) {
        // The bytes come back sign-extended, so an anim or frame above 127 loads as a negative
        // value.
        actorToLoad.anim = Actor.saveBuffer[slotIndex * 18 + 0];
        actorToLoad.frame = Actor.saveBuffer[slotIndex * 18 + 1];
        actorToLoad.posX = readShortAt(Actor.saveBuffer, slotIndex * 18 + 2);
        actorToLoad.posY = readShortAt(Actor.saveBuffer, slotIndex * 18 + 4);
        actorToLoad.state = readIntAt(Actor.saveBuffer, slotIndex * 18 + 6);
        actorToLoad.flags = readIntAt(Actor.saveBuffer, slotIndex * 18 + 10);
        actorToLoad.timer = readIntAt(Actor.saveBuffer, slotIndex * 18 + 14);
    }

}
