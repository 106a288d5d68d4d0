import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * In-canvas menu: the game's menu screens, the in-game dialog panel and the tournament screens.
 * Type 0 is a selectable list, 1 a scrolling text box, 2 the dialog panel (fits its content).
 * Style bit 0 centres the row texts, bit 1 centres the rows vertically.
 * The game calls handleKey with its key events and polls update for the results.
 */
public final class Menu
{
  /** Fonts for body text and titles. */
  public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);

  /** Multi-tap letters of the keys '0'..'9'. */
  private static final String[] TAPS = {" 0",".-_@1","abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9"};

  /** Focused row, 4 (focused row enabled) or 5 (locked), laid-out height and list row height. */
  public int selectedIndex;
  public int state;
  public int height;
  public int itemHeight;

  private int type, style, width, top, areaHeight, total, offset, scroll;
  private int leftCommand, rightCommand;
  private String title;
  private int[] result;

  /** Rows (kind -1 = empty). */
  private int[] kind, action, value, mode, maxLength, rowY, rowHeight;
  private boolean[] locked;
  private String[] text, label;
  private String[][] lines, choices;
  private Image[][] icons, choiceImages;
  private Actor[] actor;

  /** Multi-tap state: last key and time left to cycle it. */
  private int tapKey, tapTime;

  /**
   * (Re)initialise.
   * @param newType 0 list, 1 text box, 2 dialog panel.
   * @param rows Row capacity.
   * @param newStyle Style bits.
   */
  public void init(int newType, int rows, int newStyle)
  {
    type = newType;
    style = newStyle;
    kind = new int[rows];
    action = new int[rows];
    value = new int[rows];
    mode = new int[rows];
    maxLength = new int[rows];
    rowY = new int[rows];
    rowHeight = new int[rows];
    locked = new boolean[rows];
    text = new String[rows];
    label = new String[rows];
    lines = new String[rows][];
    choices = new String[rows][];
    icons = new Image[rows][];
    choiceImages = new Image[rows][];
    actor = new Actor[rows];
    // -1 marks an empty row and a row without an input field.
    for (int i = 0; i < rows; i++) kind[i] = mode[i] = -1;
    selectedIndex = -1;
    state = 4;
    leftCommand = rightCommand = -1;
    title = null;
    result = null;
    scroll = 0;
  }

  /** Set title (the callers always pass 1 as the second argument). */
  public void setTitle(String newTitle, int unused)
  {
    title = newTitle;
  }

  /** Set row (replaces a filled row); the first row added gets the focus. */
  private void set(int row, int newKind, String newText, Image[] newIcons, Actor newActor, int newAction)
  {
    kind[row] = newKind;
    text[row] = newText;
    icons[row] = newIcons;
    actor[row] = newActor;
    action[row] = newAction;
    locked[row] = false;
    choices[row] = null;
    choiceImages[row] = null;
    value[row] = 0;
    mode[row] = -1;
    // Rows added in any order leave the focus on the lowest-numbered one.
    if (selectedIndex < 0 || row <= selectedIndex) markSelected(row);
  }

  /** Row with text (kind 0 one line, 1 paragraph) and icons {normal, focused}. */
  public void addItem(int row, int newKind, String newText, Image[] newIcons, int newAction)
  {
    set(row,newKind,newText,newIcons,null,newAction);
  }

  /** Row with an animated icon. */
  public void addActorItem(int row, int newKind, String newText, Actor icon, int newAction)
  {
    set(row,newKind,newText,null,icon,newAction);
  }

  /** Choice row: shows choices[value] or choiceImages[value]; activating it cycles the value. */
  public void addChoice(int row, String newLabel, Image[] newIcons, String[] newChoices, Image[] newChoiceImages, int newAction)
  {
    set(row,0,newLabel,newIcons,null,newAction);
    choices[row] = newChoices;
    choiceImages[row] = newChoiceImages;
  }

  /** Text input row (mode 0 text, 2 digits, 3 hidden digits). */
  public void setInputItem(int row, int newMode, String newText, String newLabel, Image[] newIcons, int newMaxLength, int newAction)
  {
    set(row,0,newText == null ? "" : newText,newIcons,null,newAction);
    mode[row] = newMode;
    label[row] = newLabel;
    maxLength[row] = newMaxLength;
  }

  /** Return the text of an input row (never null). */
  public String getInputText(int row)
  {
    return text[row] == null ? "" : text[row];
  }

  /** Set the value of a choice row. */
  public void setState(int row, int newValue)
  {
    value[row] = newValue;
  }

  /** Return the value of a choice row. */
  public int getValue(int row)
  {
    return value[row];
  }

  /** Lock a row (focusable, not activatable). */
  public void setLocked(int row, int lock)
  {
    locked[row] = lock != 0;
    // The cursor is set again so that state follows the focused row's new lock.
    markSelected(selectedIndex);
  }

  /** Move the cursor. */
  public void markSelected(int row)
  {
    selectedIndex = row;
    // No focus (-1) counts as enabled.
    state = row >= 0 && locked[row] ? 5 : 4;
  }

  /** Set the soft-key command for a side (0 left, 1 right; -1 none). */
  public void setCommands(int commandId, int side)
  {
    if (side == 0) leftCommand = commandId; else rightCommand = commandId;
  }

  /** Show this menu's soft keys. */
  public void refresh()
  {
    GameScreen.clearSoftKeys();
    if (leftCommand != -1) GameScreen.showCommand(leftCommand,1);
    if (rightCommand != -1) GameScreen.showCommand(rightCommand,2);
  }

  /**
   * Lay out for the given width; lists and text boxes take maxHeight, the panel fits its content.
   * @param newWidth Width.
   * @param maxHeight Maximum height.
   */
  public void layout(int newWidth, int maxHeight)
  {
    int lh = textFont.getHeight();
    width = newWidth;
    itemHeight = lh + 4;
    // A panel without a title keeps a 6-pixel top margin; lists and text boxes without a title
    // start at 0.
    top = title != null ? titleFont.getHeight() + 6 : type == 2 ? 6 : 0;
    for (int i = 0; i < kind.length; i++)
    {
      if (kind[i] < 0) continue;
      int iw = iconWidth(i);
      // One-line rows get a huge width so only line breaks split them; input rows wrap their
      // label, not their text.
      lines[i] = wrapText(mode[i] >= 0 ? label[i] : text[i],textFont,kind[i] == 0 ? 1 << 20 : width - 8 - (iw > 0 ? iw + 4 : 0));
      // Input rows add a line for the field. Example: 2 lines of 12 px and no icon give 28.
      rowHeight[i] = Math.max(iconHeight(i),(lines[i].length + (mode[i] >= 0 ? 1 : 0))*lh) + 4;
      itemHeight = Math.max(itemHeight,rowHeight[i]);
    }
    total = 0;
    for (int i = 0; i < kind.length; i++)
    {
      if (kind[i] < 0) continue;
      // List rows all take the tallest row's height.
      if (type == 0) rowHeight[i] = itemHeight;
      rowY[i] = total;
      total += rowHeight[i];
    }
    // The dialog panel fits its content; lists show whole rows; both text kinds leave the soft-key labels room.
    height = type == 2 ? Math.min(maxHeight,top + total + 2 + lh + 6) : maxHeight;
    areaHeight = height - top;
    // Only whole rows show. Example: 100 px with rows of 16 leaves 96, which is 6 rows.
    if (type == 0) areaHeight -= areaHeight % itemHeight;
    // Text boxes leave a line plus 6 px for the soft-key labels.
    if (type == 1) areaHeight -= lh + 6;
    // Content is centred only when it is shorter than the area.
    offset = (style & 2) != 0 && total < areaHeight ? (areaHeight - total) >> 1 : 0;
  }

  /**
   * Draw.
   * @param g Graphics object.
   * @param x Left.
   * @param y Top.
   */
  public void draw(Graphics g, int x, int y)
  {
    // The clip is saved because clipRect below narrows it; it is restored at the end.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    int lh = textFont.getHeight();
    if (title != null)
    {
      g.setColor(0x00F52C54);
      fillBox(g,x + 1,y + 1,width - 2,top - 2);
      g.setColor(0x00FFFFFF);
      g.setFont(titleFont);
      g.drawString(title,x + (width >> 1),y + 3,Graphics.TOP|Graphics.HCENTER);
    }
    // Keep the focused row in view.
    int s = selectedIndex;
    if (type == 0 && s >= 0)
    {
      if (rowY[s] < scroll) scroll = rowY[s];
      // Scrolls just enough to show the whole focused row, top first.
      if (rowY[s] + rowHeight[s] > scroll + areaHeight) scroll = rowY[s] + rowHeight[s] - areaHeight;
    }
    g.clipRect(x,y + top,width,areaHeight);
    g.setFont(textFont);
    for (int i = 0; i < kind.length; i++)
    {
      if (kind[i] < 0) continue;
      int ry = y + top + offset - scroll + rowY[i], h = rowHeight[i];
      boolean focused = type == 0 && i == s;
      if (focused)
      {
        g.setColor(locked[i] ? 0x00C0C0C0 : 0x00FFDD00);
        fillBox(g,x + 2,ry,width - 4,h - 1);
      }

      // Icon: centred when the row has no text, else on the left.
      int tx = x + 4, tw = width - 8;
      int iw = iconWidth(i), ih = iconHeight(i);
      int ix = lines[i].length == 0 ? x + ((width - iw) >> 1) : tx, iy = ry + ((h - ih) >> 1);
      // Index 1 is the focused icon, used only when present.
      Image img = icons[i] == null ? null : icons[i][focused && icons[i].length > 1 && icons[i][1] != null ? 1 : 0];
      if (img != null) g.drawImage(img,ix,iy,Graphics.TOP|Graphics.LEFT);
      // The actor's pivot is added back so that its image's top-left lands on ix, iy.
      if (actor[i] != null) actor[i].draw(g,ix + actor[i].getOffsetX(),iy + actor[i].getOffsetY());
      if (iw > 0)
      {
        tx += iw + 4;
        tw -= iw + 4;
      }

      // Text lines.
      String[] ls = lines[i];
      // Centres the lines together with the field line; after the loop ly is the field's line.
      int ly = ry + ((h - (ls.length + (mode[i] >= 0 ? 1 : 0))*lh) >> 1);
      g.setColor(locked[i] ? 0x00808080 : 0);
      for (int j = 0; j < ls.length; j++, ly += lh)
      {
        if ((style & 1) != 0) g.drawString(ls[j],tx + (tw >> 1),ly,Graphics.TOP|Graphics.HCENTER);
        else g.drawString(ls[j],tx,ly,Graphics.TOP|Graphics.LEFT);
      }

      // Choice value on the right.
      if (choiceImages[i] != null)
      {
        img = choiceImages[i][value[i]];
        g.drawImage(img,x + width - 4 - img.getWidth(),ry + ((h - img.getHeight()) >> 1),Graphics.TOP|Graphics.LEFT);
      }
      else if (choices[i] != null)
      {
        g.drawString(choices[i][value[i]],x + width - 4,ry + ((h - lh) >> 1),Graphics.TOP|Graphics.RIGHT);
      }

      // Input field below the label.
      if (mode[i] >= 0)
      {
        String t = text[i];
        // At most 16 stars, however long the text.
        if (mode[i] == 3) t = "****************".substring(0,Math.min(t.length(),16));
        g.setColor(0x00FFFFFF);
        g.fillRect(tx,ly,tw,lh);
        g.setColor(0);
        g.drawRect(tx,ly,tw - 1,lh);
        g.drawString(focused ? t + "_" : t,tx + 2,ly,Graphics.TOP|Graphics.LEFT);
      }
    }

    // Scroll bar.
    if (total > areaHeight)
    {
      g.setColor(0x00F52C54);
      // Example: total 200, area 100 and scroll 50 put a 50-pixel bar 25 pixels down.
      g.fillRect(x + width - 3,y + top + scroll*areaHeight/total,2,areaHeight*areaHeight/total);
    }
    g.setClip(cx,cy,cw,ch);
  }

  /**
   * Key event: moves the cursor, scrolls, edits the focused input row or queues a result.
   * @param key Raw key code, or the command id for type 3.
   * @param eventType 0 press, 1 release, 2 repeat, 3 soft-key command.
   */
  public void handleKey(int key, int eventType)
  {
    // Command 0 falls through and acts as Select.
    if (eventType == 3 && key != 0)
    {
      result = new int[] {0,key};
      return;
    }
    if (eventType == 1) return;
    int s = selectedIndex;
    // Soft-key command 0 (Select) activates the focused row, as 5 does.
    int k = eventType == 3 ? '5' : GameScreen.mapKeyCode(key);
    // An input row takes printable keys, keypad digits included, so up and down there come only
    // from keys outside 32..126 other than -8.
    if (type == 0 && s >= 0 && mode[s] >= 0 && (key >= 32 && key < 127 || key == -8))
    {
      // A held key's repeats neither edit nor move the focus off the input row.
      if (eventType == 0) edit(s,key);
    }
    else if (type != 0)
    {
      // Text boxes scroll by lines.
      int max = Math.max(0,total - areaHeight);
      if (k == '2') scroll = Math.max(0,scroll - textFont.getHeight());
      if (k == '8') scroll = Math.min(max,scroll + textFont.getHeight());
    }
    else if (s >= 0 && (k == '2' || k == '8'))
    {
      // Move to the previous/next filled row, wrapping around.
      do s = (s + (k == '2' ? kind.length - 1 : 1)) % kind.length; while (kind[s] < 0);
      markSelected(s);
    }
    else if (s >= 0 && !locked[s] && eventType != 2)
    {
      // Activate; a choice row (also with left/right) cycles its value first.
      int count = choices[s] != null ? choices[s].length : choiceImages[s] != null ? choiceImages[s].length : 0;
      if (k == '5' || count > 0 && (k == '4' || k == '6'))
      {
        // The value cycles before the result is queued, so the action sees the new value; left
        // cycles forward too.
        if (count > 0) value[s] = (value[s] + 1) % count;
        result = new int[] {1,action[s]};
      }
    }
  }

  /** Edit an input row: keypad multi-tap ('*' and clear delete), or a typed character (digits only in a digit row). */
  private void edit(int row, int key)
  {
    String t = text[row];
    int n = t.length();
    if (key == '*' || key == -8)
    {
      if (n > 0) t = t.substring(0,n - 1);
      // Clearing tapKey makes the next digit start a new letter.
      key = 0;
    }
    else if (key >= '0' && key <= '9' && mode[row] == 0)
    {
      String taps = TAPS[key - '0'];
      if (key == tapKey && tapTime > 0 && n > 0)
      {
        // The same key within 1000 ms replaces the last letter with the next one: '2' three times
        // gives a, b, c. A last character not on the key has index -1 and so becomes the key's
        // first letter.
        t = t.substring(0,n - 1) + taps.charAt((taps.indexOf(t.charAt(n - 1)) + 1) % taps.length());
      }
      else if (n < maxLength[row])
      {
        t += taps.charAt(0);
      }
      else
      {
        // At full length the key is cleared, so its next press cannot cycle a letter that was
        // never added.
        key = 0;
      }
      tapTime = 1000;
    }
    else if (key != '#' && n < maxLength[row] && (mode[row] == 0 || key >= '0' && key <= '9'))
    {
      t += (char)key;
    }
    // Any other key ends the tap cycle.
    tapKey = key;
    text[row] = t;
  }

  /**
   * Advance animations and return the pending result once.
   * @param ms Elapsed time.
   * @return null, {0, command id} or {1, row action}.
   */
  public int[] update(int ms)
  {
    // The panel's actor is animated by the game; shared icons advance once.
    Actor last = null;
    for (int i = 0; type != 2 && i < actor.length; i++)
    {
      // Only the same actor in consecutive rows is skipped.
      if (actor[i] != null && actor[i] != last) (last = actor[i]).update(ms);
    }
    tapTime -= ms;
    int[] r = result;
    // Each result is returned only once.
    result = null;
    return r;
  }

  private int iconWidth(int row)
  {
    Image img = icons[row] == null ? null : icons[row][0];
    return img != null ? img.getWidth() : actor[row] != null ? actor[row].getWidth() : 0;
  }

  private int iconHeight(int row)
  {
    Image img = icons[row] == null ? null : icons[row][0];
    return img != null ? img.getHeight() : actor[row] != null ? actor[row].getHeight() : 0;
  }

  /**
   * Word-wrap text; a line feed or the two characters \n break the line.
   * @param s Text (may be null).
   * @param font Font.
   * @param w Width.
   * @return Lines, never null.
   */
  public static String[] wrapText(String s, Font font, int w)
  {
    Vector v = new Vector();
    if (s != null)
    {
      int n = s.length(), start = 0, space = -1, i = 0;
      while (i <= n)
      {
        // A line feed assumed at the end flushes the last line, so "" gives one empty line, "a\nb"
        // gives {"a", "b"} and null gives none.
        char c = i < n ? s.charAt(i) : '\n';
        int skip = c == '\n' ? 1 : c == '\\' && i + 1 < n && s.charAt(i + 1) == 'n' ? 2 : 0;
        if (skip > 0)
        {
          v.addElement(s.substring(start,i));
          start = i += skip;
          space = -1;
        }
        else
        {
          if (c == ' ') space = i;
          // i > start keeps at least one character per line, so a character wider than w cannot
          // stall the loop.
          if (i > start && font.substringWidth(s,start,i + 1 - start) > w)
          {
            // Break at the last space, or inside a word wider than the line.
            int end = space > start ? space : i;
            v.addElement(s.substring(start,end));
            // The space at a break is dropped.
            start = end == space ? end + 1 : end;
            space = -1;
          }
          else i++;
        }
      }
    }
    String[] lines = new String[v.size()];
    v.copyInto(lines);
    return lines;
  }

  /** Fill a box with rounded corners in the current colour. */
  public static void fillBox(Graphics g, int x, int y, int w, int h)
  {
    // Two overlapping rectangles leave each 1-pixel corner unpainted.
    g.fillRect(x + 1,y,w - 2,h);
    g.fillRect(x,y + 1,w,h - 2);
  }
}
