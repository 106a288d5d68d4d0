/*
 * Tests the campaign rules by pressing keys through Phone, waiting for screens and reading or
 * setting game fields, with CampaignTest's helpers for menus, stats and actors. Before each test
 * the main-menu setup runs, and stageOne then walks the menus to start a chosen level of stage 1.
 * The tests check three things: the end-of-stage score, stars and saved bests; which rows are
 * locked as the rating rises; and hit damage, knock-back and the retry after death.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The campaign's rules: score and stars, the rating, unlocking, damage and death (level chaining: CampaignTest and here). */
public class RulesTest
{
  @Before
  public void mainMenu() throws Exception
  {
    new CampaignTest().mainMenu();
  }

  static boolean[] locked(int rows) throws Exception
  {
    // Arrays.copyOf trims the menu's flags to the given row count, or pads them with false if
    // there are fewer.
    return Arrays.copyOf((boolean[]) CampaignTest.menu("locked"), rows);
  }

  /** Stage 1 from the Play menu, after the tutorial; from its level start (1 = first, 2 = last). */
  static void stageOne(int level) throws Exception
  {
    Phone.set("unlockedLevels", 1);
    Phone.press('5');
    Phone.menu(20);
    Phone.press('5');
    Phone.menu(14);
    Phone.press('5');
    Phone.menu(15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);
    // currentLevel is set just before the last press, so the level that starts is the one asked
    // for.
    Phone.set("currentLevel", level);
    Phone.press('5');
    CampaignTest.play();
  }

  @Test
  public void theLastLevelEndsTheStageWithItsScoreStarsAndRating() throws Exception
  {
    stageOne(2);
    assertEquals(255, Phone.get("nextLevel"));
    CampaignTest.kill(99);
    CampaignTest.exit();
    Phone.menu(10);
    // Integer division gives a share of stat 5 in fifths, capped at 5. For example, score 300 with
    // stat 400 gives 1500 / 400 = 3 stars, and a score of 900 would give 11, capped to 5.
    int score = CampaignTest.stat(0), stars = Math.min(5 * score / CampaignTest.stat(5), 5);
    String[] rows = (String[]) CampaignTest.menu("text");
    assertTrue(Arrays.asList(rows).contains(Phone.text(48).replace("%U", "" + score)));
    assertTrue(Arrays.asList(rows).contains(Phone.text(49).replace("%U", "" + stars)));
    // Index 1 is stage 1's slot in both best tables.
    assertEquals(stars, ((byte[]) Phone.get("bestStars"))[1]);
    assertEquals(score, ((int[]) Phone.get("bestScores"))[1]);
    assertEquals(2, Phone.get("unlockedLevels"));
    Phone.press(Phone.SOFT_LEFT);         // the rating: 6 per finished stage plus its stars
    Phone.menu(20);
    assertEquals(Phone.text(47).replace("%U", "" + (6 + stars)), CampaignTest.menu("title"));
  }

  @Test
  public void stagesWeaponsAndChallengesUnlockWithProgress() throws Exception
  {
    byte[] stars = (byte[]) Phone.get("bestStars");
    Phone.set("unlockedLevels", 2);       // stage 1 done with 3 stars: rating 9
    stars[1] = 3;
    Phone.press('5');
    Phone.menu(20);
    assertTrue(locked(4)[3]);             // challenges
    Phone.press('5');
    Phone.menu(14);
    assertArrayEquals(new boolean[] {false, false, false, true}, locked(4));
    Phone.press('5');
    Phone.menu(15);
    // Each row holds the unlockedLevels value, then the stars for stages 1-3, 4-6 and 7 onward.
    int[][] steps = {{2, 4, 0, 0}, {5, 4, 3, 0}, {5, 4, 4, 0}, {8, 3, 3, 4}, {8, 3, 3, 5}};
    boolean[][] weapons = {{false, true, true, true}, {false, false, true, true}, {false, false, true, true},
        {false, false, false, true}, {false, false, false, true}, {false, false, false, false}};
    // The loop runs one time more than steps has rows, because weapons has an extra row. The first
    // pass checks the starting rating of 9.
    for (int i = 0; i <= steps.length; i++)
    {
      Phone.press(Phone.SOFT_LEFT);
      Phone.menu(13);
      assertArrayEquals("rating " + i, weapons[i], locked(4));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.menu(15);
      if (i == steps.length) break;     // ratings 10, 39, 40, 64, 65
      Phone.set("unlockedLevels", steps[i][0]);
      // For example, {5, 4, 3, 0} gives stages 1-3 four stars and stage 4 three, so the rating is
      // 4 * 6 + 15 = 39.
      for (int s = 1; s < steps[i][0]; s++) stars[s] = (byte) steps[i][s < 4 ? 1 : s < 7 ? 2 : 3];
    }
    // Backs out through screens 14 and 20 to the main menu.
    for (int screen : new int[] {14, 20, 0})
    {
      Phone.press(Phone.SOFT_RIGHT);
      Phone.menu(screen);
    }
    stars[8] = 20;                        // endless mode reached level 41: the first challenge
    Phone.press('5');
    Phone.menu(20);
    Phone.press('8', '8', '8', '5');
    Phone.menu(15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(22);
    assertArrayEquals(new boolean[] {false, true}, locked(2));
  }

  @Test
  public void hitsHurtAndKnockBackAndDeathOffersARetry() throws Exception
  {
    stageOne(1);
    int enemies = CampaignTest.stat(4), n = (Integer) Phone.get("actorCount");
    byte[] ids = (byte[]) Phone.get("actorSlots");
    for (int i = 1; i < n; i++) CampaignTest.set(CampaignTest.actor(ids[i]), "health", 5100); // they outlast the fight
    Object hero = CampaignTest.actor(0);
    int[] seen = {0, 0};                  // health after the first hit, knock-backs seen
    // Arrays let the lambda change these values between polls.
    long[] next = {0};
    CampaignTest.until(() -> {
      if (System.currentTimeMillis() > next[0])
      {
        Object enemy = CampaignTest.actor(ids[1]);
        // Shifting right by 16 drops the low 16 bits of the fixed-point position, leaving whole
        // units.
        CampaignTest.toward(CampaignTest.num(enemy, "posX") >> 16, CampaignTest.num(enemy, "posY") >> 16, 60);
        next[0] = System.currentTimeMillis() + 1500;
      }
      // This adds one for each poll on which an enemy is in state 3, so it is a count of polls,
      // not of distinct knock-backs.
      for (int i = 1; i < n; i++) seen[1] += CampaignTest.num(CampaignTest.actor(ids[i]), "state") == 3 ? 1 : 0;
      int health = CampaignTest.num(hero, "health");
      // The first reading below the full 2040 records the first hit.
      if (seen[0] == 0 && health < 2040)
      {
        seen[0] = health;
        assertTrue((Integer) Phone.get("flashTimer") > 0);
      }
      if (seen[0] != 0 && health > 1) CampaignTest.set(hero, "health", 1);   // the next hit kills
      // The wait ends once levelEndTimer is non-zero, and gives up after 60000 ms.
      return !Phone.get("levelEndTimer").equals(0);
    }, 60000);
    assertEquals(0, (2040 - seen[0]) % 255); // whole hits of the gunners' 255
    assertTrue(seen[1] > 0);
    assertTrue(CampaignTest.num(hero, "health") <= 0);
    Phone.menu(11);                       // retry: the same level, its score and counts as at its start
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("currentScene", 5, 20000);
    assertEquals(1, Phone.get("currentLevel"));
    assertEquals(2040, CampaignTest.num(CampaignTest.actor(0), "health"));
    assertEquals(0, CampaignTest.stat(0));
    assertEquals(enemies, CampaignTest.stat(4));
  }
}
