import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas2 {
    private static boolean gameInProgress;
    private static short[] shortValues;
    public static int selectedStage;
    private static Image[][] menuImageCache;
    private static Image[] frameImages;
    private static int targetIndex;
    private static int statusValue;
    private static int statusIndex;
    public static Actor[] actors;
    private static short[][][] animationData;
    public static short[][] actorParams;
    private static byte[] levelBytes;
    private static byte[] mapData;
    private static byte[] collisionData;
    private static byte[] objectData;
    private static int layerCount;
    private static byte[] eventData;
    private static int layerIndex;
    private static int layerOffset;
    private static Image[] enemyImages;
    private static Image[] effectImages;
    private static Image[] itemImages;
    private static Image menuBackground;
    private static int[] gradientColors;
    private static int[] particles;
    public static int elapsedTime;
    private static int spawnDelay;
    private static boolean[] flags;
    private static int resultStep;
    private static int resultFrame;
    private static String[] texts;
    private static int resultType;
    private static int state = -1;
    private static int savedState;
    private static boolean canContinue;
    private static int previousState;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    public static int currentLevel;
    private static int unlockedStages;
    private static byte[] bestRanks = new byte[10];
    private static int[] bestScores = new int[10];
    public static int nextLevel;
    private static int endTimer;
    private static int introTimer;
    private static int screenTimer;
    private static int[][] stats;
    private static int frameTime;
    // first level of each selectable stage
    private static short[] stageStartLevels = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
    private static Actor arrow;
    private static int playCount;
    private static byte[][] levelTable;
    private static int transition;
    private static int dialogId;
    private static int dialogType;
    private static int dialogProgress;
    private static int introStep;
    private static boolean reloadPending;
    private static boolean refreshAllowed;
    private static boolean refreshNeeded;
    private static byte[][] spriteTable;
    private static byte[][] frameTable;
    private static byte[] scriptData;
    private static int[] hintDialogs = {191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203};
    private static boolean hintsEnabled;
    private static int hintIndex;
    private static int levelTime;
    public static Actor[] effects;
    public static Image[] sharedImages;
    private static int languageSelection;
    private static int menuId;
    private static int nextMenuId;
    private static int currentMusic;
    private static boolean menuBuilt;
    private static boolean saveRequired;
    private static boolean levelFinished;
    private static int historyPos;
    // ring buffers of visited menus and their selected entries
    private static byte[] menuHistory = new byte[16];
    private static byte[] selectionHistory = new byte[16];
    private static int restoredSelection = -1;
    private static Menu menu;
    private static Menu dialogBox;
    private static Actor[] dialogActors;
    private static Leaderboard leaderboard;
    public static int savedLeaderboardMode;
    private static int bestEndlessScore;
    private static int bonusScore;

    // Draws an arrow at the screen edge pointing towards the target actor when it is far away.
    private static final void paintArrow(Graphics graphics) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        Actor player = actors[0];
        Actor target = actors[targetIndex];
        if (!isNear(player.x - target.x, player.y - target.y, 131072)) {
            int arrowX = 0;
            int arrowY = 33;
            int direction = 3;
            if (Math.abs(player.x - target.x) >= Math.abs(player.y - target.y)) {
                if (target.x > player.x) {
                    direction = 1;
                }
            } else {
                direction = 0;
                if (target.y > player.y) {
                    direction = 2;
                }
            }
            if (direction == 0 || direction == 1) {
                arrowX = width;
            }
            if (direction == 2 || direction == 1) {
                arrowY = height - 33;
            }
            if (direction != arrow.direction) {
                arrow.setDirection(direction, true);
            }
            arrow.paint(graphics, arrowX, arrowY);
        }
    }

    private final void continueGame() {
        gameInProgress = false;
        if (canContinue) {
            Stage.restore();
            state = previousState = savedState;
            resumeGame();
            return;
        }
        setState(0);
    }

    private static final void startNewGame() {
        gameInProgress = false;
        if (unlockedStages <= 0) {
            nextMenuId = 15;
            selectedStage = 0;
            return;
        }
        nextMenuId = 20;
    }

    private final void updateMenu(int elapsed) {
        int[] result;
        if ((result = menu.update(elapsed)) != null) {
            boolean goBack = false;
            int choice = result[1];
            if (result[0] == 0) {
                if (menuId == 0) {
                    if (choice == 6) {
                        nextMenuId = 21;
                    }
                } else if (menuId == 21) {
                    goBack = true;
                    optionSelected = choice == 2;
                } else if (menuId == 5) {
                    if (choice == 13) {
                        nextMenuId = 0;
                    }
                } else if (menuId == 15) {
                    if (choice == 5) {
                        goBack = true;
                    } else {
                        currentLevel = stageStartLevels[selectedStage];
                        nextMenuId = 13;
                        if (selectedStage == 8) {
                            nextMenuId = 16;
                        } else if (selectedStage == 9) {
                            nextMenuId = 22;
                        }
                    }
                } else if (menuId == 17) {
                    menuBuilt = false;
                    nextMenuId = 18;
                    if (choice == 7) {
                        goBack = true;
                    }
                } else if (menuId == 4) {
                    if (choice == 5) {
                        goBack = true;
                        saveRequired = true;
                    }
                } else if (menuId == 24) {
                    if (choice == 1) {
                        nextMenuId = 0;
                    }
                } else if (menuId == 26) {
                    if (choice == 1) {
                        nextMenuId = 0;
                    }
                } else if (menuId == 25) {
                    if (choice != 1) {
                        goBack = true;
                    } else {
                        nextMenuId = 13;
                    }
                } else if (menuId == 18) {
                    if (choice == 1) {
                        gameInProgress = false;
                        nextMenuId = 0;
                    }
                } else if (menuId == 23) {
                    if (choice == 7) {
                        goBack = true;
                    } else {
                        startNewGame();
                    }
                } else if (menuId == 20) {
                    if (choice == 13) {
                        nextMenuId = 0;
                    }
                } else if (menuId == 10) {
                    if (choice == 1) {
                        nextMenuId = 20;
                    }
                } else if (menuId == 6) {
                    if (choice == 7) {
                        goBack = true;
                    } else {
                        gameInProgress = false;
                        nextMenuId = selectedStage == 0 ? 0 : selectedStage == 8 ? 10 : 20;
                    }
                } else if (menuId != 11) {
                    if (menuId == 12) {
                        Device.setSoundLevel(3);
                        Device.setMusicLevel(3);
                        if (choice == 7) {
                            Device.setSoundLevel(0);
                            Device.setMusicLevel(0);
                        }
                        setState(4);
                    } else if (choice == 5) {
                        goBack = true;
                    }
                } else if (choice != 7) {
                    int index = 8;
                    while (--index >= 0) {
                        stats[index][0] = stats[index][1];
                    }
                    setState(0);
                } else {
                    nextMenuId = 20;
                }
            } else if (result[0] == 1 && choice != -1) {
                if (menuId == 0) {
                    if (choice == 1) {
                        if (!gameInProgress) {
                            startNewGame();
                        } else {
                            nextMenuId = 23;
                        }
                    } else if (choice == 0) {
                        continueGame();
                    } else if (choice == 3) {
                        savedLeaderboardMode = Leaderboard.getMode();
                        Leaderboard.setMode(0);
                        setState(9);
                    } else {
                        nextMenuId = 1;
                        if (choice == 8) {
                            nextMenuId = 3;
                        } else if (choice == 4) {
                            nextMenuId = 4;
                        }
                    }
                } else if (menuId == 19 && Device.getLanguages().length > 1) {
                    Device.setLanguage(choice);
                    loadTexts();
                    if (languageSelection == 0) {
                        nextMenuId = 12;
                    } else {
                        if (dialogBox != null) {
                            reloadDialog();
                        }
                        texts = null;
                        menuBuilt = false;
                        goBack = true;
                    }
                    languageSelection = choice + 1;
                } else if (menuId == 16) {
                    // the high bit of the choice marks an entry that needs confirmation
                    currentLevel = stageStartLevels[selectedStage] + (choice & 0x7fffffff);
                    if (choice == -256) {
                        resetProgress();
                        setState(0);
                    } else {
                        nextMenuId = 13;
                        if ((choice & 0x80000000) != 0) {
                            nextMenuId = 25;
                        }
                    }
                } else if (menuId == 22) {
                    currentLevel = stageStartLevels[selectedStage] + choice;
                    nextMenuId = 13;
                } else if (menuId == 13) {
                    actorParams[0][7] = (short) choice;
                    if (menuHistory[historyPos] != 5) {
                        setState(0);
                    } else {
                        nextMenuId = 5;
                    }
                } else if (menuId == 4) {
                    boolean soundTurnedOn = false;
                    if (choice == 0) {
                        Device.setSoundLevel(0);
                        Device.setMusicLevel(0);
                        if (menu.getValue(0) == 1) {
                            Device.setSoundLevel(3);
                            Device.setMusicLevel(3);
                            if (menuHistory[historyPos] != 5) {
                                soundTurnedOn = true;
                            }
                        }
                        menu.setValue(1, Device.getSoundLevel());
                    } else if (choice == 3) {
                        hintsEnabled = menu.getValue(menu.selection) == 1;
                    } else if (choice == 2) {
                        menuBuilt = false;
                        nextMenuId = 17;
                    } else if (choice == 4 && Device.getLanguages().length > 1) {
                        menuBuilt = false;
                        nextMenuId = 19;
                    }
                    if (soundTurnedOn) {
                        currentMusic = -1;
                        changeMusic(65544, 255);
                    }
                } else if (menuId == 1) {
                    nextMenuId = 7;
                    if (choice == 0) {
                        nextMenuId = 2;
                    } else if (choice == 1) {
                        nextMenuId = 8;
                    }
                } else if (menuId == 5) {
                    if (choice == 0) {
                        continueGame();
                    } else {
                        menuBuilt = false;
                        nextMenuId = 13;
                        if (choice == 1) {
                            nextMenuId = 6;
                        } else if (choice == 2) {
                            nextMenuId = 4;
                        }
                    }
                } else if (menuId == 14) {
                    selectedStage = choice;
                    nextMenuId = 15;
                } else if (menuId == 20) {
                    if (choice == 0) {
                        nextMenuId = 14;
                    } else {
                        selectedStage = 8;
                        if (choice == 2) {
                            selectedStage = 0;
                        } else if (choice == 3) {
                            selectedStage = 9;
                        }
                        if (Device.getSetting(3) != null && choice == 1) {
                            savedLeaderboardMode = Leaderboard.getMode();
                            Leaderboard.setMode(1);
                            setState(9);
                        } else {
                            nextMenuId = 15;
                        }
                    }
                }
            }
            restoredSelection = -1;
            if (goBack) {
                nextMenuId = menuHistory[historyPos];
                restoredSelection = selectionHistory[historyPos];
                historyPos = historyPos - 1 & 0xf;
            } else if (nextMenuId != menuId || previousState != 2) {
                historyPos = historyPos + 1 & 0xf;
                menuHistory[historyPos] = (byte) menuId;
                selectionHistory[historyPos] = (byte) menu.selection;
            }
            if (nextMenuId != menuId) {
                setState(2);
            }
        }
    }

    private static final void changeMusic(int music, int loops) {
        if (music != currentMusic) {
            currentMusic = music;
            Device.playMusic(currentMusic, loops);
        }
    }

    private static final void finishLevel() {
        int newState;
        if (nextLevel == 255) {
            nextMenuId = 10;
            newState = 2;
        } else {
            newState = 0;
        }
        setState(newState);
    }

    public final void tick(int elapsed) {
        if (state == 9) {
            int result;
            int targetMenu;
            if ((result = leaderboard.update(elapsed)) == Leaderboard.RESULT_MENU) {
                targetMenu = 0;
            } else {
                if (result != Leaderboard.RESULT_REPLAY) {
                    return;
                }
                targetMenu = 15;
            }
            nextMenuId = targetMenu;
            setState(2);
            return;
        }
        if (reloadPending) {
            reload();
        }
        if (state != 1 && !levelFinished) {
            frameTime += elapsed;
            if (frameTime >= 30) {
                int step = Math.min(frameTime, 125);
                frameTime = 0;
                elapsedTime += step;
                if (state == 0) {
                    if (scriptData != null) {
                        playScript();
                    } else {
                        // show the stage intro, then an optional hint, then start playing
                        intro: {
                            if (introStep == 0) {
                                introStep = 1;
                                dialogId = Stage.introDialog;
                                if (dialogId != -1) {
                                    dialogType = 0;
                                    setState(5);
                                    break intro;
                                }
                            }
                            if (introStep == 1) {
                                introStep = 2;
                                if (hintsEnabled && selectedStage != 0) {
                                    dialogType = 4;
                                    dialogId = hintDialogs[hintIndex++];
                                    hintIndex %= hintDialogs.length;
                                    setState(5);
                                    break intro;
                                }
                            }
                            if (introStep++ == 2) {
                                beginPlay(false);
                            }
                        }
                        levelTime -= step;
                        arrow.update(step);
                        if (spawnDelay <= 0) {
                            spawnEnemies(step);
                        } else {
                            spawnDelay -= step;
                        }
                        updateActors(step);
                        Stage.update();
                    }
                    if (endTimer != 0) {
                        updateEffects();
                        if (endTimer == 1) {
                            levelFinished = true;
                            resultStep = 0;
                            resultType = 1;
                            if (actors[0].health > 0) {
                                int range;
                                if ((range = stats[5][0] - stats[5][1]) != 0) {
                                    int gained = stats[0][0] - stats[0][1];
                                    bonusScore *= Math.max(1, Math.min(5 * gained / range, 5));
                                }
                                bonusScore += 100000;
                                currentLevel++;
                                if (nextLevel != 255) {
                                    currentLevel = nextLevel;
                                }
                                resultType = 0;
                                if (nextLevel != 255 && selectedStage == 8) {
                                    resultType = 2;
                                    int reachedFive;
                                    if ((reachedFive = (currentLevel - stageStartLevels[8]) / 5 * 5) > bestRanks[8]) {
                                        resultType = 3;
                                    }
                                    int reachedTen;
                                    if ((reachedTen = (currentLevel - stageStartLevels[8]) / 10 * 10) >= 20 && reachedTen > bestRanks[8]) {
                                        resultType = 4;
                                    }
                                }
                            }
                        }
                        endTimer += step;
                        if (endTimer >= 2000) {
                            if (Stage.outroDialog != -1) {
                                dialogId = Stage.outroDialog;
                                dialogType = 0;
                                Stage.outroDialog = -1;
                                setState(5);
                            } else if (endTimer >= 3000) {
                                if (actors[0].health > 0) {
                                    if (selectedStage == 8 && nextLevel != 255) {
                                        Device.clearEvents();
                                        Device.postEvent(16, 0);
                                        Device.postEvent(15, 0);
                                    } else if (endTimer >= 6000) {
                                        finishLevel();
                                    }
                                } else if (endTimer >= 6000) {
                                    nextMenuId = selectedStage == 8 ? 10 : 11;
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (state == 5) {
                    updateEffects();
                    dialogBox.update(step);
                    if (dialogType != 5) {
                        dialogActors[dialogType].update(step);
                    }
                    dialogProgress = Math.min(dialogProgress + step, 400);
                } else if (state == 2) {
                    updateMenu(step);
                } else if (state == 4) {
                    screenTimer += step;
                    if (screenTimer >= 2000) {
                        screenTimer = 0;
                        state = 3;
                        changeMusic(65543, 1);
                    }
                } else if (state == 3) {
                    screenTimer += step;
                    if (screenTimer >= 5000) {
                        saveRequired = true;
                        nextMenuId = 0;
                        setState(2);
                    }
                }
                if (transition > 0) {
                    transition = Math.min(transition + step, 400);
                } else if (transition < 0) {
                    transition = Math.min(transition + step, 0);
                }
            }
        } else {
            updateResults();
        }
        if (refreshNeeded && refreshAllowed) {
            refresh();
        }
    }

    private static final void releaseResources() {
        actors = null;
        releaseMenuResources();
        animationData = null;
        effects = null;
        dialogActors = null;
        sharedImages = null;
        arrow = null;
        enemyImages = null;
        itemImages = null;
        effectImages = null;
        Actor.clearCache();
        flags = null;
        levelBytes = null;
        levelTable = null;
        spriteTable = null;
        frameTable = null;
        scriptData = null;
        mapData = null;
        collisionData = null;
        objectData = null;
        eventData = null;
        Stage.release();
    }

    private static final void releaseMenuResources() {
        menuImageCache = null;
        menuBackground = null;
        menu = null;
    }

    // Builds the gradient colour table and the randomized particle table (5 ints per particle).
    private static final void createBackground() {
        int width = Device.getWidth();
        int height = Device.getHeight();
        gradientColors = new int[30];
        for (int i = 0; i < 30; i++) {
            int level = Math.abs(15 - i) * 255 / 15;
            int baseRed = 255 + (-17 * level >> 8);
            int baseGreen = 221 + (-136 * level >> 8);
            int blue = 0 + (0 * level >> 8);
            int redNoise = Stage.nextRandom() % 40 - 20;
            int greenNoise = Stage.nextRandom() % 20 - 10;
            int red = baseRed + redNoise;
            int green = baseGreen + greenNoise;
            if (red < 0) {
                red = 0;
            }
            if (red > 255) {
                red = 255;
            }
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
            gradientColors[i] = red << 16 | green << 8 | blue;
        }
        particles = new int[200];
        int pos = 0;
        int scaleX = (width << 16) / 176;
        int scaleY = (height << 16) / 208;
        for (int n = 0; n < 40; n++) {
            particles[pos++] = Stage.nextRandom() % height;
            particles[pos++] = Stage.nextRandom();
            particles[pos++] = 255 + Stage.nextRandom() % 767;
            particles[pos++] = (5 + Stage.nextRandom() % 7) * scaleX + 32768 >> 16;
            particles[pos++] = (2 + Stage.nextRandom() % 2) * scaleY + 32768 >> 16;
        }
    }

    private static final Image[] getMenuImages(int menuIndex) {
        if (menuImageCache == null) {
            menuImageCache = new Image[14][];
        } else if (menuImageCache[menuIndex] != null) {
            return menuImageCache[menuIndex];
        }
        Image[] images = new Image[3];
        switch (menuIndex) {
            case 0:
                images[0] = Actor.loadImage(327792, 0);
                images[1] = Actor.loadImage(327794, 0);
                break;
            case 1:
                images[0] = Actor.loadImage(327764, 0);
                images[1] = Actor.loadImage(327766, 0);
                break;
            case 2:
            case 3:
                images[0] = Actor.loadImage(327788, 0);
                images[1] = Actor.loadImage(327790, 0);
                break;
            case 4:
                if (Device.getLanguages().length > 1) {
                    images[0] = Actor.loadImage(327804, 0);
                    images[1] = Actor.loadImage(327806, 0);
                    break;
                }
                // with a single language this falls through to the next set
            case 5:
                images[0] = Actor.loadImage(327776, 0);
                images[1] = Actor.loadImage(327778, 0);
                break;
            case 6:
                images[0] = Actor.loadImage(327768, 0);
                images[1] = Actor.loadImage(327770, 0);
                break;
            case 7:
                images[0] = Actor.loadImage(327800, 0);
                images[1] = Actor.loadImage(327802, 0);
                break;
            case 8:
                images[0] = Actor.loadImage(327780, 0);
                images[1] = Actor.loadImage(327782, 0);
                break;
            case 9:
                images[0] = Actor.loadImage(327796, 0);
                images[1] = Actor.loadImage(327798, 0);
                break;
            case 10:
            case 11:
                images[0] = Actor.loadImage(327772, 0);
                images[1] = Actor.loadImage(327774, 0);
                break;
            case 12:
                images[0] = Actor.loadImage(327808, 0);
                images[1] = Actor.loadImage(327810, 0);
                break;
            default:
                break;
        }
        menuImageCache[menuIndex] = images;
        return images;
    }

    private static final void loadFrameImages() {
        frameImages = new Image[4];
        frameImages[0] = Actor.loadImage(327750, 0);
        frameImages[1] = Actor.loadImage(327752, 0);
        frameImages[2] = Actor.loadImage(327754, 0);
        frameImages[3] = Actor.loadImage(327756, 0);
    }

    private static final void saveResult(boolean completed) {
        boolean online = Device.getSetting(3) != null;
        int score = stats[0][0];
        int submittedScore = 0;
        int rank = currentLevel - stageStartLevels[8];
        if (selectedStage != 8) {
            rank = Math.min(5 * score / stats[5][0], 5);
        }
        if (completed) {
            if (selectedStage == 8) {
                if (online) {
                    submittedScore = score;
                    bestEndlessScore = Math.max(bestEndlessScore, score);
                }
            } else if (selectedStage >= unlockedStages && selectedStage < 8) {
                unlockedStages++;
            }
            bestRanks[selectedStage] = (byte) Math.max(rank, bestRanks[selectedStage]);
            bestScores[selectedStage] = Math.max(score, bestScores[selectedStage]);
            saveProgress();
        }
        if (selectedStage == 8) {
            Device.saveRecord("t", (byte[]) null);
        }
        if (online && playCount < 65535) {
            Leaderboard.submit(new int[]{submittedScore, bonusScore / 1000});
            bonusScore = 0;
        }
    }

    public static final void resetEndlessRecord() {
        Device.saveRecord("t", (byte[]) null);
        bestEndlessScore = 0;
        saveProgress();
    }
}
