import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every locale string id the code reads is in English and German, with the format tokens its caller fills in. */
public class StringDataTest {
  /** Ids read by DCWasabi, TournamentClient and GameScreen, and the levels' dialogs (107-134); "a-b" is a range. */
  static final String IDS = "0-2 5 6 46-49 53 54 56-71 74-89 91 92 94-134 164-179 191-204 206-208 210-212 214-231 "
      + "233 234 236 249 251-253 255 259-266 269-271 273 281 285-309";
  /** Format strings by the number of values formatString puts in: one (%U), two (%0U %1U), four (%0U-%3U). */
  static final String ONE = " 47 48 49 84 85 100 214 265 299 300 305 306 307 ", TWO = " 83 289 292 ", FOUR = " 91 ";
  /** Dialogs get one value (the endless level number) that they may show; all other strings are shown as they are. */
  static boolean dialog(int id) { return id == 116 || id >= 107 && id <= 134 || id >= 191 && id <= 203; }

  @Test
  public void everyStringInBothLanguages() throws Exception {
    LevelDataTest.boot();
    assertEquals(2, GameScreen.getLocaleTable().length);
    for (int locale = 0; locale < 2; locale++) {
      GameScreen.setLocale(locale);
      for (String range : IDS.split(" ")) {
        String[] ends = range.split("-");
        // A single id has one end, so "5" runs from 5 to 5.
        for (int id = Integer.parseInt(ends[0]); id <= Integer.parseInt(ends[ends.length - 1]); id++) {
          // The key is padded with spaces, like the lists, so " 4 " cannot match inside " 47 ".
          String text = GameScreen.getText(id), key = " " + id + " ", where = locale + ":" + id;
          assertTrue(where, text != null && text.trim().length() > 0);
          String[] values = new String[FOUR.contains(key) ? 4 : TWO.contains(key) ? 2 : ONE.contains(key) || dialog(id) ? 1 : 0];
          for (int i = 0; i < values.length; i++) {
            values[i] = "" + i;
            // Numbered tokens are required only where two or four values go in.
            if (values.length > 1) assertTrue(where, text.indexOf("%" + i + "U") >= 0);
          }
          if (ONE.contains(key)) assertTrue(where, text.indexOf("%U") >= 0);
          // No '%' may remain once the values are filled in. An unfilled token, or a literal '%',
          // fails here.
          assertEquals(where, -1, GameScreen.formatString(text, values).indexOf('%'));
        }
      }
    }
  }
}
