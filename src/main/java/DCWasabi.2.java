import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas
{
	private static Image[][] actorFrames;
	private static int countdown;
	private static int actorCount;
	private static int levelTime;
	public static Actor[] actors;
	private static short[][][] animFrames;
	public static short[][] actorDefs;
	public static short[][] animTables;
	private static byte[] saveBuffer;
	private static int currentLevel;
	private static byte[] dataBuffer;
	private static int scoreDelay;
	private static int currentScene;
	private static int currentState = -1;
	private static int comboTimer;
	private static int comboCount;
	private static int bitmapWidth;
	private static int selectionTimer;
	private static int[][] derivedStats;
	private static int gameOver;
	private static byte[][] animFrames2;
	private static int musicIndex;
	private static byte[] packedState;
	private static int stateVersion;
	private static int cameraX2;
	private static int cameraY2;
	private static boolean boardDirty;

	private static final void tryHeroMove()
	{
		Actor la;
		if ((la = actors[264]).state != 0)
		{
			if (la.removable || actors[0].hitPoints <= 0)
			{
				la.state = 0;
				TileMap.removeCell(264);
			}
			else
			{
				stepHero();
			}
		}
	}

	private static final void stepHero()
	{
		Actor la = actors[264];
		Actor ha = actors[0];

		int actorPosition1 = ha.posX;
		int actorPosition2 = ha.posY;
		int px = TileMap.getIsoX(actorPosition1, actorPosition2);
		int py = TileMap.getIsoY(actorPosition1, actorPosition2);

		switch (ha.vars[7])
		{
			case 0: actorPosition2--;
					break;
			case 1: actorPosition1++;
					actorPosition2--;
					break;
			case 2: actorPosition1++;
					break;
			case 3: actorPosition2++;
					actorPosition1++;
					break;
			case 4: actorPosition2++;
					break;
			case 5: actorPosition1--;
					actorPosition2++;
					break;
			case 6: actorPosition1--;
					break;
			case 7: actorPosition1--;
					actorPosition2--;
					break;
		}

		short[] data = ha.getFrames();
		int offset = ha.lastSlot;

		int spanCount = (int)data[offset++];

		// each span record is 5 shorts; type 2 carries the attachment offset
		while (--spanCount >= 0)
		{
			if ((int)data[offset] == 2)
			{
				px += (int)data[offset + 1] - ha.getOffsetX();
				la.vars[1] = px;
				py += (int)data[offset + 2] - ha.getOffsetY();
				la.vars[2] = py;
			}
			offset += 5;
		}

		la.posX = Math.min(Math.max(actorPosition1, 0), (TileMap.mapWidth << 16) - 1);
		la.posY = Math.min(Math.max(actorPosition2, 0), (TileMap.mapHeight << 16) - 1);
		TileMap.insertCell(264);
	}

	private static final void expireTimers()
	{
		for (int slot = 264; --slot >= 256; )
		{
			Actor la;
			if ((la = actors[slot]).state != 0)
			{
				if (la.vars[0]++ == 1)
				{
					la.state = 0;
					TileMap.removeCell(slot);
				}
			}
		}
	}

	private static final void collectTile(int cell)
	{
		int mission_ID = TileMap.getCellLink(cell);

		int current;
		while ((current = mission_ID) != -1)
		{
			switch (actors[current].kind)
			{
				case 10:
					int maxHealth = actorDefs[0][5] & 0xFFFF;
					if (actors[0].hitPoints == maxHealth)
						break;

					actors[0].hitPoints = Math.min(actors[0].hitPoints + (maxHealth >> 2), maxHealth);
				case 13:
					if (actors[current].kind == 13)
					{
						derivedStats[0][0] += 500;
						derivedStats[1][0] += 500;
						queueEffect(0, 500);
					}
					actors[current].state = 0;
					TileMap.removeCell(current);
					boardDirty = true;
			}

			mission_ID = actors[current].nextLink;
		}
	}

	private static final void steerActor(Actor la)
	{
		Actor ha = actors[0];

		int targetX = ha.posX >> 16;
		int targetY = ha.posY >> 16;

		switch (la.kind)
		{
			case 7:
				targetY = la.posY >> 16;
				break;
			case 4:
				if (la.vars[3] == 1)
				{
					int direction = la.vars[7] & ~0x01;

					if (direction == 0x06 || direction == 0x02)
						targetX = la.posX >> 16;
					else
						targetY = la.posY >> 16;
					break;
				}
			default:
				if (la.vars[4] == 1)
				{
					if ((actorDefs[la.kind][16] & 0x10) != 0)
					{
						targetX += 8 * (TileMap.nextRandom() & 0x01) - 4;
						targetY += 8 * (TileMap.nextRandom() & 0x01) - 4;
					}
					break;
				}
				targetX = (la.posX >> 16) + TileMap.nextRandom() % 8 - 4;
				targetY = (la.posY >> 16) + TileMap.nextRandom() % 8 - 4;
		}

		findPath(la, targetX, targetY, 0);
	}

	private static final boolean pursueTarget(int index)
	{
		Actor la = actors[index];

		int hx;
		int hy;

		boolean hasToMove = true;

		int targetIndex;

		int targetX = la.vars[1];
		int targetY = la.vars[2];

		int actorPosition1 = la.posX;
		actorPosition1 >>= 16;

		int actorPosition2 = la.posY;
		actorPosition2 >>= 16;

		int tx = actorPosition1 >> 2;
		int ty = actorPosition2 >> 2;

		hx = targetX - actorPosition1;
		hy = targetY - actorPosition2;

		// path entries are 4x4 block indices
		if ((targetIndex = la.path[la.vars[5]] & 0xFF) == ty * bitmapWidth + tx)
		{
			if (la.vars[5] == 0)
			{
				int dx = targetX >> 2;
				int dy = targetY >> 2;
				int dv = dy * bitmapWidth + dx;

				hasToMove = (targetIndex != dv);
			}
			else
			{
				targetIndex = la.path[--la.vars[5]] & 0xFF;
			}
		}

		if (hasToMove)
		{
			int dx;
			int dy;

			dy = targetIndex / bitmapWidth;
			dx = targetIndex - dy * bitmapWidth;

			hx = dx - tx;
			hy = dy - ty;
		}

		int direction = la.vars[7];

		if (stepDirection(la, hx, hy))
		{
			int dx = (TileMap.nextRandom() & 0x01) * 8 - 4;
			int dy = (TileMap.nextRandom() & 0x01) * 8 - 4;

			findPath(la, targetX + dx, targetY + dy, 0);
		}

		return la.vars[7] == direction;
	}

	private static final boolean stepDirection(Actor la, int hx, int hy)
	{
		if (hy < 0)
			return tryMoveDir(la, 0);
		else if (hy > 0)
			return tryMoveDir(la, 4);
		else if (hx < 0)
			return tryMoveDir(la, 6);
		else if (hx > 0)
			return tryMoveDir(la, 2);

		la.state = 1;
		return false;
	}

	private static final int scanFreeDistance(int px, int py, int tdir)
	{
		int wdir = -1;

		int istart = 1;
		int iend = 4;

		if (tdir == 4 || tdir == 2)
			wdir = 1;

		if (tdir == 0 || tdir == 4)
		{
			int count = 2;

			while (--count >= 0)
			{
				int i;
				int j = px & 0x03;

				if (count == 0)
				{
					istart = -1;
					iend = -1;

					j--;
				}

				for (i = j; i != iend; i += istart)
				{
					int tx = i | px & ~0x03;

					int d;
					for (d = 0; d != 2 * wdir; d += wdir)
					{
						int ty = py + d;
						if (!TileMap.inBounds(tx, ty))
							break;

						if (TileMap.isMarked(tx + ty * TileMap.mapWidth))
							break;
					}

					if (d == 0)
						break;

					if (d == 2 * wdir)
						return tx - px;
				}
			}
		}
		else
		{
			int count = 2;

			while (--count >= 0)
			{
				int i;
				int j = py & 0x03;

				if (count == 0)
				{
					istart = -1;
					iend = -1;

					j--;
				}

				for (i = j; i != iend; i += istart)
				{
					int ty = i | py & ~0x03;

					int d;
					for (d = 0; d != 2 * wdir; d += wdir)
					{
						int tx = px + d;
						if (!TileMap.inBounds(tx, ty))
							break;

						if (TileMap.isMarked(tx + ty * TileMap.mapWidth))
							break;
					}

					if (d == 0)
						break;

					if (d == 2 * wdir)
						return ty - py;
				}
			}
		}

		return Integer.MIN_VALUE;
	}

	private static final int scanAlongAxis(int px, int py, int tdir)
	{
		int wdir = -1;

		int id2;

		if (tdir == 0 || tdir == 4)
		{
			int iend = (py & ~0x03) - 1;

			if (tdir == 4)
			{
				wdir = 1;
				iend = (py | 0x03) + 1;
			}

			int ti;
			for (ti = px; (id2 = scanFreeDistance(ti, py, tdir)) != Integer.MIN_VALUE; )
			{
				ti += id2;

				if (id2 == 0)
					py += wdir;

				if (py == iend)
					return ti - px;
			}
		}
		else
		{
			int iend = (px & ~0x03) - 1;
			if (tdir == 2)
			{
				wdir = 1;
				iend = (px | 0x03) + 1;
			}

			int ti;
			for (ti = py; (id2 = scanFreeDistance(px, ti, tdir)) != Integer.MIN_VALUE; )
			{
				ti += id2;

				if (id2 == 0)
					px += wdir;

				if (px == iend)
					return ti - py;
			}
		}

		return Integer.MIN_VALUE;
	}

	private static final boolean tryMoveDir(Actor la, int tdir)
	{
		int py = la.posY >> 16;
		int px = la.posX >> 16;

		int id2 = scanFreeDistance(px, py, tdir);
		if (id2 != Integer.MIN_VALUE)
		{
			int hx;
			int hy = 0;

			if (tdir == 0 || tdir == 4)
			{
				hy = 0;
				hx = id2;

				if (id2 == 0)
				{
					hy = 1;
					if (tdir == 0)
						hy = -1;
				}
			}
			else
			{
				hx = 0;
				hy = id2;

				if (id2 == 0)
				{
					hx = 1;
					if (tdir == 6)
						hx = -1;
				}
			}

			int olddata = la.vars[8];
			int newdata = 4;
			boolean choice = (olddata == 0);

			if (hx < 0)
			{
				choice = (olddata == 2);
				newdata = 6;
			}
			else if (hx > 0)
			{
				choice = (olddata == 6);
				newdata = 2;
			}
			else if (hy < 0)
			{
				choice = (olddata == 4);
				newdata = 0;
			}

			if (!choice || la.state != 2)
			{
				la.vars[8] = newdata;
				la.state = 2;

				return false;
			}
		}

		la.state = 1;
		return true;
	}

	// positions are 16.16 fixed point; epsilon keeps the actor that far away from blocked cells
	private static final int slideActor(Actor la, int speed, int timeStep, int direction, int epsilon, boolean hit)
	{
		int imin = epsilon;
		int imax = 65535 - epsilon;

		int actorPosition1 = la.posX;
		int actorPosition2 = la.posY;

		int cell = (actorPosition2 >> 16) * TileMap.mapWidth + (actorPosition1 >> 16);

		int moveStep = speed * timeStep;

		int maxStep = 65536;

		int aStep = Math.min(Math.abs(moveStep), maxStep);

		if (direction == 0)
		{
			int pix = actorPosition1 >> 16;
			int fx = actorPosition1 & 0x0000FFFF;

			if (moveStep < 0)
			{
				if (fx <= imin || aStep > fx)
				{
					if (pix < 1)
					{
						actorPosition1 = imin;
					}
					else
					{
						cell--;

						if (TileMap.isMarked(cell))
						{
							int collider_ID;

							if (hit && (collider_ID = TileMap.getCellLink(cell)) != -1 && actorDefs[actors[collider_ID].kind][6] == 1)
							{
								damageActor(collider_ID, animTables[11], 0);
								actorPosition1 -= aStep;
							}
							else
								actorPosition1 = (actorPosition1 & 0xFFFF0000) | imin;
						}
						else
							actorPosition1 -= aStep;
					}
				}
				else
				{
					actorPosition1 -= aStep;
				}
			}
			else
			{
				if (fx >= imax || aStep > 65535 - fx)
				{
					if (pix >= TileMap.mapWidth - 1)
					{
						actorPosition1 = (actorPosition1 & 0xFFFF0000) | imax;
					}
					else
					{
						cell++;

						if (TileMap.isMarked(cell))
						{
							int collider_ID;

							if (hit && (collider_ID = TileMap.getCellLink(cell)) != -1 && actorDefs[actors[collider_ID].kind][6] == 1)
							{
								damageActor(collider_ID, animTables[11], 0);
								actorPosition1 += aStep;
							}
							else
								actorPosition1 = (actorPosition1 & 0xFFFF0000) | imax;
						}
						else
							actorPosition1 += aStep;
					}
				}
				else
				{
					actorPosition1 += aStep;
				}
			}

			la.posX = actorPosition1;

			if (epsilon != 0)
			{
				int piy = la.posY >> 16;
				int tile = (actorPosition1 >> 16) + piy * TileMap.mapWidth;

				if ((la.posY & 0x0000FFFF) < epsilon
					&& piy >= 1 && TileMap.isMarked(tile - TileMap.mapWidth))
					la.posY = (la.posY & 0xFFFF0000) | epsilon;
				else if ((la.posY & 0x0000FFFF) > imax
					&& piy < TileMap.mapHeight - 1 && TileMap.isMarked(tile + TileMap.mapWidth))
					la.posY = (la.posY & 0xFFFF0000) | imax;
			}
		}
		else
		{
			int piy = actorPosition2 >> 16;
			int fy = actorPosition2 & 0x0000FFFF;

			if (moveStep < 0)
			{
				if (fy <= imin || aStep > fy)
				{
					if (piy < 1)
					{
						actorPosition2 = imin;
					}
					else
					{
						int next = cell - TileMap.mapWidth;

						if (TileMap.isMarked(next))
						{
							int collider_ID;

							if (hit && (collider_ID = TileMap.getCellLink(next)) != -1 && actorDefs[actors[collider_ID].kind][6] == 1)
							{
								damageActor(collider_ID, animTables[11], 0);
								actorPosition2 -= aStep;
							}
							else
								actorPosition2 = (actorPosition2 & 0xFFFF0000) | imin;
						}
						else
							actorPosition2 -= aStep;
					}
				}
				else
				{
					actorPosition2 -= aStep;
				}
			}
			else
			{
				if (fy >= imax || aStep > 65535 - fy)
				{
					if (piy >= TileMap.mapHeight - 1)
					{
						actorPosition2 = (actorPosition2 & 0xFFFF0000) | imax;
					}
					else
					{
						int next = cell + TileMap.mapWidth;

						if (TileMap.isMarked(next))
						{
							int collider_ID;

							if (hit && (collider_ID = TileMap.getCellLink(next)) != -1 && actorDefs[actors[collider_ID].kind][6] == 1)
							{
								damageActor(collider_ID, animTables[11], 0);
								actorPosition2 += aStep;
							}
							else
								actorPosition2 = (actorPosition2 & 0xFFFF0000) | imax;
						}
						else
							actorPosition2 += aStep;
					}
				}
				else
				{
					actorPosition2 += aStep;
				}
			}

			la.posY = actorPosition2;

			if (epsilon != 0)
			{
				int pix = la.posX >> 16;
				int tile = pix + (actorPosition2 >> 16) * TileMap.mapWidth;

				if ((la.posX & 0x0000FFFF) < epsilon
					&& pix >= 1 && TileMap.isMarked(tile - 1))
					la.posX = (la.posX & 0xFFFF0000) | epsilon;
				else if ((la.posX & 0x0000FFFF) > imax
					&& pix < TileMap.mapWidth - 1 && TileMap.isMarked(tile + 1))
					la.posX = (la.posX & 0xFFFF0000) | imax;
			}
		}

		return aStep * timeStep / Math.abs(moveStep);
	}

	private static final void updateMovers(int step)
	{
		for (int go = actorCount; --go >= 0; )
		{
			int slot = saveBuffer[go];
			Actor la;

			if ((la = actors[slot]).hitPoints <= 0)
			{
				if (la.removable && slot != 0)
				{
					TileMap.removeCell(slot);
					removeSaveByte(slot);
					runScriptsForId(slot);

					if (la.kind == 7)
						gameOver = 1;
					else if (la.kind == 8)
					{
						for (int other = 256; --other >= 0; )
						{
							if (actors[other] != null && actors[other].kind == 77)
								TileMap.removeCell(other);
						}

						setSeed(0);
					}
				}
				continue; 
			}

			if (!isWithinRange(la.posX - cameraX2, la.posY - cameraY2, levelTime))
				continue;

			int speed = 0;

			la.stepSize -= step;

			if (la.state == 2 || la.state == 4)
			{
				speed = actorDefs[la.kind][4];
				if (slot != 0 && la.vars[4] == 0)
					speed >>= 1;
			}
			else if (la.state == 3)
			{
				speed = 100;
				if (la.stepSize < 0)
					la.state = 1;
			}

			if (la.state == 1 && slot != 0)
			{
				if (la.stepSize < 0 && (la.vars[3] == 0 || (actorDefs[la.kind][16] & 0x02) != 0))
				{
					steerActor(la);
					pursueTarget(slot);
				}
			}
			else if (speed != 0)
			{
				int dx;
				int dy;

				dx = dy = 0;

				int oldcell = la.lastCell;
				int newcell;

				switch (la.vars[8])
				{
					case 0: dy = -speed;
							break;
					case 1: dx = speed;
							dy = -speed;
							break;
					case 2: dx = speed;
							break;
					case 3: dx = speed;
							dy = speed;
							break;
					case 4: dy = speed;
							break;
					case 5: dx = -speed;
							dy = speed;
							break;
					case 7: dx = -speed;
							dy = -speed;
							break;
					case 6:
					default:
							dx = -speed;
							break;
				}

				// vertical axis first, then horizontal
				int velocity = dy;

				moving:
				for (int c = 2; --c >= 0; )
				{
					if (velocity != 0)
					{
						int ms = step;

						do
						{
							ms -= slideActor(la, velocity, ms, c, 26214, false);
							newcell = (la.posY >> 16) * TileMap.mapWidth + (la.posX >> 16);

							if (newcell != oldcell)
							{
								oldcell = newcell;

								if (slot != 0) 
								{
									if (la.state != 3 && (pursueTarget(slot) || la.state == 1))
										break moving;
								}
								else
								{
									collectTile(newcell);
									checkTriggers(false);
								}
							}
						}
						while (ms > 0);
					}

					velocity = dx;
				}

				TileMap.insertCell(slot);
			}

			if (la.stepSize < 0)
				la.stepSize = 1000;
		}
	}

	private static final boolean checkTriggers(boolean ignoreMission)
	{
		int actorPosition1 = actors[0].posX;
		int actorPosition2 = actors[0].posY;

		actorPosition1 >>= 16;
		actorPosition2 >>= 16;

		int currentTrigger = currentLevel;
		currentLevel = -1;

		int count = musicIndex;
		while (--count >= 0)
		{
			byte[] trigger = animFrames2[count];

			if (actorPosition1 >= (int)trigger[ 0] && actorPosition2 >= (int)trigger[ 1]
				&& actorPosition1 < (int)trigger[ 0] + (int)trigger[2] && actorPosition2 < (int)trigger[ 1] + (int)trigger[3])
			{
				byte mission_no;
				if (trigger[6] == 0 || ignoreMission)
				{
					runScriptsForTrigger(trigger[4]);
					trigger[0] = 127;
				}

				if (trigger[6] == 1)
				{
					if ((mission_no = trigger[5]) != 0xFF && actors[0].vars[3] == 0)
					{
						int type = 1;
						boolean permanent = true;
						currentLevel = indexOfSprite((int)mission_no);

						Actor la = actors[currentLevel];

						if (ignoreMission)
						{
							type = 2;
							permanent = false;

							currentLevel = -1;
						}

						if (la.pendingEntity != type)
							la.setAnim(type, permanent);
					}

					return true;
				}
			}
		}

		if (currentTrigger != currentLevel)
			actors[currentTrigger].setAnim(0, true);

		return false;
	}

	private static final void runNextScript()
	{
		runScriptsForTrigger((int)packedState[stateVersion++]);

		if (stateVersion == packedState.length)
			packedState = null;
	}

	private static final void spawnEffect(int actorPosition1, int actorPosition2, int entityType)
	{
		for (int avoid = 287; --avoid >= 275; )
		{
			Actor la;
			if ((la = actors[avoid]).state != 0)
				continue;

			la.state = 1;
			la.lastCell = -1;

			la.posX = actorPosition1;
			la.posY = actorPosition2;

			la.setAnim(entityType, false);
			TileMap.insertCell(avoid);

			break;
		}
	}

	private static final void launchProjectile(int go, int targetX, int targetY, int tflags)
	{
		Actor srca = actors[go];

		int avoid = 275;

		while (--avoid >= 267)
		{
			Actor la;
			if ((la = actors[avoid]).state != 0)
				continue;

			int hx = targetX - srca.posX;
			int hy = targetY - srca.posY;
			int ht = approxDistance(hx, hy);

			short[] data = animTables[tflags];
			int ms = (int)data[5];

			hx *= ms;
			hx /= ht;

			hy *= ms;
			hy /= ht; 

			la.vars[0] = hx;
			la.vars[1] = hy;

			if (tflags == 11 || tflags == 12)
			{
				ht += 65536;
				ht += ht;
			}

			ht /= ms;

			la.vars[3] = ht;
			la.stepSize = ht;

			la.vars[2] = tflags;
			la.vars[4] = go;
			la.state = 2;
			la.lastCell = -1;

			la.posX = srca.posX;
			la.posY = srca.posY;

			la.phase = 0;
			if (tflags == 5)
				la.setAnim(0, true);
			else if (tflags == 6 || tflags == 14)
				la.setAnim(1, false);
			else if (tflags == 11)
				la.setAnim(2, false);
			else
				la.setAnim(3, true);

			TileMap.insertCell(avoid);
			break;
		}
	}
}
