import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of the game's MIDlet: starts GameScreen, runs the frame loop and
 * hands key events from the event thread to the game on the frame loop thread.
 */
public abstract class GameMidlet
extends MIDlet
implements Runnable
{
  //*********************************************************************************
  //** VARIABLES
  //*********************************************************************************

  /** Set when the player confirms Exit; the frame loop then ends the MIDlet. */
  protected static boolean optionSelected;

  /** Instance. */
  private static GameMidlet instance;

  /** Frame loop thread (null until the first startApp). */
  private static volatile Thread thread;

  /** Time of the last frame (0 = restart the frame clock). */
  private static volatile long lastTime;

  /** Queued events: key, type (-1 = soft-key for handleSoftKey). */
  private static final int[] events = new int[64];
  /**
   * Counts ints, two per event, so at most 32 events wait.
   */
  private static int eventCount;

  //*********************************************************************************
  //** CODE
  //*********************************************************************************

  /** Constructor. */
  public GameMidlet()
  {
    instance = this;
  }

  /** Return instance. */
  public static GameMidlet getInstance()
  {
    return instance;
  }

  /** Game: advance by the given time (ms). */
  public abstract void tick(int elapsed);

  /** Game: key event (type 0 press, 1 release, 2 repeat, 3 soft-key command id). */
  public abstract void handleKey(int key, int type);

  /** Game: draw the screen. */
  public abstract void drawScreen(Graphics g);

  /** Game: 2 starts the game, 0 brings up the pause menu. */
  public abstract void handleSoftKey(int kind);

  /** Queue key event (called on the event thread, so it never waits for the frame loop). */
  public final void handleInput(int key, int type)
  {
    synchronized (events)
    {
      // A full queue drops the event; the size is even, so both ints of an accepted event always
      // fit.
      if (eventCount < events.length)
      {
        events[eventCount++] = key;
        events[eventCount++] = type;
      }
    }
  }

  /** Render game (called by GameScreen.renderFrame). */
  public final void render(Graphics g)
  {
    drawScreen(g);
  }

  /** Restart the frame clock (after loading or a level start). */
  public final void refreshView()
  {
    lastTime = 0;
  }

  /** Start (first call) or resume MIDlet. */
  public void startApp()
  {
    if (thread == null)
    {
      GameScreen.setMidlet(this);
      GameScreen.loadResources();
      GameScreen.setActive(true);
      thread = new Thread(this);
      thread.start();
    }
    else
    {
      // On resume the clock restarts, so the paused time is not ticked.
      refreshView();
    }
  }

  /** Pause MIDlet (GameScreen.hideNotify): pause sound and open the pause menu. */
  public void pauseApp()
  {
    GameScreen.pauseClip();
    // Queued as soft-key 0, so the pause menu opens on the frame loop thread.
    handleInput(0,-1);
  }

  /** Destroy MIDlet: stop the frame loop and the sound. */
  public void destroyApp(boolean unconditional)
  {
    // The frame loop ends at its next check of thread.
    thread = null;
    GameScreen.releaseCurrentClip();
  }

  /** Frame loop: start the game, then hand over queued events, tick and render each frame. */
  public final void run()
  {
    // The game starts on the loop thread, before the first frame.
    handleSoftKey(2);
    while (thread != null && !optionSelected)
    {
      // Hand queued events to the game.
      for (;;)
      {
        int key, type;
        // The lock is held only while taking one event, so the handlers run without blocking
        // handleInput.
        synchronized (events)
        {
          if (eventCount == 0) break;
          key = events[0];
          type = events[1];
          // Shifts the rest down by one event.
          System.arraycopy(events,2,events,0,eventCount -= 2);
        }
        if (type < 0) handleSoftKey(key); else handleKey(key,type);
      }

      // Advance and render frame.
      long now = System.currentTimeMillis();
      long last = lastTime;
      lastTime = now;
      // A restarted clock ticks 0 instead of the loading time. A clock going backwards gives 0,
      // and a long stall counts as at most 125 ms.
      tick(last == 0 ? 0 : (int)Math.max(0,Math.min(now-last,125)));
      GameScreen.renderFrame();
      // Aims at a 40 ms frame but always sleeps at least 5 ms: a 30 ms frame sleeps 10.
      try { Thread.sleep(Math.max(5,40-(System.currentTimeMillis()-now))); } catch (InterruptedException e) {}
    }
    // The MIDlet ends itself only after Exit, not when destroyApp stopped the loop.
    if (optionSelected)
    {
      destroyApp(true);
      notifyDestroyed();
    }
  }
}
