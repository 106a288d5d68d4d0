import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: the MIDlet, started as MicroEmulator starts it, asks the first-start questions and reaches its main menu. */
public class GameStartTest
{
  @Test
  public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception
  {
    Phone.start();
    Phone.menu(19);
    // Choosing the second language row makes the next question German.
    Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
    Phone.menu(12);
    assertEquals("Ton einschalten?", Phone.text(76));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("currentScene", 4, 5000);
    Phone.waitFor("currentScene", 3, 5000);
    Phone.menu(0);
  }
}
