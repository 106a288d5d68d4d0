/*
 * Unit tests of Menu run on a fake device whose fonts measure every character as 6 pixels wide and
 * every height as 10, so widths and line breaks can be worked out by hand. Each test builds a Menu
 * with init and add calls, drives it with handleKey, and reads activation results from update,
 * which hands each result back once and then null.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/** Rules of Menu that the game and the tournament screens rely on. */
public class MenuTest
{
  /** A device whose fonts are 10 pixels high and 6 pixels per character. */
  @BeforeClass
  public static void fixedWidthFonts()
  {
    InvocationHandler h = new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] a)
      {
        String n = m.getName();
        // Returning the proxy itself lets the same object serve as both the Device and its
        // FontManager.
        if (n.equals("getFontManager")) return proxy;
        if (n.equals("stringWidth")) return 6 * ((String) a[1]).length();
        if (n.equals("charsWidth")) return 6 * (Integer) a[3];
        if (n.equals("charWidth")) return 6;
        // Any other getter, such as font height, reports 10; every other method does nothing and
        // returns null.
        return n.startsWith("get") ? (Object) 10 : null;
      }
    };
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
        new Class[] {Device.class, FontManager.class}, h));
  }

  /**
   * Rows 0, 2 and 3 are filled and row 1 stays empty; row 2 is locked, so the cursor tests can
   * cover both cases.
   */
  private static Menu list()
  {
    Menu m = new Menu();
    m.init(0, 5, 0);
    m.addItem(0, 0, "Play", null, 10);
    m.addActorItem(2, 0, "Locked", null, -1);
    m.setLocked(2, 1);
    m.addItem(3, 0, "About", null, 30);
    return m;
  }

  private static void press(Menu m, char key)
  {
    m.handleKey(key, 0);
  }

  @Test
  public void cursorSkipsEmptyRowsStopsOnLockedRowsAndWraps()
  {
    Menu m = list();
    assertEquals(0, m.selectedIndex);
    assertEquals(4, m.state);
    // From row 0, '8' skips the empty row 1 and stops on locked row 2, where state reads 5 instead
    // of 4.
    press(m, '8');
    assertEquals(2, m.selectedIndex);
    assertEquals(5, m.state);
    press(m, '8');
    press(m, '8');
    assertEquals(0, m.selectedIndex);
    // From row 0, '2' wraps round to the last filled row, 3.
    press(m, '2');
    assertEquals(3, m.selectedIndex);
    assertEquals(4, m.state);
  }

  @Test
  public void lockedRowIsNotActivated()
  {
    Menu m = list();
    m.markSelected(2);
    press(m, '5');
    assertNull(m.update(40));
  }

  @Test
  public void textBoxRowsAreNotActivated()
  {
    Menu m = new Menu();
    m.init(1, 1, 3);
    m.addItem(0, 1, "Quit?", null, 0);
    press(m, '5');
    assertNull(m.update(40));
  }

  @Test
  public void resultsAreReturnedOnce()
  {
    Menu m = list();
    m.markSelected(3);
    press(m, '5');
    // The second value is the 30 given to addItem for About; a second update returns null.
    assertArrayEquals(new int[] {1, 30}, m.update(40));
    assertNull(m.update(40));
    m.handleKey(7, 3);
    assertArrayEquals(new int[] {0, 7}, m.update(40));
    assertNull(m.update(40));
  }

  @Test
  public void activatingAChoiceCyclesItBeforeTheResult()
  {
    Menu m = new Menu();
    m.init(0, 5, 0);
    m.addChoice(3, "Hints", null, new String[] {"Off", "On"}, null, 3);
    m.setState(3, 1);
    m.setState(1, 1);
    press(m, '5');
    // With two options, activating the choice moves its value from 1 to 0 before the result
    // arrives.
    assertArrayEquals(new int[] {1, 3}, m.update(40));
    assertEquals(0, m.getValue(3));
    press(m, '6');
    assertArrayEquals(new int[] {1, 3}, m.update(40));
    assertEquals(1, m.getValue(3));
  }

  @Test
  public void wrapTextBreaksAtSpacesLongWordsAndBackslashN()
  {
    javax.microedition.lcdui.Font f = Menu.textFont;
    // At 6 pixels a character, 48 pixels hold 8: "aaa bbb" is 7, and adding " ccc" would make 11.
    assertArrayEquals(new String[] {"aaa bbb", "ccc"}, Menu.wrapText("aaa bbb ccc", f, 48));
    assertArrayEquals(new String[] {"abcde", "fghij"}, Menu.wrapText("abcdefghij", f, 30));
    // The Java string holds a backslash and an n, not a newline.
    assertArrayEquals(new String[] {"1 x", "2 y"}, Menu.wrapText("1 x\\n2 y", f, 100));
    assertEquals(0, Menu.wrapText(null, f, 100).length);
  }

  @Test
  public void inputRowTakesKeypadMultiTapAndTypedCharacters()
  {
    Menu m = new Menu();
    m.init(0, 3, 4);
    m.setInputItem(0, 0, "", "Name", null, 4, -1);
    m.addItem(2, 0, "Login", null, 18);
    // Two taps on '2' give "b"; pressing a different key commits it and starts "d".
    press(m, '2');
    press(m, '2');
    press(m, '3');
    assertEquals("bd", m.getInputText(0));
    // Letting 1000 ms pass ends the tap sequence, so the next '3' starts a new letter.
    m.update(1000);
    press(m, '3');
    press(m, 'X');
    press(m, '*');
    assertEquals("bdd", m.getInputText(0));
    press(m, 'Y');
    press(m, 'Z');
    assertEquals("bddY", m.getInputText(0));
    assertEquals("", m.getInputText(1));

    // In this input type, keys give their digits instead of letters.
    m.setInputItem(0, 3, "", "PIN", null, 4, -1);
    press(m, '2');
    press(m, '2');
    assertEquals("22", m.getInputText(0));
  }

  @Test
  public void panelFitsItsContentWhileListsTakeTheMaximumHeight()
  {
    Menu m = new Menu();
    m.init(2, 3, 0);
    m.addItem(0, 1, "Hello", null, -1);
    m.layout(120, 200);
    assertTrue(m.height < 200 && m.height > 10);
    m.addItem(0, 1, "a long story with many many words that takes lines and lines", null, -1);
    // The long text needs more than 50 pixels at this width, so the panel stops at the 50-pixel
    // maximum.
    m.layout(60, 50);
    assertEquals(50, m.height);

    Menu l = list();
    l.layout(120, 200);
    l.layout(120, 150);
    assertEquals(150, l.height);
    assertTrue(l.itemHeight > 0);
  }
}
