// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// The phone's sound device is not rebuilt: this keeps the data and format it was given and
// whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 5;
  public static final int SOUND_STOPPED = 1;

  private byte[] data;
  private int format;
  private boolean playing;

  public Sound(byte[] data, int format) {
    init(data, format);
  }

  public static int[] getSupportedFormats() {
    return new int[] { FORMAT_TONE, FORMAT_WAV };
  }

  public void init(byte[] data, int format) {
    this.data = data;
    this.format = format;
    playing = false;
  }

  /**
   * Ignores loop; playing stays true, unlike Nokia's Sound, which stops after the given plays.
   */
  public void play(int loop) {
    playing = data != null;
  }

  public void stop() {
    playing = false;
  }

  public void release() {
    stop();
    data = null;
  }
}
