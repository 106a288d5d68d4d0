import javax.microedition.lcdui.Image;

public final class DCWasabi
extends GameCanvas2
{
	private static short[] sineTable;
	private static int focusIndex2;
	private static int actCnt;
	private static int actorCount;
	private static int frameCounter;
	public static Actor[] actors;
	private static short[][][] animFrames;
	public static short[][] actorDefs;
	public static short[][] animTables;
	private static byte[] saveBuffer;
	private static int extraCount;
	private static byte[] chunkData;
	private static byte[] dataBuffer;
	private static byte[] colorData;
	private static int chunkCount;
	private static byte[] inputBuffer;
	private static int sourcex;
	private static int sourcey;
	private static Image[] iconImages;
	private static Image splashImage;
	private static int[] scoreTable;
	private static int[] bonusTable;
	private static boolean[] stageFlags;
	private static String[] messages;
	private static int act_SevPlayer = -1;
	private static int scrollX;
	private static int scrollY;
	private static int scrollMode;
	private static int bitmapWidth;
	private static int bitmapHeight;
	public static int lives;
	private static int comboTimer;
	private static int[][] derivedStats;
	private static short[] levelIds = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
	private static int fadeStep;
	private static byte[][] animData;
	private static int travelSlot;
	private static int fadeCounter;
	private static int menuSelection;
	private static boolean awaitingInput;
	private static int stateTimer;
	private static int soundId;
	private static int barMode;
	private static byte[][] animFrames2;
	private static int musicIndex;
	private static byte[][] tileData;
	private static byte[] packedState;
	private static int stateVersion;
	private static int scatterRange;
	private static int[][] hitboxes;
	private static Menu dialogPanel;
	private static Actor[] actorLayers;

	public static final void addAnimation(byte[] data)
	{
		for (int j = animData.length; --j >=0;)
		{
			if (animData[j] == null)
			{
				animData[j] = data;
				return;
			}
		}
	}

	public static final void addFrame(byte[] frame)
	{
		animFrames2[musicIndex++] = frame;
	}

	private static final void buildMenu()
	{
		dialogPanel = null;

		int dcX = GameScreen.getScreenWidth();
		int dcY = GameScreen.getScreenHeight();

		int menuX = dcX;
		int menuY = dcY * 2 / 3;
		int wuiMaxHeight = 0;
		for (int j = actorLayers.length; --j >= 0;)
		{
			wuiMaxHeight = Math.max(wuiMaxHeight, actorLayers[j].getHeight());
		}

		if (menuY + wuiMaxHeight > dcY)
		{
			menuY = dcY - wuiMaxHeight;
		}

		Menu panel = new Menu();
		panel.setLayout(2, 3, 0);

		final String formatted = GameScreen.formatString(GameScreen.readString(soundId),
				 new String[] {"" + (lives + 1 - levelIds[8])});

		GameScreen.clearCaches();

		if (barMode == 4)
		{
			panel.addEntry(0, 1, formatted, actorLayers[4], -1);
		}
		else
		{
			panel.addEntry(0, 1, formatted, (Image[])null, -1);
		}
		panel.setBounds(menuX, menuY);
		dialogPanel = panel;

	}

	/* Very crude */
	private static final int approxDistance(int relX, int relY)
	{
		relY = Math.abs(relY);
		relX = Math.abs(relX);

		return Math.max(relX, relY) + (Math.min(relX, relY) >> 1);
	}

	private static final void runScriptsForId(int tileId)
	{
		for (int j = 32; --j >= 0;)
		{
			byte[] script;
			if ((script = tileData[j]) != null && script[0] == 4)
			{
				/* Script matches */
				if (tileId == indexOfSprite(script[2]))
				{
					runScriptsForTrigger(script[3]);
				}
			}
		}
	}

	private static final void runScriptsForTrigger(int data2)
	{
		for (int j = 32; --j >= 0;)
		{
			byte[] data;
			if ((data = tileData[j]) == null)
			{
				continue;
			}
			if (data[1] != data2)
			{
				continue;
			}

			int data4;
			if ((data4 = data[0]) == 2)
			{
				soundId = data[2] & 0xff;
				barMode = data[3];
				enterState(5);
			}
			else if (data4 == 6)
			{
				startTravel(data[2]);
			}
			else if (data4 == 3)
			{
				comboTimer = 1;
			}
			else if (data4 == 5)
			{
				int tgt = indexOfSprite(data[2]);
				actors[tgt].setAnimState(1, false);
				comboTimer = 1;
			}
			else if (data4 == 7)
			{
				packedState = data;
				stateVersion = 2;
			}
			break;
		}
	}

	private static final void startTravel(int val)
	{

		for (travelSlot = animData.length; --travelSlot >= 0;)
		{
			if (animData[travelSlot] != null && animData[travelSlot][0] == val)
			{
				break;
			}
		}

		awaitingInput = true;
		fadeCounter = 0;

		resume();
		setSeed(indexOfSprite(animData[travelSlot][1]));
	}

	private static final int indexOfSprite(int spr)
	{
		int k;
		for (k = -1; actors[++k].spriteId != (spr & 0xff););
		return k;
	}

	private static final int spriteDistance(int tgt1, int tgt2)
	{
		return (approxDistance(
				actors[tgt2].posX - actors[tgt1].posX,
				actors[tgt2].posY - actors[tgt1].posY)
				/ 1000) | 1;
	}

	public static final void addScript(byte[] data)
	{
		for (int j = 32; --j >=0;)
		{
			if (tileData[j] == null)
			{
				tileData[j] = data;
				return;
			}
		}
	}

	private static final void initSprites()
	{
		actCnt = 256;
		int k;
		for (k = 8; --k >= 0;)
		{
			createSprite(-1, 0, 84, 255);
		}
		for (k = 1; --k >= 0;)
		{
			createSprite(-1, 0, 9, 255);
		}
		for (k = 2; --k >= 0;)
		{
			createSprite(-1, 0, 10, 255);
		}
		for (k = 8; --k >= 0;)
		{
			createSprite(-1, 0, 11, 255);
		}
		for (k = 12; --k >= 0;)
		{
			createSprite(-1, 0, 12, 255);
		}
		actCnt = 0;
	}

	/* Path nodes are grid cells of 4x4 tiles; the low two bits of each tile coordinate are kept in inputBuffer */
	private static final void findPath(Actor act, int nextx, int nexty, int flags)
	{

		for (int j = chunkData.length; --j >= 0;)
		{
			chunkData[j] = 0;
			dataBuffer[j] = (byte)-1;
		}

		final int toX = Math.min(Math.max(nextx, 0), TileMap.mapWidth - 1);
		final int toY = Math.min(Math.max(nexty, 0), TileMap.mapHeight - 1);

		act.mode = 1;
		act.slots[1] = toX;
		act.slots[2] = toY;

		chunkCount = 0;

		sourcey = act.posY >> 16;
		int fromY = sourcey >> 2;
		sourcex = act.posX >> 16;
		int fromX = sourcex >> 2;

		act.pathBuf[0] = (byte)(fromX + fromY * bitmapWidth);

		if (toX != act.posX >> 16 || toY != act.posY >> 16)
		{
			short[] info = actorDefs[act.kind];
			int toGridY = toY >> 2;
			int toGridX = toX >> 2;
			int moveX;
			int moveY;

			if (toGridX == fromX && toGridY == fromY)
			{
				moveX = act.slots[1] - (act.posX >> 16);
				moveY = act.slots[2] - (act.posY >> 16);
			}
			else
			{
				inputBuffer[act.pathBuf[0] & 0xff] = (byte)(((sourcex & 3) << 4) | (sourcey & 3));
				int next;
				do
				{
					if ((next = stepPath(fromX, fromY, toGridX, toGridY)) == -1)
					{
						if (chunkCount == 0)
						{
							act.slots[5] = chunkCount;
							return;
						}
						/* Dead end: step back to the previous cell */
						int data = dataBuffer[colorData[--chunkCount] & 0xff] & 0xff;
						fromY = data / bitmapWidth;
						fromX = data - fromY * bitmapWidth;

						sourcex = (fromX << 2) | (inputBuffer[data] >> 4) & 3;
						sourcey = (fromY << 2) | (inputBuffer[data]     ) & 3;
					}
					else
					{
						chunkData[next] = (byte)chunkCount;
						colorData[chunkCount++] = (byte)next;

						inputBuffer[next] = (byte)(((sourcex & 3) << 4) | (sourcey & 3));
						fromY = next / bitmapWidth;
						fromX = next - fromY * bitmapWidth;
					}

				} while ((flags == -1
						|| Math.abs(toGridX - fromX) > 1
						|| Math.abs(toGridY - fromY) > 1
						|| (info[16] & 12) != 0
						|| !hasClearLine(sourcex, sourcey, toX, toY))
						&& (fromX != toGridX || fromY != toGridY));

				moveX = (colorData[0] & 0xff) % bitmapWidth
				- (act.posX >> 18);
				moveY = ((colorData[0] & 0xff) / bitmapWidth)
				- (act.posY >> 18);
			}

			chunkCount = Math.min(chunkCount, 4);
			chunkCount = Math.max(chunkCount - 1, 0);

			for (int i2 = 0; i2 <= chunkCount; ++i2)
			{
				act.pathBuf[i2] = colorData[chunkCount - i2];
			}

			int old = act.slots[8];
			act.slots[8] = -1;

			if (canMoveTo(act, moveX, moveY))
			{
				act.slots[8] = old;
			}
		}
		act.slots[5] = chunkCount;
	}

	private static final int manhattanDistance(int x1, int y1, int x2, int y2)
	{
		return Math.abs(x2 - x1) + Math.abs(y2 - y1);
	}

	/* Picks the cheapest neighbouring cell (directions 0 up, 4 down, 2 right, 6 left) and moves sourcex/sourcey into it */
	private static final int stepPath(int fromX, int fromY, int tgtX, int tgtY)
	{
		int move_fine;
		int move_coarse;
		int align = (fromY * bitmapWidth) + fromX;
		int coarse_next = align - bitmapWidth;
		int smallest = Integer.MAX_VALUE;
		int fine_next = -1;
		int dir_ofs = 2;
		int move_coarse_major = Integer.MIN_VALUE;
		int dnext;

		chunkData[align] = -1;

		if (fromY > 0 && chunkData[coarse_next] != -1
				&& (move_fine = getMoveCost(sourcex, sourcey, 0)) != Integer.MIN_VALUE)
		{
			chunkData[coarse_next] = (byte)(chunkCount + 1);
			smallest = (chunkData[coarse_next] & 0xff)
			+ manhattanDistance(fromX, fromY - 1, tgtX, tgtY);
			fine_next = coarse_next;
			dataBuffer[fine_next] = (byte)align;
			dir_ofs = 0;
			move_coarse_major = move_fine;
		}

		coarse_next = align + bitmapWidth;
		if (fromY < bitmapHeight - 1 && chunkData[coarse_next] != -1
				&& (move_fine = getMoveCost(sourcex, sourcey, 4)) != Integer.MIN_VALUE)
		{
			chunkData[coarse_next] = (byte)(chunkCount + 1);
			dnext = (chunkData[coarse_next] & 0xff)
			+ manhattanDistance(fromX, fromY + 1, tgtX, tgtY);

			if (dnext < smallest)
			{
				smallest = dnext;
				fine_next = coarse_next;
				dir_ofs = 4;
				move_coarse_major = move_fine;
			}
			dataBuffer[coarse_next] = (byte)align;
		}

		int fine_same = align + 1;
		if (fromX < bitmapWidth - 1 && chunkData[fine_same] != -1
				&& (move_fine = getMoveCost(sourcex, sourcey, 2)) != Integer.MIN_VALUE)
		{
			chunkData[fine_same] = (byte)(chunkCount + 1);
			dnext = (chunkData[fine_same] & 0xff)
			+ manhattanDistance(fromX + 1, fromY, tgtX, tgtY);

			if (dnext < smallest)
			{
				smallest = dnext;
				fine_next = fine_same;
				dir_ofs = 2;
				move_coarse_major = move_fine;
			}
			dataBuffer[fine_same] = (byte)align;
		}

		fine_same = align - 1;
		if (fromX > 0 && chunkData[fine_same] != -1
				&& (move_fine = getMoveCost(sourcex, sourcey, 6)) != Integer.MIN_VALUE)
		{
			chunkData[fine_same] = (byte)(chunkCount + 1);
			dnext = (chunkData[fine_same] & 0xff)
			+ manhattanDistance(fromX - 1, fromY, tgtX, tgtY);

			if (dnext < smallest)
			{
				fine_next = fine_same;
				dir_ofs = 6;
				move_coarse_major = move_fine;
			}
			dataBuffer[fine_same] = (byte)align;
		}

		if (fine_next != -1)
		{
			/* Shortcut from an earlier cell of the path if it is cheaper */
			if ((align = (dataBuffer[fine_next] & 0xff)) != 255
					&& ((chunkData[align] + 1) & 0xff) < (chunkData[fine_next] & 0xff))
			{
				for (int j = 0; j < chunkCount; ++j)
				{
					if ((colorData[j] & 0xff) == align)
					{
						fromY = align / bitmapWidth;
						fromX = align - fromY * bitmapWidth;

						int dir_ofs_coarse = 2;
						if ((tgtY = fine_next / bitmapWidth) > fromY)
						{
							dir_ofs_coarse = 4;
						}
						else if (tgtY < fromY)
						{
							dir_ofs_coarse = 0;
						}
						else if ((tgtX = fine_next - tgtY * bitmapWidth) < fromX)
						{
							dir_ofs_coarse = 6;
						}

						tgtY = (fromY << 2) | ((inputBuffer[align]     ) & 3);
						tgtX = (fromX << 2) | ((inputBuffer[align] >> 4) & 3);
						if ((move_coarse = getMoveCost(tgtX, tgtY, dir_ofs_coarse))
						!= Integer.MIN_VALUE)
						{
							move_coarse_major = move_coarse;
							dir_ofs = dir_ofs_coarse;
							sourcex = tgtX;
							sourcey = tgtY;

							dataBuffer[fine_next] = (byte)align;
							chunkCount = j + 1;
						}
						break;
					}
				}
			}

			if (move_coarse_major != Integer.MIN_VALUE)
			{
				if (dir_ofs == 0)
				{
					sourcey = (sourcey & ~3) - 1;
					sourcex += move_coarse_major;
				}
				else if (dir_ofs == 4)
				{
					sourcey = (sourcey | 3) + 1;
					sourcex += move_coarse_major;
				}
				else
				{
					sourcex = (dir_ofs == 6)
					? ((sourcex & ~3) - 1)
							: ((sourcex | 3) + 1);
					sourcey += move_coarse_major;
				}
			}
		}

		return fine_next;
	}

	public static final int lookupSine(int theta)
	{
		return sineTable[theta & 0xff];
	}

	private static int lookupCosine(int theta)
	{
		return sineTable[(theta + 64) & 0xff];
	}

	private static final void createSprite(int mifTable, int miCache, int act, int baseOfs)
	{
		final int f = actCnt;
		Actor actor;

		if (act != 84)
		{

			if (animFrames[act] == null)
			{

				int[] iArr;

				if ((iArr = hitboxes[act]) == null)
				{
					return;
				}

				animFrames[act] = new short[iArr.length][];

				int j;
				nextFr:
					for (j = iArr.length; --j >= 0;)
					{
						if (iArr[j] == -1)
						{
							continue;
						}

						/* Share frames already built for any actor kind */
						for (int matchAct = 101; --matchAct >= 0;)
						{
							if (animFrames[matchAct] != null)
							{
								for (int matchFr = hitboxes[matchAct].length; --matchFr >= 0;)
								{
									if (hitboxes[matchAct][matchFr] == iArr[j]
									                                        && animFrames[matchAct][matchFr] != null
									                                        && (act != matchAct || matchFr != j))
									{
										animFrames[act][j] = animFrames[matchAct][matchFr];
										continue nextFr;
									}
								}
							}
						}

						int fp_y = 0;
						if ((iArr[j] & 0x20000000) != 0)
						{
							fp_y = 2;
						}

						animFrames[act][j] = Actor.buildFrame(
								iArr[j] & 0x40000000, iArr[j] & 0x9fffffff, fp_y);
					}
			}
			actor = new Actor(animFrames[act], true);
			if (act == 9)
			{
				actor.slots = new int[3];
			}
			else if (act == 11)
			{
				actor.slots = new int[5];
			}
		}
		else
		{
			actor = new Actor(act);
		}

		actors[f] = actor;

		actor.kind = act;
		actor.spriteId = baseOfs;

		if (mifTable != -1)
		{
			actor.frame = -1;
			actor.mode = 1;
			actor.speed = ((int)(actorDefs[act][5])) & 0xffff;
			actor.posX = (mifTable << 16) | 0x8000;
			actor.posY = (miCache << 16) | 0x8000;
			actor.phase = ((f << 7) % 1000);
			if (act != 8 && act != 77)
			{
				TileMap.insertCell(f);
			}
		}

		if (act == 40)
		{

			byte[] scrDef;
			for (int j = musicIndex; --j >= 0;)
			{
				if ((scrDef = animFrames2[j])[5] == baseOfs)
				{
					actor.posX = (scrDef[0] << 16);
					actor.posX += scrDef[2] << 15;
					actor.posY = (scrDef[1] << 16);
					actor.posY += scrDef[3] << 15;
					TileMap.insertCell(f);
				}
			}
			focusIndex2 = f;
		}

		if (actorDefs[act][8] == 1)
		{
			actor.slots = new int[9];
			actor.pathBuf = new byte[4];

			if (act != 8)
			{
				saveBuffer[actorCount++] = (byte)f;
			}

			if ((actorDefs[act][16] & 0x40) != 0)
			{
				actor.slots[4] = 1;
			}
			updateAnimation(actor);
			if (act != 0)
			{
				derivedStats[4][0]++;
			}
		}

		derivedStats[5][0]+= actorDefs[act][13];
		if (act == 13)
		{
			derivedStats[2][0]+= 500;
		}

		++actCnt;
	}

	private static final short[][] loadGrid(final int i, final int cols)
	{

		final byte[] iV = GameScreen.loadResource(i);
		int count = iV.length;

		final short[][] roundsMap = new short[count / cols][cols];

		while (--count >= 0)
		{

			roundsMap[count / cols][count % cols] = (short)((int)iV[count] & 0xff);
		}

		return roundsMap;
	}

	private static final void updateAnimation(Actor act)
	{
		if (act.speed > 0)
		{
			boolean reverse = true;
			int film = act.animState;
			int a2 = act.kind;
			int[] sv = act.slots;

			if (a2 == 3 || a2 == 2 || a2 == 1)
			{
				if (sv[3] == 1 && sv[6] < 0)
				{
					reverse = false;
					film = 5 + (sv[7] >> 1);
				}
				else if (act.waiting || act.animState < 5)
				{
					film = 1 + (sv[7] >> 1) ;
				}
			}
			else if (a2 == 4)
			{
				film = (sv[7] >> 1) + 1;
				if (sv[3] == 1)
				{
					film += 4;
				}
			}
			else if (a2 == 0)
			{
				pickFilm:
				{
					if (act.mode == 5)
					{
						if (film == 2 && act.waiting)
						{
							act.mode = 1;
							act.slots[6] = 0;
						}
						else
						{
							film = 2;
							reverse = false;
							break pickFilm;
						}
					}

					int rotAngle = sv[8];
					int angleDiff = rotAngle - sv[7];

					if ((angleDiff & 7) >= 2)
					{
						rotAngle = (sv[7] & ~1);
					}

					int flip = sv[7] - rotAngle;
					if (flip > 1)
					{
						flip = -1;
					}

					film = 8
					+ (rotAngle >> 1) * 12
					+ (sv[8] >> 1) * 3
					+ flip;
				}
			}
			else if (a2 == 7)
			{
				film = 1;
			}
			else if (a2 == 5 || a2 == 6 || a2 == 8)
			{
				film = 1;
				if (sv[3] == 1)
				{
					reverse = false;
					film = 2;
				}
			}

			if (film != act.animState)
			{
				act.setAnimState(film, reverse);
			}
		}
	}

	/* Bresenham walk over the tile map; false when a pinned tile blocks the line */
	private static final boolean hasClearLine(int fromx,
			int fromy, int tox, int toy)
		{

			int align = 1;
			int nudgePerY = TileMap.mapWidth;

			if (tox < fromx)
			{
				align = -1;
			}
			int lineDir = align;
			if (toy < fromy)
			{
				nudgePerY = -nudgePerY;
			}

			final int dy = Math.abs(toy - fromy);
			final int dx = Math.abs(tox - fromx);

			int iterDir = align;
			int loopCnt = dx;
			int minorDelta = dx;

			if (dx >= dy)
			{
				minorDelta = dy;
				iterDir = nudgePerY;
			}
			else
			{
				lineDir = nudgePerY;
				loopCnt = dy;
			}

			final int bresM = loopCnt;
			int iNudge = loopCnt >> 1;

			int align1 = fromx;
			int align0 = fromy * TileMap.mapWidth;

			while (true)
			{
				int tileIdx = align1 + align0;
				if (--loopCnt < 0)
				{
					return true;
				}

				if (TileMap.isPinned(tileIdx))
				{
					return false;
				}
				if ((iNudge += minorDelta) >= bresM)
				{

					if (TileMap.isPinned(tileIdx += iterDir)
							|| TileMap.isPinned(tileIdx - iterDir + lineDir))
					{
						return false;
					}
					iNudge -= bresM;
				}

				align1 = tileIdx;
				align0 = lineDir;
			}
		}

	private static final boolean hasClearLineBetween(int mover, int src)
	{

		return hasClearLine(actors[mover].posX >> 16, actors[mover].posY >> 16,
				actors[src].posX >> 16, actors[src].posY >> 16);
	}

	private static final void spawnNearby(int actNo, int spX, int spY)
	{
		final Actor source = actors[actNo];
		int tileX = source.posX;
		int tileY = source.posY;

		final int dtx = TileMap.getIsoX(tileX, tileY);
		final int dty = TileMap.getIsoY(tileX, tileY);

		short[] coords = source.getFrameData();

		int i = source.dataIndex;

		for (int frameCount = coords[i++]; --frameCount >= 0;)
		{
			if (coords[i] != 2)
			{
				i += 5;
				continue;
			}

			int sx = dtx + (coords[i + 1] - source.getOffsetX());
			int sy = dty + (coords[i + 2] - source.getOffsetY());

			/* Might stray from center */
			int tx = TileMap.getIsoX(spX, spY);
			int ty = TileMap.getIsoY(spX, spY) - 32;
			int distX = tx - sx;
			int distY = ty - sy;

			int dist = approxDistance(distX, distY);
			if (dist > 52)
			{
				/* Free slots are 256..263 */
				int free = 264;
				Actor slot;
				do
				{
					if (--free < 256)
					{
						return;
					}
				} while ((slot = actors[free]).mode != 0);

				final int newY = spY < tileY ? Math.max(tileY - 1, 0)
						:  Math.min(tileY + 1, (TileMap.mapHeight << 16) - 1);
				slot.posX = spX < tileX ? Math.max(tileX - 1, 0)
						:  Math.min(tileX + 1, (TileMap.mapWidth << 16) - 1);
				slot.posY = newY;
				slot.frame = -1;
				slot.slots[0] = 0;

				int divisor = 65536 / dist;
				distX *= divisor;
				distY *= divisor;

				int p = TileMap.nextRandom() % Math.min(dist, scatterRange);

				int startX = sx + ((p * distX) >> 16);
				int startY = sy + ((p * distY) >> 16);

				slot.slots[1] = startX;
				slot.slots[2] = startY;
				slot.slots[3] = startX + ((26 * distX) >> 16);
				slot.slots[4] = startY + ((26 * distY) >> 16);

				slot.mode = 1;
				TileMap.insertCell(free);
			}
			break;
		}
	}

}
