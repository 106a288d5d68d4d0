package com.samsung.util;

/**
 * Stand-in for Samsung's com.samsung.util.AudioClip (the phone's sound API).
 * It plays nothing: it only keeps whether the clip is playing, paused or stopped,
 * and which clip was started last, so that tests can check the game's sound calls.
 */
public class AudioClip
{
  /** States. */
  public static final int STOPPED = 0;
  public static final int PLAYING = 1;
  public static final int PAUSED  = 2;

  /** Clip started last by play(), null if none. */
  public static AudioClip lastPlayed;

  /** Sound data the clip was created with. */
  public final byte[] data;

  /** Current state. */
  public int state;

  /**
   * Type, offset and length are ignored here; Samsung's AudioClip plays only the length bytes from
   * offset.
   */
  public AudioClip(int type, byte[] data, int offset, int length)
  {
    this.data = data;
  }

  public void play(int loop, int volume)
  {
    state = PLAYING;
    lastPlayed = this;
  }

  public void pause()
  {
    if (state == PLAYING) state = PAUSED;
  }

  public void resume()
  {
    if (state == PAUSED) state = PLAYING;
  }

  public void stop()
  {
    state = STOPPED;
  }
}
