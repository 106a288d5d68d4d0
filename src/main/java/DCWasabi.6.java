import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class DCWasabi extends GameCanvas2 {
  private static boolean hasResume;

  public static int gameMode;

  private static Image[] spriteImages;

  private static final int[] labelIds = {171, 179, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177, 170, 178,
      5, 6, 215, 216};

  private static int viewX;

  private static int actorTotal;

  private static int actorCount;

  private static int viewY;

  public static Actor[] actors;

  private static short[][][] frameTables;

  public static short[][] actorDefs;

  public static short[][] animTables;

  private static byte[] saveBuffer;

  private static int currentLevel;

  private static byte[] mapData;

  private static byte[] layerData;

  private static Image[] bgImages;

  private static Image[] buttonImages;

  private static Image[] bulletImages;

  private static int[] tileIds;

  public static int stageNumber;

  private static int delayTicks;

  private static boolean[] flags;

  private static int gaugeValue;

  private static int lastPhase;

  private static int menuTimer;

  private static int currentScene = -1;

  private static int sceneTimer;

  private static boolean paused;

  private static int currentState;

  private static int flashTimer;

  private static int cursorX;

  private static int cursorY;

  public static int lives;

  private static int unlockedLevels;

  private static byte[] bestStars = new byte[10];

  public static int fadeAlpha;

  private static int comboTimer;

  private static int comboMultiplier;

  private static int bonusPoints;

  private static int cooldown;

  private static int delay;

  private static int[][] derivedStats;

  private static int spawnTimer;

  private static Actor bossSprite;

  private static int fadeCounter;

  private static int targetX;

  private static int targetY;

  private static int pauseTimer;

  private static boolean awaitingInput;

  private static int levelTime;

  private static short[][] effectSlots;

  private static int activeEffects;

  private static int accumulator;

  private static boolean needsRedraw;

  private static int phaseStep;

  private static byte[] keyHistory = new byte[8];

  private static boolean keyPending;

  private static int bonusTimer;

  private static int lastKey;

  private static int menuSelection;

  private static boolean keyReady;

  private static boolean keyReleased;

  private static int keyHistoryLength;

  private static int[] hudOffsets;

  private static int fromActor;

  private static int hitCount;

  private static int fireCooldown;

  private static int ballTimer;

  private static boolean exitRequested;

  public static int activeTarget;

  private static int bossTimer;

  public static Actor[] uiActors;

  public static Image[] hudImages;

  private static boolean boardDirty;

  private static int[][] hitboxes;

  private static int continues;

  private static int[] cellIds;

  private static int[] cellOffsets;

  private static int lastScreen;

  private static int nextScreen;

  private static int currentSound;

  private static boolean gameOver2;

  private static boolean leftHeld;

  private static Menu currentMenu;

  private static Menu dialogPanel;

  private static Actor[] actorLayers;

  private static TournamentClient extras;

  // Runs one loading phase; returns true when the caller may go straight on to the next phase
  private final boolean loadStep() {
    lastPhase = 332;
    if (gaugeValue == 0) {
      currentSound = -1;
      GameScreen.releaseCurrentClip();
      paused = false;
      releaseResources();
    } else if (gaugeValue == 1) {
      int index = 8;
      while (--index >= 0)
        derivedStats[index][1] = derivedStats[index][0];
      try {
        TileMap.loadLookup();
        loadLevel(GameScreen.openStream(65538), lives);
      } catch (IOException e) {
      }
    } else if (gaugeValue == 2) {
      initUi();
      initSprites();
      if (actorLayers == null) {
        int[] ids;
        actorLayers = new Actor[(ids = new int[] {262192, 262196, 262202, 262207, 262212}).length];
        int length = ids.length;
        while (--length >= 0)
          actorLayers[length] = new Actor(Actor.loadFrames(0, ids[length], 0), true);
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
      bossSprite = new Actor(defs, true);
      hudImages = new Image[2];
      hudImages[0] = Actor.loadImage(262249, 0);
      hudImages[1] = Actor.loadImage(262251, 0);
    } else {
      if (gaugeValue != 3) {
        int index;
        if ((index = gaugeValue - 4) < 39) {
          if (TileMap.typeEnabled[index]) {
            bgImages[index] = Actor.loadImage(cellIds[index], 0);
            return false;
          }
        } else {
          index -= 39;
          if (index < 32) {
            cellIds = null;
            if (TileMap.shapeEnabled[index]) {
              bulletImages[index] = Actor.loadImage(cellOffsets[index], 0);
              buttonImages[index] = Actor.loadImage(cellOffsets[index + 32], 0);
              return false;
            }
          } else {
            index -= 32;
            if (index >= 256) {
              if (gaugeValue == lastPhase) {
                TileMap.releaseLevelData();
                hitboxes = (int[][]) null;
                Actor.clearFrameCache();
                Actor.clearImageCache();
                GameScreen.clearCaches();
                byte[] bs = new byte[actorCount];
                System.arraycopy(saveBuffer, 0, bs, 0, actorCount);
                saveBuffer = bs;
                clearTables();
                effectSlots = new short[10][3];
                activeEffects = 0;
                TileMap.prepareLevel();
                hudOffsets = new int[2];
                fireCooldown = 0;
                fromActor = 0;
                hitCount = 0;
                pauseTimer = -400;
                awaitingInput = false;
                setViewMode(0);
                TileMap.resetRoutes();
                activeTarget = -1;
                currentLevel = -1;
                flashTimer = 0;
                ballTimer = 0;
                delayTicks = 0;
                flags = new boolean[actorTotal];
                cooldown = 0;
                delay = 0;
                comboTimer = 0;
                bonusTimer = 2000;
                levelTime = 0;
                exitRequested = false;
                TileMap.createBuffer();
                startLevel();
                hasResume = false;
                phaseStep = 0;
                saveProgress();
                paused = true;
              }
              return false;
            }
            cellOffsets = null;
            byte[] bs;
            if ((bs = TileMap.extraRecords[index]) != null) {
              createSprite(bs[1], bs[2], bs[0], bs.length == 4 ? (int) bs[3] : 255);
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

  private final void tick() {
    lastPhase = 2;
    if (leftHeld) {
      if (gaugeValue == 1) {
        recordResult(gameMode == 8 || fadeAlpha == 255 && actors[0].health > 0);
        leftHeld = false;
      }
    } else if (currentState == 0) {
      while (loadStep())
        gaugeValue++;
    } else if (gaugeValue == 1) {
      if (currentState == 2) {
        releaseImages();
        buildMenu2();
        if (gameOver2) {
          saveProgress();
          gameOver2 = false;
        }
      } else if (currentState == 5) {
        accumulator = 0;
        openMenu();
        startLevel();
      } else if (currentState == 4) {
        Actor.loadImage(327724, 0);
        Actor.loadImage(327734, 0);
      } else if (currentState == 10) {
        prepareNewGame();
        loadProgress();
        if (continues != 0 && GameScreen.getLocaleTable().length > 1)
          GameScreen.setLocale(continues - 1);
        extras = new TournamentClient();
        registerMenu();
        if (continues == 0 && GameScreen.getLocaleTable().length > 1) {
          nextScreen = 19;
          enterState(2);
        } else {
          nextScreen = 12;
          enterState(2);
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
  private static final void advance() {
    Actor actor;
    if (currentScene == 0 && (actor = actors[0]).health > 0 && actor.state != 5 && actor.state != 6) {
      if (pauseTimer != 0) {
        if (awaitingInput && lastKey == 53) {
          awaitingInput = false;
          hitCount = 0;
          openDialog();
        }
      } else {
        if (lastKey == 50)
          actor.params[8] = 0;
        else if (lastKey == 54)
          actor.params[8] = 2;
        else if (lastKey == 56)
          actor.params[8] = 4;
        else if (lastKey == 52)
          actor.params[8] = 6;
        if (lastKey == 50 || lastKey == 54 || lastKey == 56 || lastKey == 52)
          actor.state = 2;
        else
          setIdle();
        if (actor.params[3] == 0 || activeTarget == -1) {
          if (lastKey == 50)
            actor.params[7] = 0;
          else if (lastKey == 54)
            actor.params[7] = 2;
          else if (lastKey == 56)
            actor.params[7] = 4;
          else if (lastKey == 52)
            actor.params[7] = 6;
        }
        if (lastKey == 53) {
          if (actor.params[3] == 0)
            exitRequested = !performAction(true);
          else if (delay >= 5000 && activeTarget != -1 && actors[activeTarget].health > 0) {
            actor.state = 6;
            actor.params[6] = -1;
            delay -= 5000;
          } else if (activeTarget == -1) {
            exitRequested = true;
          }
        } else if (lastKey == 48) {
          actor.state = 5;
          actor.params[6] = -1;
          int slot = actorTotal;
          while (--slot >= 0)
            flags[slot] = false;
          delayTicks = 300;
          updateAnimation(actor);
        } else if (fadeCounter >= 65535) {
          if (lastKey == 42)
            comboTimer = 1;
          else if (lastKey == 35)
            fadeCounter = fadeCounter == 65535 ? 1048575 : 65535;
        }
      }
    }
    keyPending = false;
    keyReady = true;
  }

  private static final boolean canFire(Actor actor) {
    short[] data;
    if (((data = actorDefs[actor.type])[16] & 1) != 0 && actor.health <= (data[5] & 0xffff) >> 2 && actor.health > 0)
      return true;
    return false;
  }

  private static final void damageActor(int index, short[] data, int amount) {
    Actor actor;
    if ((actor = actors[index]).health > 0 && pauseTimer == 0) {
      if (data == animTables[4]) {
        if (flags[index])
          return;
        flags[index] = true;
      }
      actor.hit = true;
      int oldDelay = delay;
      actor.health -= data[1];
      short spawnFlag = data[6];
      short[] def;
      if ((def = actorDefs[actor.type])[8] == 1) {
        if (index == 0) {
          boardDirty = true;
          flashTimer = 400;
          if (fadeCounter == 1048575 || gameMode == 0)
            actor.health += data[1];
        } else {
          if (actor.params[4] == 0)
            alertNearby(index);
          if (spawnFlag != 0 && actor.health > 0) {
            derivedStats[0][0]++;
            if (data != animTables[6]) {
              cooldown += 100;
              delay += 100;
            }
          }
          if (actor.state != 3 && (def[16] & 0x20) == 0
              && isWithinRange(actor.x - actors[0].x, actor.y - actors[0].y, bossTimer - 30000)) {
            actor.state = 3;
            actor.timer = 300;
            actor.params[8] = amount;
          }
          chasePlayer(index);
        }
      }
      if (actor.health <= 0) {
        actor.state = 0;
        if (def[8] == 1) {
          if (index != 0) {
            if ((def[16] & 0x40) == 0) {
              if (gameMode != 0)
                spawnActorAt(actor.x, actor.y);
            } else if (actor.type == 7) {
              dropPickup();
            } else if (actor.type == 8) {
              dropPickup();
              setSeed(index);
            }
            if (spawnFlag != 0 && data != animTables[6]) {
              cooldown += 2000;
              delay += 2000;
            }
            bonusPoints += def[13];
            queueEffect(index, 0);
            comboMultiplier++;
            derivedStats[3][0]++;
          } else {
            comboTimer = 1;
            TileMap.spawnY = -1;
          }
          actor.resetState(0, false);
        } else {
          derivedStats[0][0] += def[13];
          TileMap.removeCell(index);
        }
        if (def[14] > 0) {
          ballTimer = 200;
          short[] effect;
          (effect = animTables[10])[4] = def[14];
          int y = actor.y - (def[3] << 15);
          int x;
          attackArea((x = actor.x - (def[2] << 15)) >> 16, y >> 16, effect, -1);
          placeHit(x, y, 1);
          revealRadius(x >> 16, y >> 16, effect[4] - 1);
        }
      }
      delay = Math.min(15000, delay);
      cooldown = Math.min(15000, cooldown);
      if (cooldown < 5000 && oldDelay / 5000 != delay / 5000)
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
      TournamentClient.handlePointer(keyState, eventType);
      return;
    }
    if (currentScene != 1) {
      if (leftHeld)
        return;
      int mapped;
      int isBack = (mapped = GameScreen.mapKeyCode(keyState)) == 53 && eventType == 0 ? 1 : 0;
      if (currentScene == 2) {
        // Typing 9 2 7 2 2 4 on the menu switches the cheat mode on
        if (eventType == 0 && fadeCounter < 65535) {
          int nextState;
          if (fadeCounter == 0 && keyState == 57)
            nextState = 1;
          else if (fadeCounter == 1 && keyState == 50)
            nextState = 2;
          else if (fadeCounter == 2 && keyState == 55)
            nextState = 3;
          else if (fadeCounter == 3 && keyState == 50)
            nextState = 4;
          else if (fadeCounter == 4 && keyState == 50)
            nextState = 5;
          else {
            if (fadeCounter == 5 && keyState == 52) {
              unlockedLevels = 8;
              bestStars[8] = 110;
              fadeCounter = 65535;
              nextScreen = 26;
              enterState(2);
              return;
            }
            nextState = 0;
          }
          fadeCounter = nextState;
        }
        currentMenu.handleKey(keyState, eventType);
        if (eventType == 0 && lastScreen == 19 && continues == 0 && GameScreen.getLocaleTable().length > 1) {
          GameScreen.setLocale(currentMenu.selectedIndex);
          GameScreen.clearSoftKeys();
          registerMenu();
          currentMenu.hide();
          return;
        }
      } else {
        if (eventType == 3 && keyState == 9) {
          exitToMenu(true);
        } else if (eventType == 3 && keyState == 15
            || isBack != 0 && currentScene == 0 && comboTimer >= 3000 && actors[0].health > 0
                && fadeAlpha != 255 && gameMode == 8) {
          checkLevelEnd();
        } else if (eventType == 3 && keyState == 16) {
          nextScreen = 24;
          enterState(2);
        } else if (currentScene == 5) {
          dialogPanel.handleKey(keyState, eventType);
          if (isBack == 0 && (eventType != 3 || keyState != 1))
            return;
          dialogPanel = null;
          currentState = 0;
          currentScene = 0;
          if (levelTime == 0)
            openDialog();
          startLevel();
          setIdle();
          return;
        }
        if (eventType == 0) {
          if ((currentScene == 4 || currentScene == 3) && cooldown >= 500)
            cooldown = 65535;
          if (keyReady) {
            resetFlags();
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
          menuSelection = mapped;
          keyReleased = true;
          // Drop the released key from the held keys and fall back to another held one
          if (keyHistoryLength > 1) {
            int writeIndex = 0;
            for (int readIndex = 0; readIndex < keyHistoryLength; readIndex++) {
              keyHistory[writeIndex] = keyHistory[readIndex];
              if (menuSelection == keyHistory[writeIndex]) {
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
          }
          resetFlags();
          keyHistoryLength--;
        }
      }
    }
  }

  private static final void chasePlayer(int index) {
    Actor actor;
    if (canFire(actor = actors[index])) {
      int dx = 2;
      int dy = 2;
      int playerX;
      if ((playerX = actors[0].x) > actor.x)
        dx = -2;
      int playerY;
      if ((playerY = actors[0].y) > actor.y)
        dy = -2;
      findPath(actor, (playerX >> 16) + TileMap.nextRandom() % TileMap.mapWidth / dx,
          (playerY >> 16) + TileMap.nextRandom() % TileMap.mapHeight / dy, -1);
      if (actor.state != 1) {
        actor.state = 4;
        actor.params[6] = 0;
        actor.params[3] = 0;
      }
    }
  }

  private static final void registerMenu() {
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
      enterState(10);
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
      hasResume = true;
      nextScreen = 5;
      enterState(2);
    }
  }

  private final void startLevel() {
    needsRedraw = true;
    boardDirty = true;
    GameScreen.clearSoftKeys();
    if (currentScene == 5 || currentState == 5) {
      if (dialogPanel == null)
        openMenu();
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
    setSoundMode(track, 255);
  }

  private static final void removeSaveByte(int value) {
    actorCount--;
    int writeIndex = 0;
    for (int readIndex = 0; readIndex <= actorCount; readIndex++) {
      if (saveBuffer[readIndex] != (byte) value)
        saveBuffer[writeIndex++] = saveBuffer[readIndex];
    }
  }
}
