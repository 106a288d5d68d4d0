import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
{
  //*********************************************************************************
  //** VARIABLES
  //*********************************************************************************

  /** Reference to "midlet". */
  private static GameMidlet midlet;

  /** Suspended state flag. */
  private static boolean suspended;
  private static boolean skipResume;

  /** Left soft-key data. */
  private static int leftCommandId;
  private static String leftLabel;
  private static Image leftIcon;
  private static int leftPriority;

  /** Right soft-key data. */
  private static int rightCommandId;
  private static String rightLabel;
  private static Image rightIcon;
  private static int rightPriority;

  /** New command data. */
  private static Hashtable commands;

  /** Font used for labels and soft-keys. */
  private static Font labelFont;

  /** Preloaded AudioClips. */
  private static Hashtable audioClips;

  /** Menu AudioClip. */
  private static AudioClip menuClip;

  /** Current AudioClip. */
  private static AudioClip currentClip;

  /** Current state. */
  private static int state;

  /** Sound enabled flag. */
  private static int soundEnabled;

  /** Resource-specific variables. */
  private static int resourceMode;
  private static String resourceName;
  private static byte[] resourceData;

  /** Caches. */
  private static Hashtable entryCache;
  private static Hashtable stringCache;

  /** Variables used for locale-handling. */
  private static int localeIndex;
  private static String[] localeNames;
  private static String[][] localeTable;

  /** String-table. */
  private static String[] stringTable;

  /** Instance. */
  private static GameScreen instance;

  //*********************************************************************************
  //** CODE
  //*********************************************************************************

  /**
   * Constructor.
   */
  public GameScreen()
  {
    // false leaves key events delivered to keyPressed, keyReleased and keyRepeated. Full-screen
    // mode leaves the soft-key labels to drawSoftKeys.
    super(false);
    setFullScreenMode(true);
  }

  /**
   * Preload AudioClip.
   * @param id Resource-ID.
   */
  public static void preloadClip(int id)
  {
    if (id != -1)
    {
      try
      {
        audioClips.put(new Integer(id),createClip(id));
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
  }

  /**
   * Register command.
   * @param id Id.
   * @param labelId Label id.
   * @param icon Icon.
   * @param priority Priority.
   */
  public static void registerCommand(int id, int labelId, Image icon, int priority)
  {
    // The top byte tags the field (0 label id, 1 label text, 2 icon, 3 priority), so ids must fit
    // in the low 24 bits or keys collide.
    commands.put(new Integer(0x00000000 | id),new Integer(labelId));
    commands.put(new Integer(0x01000000 | id),getText(labelId));
    if (icon != null) commands.put(new Integer(0x02000000 | id),icon);
    commands.put(new Integer(0x03000000 | id),new Integer(priority));
  }

  /**
   * Pause current AudioClip.
   */
  public static void pauseClip()
  {
    if (currentClip != null)
    {
      try
      {
        currentClip.pause();
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
  }

  /**
   * Return MIDLets keycode.
   * @param keyCode Key-code.
   * @return Key code.
   */
  public static int mapKeyCode(int keyCode)
  {
    int key = 0;

    if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#')
    {
      key = keyCode;
    }
    else
    {
      int action = 0;
      try
      {
        // getGameAction throws for codes with no game action. The catch turns those into 0.
        action = instance.getGameAction(keyCode);
      }
      catch (Exception e)
      {
        // do nothing
      }


      if (action != 0)
      {
        // Directions and fire are mapped onto the keypad digits, so callers only ever see digits,
        // '*', '#' or 0.
        key = action == Canvas.FIRE ? '5' :
              action == Canvas.UP ? '2' :
              action == Canvas.LEFT ? '4' :
              action == Canvas.DOWN ? '8' :
              action == Canvas.RIGHT ? '6' : 0;
      }
    }

    return key;
  }

  /**
   * Return height of the bar.
   * @return Height of the bar.
   */
  public static int getBarHeight()
  {
    // Label height plus padding.
    return labelFont.getHeight() + 2 + 2 + 2;
  }

  /**
   * Read data for the entry with the given index from the resourceData array.
   * @param index Index of the entry in resource-file.
   * @return Binary data.
   */
  private static byte[] readEntry(int index)
  {
    byte[] data;
    int end;

    // Read end.
    end = resourceData.length;

    // Read start and end from directory.
    int start = readInt(8+4*index);
    // The archive starts with its total length and entry count, then one start offset per entry,
    // each measured from the start of the archive. An entry ends where the next one starts, and
    // the last entry ends at the end of the array. Example: with 2 entries, the offsets sit at 8
    // and 12, and entry 1 runs from readInt(12) to resourceData.length.
    if (index == readInt(4) -1)
    {
      // last index, so use end.
    }
    else
    {
      // Read from resource data.
      end   = readInt(8+4*index+4);
    }

    // Allocate array.
    data = new byte[end-start];

    // Read data.
    System.arraycopy(resourceData,start,data,0,data.length);

    return data;
  }

  /**
   * Read UInt32.
   * @param pos Position to read from.
   * @return UInt32.
   */
  private static int readInt(int pos)
  {
    return (resourceData[pos  ] & 0xFF) << 24  |
           (resourceData[pos+1] & 0xFF) << 16  |
           (resourceData[pos+2] & 0xFF) <<  8  |
           (resourceData[pos+3] & 0xFF);
  }

  /**
   * Draw soft-keys.
   * @param g Graphics object to draw to.
   */
  private static void drawSoftKeys(Graphics g)
  {
    int x,y;

    // Get y-position.
    y = getScreenHeight()-2;

    // Set font.
    g.setFont(labelFont);

    // Render left soft-key?
    if (leftCommandId != -1)
    {
      if (leftIcon != null)
      {
        // Draw icon.
        x = 2;
        // The icon is placed so its bottom edge sits 2 pixels above the bottom of the screen.
        g.drawImage(leftIcon,x,y-leftIcon.getHeight(),Graphics.TOP|Graphics.LEFT);
      }
      else
      {
        // Draw text.
        x = 3;
        int ly = y - 1;
        // The label is drawn in black at four 1-pixel offsets and then in white on top, giving an
        // outline that stays readable on any background.
        g.setColor(0x00000000);
        g.drawString(leftLabel,x-1,ly  ,Graphics.BOTTOM|Graphics.LEFT);
        g.drawString(leftLabel,x  ,ly-1,Graphics.BOTTOM|Graphics.LEFT);
        g.drawString(leftLabel,x+1,ly  ,Graphics.BOTTOM|Graphics.LEFT);
        g.drawString(leftLabel,x  ,ly+1,Graphics.BOTTOM|Graphics.LEFT);
        g.setColor(0x00FFFFFF);
        g.drawString(leftLabel,x  ,ly  ,Graphics.BOTTOM|Graphics.LEFT);
      }
    }

    // Render right soft-key?
    if (rightCommandId != -1)
    {
      if (rightIcon != null)
      {
        // Draw icon.
        x = getScreenWidth()-2;
        g.drawImage(rightIcon,x-rightIcon.getWidth(),y-rightIcon.getHeight(),Graphics.TOP|Graphics.LEFT);
      }
      else
      {
        // Draw text.
        x = getScreenWidth()-2;
        // This changes y itself, which is only safe because the left key has already been drawn.
        y -= 1;
        g.setColor(0x00000000);
        g.drawString(rightLabel,x-1,y  ,Graphics.BOTTOM|Graphics.RIGHT);
        g.drawString(rightLabel,x  ,y-1,Graphics.BOTTOM|Graphics.RIGHT);
        g.drawString(rightLabel,x+1,y  ,Graphics.BOTTOM|Graphics.RIGHT);
        g.drawString(rightLabel,x  ,y+1,Graphics.BOTTOM|Graphics.RIGHT);
        g.setColor(0x00FFFFFF);
        g.drawString(rightLabel,x  ,y  ,Graphics.BOTTOM|Graphics.RIGHT);
      }
    }
  }

  /**
   * Play AudioClip with the given resource-ID.
   * @param id Resource-ID.
   * @param loop Loop count.
   */
  public static void playClip(int id, int loop)
  {
    if (soundEnabled != 0 && id != -1)
    {
      // release current AudioClip.
      releaseCurrentClip();

      // set new clip as current clip.
      currentClip = startClip(id, loop);
    }
  }

  /**
   * Set active.
   * @param active Active-Flag.
   */
  public static void setActive(boolean active)
  {
    if (active)
    {
      suspended = false;
      // setCurrent triggers showNotify. This flag keeps that call from running startApp while the
      // game is being activated.
      skipResume = true;
      Display.getDisplay(midlet).setCurrent(instance);
    }
    else
    {
      suspended = true;
    }
  }

  /**
   * Read string with the given id.
   * @param id Id.
   * @return String.
   */
  public static String getString(int id)
  {
    return stringTable[id-1];
  }

  /**
   * Read record.
   * @param storeName Record store to read.
   * @return Read data, null on error.
   */
  public static byte[] readRecord(String storeName)
  {
    byte[] data = null;
    RecordStore store = null;
    try
    {
      // Opening without create throws when the store is absent, so the result is null in that
      // case.
      store = RecordStore.openRecordStore(storeName,false);
      // Always reads record 1. writeRecord deletes the store first, so the saved data is the only
      // record in it.
      data = store.getRecord(1);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      // do nothing but close the store if it was opened
      try { store.closeRecordStore(); } catch (Exception e2) {}
    }
    return data;
  }

  /**
   * Load all resources for this MIDlet.
   */
  public static void loadResources()
  {
    // Read string-table.
    stringTable = new String[8];
    try
    {
      DataInputStream dataIn = new DataInputStream(instance.getClass().getResourceAsStream("p"));
      try
      {
        while (true)
        {
          // Read id.
          byte id = dataIn.readByte();
          // Read string.
          stringTable[id-1] = dataIn.readUTF();
        }
      }
      catch (EOFException e)
      {
        // eof.
      }
      dataIn.close();
    }
    catch (Exception e)
    {
      // do nothing.
    }

    // Init caches.
    entryCache = new Hashtable();
    // The caches must exist before the locale scan, because setLocale and getText use stringCache.
    stringCache = new Hashtable();

    // Gather locales.
    int index = 0;
    String item;
    Vector vec = new Vector();
    for(;;)
    {
      // try to read item.
      setLocale(index);
      // Locales are probed in order until one has no text 1. A null here is what ends the scan, so
      // the locale archives must be numbered without gaps.
      item = getText(1);

      // handle result.
      if (item != null)
      {
        // increase entry-counter.
        index += 1;

        // add item to vector.
        vec.addElement(getText(0));
        vec.addElement(item);
        vec.addElement(getText(221));
      }

      // end of list reached?
      if (item == null) break;
    }

    // Create array.
    localeTable = new String[index][2];
    localeNames = new String[localeTable.length];

    // Fill array-elements, and determine default-locale-index.
    index = 0;
    int defIndex = 0;
    for (int i=0; i < localeTable.length; i++)
    {
      localeTable[i][0] = (String)vec.elementAt(index++);
      localeNames[i]    = (String)vec.elementAt(index++);
      // The default locale is the one whose name matches string 7 of "p". If none matches, locale
      // 0 is used.
      if (localeNames[i].equals(stringTable[6])) defIndex = i;
      localeTable[i][1] = (String)vec.elementAt(index++);
    }

    // Select default locale.
    setLocale(defIndex);

    // Init commands.
    commands = new Hashtable();

    // Init soft-keys.
    leftCommandId = -1;
    rightCommandId = -1;

    // Init label-font.
    labelFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);

    // Create Hashtable for the AudioClips.
    audioClips = new Hashtable();
  }

  /**
   * Replace a string with another and return the new string.
   * @param source Source string.
   * @param toFind String to find.
   * @param toReplaceWith String to replace toFind with.
   * @return String.
   */
  private static String replaceToken (String source, String toFind, String toReplaceWith)
  {
    // Only the first occurrence is replaced.
    int start = source.indexOf (toFind);
    if (start >= 0)
    {
      return source.substring (0, start) + toReplaceWith +
             source.substring (start + toFind.length ());
    }
    else
    {
      return source;
    }
  }

  /**
   * Create AudioClip with the given resource-ID.
   * @param id Resource-ID.
   */
  private static AudioClip createClip(int id)
  {
    byte[] data = loadResource(id);
    return new AudioClip(1, data, 0, data.length);
  }

  /**
   * Set state.
   * @param newState New state.
   */
  public static void setState(int newState)
  {
    state = newState;

    if (state == 0)
    {
      stopMenuClip();
    }
  }

  /**
   * Stop AudioClip.
   * @param toStop AudioClip to stop.
   */
  private static void stopClip(AudioClip toStop)
  {
    if (toStop != null)
    {
      try
      {
        toStop.stop();
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
  }

  /**
   * Start AudioClip of the given resource-ID.
   * @param id Resource-ID.
   * @param loop Loop count.
   * @return Started AudioClip.
   */
  private static AudioClip startClip(int id, int loop)
  {
    AudioClip clip = null;
    try
    {
      // get clip (from hashtable if already loaded).
      if ((clip=(AudioClip)audioClips.get(new Integer(id))) == null)
      {
        // Clips that were not preloaded are created on every play and are not kept in audioClips.
        clip = createClip(id);
      }

      // play clip.
      clip.play(loop,50);
    }
    catch (Exception e)
    {
      // do nothing.
    }
    // Returns the clip even if play failed, and returns null if creation failed.
    return clip;
  }

  /**
   * Set midlet reference.
   * @param m Midlet reference.
   */
  public static void setMidlet(GameMidlet m)
  {
    // Only one instance is ever created. This must run before loadResources, which uses the
    // instance to open resources.
    if (instance == null) instance = new GameScreen();
    midlet = m;
  }

  /**
   * Write record.
   * @param store Store.
   * @param data Data.
   */
  public static void writeRecord(String store, byte[] data)
  {
    RecordStore rs = null;

    try
    {
      RecordStore.deleteRecordStore(store);
    }
    catch (Exception e)
    {
      // do nothing.
    }
    // A null array only deletes the store.
    if (data != null)
    {
      try
      {
        rs = RecordStore.openRecordStore(store,true);
        rs.addRecord(data,0,data.length);
        rs.closeRecordStore();
      }
      catch (Exception e)
      {
        // do nothing but close the store if it was opened.
        try { rs.closeRecordStore(); } catch (Exception e2) {}
      }
    }
  }

  /**
   * Format string.
   * @param format Format.
   * @param param Parameters.
   * @return Formatted string.
   */
  public static String formatString(String format, String[] param)
  {
    try
    {
      if (param.length == 1)
      {
        // A single parameter replaces "%U". Several parameters replace "%0U", "%1U" and so on.
        // Example: "%0U of %1U" with {"3","5"} gives "3 of 5". Only the first occurrence of each
        // token is replaced, and a null array returns the format unchanged.
        format = replaceToken(format,"%U",param[0]);
      }
      else
      {
        for (int i=0; i < param.length; i++)
        {
          format = replaceToken(format,"%"+i+"U",param[i]);
        }
      }
    }
    catch (Exception e)
    {
    }
    return format;
  }

  /**
   * Canvas hides notify.
   */
  public final void hideNotify()
  {
    try
    {
      // pauseApp is called only for a hide the game did not request itself through
      // setActive(false).
      if (!suspended) midlet.pauseApp();
    }
    catch (Throwable e)
    {
      // do nothing.
    }
  }

  /**
   * Clear caches.
   */
  public static void clearCaches()
  {
    entryCache.clear();
    stringCache.clear();
    // Clearing the name forces the next request to reload the archive rather than reuse data that
    // has been dropped.
    resourceName = null;
    resourceData = null;
  }

  /**
   * Show command.
   * @param id ID.
   * @param location Location (0 = automatic, 1 = left, other = right).
   */
  public static void showCommand(int id, int location)
  {
    String      label;
    Image       icon;
    int         replace;
    boolean     left;
    int         priority;

    // Read data from commands-table.
    label    = (String)commands.get(new Integer(0x01000000 | id));
    icon     = (Image) commands.get(new Integer(0x02000000 | id));
    // Throws if the id was never registered, because there is no stored priority to unbox.
    priority = ((Integer)commands.get(new Integer(0x03000000 | id))).intValue();

    // Default options.
    replace = -1;
    left    = true;

    // Handle location-parameter.
    if (location == 0)
    {
      // Priority 0 or 1?
      if (priority != 0 && priority != 1)
      {
        // Soft-key already used?
        if (rightCommandId != -1)
        {
          // Only replace if priority is higher.
          if (priority > rightPriority)
          {
            // Replace right command.
            replace = rightCommandId;
            // Use command on right soft-key.
            left = false;
          }
        }
        else
        {
          // Right soft-key is free.
          left = false;
        }
      }
      else if (leftCommandId != -1)
      {
        // Only replace if priority is lower.
        if (priority < leftPriority)
        {
          // Replace left command.
          replace = leftCommandId;
        }
        else
        {
          // Use command on right soft-key.
          left = false;
        }
      }

      // Move replaced command to the other soft-key.
      if (replace != -1)
      {
        // Clear softkeys.
        clearSoftKeys();
        // Draw replaced command.
        if (left)
          showCommand(replace,3);
        else
          showCommand(replace,1);
      }
    }
    else if (location != 1)
    {
      left = false;
    }

    if (left)
    {
      // Set left soft-key.
      leftCommandId = id;
      leftIcon = icon;
      leftLabel = label;
      leftPriority = priority;
    }
    else
    {
      // Set right soft-key.
      rightCommandId = id;
      rightIcon = icon;
      rightLabel = label;
      rightPriority = priority;
    }
  }

  /**
   * Load resource with given ID.
   * @param id Resource-ID.
   * @return Resource data.
   */
  public static byte[] loadResource(int id)
  {
    byte[]        data;
    int           type;
    int           entry;

    data = null;

    // Only try to load resource if id is not -1 (used as "no image").
    if (id != -1)
    {
      // Try to read in resource from memory cache.
      data = (byte[])entryCache.get(new Integer(id));

      // If resource not in memory cache, then try to read it from file.
      if (data == null)
      {
        // Determine entry.
        type = (id >>> 16);
        // The high 16 bits choose the archive and the low 16 bits choose the entry. Example:
        // 0x00030002 reads entry 2 of "r3". For type 0 the archive is named after the entry
        // number, so id 5 reads entry 5 of archive "5".
        entry = id & 0x0000FFFF;

        // Load resource data.
        loadArchive(type == 0 ? "" + entry : "r" + type);

        // Read data.
        data = readEntry(entry);

        // Push data to memory cache.
        entryCache.put(new Integer(id),data);
      }
    }

    // Done.
    return data;
  }

  /**
   * Return the width of the screen.
   * @return Width of the screen.
   */
  public static int getScreenWidth()
  {
    return instance.getWidth();
  }

  /**
   * Key repeated callback function.
   * @param key Key.
   */
  public final void keyRepeated(int key)
  {
    midlet.handleInput(key,2);
  }

  /**
   * Paint routine: shows the off-screen buffer (MicroEmulator flushes a GameCanvas through paint).
   * @param g Graphics object to paint to.
   */
  public final void paint(Graphics g)
  {
    super.paint(g);
  }

  /**
   * Set localization to use.
   * @param id Id.
   */
  public static void setLocale(int id)
  {
    localeIndex = id;
    // Cached strings are keyed by id alone, so they must be dropped when the locale changes.
    stringCache.clear();
  }

  /**
   * Open stream with the given resource-ID.
   * @param resourceID Resource-ID.
   */
  public static DataInputStream openStream(int resourceID)
  {
    DataInputStream ds = null;

    // Open stream.
    if (resourceID != -1) ds = new DataInputStream(new ByteArrayInputStream(loadResource(resourceID)));

    // Return stream.
    return ds;
  }

  /**
   * Return state.
   * @return State.
   */
  public static int getState()
  {
    return state;
  }

  /**
   * Stop menu music.
   */
  public static void stopMenuClip()
  {
    stopClip(menuClip);
    menuClip = null;
  }

  /**
   * Resume current AudioClip.
   */
  private static void resumeClip()
  {
    if (soundEnabled != 0 && currentClip != null)
    {
      try
      {
        currentClip.resume();
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
  }

  /**
   * Enable/Disable sound.
   * @param enabled Enable sound flag.
   */
  public static void setSoundEnabled(int enabled)
  {
    soundEnabled = enabled;

    if (soundEnabled == 0)
    {
      releaseCurrentClip();
    }
    else
    {
      stopClip(currentClip);
      resumeClip();
    }
  }

  /**
   * Read string.
   * @param resourceID Resource-ID.
   * @return String.
   */
  public static String getText(int resourceID)
  {
    String text = null;

    if (resourceID != -1)
    {
      text = (String)stringCache.get(new Integer(resourceID));
      if (text == null)
      {
        try
        {
          // determine resource.
          int fileIndex = (resourceID >>> 16);
          // Example: with locale 1, id 0x00020007 reads entry 7 of "l1_2". Only one archive is
          // held at a time, so alternating between strings and other resources reloads the archive
          // each time.
          int resourceIndex = resourceID & 0x0000FFFF;

          // load strings from correct l-file.
          loadArchive("l" + localeIndex + "_" + fileIndex);

          // Create DataInputStream.
          DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(readEntry(resourceIndex)));

          // Read string.
          text = dataIn.readUTF();

          // Close reader.
          dataIn.close();
        }
        catch (Exception e)
        {
          // do nothing, don't stop when this fails.
          // this is usually caused by a non-available
          // locale index.
        }

        // Push string into string-cache.
        if (text != null) stringCache.put(new Integer(resourceID),text);
      }
    }

    return text;
  }

  /**
   * Return locale index.
   * @return Locale index.
   */
  public static int getLocale()
  {
    return localeIndex;
  }

  /**
   * Canvas shows notify.
   */
  public final void showNotify()
  {
    if (skipResume)
    {
      skipResume = false;
    }
    else
    {
      try
      {
        midlet.startApp();
      }
      catch (Throwable e)
      {
        // do nothing.
      }
    }
  }

  /**
   * Return locale table.
   * @return Locale table.
   */
  public static String[][] getLocaleTable()
  {
    return localeTable;
  }

  /**
   * Return the height of the screen.
   * @return Height of the screen.
   */
  public static int getScreenHeight()
  {
    return instance.getHeight();
  }

  /**
   * Render frame.
   */
  public static void renderFrame()
  {
    // Get Graphics object.
    Graphics g = instance.getGraphics();

    // Paint game.
    midlet.render(g);

    // Paint soft-keys.
    drawSoftKeys(g);

    // Render new frame.
    instance.flushGraphics();
  }

  /**
   * Release the current AudioClip.
   */
  public static void releaseCurrentClip()
  {
    stopClip(currentClip);
    currentClip = null;
  }

  /**
   * Canvas key released callback function.
   * @param key Key.
   */
  public final void keyReleased(int key)
  {
    midlet.handleInput(key,1);
  }

  /**
   * Canvas key pressed callback function.
   * @param key Key.
   */
  public final void keyPressed(int key)
  {
    // left soft-key pressed?
    if (key==-6 && leftCommandId!=-1)
    {
      // Input type 3 passes the command id in place of a key code. The other types used here are 0
      // for press, 1 for release and 2 for repeat.
      midlet.handleInput(leftCommandId,3);
    }
    else
    {
      // right soft-key pressed?
      if (key==-7 && rightCommandId!=-1)
      {
        midlet.handleInput(rightCommandId,3);
      }
      else
      {
        // no soft-key pressed, so handle key normally.
        midlet.handleInput(key,0);
      }
    }
  }

  /**
   * Clear soft-keys.
   */
  public static void clearSoftKeys()
  {
    leftCommandId  = -1;
    leftIcon       = null;
    leftLabel      = null;
    rightCommandId = -1;
    rightIcon      = null;
    rightLabel     = null;
  }

  /**
   * Return locale name.
   * @return Locale name.
   */
  public static String getLocaleName()
  {
    return localeNames[localeIndex];
  }

  /**
   * Load archive.
   * @param newResourceName Resource-name.
   */
  private static void loadArchive(String newResourceName)
  {
    // resource already in memory?
    if (newResourceName.equals(resourceName)) return;

    // set resource-name.
    resourceName = newResourceName;

    try
    {
      // begin loading...
      switch (resourceMode)
      {
        case 0:
        {
          // allocate array for reading the length.
          resourceData = new byte[4];

          // create input-stream.
          InputStream in = instance.getClass().getResourceAsStream(newResourceName);

          // read length.
          in.read(resourceData,0,resourceData.length);
          int length = readInt(0);

          // read data.
          int pos = 4;
          // The length read from the header counts the 4 header bytes, so filling starts at
          // position 4. The first 4 bytes of the new array stay zero, so readInt(0) is only valid
          // before this reallocation.
          resourceData = new byte[length];
          while (pos < resourceData.length)
          {
            pos += in.read(resourceData,pos,resourceData.length-pos);
          }

          // close reader.
          in.close();
        }
        break;
        case 1:
        {
          // In record mode, the record with the same name must hold the whole archive, header
          // included.
          resourceData = readRecord(newResourceName);
        }
        break;
      }
    }
    catch (Exception e)
    {
      // The name is reset so the next request retries the load instead of matching a half-loaded
      // archive.
      resourceName = null;
      resourceData = null;
    }
  }
}
