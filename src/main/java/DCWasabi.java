/*
 * Runs the whole game as one static state machine: tick advances the current scene, drawScreen
 * paints it, and handleKey and handleSoftKey feed input into it. Every scene change goes through
 * setState, which parks the game in loading scene 1. There updateLoading (and loadStep for levels)
 * runs one phase per tick until gaugeValue passes lastPhase, and then currentScene becomes
 * currentState. During play all objects live in the fixed actors array: level sprites from index
 * 0, tracer slots 256..263, the muzzle flash at 264, pickups at 265..266, projectiles at 267..274
 * and particles at 275..286. Each actor has a 16.16 fixed-point tile position and is linked into a
 * TileMap cell. Per-run counters sit in derivedStats, while long-term progress and an interrupted
 * run are stored in the records "w" and "t".
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DCWasabi
extends GameMidlet
{
    /**
     * Set by exitToMenu when play is left through the pause menu. While true, the main menu offers
     * the resume item, and starting a new game asks for confirmation first (menu 23). Finishing a
     * level load or restarting clears it.
     */
    private static boolean gameInProgress;
	/**
	 * 256 entries per full turn, scaled so a quarter turn (index 64) is close to 16384. Filled
	 * once in initTables and read through lookupSine and lookupCosine.
	 */
	private static short[] sineTable;
    /**
     * Mode being played. It indexes stageFirstLevels, the stageTextIds pairs, bestStars and
     * bestScores. Mode 0 keeps the power gauge fixed and undoes all damage to the player. Mode 8
     * counts levels reached in bestStars and can save an unfinished run. Mode 9 has its own level
     * list (menu 22).
     */
    public static int gameMode;
    /**
     * Icon sets per menu index (14 slots), filled lazily by loadMenuIcons and dropped with the
     * other menu resources.
     */
    private static Image[][] menuImageCache;
    private static Image[] weaponIcons;
	/**
	 * Text ids in pairs, one pair per game mode: element mode*2 is the title and element mode*2+1
	 * the description shown in menus 14 and 15.
	 */
	private static final int[] stageTextIds = new int[] {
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
	/**
	 * Actor index the edge arrow points to, set by createSprite for kind 40; -1 turns paintArrow
	 * off.
	 */
	private static int arrowTarget;
	/**
	 * Next actors index that createSprite fills. initSprites sets it to 256 to build the fixed
	 * pool, then back to 0 so level sprites are numbered from 0. At the end of loading it sizes
	 * the flags array.
	 */
	private static int actCnt;
    /**
     * Number of valid entries at the front of actorSlots.
     */
    private static int actorCount;
	/**
	 * Half-width, in 16.16 units, of the square around the camera inside which actors move and
	 * think. Derived from the screen size in initTables.
	 */
	private static int activeRange;
    public static Actor[] actors;
	/**
	 * Frame data per actor kind (101 kinds), built lazily by createSprite; kinds share frame
	 * arrays when their frame ids match.
	 */
	private static short[][][] animFrames;
    /**
     * Per-kind rows of 17 values, read as unsigned bytes and partly rescaled in initTables.
     * Columns used here: 2 and 3 footprint; 4 speed; 5 maximum health; 6 can be hit; 7 weapon
     * attack row; 8 equals 1 for combatants; 9 target priority; 10 stops shots; 12 animate when
     * drawn; 13 points; 14 explosion radius; 16 behaviour flags. Column 5 is times 255, which can
     * exceed a short's range, so it is read back with & 0xFFFF. Row 0 is the player, whose column
     * 7 holds the weapon picked in menu 13.
     */
    public static short[][] actorDefs;
    /**
     * Attack rows of 8 values: 0 reload time (times 10); 1 damage (times 255); 2 miss chance out
     * of 128; 3 is 0 for instant hitscan and otherwise launches a projectile; 4 area radius plus
     * one; 5 projectile speed (times 10); 6 nonzero when hits earn score and gauge; 7 the firing
     * threshold, stored times -10, that a reload countdown must fall to.
     */
    public static short[][] attackDefs;
    /**
     * Actor indices iterated by updateMovers, updateEnemies, chooseTarget and alertNearby; the
     * enemy loops skip entry 0. Trimmed to actorCount when loading ends.
     */
    private static byte[] actorSlots;
	/**
	 * Actor index of the node sprite highlighted by the trigger zone the player stands in, or -1.
	 */
	private static int highlightedActor;
	/**
	 * Search depth per 4x4-tile block for findPath. stepPath writes -1 into the block it expands,
	 * so that block is never offered again.
	 */
	private static byte[] pathDepth;
	/**
	 * Parent block of each block reached during a search; byte -1 (255 once masked) means none.
	 */
	private static byte[] pathParent;
	/**
	 * Blocks of the current search path, in order from the first step.
	 */
	private static byte[] pathCells;
	private static int pathLength;
	/**
	 * Tile where the path entered each block: the x low bits are in bits 4..5 and the y low bits
	 * in bits 0..1.
	 */
	private static byte[] pathEntry;
	/**
	 * Tile coordinates of the search position; stepPath moves it into each new block.
	 */
	private static int searchX;
	private static int searchY;
	/**
	 * Images per tile type (39) and, below, right and left side images per shape (32 each). Loaded
	 * in the later loading phases, only for the types and shapes the map uses.
	 */
	private static Image[] tileImages;
  private static Image[] leftImages;
  private static Image[] rightImages;
    private static Image logoImage;
    /**
     * 30 colours cycled by drawWaves, built by createBackground.
     */
    private static int[] gradientColors;
	/**
	 * 40 dash records of five ints (y, seed, speed, width, height), built by createBackground.
	 */
	private static int[] dashes;
	/**
	 * Milliseconds of animation time, advanced by the fixed step in tick; drives the waves and the
	 * area-attack backdrop.
	 */
	public static int animTime;
  /**
   * While positive, updateMovers is skipped; key 0 sets it to 300 ms.
   */
  private static int delayTicks;
    /**
     * One flag per actor, so that one area attack (attack row 4) hurts each actor only once.
     * Cleared when key 0 starts a new area attack.
     */
    private static boolean[] flags;
    /**
     * Current loading phase, counted up by updateLoading; also the numerator of the loading bar.
     */
    private static int gaugeValue;
  /**
   * Highest loading phase: 2 for plain scene changes, 332 while loadStep builds a level.
   */
  private static int lastPhase;
    /**
     * Title text wrapped to the screen width for the loading screen; null until a language is
     * settled.
     */
    private static String[] labels;
    /**
     * Five wrapped result texts, picked by resultType at level end.
     */
    private static String[][] helpTexts;
    /**
     * 0 level cleared, 1 player died, 2 to 4 mode-8 milestones chosen in tick.
     */
    private static int resultType;
    /**
     * Scene that tick, drawScreen and handleKey dispatch on: 0 play, 1 loading, 2 menu, 3 and 4
     * splash images, 5 dialog bar over play, 9 tournament screen. It is -1 before the first
     * setState.
     */
    private static int currentScene = -1;
    /**
     * Scene that continueGame returns to when it resumes a loaded level.
     */
    private static int pausedScene;
  /**
   * True once a level has finished loading; lets continueGame skip reloading.
   */
  private static boolean levelLoaded;
    /**
     * Scene to enter once loading finishes. It also tells updateLoading what to prepare: 0 a
     * level, 2 a menu, 4 splash images, 5 a dialog, 10 start-up.
     */
    private static int currentState;
    /**
     * Milliseconds the HUD bands stay red after the player is hit.
     */
    private static int flashTimer;
	/**
	 * Size of the path grid in 4x4-tile blocks, rounded up.
	 */
	private static int gridWidth;
	private static int gridHeight;
    /**
     * Level index passed to loadLevel; for modes 8 and 9 it is stageFirstLevels[mode] plus the
     * chosen offset.
     */
    public static int currentLevel;
    private static int unlockedLevels;
    private static byte[] bestStars = new byte[10];
    private static int[] bestScores = new int[10];
    public static int nextLevel;
    private static int levelEndTimer;
    private static int comboMultiplier;
    private static int bonusPoints;
    private static int cooldown;
    private static int powerGauge;
    private static int[][] derivedStats;
    private static int frameTime;
	private static short[] stageFirstLevels = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
    private static Actor arrow;
    private static int cheatState;
    private static byte[][] travels;
	private static int travelSlot;
    private static int travelStep;
    private static int pauseTimer;
    private static boolean awaitingInput;
    private static int recoverTimer;
    private static short[][] effectSlots;
    private static int activeEffects;
    private static int dialogTextId;
    private static int barMode;
	private static int barValue;
    private static boolean needsRedraw;
    private static int introStep;
  private static byte[] keyHistory = new byte[8];
  private static boolean keyPending;
	private static int bossFireTimer;
    private static int lastKey;
    private static int pendingIndex;
	private static int bossShotCount;
  private static boolean keyReady;
  private static boolean keyReleased;
    private static int keyHistoryLength;
	private static byte[][] triggerZones;
	private static int triggerCount;
	private static byte[][] scripts;
	private static byte[] scriptSequence;
	private static int sequencePos;
    private static int[] hintDialogs = {191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203};
    private static boolean hintsEnabled;
    private static int hintIndex;
    private static int scrollSpeed;
    private static int cameraMapX;
    private static int cameraMapY;
    private static int[] lookAhead;
    private static int cameraSource;
    private static int cameraTarget;
    private static int hitCount;
    private static int shakeTimer;
    private static boolean fireRequested;
    public static int activeTarget;
    private static int aimTimer;
  private static int attackRange;
    public static Actor[] uiActors;
    public static Image[] hudImages;
    private static boolean boardDirty;
  private static int[][] frameIdTable;
    private static int languageChoice;
  private static int[] tileImageIds;
  private static int[] sideImageIds;
	private static int menuId;
    private static int nextMenuId;
	private static int currentSound;
	private static boolean titleHasRoom = true;
	private static int menuOffset;
    private static boolean menuBuilt;
  private static boolean saveRequired;
	private static boolean levelFinished;
    private static int historyPos;
    private static byte[] menuHistory = new byte[16];
    private static byte[] selectionHistory = new byte[16];
	private static int focusIndex = -1;
	private static Menu currentMenu;
	private static Menu dialogPanel;
	private static Actor[] dialogActors;
  private static TournamentClient tournament;
	public static int lastRound;
    private static int bestOnlineScore;
    private static int bonusScore;

    private static final void resetFlags() {
        keyReady = true;
        keyPending = false;

        pendingIndex = -1;
        keyHistoryLength = 0;
    }
    
    // Save/load

    private static final void saveState() {

        if (cheatState >= 0xFFFF)
            return;

        final byte[] v = new byte[ 4 * 8 + 1 + 1 ];
        int p = 0;

        for (int i = 0; i < 32; i++)
            v[p++] = (byte) ((derivedStats[i/4][0] >> (24 - ((i % 4) * 8))) & 0xFF);

        v[p++] = (byte)actorDefs[0][7];
        v[p++] = (byte)currentLevel;

        GameScreen.writeRecord("t", v);

    }

    private static final boolean hasSavedState() {

        if (GameScreen.readRecord("t") != null) {
            return true;
        }
        
        return false;
    }

    private static final void loadState() {

        final byte[] v = GameScreen.readRecord("t");
        GameScreen.writeRecord("t", null);

        derivedStats = new int[8][2];
        int p = 0;

        for ( int i = 0; i < 32; ++i ) {
            derivedStats[i / 4][0] |= (v[p++] & 0xFF) << (24 - ((i % 4) * 8));
        }

        actorDefs[0][7] = v[p++];
        currentLevel = v[p] & 0xFF;

        derivedStats[7][0] = computeRating();

    }

    private static final void saveProgress() {

        if (cheatState >= 0xFFFF)
            return;

        final byte[] v = new byte[59];

        int p = 0;

        for ( int i = 0; i < 10; ++i ) {
            v[p++] = bestStars[i];

            v[p++] = (byte) ((bestScores[i] >> 24) & 0xFF);
            v[p++] = (byte) ((bestScores[i] >> 16) & 0xFF);
            v[p++] = (byte) ((bestScores[i] >> 8) & 0xFF);
            v[p++] = (byte) (bestScores[i] & 0xFF);
        }

        v[p++] = (byte) unlockedLevels;
        if (hintsEnabled)
            v[p] = 1;
        p++;
        v[p++] = (byte)hintIndex;

        if (GameScreen.getLocaleTable().length > 1)
            v[p++] = (byte)languageChoice;

        v[p++] = (byte) ((bestOnlineScore >> 24) & 0xFF);
        v[p++] = (byte) ((bestOnlineScore >> 16) & 0xFF);
        v[p++] = (byte) ((bestOnlineScore >> 8) & 0xFF);
        v[p] = (byte) (bestOnlineScore & 0xFF);

        GameScreen.writeRecord("w", v);
    }

    private static final void loadProgress() {

        hintsEnabled = true;
        if (GameScreen.getString(7) != null && GameScreen.getLocaleTable().length > 1)
            languageChoice = 1 + GameScreen.getLocale();

        byte[] v = GameScreen.readRecord("w");
        if (v != null) {
            int p = 0;

            for ( int i = 0; i < 10; ++i ) {
                bestStars[i] = v[p++];

                bestScores[i] = (v[p++] & 0xFF) << 24;
                bestScores[i] |= (v[p++] & 0xFF) << 16;
                bestScores[i] |= (v[p++] & 0xFF) << 8;
                bestScores[i] |= (v[p++] & 0xFF);
            }

            unlockedLevels = v[p++];
            byte rbonus = v[p++];
            if (rbonus == 0)
                hintsEnabled = false;
            hintIndex = v[p++];

            if (GameScreen.getLocaleTable().length > 1)
                languageChoice = v[p++];

            bestOnlineScore = (v[p++] & 0xFF) << 24;
            bestOnlineScore |= (v[p++] & 0xFF) << 16;
            bestOnlineScore |= (v[p++] & 0xFF) << 8;
            bestOnlineScore |= (v[p] & 0xFF);
        }
    }

    // Scenes

    private static final void setState(int newState) {

        GameScreen.clearSoftKeys();

        boardDirty = true;
        needsRedraw = true;
        GameScreen.renderFrame();

        if (labels == null && (languageChoice != 0 || GameScreen.getLocaleTable().length <= 1)) {
            int w = GameScreen.getScreenWidth();
            
            labels = Menu.wrapText(GameScreen.getText(2),
                              Menu.titleFont, w);

            helpTexts = new String[5][];

            {
                int cw = w;

                helpTexts[0] = Menu.wrapText(GameScreen.getText(96),
                                      Menu.textFont, cw);

                helpTexts[1] = Menu.wrapText(GameScreen.getText(75) ,
                                      Menu.textFont, cw);

                helpTexts[2] = Menu.wrapText(GameScreen.getText(97),
                                      Menu.textFont, cw);

                helpTexts[3] = Menu.wrapText(GameScreen.getText(98),
                                      Menu.textFont, cw);

                helpTexts[4] = Menu.wrapText(GameScreen.getText(219),
                                      Menu.textFont, cw);
            }
        }

        if (newState == 2) {
            if (currentScene == 0 || currentScene == 5 || currentState == 5) {
                TileMap.clearBuffer();
                pausedScene = currentScene;

                if (currentState == 5)
                    pausedScene = 5;
            }
        }

        gaugeValue = 0;

        currentState = newState;
        currentScene = 1;
    }

    private static final void regenerateHealth(int amount) {
        int scroll = (actorDefs[0][5] & 0xFFFF) >> 2;
        int mod = 0;

        if ((mod = actors[0].health % scroll) == 0)
            return;

        actors[0].health += Math.min(scroll, mod + amount) - mod;
        boardDirty = true;
    }

    private static final void updateSpawns(int dt) {
        int pt = recoverTimer;

        recoverTimer += dt;

        if (pt < 2000 && recoverTimer >= 2000) {
            dialogTextId = 116;
            barMode = 0;

            setState(5);

            recoverTimer = 2000;

            return;
        }

        if (pt < 2100 && recoverTimer >= 2100) {
            for (int i = 127; --i >= 0;) {
                if (actors[i] != null && actors[i].type == 8)
                    moveCameraTo(i);
            }
        }

        else if (recoverTimer > 6000) {
            for (int i = 256; --i >= 0;) {
                if (actors[i] != null && actors[i].cellIndex == -1) {
                    if (actors[i].type == 77) {
                        recoverTimer -= 2000;
                        shakeTimer = 200;
                        TileMap.insertCell(i);

                        break;
                    }

                    else if (actors[i].type == 8) {
                        shakeTimer = 200;
                        TileMap.insertCell(i);

                        actorSlots[actorCount++] = (byte)i;
                        break;
                    }
                }
            }

            if (recoverTimer > 6000 + 5000) {
                togglePause();
                recoverTimer = 0;
                moveCameraTo(0);
            }
        }
    }

    private static final void updateActors(int dt) {
        if (gameMode == 0)
            powerGauge = 5000;

        final int fdmg = derivedStats[0][0];

        comboMultiplier = 0;
        bonusPoints = 0;

        Actor player;

        if ((player = actors[0]).state != 6)
            chooseTarget();

        if (player.vars[3] == 1)
            bonusScore += dt;

        if (activeTarget != -1) {
            int anim = 1;
            if (player.state == 1 && player.vars[3] == 1)
                anim = 0;
            Actor indicator = uiActors[0];

            if (anim != indicator.animState)
                indicator.setAnim(anim, false);

            indicator.update(dt);
        }

        if (player.state == 5) {
            player.vars[6] -= dt;

            if (player.vars[6] <= attackDefs[4][7])
                attackArea(player.posX >> 16, player.posY >> 16, attackDefs[4], 0);
        }

        else if (player.vars[3] != 1 && !fireRequested) {
            if (player.health > 0)
                regenerateHealth(dt);
        }

        else {
            if (player.state == 6 || activeTarget != -1)
                player.vars[6] -= dt;

            if (fireRequested)
                player.vars[6] = -1;

            uiActors[1].update(dt);

            short frameType = actorDefs[0][7];

            if (player.state == 6) {
                frameType = 6;
                player.vars[6] = attackDefs[6][7];
            }

            if (activeTarget != -1 && player.vars[6] <= attackDefs[frameType][7] || fireRequested) {
                alertNearby(0);

                do {
                    fireAt(0, activeTarget, frameType, 0);

                    if (frameType == 1) {
                        fireAt(0, activeTarget, frameType, 0);
                        fireAt(0, activeTarget, frameType, 0);
                    }

                    if (frameType == 6) {
                        fireAt(0, -1, 6, 8);
                        fireAt(0, -1, 6, -8);

                        player.state = 1;
                    }

                    else
                        startMuzzleFlash();

                    player.vars[6] += attackDefs[frameType][0];
                } while (frameType != 6 && player.vars[6] < 0);
            }

            if (activeTarget == -1) {
                aimTimer -= dt;

                if (aimTimer <= 0) {
                    player.vars[3] = 0;
                    player.vars[7] &= ~1;
                }
            }

            fireRequested = false;
        }

        updateEnemies(dt);

        if (recoverTimer != 0)
            updateSpawns(dt);

        updateCamera(dt);

        checkTriggers(false);

        updateMuzzleFlash();

        expireTracers();

        updateProjectiles(dt);
        updatePickups(dt);
        updateParticles(dt);

        final short[] drawnActors = TileMap.getDrawnActors();
        updateAnimation(player);

        if (player.state != 1)
            player.update(dt);

        for (int i = TileMap.getDrawnCount(); --i >= 0;) {
            Actor other = actors[drawnActors[i]];

            if (actorDefs[other.type][12] == 1)
                other.update(dt);
        }

        if (flashTimer > 0) {
            flashTimer -= dt;

            if (flashTimer <= 0)
                boardDirty = true;
        }

        if (comboMultiplier > 0) {
            int cm = 1 + (cooldown / 5000);

            bonusPoints *= cm;
            derivedStats[0][0] += bonusPoints * comboMultiplier;

            // Show the earned points in each freshly opened effect slot
            for (int i = 10; --i >= 0;) {
                if (effectSlots[i][2] == 1) {
                    effectSlots[i][1] = (short) bonusPoints;

                    if (comboMultiplier >= 2) {
                        short slotActor = effectSlots[i][0];
                        short maxTarget = actorDefs[actors[slotActor].type][13];

                        effectSlots[i][1] = (short) (maxTarget * cm * comboMultiplier);
                    }
                }
            }
        }

        if (cooldown > 0 && player.vars[3] == 0) {
            int ocd = cooldown;

            if ((cooldown -= dt) <= 0) {
                cooldown = 0;
                boardDirty = true;
            }

            else if (ocd / 5000 != cooldown / 5000)
                boardDirty = true;
        }

        if (fdmg != derivedStats[0][0])
            boardDirty = true;

        if (activeEffects > 0)
            updateEffects(dt);
    }

    private static final void updateEffects(int dt) {
        for (int i = 10; --i >= 0;) {
            if (effectSlots[i][2] > 0) {
                effectSlots[i][2] += dt;

                if (effectSlots[i][2] >= 900) {
                    effectSlots[i][2] = 0;
                    activeEffects--;
                }
            }
        }
    }

    private static final void dropPickup(int x, int y) {
        int m = actorDefs[0][5] & 0xFFFF;
        int ps = actors[0].health;

        if ((ps <= m >> 2 && TileMap.randomNext() % 3 < 2)
            || (ps <= m >> 1 && TileMap.randomNext() % 3 == 0)) {

            for (int i = 267; --i >= 265;) {
                if (actors[i].state == 0) {
                    Actor bl = actors[i];

                    bl.posX = ((x & 0xFFFF0000) | 0x8000);
                    bl.posY = ((y & 0xFFFF0000) | 0x8000);
                    bl.cellIndex = -1;
                    bl.remaining = 12000;

                    bl.state = 1;
                    TileMap.insertCell(i);

                    return;
                }
            }
        }
    }

    private static final void updatePickups(int dt) {
        Actor bl;

        for (int i = 267; --i >= 265;) {
            if ((bl = actors[i]).state != 0) {
                bl.remaining -= dt;

                if (bl.remaining <= 0) {
                    bl.state = 0;
                    TileMap.removeCell(i);
                }
            }
        }
    }

    private static final void updateParticles(int dt) {
        Actor bl;

        for (int i = 287; --i >= 275; /* Update particles */) {
            if ((bl = actors[i]).state != 0) {
                bl.update(dt);

                if (bl.waiting == true) {
                    bl.state = 0;
                    TileMap.removeCell(i);
                }
            }
        }
    }

    private static final void drawNumber(int val, int digits, int x, int y, int dx, Graphics g, boolean sign) {
        val = Math.min(val, digits * 10 - 1);

        Actor digit = uiActors[2];

        if (sign) {
            digit.setFrame(10);
            digit.draw(g, x, y);

            x += dx;
        }

        while (digits >= 1) {
            digit.setFrame((val / digits) % 10);
            digit.draw(g, x, y);

            x += dx;
            digits /= 10;
        }
    }

    private static final void drawHud(Graphics g) {
        boolean botDisp = gameMode == 0;
        int sw = GameScreen.getScreenWidth(), sh = GameScreen.getScreenHeight();

        int wt = 33;
        g.setClip(0, 0, sw, sh);

        g.setColor(flashTimer <= 0 ? 0x000000 : 0xFF0000);

        int cg = cooldown / 5000;

        g.fillRect(0, 0, sw, 33);
        g.fillRect(0, sh - wt, sw, wt);

        g.drawImage(hudImages[0], 0, 29 - hudImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        if (botDisp)
            g.drawImage(hudImages[0], 0, sh - hudImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);

        g.drawImage(hudImages[1], sw - hudImages[1].getWidth(), sh - hudImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);

        g.fillRect(0, 29, sw, 1);
        g.fillRect(0, sh - wt + 4 - 1, sw, 1);

        g.setColor(0x7D283D);
        g.fillRect(0, 30, sw, 2);
        g.fillRect(0, sh - wt + 1, sw, 2);

        if (!botDisp) {
            Actor sprite = uiActors[2];
            sprite.setAnim(0, false);

            int digitW = sprite.getWidth();
            int digitH = sprite.getHeight();

            drawNumber(derivedStats[0][0], 100000, sw - 4 - digitW * 6, wt - digitH >> 1, digitW, g, false);

            sprite.setAnim(1, false);

            // Health

            int hw = sprite.getWidth();
            int hh = (sprite.getHeight() << 2) / 5;
            int hx = 4, hy = wt - hh >> 1;

            sprite.draw(g, hx, hy);
            hx += hw + 2;
            hw = digitW * 8;

            g.setColor(0x820023);
            g.fillRect(hx, hy, hw, hh);

            g.setColor(0xFF0044);
            g.fillRect(hx, hy, hw * actors[0].health / (actorDefs[0][5] & 0xFFFF), hh);

            g.setColor(0x4A0000);

            final int bh = Math.max(3, Math.min(hh >> 2, 3));
            final int bs = hw >> 2;

            for (int i = 0; i < 4; i++)
                g.drawRect(hx + 1 + bs * i, hy + hh - bh, bs - 2, bh - 1);

            g.setColor(0x000000);

            g.drawRect(hx, hy, hw, hh - 1);
            g.fillRect(hx += bs, hy, 1, hh);
            g.fillRect(hx += bs, hy, 1, hh);
            g.fillRect(hx += bs, hy, 1, hh);

            sprite = uiActors[3];

            {
                int sgw = sprite.getAnimData()[4] - 1;
                sprite.setFrame(sgw * powerGauge / 15000);
                sprite.draw(g, 0, sh);

                if (cg > 0) {
                    int cx = sprite.getWidth() + 2, cy = sh - (sprite.getHeight() + digitH >> 1);
                    Actor digitActor = uiActors[2];

                    digitActor.setAnim(0, false);

                    digitActor.setFrame(11);
                    digitActor.draw(g, cx, cy);

                    digitActor.setFrame(cg + 1);
                    digitActor.draw(g, cx + digitW, cy);
                }
            }
        }
    }

    private static final void queueEffect(int e, int v) {

        for ( int i = 10; --i >= 0; ) {
            if (effectSlots[i][2] > 0)
                continue;

            effectSlots[i][2] = 1;

            effectSlots[i][0] = (short)e;
            effectSlots[i][1] = (short)v;

            activeEffects++;

            break;

        }

    }

    private static final void updateCamera(int dt) {
        // Natural camera movement
        int tx = 0, ty = 0;

        if (cameraTarget == cameraSource && !awaitingInput) {
            if (cameraSource == 0 && actors[0].state != 5
                && (pauseTimer == 0 || !awaitingInput) && levelEndTimer == 0 && recoverTimer == 0) {
                scrollSpeed = 400;

                // Look ahead in the player's facing direction
                switch (actors[0].vars[7]) {
                    case 0:
                        ty = -scrollSpeed;
                        tx = scrollSpeed;
                        break;

                    case 1:
                        tx = scrollSpeed;
                        break;

                    case 2:
                        tx = scrollSpeed;
                    case 3:
                        ty = scrollSpeed;
                        break;

                    case 4:
                        ty = scrollSpeed;
                    case 5:
                        tx = -scrollSpeed;
                        break;

                    case 6:
                        tx = -scrollSpeed;
                    default:
                        ty = -scrollSpeed;
                }

            }
        }

        else {
            if ((hitCount += dt) >= scrollSpeed) {
                hitCount = 0;
                cameraSource = cameraTarget;

                if (awaitingInput) {
                    final byte[] sb = travels[travelSlot];

                    dialogTextId = sb[travelStep * 3 + 2] & 0xFF;
                    barMode = sb[travelStep * 3 + 3];

                    setState(5);
                    travelStep++;

                    if (travelStep < (sb.length - 1) / 3) {
                        cameraTarget = indexOfSprite(sb[travelStep * 3 + 1]);
                    }

                    else {
                        awaitingInput = false;

                        cameraTarget = 0;
                        togglePause();
                    }

                    moveCameraTo(cameraTarget);
                }
            }
        }

        // Move the offsets faster while pauseTimer is set
        if (pauseTimer != 0)
            dt <<= 2;

        for (int i = 2; --i >= 0; ty = tx) {
            if (ty < lookAhead[i]) {
                lookAhead[i] = Math.max(ty, lookAhead[i] - dt);
            }

            else if (ty > lookAhead[i]) {
                lookAhead[i] = Math.min(ty, lookAhead[i] + dt);
            }
        }

        int dd = Math.max(1, scrollSpeed),
            sfx = actors[cameraSource].posX, sfy = actors[cameraSource].posY;

        cameraMapX = sfx + ( ((actors[cameraTarget].posX - sfx) >> 8) * hitCount / dd << 8 );
        cameraMapY = sfy + ( ((actors[cameraTarget].posY - sfy) >> 8) * hitCount / dd << 8 );
    }

    private static final void startMuzzleFlash() {
        Actor flash = actors[264];
        Actor player = actors[0];

        short[] ta = player.getAnimData();
        int pos = player.frameOffset;
        int n = ta[pos++];

        // Look for the first flash event of the current animation
        while (--n >= 0) {
            if (ta[pos] != 2) {
                pos += 5;
                continue;
            }

            if (flash.state == 0) {
                int cellIndex = player.cellIndex;
                int facing;

                if ((facing = player.vars[7]) == 6) {
                    if ((player.posX >> 16) > 0 && TileMap.hasBlockAt(cellIndex - 1, 0))
                        return;
                }

                else if (facing == 0 && (player.posY >> 16) > 0 && TileMap.hasBlockAt(cellIndex - TileMap.mapWidth, 0)) {
                    return;
                }

                flash.state = 1;
                flash.cellIndex = -1;

                placeMuzzleFlash();
                flash.setAnim(actorDefs[0][7], false);
            }

            break;
        }
    }


	private static final void updateMuzzleFlash()
	{
		Actor la;
		if ((la = actors[264]).state != 0)
		{
			if (la.waiting || actors[0].health <= 0)
			{
				la.state = 0;
				TileMap.removeCell(264);
			}
			else
			{
				placeMuzzleFlash();
			}
		}
	}

	private static final void placeMuzzleFlash()
	{
		Actor la = actors[264];
		Actor ha = actors[0];

		int x = ha.posX;
		int y = ha.posY;
		int px = TileMap.getIsoX(x, y);
		int py = TileMap.getIsoY(x, y);

		switch (ha.vars[7])
		{
			case 0: y--;
					break;
			case 1: x++;
					y--;
					break;
			case 2: x++;
					break;
			case 3: y++;
					x++;
					break;
			case 4: y++;
					break;
			case 5: x--;
					y++;
					break;
			case 6: x--;
					break;
			case 7: x--;
					y--;
					break;
		}

		short[] data = ha.getAnimData();
		int offset = ha.frameOffset;

		int spanCount = data[offset++];

		// each span record is 5 shorts; type 2 carries the attachment offset
		while (--spanCount >= 0)
		{
			if (data[offset] == 2)
			{
				px += data[offset + 1] - ha.getOffsetX();
				la.vars[1] = px;
				py += data[offset + 2] - ha.getOffsetY();
				la.vars[2] = py;
			}
			offset += 5;
		}

		la.posX = Math.min(Math.max(x, 0), (TileMap.mapWidth << 16) - 1);
		la.posY = Math.min(Math.max(y, 0), (TileMap.mapHeight << 16) - 1);
		TileMap.insertCell(264);
	}

	private static final void expireTracers()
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

	private static final void collectPickups(int cell)
	{
		int link = TileMap.getCellLink(cell);

		int current;
		while ((current = link) != -1)
		{
			switch (actors[current].type)
			{
				case 10:
					int maxHealth = actorDefs[0][5] & 0xFFFF;
					if (actors[0].health == maxHealth)
						break;

					actors[0].health = Math.min(actors[0].health + (maxHealth >> 2), maxHealth);
				case 13:
					if (actors[current].type == 13)
					{
						derivedStats[0][0] += 500;
						derivedStats[1][0] += 500;
						queueEffect(0, 500);
					}
					actors[current].state = 0;
					TileMap.removeCell(current);
					boardDirty = true;
			}

			link = actors[current].nextIndex;
		}
	}

	private static final void steerActor(Actor la)
	{
		Actor ha = actors[0];

		int targetX = ha.posX >> 16;
		int targetY = ha.posY >> 16;

		switch (la.type)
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
					if ((actorDefs[la.type][16] & 0x10) != 0)
					{
						targetX += 8 * (TileMap.randomNext() & 0x01) - 4;
						targetY += 8 * (TileMap.randomNext() & 0x01) - 4;
					}
					break;
				}
				targetX = (la.posX >> 16) + TileMap.randomNext() % 8 - 4;
				targetY = (la.posY >> 16) + TileMap.randomNext() % 8 - 4;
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

		int x = la.posX;
		x >>= 16;

		int y = la.posY;
		y >>= 16;

		int tx = x >> 2;
		int ty = y >> 2;

		hx = targetX - x;
		hy = targetY - y;

		// path entries are 4x4 block indices
		if ((targetIndex = la.pathBuf[la.vars[5]] & 0xFF) == ty * gridWidth + tx)
		{
			if (la.vars[5] == 0)
			{
				int dx = targetX >> 2;
				int dy = targetY >> 2;
				int dv = dy * gridWidth + dx;

				hasToMove = (targetIndex != dv);
			}
			else
			{
				targetIndex = la.pathBuf[--la.vars[5]] & 0xFF;
			}
		}

		if (hasToMove)
		{
			int dx;
			int dy;

			dy = targetIndex / gridWidth;
			dx = targetIndex - dy * gridWidth;

			hx = dx - tx;
			hy = dy - ty;
		}

		int direction = la.vars[7];

		if (stepDirection(la, hx, hy))
		{
			int dx = (TileMap.randomNext() & 0x01) * 8 - 4;
			int dy = (TileMap.randomNext() & 0x01) * 8 - 4;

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

	private static final int getMoveCost(int px, int py, int tdir)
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

		int x = la.posX;
		int y = la.posY;

		int cell = (y >> 16) * TileMap.mapWidth + (x >> 16);

		int moveStep = speed * timeStep;

		int maxStep = 65536;

		int aStep = Math.min(Math.abs(moveStep), maxStep);

		if (direction == 0)
		{
			int pix = x >> 16;
			int fx = x & 0x0000FFFF;

			if (moveStep < 0)
			{
				if (fx <= imin || aStep > fx)
				{
					if (pix < 1)
					{
						x = imin;
					}
					else
					{
						cell--;

						if (TileMap.isMarked(cell))
						{
							int collider;

							if (hit && (collider = TileMap.getCellLink(cell)) != -1 && actorDefs[actors[collider].type][6] == 1)
							{
								damageActor(collider, attackDefs[11], 0);
								x -= aStep;
							}
							else
								x = (x & 0xFFFF0000) | imin;
						}
						else
							x -= aStep;
					}
				}
				else
				{
					x -= aStep;
				}
			}
			else
			{
				if (fx >= imax || aStep > 65535 - fx)
				{
					if (pix >= TileMap.mapWidth - 1)
					{
						x = (x & 0xFFFF0000) | imax;
					}
					else
					{
						cell++;

						if (TileMap.isMarked(cell))
						{
							int collider;

							if (hit && (collider = TileMap.getCellLink(cell)) != -1 && actorDefs[actors[collider].type][6] == 1)
							{
								damageActor(collider, attackDefs[11], 0);
								x += aStep;
							}
							else
								x = (x & 0xFFFF0000) | imax;
						}
						else
							x += aStep;
					}
				}
				else
				{
					x += aStep;
				}
			}

			la.posX = x;

			if (epsilon != 0)
			{
				int piy = la.posY >> 16;
				int tile = (x >> 16) + piy * TileMap.mapWidth;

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
			int piy = y >> 16;
			int fy = y & 0x0000FFFF;

			if (moveStep < 0)
			{
				if (fy <= imin || aStep > fy)
				{
					if (piy < 1)
					{
						y = imin;
					}
					else
					{
						int next = cell - TileMap.mapWidth;

						if (TileMap.isMarked(next))
						{
							int collider;

							if (hit && (collider = TileMap.getCellLink(next)) != -1 && actorDefs[actors[collider].type][6] == 1)
							{
								damageActor(collider, attackDefs[11], 0);
								y -= aStep;
							}
							else
								y = (y & 0xFFFF0000) | imin;
						}
						else
							y -= aStep;
					}
				}
				else
				{
					y -= aStep;
				}
			}
			else
			{
				if (fy >= imax || aStep > 65535 - fy)
				{
					if (piy >= TileMap.mapHeight - 1)
					{
						y = (y & 0xFFFF0000) | imax;
					}
					else
					{
						int next = cell + TileMap.mapWidth;

						if (TileMap.isMarked(next))
						{
							int collider;

							if (hit && (collider = TileMap.getCellLink(next)) != -1 && actorDefs[actors[collider].type][6] == 1)
							{
								damageActor(collider, attackDefs[11], 0);
								y += aStep;
							}
							else
								y = (y & 0xFFFF0000) | imax;
						}
						else
							y += aStep;
					}
				}
				else
				{
					y += aStep;
				}
			}

			la.posY = y;

			if (epsilon != 0)
			{
				int pix = la.posX >> 16;
				int tile = pix + (y >> 16) * TileMap.mapWidth;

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
		for (int entry = actorCount; --entry >= 0; )
		{
			int slot = actorSlots[entry];
			Actor la;

			if ((la = actors[slot]).health <= 0)
			{
				if (la.waiting && slot != 0)
				{
					TileMap.removeCell(slot);
					removeActorSlot(slot);
					runScriptsForId(slot);

					if (la.type == 7)
						recoverTimer = 1;
					else if (la.type == 8)
					{
						for (int other = 256; --other >= 0; )
						{
							if (actors[other] != null && actors[other].type == 77)
								TileMap.removeCell(other);
						}

						moveCameraTo(0);
					}
				}
				continue; 
			}

			if (!isWithinRange(la.posX - cameraMapX, la.posY - cameraMapY, activeRange))
				continue;

			int speed = 0;

			la.remaining -= step;

			if (la.state == 2 || la.state == 4)
			{
				speed = actorDefs[la.type][4];
				if (slot != 0 && la.vars[4] == 0)
					speed >>= 1;
			}
			else if (la.state == 3)
			{
				speed = 100;
				if (la.remaining < 0)
					la.state = 1;
			}

			if (la.state == 1 && slot != 0)
			{
				if (la.remaining < 0 && (la.vars[3] == 0 || (actorDefs[la.type][16] & 0x02) != 0))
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

				int oldcell = la.cellIndex;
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
									collectPickups(newcell);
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

			if (la.remaining < 0)
				la.remaining = 1000;
		}
	}

	private static final boolean checkTriggers(boolean ignoreMission)
	{
		int x = actors[0].posX;
		int y = actors[0].posY;

		x >>= 16;
		y >>= 16;

		int currentTrigger = highlightedActor;
		highlightedActor = -1;

		int count = triggerCount;
		while (--count >= 0)
		{
			byte[] trigger = triggerZones[count];

			if (x >= trigger[ 0] && y >= trigger[ 1]
				&& x < trigger[ 0] + trigger[2] && y < trigger[ 1] + trigger[3])
			{
				byte node;
				if (trigger[6] == 0 || ignoreMission)
				{
					runScriptsForTrigger(trigger[4]);
					trigger[0] = 127;
				}

				if (trigger[6] == 1)
				{
					if ((node = trigger[5]) != (byte) 0xFF && actors[0].vars[3] == 0)
					{
						int type = 1;
						boolean permanent = true;
						highlightedActor = indexOfSprite(node);

						Actor la = actors[highlightedActor];

						if (ignoreMission)
						{
							type = 2;
							permanent = false;

							highlightedActor = -1;
						}

						if (la.animState != type)
							la.setAnim(type, permanent);
					}

					return true;
				}
			}
		}

		if (currentTrigger != highlightedActor)
			actors[currentTrigger].setAnim(0, true);

		return false;
	}

	private static final void runNextScript()
	{
		runScriptsForTrigger(scriptSequence[sequencePos++]);

		if (sequencePos == scriptSequence.length)
			scriptSequence = null;
	}

	private static final void spawnEffect(int x, int y, int anim)
	{
		for (int slot = 287; --slot >= 275; )
		{
			Actor la;
			if ((la = actors[slot]).state != 0)
				continue;

			la.state = 1;
			la.cellIndex = -1;

			la.posX = x;
			la.posY = y;

			la.setAnim(anim, false);
			TileMap.insertCell(slot);

			break;
		}
	}

	private static final void launchProjectile(int shooter, int targetX, int targetY, int attackType)
	{
		Actor source = actors[shooter];

		int slot = 275;

		while (--slot >= 267)
		{
			Actor la;
			if ((la = actors[slot]).state != 0)
				continue;

			int hx = targetX - source.posX;
			int hy = targetY - source.posY;
			int ht = approxDistance(hx, hy);

			short[] data = attackDefs[attackType];
			int ms = data[5];

			hx *= ms;
			hx /= ht;

			hy *= ms;
			hy /= ht; 

			la.vars[0] = hx;
			la.vars[1] = hy;

			if (attackType == 11 || attackType == 12)
			{
				ht += 65536;
				ht += ht;
			}

			ht /= ms;

			la.vars[3] = ht;
			la.remaining = ht;

			la.vars[2] = attackType;
			la.vars[4] = shooter;
			la.state = 2;
			la.cellIndex = -1;

			la.posX = source.posX;
			la.posY = source.posY;

			la.elevation = 0;
			if (attackType == 5)
				la.setAnim(0, true);
			else if (attackType == 6 || attackType == 14)
				la.setAnim(1, false);
			else if (attackType == 11)
				la.setAnim(2, false);
			else
				la.setAnim(3, true);

			TileMap.insertCell(slot);
			break;
		}
	}

	/*-[ Moves the projectiles in slots 267..274 and resolves their impacts ]-*/
	private static final void updateProjectiles(int step) {
		int index = 275;
		while (--index >= 267) {
			Actor actor;
			if ((actor = actors[index]).state == 0) {
				continue;
			}
			final int[] params = actor.vars;
			int lastCell = actor.cellIndex;
			final int type = params[2];
			final short[] area = attackDefs[type];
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
						left -= slideActor(actor, delta, left, axis, 0, bounces);
						int cell;
						if ((cell = (actor.posY >> 16) * TileMap.mapWidth + (actor.posX >> 16)) != lastCell) {
							lastCell = cell;
							int other;
							if ((other = TileMap.getCellLink(cell)) != -1) {
								if (type != 11 && type != 12) {
									if (actorDefs[actors[other].type][10] == 1) {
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
					shakeTimer = 200;
					spawnEffect(actor.posX, actor.posY, 1);
					if (type == 14) {
						bossFireTimer = 4000;
						bossShotCount++;
						final Actor owner = actors[params[4]];
						if ((bossShotCount & 1) == 0 && owner.health <= (actorDefs[owner.type][5] & 0xffff) >> 1) {
							bossFireTimer = 1000;
						}
					}
				}
				else if (type == 11) {
					bossFireTimer = 2000;
					bossShotCount++;
					final Actor owner = actors[params[4]];
					if ((bossShotCount & 1) == 0 && owner.health <= (actorDefs[owner.type][5] & 0xffff) >> 1) {
						bossFireTimer = 500;
					}
				}
				else if (type == 12) {
					bossFireTimer = 3000;
					bossShotCount++;
					final Actor owner = actors[params[4]];
					if ((bossShotCount & 1) == 0 && owner.health <= (actorDefs[owner.type][5] & 0xffff) >> 1) {
						bossFireTimer = 750;
					}
				}
				TileMap.removeCell(index);
			}
			else {
				if (params[2] == 5) {
					actor.elevation = projectileHeight(actor);
				}
				TileMap.insertCell(index);
			}
		}
	}

	
	/*-[ Height of a projectile along its arc ]------------------------------*/
	private static final int projectileHeight(final Actor actor) {
		final int duration = actor.vars[3];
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
				dialogActors[barMode].draw(graphics, x + screenWidth, y);
			}
			else {
				dialogActors[barMode].draw(graphics, width - screenWidth, y);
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
	public static final void drawGradientBox(final Graphics graphics, final int outerColor, final int innerColor, final int height) {
		final int screenHeight = GameScreen.getScreenHeight();
		int margin;
		int marginY = (margin = screenHeight * 3 / 320) >= 1 ? margin : 1;
		final int screenWidth = GameScreen.getScreenWidth();
		int marginX = (margin = (screenWidth << 1) / 240) >= 1 ? margin : 1;
		graphics.setColor(outerColor);
		Menu.fillBox(graphics, marginX, marginY, screenWidth - (marginX << 1), height - (marginY << 1));
		graphics.setColor(innerColor);
		Menu.fillBox(graphics, marginX + 1, marginY + 1, screenWidth - (marginX << 1) - 2, height - (marginY << 1) >> 1);
	}

	
	public final void drawScreen(final Graphics graphics) {
		final int screenWidth = GameScreen.getScreenWidth();
		final int screenHeight = GameScreen.getScreenHeight();
		final int scene = DCWasabi.currentScene;
		if (DCWasabi.currentScene != 1 && !levelFinished)
		{
			if (scene != 0 && scene != 5)
			{
				if (scene == 3) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(Actor.loadImage(327734, 0), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					if (scene == 2) {
						if (menuId == 0)
						{
							graphics.drawImage(logoImage, screenWidth >> 1, 26, Graphics.HCENTER | Graphics.VCENTER);
							drawWaves(graphics, 4, 0);
						}
						currentMenu.draw(graphics, 0, screenHeight - currentMenu.height + menuOffset);
					}
					else if (scene == 9) {
						TournamentClient.paint(graphics);
					}
					else if (scene == 4) {
						graphics.drawImage(Actor.loadImage(327724, 0), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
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
					int cameraX = TileMap.getIsoX(cameraMapX, cameraMapY) + lookAhead[0] * viewWidth * 20 / (100 * scrollSpeed);
					int cameraY = TileMap.getIsoY(cameraMapX, cameraMapY) + lookAhead[1] * viewHeight * 20 / (100 * scrollSpeed);
					// Screen shake
					if (shakeTimer > 0) {
						cameraX += TileMap.randomNext() % 26 - 13;
						cameraY += TileMap.randomNext() % 26 - 13;
					}
					TileMap.setCameraCenter(cameraX, cameraY);
					if (actors[0].state == 5 && currentLevel != 20) {
						final int drawWidth = TileMap.getViewWidth();
						final int drawHeight = TileMap.getViewHeight();
						final int playerX = TileMap.getIsoX(actors[0].posX, actors[0].posY) - TileMap.getViewX();
						final int phase1 = 16777215 - animTime >> 1;
						final int phase2 = 16777215 - animTime;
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
					TileMap.render(graphics);

					int targetX = 0;
					int targetY = 0;
					int rangeSq = 0;
					if (activeTarget != -1) {
						targetX = actors[activeTarget].posX >> 16;
						targetY = actors[activeTarget].posY >> 16;
						final int range = attackDefs[6][4] - 1;
						rangeSq = range * range;
					}
					final short[] drawList = TileMap.getDrawnActors();
					final int viewX = TileMap.getViewX();
					int viewY = TileMap.getViewY();
					viewY -= 33;
					final boolean showNumbers = gameMode != 0;
					int count = TileMap.getDrawnCount();
					while (--count >= 0) {
						final short id = drawList[count];
						final Actor actor = actors[id];
						final short[] def;
						if ((def = actorDefs[actor.type])[8] != 1) {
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
									if (powerGauge >= 5000) {
										final int dy = targetY - (posY >> 16);
										final int dx = targetX - (posX >> 16);
										if (dx * dx + dy * dy <= rangeSq) {
											actor.vars[0] = 1;
										}
									}
									if (id == activeTarget) {
										final int healthWidth = 1 + 52 * actor.health / (def[5] & 0xffff);
										graphics.setColor(65280);
										graphics.fillRect(x - 26, y + 10, healthWidth, 7);
									}
								}
								else {
									showDamage = true;
								}
							}
							if (id == activeTarget) {
								// Place the marker on the frame's anchor part, if it has one
								final short[] frameData = actor.getAnimData();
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
									uiActors[2].setAnim(0, false);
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
				if (arrowTarget != -1 && actors[0].vars[3] == 0)
				{
					paintArrow(graphics);
				}
				if (boardDirty || needsRedraw) {
					drawHud(graphics);
					boardDirty = false;
					needsRedraw = false;
				}
				if (pauseTimer != 0) {
					final int bandHeight = Math.abs(pauseTimer) * 52 / 400;
					graphics.setColor(16777215);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, bandHeight);
					graphics.fillRect(0, screenHeight - bandHeight, screenWidth, bandHeight);
					graphics.setColor(0);
					graphics.fillRect(0, screenHeight - bandHeight, screenWidth, 1);
					graphics.fillRect(0, bandHeight - 1, screenWidth, 1);
					boardDirty = true;
				}
				if (scene == 5) {
					drawBar(graphics);
				}
				if (levelEndTimer >= 3000) {
					final String[] textLines = helpTexts[resultType];
					if (nextLevel == 255 || gameMode == 8) {
						final int shown = Math.min(levelEndTimer - 3000, 300);
						graphics.setColor(13565976);
						graphics.setFont(Menu.textFont);
						final int textHeight = textLines.length * (graphics.getFont().getHeight() + 1) + 2;
						final int boxHeight = textHeight * shown / 300;
						int textY = screenHeight - boxHeight >> 1;
						graphics.fillRect(0, textY, screenWidth, boxHeight);
						if (shown == 300) {
							textY++;
							graphics.setColor(16777190);
							for (int line = 0; line < textLines.length; ++line) {
								graphics.drawString(textLines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
								textY += graphics.getFont().getHeight() + 1;
							}
						}
					}
					else {
						levelEndTimer = 6000;
					}
				}
			}
		}
		else {
			final int barWidth = 84 * screenWidth / 176;
			final int scaledHeight = 4 * screenHeight / 208;
			final int barHeight = scaledHeight >= 2 ? scaledHeight : 2;
			final int barSpacing = barHeight + 4;
			final int barX = screenWidth - barWidth >> 1;
			int barY = screenHeight - Math.max(GameScreen.getBarHeight(), 52) - barHeight;
			if ((currentState == 0 || currentState == 10
			     || currentState == 2 && nextMenuId == 19 && languageChoice == 0 && GameScreen.getLocaleTable().length > 1
			     || currentState == 2 && nextMenuId == 12 || currentState == 4) && !levelFinished)
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setFont(Menu.titleFont);
				final int lineHeight = 4 + graphics.getFont().getHeight();
				barY = screenHeight - barSpacing >> 1;
				if (labels != null) {
					barY = screenHeight - (labels.length * lineHeight + barSpacing) >> 1;
					final int centerX = screenWidth >> 1;
					graphics.setColor(0);
					for (int line = 0; line < labels.length; line++) {
						graphics.drawString(labels[line], centerX, barY, Graphics.HCENTER | Graphics.TOP);
						barY += lineHeight;
					}
				}
			}
			graphics.setColor(16777215);
			graphics.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
			graphics.setColor(0);
			graphics.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
			graphics.fillRect(barX, barY, Math.max(1, barWidth * gaugeValue / lastPhase), barHeight);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	
	/*-[ Draws the animated striped band with moving dashes ]----------------*/
	private static void drawWaves(final Graphics graphics, final int style, final int progress) {
		final int screenWidth = GameScreen.getScreenWidth();
		final int screenHeight = GameScreen.getScreenHeight();
		int clock = DCWasabi.animTime;
		int drift = clock >> 3;
		if (style == 4) {
			clock >>= 2;
			drift >>= 2;
		}
		final int third = screenHeight / 3;
		final int twoThirds = (screenHeight << 1) / 3;
		int topLimit = 0;
		int bandHeight = 0;
		int gap = 0;
		if (style == 0) {
			bandHeight = third * progress >> 16;
		}
		if (style == 1) {
			bandHeight = third;
		}
		if (style == 2) {
			bandHeight = third + ((screenHeight - third) * progress >> 16);
		}
		if (style == 3) {
			gap = twoThirds * progress >> 16;
			bandHeight = screenHeight;
		}
		if (style == 4) {
			bandHeight = (screenHeight << 1) / 3;
			topLimit = 52;
			if (!titleHasRoom) {
				bandHeight = screenHeight;
			}
		}
		if (bandHeight < 1) {
			return;
		}
		final int shift = 7680 / bandHeight;
		final int centerY = screenHeight >> 1;
		int upperShift = 3840;
		int lowerShift = 3840;
		final int halfBand = bandHeight >> 1;
		for (int i = 0; i <= halfBand; i += 2) {
			final int lowerY = centerY + gap + i;
			int upperY;
			if ((upperY = centerY - gap - i) > 0) {
				final int upperBase = upperShift >> 8;
				final int lowerBase = lowerShift >> 8;
				final int wobble = (lookupSine(upperY << 1) << 4 >> 14) + 16;
				final int upperIndex = (upperBase + (clock >> 4) + wobble) % 30;
				final int lowerIndex = (lowerBase + (clock >> 4) + wobble) % 30;
				graphics.setColor(gradientColors[upperIndex]);
				if (style == 4) {
					if (titleHasRoom || upperY > topLimit)
						graphics.fillRect(0, upperY, screenWidth, 2);
				}
				else {
					graphics.fillRect(0, upperY, screenWidth, 2);
				}
				graphics.setColor(gradientColors[lowerIndex]);
				graphics.fillRect(0, lowerY, screenWidth, 2);
			}
			upperShift -= shift;
			lowerShift += shift;
		}
		graphics.setColor(16711680);
		graphics.fillRect(0, (screenHeight >> 1) + halfBand, screenWidth, 1);
		graphics.fillRect(0, (screenHeight >> 1) - halfBand, screenWidth, 1);
		int pos = 0;
		for (int i = 0; i < 40; ++i) {
			final int dashY = dashes[pos++];
			final int dashSeed = dashes[pos++];
			final int dashSpeed = dashes[pos++];
			final int dashWidth = dashes[pos++];
			final int dashHeight = dashes[pos++];
			int dashX;
			if ((dashX = (dashSeed - (dashSpeed * drift >> 8)) % screenWidth) < 0) {
				dashX = -dashX;
			}
			final int distance;
			if ((distance = Math.abs((screenHeight >> 1) - dashY)) < halfBand && distance >= gap) {
				graphics.setColor(16777215);
				graphics.fillRect(dashX, dashY, dashWidth - 4, dashHeight);
				graphics.setColor(16776960);
				graphics.fillRect(dashX + dashWidth - 4, dashY, dashWidth - 4, dashHeight);
			}
		}
	}	

    // Draws an arrow at the screen edge pointing towards the target actor when it is far away.
    private static final void paintArrow(Graphics graphics) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        Actor player = actors[0];
        Actor target = actors[arrowTarget];
        if (!isWithinRange(player.posX - target.posX, player.posY - target.posY, 131072)) {
            int arrowX = 0;
            int arrowY = 33;
            int direction = 3;
            if (Math.abs(player.posX - target.posX) >= Math.abs(player.posY - target.posY)) {
                if (target.posX > player.posX) {
                    direction = 1;
                }
            } else {
                direction = 0;
                if (target.posY > player.posY) {
                    direction = 2;
                }
            }
            if (direction == 0 || direction == 1) {
                arrowX = width;
            }
            if (direction == 2 || direction == 1) {
                arrowY = height - 33;
            }
            if (direction != arrow.animState) {
                arrow.setAnim(direction, true);
            }
            arrow.draw(graphics, arrowX, arrowY);
        }
    }

    private final void continueGame() {
        gameInProgress = false;
        if (levelLoaded) {
            TileMap.createBuffer();
            currentScene = currentState = pausedScene;
            startLevel();
            return;
        }
        setState(0);
    }

    private static final void startNewGame() {
        gameInProgress = false;
        if (unlockedLevels <= 0) {
            nextMenuId = 15;
            gameMode = 0;
            return;
        }
        nextMenuId = 20;
    }

    private final void updateMenu(int elapsed) {
        int[] result;
        if ((result = currentMenu.update(elapsed)) != null) {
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
                        currentLevel = stageFirstLevels[gameMode];
                        nextMenuId = 13;
                        if (gameMode == 8) {
                            nextMenuId = 16;
                        } else if (gameMode == 9) {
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
                        nextMenuId = gameMode == 0 ? 0 : gameMode == 8 ? 10 : 20;
                    }
                } else if (menuId != 11) {
                    if (menuId == 12) {
                        GameScreen.setState(3);
                        GameScreen.setSoundEnabled(3);
                        if (choice == 7) {
                            GameScreen.setState(0);
                            GameScreen.setSoundEnabled(0);
                        }
                        setState(4);
                    } else if (choice == 5) {
                        goBack = true;
                    }
                } else if (choice != 7) {
                    int index = 8;
                    while (--index >= 0) {
                        derivedStats[index][0] = derivedStats[index][1];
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
                        lastRound = TournamentClient.getRound();
                        TournamentClient.setMode(0);
                        setState(9);
                    } else {
                        nextMenuId = 1;
                        if (choice == 8) {
                            nextMenuId = 3;
                        } else if (choice == 4) {
                            nextMenuId = 4;
                        }
                    }
                } else if (menuId == 19 && GameScreen.getLocaleTable().length > 1) {
                    GameScreen.setLocale(choice);
                    registerCommands();
                    if (languageChoice == 0) {
                        nextMenuId = 12;
                    } else {
                        if (dialogPanel != null) {
                            openDialog();
                        }
                        labels = null;
                        menuBuilt = false;
                        goBack = true;
                    }
                    languageChoice = choice + 1;
                } else if (menuId == 16) {
                    // the high bit of the choice marks an entry that needs confirmation
                    currentLevel = stageFirstLevels[gameMode] + (choice & 0x7fffffff);
                    if (choice == -256) {
                        loadState();
                        setState(0);
                    } else {
                        nextMenuId = 13;
                        if ((choice & 0x80000000) != 0) {
                            nextMenuId = 25;
                        }
                    }
                } else if (menuId == 22) {
                    currentLevel = stageFirstLevels[gameMode] + choice;
                    nextMenuId = 13;
                } else if (menuId == 13) {
                    actorDefs[0][7] = (short) choice;
                    if (menuHistory[historyPos] != 5) {
                        setState(0);
                    } else {
                        nextMenuId = 5;
                    }
                } else if (menuId == 4) {
                    boolean soundTurnedOn = false;
                    if (choice == 0) {
                        GameScreen.setState(0);
                        GameScreen.setSoundEnabled(0);
                        if (currentMenu.getValue(0) == 1) {
                            GameScreen.setState(3);
                            GameScreen.setSoundEnabled(3);
                            if (menuHistory[historyPos] != 5) {
                                soundTurnedOn = true;
                            }
                        }
                        currentMenu.setState(1, GameScreen.getState());
                    } else if (choice == 3) {
                        hintsEnabled = currentMenu.getValue(currentMenu.selectedIndex) == 1;
                    } else if (choice == 2) {
                        menuBuilt = false;
                        nextMenuId = 17;
                    } else if (choice == 4 && GameScreen.getLocaleTable().length > 1) {
                        menuBuilt = false;
                        nextMenuId = 19;
                    }
                    if (soundTurnedOn) {
                        currentSound = -1;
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
                    gameMode = choice;
                    nextMenuId = 15;
                } else if (menuId == 20) {
                    if (choice == 0) {
                        nextMenuId = 14;
                    } else {
                        gameMode = 8;
                        if (choice == 2) {
                            gameMode = 0;
                        } else if (choice == 3) {
                            gameMode = 9;
                        }
                        if (GameScreen.getString(3) != null && choice == 1) {
                            lastRound = TournamentClient.getRound();
                            TournamentClient.setMode(1);
                            setState(9);
                        } else {
                            nextMenuId = 15;
                        }
                    }
                }
            }
            focusIndex = -1;
            if (goBack) {
                nextMenuId = menuHistory[historyPos];
                focusIndex = selectionHistory[historyPos];
                historyPos = historyPos - 1 & 0xf;
            } else if (nextMenuId != menuId || currentState != 2) {
                historyPos = historyPos + 1 & 0xf;
                menuHistory[historyPos] = (byte) menuId;
                selectionHistory[historyPos] = (byte) currentMenu.selectedIndex;
            }
            if (nextMenuId != menuId) {
                setState(2);
            }
        }
    }

    private static final void changeMusic(int music, int loops) {
        if (music != currentSound) {
            currentSound = music;
            GameScreen.playClip(currentSound, loops);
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
        if (currentScene == 9) {
            int result;
            int targetMenu;
            if ((result = tournament.update(elapsed)) == TournamentClient.resultPrimary) {
                targetMenu = 0;
            } else {
                if (result != TournamentClient.resultSecondary) {
                    return;
                }
                targetMenu = 15;
            }
            nextMenuId = targetMenu;
            setState(2);
            return;
        }
        if (keyPending) {
            applyKey();
        }
        if (currentScene != 1 && !levelFinished) {
            frameTime += elapsed;
            if (frameTime >= 30) {
                int step = Math.min(frameTime, 125);
                frameTime = 0;
                animTime += step;
                if (currentScene == 0) {
                    if (scriptSequence != null) {
                        runNextScript();
                    } else {
                        // show the stage intro, then an optional hint, then start playing
                        intro: {
                            if (introStep == 0) {
                                introStep = 1;
                                dialogTextId = TileMap.spawnX;
                                if (dialogTextId != -1) {
                                    barMode = 0;
                                    setState(5);
                                    break intro;
                                }
                            }
                            if (introStep == 1) {
                                introStep = 2;
                                if (hintsEnabled && gameMode != 0) {
                                    barMode = 4;
                                    dialogTextId = hintDialogs[hintIndex++];
                                    hintIndex %= hintDialogs.length;
                                    setState(5);
                                    break intro;
                                }
                            }
                            if (introStep++ == 2) {
                                checkTriggers(false);
                            }
                        }
                        shakeTimer -= step;
                        arrow.update(step);
                        if (delayTicks <= 0) {
                            updateMovers(step);
                        } else {
                            delayTicks -= step;
                        }
                        updateActors(step);
                        TileMap.updateFocus();
                    }
                    if (levelEndTimer != 0) {
                        updateEffects(step);
                        if (levelEndTimer == 1) {
                            levelFinished = true;
                            gaugeValue = 0;
                            resultType = 1;
                            if (actors[0].health > 0) {
                                int range;
                                if ((range = derivedStats[5][0] - derivedStats[5][1]) != 0) {
                                    int gained = derivedStats[0][0] - derivedStats[0][1];
                                    bonusScore *= Math.max(1, Math.min(5 * gained / range, 5));
                                }
                                bonusScore += 100000;
                                currentLevel++;
                                if (nextLevel != 255) {
                                    currentLevel = nextLevel;
                                }
                                resultType = 0;
                                if (nextLevel != 255 && gameMode == 8) {
                                    resultType = 2;
                                    int reachedFive;
                                    if ((reachedFive = (currentLevel - stageFirstLevels[8]) / 5 * 5) > bestStars[8]) {
                                        resultType = 3;
                                    }
                                    int reachedTen;
                                    if ((reachedTen = (currentLevel - stageFirstLevels[8]) / 10 * 10) >= 20 && reachedTen > bestStars[8]) {
                                        resultType = 4;
                                    }
                                }
                            }
                        }
                        levelEndTimer += step;
                        if (levelEndTimer >= 2000) {
                            if (TileMap.spawnY != -1) {
                                dialogTextId = TileMap.spawnY;
                                barMode = 0;
                                TileMap.spawnY = -1;
                                setState(5);
                            } else if (levelEndTimer >= 3000) {
                                if (actors[0].health > 0) {
                                    if (gameMode == 8 && nextLevel != 255) {
                                        GameScreen.clearSoftKeys();
                                        GameScreen.showCommand(16, 0);
                                        GameScreen.showCommand(15, 0);
                                    } else if (levelEndTimer >= 6000) {
                                        finishLevel();
                                    }
                                } else if (levelEndTimer >= 6000) {
                                    nextMenuId = gameMode == 8 ? 10 : 11;
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (currentScene == 5) {
                    updateEffects(step);
                    dialogPanel.update(step);
                    if (barMode != 5) {
                        dialogActors[barMode].update(step);
                    }
                    barValue = Math.min(barValue + step, 400);
                } else if (currentScene == 2) {
                    updateMenu(step);
                } else if (currentScene == 4) {
                    cooldown += step;
                    if (cooldown >= 2000) {
                        cooldown = 0;
                        currentScene = 3;
                        changeMusic(65543, 1);
                    }
                } else if (currentScene == 3) {
                    cooldown += step;
                    if (cooldown >= 5000) {
                        saveRequired = true;
                        nextMenuId = 0;
                        setState(2);
                    }
                }
                if (pauseTimer > 0) {
                    pauseTimer = Math.min(pauseTimer + step, 400);
                } else if (pauseTimer < 0) {
                    pauseTimer = Math.min(pauseTimer + step, 0);
                }
            }
        } else {
            updateLoading();
        }
        if (keyReleased && keyReady) {
            endKeyRepeat();
        }
    }

    private static final void releaseResources() {
        actors = null;
        releaseMenuResources();
        animFrames = null;
        uiActors = null;
        dialogActors = null;
        hudImages = null;
        arrow = null;
        tileImages = null;
        rightImages = null;
        leftImages = null;
        Actor.clearCache();
        flags = null;
        actorSlots = null;
        travels = null;
        triggerZones = null;
        scripts = null;
        scriptSequence = null;
        pathDepth = null;
        pathParent = null;
        pathCells = null;
        pathEntry = null;
        TileMap.releaseArrays();
    }

    private static final void releaseMenuResources() {
        menuImageCache = null;
        logoImage = null;
        currentMenu = null;
    }

    // Builds the gradient colour table and the randomized particle table (5 ints per particle).
    private static final void createBackground() {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        gradientColors = new int[30];
        for (int i = 0; i < 30; i++) {
            int level = Math.abs(15 - i) * 255 / 15;
            int baseRed = 255 + (-17 * level >> 8);
            int baseGreen = 221 + (-136 * level >> 8);
            int blue = 0 + (0 * level >> 8);
            int redNoise = TileMap.randomNext() % 40 - 20;
            int greenNoise = TileMap.randomNext() % 20 - 10;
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
        dashes = new int[200];
        int pos = 0;
        int scaleX = (width << 16) / 176;
        int scaleY = (height << 16) / 208;
        for (int n = 0; n < 40; n++) {
            dashes[pos++] = TileMap.randomNext() % height;
            dashes[pos++] = TileMap.randomNext();
            dashes[pos++] = 255 + TileMap.randomNext() % 767;
            dashes[pos++] = (5 + TileMap.randomNext() % 7) * scaleX + 32768 >> 16;
            dashes[pos++] = (2 + TileMap.randomNext() % 2) * scaleY + 32768 >> 16;
        }
    }

    private static final Image[] loadMenuIcons(int menuIndex) {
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
                if (GameScreen.getLocaleTable().length > 1) {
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

    private static final void loadWeaponIcons() {
        weaponIcons = new Image[4];
        weaponIcons[0] = Actor.loadImage(327750, 0);
        weaponIcons[1] = Actor.loadImage(327752, 0);
        weaponIcons[2] = Actor.loadImage(327754, 0);
        weaponIcons[3] = Actor.loadImage(327756, 0);
    }

    private static final void saveResult(boolean completed) {
        boolean online = GameScreen.getString(3) != null;
        int score = derivedStats[0][0];
        int submittedScore = 0;
        int rank = currentLevel - stageFirstLevels[8];
        if (gameMode != 8) {
            rank = Math.min(5 * score / derivedStats[5][0], 5);
        }
        if (completed) {
            if (gameMode == 8) {
                if (online) {
                    submittedScore = score;
                    bestOnlineScore = Math.max(bestOnlineScore, score);
                }
            } else if (gameMode >= unlockedLevels && gameMode < 8) {
                unlockedLevels++;
            }
            bestStars[gameMode] = (byte) Math.max(rank, bestStars[gameMode]);
            bestScores[gameMode] = Math.max(score, bestScores[gameMode]);
            saveProgress();
        }
        if (gameMode == 8) {
            GameScreen.writeRecord("t", null);
        }
        if (online && cheatState < 65535) {
            TournamentClient.addResult(new int[]{submittedScore, bonusScore / 1000});
            bonusScore = 0;
        }
    }

    public static final void resetGame() {
        GameScreen.writeRecord("t", null);
        bestOnlineScore = 0;
        saveProgress();
    }

	private static final void buildMenu() {
		Image[] noImages = null;
		int row = 0;
		int resumeFlag = 0;

		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();

		currentMenu = new Menu();

		menuId = nextMenuId;
		Menu menu = currentMenu;

		Actor lockedActor = new Actor(Actor.loadFrames(0x40000000, new int[] { 0x5003B, 0x5003B, 0x50038 }, 0), false);

		if (menuId == 0) {
			createBackground();

			menu.init(0, 9, 0);
			logoImage = Actor.loadImage(0x5002E, 0);

			if (gameInProgress) {
				menu.addItem(row++, 0, GameScreen.getText(59), loadMenuIcons(1), 0);
			}
			menu.addItem(row++, 0, GameScreen.getText(58), loadMenuIcons(6), 1);
			if (GameScreen.getString(3) != null) {
				menu.addItem(row++, 0, GameScreen.getText(249), loadMenuIcons(5), 3);
			}
			menu.addItem(row++, 0, GameScreen.getText(56), loadMenuIcons(8), 4);
			menu.addItem(row++, 0, GameScreen.getText(57), loadMenuIcons(3), 7);
			menu.addItem(row, 0, GameScreen.getText(61), loadMenuIcons(0), 8);
			menu.setCommands(6, 1);
			menu.setCommands(0, 0);

		} else if (menuId == 1) {
			menu.init(0, 3, 0);
			menu.setTitle(GameScreen.getText(57), 1);

			menu.addItem(0, 0, GameScreen.getText(60), noImages, 0);
			menu.addItem(1, 0, GameScreen.getText(220), noImages, 1);
			menu.addItem(2, 0, GameScreen.getText(211), noImages, 2);

			menu.setCommands(5, 1);
			menu.setCommands(0, 0);

		} else if (menuId == 5) {
			menuBuilt = false;

			menu.init(0, 4, 1);
			menu.setTitle(GameScreen.getText(68), 1);
			menu.addItem(0, 0, GameScreen.getText(69), noImages, 0);
			menu.addItem(1, 0, GameScreen.getText(81), noImages, 3);
			menu.addItem(2, 0, GameScreen.getText(70), noImages, 1);
			menu.addItem(3, 0, GameScreen.getText(56), noImages, 2);

			menu.setCommands(0, 0);
			menu.setCommands(13, 1);

		} else if (menuId == 8) {
			menu.init(1, 1, 0);

			menu.setTitle(GameScreen.getText(220), 1);
			menu.addItem(0, 1, GameScreen.getText(105), noImages, 0);
			menu.setCommands(5, 1);

		} else if (menuId == 3) {
			menu.init(1, 4, 0);

			menu.setTitle(GameScreen.getText(61), 1);
			menu.addItem(0, 1, GameScreen.getText(63), noImages, 0);
			menu.addItem(1, 1, " ", noImages, 0);
			String star = null;
			menu.addItem(2, 1, star, new Image[] { Actor.loadImage(0x50034, 0) }, 0);
			menu.addItem(3, 1, GameScreen.getText(64), noImages, 0);

			menu.setCommands(5, 1);

		} else if (menuId == 7) {
			menu.init(1, 1, 0);

			menu.setTitle(GameScreen.getText(211), 1);
			menu.addItem(0, 1, GameScreen.getText(212), noImages, 0);
			menu.setCommands(5, 1);

		} else if (menuId == 4) {
			menu.init(0, 5, 0);

			menu.setTitle(GameScreen.getText(56), 1);
			Image[] img = loadMenuIcons(9);
			Image[] imgArr = new Image[] { Actor.loadImage(0x50084, 0), Actor.loadImage(0x50086, 0) };
			menu.addChoice(0, GameScreen.getText(62), img, null, imgArr, 0);
			menu.setState(0, GameScreen.getState() != 0 ? 1 : 0);
			menu.addItem(2, 0, GameScreen.getText(206), loadMenuIcons(7), 2);
			menu.addChoice(3, GameScreen.getText(99), loadMenuIcons(12), new String[] { GameScreen.getText(67), GameScreen.getText(66) }, null, 3);
			menu.setState(3, hintsEnabled ? 1 : 0);
			if (GameScreen.getLocaleTable().length > 1) {
				menu.addItem(4, 0, GameScreen.getText(92), loadMenuIcons(4), 4);
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (menuId == 19 && GameScreen.getLocaleTable().length > 1) {
			String[][] scoreEntries = GameScreen.getLocaleTable();

			menu.init(0, scoreEntries.length, 1);
			if (languageChoice != 0) {
				menu.setTitle(GameScreen.getText(92), 1);
			}
			for (int i = scoreEntries.length; --i >= 0; ) {
				menu.addItem(i, 0, scoreEntries[i][0], noImages, i);
			}
			if (languageChoice != 0) {
				menu.markSelected(languageChoice - 1);
				menu.setCommands(5, 1);
			}
			menu.setCommands(0, 0);

		} else if (menuId == 6) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(68), 1);
			menu.addItem(0, 1, GameScreen.getText(71), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (menuId == 2) {
			menu.init(1, 1, 0);
			menu.setTitle(GameScreen.getText(60), 1);
			menu.addItem(0, 1, GameScreen.getText(65), noImages, 0);
			menu.setCommands(5, 1);

		} else if (menuId == 10) {
			int previousRating = derivedStats[7][0];
			byte rated = bestStars[gameMode];
			int totalGames = derivedStats[0][0];

			menu.init(1, 7, 1);
			menu.setTitle(GameScreen.getText(89), 1);
			int rating = computeRating();

			String[] strArr;

			if (previousRating < 0xa && rating >= 0xa) {
				menu.addItem(row++, 1, GameScreen.getText(86), noImages, -1);
			} else if (previousRating < 0x28 && rating >= 0x28) {
				menu.addItem(row++, 1, GameScreen.getText(87), noImages, -1);
			} else if (previousRating < 0x41 && rating >= 0x41) {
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

		} else if (menuId == 11) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(75), 1);
			menu.addItem(0, 1, GameScreen.getText(74), noImages, -1);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (menuId == 13) {
			menu.init(0, 4, 0);
			menu.setTitle(GameScreen.getText(81), 1);

			loadWeaponIcons();
			Image[] img = { weaponIcons[0], weaponIcons[0], weaponIcons[0] };

			menu.addItem(0, 0, GameScreen.getText(77), img, 0);

			Image[] level1Images = { weaponIcons[0x1], weaponIcons[0x1], weaponIcons[0x1] };

			int rating = computeRating();
			if (rating >= 0xa) {
				menu.addItem(1, 0, GameScreen.getText(78), level1Images, 1);
				menu.markSelected(1);
			} else {
				menu.addActorItem(1, 0, GameScreen.getText(78), lockedActor, -1);
				menu.setLocked(1, 1);
			}
			Image[] level2Images = { weaponIcons[2], weaponIcons[2], weaponIcons[2] };

			if (rating >= 0x28) {
				menu.addItem(2, 0, GameScreen.getText(79), level2Images, 2);
				menu.markSelected(2);
			} else {
				menu.addActorItem(2, 0, GameScreen.getText(79), lockedActor, -1);
				menu.setLocked(2, 1);
			}

			Image[] level3Images = { weaponIcons[3], weaponIcons[3], weaponIcons[3] };

			if (rating >= 0x41) {
				menu.addItem(3, 0, GameScreen.getText(80), level3Images, 3);
				menu.markSelected(3);
			} else {
				menu.addActorItem(3, 0, GameScreen.getText(80), lockedActor, -1);
				menu.setLocked(3, 1);
			}
			if (menuHistory[historyPos] == 5) {
				menu.markSelected(actorDefs[0][7]);
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (menuId == 14) {
			menu.init(0, 8, 1);

			menu.setTitle(GameScreen.getText(210), 1);
			for (int i = 1; i < 8; i++) {
				if (i > unlockedLevels) {
					menu.addActorItem(i, 0, GameScreen.getText(stageTextIds[i << 1]), lockedActor, -1);
					menu.setLocked(i, 1);
				} else {
					menu.addItem(i, 0, GameScreen.getText(stageTextIds[i << 1]), null, i);
					menu.markSelected(i);
				}
			}
			menu.setCommands(0, 0);
			menu.setCommands(5, 1);

		} else if (menuId == 12) {
			menu.init(1, 2, 3);

			menu.addItem(0, 1, null, new Image[] { Actor.loadImage(0x5002A, 0) }, 0);
			menu.addItem(1, 1, GameScreen.getText(76), noImages, 1);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (menuId == 15) {
			initStats();

			if (gameMode == 8 && GameScreen.getString(3) != null && lastRound != TournamentClient.getRound()) {
				lastRound = TournamentClient.getRound();
				resetGame();
			}
			menu.init(1, 4, 1);

			menu.setTitle(GameScreen.getText(stageTextIds[gameMode << 1]), 1);
			menu.addItem(0, 1, GameScreen.getText(stageTextIds[(gameMode << 1) | 1]), noImages, 1);
			if (gameMode == 8 || (gameMode != 0 && gameMode < unlockedLevels)) {
				String s = GameScreen.formatString(GameScreen.getText(84), new String[] { "" + bestScores[gameMode] });
				menu.addItem(1, 1, s, noImages, -1);
				if (gameMode == 8) {
					s = GameScreen.formatString(GameScreen.getText(85), new String[] { "" + bestStars[8] });
					menu.addItem(2, 1, s, noImages, -1);

					if (TournamentClient.isTimerSet()) {
						s = GameScreen.formatString(GameScreen.getText(100), new String[] { "" + bestOnlineScore });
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

		} else if (menuId == 16) {
			menu.init(0, 23, 1);

			menu.setTitle(GameScreen.getText(82), 1);
			row = 0;
			if (hasSavedState()) {
				row++;
				menu.addItem(0, 0, GameScreen.getText(59), null, 0xffffff00);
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

		} else if (menuId == 22) {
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

		} else if (menuId == 17) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(206), 1);
			menu.addItem(0, 1, GameScreen.getText(207), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (menuId == 23) {
			menu.init(1, 1, 3);
			menu.setTitle(GameScreen.getText(94), 1);
			menu.addItem(0, 1, GameScreen.getText(95), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (menuId == 21) {
			menu.init(1, 1, 3);

			menu.setTitle(GameScreen.getText(54), 1);
			menu.addItem(0, 1, GameScreen.getText(53), noImages, 0);
			menu.setCommands(2, 0);
			menu.setCommands(7, 1);

		} else if (menuId == 18) {
			bestStars = new byte[10];
			bestScores = new int[10];
			unlockedLevels = 0;

			saveProgress();

			GameScreen.writeRecord("t", null);

			menu.init(1, 1, 0);
			menu.setTitle(GameScreen.getText(206), 1);
			menu.addItem(0, 1, GameScreen.getText(208), noImages, 0);
			menu.setCommands(1, 0);

		} else if (menuId == 24) {
			saveState();
			menu.init(1, 1, 3);

			menu.setTitle(GameScreen.getText(101), 1);
			menu.addItem(0, 1, GameScreen.getText(102), noImages, 0);
			menu.setCommands(1, 0);

		} else if (menuId == 25) {
			menu.init(1, 1, 3);

			menu.setTitle(GameScreen.getText(103), 1);
			menu.addItem(0, 1, GameScreen.getText(104), noImages, 0);
			menu.setCommands(1, 0);
			menu.setCommands(11, 1);

		} else if (menuId == 26) {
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
		if (menuId == 0) {
			int height = screenHeight - 52;
			int lines = (screenHeight - 52 * 2) / menu.itemHeight;
			if (lines < 4) {
				height = 52 + (menu.itemHeight * 4);
				titleHasRoom = false;
			} else {
				height -= 52;
				height++;
				menuOffset = -52;
			}
			menu.layout(screenWidth, height);
		}
		menu.refresh();
		if (focusIndex != -1) {
			menu.markSelected(focusIndex);
		}
		focusIndex = -1;
		if (menuBuilt) {
			changeMusic(65544, 255);
		} else {
			currentSound = -1;
			menuBuilt = true;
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
		if (cheatState >= 65535) {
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

  // Runs one loading phase; returns true when the caller may go straight on to the next phase
  private final boolean loadStep() {
    lastPhase = 332;
    if (gaugeValue == 0) {
      currentSound = -1;
      GameScreen.releaseCurrentClip();
      levelLoaded = false;
      releaseResources();
    } else if (gaugeValue == 1) {
      int index = 8;
      while (--index >= 0)
        derivedStats[index][1] = derivedStats[index][0];
      try {
        TileMap.loadLookupTable();
        loadLevel(GameScreen.openStream(65538), currentLevel);
      } catch (IOException e) {
      }
    } else if (gaugeValue == 2) {
      loadTables();
      initSprites();
      if (dialogActors == null) {
        int[] ids;
        dialogActors = new Actor[(ids = new int[] {262192, 262196, 262202, 262207, 262212}).length];
        int length = ids.length;
        while (--length >= 0)
          dialogActors[length] = new Actor(Actor.loadFrames(0, ids[length], 0), true);
      }
      uiActors = new Actor[4];
      uiActors[0] = new Actor(Actor.loadFrames(0, new int[] {262214, 262219}, 0), false);
      uiActors[1] = new Actor(Actor.loadFrames(0, 262220, 0), true);
      uiActors[2] = new Actor(Actor.loadFrames(0, new int[] {262223, 262236}, 0), false);
      uiActors[3] = new Actor(Actor.loadFrames(0, 262238, 0), false);
      short[][] defs;
      (defs = new short[4][])[0] = Actor.loadFrames(0, 262244, 0);
      defs[1] = Actor.loadFrames(0, 262247, 0);
      defs[2] = Actor.loadFrames(0, 262247, 2);
      defs[3] = Actor.loadFrames(0, 262244, 2);
      arrow = new Actor(defs, true);
      hudImages = new Image[2];
      hudImages[0] = Actor.loadImage(262249, 0);
      hudImages[1] = Actor.loadImage(262251, 0);
    } else {
      if (gaugeValue != 3) {
        int index;
        if ((index = gaugeValue - 4) < 39) {
          if (TileMap.typeEnabled[index]) {
            tileImages[index] = Actor.loadImage(tileImageIds[index], 0);
            return false;
          }
        } else {
          index -= 39;
          if (index < 32) {
            tileImageIds = null;
            if (TileMap.shapeEnabled[index]) {
              rightImages[index] = Actor.loadImage(sideImageIds[index], 0);
              leftImages[index] = Actor.loadImage(sideImageIds[index + 32], 0);
              return false;
            }
          } else {
            index -= 32;
            if (index >= 256) {
              if (gaugeValue == lastPhase) {
                TileMap.releaseLevelData();
                frameIdTable = null;
                Actor.clearFrameCache();
                Actor.clearImageCache();
                GameScreen.clearCaches();
                byte[] bs = new byte[actorCount];
                System.arraycopy(actorSlots, 0, bs, 0, actorCount);
                actorSlots = bs;
                allocatePathGrid();
                effectSlots = new short[10][3];
                activeEffects = 0;
                TileMap.prepareLevel();
                lookAhead = new int[2];
                hitCount = 0;
                cameraSource = 0;
                cameraTarget = 0;
                pauseTimer = -400;
                awaitingInput = false;
                moveCameraTo(0);
                TileMap.updateFocus();
                activeTarget = -1;
                highlightedActor = -1;
                flashTimer = 0;
                shakeTimer = 0;
                delayTicks = 0;
                flags = new boolean[actCnt];
                cooldown = 0;
                powerGauge = 0;
                levelEndTimer = 0;
                bossFireTimer = 2000;
                recoverTimer = 0;
                fireRequested = false;
                TileMap.createBuffer();
                startLevel();
                gameInProgress = false;
                introStep = 0;
                saveProgress();
                levelLoaded = true;
              }
              return false;
            }
            sideImageIds = null;
            byte[] bs;
            if ((bs = TileMap.extraRecords[index]) != null) {
              createSprite(bs[1], bs[2], bs[0], bs.length == 4 ? bs[3] : 255);
              TileMap.extraRecords[index] = null;
              return false;
            }
            if (index >= 255)
              return false;
          }
        }
        return true;
      }
      GameScreen.preloadClip(65540);
      GameScreen.preloadClip(65541);
      GameScreen.preloadClip(65542);
      GameScreen.preloadClip(65545);
    }
    return false;
  }

  private final void updateLoading() {
    lastPhase = 2;
    if (levelFinished) {
      if (gaugeValue == 1) {
        saveResult(gameMode == 8 || nextLevel == 255 && actors[0].health > 0);
        levelFinished = false;
      }
    } else if (currentState == 0) {
      while (loadStep())
        gaugeValue++;
    } else if (gaugeValue == 1) {
      if (currentState == 2) {
        releaseMenuResources();
        buildMenu();
        if (saveRequired) {
          saveProgress();
          saveRequired = false;
        }
      } else if (currentState == 5) {
        barValue = 0;
        openDialog();
        startLevel();
      } else if (currentState == 4) {
        Actor.loadImage(327724, 0);
        Actor.loadImage(327734, 0);
      } else if (currentState == 10) {
        initTables();
        loadProgress();
        if (languageChoice != 0 && GameScreen.getLocaleTable().length > 1)
          GameScreen.setLocale(languageChoice - 1);
        tournament = new TournamentClient();
        registerCommands();
        if (languageChoice == 0 && GameScreen.getLocaleTable().length > 1) {
          nextMenuId = 19;
          setState(2);
        } else {
          nextMenuId = 12;
          setState(2);
        }
      } else {
        currentSound = -1;
        GameScreen.releaseCurrentClip();
      }
    }
    if (++gaugeValue > lastPhase) {
      currentScene = currentState;
      resetFlags();
      GameScreen.clearCaches();
      refreshView();
    }
  }

  // Applies the last pressed key to the player during play
  private static final void applyKey() {
    Actor actor;
    if (currentScene == 0 && (actor = actors[0]).health > 0 && actor.state != 5 && actor.state != 6) {
      if (pauseTimer != 0) {
        if (awaitingInput && lastKey == Canvas.KEY_NUM5) {
          awaitingInput = false;
          cameraTarget = 0;
          togglePause();
        }
      } else {
        if (lastKey == Canvas.KEY_NUM2)
          actor.vars[8] = 0;
        else if (lastKey == Canvas.KEY_NUM6)
          actor.vars[8] = 2;
        else if (lastKey == Canvas.KEY_NUM8)
          actor.vars[8] = 4;
        else if (lastKey == Canvas.KEY_NUM4)
          actor.vars[8] = 6;
        if (lastKey == Canvas.KEY_NUM2 || lastKey == Canvas.KEY_NUM6 || lastKey == Canvas.KEY_NUM8 || lastKey == Canvas.KEY_NUM4)
          actor.state = 2;
        else
          setIdle();
        if (actor.vars[3] == 0 || activeTarget == -1) {
          if (lastKey == Canvas.KEY_NUM2)
            actor.vars[7] = 0;
          else if (lastKey == Canvas.KEY_NUM6)
            actor.vars[7] = 2;
          else if (lastKey == Canvas.KEY_NUM8)
            actor.vars[7] = 4;
          else if (lastKey == Canvas.KEY_NUM4)
            actor.vars[7] = 6;
        }
        if (lastKey == Canvas.KEY_NUM5) {
          if (actor.vars[3] == 0)
            fireRequested = !checkTriggers(true);
          else if (powerGauge >= 5000 && activeTarget != -1 && actors[activeTarget].health > 0) {
            actor.state = 6;
            actor.vars[6] = -1;
            powerGauge -= 5000;
          } else if (activeTarget == -1) {
            fireRequested = true;
          }
        } else if (lastKey == Canvas.KEY_NUM0) {
          actor.state = 5;
          actor.vars[6] = -1;
          int slot = actCnt;
          while (--slot >= 0)
            flags[slot] = false;
          delayTicks = 300;
          updateAnimation(actor);
        } else if (cheatState >= 65535) {
          if (lastKey == Canvas.KEY_STAR)
            levelEndTimer = 1;
          else if (lastKey == Canvas.KEY_POUND)
            cheatState = cheatState == 65535 ? 1048575 : 65535;
        }
      }
    }
    keyPending = false;
    keyReady = true;
  }

  private static final boolean shouldFlee(Actor actor) {
    short[] data;
    if (((data = actorDefs[actor.type])[16] & 1) != 0 && actor.health <= (data[5] & 0xffff) >> 2 && actor.health > 0)
      return true;
    return false;
  }

  private static final void damageActor(int index, short[] data, int amount) {
    Actor actor;
    if ((actor = actors[index]).health > 0 && pauseTimer == 0) {
      if (data == attackDefs[4]) {
        if (flags[index])
          return;
        flags[index] = true;
      }
      actor.needsJitter = true;
      int oldDelay = powerGauge;
      actor.health -= data[1];
      short spawnFlag = data[6];
      short[] def;
      if ((def = actorDefs[actor.type])[8] == 1) {
        if (index == 0) {
          boardDirty = true;
          flashTimer = 400;
          if (cheatState == 1048575 || gameMode == 0)
            actor.health += data[1];
        } else {
          if (actor.vars[4] == 0)
            alertNearby(index);
          if (spawnFlag != 0 && actor.health > 0) {
            derivedStats[0][0]++;
            if (data != attackDefs[6]) {
              cooldown += 100;
              powerGauge += 100;
            }
          }
          if (actor.state != 3 && (def[16] & 0x20) == 0
              && isWithinRange(actor.posX - actors[0].posX, actor.posY - actors[0].posY, attackRange - 30000)) {
            actor.state = 3;
            actor.remaining = 300;
            actor.vars[8] = amount;
          }
          flee(index);
        }
      }
      if (actor.health <= 0) {
        actor.state = 0;
        if (def[8] == 1) {
          if (index != 0) {
            if ((def[16] & 0x40) == 0) {
              if (gameMode != 0)
                dropPickup(actor.posX, actor.posY);
            } else if (actor.type == 7) {
              resume();
            } else if (actor.type == 8) {
              resume();
              moveCameraTo(index);
            }
            if (spawnFlag != 0 && data != attackDefs[6]) {
              cooldown += 2000;
              powerGauge += 2000;
            }
            bonusPoints += def[13];
            queueEffect(index, 0);
            comboMultiplier++;
            derivedStats[3][0]++;
          } else {
            levelEndTimer = 1;
            TileMap.spawnY = -1;
          }
          actor.setAnim(0, false);
        } else {
          derivedStats[0][0] += def[13];
          TileMap.removeCell(index);
        }
        if (def[14] > 0) {
          shakeTimer = 200;
          short[] effect;
          (effect = attackDefs[10])[4] = def[14];
          int y = actor.posY - (def[3] << 15);
          int x;
          attackArea((x = actor.posX - (def[2] << 15)) >> 16, y >> 16, effect, -1);
          spawnEffect(x, y, 1);
          revealRadius(x >> 16, y >> 16, effect[4] - 1);
        }
      }
      powerGauge = Math.min(15000, powerGauge);
      cooldown = Math.min(15000, cooldown);
      if (cooldown < 5000 && oldDelay / 5000 != powerGauge / 5000)
        cooldown = 5000;
    }
  }

  private static final void endKeyRepeat() {
    if (keyHistoryLength <= 0) {
      resetFlags();
      setIdle();
    }
    keyReleased = false;
  }

  private static final void setIdle() {
    if (currentScene == 0 && actors[0].health > 0 && actors[0].state != 5 && actors[0].state != 6)
      actors[0].state = 1;
  }

  public final void handleKey(int keyState, int eventType) {
    if (currentScene == 9) {
      TournamentClient.handleKey(keyState, eventType);
      return;
    }
    if (currentScene != 1) {
      if (levelFinished)
        return;
      int mapped;
      int isBack = (mapped = GameScreen.mapKeyCode(keyState)) == Canvas.KEY_NUM5 && eventType == 0 ? 1 : 0;
      if (currentScene == 2) {
        // Typing 9 2 7 2 2 4 on the menu switches the cheat mode on
        if (eventType == 0 && cheatState < 65535) {
          int nextState;
          if (cheatState == 0 && keyState == Canvas.KEY_NUM9)
            nextState = 1;
          else if (cheatState == 1 && keyState == Canvas.KEY_NUM2)
            nextState = 2;
          else if (cheatState == 2 && keyState == Canvas.KEY_NUM7)
            nextState = 3;
          else if (cheatState == 3 && keyState == Canvas.KEY_NUM2)
            nextState = 4;
          else if (cheatState == 4 && keyState == Canvas.KEY_NUM2)
            nextState = 5;
          else {
            if (cheatState == 5 && keyState == Canvas.KEY_NUM4) {
              unlockedLevels = 8;
              bestStars[8] = 110;
              cheatState = 65535;
              nextMenuId = 26;
              setState(2);
              return;
            }
            nextState = 0;
          }
          cheatState = nextState;
        }
        currentMenu.handleKey(keyState, eventType);
        if (eventType == 0 && menuId == 19 && languageChoice == 0 && GameScreen.getLocaleTable().length > 1) {
          GameScreen.setLocale(currentMenu.selectedIndex);
          GameScreen.clearSoftKeys();
          registerCommands();
          currentMenu.refresh();
          return;
        }
      } else {
        if (eventType == 3 && keyState == 9) {
          exitToMenu(true);
        } else if (eventType == 3 && keyState == 15
            || isBack != 0 && currentScene == 0 && levelEndTimer >= 3000 && actors[0].health > 0
                && nextLevel != 255 && gameMode == 8) {
          finishLevel();
        } else if (eventType == 3 && keyState == 16) {
          nextMenuId = 24;
          setState(2);
        } else if (currentScene == 5) {
          dialogPanel.handleKey(keyState, eventType);
          if (isBack == 0 && (eventType != 3 || keyState != 1))
            return;
          dialogPanel = null;
          currentState = 0;
          currentScene = 0;
          if (recoverTimer == 0)
            togglePause();
          startLevel();
          setIdle();
          return;
        }
        if (eventType == 0) {
          if ((currentScene == 4 || currentScene == 3) && cooldown >= 500)
            cooldown = 65535;
          if (keyReady) {
            pendingIndex = -1;
            if (keyHistoryLength < 8) {
              keyHistoryLength = Math.max(keyHistoryLength, 0);
              keyHistory[keyHistoryLength++] = (byte) mapped;
            }
            lastKey = mapped;
            keyReady = false;
            keyPending = true;
            return;
          }
        } else if (eventType == 1) {
          pendingIndex = mapped;
          keyReleased = true;
          // Drop the released key from the held keys and fall back to another held one
          if (keyHistoryLength > 1) {
            int writeIndex = 0;
            for (int readIndex = 0; readIndex < keyHistoryLength; readIndex++) {
              keyHistory[writeIndex] = keyHistory[readIndex];
              if (pendingIndex == keyHistory[writeIndex]) {
                if (readIndex == keyHistoryLength - 1)
                  lastKey = keyHistory[readIndex - 1] & 0xff;
                else
                  lastKey = keyHistory[writeIndex + 1] & 0xff;
              } else {
                writeIndex++;
              }
            }
            keyReady = false;
            keyPending = true;
          } else
            resetFlags();
          keyHistoryLength--;
        }
      }
    }
  }

  private static final void flee(int index) {
    Actor actor;
    if (shouldFlee(actor = actors[index])) {
      int dx = 2;
      int dy = 2;
      int playerX;
      if ((playerX = actors[0].posX) > actor.posX)
        dx = -2;
      int playerY;
      if ((playerY = actors[0].posY) > actor.posY)
        dy = -2;
      findPath(actor, (playerX >> 16) + TileMap.randomNext() % TileMap.mapWidth / dx,
          (playerY >> 16) + TileMap.randomNext() % TileMap.mapHeight / dy, -1);
      if (actor.state != 1) {
        actor.state = 4;
        actor.vars[6] = 0;
        actor.vars[3] = 0;
      }
    }
  }

  private static final void registerCommands() {
    GameScreen.registerCommand(0, 221, null, 0);
    GameScreen.registerCommand(1, 222, null, 0);
    GameScreen.registerCommand(2, 223, null, 0);
    GameScreen.registerCommand(5, 226, null, 2);
    GameScreen.registerCommand(6, 227, null, 3);
    GameScreen.registerCommand(7, 228, null, 2);
    GameScreen.registerCommand(9, 230, Actor.loadImage(327728, 0), 2);
    GameScreen.registerCommand(13, 231, null, 2);
    GameScreen.registerCommand(16, 233, null, 2);
    GameScreen.registerCommand(15, 234, null, 0);
    GameScreen.registerCommand(11, 236, null, 2);
    if (GameScreen.getString(3) != null) {
      GameScreen.registerCommand(3, 224, null, 1);
      GameScreen.registerCommand(4, 225, null, 1);
      GameScreen.registerCommand(8, 229, null, 4);
    }
  }

  public final void handleSoftKey(int kind) {
    if (kind == 2) {
      setState(10);
      return;
    }
    if (kind == 0)
      exitToMenu(false);
  }

  private static final void exitToMenu(boolean clear) {
    currentSound = -1;
    if (clear)
      GameScreen.releaseCurrentClip();
    if (currentState == 0 || currentState == 5 || currentScene == 0 || currentScene == 5) {
      gameInProgress = true;
      nextMenuId = 5;
      setState(2);
    }
  }

  private final void startLevel() {
    needsRedraw = true;
    boardDirty = true;
    GameScreen.clearSoftKeys();
    if (currentScene == 5 || currentState == 5) {
      if (dialogPanel == null)
        openDialog();
      GameScreen.showCommand(1, 0);
    }
    playTrack();
    GameScreen.showCommand(9, 0);
    refreshView();
  }

  private static final void playTrack() {
    int track;
    if (TileMap.levelVariant == 0)
      track = 65540;
    else if (TileMap.levelVariant == 1)
      track = 65541;
    else if (TileMap.levelVariant == 2)
      track = 65542;
    else {
      if (TileMap.levelVariant != 3)
        return;
      track = 65545;
    }
    changeMusic(track, 255);
  }

  private static final void removeActorSlot(int value) {
    actorCount--;
    int writeIndex = 0;
    for (int readIndex = 0; readIndex <= actorCount; readIndex++) {
      if (actorSlots[readIndex] != (byte) value)
        actorSlots[writeIndex++] = actorSlots[readIndex];
    }
  }

	private static final void updateEnemies(int elapsed) {
		int distance = Integer.MAX_VALUE;
		Actor player;
		int playerX = (player = actors[0]).posX;
		int playerY = player.posY;
		int index = actorCount;
		while (--index > 0) {
			byte id = actorSlots[index];
			Actor actor = actors[id];
			short flags;
			if (((flags = actorDefs[actor.type][16]) & 0x40) == 0
					&& !isWithinRange(actor.posX - cameraMapX, actor.posY - cameraMapY, activeRange)) {
				continue;
			}
			int[] params = actor.vars;
			if (actor.health > 0) {
				short weapon = actorDefs[actor.type][7];
				int wasAttacking = params[3];
				params[3] = 1;
				if (params[6] >= 0) {
					params[3] = 0;
				}
				if (actor.state != 3 && actor.state != 4) {
					if ((flags & 0x40) != 0) {
						if (recoverTimer == 0) {
							bossFireTimer -= elapsed;
							if (bossFireTimer <= 0) {
								params[3] = 1;
								params[7] = directionTo(actor.posX, actor.posY, player.posX, player.posY);
							}
							if (params[3] == 1 && attackDefs[weapon][3] == 1) {
								player.vars[0] = 1;
							}
						}
					} else if ((params[4] == 1 || isBlockedFrom(actor, player)) && hasClearLineBetween(id, 0)) {
						if (params[4] == 0) {
							alertNearby(id);
						}
						distance = approxDistance(playerX - actor.posX, playerY - actor.posY);
						if ((flags & 4) == 0) {
							if (distance < attackRange) {
								int direction = directionTo(actor.posX, actor.posY, player.posX, player.posY);
								params[3] = 1;
								if ((flags & 2) == 0) {
									actor.state = 1;
									params[7] = direction;
								} else if (wasAttacking == 0) {
									params[7] = direction;
									steerActor(actor);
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
					if (params[6] <= attackDefs[weapon][7]) {
						params[6] = attackDefs[weapon][0];
						alertNearby(id);
						if ((flags & 4) == 0) {
							fireAt(id, 0, weapon, 0);
							// These weapons fire a three-way spread
							if (weapon == 12 || weapon == 14) {
								fireAt(id, -1, weapon, 8);
								fireAt(id, -1, weapon, -8);
							}
						} else if (distance <= 98304) {
							damageActor(0, attackDefs[weapon], params[7]);
						}
						flee(id);
					}
					aimTimer = 3000;
					player.vars[3] = 1;
				}
			}
			if (actor.state == 1 && (actor.type == 3 || actor.type == 4 || actor.type == 2 || actor.type == 1)
					&& actor.animState < 5) {
				continue;
			}
			actor.update(elapsed);
		}
	}

	private static final void alertNearby(int source) {
		int index = actorCount;
		while (--index > 0) {
			byte id = actorSlots[index];
			if (actors[id].vars[4] == 0
					&& isWithinRange(actors[source].posX - actors[id].posX,
							actors[source].posY - actors[id].posY, 327680)) {
				actors[id].vars[4] = 1;
			}
		}
	}

	private static final void chooseTarget() {
		int range = attackRange;
		int previousTarget = activeTarget;
		activeTarget = -1;
		Actor player;
		if ((player = actors[0]).health > 0 && pauseTimer == 0) {
			int bestPriority = Integer.MAX_VALUE;
			int bestDistance = attackRange;
			int savedDirection = player.vars[7];
			int playerX = player.posX;
			int playerY = player.posY;
			int pass = 2;
			while (--pass >= 0) {
				int index = actorCount;
				while (--index > 0) {
					byte id = actorSlots[index];
					Actor candidate;
					int distance;
					if ((distance = approxDistance((candidate = actors[id]).posX - playerX, candidate.posY - playerY)) < range
							&& candidate.health > 0) {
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
					player.vars[3] = 1;
				}
				if (player.state != 2 || player.vars[3] != 1) {
					break;
				}
				player.vars[7] = player.vars[8];
			}
			player.vars[7] = savedDirection;
			if (activeTarget != -1) {
				player.vars[7] = directionTo(playerX, playerY, actors[activeTarget].posX, actors[activeTarget].posY);
				aimTimer = 3000;
				return;
			}
			if (previousTarget != -1) {
				player.vars[7] = player.vars[8];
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
		int column = cell % TileMap.mapWidth;
		int rowStart = cell - column;
		while (true) {
			int start = rowStart;
			int offset = TileMap.maxSizeX;
			while (--offset >= 0) {
				int target;
				if (column + offset < TileMap.mapWidth
						&& (target = TileMap.getCellLink(column + offset + start)) != -1
						&& actorDefs[actors[target].type][2] > offset) {
					damageActor(target, attack, -1);
					return;
				}
			}
			rowStart = start + TileMap.mapWidth;
		}
	}

	private static final void fireAt(int shooter, int target, int attackType, int angleOffset) {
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
			int angle = angleOffset + (source.vars[7] << 5);
			int reach = -attackRange >> 8;
			aimX = startX + (-reach * (lookupSine(angle) >> 4) >> 2);
			aimY = startY + (reach * (lookupCosine(angle) >> 4) >> 2);
		}
		int endY = aimY;
		short[] attack;
		if ((attack = attackDefs[attackType])[3] == 0) {
			int cellX = source.posX >> 16;
			int cellY = source.posY >> 16;
			if (source.type == 4) {
				target = -1;
				int facing;
				if ((facing = source.vars[7] & ~1) == 0) {
					aimX = source.posX;
					endY -= attackRange;
				} else if (facing == 4) {
					aimX = source.posX;
					endY += attackRange;
				} else if (facing == 2) {
					aimX += attackRange;
					endY = source.posY;
				} else {
					aimX -= attackRange;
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
				accuracy = accuracy * approxDistance(aimX - source.posX, endY - source.posY) / attackRange;
			} else if (target != -1 && targetActor.state == 2) {
				accuracy = Math.min(127, accuracy + 35 * accuracy / 100);
			}
			int random;
			if (((random = TileMap.randomNext()) & 0x7f) < accuracy) {
				spread = (random & 2) - 1;
				destX += spread;
				destY += (TileMap.randomNext() & 2) - 1;
			}
			int fraction = random & 0xffff;
			int hit = -1;
			int minorStep = 1;
			int rowStep = TileMap.mapWidth;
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
				steps = Math.max(steps, attackRange >> 16);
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
										damageActor(hit, attack, source.vars[7]);
										break checkActors;
									}
									if (step == 1 && !TileMap.isPinned(cell)) {
										break checkActors;
									}
								} else if (!TileMap.hasBlockAt(cell, 0)) {
									attackNearestTarget(cell, attack);
								}
								int previousRow = previousCell / TileMap.mapWidth;
								int previousColumn = previousCell - previousRow * TileMap.mapWidth;
								int row = cell / TileMap.mapWidth;
								int columnDelta = cell - row * TileMap.mapWidth - previousColumn;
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
						int nextRow = (cell += majorStep) / TileMap.mapWidth;
						int nextColumn = cell - nextRow * TileMap.mapWidth;
						int lastColumn = lastCell % TileMap.mapWidth;
						if (cell >= 0 && nextRow < TileMap.mapHeight && Math.abs(lastColumn - nextColumn) <= 1) {
							previousCell = cell - majorStep;
							step++;
							continue;
						}
						hitY = lastCell / TileMap.mapWidth << 16 | 0x8000;
						hitX = lastColumn << 16 | 0x8000;
						break;
					}
				}
				if (attack[4] > 1) {
					attackArea(hitX >> 16, hitY >> 16, attack, shooter);
				} else if (hit != -1) {
					damageActor(hit, attack, source.vars[7]);
				} else if (blocked == 0) {
					spawnEffect(hitX, hitY, 4);
				}
				break;
			}
			spawnTracer(shooter, hitX, hitY);
			return;
		}
		launchProjectile(shooter, aimX & ~0x10 | 0x8000, endY & ~0x10 | 0x8000, attackType);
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
					if ((id = TileMap.getCellLink(cell = y * TileMap.mapWidth + x)) != -1) {
						do {
							if (id != shooter && actorDefs[actors[id].type][6] == 1) {
								damageActor(id, attack,
										directionTo(centerX << 16, centerY << 16, actors[id].posX, actors[id].posY));
							}
						} while ((id = actors[id].nextIndex) != -1);
					} else if (TileMap.isMarked(cell) && !TileMap.hasBlockAt(cell, 0)) {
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
		TileMap.setWallsHidden(playerX, playerY, false);
		TileMap.applyCellFlags(TileMap.focusGroup, TileMap.focusInside ? 6 : 10);
		for (; y <= bottom; y++) {
			int dy;
			int dySquared = (dy = y - centerY) * dy;
			for (int x = left; x <= right; x++) {
				int dx;
				if ((dx = x - centerX) * dx + dySquared <= radiusSquared && TileMap.inBounds(x, y)) {
					int cell;
					TileMap.setCellOverlay(cell = x + y * TileMap.mapWidth, TileMap.levelType == 3 ? 2 : 1);
					if (TileMap.hasBlockAt(cell, 0)) {
						TileMap.clearAndMark(x, y, 1, 1, 1, 0);
						TileMap.tryConnect(x, y);
					}
				}
			}
		}
		TileMap.applyCellFlags(TileMap.focusGroup, TileMap.focusInside ? 5 : 9);
		TileMap.setWallsHidden(playerX, playerY, true);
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
		int behind = actor.vars[7] - 3;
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
		frameIdTable = new int[101][];
		tileImageIds = new int[39];
		sideImageIds = new int[64];
		byte[] data = GameScreen.loadResource(327817);
		int offset = 0;
		int row = 0;
		while (offset < data.length) {
			byte length;
			if ((length = data[offset++]) > 0) {
				frameIdTable[row] = new int[length];
				for (int k = 0; k < length << 2; k++)
					frameIdTable[row][k >> 2] |= (data[offset++] & 0xff) << 24 - ((k & 3) << 3);
			}
			row++;
		}
		byte[] extra = GameScreen.loadResource(327818);
		int position = 0;
		for (int k = 0; k < 156; k++)
			tileImageIds[k >> 2] |= (extra[position++] & 0xff) << 24 - ((k & 3) << 3);
		for (int k = 0; k < 256; k++)
			sideImageIds[k >> 2] |= (extra[position++] & 0xff) << 24 - ((k & 3) << 3);
	}

	private static final void moveCameraTo(int value) {
		hitCount = 0;
		cameraTarget = value;
		scrollSpeed = spriteDistance(cameraSource, cameraTarget);
	}

	private static final void togglePause() {
		if (!awaitingInput) {
			if (pauseTimer > 0) {
				pauseTimer = -pauseTimer;
			}
		}
	}

	private static final void resume() {
		pauseTimer = Math.max(Math.abs(pauseTimer), 1);
		setIdle();
	}

	private static final void allocatePathGrid() {
		gridWidth = TileMap.mapWidth >> 2;
		if ((TileMap.mapWidth & 0x3) != 0) {
			gridWidth++;
		}
		gridHeight = TileMap.mapHeight >> 2;
		if ((TileMap.mapHeight & 0x3) != 0) {
			gridHeight++;
		}
		pathDepth = new byte[gridWidth * gridHeight];
		pathParent = new byte[gridWidth * gridHeight];
		pathCells = new byte[gridWidth * gridHeight];
		pathEntry = new byte[gridWidth * gridHeight];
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
		attackDefs = loadGrid(65536, 8);
		for (int i = attackDefs.length; --i >= 0;) {
			attackDefs[i][0] *= 10;
			attackDefs[i][1] *= 255;
			attackDefs[i][5] *= 10;
			attackDefs[i][7] *= -10;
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
		currentSound = -1;
		titleHasRoom = true;
		GameScreen.preloadClip(65543);
		GameScreen.preloadClip(65544);
		GameScreen.preloadClip(65539);
		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();
		int width = screenWidth;
		int height = screenHeight - 66;
		attackRange = (Math.min(width, height) * 120 / 100 - 26 << 15) / 26;
		attackRange = Math.min(attackRange, 468582);
		activeRange = (Math.max(width, height) * 11 / 10 << 16) / 26;
	}

	private static void loadLevel(DataInputStream inputStream, int mode) throws IOException {
		actors = new Actor[287];
		travels = new byte[8][];
		scripts = new byte[32][];
		triggerZones = new byte[16][];
		triggerCount = 0;
		arrowTarget = -1;
		tileImages = new Image[39];
		rightImages = new Image[32];
		leftImages = new Image[32];
		TileMap.load(inputStream, mode, actors, actorDefs, tileImages, rightImages, leftImages);
		actorCount = 0;
		actorSlots = new byte[256];
		animFrames = new short[101][][];
	}

	public static final void addTravel(byte[] data)
	{
		for (int j = travels.length; --j >=0;)
		{
			if (travels[j] == null)
			{
				travels[j] = data;
				return;
			}
		}
	}

	public static final void addTriggerZone(byte[] frame)
	{
		triggerZones[triggerCount++] = frame;
	}

	private static final void openDialog()
	{
		dialogPanel = null;

		int screenWidth = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();

		int menuX = screenWidth;
		int panelHeight = screenHeight * 2 / 3;
		int layerHeight = 0;
		for (int j = dialogActors.length; --j >= 0;)
		{
			layerHeight = Math.max(layerHeight, dialogActors[j].getHeight());
		}

		if (panelHeight + layerHeight > screenHeight)
		{
			panelHeight = screenHeight - layerHeight;
		}

		Menu panel = new Menu();
		panel.init(2, 3, 0);

		final String formatted = GameScreen.formatString(GameScreen.getText(dialogTextId),
				 new String[] {"" + (currentLevel + 1 - stageFirstLevels[8])});

		GameScreen.clearCaches();

		if (barMode == 4)
		{
			panel.addActorItem(0, 1, formatted, dialogActors[4], -1);
		}
		else
		{
			panel.addItem(0, 1, formatted, null, -1);
		}
		panel.layout(menuX, panelHeight);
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
			if ((script = scripts[j]) != null && script[0] == 4)
			{
				/* Script matches */
				if (tileId == indexOfSprite(script[2]))
				{
					runScriptsForTrigger(script[3]);
				}
			}
		}
	}

	private static final void runScriptsForTrigger(int trigger)
	{
		for (int j = 32; --j >= 0;)
		{
			byte[] data;
			if ((data = scripts[j]) == null)
			{
				continue;
			}
			if (data[1] != trigger)
			{
				continue;
			}

			int action;
			if ((action = data[0]) == 2)
			{
				dialogTextId = data[2] & 0xff;
				barMode = data[3];
				setState(5);
			}
			else if (action == 6)
			{
				startTravel(data[2]);
			}
			else if (action == 3)
			{
				levelEndTimer = 1;
			}
			else if (action == 5)
			{
				int target = indexOfSprite(data[2]);
				actors[target].setAnim(1, false);
				levelEndTimer = 1;
			}
			else if (action == 7)
			{
				scriptSequence = data;
				sequencePos = 2;
			}
			break;
		}
	}

	private static final void startTravel(int val)
	{

		for (travelSlot = travels.length; --travelSlot >= 0;)
		{
			if (travels[travelSlot] != null && travels[travelSlot][0] == val)
			{
				break;
			}
		}

		awaitingInput = true;
		travelStep = 0;

		resume();
		moveCameraTo(indexOfSprite(travels[travelSlot][1]));
	}

	private static final int indexOfSprite(int spr)
	{
		int k;
		for (k = -1; actors[++k].spriteId != (spr & 0xff););
		return k;
	}

	private static final int spriteDistance(int from, int to)
	{
		return (approxDistance(
				actors[to].posX - actors[from].posX,
				actors[to].posY - actors[from].posY)
				/ 1000) | 1;
	}

	public static final void addScript(byte[] data)
	{
		for (int j = 32; --j >=0;)
		{
			if (scripts[j] == null)
			{
				scripts[j] = data;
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

	/* Path nodes are grid cells of 4x4 tiles; the low two bits of each tile coordinate are kept in pathEntry */
	private static final void findPath(Actor act, int targetX, int targetY, int flags)
	{

		for (int j = pathDepth.length; --j >= 0;)
		{
			pathDepth[j] = 0;
			pathParent[j] = (byte)-1;
		}

		final int toX = Math.min(Math.max(targetX, 0), TileMap.mapWidth - 1);
		final int toY = Math.min(Math.max(targetY, 0), TileMap.mapHeight - 1);

		act.state = 1;
		act.vars[1] = toX;
		act.vars[2] = toY;

		pathLength = 0;

		searchY = act.posY >> 16;
		int fromY = searchY >> 2;
		searchX = act.posX >> 16;
		int fromX = searchX >> 2;

		act.pathBuf[0] = (byte)(fromX + fromY * gridWidth);

		if (toX != act.posX >> 16 || toY != act.posY >> 16)
		{
			short[] info = actorDefs[act.type];
			int toGridY = toY >> 2;
			int toGridX = toX >> 2;
			int moveX;
			int moveY;

			if (toGridX == fromX && toGridY == fromY)
			{
				moveX = act.vars[1] - (act.posX >> 16);
				moveY = act.vars[2] - (act.posY >> 16);
			}
			else
			{
				pathEntry[act.pathBuf[0] & 0xff] = (byte)(((searchX & 3) << 4) | (searchY & 3));
				int next;
				do
				{
					if ((next = stepPath(fromX, fromY, toGridX, toGridY)) == -1)
					{
						if (pathLength == 0)
						{
							act.vars[5] = pathLength;
							return;
						}
						/* Dead end: step back to the previous cell */
						int data = pathParent[pathCells[--pathLength] & 0xff] & 0xff;
						fromY = data / gridWidth;
						fromX = data - fromY * gridWidth;

						searchX = (fromX << 2) | (pathEntry[data] >> 4) & 3;
						searchY = (fromY << 2) | (pathEntry[data]     ) & 3;
					}
					else
					{
						pathDepth[next] = (byte)pathLength;
						pathCells[pathLength++] = (byte)next;

						pathEntry[next] = (byte)(((searchX & 3) << 4) | (searchY & 3));
						fromY = next / gridWidth;
						fromX = next - fromY * gridWidth;
					}

				} while ((flags == -1
						|| Math.abs(toGridX - fromX) > 1
						|| Math.abs(toGridY - fromY) > 1
						|| (info[16] & 12) != 0
						|| !hasClearLine(searchX, searchY, toX, toY))
						&& (fromX != toGridX || fromY != toGridY));

				moveX = (pathCells[0] & 0xff) % gridWidth
				- (act.posX >> 18);
				moveY = ((pathCells[0] & 0xff) / gridWidth)
				- (act.posY >> 18);
			}

			pathLength = Math.min(pathLength, 4);
			pathLength = Math.max(pathLength - 1, 0);

			for (int i = 0; i <= pathLength; ++i)
			{
				act.pathBuf[i] = pathCells[pathLength - i];
			}

			int old = act.vars[8];
			act.vars[8] = -1;

			if (stepDirection(act, moveX, moveY))
			{
				act.vars[8] = old;
			}
		}
		act.vars[5] = pathLength;
	}

	private static final int manhattanDistance(int x1, int y1, int x2, int y2)
	{
		return Math.abs(x2 - x1) + Math.abs(y2 - y1);
	}

	/* Picks the cheapest neighbouring cell (directions 0 up, 4 down, 2 right, 6 left) and moves searchX/searchY into it */
	private static final int stepPath(int fromX, int fromY, int tgtX, int tgtY)
	{
		int move;
		int shortcutMove;
		int current = (fromY * gridWidth) + fromX;
		int verticalCell = current - gridWidth;
		int bestCost = Integer.MAX_VALUE;
		int bestCell = -1;
		int bestDirection = 2;
		int bestMove = Integer.MIN_VALUE;
		int cost;

		pathDepth[current] = -1;

		if (fromY > 0 && pathDepth[verticalCell] != -1
				&& (move = getMoveCost(searchX, searchY, 0)) != Integer.MIN_VALUE)
		{
			pathDepth[verticalCell] = (byte)(pathLength + 1);
			bestCost = (pathDepth[verticalCell] & 0xff)
			+ manhattanDistance(fromX, fromY - 1, tgtX, tgtY);
			bestCell = verticalCell;
			pathParent[bestCell] = (byte)current;
			bestDirection = 0;
			bestMove = move;
		}

		verticalCell = current + gridWidth;
		if (fromY < gridHeight - 1 && pathDepth[verticalCell] != -1
				&& (move = getMoveCost(searchX, searchY, 4)) != Integer.MIN_VALUE)
		{
			pathDepth[verticalCell] = (byte)(pathLength + 1);
			cost = (pathDepth[verticalCell] & 0xff)
			+ manhattanDistance(fromX, fromY + 1, tgtX, tgtY);

			if (cost < bestCost)
			{
				bestCost = cost;
				bestCell = verticalCell;
				bestDirection = 4;
				bestMove = move;
			}
			pathParent[verticalCell] = (byte)current;
		}

		int horizontalCell = current + 1;
		if (fromX < gridWidth - 1 && pathDepth[horizontalCell] != -1
				&& (move = getMoveCost(searchX, searchY, 2)) != Integer.MIN_VALUE)
		{
			pathDepth[horizontalCell] = (byte)(pathLength + 1);
			cost = (pathDepth[horizontalCell] & 0xff)
			+ manhattanDistance(fromX + 1, fromY, tgtX, tgtY);

			if (cost < bestCost)
			{
				bestCost = cost;
				bestCell = horizontalCell;
				bestDirection = 2;
				bestMove = move;
			}
			pathParent[horizontalCell] = (byte)current;
		}

		horizontalCell = current - 1;
		if (fromX > 0 && pathDepth[horizontalCell] != -1
				&& (move = getMoveCost(searchX, searchY, 6)) != Integer.MIN_VALUE)
		{
			pathDepth[horizontalCell] = (byte)(pathLength + 1);
			cost = (pathDepth[horizontalCell] & 0xff)
			+ manhattanDistance(fromX - 1, fromY, tgtX, tgtY);

			if (cost < bestCost)
			{
				bestCell = horizontalCell;
				bestDirection = 6;
				bestMove = move;
			}
			pathParent[horizontalCell] = (byte)current;
		}

		if (bestCell != -1)
		{
			/* Shortcut from an earlier cell of the path if it is cheaper */
			if ((current = (pathParent[bestCell] & 0xff)) != 255
					&& ((pathDepth[current] + 1) & 0xff) < (pathDepth[bestCell] & 0xff))
			{
				for (int j = 0; j < pathLength; ++j)
				{
					if ((pathCells[j] & 0xff) == current)
					{
						fromY = current / gridWidth;
						fromX = current - fromY * gridWidth;

						int shortcutDirection = 2;
						if ((tgtY = bestCell / gridWidth) > fromY)
						{
							shortcutDirection = 4;
						}
						else if (tgtY < fromY)
						{
							shortcutDirection = 0;
						}
						else if ((tgtX = bestCell - tgtY * gridWidth) < fromX)
						{
							shortcutDirection = 6;
						}

						tgtY = (fromY << 2) | ((pathEntry[current]     ) & 3);
						tgtX = (fromX << 2) | ((pathEntry[current] >> 4) & 3);
						if ((shortcutMove = getMoveCost(tgtX, tgtY, shortcutDirection))
						!= Integer.MIN_VALUE)
						{
							bestMove = shortcutMove;
							bestDirection = shortcutDirection;
							searchX = tgtX;
							searchY = tgtY;

							pathParent[bestCell] = (byte)current;
							pathLength = j + 1;
						}
						break;
					}
				}
			}

			if (bestMove != Integer.MIN_VALUE)
			{
				if (bestDirection == 0)
				{
					searchY = (searchY & ~3) - 1;
					searchX += bestMove;
				}
				else if (bestDirection == 4)
				{
					searchY = (searchY | 3) + 1;
					searchX += bestMove;
				}
				else
				{
					searchX = (bestDirection == 6)
					? ((searchX & ~3) - 1)
							: ((searchX | 3) + 1);
					searchY += bestMove;
				}
			}
		}

		return bestCell;
	}

	public static final int lookupSine(int theta)
	{
		return sineTable[theta & 0xff];
	}

	private static int lookupCosine(int theta)
	{
		return sineTable[(theta + 64) & 0xff];
	}

	private static final void createSprite(int x, int y, int act, int spriteId)
	{
		final int f = actCnt;
		Actor actor;

		if (act != 84)
		{

			if (animFrames[act] == null)
			{

				int[] frameIds;

				if ((frameIds = frameIdTable[act]) == null)
				{
					return;
				}

				animFrames[act] = new short[frameIds.length][];

				int j;
				nextFr:
					for (j = frameIds.length; --j >= 0;)
					{
						if (frameIds[j] == -1)
						{
							continue;
						}

						/* Share frames already built for any actor kind */
						for (int matchAct = 101; --matchAct >= 0;)
						{
							if (animFrames[matchAct] != null)
							{
								for (int matchFr = frameIdTable[matchAct].length; --matchFr >= 0;)
								{
									if (frameIdTable[matchAct][matchFr] == frameIds[j]
									                                        && animFrames[matchAct][matchFr] != null
									                                        && (act != matchAct || matchFr != j))
									{
										animFrames[act][j] = animFrames[matchAct][matchFr];
										continue nextFr;
									}
								}
							}
						}

						int transform = 0;
						if ((frameIds[j] & 0x20000000) != 0)
						{
							transform = 2;
						}

						animFrames[act][j] = Actor.loadFrames(
								frameIds[j] & 0x40000000, frameIds[j] & 0x9fffffff, transform);
					}
			}
			actor = new Actor(animFrames[act], true);
			if (act == 9)
			{
				actor.vars = new int[3];
			}
			else if (act == 11)
			{
				actor.vars = new int[5];
			}
		}
		else
		{
			actor = new Actor(act);
		}

		actors[f] = actor;

		actor.type = act;
		actor.spriteId = spriteId;

		if (x != -1)
		{
			actor.cellIndex = -1;
			actor.state = 1;
			actor.health = actorDefs[act][5] & 0xffff;
			actor.posX = (x << 16) | 0x8000;
			actor.posY = (y << 16) | 0x8000;
			actor.remaining = ((f << 7) % 1000);
			if (act != 8 && act != 77)
			{
				TileMap.insertCell(f);
			}
		}

		if (act == 40)
		{

			byte[] scrDef;
			for (int j = triggerCount; --j >= 0;)
			{
				if ((scrDef = triggerZones[j])[5] == spriteId)
				{
					actor.posX = (scrDef[0] << 16);
					actor.posX += scrDef[2] << 15;
					actor.posY = (scrDef[1] << 16);
					actor.posY += scrDef[3] << 15;
					TileMap.insertCell(f);
				}
			}
			arrowTarget = f;
		}

		if (actorDefs[act][8] == 1)
		{
			actor.vars = new int[9];
			actor.pathBuf = new byte[4];

			if (act != 8)
			{
				actorSlots[actorCount++] = (byte)f;
			}

			if ((actorDefs[act][16] & 0x40) != 0)
			{
				actor.vars[4] = 1;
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

	private static final short[][] loadGrid(final int resourceId, final int cols)
	{

		final byte[] data = GameScreen.loadResource(resourceId);
		int count = data.length;

		final short[][] grid = new short[count / cols][cols];

		while (--count >= 0)
		{

			grid[count / cols][count % cols] = (short)(data[count] & 0xff);
		}

		return grid;
	}

	private static final void updateAnimation(Actor act)
	{
		if (act.health > 0)
		{
			boolean reverse = true;
			int anim = act.animState;
			int type = act.type;
			int[] sv = act.vars;

			if (type == 3 || type == 2 || type == 1)
			{
				if (sv[3] == 1 && sv[6] < 0)
				{
					reverse = false;
					anim = 5 + (sv[7] >> 1);
				}
				else if (act.waiting || act.animState < 5)
				{
					anim = 1 + (sv[7] >> 1) ;
				}
			}
			else if (type == 4)
			{
				anim = (sv[7] >> 1) + 1;
				if (sv[3] == 1)
				{
					anim += 4;
				}
			}
			else if (type == 0)
			{
				pickFilm:
				{
					if (act.state == 5)
					{
						if (anim == 2 && act.waiting)
						{
							act.state = 1;
							act.vars[6] = 0;
						}
						else
						{
							anim = 2;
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

					anim = 8
					+ (rotAngle >> 1) * 12
					+ (sv[8] >> 1) * 3
					+ flip;
				}
			}
			else if (type == 7)
			{
				anim = 1;
			}
			else if (type == 5 || type == 6 || type == 8)
			{
				anim = 1;
				if (sv[3] == 1)
				{
					reverse = false;
					anim = 2;
				}
			}

			if (anim != act.animState)
			{
				act.setAnim(anim, reverse);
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

			int base = fromx;
			int offset = fromy * TileMap.mapWidth;

			while (true)
			{
				int tileIdx = base + offset;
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

				base = tileIdx;
				offset = lineDir;
			}
		}

	private static final boolean hasClearLineBetween(int mover, int src)
	{

		return hasClearLine(actors[mover].posX >> 16, actors[mover].posY >> 16,
				actors[src].posX >> 16, actors[src].posY >> 16);
	}

	private static final void spawnTracer(int shooter, int hitX, int hitY)
	{
		final Actor source = actors[shooter];
		int tileX = source.posX;
		int tileY = source.posY;

		final int dtx = TileMap.getIsoX(tileX, tileY);
		final int dty = TileMap.getIsoY(tileX, tileY);

		short[] coords = source.getAnimData();

		int i = source.frameOffset;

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
			int tx = TileMap.getIsoX(hitX, hitY);
			int ty = TileMap.getIsoY(hitX, hitY) - 32;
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
				} while ((slot = actors[free]).state != 0);

				final int newY = hitY < tileY ? Math.max(tileY - 1, 0)
						:  Math.min(tileY + 1, (TileMap.mapHeight << 16) - 1);
				slot.posX = hitX < tileX ? Math.max(tileX - 1, 0)
						:  Math.min(tileX + 1, (TileMap.mapWidth << 16) - 1);
				slot.posY = newY;
				slot.cellIndex = -1;
				slot.vars[0] = 0;

				int divisor = 65536 / dist;
				distX *= divisor;
				distY *= divisor;

				int p = TileMap.randomNext() % Math.min(dist, attackRange);

				int startX = sx + ((p * distX) >> 16);
				int startY = sy + ((p * distY) >> 16);

				slot.vars[1] = startX;
				slot.vars[2] = startY;
				slot.vars[3] = startX + ((26 * distX) >> 16);
				slot.vars[4] = startY + ((26 * distY) >> 16);

				slot.state = 1;
				TileMap.insertCell(free);
			}
			break;
		}
	}


}
