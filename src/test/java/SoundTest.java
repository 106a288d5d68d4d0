import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** Job 11: music is started and stopped per screen through GameScreen's clips; sound off plays nothing. */
public class SoundTest
{
  /** State of the AudioClip stand-in that GameScreen holds for this resource id (1 = playing). */
  static int state(int id) throws Exception
  {
    // Keyed by the Integer resource id. An id with no clip gives null, and getClass then throws
    // NullPointerException.
    Object clip = ((Hashtable) Phone.get("GameScreen", "audioClips")).get(Integer.valueOf(id));
    return clip.getClass().getField("state").getInt(clip);
  }

  static void assertPlaying(int id) throws Exception
  {
    // assertSame also fails when another clip was started after this one.
    assertSame("clip " + id, ((Hashtable) Phone.get("GameScreen", "audioClips")).get(Integer.valueOf(id)),
        Phone.get("com.samsung.util.AudioClip", "lastPlayed"));
    assertEquals("clip " + id, 1, state(id));
  }

  @Test
  public void musicFollowsTheScreensAndSoundOffPlaysNothing() throws Exception
  {
    Phone.start();
    Phone.menu(19);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(12);
    Phone.press(Phone.SOFT_LEFT);                      // Enable sound? Yes
    Phone.waitFor("currentScene", 3, 5000);
    assertPlaying(65543);                              // title music
    Phone.menu(0);
    assertPlaying(65544);                              // menu music
    assertEquals(0, state(65543));
    Phone.press(Phone.SOFT_LEFT);                      // Play: the tutorial (level variant 0)
    Phone.menu(15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("currentSound", 65540, 15000);
    assertPlaying(65540);
    assertEquals(0, state(65544));
    Phone.press(Phone.SOFT_RIGHT);                     // pause menu: the level music stops
    Phone.menu(5);
    assertEquals(0, state(65540));
    Phone.press(Phone.SOFT_RIGHT);                     // back to the main menu: menu music again
    Phone.menu(0);
    assertPlaying(65544);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
    Phone.menu(4);
    Phone.press(Phone.FIRE);                           // Options: sound off
    // Turning sound off stops the menu music at once, while still in Options.
    assertEquals(0, state(65544));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
    assertEquals(0, state(65544));

    // lastPlayed must stay null after this, so no clip may start on the way to the main menu once
    // sound is declined.
    Phone.restart();
    Phone.menu(12);
    Phone.press(Phone.SOFT_RIGHT);                     // Enable sound? No
    Phone.menu(0);
    assertNull(Phone.get("com.samsung.util.AudioClip", "lastPlayed"));
  }
}
