import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas2 {

	private static short[] sineTable;
	private static Image[][] imageSets;
	private static Image[] hudImages;
	private static int focusIndex2;
	private static int screenMode;
	private static int actorCount;
	private static int levelTime;
	public static Actor[] actors;
	private static short[][][] animFrames;
	public static short[][] actorDefs;
	public static short[][] animTables;
	private static byte[] displayBuffer;
	private static int bonusCount;
	private static byte[] chunkData;
	private static byte[] dataBuffer;
	private static byte[] colorData;
	private static byte[] inputBuffer;
	private static Image[] bgImages;
	private static Image[] buttonImages;
	private static Image[] bulletImages;
	private static Image overlayImage;
	private static int menuIndex;
	private static boolean[] unlockedFlags;
	private static int messageIndex;
	private static String[] messages;
	private static int messageTimer;
	private static int currentSound = -1;
	private static int bitmapWidth;
	private static int bitmapHeight;
	private static int viewX;
	private static int viewY;
	private static int panX;
	private static int panY;
	private static int levelSpan;
	private static byte[][] animData;
	private static int switchCount;
	private static int focusIndex;
	private static int pauseTimer;
	private static boolean paused2;
	private static int postBattleTimer;
	private static int bonusTimer;
	private static byte[][] animFrames2;
	private static int musicIndex;
	private static byte[][] tileData;
	private static int scrollSpeed;
	private static int cameraX2;
	private static int cameraY2;
	private static int[] columnData;
	private static int fromActor;
	private static int hitCount;
	private static int fireCooldown;
	public static int activeTarget;
	private static int freezeTimer;
	private static int bossTimer;
	private static int[][] packedRows;
	private static int[] packedHeader;
	private static int[] packedMasks;
	private static int currentMusicId;
	private static boolean soundEnabled;

	private static final void updateActors2(int elapsed) {
		int distance = Integer.MAX_VALUE;
		Actor player;
		int playerX = (player = actors[0]).posX;
		int playerY = player.posY;
		int index = actorCount;
		while (--index > 0) {
			byte id = displayBuffer[index];
			Actor actor = actors[id];
			short flags;
			if (((flags = actorDefs[actor.type][16]) & 0x40) == 0
					&& !isWithinRange(actor.posX - cameraX2, actor.posY - cameraY2, levelTime)) {
				continue;
			}
			int[] params = actor.params;
			if (actor.hp > 0) {
				short weapon = actorDefs[actor.type][7];
				int wasAttacking = params[3];
				params[3] = 1;
				if (params[6] >= 0) {
					params[3] = 0;
				}
				if (actor.state != 3 && actor.state != 4) {
					if ((flags & 0x40) != 0) {
						if (postBattleTimer == 0) {
							bonusTimer -= elapsed;
							if (bonusTimer <= 0) {
								params[3] = 1;
								params[7] = directionTo(actor.posX, actor.posY, player.posX, player.posY);
							}
							if (params[3] == 1 && animTables[weapon][3] == 1) {
								player.params[0] = 1;
							}
						}
					} else if ((params[4] == 1 || isBlockedFrom(actor, player)) && hasClearLineBetween(id, 0)) {
						if (params[4] == 0) {
							alertNearby(id);
						}
						distance = approxDistance(playerX - actor.posX, playerY - actor.posY);
						if ((flags & 4) == 0) {
							if (distance < bossTimer) {
								int direction = directionTo(actor.posX, actor.posY, player.posX, player.posY);
								params[3] = 1;
								if ((flags & 2) == 0) {
									actor.state = 1;
									params[7] = direction;
								} else if (wasAttacking == 0) {
									params[7] = direction;
									resetActor(actor);
								}
							}
						} else if (distance <= 98304) {
							actor.state = 1;
							params[3] = 1;
						}
					}
				}
				if (params[3] == 0) {
					params[7] = params[8];
				} else if (wasAttacking == 0) {
					params[6] = -1;
				}
				updateAnimation(actor);
				if (params[3] == 1) {
					params[6] -= elapsed;
					if (params[6] <= animTables[weapon][7]) {
						params[6] = animTables[weapon][0];
						alertNearby(id);
						if ((flags & 4) == 0) {
							moveToward(id, 0, weapon, 0);
							// These weapons fire a three-way spread
							if (weapon == 12 || weapon == 14) {
								moveToward(id, -1, weapon, 8);
								moveToward(id, -1, weapon, -8);
							}
						} else if (distance <= 98304) {
							damageActor(0, animTables[weapon], params[7]);
						}
						chasePlayer(id);
					}
					freezeTimer = 3000;
					player.params[3] = 1;
				}
			}
			if (actor.state == 1 && (actor.type == 3 || actor.type == 4 || actor.type == 2 || actor.type == 1)
					&& actor.phase < 5) {
				continue;
			}
			actor.advance(elapsed);
		}
	}

	private static final void alertNearby(int source) {
		int index = actorCount;
		while (--index > 0) {
			byte id = displayBuffer[index];
			if (actors[id].params[4] == 0
					&& isWithinRange(actors[source].posX - actors[id].posX,
							actors[source].posY - actors[id].posY, 327680)) {
				actors[id].params[4] = 1;
			}
		}
	}

	private static final void chooseTarget() {
		int range = bossTimer;
		int previousTarget = activeTarget;
		activeTarget = -1;
		Actor player;
		if ((player = actors[0]).hp > 0 && pauseTimer == 0) {
			int bestPriority = Integer.MAX_VALUE;
			int bestDistance = bossTimer;
			int savedDirection = player.params[7];
			int playerX = player.posX;
			int playerY = player.posY;
			int pass = 2;
			while (--pass >= 0) {
				int index = actorCount;
				while (--index > 0) {
					byte id = displayBuffer[index];
					Actor candidate;
					int distance;
					if ((distance = approxDistance((candidate = actors[id]).posX - playerX, candidate.posY - playerY)) < range
							&& candidate.hp > 0) {
						// Favour the target that was already selected
						if (id == previousTarget) {
							distance -= 131072;
						}
						short priority;
						if ((priority = actorDefs[candidate.type][9]) >= bestPriority
								&& (distance >= bestDistance || priority > bestPriority)
								|| !isBlockedFrom(player, candidate) || !hasClearLineBetween(0, id)) {
							continue;
						}
						bestDistance = distance;
						bestPriority = priority;
						activeTarget = id;
					}
				}
				if (bestPriority < Integer.MAX_VALUE) {
					player.params[3] = 1;
				}
				if (player.state != 2 || player.params[3] != 1) {
					break;
				}
				player.params[7] = player.params[8];
			}
			player.params[7] = savedDirection;
			if (activeTarget != -1) {
				player.params[7] = directionTo(playerX, playerY, actors[activeTarget].posX, actors[activeTarget].posY);
				freezeTimer = 3000;
				return;
			}
			if (previousTarget != -1) {
				player.params[7] = player.params[8];
			}
			return;
		}
	}

	private static final int directionTo(int fromX, int fromY, int toX, int toY) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		int scale = approxDistance(dx, dy) >> 1;
		if (scale != 0) {
			dx /= scale;
			dy /= scale;
		}
		int direction;
		if (dx == 0) {
			direction = 4;
			if (dy < 0)
				return 0;
		} else if (dy == 0) {
			direction = 2;
			if (dx < 0)
				return 6;
		} else {
			if (dx > 0) {
				direction = 3;
				if (dy < 0)
					return 1;
			} else {
				direction = 5;
				if (dy < 0)
					return 7;
			}
		}
		return direction;
	}

	private static final void attackNearestTarget(int cell, short[] attack) {
		int column = cell % TileMap.width;
		int rowStart = cell - column;
		while (true) {
			int start = rowStart;
			int offset = TileMap.maxFootprint;
			while (--offset >= 0) {
				int target;
				if (column + offset < TileMap.width
						&& (target = TileMap.getCellLink(column + offset + start)) != -1
						&& actorDefs[actors[target].type][2] > offset) {
					damageActor(target, attack, -1);
					return;
				}
			}
			rowStart = start + TileMap.width;
		}
	}

	private static final void moveToward(int shooter, int target, int attackType, int angleOffset) {
		Actor source = actors[shooter];
		Actor targetActor = null;
		int startX = source.posX;
		int startY = source.posY;
		int aimX;
		int aimY;
		if (target != -1) {
			aimX = (targetActor = actors[target]).posX;
			aimY = targetActor.posY;
		} else {
			int angle = angleOffset + (source.params[7] << 5);
			int reach = -bossTimer >> 8;
			aimX = startX + (-reach * (lookupSine(angle) >> 4) >> 2);
			aimY = startY + (reach * (lookupCosine(angle) >> 4) >> 2);
		}
		int endY = aimY;
		short[] attack;
		if ((attack = animTables[attackType])[3] == 0) {
			int cellX = source.posX >> 16;
			int cellY = source.posY >> 16;
			if (source.type == 4) {
				target = -1;
				int facing;
				if ((facing = source.params[7] & ~1) == 0) {
					aimX = source.posX;
					endY -= bossTimer;
				} else if (facing == 4) {
					aimX = source.posX;
					endY += bossTimer;
				} else if (facing == 2) {
					aimX += bossTimer;
					endY = source.posY;
				} else {
					aimX -= bossTimer;
					endY = source.posY;
				}
			} else if (source.type == 7) {
				target = -1;
				aimX = source.posX;
			}
			int destX = aimX >> 16;
			int destY = endY >> 16;
			int spread = 0;
			int accuracy = attack[2];
			if (shooter == 0) {
				accuracy = accuracy * approxDistance(aimX - source.posX, endY - source.posY) / bossTimer;
			} else if (target != -1 && targetActor.state == 2) {
				accuracy = Math.min(127, accuracy + 35 * accuracy / 100);
			}
			int random;
			if (((random = TileMap.nextRandom()) & 0x7f) < accuracy) {
				spread = (random & 2) - 1;
				destX += spread;
				destY += (TileMap.nextRandom() & 2) - 1;
			}
			int fraction = random & 0xffff;
			int hit = -1;
			int minorStep = 1;
			int rowStep = TileMap.width;
			if (destX < cellX) {
				minorStep = -1;
			}
			int majorStep = minorStep;
			int deltaY;
			if ((deltaY = destY - cellY) < 0) {
				rowStep = -rowStep;
				deltaY = -deltaY;
			}
			int deltaX = Math.abs(destX - cellX);
			int steps = deltaX;
			int minorDelta = deltaX;
			if (deltaX >= deltaY) {
				minorDelta = deltaY;
				minorStep = rowStep;
			} else {
				majorStep = rowStep;
				steps = deltaY;
			}
			int majorDelta = steps;
			int error = steps >> 1;
			if (spread != 0) {
				steps = Math.max(steps, bossTimer >> 16);
			}
			int cell;
			int previousCell = cell = source.cellIndex;
			int hitX = destX << 16 | fraction;
			int hitY = destY << 16 | fraction;
			int blocked = 0;
			int step = 0;
			// Steps cell by cell along the line toward the aim point
			while (true) {
				trace: {
					if (step <= steps) {
						hit = TileMap.getCellLink(cell);
						checkActors: {
							if (TileMap.isMarked(cell)) {
								if (hit != -1) {
									if (actorDefs[actors[hit].type][10] == 1) {
										damageActor(hit, attack, source.params[7]);
										break checkActors;
									}
									if (step == 1 && !TileMap.isPinned(cell)) {
										break checkActors;
									}
								} else if (!TileMap.isOccupied(cell, 0)) {
									attackNearestTarget(cell, attack);
								}
								int previousRow = previousCell / TileMap.width;
								int previousColumn = previousCell - previousRow * TileMap.width;
								int row = cell / TileMap.width;
								int columnDelta = cell - row * TileMap.width - previousColumn;
								int rowDelta = row - previousRow;
								hitY = previousRow << 16;
								hitX = previousColumn << 16;
								if (columnDelta > 0) {
									hitX |= 65535;
								} else if (columnDelta == 0) {
									hitX |= fraction;
								}
								if (rowDelta > 0) {
									hitY |= 65535;
								} else if (rowDelta == 0) {
									hitY |= fraction;
								}
								blocked = 64;
								break trace;
							}
							Actor other;
							for (; hit != -1; hit = other.nextIndex) {
								other = actors[hit];
								if (hit != shooter && actorDefs[other.type][6] == 1) {
									if (step == steps && spread == 0 && target != -1) {
										hit = target;
									}
									hitX = other.posX;
									hitY = other.posY;
									break trace;
								}
							}
						}
						int lastCell = cell;
						if ((error += minorDelta) >= majorDelta) {
							error -= majorDelta;
							cell += minorStep;
						}
						int nextRow = (cell += majorStep) / TileMap.width;
						int nextColumn = cell - nextRow * TileMap.width;
						int lastColumn = lastCell % TileMap.width;
						if (cell >= 0 && nextRow < TileMap.height && Math.abs(lastColumn - nextColumn) <= 1) {
							previousCell = cell - majorStep;
							step++;
							continue;
						}
						hitY = lastCell / TileMap.width << 16 | 0x8000;
						hitX = lastColumn << 16 | 0x8000;
						break;
					}
				}
				if (attack[4] > 1) {
					attackArea(hitX >> 16, hitY >> 16, attack, shooter);
				} else if (hit != -1) {
					damageActor(hit, attack, source.params[7]);
				} else if (blocked == 0) {
					spawnMarker(hitX, hitY, 4);
				}
				break;
			}
			spawnNearby(shooter, hitX, hitY);
			return;
		}
		spawnSpriteAt(shooter, aimX & ~0x10 | 0x8000, endY & ~0x10 | 0x8000, attackType);
	}

	private static final void attackArea(int centerX, int centerY, short[] attack, int shooter) {
		int radius = attack[4] - 1;
		int left = centerX - radius;
		int right = centerX + radius;
		int bottom = centerY + radius;
		int radiusSquared = radius * radius;
		for (int y = centerY - radius; y <= bottom; y++) {
			int dy;
			int dySquared = (dy = y - centerY) * dy;
			for (int x = left; x <= right; x++) {
				int dx;
				if ((dx = x - centerX) * dx + dySquared <= radiusSquared
						&& TileMap.inBounds(x, y) && hasClearLine(centerX, centerY, x, y)) {
					int cell;
					int id;
					if ((id = TileMap.getCellLink(cell = y * TileMap.width + x)) != -1) {
						do {
							if (id != shooter && actorDefs[actors[id].type][6] == 1) {
								damageActor(id, attack,
										directionTo(centerX << 16, centerY << 16, actors[id].posX, actors[id].posY));
							}
						} while ((id = actors[id].nextIndex) != -1);
					} else if (TileMap.isMarked(cell) && !TileMap.isOccupied(cell, 0)) {
						attackNearestTarget(cell, attack);
					}
				}
			}
		}
	}

	private static final void revealRadius(int centerX, int centerY, int radius) {
		int left = centerX - radius;
		int y = centerY - radius;
		int right = centerX + radius;
		int bottom = centerY + radius;
		int radiusSquared = radius * radius;
		int playerX = actors[0].posX >> 16;
		int playerY = actors[0].posY >> 16;
		TileMap.tryPlace(playerX, playerY, false);
		TileMap.setTypeMask(TileMap.focusCell, TileMap.compactMode ? 6 : 10);
		for (; y <= bottom; y++) {
			int dy;
			int dySquared = (dy = y - centerY) * dy;
			for (int x = left; x <= right; x++) {
				int dx;
				if ((dx = x - centerX) * dx + dySquared <= radiusSquared && TileMap.inBounds(x, y)) {
					int cell;
					TileMap.setCellBits(cell = x + y * TileMap.width, TileMap.levelType == 3 ? 2 : 1);
					if (TileMap.isOccupied(cell, 0)) {
						TileMap.applyTile(x, y, 1, 1, 1, 0);
						TileMap.tryConnect(x, y);
					}
				}
			}
		}
		TileMap.setTypeMask(TileMap.focusCell, TileMap.compactMode ? 5 : 9);
		TileMap.tryPlace(playerX, playerY, true);
		TileMap.resetBuffer();
	}

	private static final boolean isWithinRange(int dx, int dy, int range) {
		if (Math.abs(dx) < range && Math.abs(dy) < range) {
			return true;
		}
		return false;
	}

	private static final boolean isBlockedFrom(Actor actor, Actor other) {
		int direction = directionTo(actor.posX, actor.posY, other.posX, other.posY);
		int behind = actor.params[7] - 3;
		if ((behind & 0x7) != direction) {
			behind--;
			if ((behind & 0x7) != direction) {
				behind--;
				if ((behind & 0x7) != direction) {
					return true;
				}
			}
		}
		return false;
	}

	// Unpacks big-endian int tables from two resources
	private static final void loadTables() {
		packedRows = new int[101][];
		packedHeader = new int[39];
		packedMasks = new int[64];
		byte[] data = GameScreen.loadResource(327817);
		int offset = 0;
		int row = 0;
		while (offset < data.length) {
			byte length;
			if ((length = data[offset++]) > 0) {
				packedRows[row] = new int[length];
				for (int k = 0; k < length << 2; k++)
					packedRows[row][k >> 2] |= (data[offset++] & 0xff) << 24 - ((k & 3) << 3);
			}
			row++;
		}
		byte[] extra = GameScreen.loadResource(327818);
		int position = 0;
		for (int k = 0; k < 156; k++)
			packedHeader[k >> 2] |= (extra[position++] & 0xff) << 24 - ((k & 3) << 3);
		for (int k = 0; k < 256; k++)
			packedMasks[k >> 2] |= (extra[position++] & 0xff) << 24 - ((k & 3) << 3);
	}

	private static final void setSeed(int value) {
		fireCooldown = 0;
		hitCount = value;
		scrollSpeed = spriteDistance(fromActor, hitCount);
	}

	private static final void togglePause() {
		if (!paused2) {
			if (pauseTimer > 0) {
				pauseTimer = -pauseTimer;
			}
		}
	}

	private static final void resume() {
		pauseTimer = Math.max(Math.abs(pauseTimer), 1);
		setIdle();
	}

	private static final void allocateBuffers_1() {
		bitmapWidth = TileMap.width >> 2;
		if ((TileMap.width & 0x3) != 0) {
			bitmapWidth++;
		}
		bitmapHeight = TileMap.height >> 2;
		if ((TileMap.height & 0x3) != 0) {
			bitmapHeight++;
		}
		chunkData = new byte[bitmapWidth * bitmapHeight];
		dataBuffer = new byte[bitmapWidth * bitmapHeight];
		colorData = new byte[bitmapWidth * bitmapHeight];
		inputBuffer = new byte[bitmapWidth * bitmapHeight];
	}

	private static final void initTables() {
		try {
			Actor.initStore();
		} catch (IOException ioexception) {
		}
		actorDefs = loadGrid(65537, 17);
		for (int i = actorDefs.length; --i >= 0;) {
			actorDefs[i][13] *= 10;
			actorDefs[i][5] *= 255;
		}
		animTables = loadGrid(65536, 8);
		for (int i = animTables.length; --i >= 0;) {
			animTables[i][0] *= 10;
			animTables[i][1] *= 255;
			animTables[i][5] *= 10;
			animTables[i][7] *= -10;
		}
		// Builds the sine table by incremental rotation
		int sine = 0;
		int cosine = 16384;
		sineTable = new short[256];
		for (int k = 0; k < 256; k++) {
			sineTable[k] = (short) sine;
			cosine -= sine * 402 >> 14;
			sine += cosine * 402 >> 14;
		}
		currentMusicId = -1;
		soundEnabled = true;
		GameScreen.preloadClip(65543);
		GameScreen.preloadClip(65544);
		GameScreen.preloadClip(65539);
		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();
		int width = screenWidth;
		int height = screenHeight - 66;
		bossTimer = (Math.min(width, height) * 120 / 100 - 26 << 15) / 26;
		bossTimer = Math.min(bossTimer, 468582);
		levelTime = (Math.max(width, height) * 11 / 10 << 16) / 26;
	}

	private static void loadLevel(DataInputStream inputStream, int mode) throws IOException {
		actors = new Actor[287];
		animData = new byte[8][];
		tileData = new byte[32][];
		animFrames2 = new byte[16][];
		musicIndex = 0;
		focusIndex2 = -1;
		bgImages = new Image[39];
		bulletImages = new Image[32];
		buttonImages = new Image[32];
		TileMap.loadLevel(inputStream, mode, actors, actorDefs, bgImages, bulletImages, buttonImages);
		actorCount = 0;
		displayBuffer = new byte[256];
		animFrames = new short[101][][];
	}
}
