import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tournament jobs, keyed in on TournamentClient's screens as a player does, against the stand-in server. */
public class TournamentTest
{
  /**
   * Shared by all tests, and accounts persist between them. That is why each test uses its own
   * names.
   */
  static com.sun.net.httpserver.HttpServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    // Port 0 lets the system pick a free port.
    server = TournamentServer.start(0);
    Phone.start();
    Phone.set("TournamentClient", "tournamentUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    if (Integer.valueOf(19).equals(Phone.get("menuId")))
      Phone.press(Phone.SOFT_LEFT);
    Phone.menu(12);
    // This declines sound, so no music plays during these tests.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
    Phone.set("unlockedLevels", 1); // the tutorial is done: Play offers the endless mode
  }

  @AfterClass
  public static void stop()
  {
    server.stop(0);
  }

  static Object tc(String name) throws Exception
  {
    return Phone.get("TournamentClient", name);
  }

  static String value(int i) throws Exception
  {
    return ((String[]) tc("values"))[i];
  }

  static int stat(int i) throws Exception
  {
    return ((int[]) tc("stats"))[i];
  }

  /** Wait until the tournament shows this screen. */
  static void screen(int id) throws Exception
  {
    long end = System.currentTimeMillis() + 15000;
    // screenId and screenIdNext must both match, so a screen change still under way does not
    // count. The scene must also be 9.
    while (!(tc("screenId").equals(id) && tc("screenIdNext").equals(id) && Phone.get("currentScene").equals(9)))
    {
      assertTrue("screen " + tc("screenId") + ", waited for " + id, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /** Move the focus down to the row with this action and select it. */
  static void row(String cls, String menu, int action) throws Exception
  {
    // Gives up after 12 rows.
    for (int i = 0; i < 12; i++)
    {
      Object m = Phone.get(cls, menu);
      // action is not public, hence setAccessible. selectedIndex is read as a public field.
      java.lang.reflect.Field f = m.getClass().getDeclaredField("action");
      f.setAccessible(true);
      if (((int[]) f.get(m))[m.getClass().getField("selectedIndex").getInt(m)] == action)
      {
        Phone.press(Phone.FIRE);
        return;
      }
      Phone.press(Phone.DOWN);
    }
    fail("no row " + action);
  }

  static void row(int action) throws Exception
  {
    row("TournamentClient", "screen", action);
  }

  /** Main menu > Tournament. */
  static void enter() throws Exception
  {
    row("DCWasabi", "currentMenu", 3);
    screen(0);
  }

  /** Type on the keypad: letters as typed characters, digits by multi-tap (as in a league code). */
  static void type(String s) throws Exception
  {
    for (char c : s.toCharArray())
      if (c < '0' || c > '9')
        Phone.press(c);
      else
      {
        // The count of presses for each digit comes from this string; e.g. '1' is pressed 5 times.
        // The 1.1 s pause lets the tapped digit settle before the next key.
        for (int i = "2544444545".charAt(c - '0') - '0'; i > 0; i--)
          Phone.press(c);
        Thread.sleep(1100);
      }
  }

  /** Create account: name and phone number; the stand-in prints the PIN that the real server texts. */
  static void create(String name) throws Exception
  {
    row(0);
    screen(2);
    type(name);
    Phone.press(Phone.DOWN, '5', '5', '5');
    row(19);
  }

  static String account(String name) throws Exception
  {
    create(name);
    screen(1);
    Phone.press(Phone.SOFT_LEFT);
    screen(0);
    // The PIN is read from the server's accounts, since the game never shows it.
    return TournamentServer.accounts.get(name).pin;
  }

  /** Log in; the form keeps the last name and PIN, so they are cleared first. */
  static void login(String name, String pin) throws Exception
  {
    row(1);
    screen(5);
    // One '*' per character of the kept name. The four below clear the PIN, which the server
    // always makes 4 digits long (1000-9999).
    for (int i = value(1).length(); i > 0; i--)
      Phone.press('*');
    type(name);
    Phone.press(Phone.DOWN, '*', '*', '*', '*');
    for (char c : pin.toCharArray())
      Phone.press(c);
    row(18);
  }

  static void logout() throws Exception
  {
    row(2);
    screen(6);
    Phone.press(Phone.SOFT_LEFT);
    screen(0);
    assertEquals("", value(3));
  }

  @Test
  public void createAccountLogInWithWrongAndRightPinLogOut() throws Exception
  {
    enter();
    String pin = account("ann");
    create("ann");
    screen(7);
    assertEquals(1103, stat(0)); // the name is taken
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);
    // Any PIN other than the real one.
    login("ann", pin.equals("1234") ? "4321" : "1234");
    screen(7);
    assertEquals(1102, stat(0));
    assertEquals("", value(3));
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);
    login("ann", pin);
    screen(0);
    assertNotEquals("", value(3)); // the session: the main screen offers Rankings and Log out
    logout();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
  }

  /** Point the game at a server of the test's own. */
  static void url(int port) throws Exception
  {
    Phone.set("TournamentClient", "tournamentUrl", "http://127.0.0.1:" + port + "/");
  }

  @Test
  public void aRequestWithNoReplyShowsTheErrorAndACancelledOneLeavesItsReplyToTheNext() throws Exception
  {
    // Bound and closed at once to get a port with nothing listening on it.
    java.net.ServerSocket none = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    none.close();
    url(none.getLocalPort());
    enter();
    login("dan", "1234");
    screen(7);                    // nothing listens there
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);

    // the first login is answered (wrong PIN) only once the second one is sent, which is let in
    java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
    java.util.concurrent.CountDownLatch second = new java.util.concurrent.CountDownLatch(1);
    com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    slow.createContext("/", x -> {
      java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(body);
      try
      {
        // The first login is held until the second one arrives, for up to 30 s.
        if (requests.incrementAndGet() == 1)
        {
          second.await(30, java.util.concurrent.TimeUnit.SECONDS);
          out.writeInt(1102);
          out.writeUTF("late");
        }
        else
        {
          second.countDown();
          // The cancelled login's reply goes out first. value(3) must still end as s2.
          Thread.sleep(1500);
          out.writeInt(0);
          out.writeUTF("s2");
        }
      }
      catch (InterruptedException e) {}
      x.sendResponseHeaders(200, body.size());
      x.getResponseBody().write(body.toByteArray());
      x.close();
    });
    slow.start();
    url(slow.getAddress().getPort());
    login("dan", "1234");
    screen(3);
    Phone.press(Phone.SOFT_RIGHT); // Cancel
    screen(0);
    login("dan", "1234");
    screen(0);
    assertEquals("s2", value(3));
    logout();
    slow.stop(0);
    // Point back to the shared server for the tests that follow.
    url(server.getAddress().getPort());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
  }

  /** Close the level's dialog panel, if one is open. */
  static void dialogs() throws Exception
  {
    if (Phone.get("currentScene").equals(5))
      Phone.press(Phone.SOFT_LEFT);
  }

  /** Play > Endless: the round's countdown, then a level played to its end with this score, saved. */
  static void run(int score) throws Exception
  {
    row("DCWasabi", "currentMenu", 1);
    Phone.menu(20);
    row("DCWasabi", "currentMenu", 1);
    // 0 means no round has been loaded yet.
    if (tc("sendTimeDeadline").equals(0L))
    {
      screen(18); // no round loaded yet: load it (tournamentCurrent)
      Phone.press(Phone.SOFT_LEFT);
    }
    screen(17);
    long left = (Long) tc("sendTimeDeadline") - System.currentTimeMillis();
    assertTrue(left > 0 && left <= TournamentServer.roundMs);
    // Tournament ids are 2 × round and 2 × round + 1. For example, round 20000 gives 40000 and
    // 40001.
    assertTrue(stat(7) > 0 && stat(5) == 2 * stat(7) && stat(6) == stat(5) + 1); // tournamentCurrent: round, TR-0, TR-1
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(16);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(13);
    Phone.press(Phone.SOFT_LEFT);
    // Waits for scene 0 with introStep at least 3, closing dialogs as they open.
    for (; !Phone.get("currentScene").equals(0) || (Integer) Phone.get("introStep") < 3; Thread.sleep(100))
      dialogs(); // the level's start
    ((int[][]) Phone.get("derivedStats"))[0][0] = score;
    // 1 ends the level on the next count, as an exit would.
    Phone.set("levelEndTimer", 1); // the level's end, as at its exit
    for (; !Integer.valueOf(16).equals(Phone.get("GameScreen", "rightCommandId")); Thread.sleep(100))
      dialogs(); // until Save is offered
    assertEquals(score, stat(4));
    assertTrue(stat(9) >= 100); // the level's bonus, for the weekly table
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(24);
    Phone.press(Phone.SOFT_LEFT);
    Phone.menu(0);
  }

  /** Tournament > Rankings: reports the run and loads the tables and the league's members. */
  static void rankings() throws Exception
  {
    enter();
    row(10);
    screen(13);
    // stat(9) is 0 once the run has been reported.
    assertEquals(0, stat(9));
  }

  @Test
  public void leagueMembersPlayAndSeeEachOtherInTheTablesThenLeave() throws Exception
  {
    enter();
    String alice = account("alice"), bob = account("bob");
    login("alice", alice);
    screen(0);
    row(11);
    screen(8);
    type("team");
    row(20);
    screen(9);
    // The join code Bob types in below.
    String code = value(13);
    assertEquals("team", value(12));
    Phone.press(Phone.SOFT_LEFT);
    screen(0);
    logout();

    login("bob", bob);
    screen(0);
    row(12);
    screen(11);
    type("xx");
    row(21);
    screen(7);
    assertEquals(1205, stat(0)); // no league has this code
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);
    row(12);
    screen(11);
    type(code);
    row(21);
    screen(10);
    assertEquals("team", value(12));
    Phone.press(Phone.SOFT_LEFT);
    screen(0);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
    run(200);
    rankings();
    assertTrue(value(14).contains("bob 200"));
    assertTrue(value(19).contains("bob "));
    assertTrue(value(18).contains("alice"));
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);
    logout();

    login("alice", alice);
    screen(0);
    assertEquals("team", value(12)); // this phone remembers her league
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
    run(300);
    rankings();
    for (int i : new int[] {14, 15})
      assertTrue(value(i).contains("1 alice 300") && value(i).contains("2 bob 200"));
    // The league's total is 300 + 200 = 500, both in table 16 and in table 17.
    assertTrue(value(16).contains("1 team 500") && value(17).contains("1 team 500"));
    assertTrue(value(19).contains("alice ") && value(19).contains("bob "));
    row(16);
    screen(16); // League info: the code and the members
    assertTrue(value(18).contains("bob"));
    Phone.press(Phone.SOFT_RIGHT);
    screen(13);
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);

    row(13);
    screen(12);
    Phone.press(Phone.SOFT_LEFT);
    screen(0);
    assertEquals("", value(12));
    assertNull(TournamentServer.accounts.get("alice").league);
    ((String[]) tc("values"))[12] = "team"; // as if she had left on another phone
    row(3);
    screen(4);
    Phone.press(Phone.SOFT_RIGHT);
    screen(0);
    row(13);
    screen(12);
    Phone.press(Phone.SOFT_LEFT);
    screen(0);
    assertEquals(1208, stat(0));
    assertEquals("", value(12));
    logout();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.menu(0);
  }
}
