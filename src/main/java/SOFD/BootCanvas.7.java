package SOFD;

import SellaNia.GameListener;
import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class BootCanvas extends Canvas implements Runnable, GameListener {
   static Sprite font;
   private static Sprite bgPage;
   private static Sprite loadSpriteB;
   private static Sprite enemySprite;
   private static Sprite itemSprite;
   public static Sprite[] sprites;
   private static Image backgroundImage2;
   static int frameDelta;
   public static int[] backdropPixels;
   public static Image backdropImage;
   public static boolean loaded = false;
   public static int timeLimit = 60;
   public static int boardHeight = 60;
   public static int comboCount = 0;
   public static int hudY = 60;
   public static int hudWidth = 60;
   public static int lives = 0;
   public static int budget = 0;
   public static int screenId;
   public static int animTick;
   public static int animTick2;
   public static long lastFrameTime;
   public static long frameDuration;
   public static int elapsed;
   public static boolean censoredFlag = false;
   static int cineFrame;
   static int cineCounter;
   public static int cameraX;
   public static int cameraY;
   public static int coinCount;
   public static int deathCount;
   public static int combo;
   public static int cursorX;
   public static int cursorY;
   public static int[] cameraBounds;
   public static boolean clampedBottom;
   public static boolean levelEventFlag;
   public static int cameraMode;
   public static int activeActorId;
   public static int bonusParamA;
   public static int colIndex;
   public static int fallbackStage;
   public static int fallbackLevel;
   public static Actor playerActor;
   public static Actor bossActor;
   static int gameMode;
   static int shakeX;
   public static int languageIndex;
   public static int bossSpawn;
   public static int bulletCount;
   public static int dropDelay;
   public static int animFrame;
   public static int[] itemSlots;
   public static int selectedLevel;
   public static int levelIndex;
   public static boolean gameActive;
   public static int focusIndex2;
   public static boolean isPaused;
   public static boolean playerRemoved;
   public static boolean bossDead;
   public static int dirtyFlag;
   public static String titleText;
   public static int dy;
   public static int currentUnit;
   public static int actorTotal;
   private static Image bannerImage;
   static byte[] animData;
   public static Actor player;
   public static Actor boss;
   public static Actor auxActorA;
   public static Actor auxActorB;
   public static Actor bossActor2;
   public static int maxActors;
   public static int actorSlots;
   public static int enemySlots;
   public static Actor[] activeActors;
   public static int activeActorCount;
   public static Actor[] actorPool;
   public static int actorPoolCount;
   public static Actor[] enemyPool;
   public static int enemyPoolCount;
   public static int[] bulletTimers;
   public static int freeSlotCount;
   public static int maxCineActors;
   public static Actor[] cineActors;
   public static int cineActorCount;
   public static byte[] actorIdSlots;
   static short[] deadActorIds;
   public static byte[] levelData3;
   private static String[] labels;
   private static int[] keyBindings;
   public static short[][] stageLayout;
   public static short[] recycledIds;
   public static int recycledIdCount;
   public static short[] rowLimits;
   private static boolean pendingReload;
   static int[] fadeTable;
   public static final int[] colorTable;
   public static int bonusKind;
   static int bonusCount;
   public static boolean fogEnabled;
   public static boolean flipX;
   public static boolean confirmed;
   public static boolean animDone;
   public static int focusIndex;
   public static int bonusParamB;
   public static int[] activeIds;
   public static boolean hasFourthUnit;
   static final int[] gotoOffsets;
   static boolean arrowActive;
   static final int[] hitMasks;
   static byte[] bufferData;
   static boolean accentOn;
   public static int bitCount;
   private static boolean hasCheat;
   private static boolean clockRunning;

   /**
    * Packs the chain head into Actor.headState as 14 shorts at even offsets 0 to 26, 28 bytes in
    * all; chainActive is stored as 1 or 0. loadActorState reads the same offsets in the same
    * order, so both methods must change together.
    */
   public static void saveActorState(Actor actor) {
      writeShort(Actor.headState, 0, (short) actor.action);
      writeShort(Actor.headState, 2, (short) actor.actionTimer);
      writeShort(Actor.headState, 4, (short) actor.facing);
      writeShort(Actor.headState, 6, (short) actor.offsetY);
      writeShort(Actor.headState, 8, (short) actor.speed);
      writeShort(Actor.headState, 10, (short) actor.targetX);
      writeShort(Actor.headState, 12, (short) actor.targetY);
      writeShort(Actor.headState, 14, (short) Actor.chainCounter);
      writeShort(Actor.headState, 16, (short) Actor.chainTimer);
      writeShort(Actor.headState, 18, (short) Actor.chainDirection);
      writeShort(Actor.headState, 20, (short) Actor.chainSpeed);
      writeShort(Actor.headState, 22, (short) Actor.chainLength);
      writeShort(Actor.headState, 24, (short) (Actor.chainActive? 1 : 0));
      writeShort(Actor.headState, 26, (short) Actor.chainDelay);
   }

   private static void loadActorState(Actor actor) {
      actor.action = readShortAt(Actor.headState, 0);
      actor.actionTimer = readShortAt(Actor.headState, 2);
      actor.facing = readShortAt(Actor.headState, 4);
      actor.offsetY = readShortAt(Actor.headState, 6);
      actor.speed = readShortAt(Actor.headState, 8);
      actor.targetX = readShortAt(Actor.headState, 10);
      actor.targetY = readShortAt(Actor.headState, 12);
      Actor.chainCounter = readShortAt(Actor.headState, 14);
      Actor.chainTimer = readShortAt(Actor.headState, 16);
      Actor.chainDirection = readShortAt(Actor.headState, 18);
      Actor.chainSpeed = readShortAt(Actor.headState, 20);
      Actor.chainLength = readShortAt(Actor.headState, 22);
      Actor.chainActive = readShortAt(Actor.headState, 24) == 1;
      Actor.chainDelay = readShortAt(Actor.headState, 26);
   }

   // each chain segment occupies 20 bytes in the segment buffer
   public static void saveActorSlot(Actor actor, int slot) {
      writeShort(Actor.segmentStates, slot * 20 + 0, (short) actor.posX);
      writeShort(Actor.segmentStates, slot * 20 + 2, (short) actor.posY);
      // velocityX and velocityY are cast to short before being stored, so only their low 16 bits
      // survive the round trip, sign-extended when read back as ints.
      writeInt(Actor.segmentStates, slot * 20 + 4, (short) actor.velocityX);
      writeInt(Actor.segmentStates, slot * 20 + 8, (short) actor.velocityY);
      writeInt(Actor.segmentStates, slot * 20 + 12, actor.moveState);
      writeInt(Actor.segmentStates, slot * 20 + 16, actor.flags);
   }

   private static void loadActorSlot(Actor actor, int slot) {
      actor.posX = readShortAt(Actor.segmentStates, slot * 20 + 0);
      actor.posY = readShortAt(Actor.segmentStates, slot * 20 + 2);
      actor.velocityX = readIntAt(Actor.segmentStates, slot * 20 + 4);
      actor.velocityY = readIntAt(Actor.segmentStates, slot * 20 + 8);
      actor.moveState = readIntAt(Actor.segmentStates, slot * 20 + 12);
      actor.flags = readIntAt(Actor.segmentStates, slot * 20 + 16);
   }

   private static boolean isSpecialTile(int type) {
      return type == 35 || type == 23 || type == 48 || type == 82;
   }

   private static void loadLevelData(boolean restoring) {
      int pos = 0;
      if(!restoring) {
         // A fresh load clears every slot. A restore keeps the slots read from the save buffer so
         // their marks can be checked below.
         for(int slot = 0; slot < maxActors; ++slot) {
            actorIdSlots[slot] = 0;
         }
      }

      int spawnCount = 0;

      while(pos < levelData3.length) {
         // each record: a field count followed by little-endian 16-bit fields
         byte fieldCount = levelData3[pos++];
         int recordStart = pos;

         int idx;
         for(idx = 0; idx < fieldCount; ++idx) {
            deadActorIds[idx] = (short)((levelData3[pos++] & 255) + (levelData3[pos++] << 8));
         }

         boolean removed = false;

         for(idx = 0; idx <= recycledIdCount; ++idx) {
            if(recycledIds[idx] == deadActorIds[1]) {
               removed = true;
               break;
            }
         }

         // A skipped record still advances spawnCount, so spawn indexes keep lining up with the
         // same actorIdSlots entries on every load.
         if(removed) {
            ++spawnCount;
         } else {
            Actor actor = null;
            short type;
            if((type = deadActorIds[0]) != 0) {
               int spawnIndex = spawnCount++;
               if(!restoring) {
                  actor = new Actor(deadActorIds, recordStart, fieldCount);
                  actor.spawnIndex = spawnIndex;
               } else {
                  // When restoring, a slot marked -99 whose type passes isSpecialTile is not
                  // spawned again. spawnCount has already moved past that slot.
                  if(actorIdSlots[spawnCount - 1] == -99 && isSpecialTile(type)) {
                     continue;
                  }

                  actorIdSlots[spawnCount - 1] = 0;
                  actor = new Actor(deadActorIds, recordStart, fieldCount);
                  actor.spawnIndex = spawnIndex;
               }
            }

            // Type 0 records keep only the first player, and type 69 fills auxActorA and then
            // auxActorB; later records of those types are ignored. These records never reach
            // registerActor.
            if(type == 0) {
               if(player == null) {
                  player = new Actor(deadActorIds, recordStart, fieldCount);
               }
            } else if(type == 69) {
               if(auxActorA == null) {
                  auxActorA = new Actor(deadActorIds, recordStart, fieldCount);
               } else if(auxActorB == null) {
                  auxActorB = new Actor(deadActorIds, recordStart, fieldCount);
               }
            } else {
               registerActor(actor);
               if(actor.subType == 28 && bossActor2 == null) {
                  bossActor2 = actor;
               }

               // This writes to the last entry of activeActors and relies on it being the actor
               // just registered.
               activeActors[activeActorCount - 1].spawnIndex = spawnCount - 1;
               actor.activate();
            }
         }
      }

      finishActorSetup();
   }

   private static void resetLevel() {
      // Actors are released before the pools are cleared and before the counters and references
      // are reset to empty.
      for(int i = 0; i < activeActorCount; ++i) {
         if(activeActors[i] != null) {
            activeActors[i].release();
            activeActors[i] = null;
         }
      }

      clearActorPools();
      resetEffects();
      Actor.activeTarget = null;
      Actor.lastTarget = null;
      activeActorCount = 0;
      freeSlotCount = 0;
      actorTotal = 0;
      player = null;
      auxActorA = null;
      auxActorB = null;
      boss = null;
      playerActor = null;
      bossActor2 = null;
      Actor.heldActor = null;
      Actor.mountActor = null;
      Actor.contactActor = null;
      activeActorId = -1;
      levelEventFlag = false;
      resetView();
   }

   private static void loadTitleScreen() throws Exception {
      loadResource("/1");
      font = loadSprite(0);
      closeStream();
   }

   private static void loadMenuScreen() throws Exception {
      loadResource("/2");
      sprites[33] = loadSprite(33);
      sprites[31] = loadSprite(31);
      sprites[31].buildFrames(0, 0, -1, -1);
      sprites[31].freeRawData();
   }

   private static void loadBackground() throws Exception {
      sprites[17] = loadSprite(17);
      closeStream();
   }

   private static void loadStage(int stage) throws Exception {
      // Chunk 0 holds the level records and chunk 1 the scripts. The stream is closed before the
      // scripts are parsed.
      loadResource(labels[stage]);
      byte[] levelBytes = readChunk(0);
      byte[] scriptBytes = readChunk(1);
      closeStream();
      levelData3 = levelBytes;
      loadScripts(scriptBytes);
   }

   private static void markRequiredPages() {
      for(int page = 0; page < 52; ++page) {
         keyBindings[page] = 0;
      }

      // Records with more than 20 fields would overrun this buffer.
      short[] fields = new short[20];
      int pos = 0;

      while(pos < levelData3.length) {
         byte fieldCount = levelData3[pos++];

         for(int idx = 0; idx < fieldCount; ++idx) {
            fields[idx] = (short)((levelData3[pos++] & 255) + (levelData3[pos++] << 8));
         }

         // A typeToSpritePage entry of -1 means the type needs no page. markPage likewise ignores
         // negative pages.
         if(fields[0] < Actor.typeToSpritePage.length && Actor.typeToSpritePage[fields[0]] != -1) {
            keyBindings[Actor.typeToSpritePage[fields[0]]] = 1;
         }

         if(fields[0] == 42 || fields[0] == 78) {
            markPage(18);
            if(fields[0] == 78) {
               markPage(44);
            }
         } else if(fields[0] == 41) {
            markPage(29);
            markPage(30);
            markPage(36);
         } else if(fields[0] == 38) {
            markPage(20);
         }
      }

      markPage(17);
      markPage(50);
      if(levelIndex <= 1) {
         markPage(22);
      }

      markPage(31);
      markPage(37);
      markPage(16);
      markPage(38);
      markPage(51);
      markPage(42);
      if(levelIndex <= 1) {
         markPage(23);
      }

      if(levelIndex == 0) {
         markPage(35);
         markPage(49);
         markPage(13);
      } else if(levelIndex == 6) {
         markPage(48);
         markPage(49);
         markPage(13);
         markPage(14);
         markPage(11);
      } else if(levelIndex == 8) {
         markPage(48);
         markPage(49);
         markPage(13);
      } else if(levelIndex == 9) {
         markPage(48);
         markPage(49);
      } else if(levelIndex == 4) {
         markPage(49);
      }

      markPage(38);
      if(keyBindings[Actor.typeToSpritePage[14]] == 1) {
         markPage(25);
      }

      if(keyBindings[Actor.typeToSpritePage[73]] == 1 || keyBindings[Actor.typeToSpritePage[83]] == 1 || levelIndex != 4 && levelIndex != 6) {
         markPage(19);
      }

      if(keyBindings[Actor.typeToSpritePage[13]] == 1) {
         markPage(11);
      }

      if(keyBindings[Actor.typeToSpritePage[90]] == 1) {
         markPage(14);
      }

      if(keyBindings[Actor.typeToSpritePage[90]] == 1 || keyBindings[Actor.typeToSpritePage[92]] == 1) {
         markPage(15);
      }

      if(keyBindings[Actor.typeToSpritePage[83]] == 1) {
         markPage(19);
         markPage(44);
      }

      markPage(3);
   }

   private static void markPage(int page) {
      if(page >= 0) {
         keyBindings[page] = 1;
      }

   }

   // performs one step of the level loading sequence; returns true once all steps are done
   private static boolean runLoadStep(int step) {
      try {
         System.out.println(step);
         if(step == 1) {
            backgroundImage2 = null;
            gameActive = false;
            // Level text is loaded only for no language code or for "SP", "BR" or "EN".
            if(GloftGLMH.lastUrl == null || GloftGLMH.lastUrl.equals("SP") || GloftGLMH.lastUrl.equals("BR") || GloftGLMH.lastUrl.equals("EN")) {
               loadText(1 + levelIndex);
            }

            if(levelIndex == 8 || levelIndex == 9) {
               focusIndex2 = -1;
            }

            return false;
         } else if(step == 3) {
            loadCommonData();
            return false;
         } else if(step < 14) {
            int assetIndex;
            loadAsset(assetIndex = step - 4, levelIndex);
            return false;
         } else if(step < 15) {
            loadLevel(levelIndex, true);
            // 120 x 160 = 19200 pixels, each given the same ARGB value. The true argument makes
            // createRGBImage keep that value's alpha.
            backdropPixels = new int[19200];

            for(int pixel = 0; pixel < 19200; ++pixel) {
               backdropPixels[pixel] = 1712008019;
            }

            backdropImage = Image.createRGBImage(backdropPixels, 120, 160, true);
            return false;
         } else if(step == 15) {
            loadStage(levelIndex);
            return false;
         } else if(step == 17) {
            loadResource("/2");
            markRequiredPages();
            return false;
         } else if(step < 70 && step > 17) {
            // Steps 18 to 69 map to pages 0 to 51, one page per step, for the 52 entries of
            // keyBindings.
            int page = step - 18;
            if(keyBindings[page] == 1) {
               // Pages 31 and 17 come from loadMenuScreen and loadBackground and survive
               // unloadAll, so they are not loaded again here.
               if(31 != page && 17 != page) {
                  sprites[page] = loadSprite(page);
               }

               if(page == 20) {
                  Sprite.setPaletteColor(sprites[page], 0, 16768066);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 30) {
                  sprites[29].buildFramesFrom(sprites[page], 0, 0, -1, -1);
                  sprites[29].freeRawData();
                  sprites[page] = null;
               } else if(page == 36) {
                  Sprite.setPaletteColor(sprites[page], 0, 0);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 22) {
                  Sprite.setPaletteColor(sprites[page], 0, 16777215);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 38) {
                  Sprite.blendPaletteColor(sprites[page], 0, 221);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 50) {
                  Sprite.setPaletteColor(sprites[page], 0, -16736257);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 6 && levelIndex == 0) {
                  sprites[page].paletteCount = 10;
                  sprites[page].rebuildPalettes();
               } else if(page == 24 || page == 28 || page == 27 || page == 25) {
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               }
            }

            return false;
         } else if(step == 70) {
            closeStream();
            buildIcons();
            return false;
         } else if(step != 75 && step != 76 && step != 77) {
            if(step == 78) {
               readHeaderTables();
               // pendingReload is still set during loadLevelState, so loadLevelData runs with
               // restoring false. The flag is cleared only after the saved actor state has been
               // applied.
               if(pendingReload) {
                  loadLevelState(true);
                  readActorState();
                  finishLevelLoad();
                  pendingReload = false;
               } else {
                  loadLevelData(false);
               }

               return false;
            } else if(step <= 78) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   private static void unloadAll() {
      resetLevel();
      levelData3 = null;
      accentOn = false;
      Actor.releaseStatics();
      freeLevelCaches();
      releaseScripts();
      freeLevelBuffers();
      clearLayers();
      loadSpriteB = null;
      enemySprite = null;
      itemSprite = null;
      bgPage = null;
      backdropPixels = null;
      backdropImage = null;

      int i;
      for(i = 0; i < 52; ++i) {
         // Sprites 31, 33 and 17 are kept across levels, matching the pages that are never
         // reloaded per level.
         if(i != 33 && i != 31 && i != 17) {
            sprites[i] = null;
         }
      }

      if(Sprite.imageCache != null) {
         for(i = 0; i < Sprite.imageCache.length; ++i) {
            Sprite.imageCache[i] = null;
         }

         Sprite.imageCache = null;
      }

      // The number of text blocks released depends on the language code: 10 for "SP" and "BR", and
      // 12 for "EN" or when no code is set.
      if(GloftGLMH.lastUrl != null) {
         if(GloftGLMH.lastUrl.equals("SP")) {
            for(i = 1; i < 11; ++i) {
               unloadText(i);
            }
         } else if(GloftGLMH.lastUrl.equals("BR")) {
            for(i = 1; i < 11; ++i) {
               unloadText(i);
            }
         } else if(GloftGLMH.lastUrl.equals("EN")) {
            for(i = 1; i < 13; ++i) {
               unloadText(i);
            }
         }
      } else {
         for(i = 1; i < 13; ++i) {
            unloadText(i);
         }
      }

   }

   private static void clearActorPools() {
      int i;
      for(i = 0; i < actorSlots; ++i) {
         if(actorPool[i] != null) {
            actorPool[i].sprite = null;
            actorPool[i] = null;
         }
      }

      actorPoolCount = 0;
      enemyPoolCount = 0;

      for(i = 0; i < enemySlots; ++i) {
         if(enemyPool[i] != null) {
            enemyPool[i].sprite = null;
            enemyPool[i] = null;
         }
      }

      cineActorCount = 0;

      for(i = 0; i < maxCineActors; ++i) {
         if(cineActors[i] != null) {
            cineActors[i].sprite = null;
            cineActors[i] = null;
         }
      }

   }

   private static void readHeaderTables() {
      for(int i = 0; i < 10; ++i) {
         // Save-buffer layout: 10 shorts at 90 to 109, then 10 rows of 30 shorts at 110 to 709
         // (110 + 10*30*2 = 710). The per-level data read elsewhere starts at 710, so these sizes
         // fix every later offset.
         rowLimits[i] = readShortAt(bufferData, 90 + 2 * i);
      }

      recycledIdCount = rowLimits[levelIndex];

      for(int stage = 0; stage < 10; ++stage) {
         for(int entry = 0; entry < 30; ++entry) {
            stageLayout[stage][entry] = readShortAt(bufferData, 110 + stage * 30 * 2 + entry * 2);
         }
      }

      // recycledIds refers to the row in stageLayout itself, not a copy, so later writes to that
      // row are seen through recycledIds.
      recycledIds = stageLayout[levelIndex];

      for(int slot = 0; slot < maxActors; ++slot) {
         // One byte per actor slot, starting at offset 1065.
         actorIdSlots[slot] = readByteAt(bufferData, 1065 + slot);
      }

   }

   private static void resetCounters() {
      // These are the same values the fields start with, so a reset matches a fresh start.
      timeLimit = 60;
      boardHeight = 60;
      hudY = 60;
      hudWidth = 60;
      comboCount = 0;
      lives = 0;
      budget = 0;
   }

   private static void readActorState() {
      if(levelIndex == 4) {
         Actor.auxPositionSaved = readByteAt(bufferData, 710) == 1;
         if(auxActorA != null && Actor.auxPositionSaved) {
            // The two aux actors are given the same saved position and move state.
            auxActorB.posX = auxActorA.posX = readShortAt(bufferData, 711);
            auxActorB.posY = auxActorA.posY = readShortAt(bufferData, 713);
            auxActorB.moveState = auxActorA.moveState = readIntAt(bufferData, 715);
         }
      }

      if(player != null) {
         player.posX = readShortAt(bufferData, 18);
         player.posY = readShortAt(bufferData, 20);
         player.facingLeft = readShortAt(bufferData, 22) == 1;
         gameActive = readShortAt(bufferData, 24) == 1;
         if(levelIndex == 6) {
            // Levels 6 and 9 restore the player 20 pixels higher than the saved Y.
            player.posY -= 20;
         }

         if(levelIndex == 9) {
            player.posY -= 20;
         }
      }

      readGameSettings();
      Actor.savedStatus = readShortAt(bufferData, 28);
      if(player != null) {
         // This runs after readGameSettings, so the saved state is applied on top of the settings
         // just read.
         short savedState = readShortAt(bufferData, 26);
         player.restoreState(savedState);
      }

      for(int i = 0; i < 3; ++i) {
         Actor.stageFlags[i] = readByteAt(bufferData, 740 + i);
      }

   }

   private static void readGameSettings() {
      Actor.savedCounter = readShortAt(bufferData, 30);

      for(int i = 0; i < 2; ++i) {
         Actor.savedPairFirst[i] = readShortAt(bufferData, 32 + 2 * i);
         Actor.savedPairSecond[i] = readShortAt(bufferData, 36 + 2 * i);
         Actor.savedPairThird[i] = readShortAt(bufferData, 40 + 2 * i);
         Actor.savedPairFourth[i] = readShortAt(bufferData, 44 + 2 * i);
      }

      boardHeight = readShortAt(bufferData, 64);
      timeLimit = readShortAt(bufferData, 66);
      comboCount = readShortAt(bufferData, 68);
      hudWidth = readShortAt(bufferData, 70);
      hudY = readShortAt(bufferData, 72);
      lives = readShortAt(bufferData, 74);
      budget = readIntAt(bufferData, 76);

      for(int slot = 0; slot < 8; ++slot) {
         itemSlots[slot] = readShortAt(bufferData, 48 + slot * 2);
      }

      Actor.eventFlag0 = readByteAt(bufferData, 719) == 1;
      Actor.eventFlag1 = readByteAt(bufferData, 720) == 1;
      Actor.eventFlag2 = readByteAt(bufferData, 721) == 1;
      Actor.eventFlag3 = readByteAt(bufferData, 722) == 1;
      Actor.eventFlag4 = readByteAt(bufferData, 723) == 1;
      Actor.eventFlag5 = readByteAt(bufferData, 724) == 1;
      Actor.eventFlag6 = readByteAt(bufferData, 725) == 1;
      Actor.eventFlag7 = readByteAt(bufferData, 726) == 1;
      Actor.eventFlag8 = readByteAt(bufferData, 727) == 1;
      Actor.eventFlag9 = readByteAt(bufferData, 728) == 1;
      Actor.eventFlag10 = readByteAt(bufferData, 729) == 1;
   }

   private static void loadLevelState(boolean restoring) {
      int i;
      if(levelIndex == 6 && restoring) {
         for(i = 0; i < 3; ++i) {
            Actor.carriedIds[i] = readShortAt(bufferData, 730 + i * 2);
         }

         for(i = 0; i < 54; ++i) {
            Actor.roomStates[i] = readByteAt(bufferData, 743 + i);
         }
      }

      if(levelIndex == 9 && restoring) {
         Actor.chainHeadId = readShortAt(bufferData, 803);
         Actor.chainEatenId = readShortAt(bufferData, 805);
         Actor.chainTargetId = readShortAt(bufferData, 807);
         Actor.chainAttachMode = readShortAt(bufferData, 809);
         if(Actor.chainHeadId != 0) {
            coinCount = readShortAt(bufferData, 811);
            deathCount = readShortAt(bufferData, 813);
            cameraX = coinCount;
            cameraY = deathCount;
            cameraBounds[0] = cameraX;
            // The camera bounds are {left, top, right, bottom} over a 240 x 320 view.
            cameraBounds[2] = cameraX + 240;
            cameraBounds[1] = cameraY;
            cameraBounds[3] = cameraY + 320;
            bonusParamA = readShortAt(bufferData, 815);
         }

         for(i = 0; i < 220; ++i) {
            // 220 bytes are 11 slots of 20 bytes, one per chain segment 0 to 10. They sit at 845
            // to 1064, just before actorIdSlots at 1065.
            Actor.segmentStates[i] = readByteAt(bufferData, 845 + i);
         }

         for(i = 0; i < Actor.headState.length; ++i) {
            // headState is read from 817 onward; its 28 bytes end at 844, where the segment block
            // begins.
            Actor.headState[i] = readByteAt(bufferData, 817 + i);
         }
      }

      for(i = 0; i < 3; ++i) {
         Actor.stageFlags[i] = readByteAt(bufferData, 740 + i);
      }

      if(pendingReload) {
         loadLevelData(false);
      } else {
         loadLevelData(restoring);
      }

      int index;
      if(levelIndex == 6 && restoring) {
         activeActorId = readShortAt(bufferData, 797);

         Actor actor;
         int slot;
         for(index = 0; index < activeActorCount; ++index) {
            actor = activeActors[index];

            for(slot = 0; slot < 3; ++slot) {
               // An entry of -1 means that carry slot is empty. The slots still at -1 are cleared
               // after the loop.
               if(Actor.carriedIds[slot] != -1 && Actor.carriedIds[slot] == actor.id) {
                  Actor.carriedActors[slot] = actor;
                  loadActor(Actor.carriedActors[slot], slot);
               }
            }

            if(activeActorId != -1) {
               if(activeActorId == actor.id) {
                  // Sets flag bit 16 and clears bit 32 (-33 is every bit but 32). The same pair is
                  // applied wherever an actor is marked active.
                  actor.flags |= 16;
                  actor.flags &= -33;
               }

               if(actor.parentId == activeActorId) {
                  // The saved top at 799 plus the offset at 801 gives the actor's new Y. The view
                  // starts 2 pixels above the saved top, and the old Y minus the new Y is kept in
                  // offsetY.
                  short savedTop = readShortAt(bufferData, 799);
                  int newY = savedTop + readShortAt(bufferData, 801);
                  int[] bounds = cameraBounds;
                  int viewTop = savedTop - 2;
                  cameraY = viewTop;
                  deathCount = viewTop;
                  bounds[1] = viewTop;
                  actor.offsetY = actor.posY - newY;
                  actor.posY = newY;
                  cameraBounds[3] = cameraY + 320;
                  actor.flags |= 16;
                  actor.flags &= -33;
                  cameraMode = 4;
               }
            }
         }

         for(index = 0; index < 3; ++index) {
            if(Actor.carriedIds[index] == -1) {
               Actor.carriedActors[index] = null;
            }
         }
      }

      if(levelIndex == 9 && restoring) {
         activeActorId = readShortAt(bufferData, 797);

         Actor actor;
         for(index = 0; index < activeActorCount; ++index) {
            actor = activeActors[index];
            if(Actor.chainHeadId == actor.id) {
               Actor.createChain();
               Actor.chainSegments[0] = actor;
               loadActorSlot(Actor.chainSegments[0], 0);
            }

            if(activeActorId != -1 && activeActorId == actor.id) {
               actor.flags |= 16;
               actor.flags &= -33;
            }
         }

         loadActorState(Actor.chainSegments[0]);
         if(Actor.chainSegments != null) {
            Actor.chainSegments[0].attachMode = Actor.chainAttachMode;
            Actor.chainSegments[0].applyAttachMode();

            // Segments 1 to 10 are restored from their saved slots. Each of the first 10 then
            // follows the segment after it.
            for(i = 1; i < 11; ++i) {
               loadActorSlot(Actor.chainSegments[i], i);
            }

            for(i = 0; i < 10; ++i) {
               Actor.chainSegments[i].followTo(Actor.chainSegments[i + 1].posX, Actor.chainSegments[i + 1].posY);
            }

            // Attach mode 1 reattaches the saved target; any other mode removes the eaten actor
            // from the level.
            if(Actor.chainAttachMode == 1) {
               Actor.chainSegments[0].attachedActor = findActorById(Actor.chainTargetId);
            } else {
               unregisterActor(findActorById(Actor.chainEatenId));
            }

            if(Actor.chainSegments[0].attachedActor != null) {
               Actor.chainSegments[0].attachedActor.flags |= 16;
               Actor.chainSegments[0].attachedActor.flags &= -33;
            }
         }
      }

   }

}
