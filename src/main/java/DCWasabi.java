import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas2 {
    private static boolean loaded;
    private static short[] shortData;
    public static int gameMode;
    private static Image[][] spriteImages;
    private static Image[] tileImages;
    private static final int[] imageIds = {171, 179, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177, 170, 178,
            5, 6, 215, 216};
    private static int frameTime;
    private static int elapsed;
    private static int actorCount;
    private static int spawnCount;
    public static Actor[] actors;
    private static short[][][] levelTables;
    public static short[][] actorDefs;
    public static short[][] animTables;
    private static byte[] saveBuffer;
    private static int bufferLength;
    private static byte[] mapData;
    private static byte[] cellFlags;
    private static byte[] cellTypes;
    private static int mapSize;
    private static byte[] cellOwners;
    private static int mapRows;
    private static int mapColumns;
    private static Image[] backgroundImages;
    private static Image[] effectImages;
    private static Image[] iconImages;
    private static Image logoImage;
    private static int[] scoreTable;
    private static int[] timeTable;
    public static int level;
    private static int menuIndex;
    private static boolean[] unlockFlags;
    private static int gaugeValue;
    private static int menuOffset;
    private static String[] labels;
    private static String[][] helpTexts;
    private static int menuCount;
    private static int currentScene = -1;
    private static int menuSelection;
    private static boolean menuVisible;
    private static int currentState;
    private static int flashTimer;
    private static int textOffset;
    private static int textLines;
    public static int lives;
    private static int unlockedLevels;
    private static byte[] bestStars = new byte[10];
    private static int[] bestDistances = new int[10];
    public static int score;
    private static int comboTimer;
    private static int comboMultiplier;
    private static int bonusPoints;
    private static int cooldown;
    private static int delay;
    private static int[][] derivedStats;
    private static int waveTimer;
    private static short[] levelOffsets = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
    private static Actor focusActor;
    private static int fadeCounter;
    private static byte[][] animData;
    private static int cameraX;
    private static int cameraY;
    private static int pauseTimer;
    private static boolean awaitingInput;
    private static int recoverTimer;
    private static short[][] effectSlots;
    private static int activeEffects;
    private static int soundId;
    private static int barMode;
    private static int messageTimer;
    private static boolean needsRedraw;
    private static int keyCode;
    private static byte[] keyBuffer = new byte[8];
    private static boolean gameOver;
    private static int keyRepeat;
    private static int lastKey;
    private static int pendingIndex;
    private static int keyTimer;
    private static boolean awaitingKeyDown;
    private static boolean keyHeld;
    private static int keyHistoryLength;
    private static byte[][] waveData;
    private static int waveIndex;
    private static byte[][] spawnData;
    private static byte[] spawnCounts;
    private static int spawnIndex;
    private static int[] soundIds = {191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203};
    private static boolean hasBonus;
    private static int difficulty;
    private static int scrollSpeed;
    private static int cameraX2;
    private static int cameraY2;
    private static int[] hudOffsets;
    private static int cameraSource;
    private static int cameraTarget;
    private static int hitCount;
    private static int ballTimer;
    private static boolean exitRequested;
    public static int activeTarget;
    private static int freezeTimer;
    private static int bonusTimer;
    public static Actor[] uiActors;
    public static Image[] hudImages;
    private static boolean boardDirty;
    private static int[][] rankings;
    private static int continues;
    private static int[] pathX;
    private static int[] pathY;
    private static int pathLength;
    private static int pathIndex;
    private static int targetCell;
    private static boolean soundEnabled = true;
    private static int volume;
    private static boolean vibrationEnabled;
    private static boolean tutorialShown;
    private static boolean levelComplete;
    private static int endTimer;
    private static byte[] inputKeys = new byte[16];
    private static byte[] inputStates = new byte[16];
    private static int selectedItem = -1;
    private static Menu menu;
    private static Menu subMenu;
    private static Actor[] extraActors;
    private static GameData gameData;
    public static int frameCounter;
    private static int bestCombo;
    private static int comboScore;

    private static final void resetFlags() {
        awaitingKeyDown = true;
        gameOver = false;

        pendingIndex = -1;
        keyHistoryLength = 0;
    }
    
    // Save/load

    private static final void saveState() {

        if (fadeCounter >= 0xFFFF)
            return;

        final byte[] v = new byte[ 4 * 8 + 1 + 1 ];
        int p = 0;

        for (int i = 0; i < 32; i++)
            v[p++] = (byte) ((derivedStats[i/4][0] >> (24 - ((i % 4) * 8))) & 0xFF);

        v[p++] = (byte)actorDefs[0][7];
        v[p++] = (byte)lives;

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
        lives = v[p] & 0xFF;

        derivedStats[7][0] = computeRating();

    }

    private static final void saveProgress() {

        if (fadeCounter >= 0xFFFF)
            return;

        final byte[] v = new byte[59];

        int p = 0;

        for ( int i = 0; i < 10; ++i ) {
            v[p++] = bestStars[i];

            v[p++] = (byte) ((bestDistances[i] >> 24) & 0xFF);
            v[p++] = (byte) ((bestDistances[i] >> 16) & 0xFF);
            v[p++] = (byte) ((bestDistances[i] >> 8) & 0xFF);
            v[p++] = (byte) (bestDistances[i] & 0xFF);
        }

        v[p++] = (byte) unlockedLevels;
        if (hasBonus)
            v[p] = 1;
        p++;
        v[p++] = (byte)difficulty;

        if (GameScreen.getLocaleTable().length > 1)
            v[p++] = (byte)continues;

        v[p++] = (byte) ((bestCombo >> 24) & 0xFF);
        v[p++] = (byte) ((bestCombo >> 16) & 0xFF);
        v[p++] = (byte) ((bestCombo >> 8) & 0xFF);
        v[p] = (byte) (bestCombo & 0xFF);

        GameScreen.writeRecord("w", v);
    }

    private static final void loadProgress() {

        hasBonus = true;
        if (GameScreen.getString(7) != null && GameScreen.getLocaleTable().length > 1)
            continues = 1 + GameScreen.getLocale();

        byte[] v = GameScreen.readRecord("w");
        if (v != null) {
            int p = 0;

            for ( int i = 0; i < 10; ++i ) {
                bestStars[i] = v[p++];

                bestDistances[i] = (v[p++] & 0xFF) << 24;
                bestDistances[i] |= (v[p++] & 0xFF) << 16;
                bestDistances[i] |= (v[p++] & 0xFF) << 8;
                bestDistances[i] |= (v[p++] & 0xFF);
            }

            unlockedLevels = (int)v[p++];
            byte rbonus = v[p++];
            if (rbonus == 0)
                hasBonus = false;
            difficulty = v[p++];

            if (GameScreen.getLocaleTable().length > 1)
                continues = v[p++];

            bestCombo = (v[p++] & 0xFF) << 24;
            bestCombo |= (v[p++] & 0xFF) << 16;
            bestCombo |= (v[p++] & 0xFF) << 8;
            bestCombo |= (v[p] & 0xFF);
        }
    }

    // Scenes

    private static final void enterState(int newState) {

        GameScreen.clearSoftKeys();

        boardDirty = true;
        needsRedraw = true;
        GameScreen.renderFrame();

        if (labels == null && continues != 0) {
            int w = GameScreen.getScreenWidth();
            
            labels = Menu.wrapText(GameScreen.readString(2),
                              Menu.titleFont, w);

            helpTexts = new String[5][];

            {
                int cw = w;

                helpTexts[0] = Menu.wrapText(GameScreen.readString(96),
                                      Menu.textFont, cw);

                helpTexts[1] = Menu.wrapText(GameScreen.readString(75) ,
                                      Menu.textFont, cw);

                helpTexts[2] = Menu.wrapText(GameScreen.readString(97),
                                      Menu.textFont, cw);

                helpTexts[3] = Menu.wrapText(GameScreen.readString(98),
                                      Menu.textFont, cw);

                helpTexts[4] = Menu.wrapText(GameScreen.readString(219),
                                      Menu.textFont, cw);
            }
        }

        if (newState == 2) {
            if (currentScene == 0 || currentScene == 5 || currentState == 5) {
                TileMap.clearBuffer();
                menuSelection = currentScene;

                if (currentState == 5)
                    menuSelection = 5;
            }
        }

        gaugeValue = 0;

        currentState = newState;
        currentScene = 1;
    }

    private static final void scrollPlayer(int amount) {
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
            soundId = 116;
            barMode = 0;

            enterState(5);

            recoverTimer = 2000;

            return;
        }

        if (pt < 2100 && recoverTimer >= 2100) {
            for (int i = 127; --i >= 0;) {
                if (actors[i] != null && actors[i].type == 8)
                    setSeed(i);
            }
        }

        else if (recoverTimer > 6000) {
            for (int i = 256; --i >= 0;) {
                if (actors[i] != null && actors[i].cell == -1) {
                    if (actors[i].type == 77) {
                        recoverTimer -= 2000;
                        ballTimer = 200;
                        TileMap.insertCell(i);

                        break;
                    }

                    else if (actors[i].type == 8) {
                        ballTimer = 200;
                        TileMap.insertCell(i);

                        saveBuffer[actorCount++] = (byte)i;
                        break;
                    }
                }
            }

            if (recoverTimer > 6000 + 5000) {
                togglePause();
                recoverTimer = 0;
                setSeed(0);
            }
        }
    }

    private static final void updateActors(int dt) {
        if (gameMode == 0)
            delay = 5000;

        final int fdmg = derivedStats[0][0];

        comboMultiplier = 0;
        bonusPoints = 0;

        Actor player;

        if ((player = actors[0]).state != 6)
            chooseTarget();

        if (player.vars[3] == 1)
            comboScore += dt;

        if (activeTarget != -1) {
            int anim = 1;
            if (player.state == 1 && player.vars[3] == 1)
                anim = 0;
            Actor indicator = uiActors[0];

            if (anim != indicator.animation)
                indicator.setAnimation(anim, false);

            indicator.update(dt);
        }

        if (player.state == 5) {
            player.vars[6] -= dt;

            if (player.vars[6] <= animTables[4][7])
                attackArea(player.x >> 16, player.y >> 16, animTables[4], 0);
        }

        else if (player.vars[3] != 1 && !exitRequested) {
            if (player.health > 0)
                scrollPlayer(dt);
        }

        else {
            if (player.state == 6 || activeTarget != -1)
                player.vars[6] -= dt;

            if (exitRequested)
                player.vars[6] = -1;

            uiActors[1].update(dt);

            short frameType = actorDefs[0][7];

            if (player.state == 6) {
                frameType = 6;
                player.vars[6] = animTables[6][7];
            }

            if (activeTarget != -1 && player.vars[6] <= animTables[frameType][7] || exitRequested) {
                alertNearby(0);

                do {
                    moveToward(0, activeTarget, frameType, 0);

                    if (frameType == 1) {
                        moveToward(0, activeTarget, frameType, 0);
                        moveToward(0, activeTarget, frameType, 0);
                    }

                    if (frameType == 6) {
                        moveToward(0, -1, 6, 8);
                        moveToward(0, -1, 6, -8);

                        player.state = 1;
                    }

                    else
                        checkHazards();

                    player.vars[6] += animTables[frameType][0];
                } while (frameType != 6 && player.vars[6] < 0);
            }

            if (activeTarget == -1) {
                freezeTimer -= dt;

                if (freezeTimer <= 0) {
                    player.vars[3] = 0;
                    player.vars[7] &= ~1;
                }
            }

            exitRequested = false;
        }

        updateActors2(dt);

        if (recoverTimer != 0)
            updateSpawns(dt);

        updateBars(dt);

        checkLevelOver(false);

        updateCombo();

        updateTimers();

        updateProjectiles2(dt);
        updateProjectiles(dt);
        updateParticles(dt);

        final short[] pathCells = TileMap.getPathArray();
        updateAnimation(player);

        if (player.state != 1)
            player.update(dt);

        for (int i = TileMap.getDrawCount(); --i >= 0;) {
            Actor other = actors[pathCells[i]];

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

    private static final void spawnActorAt(int x, int y) {
        int m = actorDefs[0][5] & 0xFFFF;
        int ps = actors[0].health;

        if ((ps <= m >> 2 && TileMap.nextRandom() % 3 < 2)
            || (ps <= m >> 1 && TileMap.nextRandom() % 3 == 0)) {

            for (int i = 267; --i >= 265;) {
                if (actors[i].state == 0) {
                    Actor bl = actors[i];

                    bl.x = ((x & 0xFFFF0000) | 0x8000);
                    bl.y = ((y & 0xFFFF0000) | 0x8000);
                    bl.cell = -1;
                    bl.lifetime = 12000;

                    bl.state = 1;
                    TileMap.insertCell(i);

                    return;
                }
            }
        }
    }

    private static final void updateProjectiles(int dt) {
        Actor bl;

        for (int i = 267; --i >= 265;) {
            if ((bl = actors[i]).state != 0) {
                bl.lifetime -= dt;

                if (bl.lifetime <= 0) {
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

                if (bl.finished == true) {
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

        g.drawImage(hudImages[0], 0, 29 - hudImages[0].getHeight(), 20);
        if (botDisp)
            g.drawImage(hudImages[0], 0, sh - hudImages[0].getHeight(), 20);

        g.drawImage(hudImages[1], sw - hudImages[1].getWidth(), sh - hudImages[1].getHeight(), 20);

        g.fillRect(0, 29, sw, 1);
        g.fillRect(0, sh - wt + 4 - 1, sw, 1);

        g.setColor(0x7D283D);
        g.fillRect(0, 30, sw, 2);
        g.fillRect(0, sh - wt + 1, sw, 2);

        if (!botDisp) {
            Actor sprite = uiActors[2];
            sprite.setAnimation(0, false);

            int digitW = sprite.getWidth();
            int digitH = sprite.getHeight();

            drawNumber(derivedStats[0][0], 100000, sw - 4 - digitW * 6, wt - digitH >> 1, digitW, g, false);

            sprite.setAnimation(1, false);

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
                sprite.setFrame(sgw * delay / 15000);
                sprite.draw(g, 0, sh);

                if (cg > 0) {
                    int cx = sprite.getWidth() + 2, cy = sh - (sprite.getHeight() + digitH >> 1);
                    Actor digitActor = uiActors[2];

                    digitActor.setAnimation(0, false);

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
                && (pauseTimer == 0 || !awaitingInput) && comboTimer == 0 && recoverTimer == 0) {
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
                    final byte[] sb = animData[cameraX];

                    soundId = sb[cameraY * 3 + 2] & 0xFF;
                    barMode = sb[cameraY * 3 + 3];

                    enterState(5);
                    cameraY++;

                    if (cameraY < (sb.length - 1) / 3) {
                        cameraTarget = indexOfSprite(sb[cameraY * 3 + 1]);
                    }

                    else {
                        awaitingInput = false;

                        cameraTarget = 0;
                        togglePause();
                    }

                    setSeed(cameraTarget);
                }
            }
        }

        // Move the offsets faster while pauseTimer is set
        if (pauseTimer != 0)
            dt <<= 2;

        for (int i = 2; --i >= 0; ty = tx) {
            if (ty < hudOffsets[i]) {
                hudOffsets[i] = Math.max(ty, hudOffsets[i] - dt);
            }

            else if (ty > hudOffsets[i]) {
                hudOffsets[i] = Math.min(ty, hudOffsets[i] + dt);
            }
        }

        int dd = Math.max(1, scrollSpeed),
            sfx = actors[cameraSource].x, sfy = actors[cameraSource].y;

        cameraX2 = sfx + ( ((actors[cameraTarget].x - sfx) >> 8) * hitCount / dd << 8 );
        cameraY2 = sfy + ( ((actors[cameraTarget].y - sfy) >> 8) * hitCount / dd << 8 );
    }

    private static final void checkHazards() {
        Actor hazard = actors[264];
        Actor player = actors[0];

        short[] ta = player.getAnimData();
        int pos = player.animPos;
        int n = ta[pos++];

        // Look for the first hazard event of the current animation
        while (--n >= 0) {
            if (ta[pos] != 2) {
                pos += 5;
                continue;
            }

            if (hazard.state == 0) {
                int cellIndex = player.cell;
                int facing;

                if ((facing = player.vars[7]) == 6) {
                    if ((player.x >> 16) > 0 && TileMap.isOccupied(cellIndex - 1, 0))
                        return;
                }

                else if (facing == 0 && (player.y >> 16) > 0 && TileMap.isOccupied(cellIndex - TileMap.mapWidth, 0)) {
                    return;
                }

                hazard.state = 1;
                hazard.cell = -1;

                refreshTarget();
                hazard.setAnimation(actorDefs[0][7], false);
            }

            break;
        }
    }

}
