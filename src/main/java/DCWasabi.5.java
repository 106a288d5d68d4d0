import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas2 {
	private static short[] sineTable;

	private static byte[] dataBuffer;

	private static Image titleImage;
	private static Image[] hudImages2;

	private static int nextScreen;
	private static int lastScreen;

	private static int frame;

	private static int lastSelectAction = -1;

	private static int fadeCounter;

	private static boolean hasBonus;

	private static int currentScene;

	private static int currentSound;
	/** Array index of currently focused menu entry */
	private static int focusIndex = -1;
	/** Currently displayed menu */
	private static Menu currentMenu;

	private static int[][] derivedStats;

	private static boolean introPlayed = true;

	/** Vertical offset of the main menu layout */
	private static int menuOffset;

	private static int continues;

	private static byte[] bestStars = new byte[10];
	private static int[] bestDistances = new int[10];

	private static int unlockedLevels;

	public static int gameMode;

	private static final int[] indexTable = { 0xab, 0xb3, 0xa4, 0xac, 0xa5, 0xad, 0xa6, 0xae, 0xa7, 0xaf, 0xa8, 0xb0, 0xa9, 0xb1, 0xaa, 0xb2, 0x5, 0x6, 0xd7, 0xd8 };

	public static short[][] actorDefs;
	public static short[][] animTables;
	private static Image[] bgImages;
	private static Image[][] actorFrames;

	private static boolean hasResume;
	private static boolean initialized;

	public static int lastLevelCheck;

	private static int currentState;

	private static int selectedItem;

	private static byte[] controlMap = new byte[16];

	private static int bestCombo;

	private static final void buildMenu2() {
		Image[] noImages = null;
		int row = 0;
		int resumeFlag = 0;

		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();

		currentMenu = new Menu();

		lastScreen = nextScreen;
		Menu menu = currentMenu;

		Actor lockedActor = new Actor(Actor.loadSequence(0x40000000, new int[] { 0x5003B, 0x5003B, 0x50038 }, 0), false);

		if (lastScreen == 0) {
			initStars();

			menu.init(0, 9, 0);
			titleImage = Actor.loadImage(0x5002E, 0);

			if (hasResume) {
				menu.addItem(row++, 0, GameScreen.getText(59), loadSprites(1), 0);
			}
			menu.addItem(row++, 0, GameScreen.getText(58), loadSprites(6), 1);
			if (GameScreen.readRecord(3) != null) {
				menu.addItem(row++, 0, GameScreen.getText(249), loadSprites(5), 3);
			}
			menu.addItem(row++, 0, GameScreen.getText(56), loadSprites(8), 4);
			menu.addItem(row++, 0, GameScreen.getText(57), loadSprites(3), 7);
			menu.addItem(row, 0, GameScreen.getText(61), loadSprites(0), 8);
			menu.setCommands(6, 1);
			menu.setCommands(0, 0);

		} else if (lastScreen == 1) {
			menu.init(0, 3, 0);
			menu.setTitle(GameScreen.getText(57), 1);

			menu.addItem(0, 0, GameScreen.getText(60), noImages, 0);
			menu.addItem(1, 0, GameScreen.getText(220), noImages, 1);
			menu.addItem(2, 0, GameScreen.getText(211), noImages, 2);

			menu.setCommands(5, 1);
			menu.setCommands(0, 0);

		} else if (lastScreen == 5) {
			initialized = false;

			menu.init(0, 4, 1);
			menu.setTitle(GameScreen.getText(68), 1);
			menu.addItem(0, 0, GameScreen.getText(69), noImages, 0);
			menu.addItem(1, 0, GameScreen.getText(81), noImages, 3);
			menu.addItem(2, 0, GameScreen.getText(70), noImages, 1);
			menu.addItem(3, 0, GameScreen.getText(56), noImages, 2);

			menu.setCommands(0, 0);
			menu.setCommands(13, 1);

		} else if (lastScreen == 8) {
			menu.init(1, 1, 0);

			menu.setTitle(GameScreen.getText(220), 1);
			menu.addItem(0, 1, GameScreen.getText(105), noImages, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 3) {
			menu.init(1, 4, 0);

			menu.setTitle(GameScreen.getText(61), 1);
			menu.addItem(0, 1, GameScreen.getText(63), noImages, 0);
			menu.addItem(1, 1, " ", noImages, 0);
			String star = null;
			menu.addItem(2, 1, star, new Image[] { Actor.loadImage(0x50034, 0) }, 0);
			menu.addItem(3, 1, GameScreen.getText(64), noImages, 0);

			menu.setCommands(5, 1);

		} else if (lastScreen == 7) {
			menu.init(1, 1, 0);

			menu.setTitle(GameScreen.getText(211), 1);
			menu.addItem(0, 1, GameScreen.getText(212), noImages, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 4) {
			menu.init(0, 5, 0);

			menu.setTitle(GameScreen.getText(56), 1);
			Image[] img = loadSprites(9);
			Image[] imgArr = new Image[] { Actor.loadImage(0x50084, 0), Actor.loadImage(0x50086, 0) };
			menu.addChoice(0, GameScreen.getText(62), img, null, imgArr, 0);
			menu.setState(0, GameScreen.getState() != 0 ? 1 : 0);
			menu.addItem(2, 0, GameScreen.getText(206), loadSprites(7), 2);
			menu.addChoice(3, GameScreen.getText(99), loadSprites(12), new String[] { GameScreen.getText(67), GameScreen.getText(66) }, null, 3);
			menu.setState(3, hasBonus ? 1 : 0);
			if (GameScreen.getLeaderboards().length > 1) {
				menu.addItem(4, 0, GameScreen.getText(92), loadSprites(4), 4);
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 19 && GameScreen.getLeaderboards().length > 1) {
			String[][] scoreEntries = GameScreen.getLeaderboards();

			menu.init(0, scoreEntries.length, 1);
			if (continues != 0) {
				menu.setTitle(GameScreen.getText(92), 1);
			}
			for (int i = scoreEntries.length; --i >= 0; ) {
				menu.addItem(i, 0, scoreEntries[i][0], noImages, i);
			}
			if (continues != 0) {
				menu.markSelected(continues - 1);
				menu.setCommands(5, 1);
			}
			menu.setCommands(0, 0);

		} else if (lastScreen == 6) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(68), 1);
			menu.addItem(0, 1, GameScreen.getText(71), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (lastScreen == 2) {
			menu.init(1, 1, 0);
			menu.setTitle(GameScreen.getText(60), 1);
			menu.addItem(0, 1, GameScreen.getText(65), noImages, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 10) {
			int gameMode2 = derivedStats[7][0];
			byte rated = bestStars[gameMode];
			int totalGames = derivedStats[0][0];

			menu.init(1, 7, 1);
			menu.setTitle(GameScreen.getText(89), 1);
			int rating = computeRating();

			String[] strArr;

			if (gameMode2 < 0xa && rating >= 0xa) {
				menu.addItem(row++, 1, GameScreen.getText(86), noImages, -1);
			} else if (gameMode2 < 0x28 && rating >= 0x28) {
				menu.addItem(row++, 1, GameScreen.getText(87), noImages, -1);
			} else if (gameMode2 < 0x41 && rating >= 0x41) {
				menu.addItem(row++, 1, GameScreen.getText(88), noImages, -1);
			}
			if (gameMode == 8 && bestStars[8] >= 20) {
				int revPts = (bestStars[8] / 10) - (derivedStats[6][0] / 10);
				if (revPts == 1) {
					menu.addItem(row++, 1, GameScreen.getText(217), noImages, -1);
				} else if (revPts > 1) {
					menu.addItem(row++, 1, GameScreen.getText(218), noImages, -1);
				}
			}

			int showStars = gameMode > 0 && gameMode < 8 ? 1 : 0;

			if (gameMode != 0) {
				strArr = new String[] { "" + totalGames };
				strArr[0] = GameScreen.formatString(GameScreen.getText(48), strArr);
				menu.addItem(row++, 1, strArr[0], noImages, -1);
			}
			if (showStars != 0) {
				strArr = new String[] { "" + rated };
				strArr[0] = GameScreen.formatString(GameScreen.getText(49), strArr);
				menu.addItem(row++, 1, strArr[0], noImages, -1);
			}
			strArr = new String[] { "" + derivedStats[3][0], "" + derivedStats[4][0], "" + derivedStats[1][0], "" + derivedStats[2][0] };
			strArr[0] = GameScreen.formatString(GameScreen.getText(91), strArr);
			menu.addItem(row, 1, strArr[0], noImages, -1);
			menu.setCommands(1, 0);
			menu.setCommands(-1, 1);

		} else if (lastScreen == 11) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(75), 1);
			menu.addItem(0, 1, GameScreen.getText(74), noImages, -1);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (lastScreen == 13) {
			menu.init(0, 4, 0);
			menu.setTitle(GameScreen.getText(81), 1);

			loadLogoImages();
			Image[] img = { hudImages2[0], hudImages2[0], hudImages2[0] };

			menu.addItem(0, 0, GameScreen.getText(77), img, 0);

			Image[] level1Images = { hudImages2[0x1], hudImages2[0x1], hudImages2[0x1] };

			int rating = computeRating();
			if (rating >= 0xa) {
				menu.addItem(1, 0, GameScreen.getText(78), level1Images, 1);
				menu.markSelected(1);
			} else {
				menu.addActorItem(1, 0, GameScreen.getText(78), lockedActor, -1);
				menu.setLocked(1, 1);
			}
			Image[] level2Images = { hudImages2[2], hudImages2[2], hudImages2[2] };

			if (rating >= 0x28) {
				menu.addItem(2, 0, GameScreen.getText(79), level2Images, 2);
				menu.markSelected(2);
			} else {
				menu.addActorItem(2, 0, GameScreen.getText(79), lockedActor, -1);
				menu.setLocked(2, 1);
			}

			Image[] level3Images = { hudImages2[3], hudImages2[3], hudImages2[3] };

			if (rating >= 0x41) {
				menu.addItem(3, 0, GameScreen.getText(80), level3Images, 3);
				menu.markSelected(3);
			} else {
				menu.addActorItem(3, 0, GameScreen.getText(80), lockedActor, -1);
				menu.setLocked(3, 1);
			}
			if (controlMap[selectedItem] == 5) {
				menu.markSelected(actorDefs[0][7]);
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 14) {
			menu.init(0, 8, 1);

			menu.setTitle(GameScreen.getText(210), 1);
			for (int i = 1; i < 8; i++) {
				if (i > unlockedLevels) {
					menu.addActorItem(i, 0, GameScreen.getText(indexTable[i << 1]), lockedActor, -1);
					menu.setLocked(i, 1);
				} else {
					menu.addItem(i, 0, GameScreen.getText(indexTable[i << 1]), (Image[]) null, i);
					menu.markSelected(i);
				}
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 12) {
			menu.init(1, 2, 3);

			menu.addItem(0, 1, null, new Image[] { Actor.loadImage(0x5002A, 0) }, 0);
			menu.addItem(1, 1, GameScreen.getText(76), noImages, 1);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (lastScreen == 15) {
			initStats();

			if (gameMode == 8 && GameScreen.readRecord(3) != null && lastLevelCheck != TournamentClient.getLevelId()) {
				lastLevelCheck = TournamentClient.getLevelId();
				resetGame();
			}
			menu.init(1, 4, 1);

			menu.setTitle(GameScreen.getText(indexTable[gameMode << 1]), 1);
			menu.addItem(0, 1, GameScreen.getText(indexTable[(gameMode << 1) | 1]), noImages, 1);
			if (gameMode == 8 || (gameMode != 0 && gameMode < unlockedLevels)) {
				String s = GameScreen.formatString(GameScreen.getText(84), new String[] { "" + bestDistances[gameMode] });
				menu.addItem(1, 1, s, noImages, -1);
				if (gameMode == 8) {
					s = GameScreen.formatString(GameScreen.getText(85), new String[] { "" + bestStars[8] });
					menu.addItem(2, 1, s, noImages, -1);

					if (TournamentClient.isActive()) {
						s = GameScreen.formatString(GameScreen.getText(100), new String[] { "" + bestCombo });
						menu.addItem(3, 1, s, noImages, -1);
					}
				} else {
					if (gameMode != 0) {
						s = GameScreen.formatString(GameScreen.getText(49), new String[] { "" + bestStars[gameMode] });
						menu.addItem(2, 1, s, noImages, -1);
					}
				}
			}
			menu.setCommands(1, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 16) {
			menu.init(0, 23, 1);

			menu.setTitle(GameScreen.getText(82), 1);
			row = 0;
			if (isResumeAvailable()) {
				row++;
				menu.addItem(0, 0, GameScreen.getText(59), (Image[]) null, 0xffffff00);
				resumeFlag = 0x80000000;
			}
			for (int i = 0; i < 22; i++) {
				int start = i * 5;
				String s = GameScreen.formatString(GameScreen.getText(83), new String[] { "" + (start + 1), "" + (start + 5) });
				menu.addItem(row, 0, s, noImages, start | resumeFlag);
				if (start > bestStars[8]) {
					menu.addActorItem(row, 0, s, lockedActor, -1);
					menu.setLocked(row, 1);
				}
				row++;
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 22) {
			menu.init(0, 10, 1);

			menu.setTitle(GameScreen.getText(215), 1);

			for (int i = 0; i < 10; i++) {
				String s = GameScreen.formatString(GameScreen.getText(214), new String[] { "" + (i + 1) });
				menu.addItem(i, 0, s, noImages, i);
				if (((bestStars[8] - 20) / 10) < i) {
					menu.addActorItem(i, 0, s, lockedActor, -1);
					menu.setLocked(i, 1);
				}
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (lastScreen == 17) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(206), 1);
			menu.addItem(0, 1, GameScreen.getText(207), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (lastScreen == 23) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(94), 1);
			menu.addItem(0, 1, GameScreen.getText(95), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (lastScreen == 21) {
			menu.init(1, 1, 3);

			menu.setTitle(GameScreen.getText(54), 1);
			menu.addItem(0, 1, GameScreen.getText(53), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (lastScreen == 18) {
			bestStars = new byte[10];
			bestDistances = new int[10];
			unlockedLevels = 0;

			saveProgress();

			GameScreen.writeRecord("t", (byte[]) null);

			menu.init(1, 1, 0);
			menu.setTitle(GameScreen.getText(206), 1);
			menu.addItem(0, 1, GameScreen.getText(208), noImages, 0);
			menu.setCommands(1, 0);

		} else if (lastScreen == 24) {
			saveState();
			menu.init(1, 1, 3);

			menu.setTitle(GameScreen.getText(101), 1);
			menu.addItem(0, 1, GameScreen.getText(102), noImages, 0);
			menu.setCommands(1, 0);

		} else if (lastScreen == 25) {
			menu.init(1, 1, 3);

			menu.setTitle(GameScreen.getText(103), 1);
			menu.addItem(0, 1, GameScreen.getText(104), noImages, 0);
			menu.setCommands(1, 0);
			menu.setCommands(11, 1);

		} else if (lastScreen == 26) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(204), 1);
			menu.addItem(0, 1, GameScreen.getText(204), noImages, 0);
			menu.setCommands(1, 0);

		} else {
			menu.init(0, 4, 1);

			String s = GameScreen.formatString(GameScreen.getText(47), new String[] { "" + computeRating() });
			menu.setTitle(s, 1);
			menu.addItem(0, 0, GameScreen.getText(46), noImages, 0);
			menu.addItem(1, 0, GameScreen.getText(5), noImages, 1);
			menu.addItem(2, 0, GameScreen.getText(106), noImages, 2);
			if (bestStars[8] >= 20) {
				menu.addItem(3, 0, GameScreen.getText(215), noImages, 3);
			} else {
				menu.addActorItem(3, 0, GameScreen.getText(215), lockedActor, -1);
				menu.setLocked(3, 1);
			}
			menu.setCommands(2 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1, 1);
			menu.setCommands(0, 0);
		}
		menu.layout(screenWidth, screenHeight);

		menuOffset = 0;
		if (lastScreen == 0) {
			int height = screenHeight - 52;
			int lines = (screenHeight - 52 * 2) / menu.itemHeight;
			if (lines < 4) {
				height = 52 + (menu.itemHeight * 4);
				introPlayed = false;
			} else {
				height -= 52;
				height++;
				menuOffset = -52;
			}
			menu.layout(screenWidth, height);
		}
		menu.finish();
		if (focusIndex != -1) {
			menu.markSelected(focusIndex);
		}
		focusIndex = -1;
		if (initialized) {
			setSoundMode(65544, 255);
		} else {
			currentSound = -1;
			initialized = true;
		}
	}

	private static final int computeRating() {
		int rating = bestStars[8] / 5;
		if (bestStars[8] == 110) {
			rating++;
		}
		int index = unlockedLevels;
		while (--index > 0) {
			rating += 6 + bestStars[index];
		}
		if (fadeCounter >= 65535) {
			return 100;
		}
		return rating;
	}

	private static final void initStats() {
		derivedStats = new int[8][2];
		derivedStats[5][0] = 1;
		derivedStats[6][0] = bestStars[gameMode];
		derivedStats[7][0] = computeRating();
	}
}
