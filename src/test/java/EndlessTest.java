import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4, endless mode (stage 8), and the layout of its saved-run record "t". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.start();
  }

  /** Rule (data.md §4): "t" = 8 BE ints derivedStats[i][0], weapon, level (u8); 34 bytes, read once, rating recomputed. */
  @Test
  public void a_savedRunRecordLayout() throws Exception
  {
    int[][] stats = new int[8][2];
    // Each int is 0x010203ii, so big-endian it writes the bytes 1, 2, 3, i, e.g. i = 6 gives
    // 0x01020306.
    for (int i = 0; i < 8; i++)
      stats[i][0] = 0x01020300 + i;
    Phone.set("derivedStats", stats);
    ((short[][]) Phone.get("actorDefs"))[0][7] = 3;
    Phone.set("currentLevel", 130);
    // The weapon, actorDefs[0][7], is stored at t[32] and the level at t[33].
    Phone.call("DCWasabi", "saveState");
    byte[] t = (byte[]) Phone.call("GameScreen", "readRecord", "t");
    assertEquals(34, t.length);
    for (int i = 0; i < 32; i++)
      assertEquals(new byte[] {1, 2, 3, (byte) (i / 4)}[i % 4], t[i]);
    assertEquals(3, t[32]);
    assertEquals(130, t[33] & 0xFF);

    // Everything is cleared so that every value checked next must come from the record.
    Phone.set("derivedStats", new int[8][2]);
    ((short[][]) Phone.get("actorDefs"))[0][7] = 0;
    Phone.set("currentLevel", 0);
    assertEquals(true, Phone.call("DCWasabi", "hasSavedState"));
    Phone.call("DCWasabi", "loadState");
    stats = (int[][]) Phone.get("derivedStats");
    assertEquals(0x01020306, stats[6][0]);
    // Row 7 is not read back from the record but recomputed.
    assertEquals(Phone.call("DCWasabi", "computeRating"), stats[7][0]);
    assertEquals(3, ((short[][]) Phone.get("actorDefs"))[0][7]);
    assertEquals(130, Phone.get("currentLevel"));
    // Loading uses up the record.
    assertEquals(false, Phone.call("DCWasabi", "hasSavedState"));
  }

  /** Main menu > Play > Endless > (tournament: not now) > stage info > the block list. */
  static void openBlocks() throws Exception
  {
    Phone.menu(0);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(20);
    Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
    Phone.waitFor("currentScene", 9, 5000);
    // Polls every 50 ms with no time limit until the tournament client shows screen 19.
    while (!Integer.valueOf(19).equals(Phone.get("TournamentClient", "screenId")))
      Thread.sleep(50);
    Phone.press(Phone.SOFT_RIGHT);                     // not registered: play without the tournament
    Phone.menu(15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(16);
  }

  /** With the level's enemies beaten, stand the player in the exit zone (trigger type 1); 5 closes the dialogs and leaves. */
  static void reachExit() throws Exception
  {
    Phone.waitFor("levelEndTimer", 0, 15000);
    Phone.waitFor("currentScene", 0, 15000);
    Object[] actors = (Object[]) Phone.get("actors");
    Class a = actors[0].getClass();
    // Every other actor whose def has 1 in column 8 is given 0 health.
    for (int i = 1; i < actors.length; i++)
      if (actors[i] != null && ((short[][]) Phone.get("actorDefs"))[a.getField("type").getInt(actors[i])][8] == 1)
        a.getField("health").setInt(actors[i], 0);
    for (byte[] zone : (byte[][]) Phone.get("triggerZones"))
      if (zone != null && zone[6] == 1)
      {
        // The hero is put in the middle of the zone's cell. With several exit zones, the last one
        // wins.
        a.getField("posX").setInt(actors[0], zone[0] << 16 | 0x8000);
        a.getField("posY").setInt(actors[0], zone[1] << 16 | 0x8000);
        Phone.call("TileMap", "insertCell", 0);
      }
    int level = (Integer) Phone.get("currentLevel");
    // At most 50 presses, about 10 s, until the level number changes.
    for (int i = 0; i < 50 && level == (Integer) Phone.get("currentLevel"); i++)
      Phone.press('5');
    // Waits with no time limit until the end timer reaches 3100.
    while ((Integer) Phone.get("levelEndTimer") < 3100)
      Thread.sleep(50);
  }

  /** Job 4: a block, level after level, Save at a level's end, the best level and score kept, Continue after a restart. */
  @Test
  public void b_endlessRunIsSavedAndContinuedAfterARestart() throws Exception
  {
    Phone.menu(19);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(12);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.set("unlockedLevels", 1);                    // the tutorial is done
    openBlocks();
    Phone.press(Phone.SOFT_LEFT);                      // levels 1-5
    Phone.menu(13);
    Phone.press(Phone.SOFT_LEFT);
    reachExit();
    ((int[][]) Phone.get("derivedStats"))[0][0] = 1234; // the score of the kills
    Phone.press(Phone.SOFT_LEFT);                      // Next
    reachExit();
    assertEquals(23, Phone.get("currentLevel"));
    Phone.press(Phone.SOFT_RIGHT);                     // Save
    Phone.menu(24);
    Phone.press(Phone.SOFT_LEFT);

    // The record files stay because user.home keeps the same folder within this JVM.
    Phone.restart();
    Phone.menu(12);
    Phone.press(Phone.SOFT_RIGHT);
    openBlocks();
    assertEquals(2, ((byte[]) Phone.get("bestStars"))[8]);
    assertEquals(1234, ((int[]) Phone.get("bestScores"))[8]);
    Phone.press(Phone.SOFT_LEFT);                      // Continue
    Phone.waitFor("currentScene", 0, 15000);
    assertEquals(23, Phone.get("currentLevel"));
    assertEquals(1234, ((int[][]) Phone.get("derivedStats"))[0][0]);
    // Continue uses up the saved run.
    assertNull(Phone.call("GameScreen", "readRecord", "t"));
  }
}
