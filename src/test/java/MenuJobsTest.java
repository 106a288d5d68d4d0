import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs as a player runs them: pause menu, options, help and about, saved progress, key code, exit. */
public class MenuJobsTest
{
  /** Each test starts the game again (the record stores stay) and answers the start questions (sound off). */
  @Before
  public void mainMenu() throws Exception
  {
    Phone.startAgain(Phone.SOFT_RIGHT);
    Phone.menu(0);
  }

  /** The text of a row of the menu on screen. */
  static String row(int i) throws Exception
  {
    // The field must be declared on the menu's own class.
    java.lang.reflect.Field f = Phone.get("currentMenu").getClass().getDeclaredField("text");
    f.setAccessible(true);
    return ((String[]) f.get(Phone.get("currentMenu")))[i];
  }

  /** Progress as finished stages leave it: 3 stages unlocked, stage 2 with 3 stars and 4321 points. */
  static void someProgress() throws Exception
  {
    Phone.set("unlockedLevels", 3);
    ((byte[]) Phone.get("bestStars"))[2] = 3;
    ((int[]) Phone.get("bestScores"))[2] = 4321;
  }

  @Test
  public void pauseMenuResumesChangesWeaponOpensOptionsGoesToMainMenuAndQuits() throws Exception
  {
    Phone.set("unlockedLevels", 0); // a new player: Play starts the tutorial
    Phone.press('5');
    Phone.menu(15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);
    Phone.press('5');
    Phone.waitFor("currentScene", 5, 15000); // the level's first dialog
    Object hero = ((Object[]) Phone.get("actors"))[0];
    Phone.press(Phone.SOFT_RIGHT);           // soft key: Menu
    Phone.menu(5);
    Phone.press('5');                        // Resume: the same level, not loaded again
    Phone.waitFor("currentScene", 5, 5000);
    // The same hero object shows that Resume did not load the level again.
    assertSame(hero, ((Object[]) Phone.get("actors"))[0]);
    // While hidden, the game is expected to show the pause menu. startApp then brings it back.
    MIDletBridge.getMIDletAccess().pauseApp(); // the phone hides the game (a call)
    Phone.menu(5);
    MIDletBridge.getMIDletAccess().startApp();
    Phone.press(Phone.DOWN, '5');            // Weapon, then back to the pause menu
    Phone.menu(13);
    Phone.press('5');
    Phone.menu(5);
    Phone.press(Phone.UP, '5');              // Options, Back
    Phone.menu(4);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(5);
    Phone.press(Phone.SOFT_RIGHT);           // Main menu: its first row Continue returns to the level
    Phone.menu(0);
    Phone.press('5');
    Phone.waitFor("currentScene", 5, 5000);
    assertSame(hero, ((Object[]) Phone.get("actors"))[0]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(5);
    Phone.press(Phone.DOWN, Phone.DOWN, '5'); // Quit level: No keeps it, Yes ends it
    Phone.menu(6);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(5);
    Phone.press('5');
    Phone.menu(6);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(0);
    assertEquals(false, Phone.get("gameInProgress"));
  }

  @Test
  public void optionsSwitchSoundHintsLanguageAndResetProgressAfterConfirmation() throws Exception
  {
    someProgress();
    Phone.press(Phone.DOWN, Phone.DOWN, '5');
    Phone.menu(4);
    Phone.press('5');                         // Sound on
    assertEquals(3, Phone.call("GameScreen", "getState"));
    Phone.press(Phone.DOWN, Phone.DOWN, '5'); // Hints off
    assertEquals(false, Phone.get("hintsEnabled"));
    int language = (Integer) Phone.call("GameScreen", "getLocale");
    Phone.press(Phone.DOWN, '5');             // Language: the other one
    Phone.menu(19);
    Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
    Phone.menu(4);
    // Switching gives the other locale, so the two locales are 0 and 1.
    assertEquals(1 - language, Phone.call("GameScreen", "getLocale"));
    Phone.press(Phone.UP, Phone.UP, '5');     // Reset progress: No keeps it, Yes clears it
    Phone.menu(17);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(4);
    assertEquals(3, Phone.get("unlockedLevels"));
    Phone.press('5');
    Phone.menu(17);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(18);
    assertEquals(0, Phone.get("unlockedLevels"));
    assertEquals(0, ((int[]) Phone.get("bestScores"))[2]);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(0);
  }

  @Test
  public void helpShowsHowToPlayControlsAndTipsAndAboutShowsItsTexts() throws Exception
  {
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
    Phone.menu(1);
    // These are pairs of screen id and text id. After each Back the cursor moves down to the next
    // row.
    int[] pages = {2, 65, 8, 105, 7, 212};      // how to play, controls, tips: screen and text
    for (int i = 0; i < 6; i += 2)
    {
      Phone.press('5');
      Phone.menu(pages[i]);
      assertEquals(Phone.text(pages[i + 1]), row(0));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.menu(1);
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
    Phone.press(Phone.DOWN, '5');               // About
    Phone.menu(3);
    assertEquals(Phone.text(63), row(0));
    assertEquals(Phone.text(64), row(3));
  }

  @Test
  public void progressAndLanguageAreKeptAcrossRestartsButSoundIsAskedAgain() throws Exception
  {
    someProgress();
    int language = (Integer) Phone.call("GameScreen", "getLocale");
    Phone.press(Phone.DOWN, Phone.DOWN, '5');
    Phone.menu(4);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
    Phone.menu(19);
    Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
    Phone.menu(4);
    Phone.press(Phone.SOFT_RIGHT);            // leaving Options saves
    Phone.menu(0);
    Phone.restart();
    // The language question (menu 19) is not asked because the stored language skips it.
    assertEquals(12, Phone.get("menuId")); // the code asks "Enable sound?" at every start
    assertEquals(1 - language, Phone.call("GameScreen", "getLocale"));
    assertEquals(3, Phone.get("unlockedLevels"));
    assertEquals(3, ((byte[]) Phone.get("bestStars"))[2]);
    assertEquals(4321, ((int[]) Phone.get("bestScores"))[2]);
  }

  /** Rule: "w" is 10 x {stars, s32 best score}, unlocked stages, hints, hint index, language + 1, s32 best online score (data.md 4). */
  @Test
  public void progressRecordHasTheDocumentedLayout() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The expected bytes are big-endian like DataOutputStream: 10 × (1 + 4) = 50 bytes, then 4
    // single bytes, a 4-byte int and a final 0 byte, 59 in all.
    for (int s = 0; s < 10; s++)
    {
      ((byte[]) Phone.get("bestStars"))[s] = (byte) s;
      ((int[]) Phone.get("bestScores"))[s] = 0x01020304 * s;
      out.writeByte(s);
      out.writeInt(0x01020304 * s);
    }
    Phone.set("unlockedLevels", 5);
    Phone.set("hintsEnabled", false);
    Phone.set("hintIndex", 2);
    Phone.set("bestOnlineScore", 0x7f00ff01);
    // Hints off is written as 0, and the language as locale + 1.
    out.write(new byte[] {5, 0, 2, (byte) (1 + (Integer) Phone.call("GameScreen", "getLocale"))});
    out.writeInt(0x7f00ff01);
    out.writeByte(0);
    // Leaving Options is what writes "w".
    Phone.press(Phone.DOWN, Phone.DOWN, '5');
    Phone.menu(4);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
    assertArrayEquals(bytes.toByteArray(), (byte[]) Phone.call("GameScreen", "readRecord", "w"));
  }

  @Test
  public void keyCodeOnTheMainMenuUnlocksEveryStage() throws Exception
  {
    Phone.press('9', '2', '7', '2', '2', '4');
    Phone.menu(26);
    assertEquals(8, Phone.get("unlockedLevels"));
    assertEquals(110, ((byte[]) Phone.get("bestStars"))[8]);
    assertEquals(Phone.text(204), row(0));
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(0);
  }

  @Test
  public void exitAsksThenTheMidletEndsItself() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(21);
    Phone.press(Phone.SOFT_RIGHT);            // No
    Phone.menu(0);
    Object game = MIDletBridge.getCurrentMIDlet();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(21);
    Phone.press(Phone.SOFT_LEFT);             // Yes
    // Waits up to 5 s, 50 × 100 ms, for another MIDlet to become current.
    for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == game; i++) Thread.sleep(100);
    assertNotSame(game, MIDletBridge.getCurrentMIDlet()); // notifyDestroyed: the phone is back in its launcher
  }
}
