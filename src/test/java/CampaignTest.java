import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 2 and 3: a campaign stage played from the main menu; the tutorial and the challenges started from the Play menu. */
public class CampaignTest
{
  /** Each test starts the game again (the record stores stay), answers the start questions and skips the splash screens. */
  @Before
  public void mainMenu() throws Exception
  {
    // Starting again keeps the record stores, so earlier progress is still there; startAgain also
    // answers the sound question with the right soft key.
    Phone.startAgain(Phone.SOFT_RIGHT);
    // The splash scenes come as 4 and then 3. The pause gives each one time to show before 5 skips
    // it.
    for (int scene = 4; scene >= 3; scene--)
    {
      Phone.waitFor("currentScene", scene, 5000);
      Thread.sleep(600);
      Phone.press('5');
    }
    Phone.menu(0);
  }

  /**
   * This only finds fields declared on the object's own class, not inherited ones, and throws
   * NoSuchFieldException otherwise.
   */
  static Object field(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static int num(Object o, String name) throws Exception
  {
    // This throws ClassCastException unless the field holds an int.
    return (Integer) field(o, name);
  }

  /**
   * The field must accept an int through setInt.
   */
  static void set(Object o, String name, int value) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(o, value);
  }

  /**
   * An entry may be null, which is why the bonus loop below checks for it.
   */
  static Object actor(int i) throws Exception
  {
    return ((Object[]) Phone.get("actors"))[i];
  }

  /** A field of the menu on screen (rows: text, locked; title). */
  static Object menu(String name) throws Exception
  {
    return field(Phone.get("currentMenu"), name);
  }

  /**
   * Column 0 of row i. Below, row 3 counts kills, row 0 is the score and row 1 is the bonus.
   */
  static int stat(int i) throws Exception
  {
    return ((int[][]) Phone.get("derivedStats"))[i][0];
  }

  /**
   * The condition is polled every 5 ms and checked once more after the deadline passes. Exceptions
   * thrown by the condition propagate.
   */
  static void until(Callable<Boolean> done, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!done.call())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(5);
    }
  }

  /**
   * The 100 ms after the release lets the game handle it before the next step.
   */
  static void hold(int key, int ms) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    Thread.sleep(ms);
    display.keyReleased(key);
    Thread.sleep(100);
  }

  /** After a level loads: close its dialogs and hints with 5 (and skip the camera's tour) until it is played. */
  static void play() throws Exception
  {
    // Scene 5 is a dialog. Nothing is pressed until the first one shows.
    until(() -> Phone.get("currentScene").equals(5), 20000);
    // quiet goes back to 0 after every press, so the loop ends only after 1500 ms with no dialog
    // and no awaited input. The level must then be in scene 0.
    for (int quiet = 0; quiet < 1500; quiet += 100)
    {
      if (Phone.get("currentScene").equals(5) || Boolean.TRUE.equals(Phone.get("awaitingInput")))
      {
        Phone.press('5');
        quiet = 0;
      }
      Thread.sleep(100);
    }
    assertEquals(0, Phone.get("currentScene"));
  }

  /** Put the hero on a free cell beside cell (x, y) and walk towards it for ms (330 ms: into its middle). */
  static void toward(int x, int y, int ms) throws Exception
  {
    int w = (Integer) Phone.get("TileMap", "mapWidth"), h = (Integer) Phone.get("TileMap", "mapHeight");
    int[] cells = (int[]) Phone.get("TileMap", "cellBits");
    // Each entry holds a neighbour's offset and the key that walks from that neighbour toward (x,
    // y). If no neighbour is free, the hero is not moved.
    for (int[] d : new int[][] {{0, 1, '2'}, {0, -1, '8'}, {1, 0, '4'}, {-1, 0, '6'}})
    {
      int nx = x + d[0], ny = y + d[1];
      // Only a neighbour inside the map whose cell lacks bit 0x40000000 is used. The hero is
      // placed at that cell's middle in 16.16 fixed point, e.g. cell 3 gives 3 << 16 | 0x8000 =
      // 0x38000.
      if (nx >= 0 && ny >= 0 && nx < w && ny < h && (cells[ny * w + nx] & 0x40000000) == 0)
      {
        set(actor(0), "posX", nx << 16 | 0x8000);
        set(actor(0), "posY", ny << 16 | 0x8000);
        hold(d[2], ms);
        return;
      }
    }
  }

  /** Go up to the living enemies in turn until the auto-aimed gun (and 5) has killed count more, or all of them. */
  static void kill(int count) throws Exception
  {
    // next is a one-element array so the lambda can change it between polls.
    int goal = stat(3) + count;
    int[] next = {0};
    until(() -> {
      int n = (Integer) Phone.get("actorCount");
      byte[] ids = (byte[]) Phone.get("actorSlots");
      boolean alive = false;
      for (int i = 1; i < n; i++) alive |= num(actor(ids[i]), "health") > 0;
      // Slot 0 is the hero. With n <= 1 no enemy is alive, so this returns before the % (n - 1)
      // below could divide by zero.
      if (stat(3) >= goal || !alive) return true;
      // The index cycles over 1..n-1, e.g. with n = 4: 0 → 1, 1 → 2, 2 → 3, 3 → 1.
      Object enemy = actor(ids[next[0] = next[0] % (n - 1) + 1]);
      if (num(enemy, "health") > 0) toward(num(enemy, "posX") >> 16, num(enemy, "posY") >> 16, 100);
      // At most 10 presses per round, stopping as soon as the goal is met.
      for (int t = 0; t < 10 && stat(3) < goal; t++) Phone.press('5');
      return false;
    }, 90000);
  }

  /** Walk into the exit zone (trigger zone of type 1) and press the action key until the level ends. */
  static void exit() throws Exception
  {
    // Zone bytes 0 and 1 are the cell x and y, and byte 6 is the type. Only the first exit zone is
    // used, and nothing happens without one.
    for (byte[] zone : (byte[][]) Phone.get("triggerZones"))
      if (zone != null && zone[6] == 1)
      {
        toward(zone[0], zone[1], 330);
        until(() -> {
          Phone.press('5');
          // The level has ended once levelEndTimer leaves 0.
          return !Phone.get("levelEndTimer").equals(0);
        }, 30000);
        return;
      }
  }

  /** Job 2. */
  @Test
  public void firstPlayIsTheTutorialThenTheNextStageIsPlayed() throws Exception
  {
    Phone.set("unlockedLevels", 0);      // a new player
    Phone.press('5');                     // Play: the tutorial's info screen
    Phone.menu(15);
    assertEquals(0, Phone.get("gameMode"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);                       // weapons 2-4 locked
    assertArrayEquals(new boolean[] {false, true, true, true}, (boolean[]) menu("locked"));
    Phone.press('5');
    play();
    Object hero = actor(0);
    int x = num(hero, "posX");
    hold('6', 300);                       // moves
    assertTrue(num(hero, "posX") > x);
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed('6');              // 6 held, 2 pressed and released: back to 6
    Thread.sleep(200);
    display.keyPressed('2');
    Thread.sleep(200);
    display.keyReleased('2');
    Thread.sleep(200);
    assertEquals(2, num(hero, "state"));
    assertEquals(2, ((int[]) field(hero, "vars"))[8]);
    display.keyReleased('6');
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');   // area special
    until(() -> num(hero, "state") == 5, 2000);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
    kill(1);                              // shoots the enemy it faces (5: the power shot)
    assertTrue(stat(3) >= 1);
    // Walks into each actor of type 13 in turn, checking slots up to 255, until the bonus stat is
    // no longer 0.
    for (int i = 1; i < 256 && stat(1) == 0; i++)    // bonus: +500 to score and bonus
      if (actor(i) != null && num(actor(i), "type") == 13)
        toward(num(actor(i), "posX") >> 16, num(actor(i), "posY") >> 16, 330);
    assertTrue(stat(0) >= 500 && stat(1) == 500);
    kill(99);
    exit();
    Phone.menu(10);                       // results, the next stage unlocked
    assertEquals(1, Phone.get("unlockedLevels"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(20);
    Phone.press('5');                     // Stages: stage 1 open, stage 2 locked
    Phone.menu(14);
    // Only the first three rows are compared.
    assertArrayEquals(new boolean[] {false, false, true}, java.util.Arrays.copyOf((boolean[]) menu("locked"), 3));
    Phone.press('5');
    Phone.menu(15);
    assertEquals(1, Phone.get("gameMode"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);
    Phone.press('5');
    play();
    assertEquals(1, Phone.get("currentLevel"));
    kill(99);
    for (byte[] zone : (byte[][]) Phone.get("triggerZones"))
      if (zone != null && zone[6] == 1) zone[5] = (byte) 0xFF;    // an action zone with no node to highlight
    exit();                               // finishing level 1 loads level 2, the next of the stage
    assertEquals(-1, Phone.get("highlightedActor"));
    Phone.waitFor("currentLevel", 2, 10000);
    play();
  }

  /** Job 3. */
  @Test
  public void tutorialAndChallengesStartFromThePlayMenu() throws Exception
  {
    Phone.set("unlockedLevels", 1);       // the tutorial done: Play opens the Play menu
    Phone.press('5');
    Phone.menu(20);
    Phone.press('8', '8', '5');           // Tutorial
    Phone.menu(15);
    assertEquals(0, Phone.get("gameMode"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);
    Phone.press('5');
    Phone.waitFor("currentScene", 5, 20000);
    assertEquals(0, Phone.get("currentLevel"));
    Phone.press(Phone.SOFT_RIGHT);        // pause menu: Quit level
    Phone.menu(5);
    Phone.press('8', '8', '5');
    Phone.menu(6);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(0);
    ((byte[]) Phone.get("bestStars"))[8] = 20;      // endless mode reached level 41
    Phone.press('5');
    Phone.menu(20);
    Phone.press('8', '8', '8', '5');      // Challenges
    Phone.menu(15);
    assertEquals(9, Phone.get("gameMode"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(22);
    Phone.press('5');                     // Challenge 1
    Phone.menu(13);
    Phone.press('5');
    Phone.waitFor("currentScene", 5, 20000);
    assertEquals(131, Phone.get("currentLevel"));
  }
}
