package app.boot;

import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
	static Sprite hudSprite, bodyFont, backgroundSprite = null;
	private static Graphics graphics;
	static Image backgroundImage = null; 
	public static int animFrame2;
	public static long startTime, lastTime;
	/**
	 * The three sound flags are separate bits 1, 2 and 4.
	 */
	public static int scrollY, displayX, currentTextIndex, cameraX, maxY, camSpeed, hitCounter, flagSoundOn = 1, flagSoundLooping=2, flagSoundOnce=1 << 2;
	public static boolean cameraSnap = false;
	static boolean isTransitioning;
	private static Sprite smallFont;
	static final int[] stageTypes = new int[] {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
	public static int stage;
	public static boolean debugMode, gameOver;
	public static int airborne;
	private static final int[] hpLevels = new int[] {100, 150, 200};
	public static int selectedRow;
	private static int[][] levelTable = new int[][] {
		        {
		            1, 2, 5, 36,
		            7, 6, 8, 9, 10
		        }, {
		            1, 14, 8, 10
		        }, {
		            12
		        }, {
		            4, 3, 5, 36,
		            7, 6, 8, 9, 10
		        }, {
		            31, 32, 33
		        }, {
		            26, 89, 82
		        }, {
		            26, 89
		        }, {
		            48, 49
		        }, {
		            37, 38
		        }
		    };
	public static int coins;
	public static Entity buttonB;
	public static int bossTimer;
	static byte[] frameLinks = new byte[] {
		    4, 5, -1, 4,
		    5, -1, -1, -1,
		    -1, 4, 5, -1,
		    2, 3, -1, 0,
		    1, -1, 2, 3,
		    -1, -1, -1, -1,
		    0, 1, -1, 6,
		    7, -1, 6, 7,
		    -1
		};
	static byte[] unlockFlags = new byte[] {
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0, 1, 1, 0,
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0, 0, 0, 0,
		    0
		};
	public static Entity boss;
	public static int maxEntities = 600;
	public static int levelCount, playerY, bonusTimer, freeCount = 0, hintDelay = 10, creditsTimer;
	private static String[][] menuStrings = new String[16][];
	static String currentText;
	public static Player[] players;
	public static int[] playerSounds;
	public static boolean musicEnabled = true;
	public static int lastSoundId = -1;
	private static Entity textScene;
	public static int textMode, pageIndexCurrent, pageTotal;
	public static String[] labels = new String[15];
	public static int[] labelValues = new int[15];
	static int charOffset, charStep, skipCounter = 0;
	public static boolean finished;
	public static boolean isShaking;
	public static int shakeOffset, shakeSpeed;
	/**
	 * One strip of 240x24 pixels, shared by all buffered fill methods.
	 */
	static int[] pixelBuffer2 = new int[5760];
	static int[] snowX, snowY;
	
	private static void playSoundImpl(int soundId, int loopCount) {
		  // these sound ids are never played
		  if (soundId == 19 || soundId == 26 || soundId == 23 || soundId == 24) {
		    return;
		  }
		  int group = getScreenGroup(soundId);
		  if (group == -1) {
		    return;
		  }
		  /* only if setting allows */
		  if (soundId == -1 || !musicEnabled) {
		    return;
		  }
		  // Ids 18 and up never interrupt a sound that is already playing.
		  if (isPlaying() && soundId >= 18) {
		    return;
		  }
		  /* same sound already running on this player -> don't restart it */
		  if (players[group] != null
				&& players[group].getState() == Player.STARTED 
				&& soundId == playerSounds[group]) {
		    return;
		  }
		  // Everything is stopped and rewound first, so at most one player runs at a time.
		  stopAllPlayers();
		  playSound(soundId);
			  try {
				    if (players[group].getState() == Player.REALIZED) {
				    	players[group].prefetch();
					}
				    players[group].setLoopCount(loopCount);
				    players[group].start();
			      // Any exception from the player is swallowed, so playerSounds and lastSoundId
			      // only change after start succeeded.
			      System.out.println("Player NRo " + group + "     Sound ID " + soundId);
				  playerSounds[group] = soundId;
				  lastSoundId = soundId;
			} catch (Exception e) {
		  }
	}
	
	public static void playSoundOnce(int soundId) {
		playSoundIfEnabled(soundId);
	}
	
	public static void playSoundWithLoop(int soundId, int loopCount) {
		  playSoundImpl(soundId, loopCount);
	}
	
	public static void playSoundLoop(int soundId) {
	  playSoundIfEnabled(soundId);
	}
	
	private static void playSoundWithCount(int soundId, int loopCount) {
	  playSoundImpl(soundId, loopCount);
	}
	
	private static void playSoundIfEnabled(int soundId)
	  {
	    // Id 21 is muted while Entity.suppressSound is set.
	    if(soundId == 21 && Entity.suppressSound)
	    {
	      return;
	    }
	    playSoundImpl(soundId, 1);
	  }
	
	private static void stopSounds() {
	  stopAllPlayers();
	}
	
	private static void stopAllPlayers() {
	  try {
	      for (int i = 0; i < 4; i++) {
	        if (players[i] != null) {
	          if (players[i].getState() == Player.STARTED) {
	            players[i].stop();
	          }
	          // A player that was just stopped is back in PREFETCHED, so it is deallocated too and
	          // then rewound to the start.
	          if (players[i].getState() == Player.PREFETCHED) {
	            players[i].deallocate();
	          }
	          players[i].setMediaTime(0L);
	        }
	  }
	    // Only cleared when all four players were handled without an exception.
	    lastSoundId = -1;
	  } catch (Exception e) {
	  }
	}

	public static boolean loadText(int mode, int langIndex, int startIndex, int endIndex)
	{
	    // -1 means there is no text, and nothing is changed.
	    if(endIndex == -1)
	    {
	      return false;
	    }
	    textMode = mode;
	    if(mode == 0 || mode == 4 || mode == 5 || mode == 7)
	    {
	      labels[0] = getString(langIndex, startIndex);
	    } else
	    if(mode == 8)
	    {
	      labels[0] = getString(langIndex, startIndex);
	      labels[1] = getString(langIndex, endIndex);
	    } else
	    {
	      // A reversed range is clamped to a single page.
	      if(endIndex < startIndex)
	      {
	        endIndex = startIndex;
	      }
	      // One label slot per page, so a range of more than 15 entries overruns labels and
	      // labelValues.
	      pageTotal = (endIndex - startIndex) + 1;
	      for(int j = 0; j < pageTotal; j++)
	      {
	        // the first character of each entry is the box position, the rest is the text
	        String entry = getString(langIndex, startIndex + j);
	        // The first character is a digit read as the box position, so "2Hello" gives position
	        // 2 and text "Hello"; an empty entry throws here.
	        labelValues[j] = entry.charAt(0) - 48;
	        labels[j] = entry.substring(1, entry.length()).trim();
	      }
	     pageIndexCurrent = 0;
	    }
	    charOffset = 0;
	    charStep = 1;
	    currentTextIndex = 0;
	    cameraX = 0;
	    return true;
	  }

	  private static void createTextScene()
	  {
	    textScene = new Entity();
	    textScene.sprite = backgroundSprite;
	    textScene.frame = 0;
	  }
	
	  private static void drawTextBox(int x, int y, int width, int height)
	  {
	    drawBottomBar(y + height + 1);
	    graphics.setColor(0);// bg box color
	    graphics.fillRect(x, y, width, height);
		
	    graphics.setColor(5100522);// outer border, light blue
	    graphics.drawLine(x, y - 2, x + width, y - 2);
	    graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
	    if (width < 240) {
	      graphics.drawLine(x - 2, y, x - 2, y + height);
	      graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
	    }
	    
	    graphics.setColor(3306690);// inner border, dark blue
	    graphics.drawLine(x, y - 1, x + width, y - 1);
	    graphics.drawLine(x, y + height, x + width, y + height);
	    if (width < 240) {
			graphics.drawLine(x - 1, y, x - 1, y + height);
			graphics.drawLine(x + width, y, x + width, y + height);
		}
	  }

	private static void drawTextScene() {
		int boxX = 0;
		graphics.setClip(0, 0, 240, 320);
		clearScreen();
		switch (textMode) {
		case 0:
		case 4:
		case 5:
			int y = ((textMode == 4) || (textMode == 5) ? 60 : 240);
			int width = bodyFont.textHeight(labels[0], 240) + 4;
			// Box height is the text height plus 4, at least 60.
			if (width < 60) {
				width = 60;
			}
			// Keeps the box bottom at or above 317; a 90 pixel box starting at 240 is moved up to
			// 227.
			if (y + width > 317) {
				y = 317 - width;
			}
			if ((textMode == 4) || (textMode == 5)) {
				drawTextBox(0, y, 240, 240);
			} else {
				drawTextBox(0, y, 240, width);
				backgroundSprite.drawFrame(graphics, 24, animFrame2
						% backgroundSprite.frameCount(24), 240 - 8, y + width - 8, 0, 0,
						0);
			}
			if ((textMode == 4) || (textMode == 5)) {
				bodyFont.drawText(graphics, labels[0], 120, y + 120, 230, 3);
			} else {
				bodyFont.drawText(graphics, labels[0], 240 / 2, y + width / 2, 230, 3);
			}
			if (isKeyPressed(65568) || isAnyHeld(skipCounter)) {
				if (textMode == 5) {
					changeState(15);
				} else {
					changeState(8);
				}
			}
			break;
		case 8:
			drawCredits();
			break;

		case 1:
		case 2:
		case 3:
			graphics.setClip(0, 0, 240, 320);
			// Position 1 puts the box at the bottom, 2 and 3 at the top; any other value keeps it
			// at y 0.
			if (labelValues[pageIndexCurrent] == 1) {
				boxX = 198; // show text area at bottom of screen
				textScene.setAnimation(8);
			} else if (labelValues[pageIndexCurrent] == 2) {
				boxX = 10; // show text area at top of screen
				textScene.setAnimation(9);
			} else if (labelValues[pageIndexCurrent] == 3) {
				boxX = 10;
				textScene.setAnimation(2);
			}
			drawTextBox(0, boxX, 240, 80);
			textScene.posY = boxX + 0;
			textScene.render(0, 0);
			if (finished && charOffset > 0) {
				bodyFont.textStyle = 1;
			} else {
				bodyFont.textStyle = 0;
			}
			bodyFont.lineSpacing = 4;
			bodyFont.drawTextPage(graphics, labels[pageIndexCurrent], 50, boxX + 4, 185, charOffset, 5, charStep, 20);
			bodyFont.lineSpacing = 3;
			showMessageTimed(getString(0, 22), getString(0, 19), false);
			if (isKeyPressed(327712)) {
				int pageDone = 0;
				int lineLimit = bodyFont.visibleChars(labels[pageIndexCurrent], 185,charOffset, 5);
				// The first press reveals the rest of the visible text at once, and only a press
				// after the text is fully shown scrolls or turns the page.
				if (charStep < lineLimit) {
					charStep = lineLimit;
				} else {
					pageDone = 1;
					finished = bodyFont.textEnded;
				}
				if (pageDone != 0) {
					charOffset += 5;
					int pageLines = bodyFont.lineCount(labels[pageIndexCurrent],185);
					if ((pageLines > 5)
							&& (charOffset / 5 <= ((pageLines + 5 - 1) / 5) - 1)) {
						// With more than 5 lines the page scrolls 5 lines at a time before
						// advancing; for 12 lines the last offset kept is (12+4)/5-1 = 2 blocks,
						// so charOffset 5 and 10 stay and 15 moves on.
						pageDone = 0;
					}
				}
				if (pageDone != 0) {
					if (pageIndexCurrent < pageTotal) {
						pageIndexCurrent++;
					}
					charOffset = 0;
					charStep = 1;
				}
			} else if (isKeyPressed(131072)) {
				pageIndexCurrent = pageTotal;
				finished = false;
			} else if (charStep < bodyFont.visibleChars(labels[pageIndexCurrent], 185, charOffset, 5)) {
				charStep += 3;
			}
			if (pageIndexCurrent == pageTotal) {
				if (textMode == 1) {
					// Finishing mode 1 text on stage 11 goes back to stage 0 with a reset game.
					if (stage == 11) {
						stage = 0;
						resetGame();
						changeState(2); 
					} else {
						changeState(8);
					}
				} else if (textMode == 3) {
					changeState(15);
				} else {
					changeState(8);
				}
			}
			break;
		}
	}
	
	private static void drawBottomBanner(int index)
	{
	    String text = getString(3, index);
	    int bgHeight = ((bodyFont.lineCount(text, 200) * bodyFont.lineHeight()) + 10);
	    // 0x80000000 is black at about half alpha, which darkens what lies below.
	    fillPixelRect(graphics, 0, 320 - bgHeight, 240, bgHeight, 0x80000000);
	    bodyFont.textStyle = 0;
	    bodyFont.drawText(graphics, text, 240 / 2, 320 - (bgHeight / 2), 200, 3);
	    graphics.setColor(3306690);// upper line, dark blue
	    graphics.fillRect(0, 320 - bgHeight - 2, 240, 1);
	    graphics.setColor(5100522);// line under it, light blue
	    graphics.fillRect(0, 320 - bgHeight - 1, 240, 1);
	}
	
	private static void drawDialogBox(int index)
	  {
	    String text = getString(3, index);
	    fillPixelRect(graphics, 0, 40, 240, 70, 0x80000000);
	    backgroundSprite.drawFrameAt(graphics, 8, true, 10, 35, 0);
	    bodyFont.textStyle = 0;
	    bodyFont.drawText(graphics, text, 145, 75, 170, 3);
	    graphics.setColor(3306690);// upper and lower border, dark blue
	    graphics.fillRect(0, 38, 240, 1);
	    graphics.fillRect(0, 108, 240, 1);
	    graphics.setColor(5100522);// light blue
	    graphics.fillRect(0, 39, 240, 1);
	    graphics.fillRect(0, 109, 240, 1);
	  }

		static void startShake(int offset, int direction, int speed) {
			isShaking = true;
			shakeOffset = offset;
			shakeSpeed = speed;
			// Direction 1 starts the shake the other way.
			if (direction == 1)
				shakeOffset *= -1;
		}

		private static void stopShake()
		  {
		    isShaking = false;
		    shakeOffset = 0;
		  }

		private static void fillPixelRect(Graphics g, int x, int y, int w, int h, int color) {
		  // Fill buffer with the specified color
		  for (int i = 0; i < pixelBuffer2.length; i++) {
		    pixelBuffer2[i] = color;
		  }
		
		  // Set clipping rectangle and draw on screen
		  g.setClip(x, y, w, h);
		  int tempY = y;
		
		  while (tempY < y + h) {
		    // Draw buffer to screen
			g.drawRGB(pixelBuffer2, 0, 240, x, tempY, 240, 24, true);
		    tempY += 24;
		  }
		
		  // Reset the clipping rectangle
		  g.setClip(0, 0, 240, 320);
		}

		private static void drawGradientBox(Graphics g, int x, int y, int w, int h, int color1,
				int color2, int mode) {
			int t;
			int temp_a = 0;
			int temp_r = 0;
			int temp_g = 0;
			int temp_b = 0;
			
			int a1 = color1 >> 24 & 255;
			int r1 = color1 >> 16 & 255;
			int g1 = color1 >> 8  & 255;
			int b1 = color1       & 255;
			
			int a2 = color2 >> 24 & 255;
			int r2 = color2 >> 16 & 255;
			int g2 = color2 >> 8  & 255;
			int b2 = color2       & 255;

			// Set clipping rectangle and draw on screen
			g.setClip(x, y, w, h);

			// Y increment
			t = y;

			while (t < y + h) {
				// Vertical interpolation
				if (mode == 1) {
					for (int i = 0; i < 24; i++) {
						temp_a = a1 - (((a1 - a2) * (i + t - y)) / h);
						temp_r = r1 - (((r1 - r2) * (i + t - y)) / h);
						temp_g = g1 - (((g1 - g2) * (i + t - y)) / h);
						temp_b = b1 - (((b1 - b2) * (i + t - y)) / h);

						// Add each value to buffer
						for (int j = 0; j < 240; j++) {
							// Row colour runs from color1 at the top to color2 at the bottom; with
							// alpha 255 to 0 and h 48, row 24 gets 255 - 255*24/48 = 128. h and w
							// must not be 0 or the division throws.
							pixelBuffer2[j + (i * 240)] = ((temp_a & 0xff) << 24)
									| ((temp_r & 0xff) << 16) | ((temp_g & 0xff) << 8) 
									| (temp_b & 0xff);
						}
					}
					// Horizontal interpolation
				} else {
					// Fill the rows of this strip
					for (int i = 0; (i < 24)
							&& ((h <= 24) || (t + 24 <= y + h) || (i <= t
									- y - h)); i++) {

						// Interpolate color across X axis on the first row
						if (i == 0) {
							for (int j = 0; j < 240; j++) {
								temp_a = a1 - (((a1 - a2) * j) / w);
								temp_r = r1 - (((r1 - r2) * j) / w);
								temp_g = g1 - (((g1 - g2) * j) / w);
								temp_b = b1 - (((b1 - b2) * j) / w);

								// Store resulting value
								pixelBuffer2[j + (i * 240)] = ((temp_a & 0xff) << 24)
										| ((temp_r & 0xff) << 16)
										| ((temp_g & 0xff) << 8)
										| (temp_b & 0xff);
							}
							// If not on the first line, copy the first line
							// instead of calculating it
						} else {
							// Every row of a horizontal gradient is the same, so the first row is
							// copied instead of recomputed.
							System.arraycopy(pixelBuffer2, 0, pixelBuffer2, i
									* 240, 240);
						}
					}
				}

				// Increment Y and draw cached buffer to screen
				g.drawRGB(pixelBuffer2, 0, 240, x, t, 240, 24, true);
				t += 24;
			}
			// Reset the clipping rectangle
			g.setClip(0, 0, 240, 320);
		}

		static void drawCircleMask(Graphics g, int x, int y, int w, int h, int color)
		  {
		    // Set clipping rectangle and draw on screen
		    g.setClip(x, y, w, h);
		
		    // Add the ellipse to the buffer
		    for (int dy = 0; dy < h; dy++) {
		      for (int dx = 0; dx < w; dx++) {
		   // Only the first 24 rows and 240 columns fit in the buffer.
		   if(dx < 240 && dy < 24)
		        {
		          // Ellipse test scaled by both squared radii so it needs no division.
		          if (((dx - w / 2) * (dx - w / 2) * (h / 2) * (h / 2))
		              + ((dy - h / 2) * (dy - h / 2) * (w / 2) * (w / 2)) <= (w / 2)
		              * (w / 2) * (h / 2) * (h / 2)) {
		            pixelBuffer2[dx + (dy * 240)] = color;
		          } else {
		            // 0xFFFFFF has alpha 0, so with alpha processing these pixels are transparent.
		            pixelBuffer2[dx + (dy * 240)] = 0xFFFFFF;
		          }
		       }
		      }
		    }
		
		    // Draw buffer to screen
		    g.drawRGB(pixelBuffer2, 0, 240, x, y, w, h, true);
		
		    // Reset the clipping rectangle
		    g.setClip(0, 0, 240, 320);
		  }
	
	static void drawScrollBar(Graphics g, int x, int y, int h, int value, int mode) {
		// Reset the clipping rectangle
		g.setClip(0, 0, 240, 320);

		// Keeps the filled part inside the outline.
		if (value > h - 1) {
		  value = h - 1;
		}

		if (mode == 1) {
			// Draw an empty box
			g.setColor(0xFFFFFF);
			g.drawRect(x, y - h / 2, 5, h);

			// Draw bar based on value
			g.setColor(0xFF0000);
			// Vertical mode: box centred on y, filled up from the bottom.
			g.fillRect(x + 1, y + h / 2 - value, 4, value);
		} else {
		  	
			// draw an empty box
			g.setColor(0xFFFFFF);
			g.drawRect(x - (h / 2), y, h, 5);

			// Draw bar based on value
			g.setColor(0xFF0000);
		    // Horizontal mode: box centred on x, filled from the left.
		    g.fillRect((x - (h / 2)) + 1, y + 1, value, 4);			
		}
	}
	
	static void drawProgressBar(Graphics g, int x, int y, int w, int value) {
		// outline
		g.setColor(0x55000A);
		g.fillRect(x - w - 1, y - 1, (w * 2) + 2, 9);

		// draw a bar
		for (int n = 0; n < w; n++) {
			// set color
			g.setColor((236 + (19 * n / w) << 16) + (21 + (225 * n / w) << 8)
					+ (0 + (243 * n / w)));
			g.fillRect(x - w + n, y, (w * 2) - (n * 2), 7);
		}

		// draw marker at the current value
		g.setColor(0x552E00);
		// The marker sits at the centre for 0 and moves one pixel per 10; 250 puts it 25 pixels
		// right, negative values go left.
		g.fillRect(x + (value / 10) - 2, y - 3, 5, 13);
		g.setColor(0xFFFF8A);
		g.fillRect(x + (value / 10) - 1, y - 2, 3, 11);
		g.setColor(0xffffff);
		g.fillRect(x + (value / 10) - 0, y - 1, 1, 9);
	}
	
	private static void createSnowFlakes() {
		// Snow exists only on stages of type 4.
		if (stageTypes[stage] != 4) {
			return;
		}

		snowX = new int[10];
		snowY = new int[10];
		for (int n = 0; n < 10; n++) {
			// Ten flakes spread 25 pixels apart across the width.
			snowX[n] = n * 25;
			snowY[n] = randomRange(20, 256);
		}
	}

	private static void clearSnowFlakes() {
		snowX = null;
		snowY = null;
	}

	private static void drawCredits() {
		// Set on every credits frame and replaced again when the key is pressed.
		coins=70;
		int ax = -120, bx = 360;
		if (charOffset < 8) {
			// flash
			charOffset++;
			// Flash shows on even counts (2, 4, 6, 8), so the screen blinks over the first 8
			// frames.
			if (charOffset % 2 < 1) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 70, 240, 180);
			}
		} else if (charOffset < 14) {
			// slide the first label in from the left
			charOffset++;
			// Counts 9 to 14 move the first label from -80 to 120, the screen centre.
			ax = -120 + ((charOffset - 8) * 40);
		} else if (charOffset < 20) {
			// slide the second label in from the right
			ax = 240 / 2;
			charOffset++;
			// Counts 15 to 20 move the second label from 320 to 120.
			bx = 360 - ((charOffset - 14) * 40);
		} else {
			ax = bx = 240 / 2;
		}
		hudSprite.drawLabel(graphics, labels[0], ax, 35, 3);
		hudSprite.drawLabel(graphics, labels[1], bx, 285, 3);
		
		graphics.setColor(0);
		graphics.fillRect(0, 296, 240, 24);
		showMessageTimed(getString(0, 4), "", false);
		if (isKeyPressed(131072)) {
			// Stages of type 4 start the boss instead of leaving the screen.
			if (stageTypes[stage] != 4) {
				coins=35;
				changeState(8);
			} else {
				coins = 0;
				airborne = 2;
				boss.activate();
				resetInput();
			}
		}
	}

}
