package SOFD;
import SellaNia.Countdown;
import SellaNia.GameListener;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BootCanvas extends Canvas implements Runnable, GameListener {
   static Sprite font;
   public static Sprite[] sprites;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   public static Graphics graphics;
   public static boolean fastMode;
   static int mode;
   static int stateTimer;
   public static int frameCounter;
   public static int animSpeed = 5;
   public static int timeLimit = 60;
   public static int boardHeight = 60;
   public static int comboCount = 0;
   public static int hudY = 60;
   public static int hudWidth = 60;
   public static int lives = 0;
   public static int budget = 0;
   public static int screenId;
   public static int lastKey2;
   public static int animTick2;
   public static int flashTimer;
   public static int cursor;
   static final int[] colorTable3;
   public static int cameraX;
   public static int cameraY;
   public static int coinCount;
   public static int deathCount;
   public static int bonus;
   public static int coins;
   public static int gameState;
   public static int hitCount;
   public static int jumpCount;
   public static int cursorX;
   public static int gemTotal;
   public static boolean settingFlag;
   public static boolean modeFlag;
   public static boolean cameraChanged;
   public static boolean stateFlag;
   public static Actor playerActor;
   private static boolean hasSaved;
   public static int languageIndex;
   public static int bossSpawn;
   public static int bulletCount;
   public static int dropDelay;
   public static int animFrame;
   public static int[] itemSlots;
   public static int frameDivisor;
   public static final int[] scoreTable;
   public static boolean busy;
   public static final int[] labelColors;
   public static final int[] highlightColors;
   private static boolean confirmPending;
   static final int[] layoutFlags;
   public static int levelIndex;
   public static int enemyAlive;
   public static boolean gameActive;
   public static boolean bossDead;
   public static boolean debugMode;
   public static boolean fastMode2;
   public static int actorIndex;
   public static int[] mapTiles;
   public static Actor[] actorList;
   private static Graphics bufferGraphics;
   public static Actor player;
   public static Actor boss;
   public static Actor auxActorA;
   public static Actor auxActorB;
   public static Actor bossActor2;
   public static int actorSlots;
   public static int enemySlots;
   public static Actor[] activeActors;
   public static int activeActorCount;
   public static Actor[] actorPool;
   public static int enemyCount;
   public static Actor[] enemyPool;
   public static int enemyUsed;
   public static Actor[] cineActors;
   public static int cineActorCount;
   private static String[][] textTable;
   private static InputStream resourceStream;
   private static int currentMenu;
   public static int bonusKind;
   private static byte[][] menuItems;
   public static boolean confirmed;
   public static boolean resumePending;
   static boolean cheatPending;
   static byte[] runtimeBuffer;
   public static int cursorRow;
   public static int creditsEarned;

   /**
    * The buffer is zeroed before the defaults go in, so the values written at offsets 36 and 64 to
    * 74 survive. The record is saved before actor state is read back from it.
    */
   private static void initNewSave() {
      creditsEarned = 0;
      cursorRow = 10;
      levelIndex = 0;
      enemyAlive = 0;
      changeScreen(20);
      for(int index = 0; index < runtimeBuffer.length; ++index) {
         writeByte(runtimeBuffer, index, 0);
      }

      resetCounters();
      writeShort(runtimeBuffer, 36, (short)1);
      writeShort(runtimeBuffer, 64, (short)boardHeight);
      writeShort(runtimeBuffer, 66, (short)timeLimit);
      writeShort(runtimeBuffer, 68, (short)comboCount);
      writeShort(runtimeBuffer, 70, (short)hudWidth);
      writeShort(runtimeBuffer, 72, (short)hudY);
      writeShort(runtimeBuffer, 74, (short)lives);
      saveRecord(true);
      readActorState();
      Actor.frozen = false;
      Actor.hidden = false;
      Actor.invulnerable = false;
   }

   private static void drawTitleScreen() {
      paintWorld();
      setClipRect(0, 0, 240, 320);
      paintPanel(20, 20, 200, 248);
      font.tint = 2;
      // Countdown.resume runs only on screen 12, and it runs on every frame drawn there.
      if (screenId == 12) {
         Countdown.resume();
         sprites[37].drawFrame(graphics, 2, 0, 120, 140, 0, 0, 0);
      }

      font.tint = 0;
      font.drawString(graphics, getText(languageIndex, 29), 120, 192, 3, 180, 0, -1);
      showMessage(getText(languageIndex, 18), getText(languageIndex, 17));
      if (isKeyPressed(131072)) {
         changeScreen(11);
      } else if (isKeyPressed(262144)) {
         playSoundOnce(-1);
         resetGame();
      }

   }

   private static void drawLevelSelect() {
      setClipRect(0, 0, 240, 320);
      paintPanel(0, 0, 240, 320);
      font.tint = 1;
      font.drawString(graphics, getText(languageIndex, 9), 120, 5, 17);
      font.tint = 0;
      font.drawString(graphics, getText(languageIndex, 34 + bonusKind), 120, 165, 3, 180, 0, -1);
      showMessage(getText(languageIndex, 20), getText(languageIndex, 19));
      font.drawString(graphics, new StringBuffer().append(bonusKind + 1).append("/").append(4).toString(), 120, 305, 17, 180, 0, -1);
      if (isKeyPressed(262144)) {
         // Cycles 0 to 3, with 3 wrapping to 0. It is shown 1-based as n/4.
         bonusKind = ++bonusKind % 4;
         playSoundOnce(-1);
      }

      // Leaving overwrites the shown choice with 0 or 1, depending on currentMenu.
      if (isKeyPressed(131072)) {
         changeScreen(lastKey2);
         if (currentMenu == 1) {
            bonusKind = 0;
         } else {
            bonusKind = 1;
         }
      }

   }

   private static void drawIntroScreen() {
      Countdown.drawPanel(graphics, 0, 0, 240, 320, 20, 80, 0, 16777215, true);
      if (isKeyPressed(327712)) {
         changeScreen(11);
      }

      if (isKeyPressed(131072)) {
         changeScreen(2);
         bonusKind = 1;
      }

   }

   /**
    * Maps a running counter to an animation frame. Kind 0 uses a 5-step cycle (0,0,1,2,2). Kind 1
    * holds frame 0 for 10 of 14 steps, then shows frames 1 to 4 once each. Kind 2 uses four 4-step
    * frames out of 16. A negative value or any other kind yields 0.
    */
   public static int getFrameIndex(int value, int kind) {
      if (kind == 0) {
         int frame;
         if ((frame = value % 5) <= 1) {
            return 0;
         }

         if (frame <= 2) {
            return 1;
         }

         return 2;
      } else {
         if (kind != 1) {
            if (kind == 2) {
               int frame;
               if ((frame = value % 16) <= 3) {
                  return 0;
               }

               if (frame > 3 && frame < 8) {
                  return 1;
               }

               if (frame >= 8 && frame < 12) {
                  return 2;
               }

               if (frame >= 12 && frame < 17) {
                  return 3;
               }
            }

            return 0;
         }

         int frame;
         if ((frame = value % 14) <= 9) {
            return 0;
         }

         if (frame <= 10) {
            return 1;
         }

         if (frame <= 11) {
            return 2;
         }

         if (frame <= 12) {
            return 3;
         }

         return 4;
      }
   }

   private static int getUpgradeLevel(int kind, int unit) {
      int level = 0;
      switch(kind) {
         case 0:
            level = Actor.levelA[unit];
            break;
         case 1:
            // Unit 0's kind-1 level is offset by one here, matching its higher limit of 4 in
            // canUpgrade.
            if (unit == 0) {
               level = Actor.levelB[unit] - 1;
            } else {
               level = Actor.levelB[unit];
            }
            break;
         case 2:
            level = Actor.levelC[unit];
            break;
         case 3:
            level = Actor.levelD[unit];
      }

      return level;
   }

   /**
    * Limits: kinds 0 and 2 stop at 3, kind 1 at 4 for unit 0 and 3 otherwise, kind 3 at 2. An
    * unknown kind is never upgradable.
    */
   private static boolean canUpgrade(int kind, int unit) {
      switch(kind) {
         case 0:
            return Actor.levelA[unit] < 3;
         case 1:
            if (unit == 0) {
               return Actor.levelB[unit] < 4;
            } else {
               return Actor.levelB[unit] < 3;
            }
         case 2:
            return Actor.levelC[unit] < 3;
         case 3:
            return Actor.levelD[unit] < 2;
         default:
            return false;
      }
   }

   /**
    * Always applies to the unit in bulletCount, not a passed-in unit.
    */
   private static void incrementUpgrade(int kind) {
      switch(kind) {
         case 0:
            ++Actor.levelA[bulletCount];
            break;
         case 1:
            ++Actor.levelB[bulletCount];
            break;
         case 2:
            ++Actor.levelC[bulletCount];
            break;
         case 3:
            ++Actor.levelD[bulletCount];
      }

   }

   private static void drawUpgradePanel(int unit) {
      if (!confirmPending) {
         paintWorld();
      }

      setDrawColor(-587202560);
      fillRect(19, 31, 203, 250);
      if (Actor.unlockedThree) {
         sprites[33].drawFrame(graphics, 0, getFrameIndex(animFrame, 0), 120, 167, 0, 0, 0);
      } else {
         sprites[33].drawSprite(graphics, 28, 120, 167, 0, 0, 0);
      }

      if (unit == 0) {
         sprites[33].drawSprite(graphics, 20, 92, 45, 0, 0, 0);
      } else {
         sprites[33].drawSprite(graphics, 21, 92, 45, 0, 0, 0);
      }

      setDrawColor(15692292);
      drawLine(20, 40, 20, 254);
      drawLine(220, 40, 220, 254);
   }

   private static void drawUpgradeScreen() {
      drawUpgradePanel(bulletCount);

      for(int kind = 0; kind < 4; ++kind) {
         if (Actor.unlockedFour || kind != 3) {
            int unaffordable = !canUpgrade(kind, bulletCount) ? 1 : 0;
            int level = getUpgradeLevel(kind, bulletCount);
            int costIndex = bulletCount * 12 + kind * 3 + level;
            // A maxed kind has no next cost entry, so the index is stepped back by one to show the
            // last level's cost. For example, kind 0 at level 3 would otherwise read kind 1's
            // first entry.
            drawUnitRow(getText(languageIndex, 83 + kind), getUpgradeLevel(kind, bulletCount), itemSlots[kind + bulletCount * 4], scoreTable[costIndex + (unaffordable != 0 ? -1 : 0)], 45, 104 + 32 * kind, 150, labelColors, highlightColors);
            if (dropDelay == kind) {
               sprites[33].drawFrame(graphics, 1, getFrameIndex(animTick2, 1), 32, 108 + kind * 32, 0, 0, 0);
               sprites[33].drawFrame(graphics, 1, getFrameIndex(animTick2, 1), 208, 108 + kind * 32, 1, 0, 0);
            }
         }
      }

      sprites[31].drawFrame(graphics, 9, 0, 190, 232, 0, 0, 0);
      drawNumber(budget, 170, 222, false);
      font.tint = 5;
      // The prompt blinks, visible for 6 of every 9 frames, and is hidden while a popup is open.
      if (animFrame % 9 <= 5 && !busy) {
         font.drawString(graphics, getText(languageIndex, 88), 120, 252, 3, 180, 0, -1);
      }

      ++animFrame;
      if (busy) {
         drawPopup();
         showMessage("", getText(languageIndex, 19));
      } else {
         showMessage(getText(languageIndex, 20), "");
      }

   }

   private static void drawUnitRow(String label, int row, int current, int max, int x, int y, int width, int[] colors, int[] colors2) {
      font.tint = 5;
      font.drawString(graphics, new StringBuffer().append(label).append(" ").append(getText(languageIndex, 87)).append(row + 1).toString(), x - 1, y - 14, 20);
      int numberWidth = drawNumber(max, x + width, y - 12, false);
      numberWidth += 6;
      sprites[33].drawSprite(graphics, 22, x + width - numberWidth, y - 12, 0, 0, 0);
      drawNumber(current, x + width - numberWidth, y - 12, false);
      // The fill width is proportional to paid over cost. For example, width 150, paid 30, cost 90
      // gives 50 px. max must be non-zero.
      drawSegmentedPanel(x, y, width, width * current / max, colors, colors2);
   }

   /**
    * A kind counts as affordable when the budget covers its cost minus what is already paid. For
    * example, cost 100 with 40 paid needs a budget of 60.
    */
   private static boolean hasAffordableUpgrade() {
      for(int kind = 0; kind < 4; ++kind) {
         if (canUpgrade(kind, Actor.selectedUnit)) {
            int level = getUpgradeLevel(kind, Actor.selectedUnit);
            int index = Actor.selectedUnit * 12 + kind * 3 + level;
            int cost = scoreTable[index];
            if (budget >= cost - itemSlots[Actor.selectedUnit * 4 + kind]) {
               return true;
            }
         }
      }

      return false;
   }

   private static void updateUpgradeScreen() {
      // With confirmPending set, the panel skips painting the world, so the screen is cleared to
      // black first.
      if (confirmPending) {
         graphics.setColor(0);
         fillRect(0, 0, 240, 320);
      }

      drawUpgradeScreen();
      if (!busy) {
         if (Actor.unlockedThree && isKeyPressed(12368)) {
            if (bulletCount == 0) {
               bulletCount = 1;
            } else {
               bulletCount = 0;
            }
         }

         // Row selection wraps around. Row 3 is skipped when kind 3 is locked.
         if (isKeyPressed(16388)) {
            --dropDelay;
            if (dropDelay < 0) {
               dropDelay = 3;
               if (!Actor.unlockedFour) {
                  --dropDelay;
               }
            }
         } else if (isKeyPressed(33024)) {
            ++dropDelay;
            if (dropDelay > (Actor.unlockedFour ? 3 : 2)) {
               dropDelay = 0;
            }
         }
      }

      // A held key pours in budget. With rapidFire, a tap also qualifies.
      if ((isKeyHeld(65568) || Actor.rapidFire && isKeyTapped(65568)) && !busy) {
         if (!canUpgrade(dropDelay, bulletCount)) {
            // bossSpawn 5 selects the maxed-out popup.
            busy = true;
            bossSpawn = 5;
            clearKeys();
            return;
         }

         if (budget > 0) {
            int leveledUp = 0;
            // Costs are laid out as 12 entries per unit and 3 per kind, indexed by the current
            // level. For example, unit 1, kind 2, level 1 gives 12 + 6 + 1 = 19. Progress already
            // paid sits in itemSlots at unit * 4 + kind.
            int costIndex = getUpgradeLevel(dropDelay, bulletCount) + bulletCount * 12 + dropDelay * 3;
            if (!Actor.rapidFire || !isKeyTapped(65568) || itemSlots[bulletCount * 4 + dropDelay] + budget < scoreTable[costIndex]) {
               // Budget is poured in gradually while the key is held
               if (animFrame % 5 == 0) {
                  ++frameDivisor;
               }

               // Spending is capped at the remaining budget. bossSpawn 4 selects the out-of-budget
               // popup.
               if (budget - frameDivisor <= 0) {
                  frameDivisor = budget;
                  busy = true;
                  bossSpawn = 4;
               }

               // Once paid plus poured reaches the cost, the pour is trimmed to the exact
               // remainder so no budget is lost to overshoot. bossSpawn is then set to the kind
               // that levelled up.
               if (itemSlots[bulletCount * 4 + dropDelay] + frameDivisor >= scoreTable[costIndex]) {
                  frameDivisor = scoreTable[costIndex] - itemSlots[bulletCount * 4 + dropDelay];
                  incrementUpgrade(dropDelay);
                  leveledUp = 1;
                  busy = true;
                  bossSpawn = dropDelay;
               }

               budget -= frameDivisor;
               itemSlots[bulletCount * 4 + dropDelay] += frameDivisor;
               // Progress resets to 0 only if this kind can still level. At the limit it keeps the
               // full cost, so the bar stays full.
               if (leveledUp != 0 && canUpgrade(dropDelay, bulletCount)) {
                  itemSlots[bulletCount * 4 + dropDelay] = 0;
               }

               sprites[17].tint = 2;
               applyClip(0, 0, 240, 320);
               sprites[17].drawFrame(graphics, 26, animFrame % 7, 35, 108 + dropDelay * 32, 0, 0, 0);
               sprites[17].drawFrame(graphics, 26, animFrame % 7, 205, 108 + dropDelay * 32, 0, 0, 0);
            } else {
               // Quick purchase: pay the whole remaining cost at once
               frameDivisor = scoreTable[costIndex] - itemSlots[bulletCount * 4 + dropDelay];
               incrementUpgrade(dropDelay);
               busy = true;
               bossSpawn = dropDelay;
               budget -= frameDivisor;
               if (!canUpgrade(dropDelay, bulletCount)) {
                  itemSlots[bulletCount * 4 + dropDelay] = scoreTable[costIndex];
               } else {
                  itemSlots[bulletCount * 4 + dropDelay] = 0;
               }
               return;
            }
         } else {
            frameDivisor = 0;
            busy = true;
            bossSpawn = 4;
            clearKeys();
         }
      } else {
         frameDivisor = 0;
      }

      if (isKeyPressed(327712) && busy) {
         busy = false;
         clearKeys();
      }

      // On confirm, a pending game reset runs instead of the move to screen 8. Otherwise the
      // chosen unit is stored in Actor.selectedUnit on the way out.
      if (isKeyPressed(131072) && !busy) {
         Countdown.pause();
         if (confirmPending) {
            resetAfterGame();
            confirmPending = false;
         } else {
            changeScreen(8);
            Actor.selectedUnit = bulletCount;
            busy = false;
            clearKeys();
         }
      }
   }

   /**
    * Picks the first unit, 0 then 1, with any kind below its limit. Budget is not checked, and the
    * afford local only mirrors the test.
    */
   private static boolean selectFirstAffordable() {
      int result = 0;

      for(int unit = 0; unit < 2; ++unit) {
         for(int kind = 0; kind < 4; ++kind) {
            boolean afford;
            if (afford = canUpgrade(kind, unit)) {
               bulletCount = unit;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * right is the x for the mirrored corner sprites, passed separately from x + width.
    */
   private static void drawPanelFrame(int x, int y, int width, int height, int right) {
      setClipRect(0, 0, 240, 320);
      setDrawColor(-587202560);
      fillRect(x, y, width, height);
      setDrawColor(15692292);
      drawRect(x - 1, y - 1, width + 1, height + 1);
      sprites[33].drawSprite(graphics, 24, x, y, 0, 0, 0);
      sprites[33].drawSprite(graphics, 24, right, y, 1, 0, 0);
      sprites[33].drawSprite(graphics, 24, x, y + height - 3, 0, 0, 0);
      sprites[33].drawSprite(graphics, 24, right, y + height - 3, 1, 0, 0);
      sprites[33].drawSprite(graphics, 23, x, y + 2, 0, 0, 0);
      sprites[33].drawSprite(graphics, 23, x + width, y + height - 3, 3, 0, 0);
   }

   private static void drawResultScreen() {
      paintObjects();
      paintWorld();
      drawPanelFrame(53, 60, 134, 157, 187);
      drawMenuItems(1, 120, 78);
      if (hasSaved) {
         bossSpawn = 6;
         drawPopup();
      }

      handleInput(1);
      // Selection moves only while no popup is shown. bossSpawn 6 picks the popup drawn after
      // saving.
      if (!hasSaved) {
         moveSelection(menuItems[1].length, false);
      }

   }

   private static void drawSegmentedPanel(int x, int y, int width, int height, int[] colors, int[] colors2) {
      setDrawColor(0);
      fillRect(x, y + 1, width + 1, 9);
      setDrawColor(9794829);
      drawLine(x, y, x + width, y);
      drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
      drawLine(x + width + 1, y + 1, x + width + 1, y + 7 + 1);
      drawLine(x, y + 7 + 2, x + width, y + 7 + 2);
      drawSegmentRow(x + 1, y + 2, width - 2, colors);
      // height is the fill width. The fill is skipped at 2 or less, because its row width would be
      // zero or negative.
      if (height > 2) {
         drawSegmentRow(x + 1, y + 2, height - 2, colors2);
      }

   }

   private static void drawSegmentRow(int x, int y, int width, int[] colors) {
      for(int index = 0; index < colors.length; ++index) {
         setDrawColor(colors[index]);
         drawLine(x, y + index, x + width, y + index);
      }

   }

   /**
    * hasSave is mirrored to byte 710 before saveRecord, so the saved copy shows no game in
    * progress.
    */
   private static void resetAfterGame() {
      Actor.hasSave = false;
      writeByte(runtimeBuffer, 710, Actor.hasSave ? 1 : 0);
      // enemyAlive only grows; it keeps the furthest level reached.
      if (enemyAlive < levelIndex + 1) {
         enemyAlive = levelIndex + 1;
      }

      byte[] saveData = Actor.saveData;
      byte[] saveData2 = Actor.saveData;
      Actor.saveData[2] = 0;
      saveData2[1] = 0;
      saveData[0] = 0;
      gameActive = true;
      Actor.resetAll();
      // Saving comes after Actor.resetAll so the record holds the reset state.
      saveRecord(true);
      unloadAll();
      updateLevelProgress(true);
      changeScreen(19);
   }

   private static void paintObjects() {
      applyClip(0, 0, 240, 320);
      // The paint list and bossDead are rebuilt from scratch every frame.
      enemyCount = 0;
      bossDead = false;

      for(int index = 0; index < activeActorCount; ++index) {
         if (activeActors[index] != null && (activeActors[index].flags & 1024) == 0) {
            Actor actor;
            if ((actor = activeActors[index]).isAlive()) {
               if (actor.typeId == 41) {
                  // mapTiles marks each typeId 41 actor's tile: 1 while alive, 0 once dead.
                  mapTiles[actor.mapIndex] = 1;
                  if ((actor.flags & 4096) != 0) {
                     player.flags |= 4096;
                     bossActor2.flags |= 4096;
                     bossDead = true;
                  }
               }

               // These types and flag 0x8000 are left out of the sorted paint list. Flag 1024
               // skips the actor altogether.
               if (actor.typeId != 22 && actor.typeId != 49 && actor.typeId != 20 && (actor.flags & 0x8000) == 0 && actor.typeId != 40 && actor.typeId != 23 && actor.typeId != 59) {
                  addToPaintList(actor);
               }
            } else if (actor.typeId == 41) {
               mapTiles[actor.mapIndex] = 0;
            } else if (actor.needsRedraw) {
               actor.applyMode(mode);
            }
         }
      }

      // Flag 4096 stays on the player and bossActor2 only while a live, flagged typeId 41 actor
      // was seen this frame, or while debugMode is on.
      if (!bossDead && !debugMode) {
         player.flags &= -4097;
         if (bossActor2 != null) {
            bossActor2.flags &= -4097;
         }
      }

      if (hasPendingActions()) {
         for(int index = 0; index < cineActorCount; ++index) {
            Actor actor;
            if (cineActors[index] != null && ((actor = cineActors[index]).flags & 128) == 0) {
               addToPaintList(actor);
            }
         }
      }

      if ((player.flags & 128) == 0) {
         addToPaintList(player);
      }

      if (3 == layoutFlags[levelIndex]) {
         if (auxActorA != null && (auxActorA.flags & 128) == 0) {
            addToPaintList(auxActorA);
         }

         if (auxActorB != null && (auxActorB.flags & 128) == 0) {
            addToPaintList(auxActorB);
         }
      }

      // Actors carrying flag 4096 and typeId 41 are still sorted in but never drawn.
      for(int index = 0; index < enemyCount; ++index) {
         Actor actor;
         if ((actor = actorPool[index]) != null && (actor.flags & 4096) == 0 && actor.typeId != 41) {
            actor.drawSelf();
         }
      }

   }

   // Inserts the actor into the paint list, keeping it ordered by sortY
   private static void addToPaintList(Actor actor) {
      int index;
      // enemyCount is the paint-list length here. Because the comparison is <=, a new actor goes
      // after any with equal sortY, so ties paint in the order they were added.
      for(index = 0; index < enemyCount && actorPool[index].sortY <= actor.sortY; ++index) {
      }

      if (enemyCount >= actorSlots) {
         for(int slot = 0; slot < actorSlots; ++slot) {
            System.out.println(new StringBuffer().append("paint out of bound: ").append(actorPool[slot].typeId).toString());
         }
      }

      for(int index2 = enemyCount; index2 > index; --index2) {
         actorPool[index2] = actorPool[index2 - 1];
      }

      actorPool[index] = actor;
      ++enemyCount;
   }

   private static void addToUpdateList(Actor actor) {
      if (enemyUsed >= enemySlots) {
         for(int index = 0; index < enemySlots; ++index) {
            System.out.println(new StringBuffer().append("update out of bound: ").append(enemyPool[index].typeId).toString());
         }
      }

      enemyPool[enemyUsed++] = actor;
   }

   /**
    * Flag 32 forces false and flag 16 forces true. The player and its linked actor always render
    * over. Other actors render over when their layer is below a per-type threshold, which defaults
    * to 2.
    */
   private static boolean shouldRenderOver(Actor actor) {
      int priority = 2;
      if ((actor.flags & 32) != 0) {
         return false;
      }

      if ((actor.flags & 16) != 0) {
         return true;
      }

      if (actor != player && actor != player.linkedActor) {
         if (actor == bossActor2) {
            return true;
         }

         // An actor outside playerActor's group renders over only for typeId 2 kinds 3 or 13, or
         // typeId 39 variant 58.
         if (playerActor != null && actor.groupData != null && !Actor.sameGroup(playerActor.groupData, actor.groupData)) {
            if (actor.typeId != 2 || actor.kind() != 3 && actor.kind() != 13) {
               if (actor.typeId == 39 && actor.variant == 58) {
                  return true;
               }

               return false;
            }

            return true;
         }

         if (playerActor == null && actor.typeId == 22) {
            return true;
         }

         // frameTable is read at frameNo - 1, so frameNo must be at least 1 whenever a table is
         // set.
         if (actor.typeId == 81 && (actor.subType == 101 || actor.frameTable != null && actor.frameTable[actor.frameNo - 1] > 0 && actor.frameTable[actor.frameNo - 1] <= 7)) {
            return true;
         }

         if (actor.typeId != 40 && actor.typeId != 49) {
            if (actor.typeId == 33) {
               priority = 4;
            } else if (actor.typeId == 41) {
               priority = 3;
            } else if (actor.typeId == 42) {
               priority = 14;
            } else if (actor.typeId == 78) {
               priority = 14;
            } else if (actor.typeId == 72) {
               priority = 6;
            } else if (actor.typeId == 74) {
               priority = 3;
            } else if (actor.typeId == 45) {
               priority = 4;
            } else if (actor.targetA == null && actor.targetB == null) {
               if (actor.typeId == 14) {
                  priority = 4;
               } else if (actor.typeId == 10) {
                  priority = 4;
               } else if (actor.typeId == 89) {
                  priority = 3;
               } else if (actor.typeId == 50) {
                  priority = 3;
               } else if (actor.typeId == 95) {
                  priority = 3;
               } else if (actor.typeId == 79) {
                  priority = 3;
               }
            } else {
               priority = 6;
            }
         } else {
            priority = 7;
            if (actor.typeId == 49) {
               if (Actor.inSameGroup(actor.groupData, player.groupData)) {
                  return true;
               }
            }
         }

         if (actor.layer < priority) {
            return true;
         }

         return false;
      }

      return true;
   }

   public static void updateSpecialObjects() {
      for(int index = 0; index < activeActorCount; ++index) {
         Actor actor;
         if ((actor = activeActors[index]) != null && actor.typeId == 22) {
            // Scanning stops once an update sets cameraChanged, so the remaining typeId 22 actors
            // miss their AI step this frame. playerActor is never updated here.
            if (playerActor != actor) {
               actor.updateAi();
               if (cameraChanged) {
                  break;
               }
            }
         }
      }
   }
}
