package SOFD;

import SellaNia.GameListener;
import SellaNia.GloftGLMH;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class BootCanvas extends Canvas implements Runnable, GameListener {

  static Sprite font;
  public static Sprite[] sprites;
  private static Image backgroundImage;
  private static Image backgroundImage2;
  public static Random random;
  public static Graphics graphics;
  public static Image backdropImage;
  public static int cameraX2 = -100;
  public static int frameCounter;
  public static int animSpeed = 5;
  public static int timeLimit = 60;
  public static int comboCount = 0;
  public static int screenId;
  public static int lastKey2;
  public static int animTick2; // current loading step
  public static int elapsed;
  public static boolean censoredFlag = false;
  static int selectedItem = -1;
  static int cineFrame;
  static int cineCounter;
  public static int flashTimer;
  public static int cursorX2;
  public static int fadeLevel; // transition progress, negative when idle
  static final int[] colorTable3;
  public static int cameraX;
  public static int cameraY;
  public static int coinCount; // target camera X
  public static int deathCount; // target camera Y
  public static int bonus; // camera X step
  public static int coins; // camera Y step
  public static int gameState; // left camera limit
  public static int hitCount; // right camera limit
  public static int combo; // top camera limit
  public static int jumpCount; // bottom camera limit
  public static int cursorX; // maximum camera X step
  public static int cursorY;
  public static int gemTotal;
  public static int bossHp;
  public static boolean boolSel;
  /**
   * Left, top, right and bottom of the view, written at the end of updateCamera.
   */
  public static int[] cameraBounds;
  public static boolean musicOn;
  public static boolean flagH3;
  public static boolean clampedLeft;
  public static boolean clampedRight;
  public static boolean clampedTop;
  public static boolean clampedBottom;
  public static boolean flagM2;
  public static boolean cameraChanged;
  public static int cameraMode;
  public static boolean flagP2;
  public static int activeActorId;
  public static boolean autoFire;
  public static int focusY;
  public static int colIndex;
  public static int fallbackStage;
  public static int fallbackLevel;
  public static final int[] buttonMasks;
  public static Actor playerActor;
  public static Actor bossActor;
  /**
   * Pending writes into mapLayer2, pushed as value then index; lastAction is the top slot.
   */
  static int[] scoreHistory;
  static int lastAction;
  static int gameMode; // vertical shake counter
  static int shakeX; // horizontal shake counter
  static private boolean canContinue;
  private static Image backgroundImage3;
  public static int languageIndex;
  private static Sprite currentResource;
  public static int bossSpawn;
  public static int bulletCount;
  public static int dropDelay;
  static final int[] layoutFlags;
  public static int levelIndex;
  public static int focusIndex2;
  public static int scrollX;
  public static int jumpHeight;
  public static int dirtyFlag;
  public static int currentScene;
  public static Actor[] actorList;
  public static Actor player;
  public static int actorSlots;
  public static int creditHeight;
  public static int creditWidth;
  private static byte[] mapLayer2;
  private static String[][] textTable;
  static boolean accentHidden;
  private static boolean paused;
  private static boolean interrupted;
  public static boolean musicReady;

  /**
   * Does nothing while fadeLevel is negative. Each call grows fadeLevel by step and draws a circle
   * that closes toward the center. Once fadeLevel passes 240, the effect for type fires once.
   */
  private static void playTransition(int type, int centerX, int centerY,
      int step) {
    if (fadeLevel < 0) {
      return;
    }
    if (fadeLevel <= 240) {
      fadeLevel += step;
      int inset = 240 - fadeLevel;
      // Shift binds looser than subtraction, and the mask keeps only the top byte, so the RGB part
      // is always zero. At fadeLevel 0 this is 0xEE000000, at 240 it is 0xBB000000.
      int fillColor = 60928 - 54 * fadeLevel << 16 & ~0xffffff;
      int bandColor = fillColor;
      int ringColor = fillColor;
      setDrawColor(fillColor);
      int left = centerX - inset;
      int top = centerY - inset;
      int width = 0 + 2 * inset;
      int height = 0 + 2 * inset;
      // Only types 0 to 2 get the filled circle; types 3 and 4 draw just the rays.
      if (type < 0 || type > 2) {
      } else {
        fillArcShape(left, top, width, height, 0, 360);
      }

      int ringBase = inset >> 2;
      if (type == 4 || type == 1) {
        setDrawColor(0x59c0ff);
      } else {
        setDrawColor(0xffdc42);
      }
      setClipRect(0, 0, 240, 320);
      // 20 rays, each 2 degrees wide, one every 18 degrees starting at 9. Each radius is random
      // between ringBase and one and a half times ringBase.
      for (int ring = 0; ring < 20; ++ring) {
        int ringRadius = ringBase + randomRange(0, ringBase >> 1);
        fillArcShape(centerX - ringRadius, centerY - ringRadius,
            ringRadius * 2, ringRadius * 2, 360 * ring / 20 + 9, 2);
      }
      setClipRect(0, 0, 240, 320);
    } else {
      if (type != 0) {
        if (type == 1) {
          if (player.state == 44) {
            if (Actor.projectiles == null) {
              Actor.projectiles = new Actor[4];
            }
            // The shot in slot 0 moves to slot 3 so the new one can take slot 0. If the old shot
            // is in state 18, 19 or 20, it is switched to 21.
            if (Actor.projectiles[0] != null) {
              Actor.projectiles[3] = Actor.projectiles[0];
              Actor.projectiles[0] = null;
              if (Actor.projectiles[3].state == 18 || Actor.projectiles[3].state == 19
                  || Actor.projectiles[3].state == 20) {
                Actor.projectiles[3].setState(21);
              }
            }
            Actor.projectiles[0] = player.spawn(39, 17, 17,
                !player.facingLeft ? 10 : -10, -48, 302, false);
            Actor.projectiles[0].speedX = Actor.projectiles[0].facingLeft ? -2560 : 2560;
            Actor.projectiles[0].start();
          }
          endLevel();
        } else if (type == 2) {
          player.spawn(39, 17, 67,
              player.facingLeft ? -30 : 30, -30, 302, false);
          endLevel();
        } else if (type == 3) {
          if (Actor.useAmmo(Actor.ammoCosts[Actor.weaponSlots[Actor.currentSlot]])) {
            Actor.attackKind = 0;
            Actor.attackStage = 2;
            player.setAction(24);
            Actor.shardCount = Actor.shardCounts[Actor.weaponSlots[0]];
            Actor.shards = new Actor[Actor.shardCount];
            for (int index = 0; index < Actor.shardCount; ++index) {
              Actor.shards[index] = player.spawn(39, 17, 35, 0, -22, 302,
                  false);
              Actor.shards[index].flags |= 0x1000;
              Actor.shards[index].slot = index;
              Actor.shards[index].variant = 600;
              Actor.shards[index].counter = 0;
              Actor.shards[index].weaponType = Actor.weaponSlots[Actor.currentSlot];
              Actor.shards[index].phase = 0;
              Actor.shards[index].start();
            }
          }
          // In scene 14 this attack does not end the level.
          if (currentScene != 14) {
            endLevel();
          }
        } else if (type == 4) {
          // These are set before the ammo check, so they change even when useAmmo refuses the
          // shot.
          Actor.attackKind = 1;
          Actor.attackStage = 2;
          if (Actor.useAmmo(Actor.ammoCosts[Actor.weaponSlots[Actor.currentSlot]])) {
            player.setAction(32);
            if (Actor.projectiles == null) {
              Actor.projectiles = new Actor[4];
            }
            if (Actor.projectiles[0] != null) {
              Actor.projectiles[3] = Actor.projectiles[0];
              if (Actor.projectiles[3].state == 18 || Actor.projectiles[3].state == 19
                  || Actor.projectiles[3].state == 20) {
                Actor.projectiles[3].setState(21);
              }
            }
            // Weapon 1 fires three projectiles. The first goes ahead of the player; the other two
            // are mirrored behind at heights -70 and -30.
            if (Actor.weaponSlots[Actor.currentSlot] == 1) {
              int offsetX = !player.facingLeft ? 10 : -10;
              Actor.projectiles[0] = player.spawn(39, 17,
                  16, offsetX, -50, 302, false);
              Actor.projectiles[1] = player.spawn(39, 17,
                  16, -offsetX, -70, 302, false);
              Actor.projectiles[2] = player.spawn(39, 17,
                  16, -offsetX, -30, 302, false);
              for (int index = 0; index < 3; ++index) {
                Actor.projectiles[index].flags |= 0x10;
                Actor.projectiles[index].speedX = Actor.projectiles[index].facingLeft
                    ? -2560
                    : 2560;
                Actor.projectiles[index].start();
              }
            } else {
              Actor.projectiles[0] = player.spawn(39, 17,
                  Actor.weaponSlots[Actor.currentSlot] == 2 ? 17 : 16,
                  player.facingLeft ? -10 : 10, -50, 302, false);
              Actor.projectiles[0].flags |= 0x10;
              Actor.projectiles[0].speedX = Actor.projectiles[0].facingLeft ? -2560 : 2560;
              Actor.projectiles[0].start();
            }
          }
          endLevel();
        }
      } else {
        endLevel();
      }
      // With -1, the early return above skips every later call until a new transition sets
      // fadeLevel again.
      fadeLevel = -1;
    }
  }

  private static void drawSunburst(int type, int centerX, int centerY) {
    // The radius shrinks linearly with charge time: 100 at 0, 50 at 225 and 0 at 450.
    int radiusBase = 100 * (450 - Actor.chargeTime) / 450;
    int offset = 0;
    int color;
    if (type == 1) {
      color = 0x59c0ff;
    } else {
      color = 0xffdc42;
    }
    graphics.setColor(color);
    for (int ray = 0; ray < 20; ++ray) {
      int radius = radiusBase + randomRange(0, radiusBase >> 1);
      fillArcShape(centerX - radius, centerY - radius, radius * 2, radius * 2,
          360 * ray / 20 + 9, 2);
    }
  }

  private static void clearPathFlags() {
    // With a focus actor on a layout-2 level, or on level 9, the camera keeps its position.
    // Otherwise it goes back to the origin and is re-aimed at once through mode bit 1.
    if (activeActorId != -1 && layoutFlags[levelIndex] == 2) {
      return;
    }
    if (activeActorId != -1 && levelIndex == 9) {
      return;
    }
    cameraY = 0;
    cameraX = 0;
    deathCount = 0;
    coinCount = 0;
    coins = 0;
    bonus = 0;
    boolSel = false;
    cursorX = 0;
    updateCamera(1);
  }

  /**
   * Mode bit 1 re-aims the camera at once instead of easing. Mode bit 4 stops the horizontal step
   * being zeroed while the player stands still. While actions are pending the camera only shakes,
   * and cameraBounds is left unchanged.
   */
  private static void updateCamera(int mode) {
    int pendingFlag = 0;
    if (hasPendingActions()) {
      pendingFlag = 1;
    }
    if (player == null) {
      return;
    }
    flagH3 = false;
    clampedLeft = false;
    clampedRight = false;
    clampedBottom = false;
    clampedTop = false;
    // Marks which edges of the focus actor's bounds the 240 by 320 view crosses. Skipped while a
    // focus actor id is set or actions are pending.
    if (activeActorId == -1 && pendingFlag == 0 && playerActor != null) {
      if (cameraX + 240 > playerActor.bounds[2]) {
        clampedRight = true;
        flagH3 = true;
      }
      if (cameraX < playerActor.bounds[0]) {
        clampedLeft = true;
        flagH3 = true;
      }
      if (cameraY + 320 > playerActor.bounds[3]) {
        clampedBottom = true;
        flagH3 = true;
      }
      if (cameraY < playerActor.bounds[1]) {
        clampedTop = true;
        flagH3 = true;
      }
    }
    if (flagH3) {
      // Right after a focus change, the X target is the right limit minus the view width when the
      // player moves or faces left. Otherwise it is the left limit.
      if (cameraChanged) {
        deathCount = player.posY - 248;
        if (!clampedTop && !clampedBottom) {
          if (player.speedX < 0 || player.speedX == 0 && player.facingLeft) {
            coinCount = hitCount - 240;
          } else {
            coinCount = gameState;
          }
        } else if (clampedTop) {
          deathCount = combo;
        } else {
          deathCount = jumpCount - 320;
        }
        flagM2 = true;
      } else if (gameMode == 0) {
        // Outside a vertical shake, the Y target follows the player, who sits 248 pixels below the
        // view top.
        deathCount = player.posY - 248;
      }
      focusY = deathCount + 100;
      if (clampedLeft || clampedRight) {
        cameraX = coinCount;
      }
      if (clampedTop || clampedBottom) {
        cameraY = deathCount;
      }
      if (gameMode > 0 || shakeX > 0) {
      } else {
        snapCameraToFocus();
      }
    } else {
      flagM2 = false;
    }
    if (!boolSel && pendingFlag == 0) {
      int lockX = 0;
      int lockY = 0;
      if (flagM2) {
        lockX = 1;
        lockY = 1;
      }
      if (activeActorId != -1) {
        if (cameraMode == 0 || cameraMode == 3
            || cameraMode >= 4 && autoFire) {
          lockX = 1;
        }
        lockY = 1;
      }
      if (levelIndex == 9) {
        if (activeActorId != -1 && cameraMode >= 4 && autoFire) {
          lockX = 1;
          lockY = 0;
        }
        if (activeActorId != -1 && cameraMode >= 4 && (!autoFire || flagP2)) {
          lockX = 1;
          lockY = 1;
          flagP2 = false;
        }
      }
      if (lockX == 0) {
        // Facing left, the player sits 160 pixels from the view's left edge; facing right, 80.
        // Either way 160 pixels show ahead. posX 500 facing right gives a target of 420.
        coinCount = player.facingLeft ? player.posX - 160 : player.posX - 80;
        bossHp = gemTotal;
        gemTotal = 0;
        // gemTotal is 2 while the camera is short of the target and for one frame after reaching
        // it, then 1. It stays 0 while stunned or during an event. A value of 1, or 0 right after
        // 1, zeroes the horizontal step further down.
        if (!player.stunned && Actor.activeEvent == null) {
          if (Math.abs(coinCount - cameraX) > 0) {
            gemTotal = 2;
          } else if (bossHp != 2) {
            gemTotal = 1;
          } else {
            gemTotal = 2;
          }
        }
      }
      if (lockY == 0) {
        colIndex = -1;
        player.updateBounds();
        // colIndex 0 means the player's top has reached focusY; 1 means posY is 90 or more below
        // it. Between the two the Y target stays put. It is re-aimed only when the player moves or
        // is blocked toward that edge, and deathCount stays 100 above focusY.
        if (player.bounds[1] <= focusY) {
          colIndex = 0;
        }
        if (player.posY >= focusY + 90) {
          colIndex = 1;
        }
        if ((player.speedY < 0 || player.isBlocked(true) || Actor.activeEvent != null
            || player.clinging) && colIndex == 0
            || (player.speedY > 0 || player.isBlocked(false) || Actor.activeEvent != null
                || player.clinging) && colIndex == 1) {
          if (colIndex == 0) {
            focusY = player.bounds[1];
          } else {
            focusY = player.bounds[3] - 90;
          }
          deathCount = focusY - 100;
        }
      }
      cursorX = 14;
      if ((mode & 1) != 0 && (activeActorId == -1 || layoutFlags[levelIndex] != 2)
          && (activeActorId == -1 || levelIndex != 9)) {
        coinCount = player.facingLeft ? player.posX - 160 : player.posX - 80;
        if (coinCount < 0) {
          coinCount = 0;
        }
        if (layoutFlags[levelIndex] == 3 && levelIndex != 9) {
          deathCount = 0;
        } else {
          deathCount = player.posY - 248;
        }
        // The vertical target is held between 0 and creditWidth minus the view height.
        if (deathCount + 320 > creditWidth) {
          deathCount = creditWidth - 320;
        }
        if (deathCount < 0) {
          deathCount = 0;
        }
        if (fallbackLevel == 0) {
          cameraY = deathCount;
          cameraX = coinCount;
          coins = 0;
          bonus = 0;
        } else {
          bonus = smoothStep(bonus, coinCount - cameraX, cursorX, 2);
          coins = smoothStep(coins, deathCount - cameraY, 32, 2);
        }
        focusY = deathCount + 100;
      } else {
        if (Actor.panning && cursorY != 1 && activeActorId == -1) {
          // Pan step 1 first centers the player (posX - 120) at speed 1, unless the facing target
          // is already within 40 pixels. Step 3 pans to the facing target at speed 2. Any other
          // step ends panning. A step finishes once the camera is within 2 pixels.
          if (Actor.panStep == 1) {
            int target;
            if (Math.abs((target = player.facingLeft ? player.posX - 160
                : player.posX - 80) - cameraX) < 40) {
              if (coinCount != target) {
                coinCount = target;
                Actor.panSpeed = 0;
              } else {
                ++Actor.panStep;
                Actor.panning = false;
              }
            } else if (Math.abs(cameraX - player.posX + 120) > 2) {
              coinCount = player.posX - 120;
              Actor.panSpeed = 1;
            } else {
              ++Actor.panStep;
              Actor.panning = false;
            }
          } else if (Actor.panStep == 3) {
            int target = player.facingLeft ? player.posX - 160
                : player.posX - 80;
            if (Math.abs(cameraX - target) > 2) {
              coinCount = target;
              Actor.panSpeed = 2;
            } else {
              ++Actor.panStep;
              Actor.panStep = 0;
              Actor.panning = false;
            }
          } else {
            Actor.panStep = 0;
            Actor.panning = false;
          }
        }
        if (player.speedX == 0 && (mode & 4) == 0
            && Actor.activeEvent == null && !player.clinging
            && activeActorId == -1 && !musicOn
            && !Actor.panning && (player.stance != 1
                || Actor.stageId != 2 || Actor.eventId != 70)) {
          bonus = 0;
        } else if (Actor.panning && activeActorId == -1) {
          // buttonMasks[panSpeed] is the limit and buttonMasks[panSpeed + 3] the rate, so the
          // table needs at least six entries.
          bonus = smoothStep(bonus, coinCount - cameraX,
              buttonMasks[Actor.panSpeed], buttonMasks[Actor.panSpeed + 3]);
        } else if (gemTotal == 2) {
          bonus = smoothStep(bonus, coinCount - cameraX,
              12, 2);
        } else {
          bonus = smoothStep(bonus, coinCount - cameraX,
              cursorX, 2);
        }
        if (gemTotal == 1 || gemTotal == 0 && bossHp == 1) {
          bonus = 0;
        }
        coins = smoothStep(coins, deathCount - cameraY, 32, 2);
        if (activeActorId != -1 && cameraMode == 1) {
          // Focus mode 1 replaces the vertical step with a faster ease: limit 40, rate 15.
          coins = smoothStep(coins, deathCount - cameraY,
              40, 15);
        }
        // flagM2 or lockScroll freezes horizontal movement; vertical movement always applies.
        if (!flagM2 && !Actor.lockScroll) {
          cameraX += bonus;
        }
        cameraY += coins;
        if (activeActorId != -1 && cameraMode >= 4) {
          if (autoFire) {
            cameraX = coinCount;
          } else {
            cameraY = deathCount;
          }
        }
      }
    }
    if (Actor.cutscene && Actor.cutsceneCentered) {
      cameraX = player.posX - 120;
      cameraY = player.posY - 160;
    }
    if (pendingFlag != 0) {
      applyCameraShake();
      return;
    }
    // Without mode bit 1, on a fallback frame or after a focus change, the camera is clamped and
    // shaken at once. fallbackLevel is then cleared.
    if ((mode & 1) == 0 || fallbackLevel == 1
        || cameraChanged) {
      snapCameraToFocus();
      fallbackLevel = 0;
    }
    storeCameraBounds();
  }

  private static void storeCameraBounds() {
    cameraBounds[0] = cameraX;
    cameraBounds[1] = cameraY;
    cameraBounds[2] = cameraX + 240;
    cameraBounds[3] = cameraY + 320;
  }

  /**
   * A limit of 0 or less means no limit. Left wins over right, and top over bottom, when both
   * apply.
   */
  private static void clampCameraToLimits() {
    if (gameState > 0 && cameraX < gameState) {
      cameraX = gameState;
    } else if (hitCount > 0 && cameraX > hitCount - 240) {
      cameraX = hitCount - 240;
    }
    if (combo > 0 && cameraY < combo) {
      cameraY = combo;
      return;
    }
    if (jumpCount > 0 && cameraY > jumpCount - 320) {
      cameraY = jumpCount - 320;
    }
  }

  private static void snapCameraToFocus() {
    clampCameraToLimits();
    applyCameraShake();
    // When the player is within 80 pixels of a limit and moving away from it, the camera pins to
    // that limit. This needs no focus actor and no vertical shake.
    if (player.posX - 80 <= gameState && player.speedX > 0 && activeActorId == -1 && gameMode <= 0) {
      cameraX = gameState;
      return;
    }
    if (player.posX + 80 > hitCount && player.speedX < 0 && activeActorId == -1 && gameMode <= 0) {
      cameraX = hitCount - 240;
    }
  }

  /**
   * The horizontal offset is half the counter rounded up, with its sign flipping on parity. A
   * counter of 6 gives +3, -3, +2, -2, +1, -1 over six frames. Vertical amplitude is capped at 10.
   * The result stays within 0 to creditHeight - 240 and 0 to creditWidth - 320.
   */
  private static void applyCameraShake() {
    int half;
    if (shakeX > 0) {
      int offset = (half = shakeX / 2) + shakeX % 2;
      if ((shakeX & 1) != 0) {
        offset = -offset;
      }
      cameraX += offset;
      --shakeX;
    }
    if (gameMode > 0) {
      if ((half = gameMode / 2) > 10) {
        half = 10;
      }
      int offset = half + shakeX % 2;
      if ((gameMode & 1) != 0) {
        offset = -offset;
      }
      cameraY += offset;
      --gameMode;
    }
    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX > creditHeight - 240) {
      cameraX = creditHeight - 240;
    }
    if (cameraY < 0) {
      cameraY = 0;
    } else if (cameraY > creditWidth - 320) {
      cameraY = creditWidth - 320;
    }
  }

  /**
   * Speeds the current step up by rate toward the target, but never past half the remaining
   * distance, then clamps it to plus or minus limit. With current 0, delta 100, limit 14 and rate
   * 2 the step goes 2, 4, 6 and on up to 14; with delta 6 it is 3. A remaining distance of 1 or 0
   * gives a step of 0.
   */
  private static int smoothStep(int current, int delta, int limit, int rate) {
    int next;
    if (delta < 0) {
      next = current - rate;
    } else {
      next = current + rate;
    }
    int step = delta / 2;
    if (Math.abs(next) < Math.abs(step)) {
      step = next;
    }
    if (step > limit) {
      step = limit;
    } else if (step < -limit) {
      step = -limit;
    }
    return step;
  }

  /**
   * cameraChanged is true only on the call that switches actors; the previous actor is kept in
   * bossActor.
   */
  public static void setFocusActor(Actor actor) {
    cameraChanged = false;
    if (playerActor == actor) {
      return;
    }
    jumpHeight = 160;
    scrollX = 0;
    bossActor = playerActor;
    playerActor = actor;
    cameraChanged = true;
    accentHidden = playerActor.variant == 4;
    focusIndex2 = actor.slot;
    fallbackStage = 1;
    actor.updateBounds();
  }

  /**
   * Pops (index, value) pairs with the index on top. Entries sit at 1 to lastAction, so slot 0 is
   * never read. With lastAction 4, scoreHistory[3] is written at scoreHistory[4], then
   * scoreHistory[1] at scoreHistory[2].
   */
  private static void flushWriteQueue() {
    while (lastAction > 0) {
      int index = scoreHistory[lastAction--];
      mapLayer2[index] = (byte) scoreHistory[lastAction--];
    }
  }

  /**
   * A shake already running is not restarted, and the sign of amount is dropped.
   */
  static void shakeVertically(int amount) {
    if (gameMode <= 0) {
      if (amount > 0) {
        gameMode = amount;
        return;
      } else {
        gameMode = -amount;
        return;
      }
    }
  }

  static void shakeCamera(int dx, int dy) {
    // Clearing the low bit rounds down to even: 7 becomes 6 and -7 becomes -8. The horizontal
    // shake therefore starts with a positive offset and ends on -1.
    int even = dx >> 1 << 1;
    if (shakeX <= 0) {
      if (even > 0) {
        shakeX = even;
      } else {
        shakeX = -even;
      }
    }
    if (gameMode <= 0) {
      if (dy > 0) {
        gameMode = dy;
        return;
      } else {
        gameMode = -dy;
        return;
      }
    }
  }

  static void showMessage(String first, String second) {
    drawMessage(first, second, false);
  }

  /**
   * Draws the bottom bar at y 300; the black fill is skipped while canContinue is set. Anchor 20
   * (TOP|LEFT) places the second text and 24 (TOP|RIGHT) the first. Screen 33 uses x 2 and 237
   * instead of 18 and 222.
   */
  private static void drawMessage(String first, String second, boolean bare) {
    String firstCopy = first;
    String secondText = second;
    String firstText = firstCopy;
    if (!bare) {
      setClipRect(0, 300, 240, 20);
      if (!canContinue) {
        setDrawColor(0);
        fillRect(0, 300, 240, 20);
      }
      setDrawColor(0xef7204);
      drawRect(0, 300, 239, 18);
      sprites[33].paintFrame(graphics, 24, 1, 300, 0, 0, 0);
      sprites[33].paintFrame(graphics, 24, 241, 300, 1, 0, 0);
    }
    font.spacing = 0;
    if (secondText != null && secondText != "") {
      if (screenId == 33) {
        font.drawString(graphics, secondText, 2, 305, 20);
      } else {
        font.drawString(graphics, secondText, 18, 305, 20);
      }
    }
    if (firstText != null && firstText != "") {
      if (screenId == 33) {
        font.drawString(graphics, firstText, 237, 305, 24);
        return;
      }
      font.drawString(graphics, firstText, 222, 305, 24);
    }
  }

  private static void drawPopup() {
    setDrawColor(0x88000000);
    setClipRect(0, 0, 240, 320);
    fillRect(0, 0, 240, 320);
    drawPanel(0, 100, 240, 100);
    sprites[33].paintFrame(graphics, 23, 0, 100, 0, 0, 0);
    sprites[33].paintFrame(graphics, 23, 242, 100, 1, 0, 0);
    sprites[33].paintFrame(graphics, 24, 0, 100, 0, 0, 0);
    sprites[33].paintFrame(graphics, 24, 242, 100, 1, 0, 0);
    font.spacing = 5;
    // Only values 0 to 7 draw body text; any other value shows just the panel and the bottom bar.
    switch (bossSpawn) {
      case 0:
      case 1:
      case 2:
      case 3: {
        String label = getText(languageIndex, 90 + bossSpawn);
        // Adding 48 ('0') to level + 1 prints level 0 as "1"; one character covers levels up to 8.
        // For bossSpawn 1, text 94 + level - bulletCount is appended.
        int level = getUpgradeLevel(dropDelay, bulletCount);
        if (bossSpawn == 1) {
          label = new StringBuffer().append(label).append(" ")
              .append(getText(languageIndex, 94 + level - bulletCount))
              .toString();
        }
        // '#' is replaced by the level digit
        String shown = label.replace('#', (char) (level + 1 + 48));
        font.drawWrapped(graphics, shown, 120, 150, 3, 210, 0, -1);
        break;
      }
      case 4: {
        font.drawWrapped(graphics, getText(languageIndex, 89), 120, 150, 3, 210, 0, -1);
        break;
      }
      case 5: {
        font.drawWrapped(graphics, getText(languageIndex, 98), 120, 150, 3, 210, 0, -1);
        break;
      }
      case 6: {
        font.drawWrapped(graphics, getText(languageIndex, 16), 120, 150, 3, 210, 0, -1);
        break;
      }
      case 7: {
        font.drawWrapped(graphics, getText(languageIndex, 40), 120, 150, 3, 210, 0, -1);
        break;
      }
    }
    showMessage(getText(languageIndex, 18), getText(languageIndex, 17));
  }

  /**
   * Runs one stage per call, chosen by animTick2 out of 47 steps: title at 2, sounds 7, menu 12,
   * background 17, record 22, text 27, sine table 32, level data 37, and screen 23 from 47 on.
   * Most ticks without a stage run a garbage collection.
   */
  private static void loadResources() throws Exception {
    setClipRect(0, 0, 240, 320);
    setDrawColor(0xffffff);
    fillRect(0, 0, 240, 320);
    try {
      // The logo is loaded once at tick 1 and released at tick 47. A load failure is printed, and
      // the white screen remains.
      if (animTick2 == 1 && backgroundImage3 == null) {
        backgroundImage3 = ImageLoader.loadImage("/logo.png");
      }
    } catch (Exception ex) {
      Exception copy = ex;
      ex.printStackTrace();
    }
    paintProgress(animTick2, 47);
    if (animTick2 == 2) {
      loadTitleScreen();
      return;
    }
    if (animTick2 == 7) {
      loadSounds();
      return;
    }
    if (animTick2 == 12) {
      loadMenuScreen();
      return;
    }
    if (animTick2 == 17) {
      loadBackground();
      String appProperty;
      // If GL-Censored is present, it alone decides: "true", after trimming and in any case, sets
      // the flag. Only without it is BLOOD read, where "0" sets the flag.
      if ((appProperty = ((MIDlet) BootController.game)
          .getAppProperty("GL-Censored")) != null) {
        String trimmed;
        String lower;
        censoredFlag = (lower = (trimmed = appProperty.trim())
            .toLowerCase()).compareTo("true") == 0;
        return;
      }
      String appProperty1;
      if ((appProperty1 = ((MIDlet) BootController.game)
          .getAppProperty("BLOOD")) != null) {
        String trimmed;
        String lower;
        censoredFlag = (lower = (trimmed = appProperty1
            .trim()).toLowerCase()).compareTo("0") == 0;
        return;
      }
    } else {
      if (animTick2 == 22) {
        saveRecord(false);
        return;
      }
      if (animTick2 == 27) {
        // With no last URL, or with SP, BR or EN, language 0 is used.
        if (GloftGLMH.lastUrl == null || GloftGLMH.lastUrl.equals("SP")
            || GloftGLMH.lastUrl.equals("BR")
            || GloftGLMH.lastUrl.equals("EN")) {
          languageIndex = 0;
        }
        loadText(languageIndex);
        return;
      }
      if (animTick2 == 32) {
        loadSinTable();
        return;
      }
      if (animTick2 == 37) {
        loadLevelData();
        return;
      }
      if (animTick2 == 42) {
        return;
      }
      if (animTick2 >= 47) {
        backgroundImage3 = null;
        changeScreen(23);
        musicReady = false;
        return;
      }
      System.gc();
    }
  }

  /**
   * Primary puts frame index of sprite 1 into backgroundImage; otherwise frame 0 of sprite 2 goes
   * into backgroundImage2. On failure the stack trace is printed and the old image stays.
   */
  private static void loadLevelImage(int index, boolean primary) {
    try {
      loadResource("/1");
      if (primary) {
        currentResource = loadSprite(1);
        currentResource.buildFrames(index, 0, -1, -1);
        backgroundImage = currentResource.frames[index][0];
      } else {
        currentResource = loadSprite(2);
        currentResource.buildFrames(0, 0, -1, -1);
        backgroundImage2 = currentResource.frames[0][0];
      }
      // Clearing the sprite's own reference leaves the image field as the only holder of that
      // frame.
      currentResource.frames[0][0] = null;
      currentResource = null;
      closeStream();
      return;
    } catch (Exception ex) {
      Exception copy = ex;
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Music starts only when GloftGLMH.running is set; screen 18 is shown either way.
   */
  private static void startGame() {
    if (GloftGLMH.running) {
      musicReady = true;
      startSound(0, 1);
      resetIntro();
    } else {
      musicReady = false;
    }
    changeScreen(18);
  }

}
