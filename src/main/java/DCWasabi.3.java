import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas2
{
	/*-[ Menu variables ]----------------------------------------------------*/
	private static String[][] helpTexts;
	private static boolean introPlayed = true;
	private static boolean counting;
	private static boolean boardDirty;
	private static boolean needsRedraw;
	
	/*-[ Current game mode ]-------------------------------------------------*/
	public static int gameMode;
	public static int gameMode2;
	
	/*-[ Internal state flags ]----------------------------------------------*/
	private static int currentScene = -1;
	private static int currentState;
	private static int gaugeValue;
	private static int pauseTimer;
	private static int levelTime;
	private static int targetTimer;
	private static boolean leftHeld;
	private static int ballTimer;
	private static int bonusTimer;
	private static int comboCount;
	private static int comboCount2;
	private static int comboTimer;
	private static int hitCounter;
	private static int loopCounter;
	private static int countdown;
	public static Actor[] actors;
	public static short[][] actorDefs;
	public static short[][] animTables;
	public static int activeTarget;
	public static int fadeAlpha;
	public static int targetIndex;
	private static int frame;
	private static int lives;
	private static Actor[] actorLayers;
	
	/*-[ Render properties ]-------------------------------------------------*/
	private static int barMode;
	private static int barValue;
	private static int loadProgress;
	private static int loadTotal;

	
	/*-[ Loaded images ]-----------------------------------------------------*/
	private static Image[] buttonImages, bgImages, hudImages2, bulletImages;
	private static Image[][] actorFrames;

	private static int[] bestScores;
	
	/*-[ Data buffers ]----------------------------------------------------- */
	private static byte[] dataBuffer, chunkData, saveBuffer;
	
	public static Actor[] uiActors;
	private static Image logoImage;
	private static Menu dialogPanel;
	private static Menu currentMenu;
	private static int lastScreen;
	private static int nextScreen;
	private static int[] palette;

	
	/*-[ Map Attributes ]----------------------------------------------------*/
	private static int scrollSpeed;
	private static int cameraX2;
	private static int cameraY2;
	private static short[][] effectSlots;
	private static int menuOffset;
	private static int[] hudOffsets;

	private static int activeEffects;

	/*-[ Cached strings ]----------------------------------------------------*/
	private static String[] labels;

	
	
	private static final int[] indexTable = new int[] {
		171, 179,
		164, 172,
		165, 173,
		166, 174,
		167, 175,
		168, 176,
		169, 177,
		170, 178,
		5, 6,
		215, 216 };

	/*-[ Moves the projectiles in slots 267..274 and resolves their impacts ]-*/
	private static final void updateProjectiles2(int step) {
		int index = 275;
		while (--index >= 267) {
			Actor actor;
			if ((actor = actors[index]).state == 0) {
				continue;
			}
			final int[] params = actor.params;
			int lastCell = actor.cell;
			final int type = params[2];
			final short[] area = animTables[type];
			final int previousRemaining = actor.remaining;
			actor.remaining -= step;
			if (actor.remaining < 0) {
				step += actor.remaining;
			}
			final boolean bounces = type == 11;
			// Types 11 and 12 turn back halfway through their flight
			if (type == 11 || type == 12) {
				final int half = params[3] >> 1;
				if (previousRemaining > half && actor.remaining <= half) {
					params[0] *= -1;
					params[1] *= -1;
					step += actor.remaining - half;
				}
			}
			final int deltaX = params[0];
			int delta = params[1];
			int axis = 2;
			moving:
			while (--axis >= 0) {
				if (delta != 0) {
					int left = step;
					do {
						left -= stepActor(actor, delta, left, axis, 0, bounces);
						int cell;
						if ((cell = (actor.posY >> 16) * TileMap.mapWidth + (actor.posX >> 16)) != lastCell) {
							lastCell = cell;
							int other;
							if ((other = TileMap.getCellLink(cell)) != -1) {
								if (type != 11 && type != 12) {
									if (actorDefs[actors[other].defIndex][10] == 1) {
										actor.remaining = 0;
										break moving;
									}
								}
								else {
									attackArea(actor.posX >> 16, actor.posY >> 16, area, params[4]);
								}
							}
							else if (TileMap.isPinned(cell)) {
								actor.remaining = 0;
								break moving;
							}
						}
					} while (left > 0);
				}
				delta = deltaX;
			}
			if (actor.remaining <= 0) {
				actor.state = 0;
				attackArea(actor.posX >> 16, actor.posY >> 16, area, params[4]);
				if (type != 11 && type != 12) {
					ballTimer = 200;
					addHitEffect(actor.posX, actor.posY, 1);
					if (type == 14) {
						bonusTimer = 4000;
						hitCounter++;
						final Actor owner = actors[params[4]];
						if ((hitCounter & 1) == 0 && owner.health <= (actorDefs[owner.defIndex][5] & 0xffff) >> 1) {
							bonusTimer = 1000;
						}
					}
				}
				else if (type == 11) {
					bonusTimer = 2000;
					hitCounter++;
					final Actor owner = actors[params[4]];
					if ((hitCounter & 1) == 0 && owner.health <= (actorDefs[owner.defIndex][5] & 0xffff) >> 1) {
						bonusTimer = 500;
					}
				}
				else if (type == 12) {
					bonusTimer = 3000;
					hitCounter++;
					final Actor owner = actors[params[4]];
					if ((hitCounter & 1) == 0 && owner.health <= (actorDefs[owner.defIndex][5] & 0xffff) >> 1) {
						bonusTimer = 750;
					}
				}
				TileMap.removeCell(index);
			}
			else {
				if (params[2] == 5) {
					actor.elevation = calcProgress(actor);
				}
				TileMap.insertCell(index);
			}
		}
	}

	
	/*-[ Height of a projectile along its arc ]------------------------------*/
	private static final int calcProgress(final Actor actor) {
		final int duration = actor.params[3];
		final int remaining = actor.remaining;
		final int linear = remaining * 32 / duration;
		final int phase = ((duration - remaining) << 7) / duration;
		final int amplitude = duration * 65 >> 13;
		return linear + (lookupSine(phase) * (65 + amplitude) >> 15);
	}
	
	
	/*-[ Draws the lower common bar with buttons ]----------------------------*/

	private static final void drawBar(final Graphics graphics) {
		int x = 0;
		final int screenHeight = GameScreen.getScreenHeight();
		final int screenWidth = GameScreen.getScreenWidth();
		int width = screenWidth;
		final int barHeight = dialogPanel.height;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		int y;
		if (barMode == 5) {
			y = screenHeight - barHeight * barValue / 400;
			graphics.fillRect(0, y, screenWidth, screenHeight - y);
		}
		else {
			y = screenHeight - barHeight;
			width = screenWidth * barValue / 400;
			if (barMode == 0) {
				x = screenWidth - width;
			}
			graphics.fillRect(x, y, width, barHeight);
		}
		graphics.setColor(0);
		graphics.fillRect(x, y, width, 1);
		graphics.setColor(16067668);
		if (barMode == 4) {
			graphics.setColor(6011944);
		}
		graphics.fillRect(x, y + 3, width, 2);
		if (barMode != 5 && barMode != 4) {
			if (barMode == 0) {
				actorLayers[barMode].draw(graphics, x + screenWidth, y);
			}
			else {
				actorLayers[barMode].draw(graphics, width - screenWidth, y);
			}
		}
		needsRedraw = true;
		if (barValue == 400)
		{
			dialogPanel.draw(graphics, x, y);
			needsRedraw = false;
		}
	}

	
	/*-[ Draws a simple gradient using two colors in a box ]-----------------*/
	public static final void drawGradientBox(final Graphics graphics, final int n2, final int n3, final int n4) {
		final int screenHeight = GameScreen.getScreenHeight();
		int n7;
		int n8 = (n7 = screenHeight * 3 / 320) >= 1 ? n7 : 1;
		final int screenWidth = GameScreen.getScreenWidth();
		int n6 = (n7 = (screenWidth << 1) / 240) >= 1 ? n7 : 1;
		graphics.setColor(n2);
		Menu.fillBox(graphics, n6, n8, screenWidth - (n6 << 1), n4 - (n8 << 1));
		graphics.setColor(n3);
		Menu.fillBox(graphics, n6 + 1, n8 + 1, screenWidth - (n6 << 1) - 2, n4 - (n8 << 1) >> 1);
	}

	
	public final void drawScreen(final Graphics graphics) {
		final int screenWidth = GameScreen.getScreenWidth();
		final int screenHeight = GameScreen.getScreenHeight();
		final int scene = DCWasabi.currentScene;
		if (DCWasabi.currentScene != 1 && !leftHeld)
		{
			if (scene != 0 && scene != 5)
			{
				if (scene == 3) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(Actor.getImage(327734, 0), screenWidth >> 1, screenHeight >> 1, 3);
				}
				else {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					if (scene == 2) {
						if (lastScreen == 0)
						{
							graphics.drawImage(logoImage, screenWidth >> 1, 26, 3);
							drawWaves(graphics, 4, 0);
						}
						currentMenu.draw(graphics, 0, screenHeight - currentMenu.height + menuOffset);
					}
					else if (scene == 9) {
						TournamentClient.paint(graphics);
					}
					else if (scene == 4) {
						graphics.drawImage(Actor.getImage(327724, 0), screenWidth >> 1, screenHeight >> 1, 3);
					}
				}
			}
			else
			{
				if (scene == 0 || needsRedraw)
				{
					final int viewWidth = screenWidth;
					int viewHeight = screenHeight;
					viewHeight -= 66;
					int cameraX = TileMap.getIsoX(cameraX2, cameraY2) + hudOffsets[0] * viewWidth * 20 / (100 * scrollSpeed);
					int cameraY = TileMap.getIsoY(cameraX2, cameraY2) + hudOffsets[1] * viewHeight * 20 / (100 * scrollSpeed);
					// Screen shake
					if (ballTimer > 0) {
						cameraX += TileMap.nextRandom() % 26 - 13;
						cameraY += TileMap.nextRandom() % 26 - 13;
					}
					TileMap.setCameraPos(cameraX, cameraY);
					if (actors[0].state == 5 && activeTarget != 20) {
						final int drawWidth = TileMap.getDrawCount();
						final int drawHeight = TileMap.getViewHeight();
						final int playerX = TileMap.getIsoX(actors[0].posX, actors[0].posY) - TileMap.getViewX();
						final int phase1 = 16777215 - gameMode2 >> 1;
						final int phase2 = 16777215 - gameMode2;
						final int phase3 = 16777215 - phase2 >> 2;
						for (int i = 0; i < drawWidth; i += 5) {
							final int abs = Math.abs(playerX - i);
							final int brightness = (lookupSine(abs * 9 + phase2) + lookupSine(abs * 4 + phase3)) * 5 >> 14;
							int wave;
							if ((wave = ((abs << 8) + phase1) % 255) > 128) {
								wave = 128 - wave;
							}
							int level;
							if ((level = wave << 1) < 0) {
								level = 256 + level;
							}
							int red = 204 + (51 * level >> 8);
							int green = 255 * level >> 8;
							int blue = 170 * level >> 8;
							red += brightness;
							green += brightness;
							if (red > 255) {
								red = 255;
							}
							else if (red < 0) {
								red = 0;
							}
							if (green > 255) {
								green = 255;
							}
							else if (green < 0) {
								green = 0;
							}
							if (blue > 255) {
								blue = 255;
							}
							else if (blue < 0) {
								blue = 0;
							}
							graphics.setColor(red << 16 | green << 8 | blue);
							graphics.fillRect(i, 33, 5, drawHeight);
						}
					}
					TileMap.drawTiles(graphics);

					int targetX = 0;
					int targetY = 0;
					int rangeSq = 0;
					if (targetIndex != -1) {
						targetX = actors[targetIndex].posX >> 16;
						targetY = actors[targetIndex].posY >> 16;
						final int range = animTables[6][4] - 1;
						rangeSq = range * range;
					}
					final short[] drawList = TileMap.getDrawList();
					final int viewX = TileMap.getViewX();
					int viewY = TileMap.getViewY();
					viewY -= 33;
					final boolean showNumbers = gameMode != 0;
					int count = TileMap.getDrawListSize();
					while (--count >= 0) {
						final short id = drawList[count];
						final Actor actor = actors[id];
						final short[] def;
						if ((def = actorDefs[actor.defIndex])[8] != 1) {
							continue;
						}
						boolean showDamage = false;
						int x;
						int y;
						if (id != 0) {
							final int posY = actor.posY;
							final int posX = actor.posX;
							x = TileMap.getIsoX(posX, posY) - viewX;
							y = TileMap.getIsoY(posX, posY) - viewY;
							if (def[8] == 1) {
								if (actor.health > 0) {
									// Mark actors within range of the target
									if (targetTimer >= 5000) {
										final int dy = targetY - (posY >> 16);
										final int dx = targetX - (posX >> 16);
										if (dx * dx + dy * dy <= rangeSq) {
											actor.params[0] = 1;
										}
									}
									if (id == targetIndex) {
										final int healthWidth = 1 + 52 * actor.health / (def[5] & 0xffff);
										graphics.setColor(65280);
										graphics.fillRect(x - 26, y + 10, healthWidth, 7);
									}
								}
								else {
									showDamage = true;
								}
							}
							if (id == targetIndex) {
								// Place the marker on the frame's anchor part, if it has one
								final short[] frameData = actor.getFrameData();
								int pos = actor.frameOffset;
								int parts = frameData[pos++];
								int markerY;
								while (true) {
									if (--parts < 0) {
										markerY = y - (actor.getHeight() >> 1);
										break;
									}
									if (frameData[pos] != 1) {
										pos += 5;
										continue;
									}
									pos++;
									x += frameData[pos] - actor.getOffsetX();
									pos++;
									markerY = y + (frameData[pos] - actor.getOffsetY());
									break;
								}
								y = markerY;
								uiActors[0].draw(graphics, x, y);
							}
						}
						else {
							final int posY = actor.posY;
							final int posX = actor.posX;
							x = TileMap.getIsoX(posX, posY) - viewX;
							y = TileMap.getIsoY(posX, posY) - viewY;
							showDamage = true;
						}
						if (showDamage && showNumbers && activeEffects != 0) {
							int slot = 10;
							while (--slot >= 0) {
								if (effectSlots[slot][0] == id && effectSlots[slot][2] > 0) {
									uiActors[2].setAnimation(0, false);
									final int digitWidth = uiActors[2].getWidth();
									final int digitHeight = uiActors[2].getHeight();
									final int numberY = y - actor.getHeight() - effectSlots[slot][2] * digitHeight / 450;
									int digits = 1;
									int divisor = 1;
									while (divisor * 10 <= effectSlots[slot][1]) {
										divisor *= 10;
										digits++;
									}
									drawNumber(effectSlots[slot][1], divisor, x - (digits * digitWidth >> 1), numberY, digitWidth, graphics, true);
								}
							}
						}
					}
				}

				// Draw the aiming line if enabled
				if (gaugeValue != -1 && actors[0].params[3] == 0)
				{
					drawCursor(graphics);
				}
				if (boardDirty || needsRedraw) {
					drawHud(graphics);
					boardDirty = false;
					needsRedraw = false;
				}
				if (pauseTimer != 0) {
					final int n42 = Math.abs(pauseTimer) * 52 / 400;
					graphics.setColor(16777215);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, n42);
					graphics.fillRect(0, screenHeight - n42, screenWidth, n42);
					graphics.setColor(0);
					graphics.fillRect(0, screenHeight - n42, screenWidth, 1);
					graphics.fillRect(0, n42 - 1, screenWidth, 1);
					boardDirty = true;
				}
				if (scene == 5) {
					drawBar(graphics);
				}
				if (comboTimer >= 3000) {
					final String[] array = helpTexts[frame];
					if (fadeAlpha == 255 || gameMode == 8) {
						final int n53 = screenWidth;
						final int min = Math.min(comboTimer - 3000, 300);
						graphics.setColor(13565976);
						graphics.setFont(Menu.smallFont);
						final int n54 = array.length * (graphics.getFont().getHeight() + 1) + 2;
						final int n56 = n54 * min / 300;
						int n55 = screenHeight - n56 >> 1;
						graphics.fillRect(0, n55, n53, n56);
						if (min == 300) {
							n55++;
							graphics.setColor(16777190);
							for (int n57 = 0; n57 < array.length; ++n57) {
								graphics.drawString(array[n57], n53 >> 1, n55, 17);
								n55 += graphics.getFont().getHeight() + 1;
							}
						}
					}
					else {
						comboTimer = 6000;
					}
				}
			}
		}
		else {
			final int n32 = 84 * screenWidth / 176;
			final int n33 = 4 * screenHeight / 208;
			final int n34 = n33 >= 2 ? n33 : 2;
			final int n35 = n34 + 4;
			final int n36 = screenWidth - n32 >> 1;
			int n37 = screenHeight - Math.max(GameScreen.getBarHeight(), 52) - n34;
			if ((currentState == 0 || currentState == 10
			     || currentState == 2 && nextScreen == 19 && lives == 0 && GameScreen.getLocaleTable().length > 1
			     || currentState == 2 && nextScreen == 12 || currentState == 4) && !leftHeld)
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setFont(Menu.largeFont);
				final int n38 = 4 + graphics.getFont().getHeight();
				n37 = screenHeight - n35 >> 1;
				if (labels != null) {
					n37 = screenHeight - (labels.length * n38 + n35) >> 1;
					final int n39 = screenWidth >> 1;
					graphics.setColor(0);
					for (int n40 = 0; n40 < labels.length; n40++) {
						graphics.drawString(labels[n40], n39, n37, 17);
						n37 += n38;
					}
				}
			}
			graphics.setColor(16777215);
			graphics.fillRect(n36 - 1, n37 - 1, n32 + 2, n34 + 2);
			graphics.setColor(0);
			graphics.drawRect(n36 - 2, n37 - 2, n32 + 3, n34 + 3);
			graphics.fillRect(n36, n37, Math.max(1, n32 * loadProgress / loadTotal), n34);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	
	/*-[ Draws the animated striped band with moving dashes ]----------------*/
	private static void drawWaves(final Graphics graphics, final int n, final int n2) {
		final int screenWidth = GameScreen.getScreenWidth();
		final int screenHeight = GameScreen.getScreenHeight();
		int n4 = DCWasabi.gameMode2;
		int n3 = n4 >> 3;
		if (n == 4) {
			n4 >>= 2;
			n3 >>= 2;
		}
		final int n6 = screenHeight / 3;
		final int n7 = (screenHeight << 1) / 3;
		int n9 = 0;
		int n5 = 0;
		int gap = 0;
		if (n == 0) {
			n5 = n6 * n2 >> 16;
		}
		if (n == 1) {
			n5 = n6;
		}
		if (n == 2) {
			n5 = n6 + ((screenHeight - n6) * n2 >> 16);
		}
		if (n == 3) {
			gap = n7 * n2 >> 16;
			n5 = screenHeight;
		}
		if (n == 4) {
			n5 = (screenHeight << 1) / 3;
			n9 = 52;
			if (!introPlayed) {
				n5 = screenHeight;
			}
		}
		if (n5 < 1) {
			return;
		}
		final int shift = 7680 / n5;
		final int centerY = screenHeight >> 1;
		int n10 = 3840;
		int n11 = 3840;
		final int n12 = n5 >> 1;
		for (int i = 0; i <= n12; i += 2) {
			final int lowerY = centerY + gap + i;
			int n13;
			if ((n13 = centerY - gap - i) > 0) {
				final int n14 = n10 >> 8;
				final int n15 = n11 >> 8;
				final int n16 = (lookupSine(n13 << 1) << 4 >> 14) + 16;
				final int n17 = (n14 + (n4 >> 4) + n16) % 30;
				final int n18 = (n15 + (n4 >> 4) + n16) % 30;
				final int n19 = palette[n17];
				final int n20 = palette[n18];
				graphics.setColor(n19);
				if (n == 4) {
					if (introPlayed || n13 > n9)
						graphics.fillRect(0, n13, screenWidth, 2);
				}
				else {
					graphics.fillRect(0, n13, screenWidth, 2);
				}
				graphics.setColor(n20);
				graphics.fillRect(0, lowerY, screenWidth, 2);
			}
			n10 -= shift;
			n11 += shift;
		}
		graphics.setColor(16711680);
		graphics.fillRect(0, (screenHeight >> 1) + n12, screenWidth, 1);
		graphics.fillRect(0, (screenHeight >> 1) - n12, screenWidth, 1);
		int n23 = 0;
		for (int i = 0; i < 40; ++i) {
			final int n24 = bestScores[n23++];
			final int n25 = bestScores[n23++];
			final int n26 = bestScores[n23++];
			final int n29 = bestScores[n23++];
			final int n30 = bestScores[n23++];
			int n27;
			if ((n27 = (n25 - (n26 * n3 >> 8)) % screenWidth) < 0) {
				n27 = -n27;
			}
			final int abs;
			if ((abs = Math.abs((screenHeight >> 1) - n24)) < n12 && abs >= gap) {
				graphics.setColor(16777215);
				graphics.fillRect(n27, n24, n29 - 4, n30);
				graphics.setColor(16776960);
				graphics.fillRect(n27 + n29 - 4, n24, n29 - 4, n30);
			}
		}
	}	
}
