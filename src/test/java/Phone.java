import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Test helper: starts the game jar in MicroEmulator as a phone does, presses keys and reads the game's state. */
public class Phone
{
  /**
   * Negative codes are the emulator's soft and arrow keys. Digit keys are passed as their char
   * codes.
   */
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  /** Start the MIDlet from the packaged jar; its record stores are files in a new folder for each test JVM. */
  public static void start() throws Exception
  {
    // The first start in a JVM points user.home at a new temp folder named "phone…". Later starts
    // see "phone" in the path and reuse it, so record stores survive restarts in one JVM only.
    if (!System.getProperty("user.home").contains("phone"))
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
    // "--rms file" keeps record stores as files. The game.jar property overrides the jar path.
    org.microemu.app.Headless.main(new String[] {"--rms", "file", System.getProperty("game.jar", "target/dcwasabi.jar")});
    // Scene 2 is the menu scene that menu() also waits for.
    waitFor("currentScene", 2, 20000);
  }

  /** End the running MIDlet as the phone does, then start it again. */
  public static void restart() throws Exception
  {
    // The 300 ms lets the old MIDlet finish before the next start.
    MIDletBridge.getMIDletAccess().destroyApp(true);
    Thread.sleep(300);
    start();
  }

  /** Press and release keys: chars '0'-'9', '*', '#' or the codes above. */
  public static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(key);
      // Each key takes about 200 ms: 60 ms down and 140 ms up.
      Thread.sleep(60);
      display.keyReleased(key);
      Thread.sleep(140);
    }
  }

  /** Read a static field of a game class. */
  public static Object get(String cls, String name) throws Exception
  {
    // Game classes are reached through the running MIDlet's class loader, so a MIDlet must be
    // current or getClass fails with a NullPointerException.
    Class c = Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Start the game again (the record stores stay), answer the language question if asked and "Enable sound?" with the key. */
  public static void startAgain(int soundKey) throws Exception
  {
    if (MIDletBridge.getCurrentMIDlet() == null) start(); else restart();
    // The language question (menu 19) appears only while no language is stored.
    if (get("menuId").equals(19)) press(SOFT_LEFT);
    menu(12);
    press(soundKey);
  }

  /** The string with this id in the game's current language. */
  public static String text(int id) throws Exception
  {
    return (String) Class.forName("GameScreen", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
        .getMethod("getText", int.class).invoke(null, id);
  }

  public static Object get(String name) throws Exception
  {
    return get("DCWasabi", name);
  }

  public static void set(String name, Object value) throws Exception
  {
    set("DCWasabi", name, value);
  }

  /** Write a static field of a game class. */
  public static void set(String cls, String name, Object value) throws Exception
  {
    Field f = Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** Call a static method (any access) of a game class; the first declared method with this name and argument count. */
  public static Object call(String cls, String name, Object... args) throws Exception
  {
    Class c = Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    // With overloads of the same arity, whichever getDeclaredMethods lists first is called.
    // Reflection unwraps boxed arguments for primitive parameters.
    for (java.lang.reflect.Method m : c.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
      {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(cls + "." + name);
  }

  /** Wait until a DCWasabi field holds the value; fails on time-out. */
  public static void waitFor(String name, Object value, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    // A missing MIDlet, as during a restart, counts as not yet. The value must be boxed as the
    // field's type, e.g. Integer, for equals to match.
    while (MIDletBridge.getCurrentMIDlet() == null || !value.equals(get(name)))
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError(name + " = " + (MIDletBridge.getCurrentMIDlet() == null ? "no MIDlet" : get(name)) + ", waited for " + value);
      Thread.sleep(50);
    }
  }

  /** Wait until the menu screen with this id is shown. */
  public static void menu(int id) throws Exception
  {
    // A menu counts as shown only once the menu scene (2) is current as well.
    waitFor("menuId", id, 15000);
    waitFor("currentScene", 2, 15000);
  }
}
