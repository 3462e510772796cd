/*
 * Runs a maze chase game on the phone platform. The MIDlet creates one full-screen canvas whose
 * own thread loads the sprite sheet, the sound effects and the packed tables from data.dat, then
 * loops tick, repaint and serviceRepaints until destroyApp clears running. Nearly all state lives
 * in the shared gState array, which is written by the logic path (updateState, movePlayer,
 * moveGhosts, checkGhostCollision) and by paint, which also paces each frame and counts timers
 * down by the elapsed time. Key handlers only set flags (heldKeys, startRequested, scrollRequest,
 * the screen number) that the loop acts on in its next tick. Maze cells, ghost records and save
 * bytes are plain arrays whose slots have fixed meanings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// =============================================================
//  Class     : Pacman<br>
//  Purpose   : Main class for PAC-MAN<br>
// =============================================================
public class Pacman extends MIDlet {
  // top-left anchor used for all text and images
  static final int ANCHORSET = Graphics.TOP | Graphics.LEFT;

  boolean paused = false;
  /**
   * The canvas thread's main loop runs while this is true. destroyApp clears it, and the thread
   * then stops the current sound and calls notifyDestroyed itself.
   */
  boolean running = true;

  // help screen text
  String[] helpText = { " [How to Play]", " ", "--Summary-- ", "Guide Pac-Man through ",
      "the maze, avoiding the", "ghosts while gobbling up", "all the yellow pac-dots.",
      "Munching on the large ", "power-pellets allows you", "to turn the table on the",
      "pesky ghosts! ", " ", "--Play Tips-- ", "For best results, try ",
      "turning slightly before ", "you reach the next maze ", "intersection. ", " ",
      "--Controls--", "1. Title Screen ", "Start Game: Press the", " left soft key.", "Help: Press the right ",
      " soft key. ", "2. Gameplay ", "Movement: Press the ", " Navigation Keys.",
      "Pause Game: Press the ", " left soft key.", "Help: Press the right ", " soft key. ",
      "3. Pause Screen ", "Resume Game: Press", " the left soft key.", "4. Game Over Screen ",
      "New Game: Press the left", " soft key. ", "Sound: Press the [*] key", " to toggle ON/OFF. ",
      "Quit Game: Press the red", " handset key.", " ", "--About the Ghosts--", "There are 4 unique",
      "ghosts that chase", "Pac-Man around the", "maze:", " ", "Blinky (RED): The ", " fearless leader of the", " ghosts. ", "Pinky (PINK): Smart and",
      " good at ambushing ", " Pac-Man.", "Inky (BLUE): Tends to be", " a little off target,", " but watch out if he",
      " gets close!", "Clyde (ORANGE): The", " least intelligent ghost", " of the bunch. ", " ", "--Game Rules--", "Each maze has", "240 pac-dots and",
      "4 power-pellets. To ", "clear the maze you must ", "gobble them all! Watch", "out, each maze becomes",
      "progressively more", "difficult.", " ", "--Power Pellets-- ", "These are the 4 large ",
      "blinking dots.", "If Pac-Man eats one,", "the ghosts will turn", "blue temporarily. During",
      "this time you can eat ", "the ghosts and score", "bonus points! ", " ", "--Fruit-- ",
      "Different kinds of ", "fruit will appear ", "occasionally.", "Eat them up for ", "extra bonus points!", " ",
      "--Warp Tunnel-- ", "These are located on the", "left and right sides of ", "the screen. You can use ",
      "them to jump from one ", "side to the other.", "Note that ghosts move ", "more slowly through the ", "warp tunnels. ", " " };

  // help lines drawn centred as headings
  int[] headingLines = { 0, 2, 12, 18, 42, 62, 72, 82, 89 };

  // highest first visible help line
  int scrollMax;

  // help scroll request: 1=up, 2=down
  int scrollRequest;

  // sprite sheet rectangles {x, y, w, h} for actors, fruit and animations
  static final int[][] itemSprites = { { 0, 247, 9, 9 }, { 9, 247, 9, 9 }, { 18, 247, 9, 9 }, { 9, 247, 9, 9 },
      { 0, 227, 20, 20 }, { 20, 227, 20, 20 }, { 40, 227, 20, 20 }, { 20, 227, 20, 20 }, { 60, 227, 10, 10 },
      { 70, 227, 10, 10 }, { 80, 227, 10, 10 }, { 90, 227, 10, 10 }, { 80, 237, 10, 10 }, { 90, 237, 10, 10 },
      { 60, 237, 10, 10 }, { 70, 237, 10, 10 }, { 27, 248, 16, 8 }, { 43, 248, 16, 8 }, { 0, 256, 11, 10 },
      { 11, 256, 11, 10 }, { 22, 256, 12, 10 }, { 34, 256, 12, 10 }, { 46, 256, 13, 10 }, { 59, 256, 14, 10 },
      { 73, 256, 15, 10 }, { 88, 256, 16, 10 }, { 0, 266, 17, 10 }, { 17, 266, 18, 10 }, { 35, 266, 18, 10 },
      { 84, 27, 5, 5 }, { 84, 32, 5, 5 }, { 84, 37, 5, 5 }, { 84, 42, 5, 5 }, { 84, 47, 5, 5 }, { 84, 52, 5, 5 },
      { 84, 57, 5, 5 }, { 84, 62, 5, 5 }, { 84, 67, 5, 5 }, { 84, 62, 5, 5 }, { 84, 67, 5, 5 }, { 84, 72, 5, 5 },
      { 84, 77, 5, 5 }, { 84, 82, 5, 5 }, { 89, 27, 5, 5 }, { 89, 32, 5, 5 }, { 89, 37, 5, 5 }, { 89, 42, 5, 5 },
      { 89, 47, 5, 5 }, { 89, 52, 5, 5 }, { 89, 57, 5, 5 }, { 89, 62, 5, 5 }, { 89, 67, 5, 5 }, { 89, 72, 5, 5 },
      { 89, 77, 5, 5 }, { 89, 82, 5, 5 }, { 89, 87, 5, 5 }, { 89, 92, 5, 5 }, { 89, 97, 5, 5 }, { 89, 102, 5, 5 },
      { 89, 107, 5, 5 }, { 89, 107, 5, 5 }, { 89, 107, 5, 5 }, { 89, 107, 5, 5 }, { 89, 112, 5, 5 },
      { 89, 117, 5, 5 }, { 84, 87, 5, 5 }, { 84, 92, 5, 5 }, { 84, 97, 5, 5 }, { 84, 102, 5, 5 },
      { 84, 107, 5, 5 }, { 84, 112, 5, 5 }, { 84, 117, 5, 5 }, { 84, 122, 5, 5 }, { 92, 147, 15, 5 },
      { 92, 152, 15, 5 }, { 92, 157, 15, 5 }, { 92, 162, 15, 5 }, { 92, 167, 15, 5 }, { 92, 172, 15, 5 },
      { 92, 177, 15, 5 }, { 92, 182, 15, 5 }, { 92, 187, 15, 5 }, { 92, 192, 15, 5 }, { 92, 197, 15, 5 },
      { 92, 202, 15, 5 } };

  // sprite sheet rectangles {x, y, w, h} for dots, digits, labels and the maze
  static final int[][] blockSprites = { { 89, 221, 3, 3 }, { 94, 221, 3, 3 }, { 99, 221, 3, 3 }, { 84, 127, 8, 8 },
      { 84, 135, 8, 8 }, { 84, 143, 8, 8 }, { 84, 151, 8, 8 }, { 84, 159, 8, 8 }, { 84, 167, 8, 8 },
      { 84, 175, 8, 8 }, { 84, 183, 8, 8 }, { 84, 191, 8, 8 }, { 84, 199, 8, 8 }, { 64, 213, 24, 8 },
      { 203, 93, 79, 7 }, { 0, 223, 20, 4 }, { 20, 223, 30, 4 }, { 50, 223, 30, 4 }, { 88, 213, 12, 7 },
      { 84, 57, 5, 5 }, { 0, 0, 94, 27 }, { 0, 213, 64, 10 }, { 0, 27, 84, 93 }, { 0, 120, 84, 93 },
      { 88, 220, 5, 5 } };

  // duration of each intermission in ms
  static final int[] intermissionTimes = { 10500, 10500, 10500 };

  // 0-1: date, 2: sound, 3: marker, 5-8: hi-score, 9-10: hi-score level, 11: speed
  static byte[] saveData = new byte[12];

  // contents of /data.dat
  static byte[] gameData = new byte[749];

  /**
   * One row per level for rows 0 to 20, and later levels reuse row 20. Columns as used: [0] fruit
   * sprite offset, [1] and [2] dots-left thresholds for the lead ghost's speed-up, [3] row offset
   * into speedTable for the scatter/chase schedule, [4] fright time in seconds, [5] fruit score in
   * tens, [6] speedTable row for movement, [7] moveTable row holding the ghost release dot counts.
   */
  int[][] levelParams = new int[21][8];
  /**
   * Rows used: 3 to 6 are the player's mouth frames per direction, 7 and 8 the x and y step per
   * direction, 9 and 10 each ghost's scatter target tile, 11 and 12 each ghost's home tile, 13
   * each ghost's start direction, and 14 the release dot counts after a lost life. Values come
   * from signed bytes, so a step of -1 survives.
   */
  int[][] moveTable = new int[15][4];
  /**
   * Rows picked by levelParams column 6 give per-call speed increments. Column 0 is the normal
   * player speed, 1 the player speed during fright, 2 and 3 the lead ghost's speed-up, 3 plus the
   * ghost mode the usual ghost speed, and 6 the ghost speed in the tunnel. Rows picked by column 3
   * plus 4 hold the mode switch times in seconds.
   */
  int[][] speedTable = new int[7][8];
  /**
   * Both alias rows of moveTable (set in the constructor), so they see the values that run copies
   * in later. Directions are 0 right, 1 down, 2 left, 3 up, so direction ^ 2 is always the
   * reverse.
   */
  int[] dirDx;
  int[] dirDy;

  // game state slots, e.g. [1] game phase, [3] screen, [11] score, [16]/[17] player position,
  // [59]/[60] screen size, [70]/[71] maze origin on screen
  int[] gState = new int[100];

  // direction requested by the keys
  int joyDir;
  /**
   * Screen position where the player sprite was last drawn. paint erases that 5x5 spot and
   * restores dots there before drawing the new frame.
   */
  int pacX;
  int pacY;
  /**
   * Screen positions of each ghost's last drawn sprite, used the same way as pacX and pacY for
   * erasing.
   */
  int[] ghostX = new int[4];
  int[] ghostY = new int[4];

  // 1 = redraw maze dots, 2 = erase fruit
  int redrawMode;

  // dot cell under an erased sprite and its index in maze
  int dotX;
  int dotY;
  int dotIndex;

  // per ghost: [0],[1] position, [2] wrapped x, [3],[4] drawn position, [5] direction, [6] sprite,
  // [7] mode, [8] AI state, [9] fright request, [10] reverse request, [11] leave home,
  // [12] fright time, [13] speed accumulator, [14] inside home
  int[][] ghosts = new int[4][15];
  /**
   * Time at which the previous paint finished. paint busy-waits against it for pacing and
   * subtracts the gap from the game timers.
   */
  long lastFrameTime;
  long startTime;
  /**
   * Static, so a second startApp call shows the same canvas, and the running game state survives a
   * pause.
   */
  static GameCanvas canvas;
  /**
   * Taken from the DDSS property ("1"). Direction steps are shifted left by it, so with 1 each
   * movement step covers 2 logical pixels. All start positions are even, so tile centres, which
   * are at offset 4 within an 8-pixel tile, are still reached exactly.
   */
  int speedShift;
  int pixelStep;

  // ------------------------------------------------------------
  // built-in tuning properties as key/value pairs
  // ------------------------------------------------------------
  public static final String[] propertyPairs = new String[] { "NAMCO-MINHI", "30000", "NAMCO-DDSS", "1",
      "NAMCO-LOOP", "3", "NAMCO-WAIT", "40", "NAMCO-CBWT", "100", "NAMCO-DBUG", "0" };

  // -----------------------------------------------
  // debug logging hook, output is disabled
  // -----------------------------------------------
  public void log(String outmsg) {
  }

  // -----------------------------------------------
  // returns the value of a built-in property, or "0"
  // -----------------------------------------------
  public String getProperty(String inPropName) {
    // Scans every entry and takes the entry after a match, so a later match overrides an earlier
    // one. Unknown names return "0", which callers pass to Integer.parseInt.
    String outValue = "0";
    log("DCgetProp: " + inPropName);
    for (int px = 0; px < propertyPairs.length - 1; px++) {
      if (inPropName.compareTo(propertyPairs[px]) == 0) {
        log("match @" + px + "=" + inPropName);
        outValue = propertyPairs[px + 1];
      }
    }
    log("returning: " + outValue);
    return outValue;
  }

  // ----------------------------------------------------------
  // MIDlet
  // ----------------------------------------------------------
  public void startApp() {
    // The first call builds the canvas, whose constructor starts the game thread. Later calls,
    // after pauseApp, only make it current again.
    if (canvas == null) {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  public void pauseApp() {
    // Playing (screen 2) becomes paused (screen 4), so play resumes only when the left soft key is
    // pressed.
    paused = true;
    if (gState[3] == 2) {
      gState[3] = 4;
    }
  }

  public void destroyApp(boolean unconditional) {
    // Only the flag is cleared. The run loop notices it at the end of the current frame.
    running = false;
  }

  // -------------------------------------------------------
  // game canvas
  // -------------------------------------------------------
  public class GameCanvas extends FullCanvas implements SoundListener, Runnable {
    // maze tiles, 30 per row
    int[] maze = new int[31 * 31];

    /**
     * Text for the loading screen (screen 0). It is centred using the font width.
     */
    String titleText;
    String subtitleText;

    /**
     * Used only when the first save record is written, to store the year and month.
     */
    Calendar clock;

    Image spriteSheet;

    /**
     * Opened and closed around every access, so it never stays open between calls.
     */
    private RecordStore store = null;

    // sound data per effect
    byte sndData[][];

    // true when the effect data is WAV
    boolean sndIsWav[];

    // sound currently open or playing
    Sound sndCurrent;

    // held direction keys: 1=UP, 2=DOWN, 4=LEFT, 8=RIGHT, 16=FIRE
    int heldKeys;

    /**
     * Small monospace font for all text. Its height plus 1 becomes the line spacing in gState[92].
     */
    Font gFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // set when the game should start
    boolean startRequested;

    /**
     * Source for the random first choice in randomDirection.
     */
    Random random;

    // parameters of the current level
    int[] gLevelDat;

    boolean soundReady = true;

    long bootTime = System.currentTimeMillis();

    // days since the epoch, shifted by 9 hours
    long bootDay = (bootTime + 32400000L) / 86400000L;

    // =============================================================
    //  Method    : saveRecord<br>
    //  Purpose   : Writes saveData to the record store<br>
    // =============================================================
    private void saveRecord() {
      // Always overwrites record 1, the one the constructor adds on the first run.
      // RecordStoreException is swallowed, so a failed write leaves the previous record in place.
      try {
        store = RecordStore.openRecordStore("Pacman", true);
        store.setRecord(1, saveData, 0, 12);
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }

    public GameCanvas() {
      // Sets the device lights to full brightness while the game runs.
      DeviceControl.setLights(0, 100);

      gState[92] = gFont.getHeight() + 1;

      String propValue = getProperty("NAMCO-DDSS");
      // The property value becomes both the shift applied to direction steps and the plain step
      // pixelStep, which is used when snapping to a tile centre. For example, 1 gives a shift of 1
      // and a step of 2.
      speedShift = Integer.parseInt(propValue);
      pixelStep = 1 << speedShift;

      propValue = getProperty("NAMCO-LOOP");
      // gState[87] is how many move and collision passes tick runs per frame (3), gState[86] the
      // minimum milliseconds per frame that paint waits for (40), and gState[93] the debug flag
      // shown on the title screen.
      gState[87] = Integer.parseInt(propValue);
      propValue = getProperty("NAMCO-WAIT");
      gState[86] = Integer.parseInt(propValue);
      propValue = getProperty("NAMCO-DBUG");
      gState[93] = Integer.parseInt(propValue);

      // -----------------------------------------------
      // screen layout
      // -----------------------------------------------
      gState[59] = getWidth();
      gState[60] = getHeight();
      // Offsets that centre a 128x128 area. For example, a 176x208 screen gives gState[68] = 24
      // and gState[69] = 40.
      gState[68] = (gState[59] - 128) / 2;
      gState[69] = (gState[60] - 128) / 2;

      // The maze image is 84x93, so it is centred horizontally. Its top sits 14 below the 128
      // area, leaving space for the score row at gState[71] - 8. On 176x208 the origin is (46,
      // 54).
      gState[70] = (gState[59] - 84) / 2;
      gState[71] = gState[69] + 14;

      // direction deltas, filled in when data.dat is loaded
      dirDx = moveTable[7];
      dirDy = moveTable[8];

      // gState[64] = 0 keeps tick idle until run finishes loading and sets it to 1. gState[6] is a
      // frame counter and gState[61] the mouth animation phase.
      gState[6] = 0;
      gState[10] = 1;
      gState[61] = 0;
      gState[64] = 0;
      gState[65] = 0;
      lastFrameTime = System.currentTimeMillis();

      random = new Random();

      // Screen 0 is the text-only loading screen, the only screen that is safe to draw before the
      // sprite sheet exists.
      gState[3] = 0;
      titleText = "";
      subtitleText = "";
      gState[99] = 0;

      // Rows are 15 pixels apart, so a 208-pixel screen fits 13 rows, and scrolling stops when the
      // last help line reaches the bottom row.
      scrollMax = helpText.length - (gState[60] / 15);
      scrollRequest = 0;

      // -----------------------------------------------
      // record store
      // -----------------------------------------------
      int count = 0;

      // If opening fails, count stays 0 and the branch below writes a fresh default record.
      try {
        store = RecordStore.openRecordStore("Pacman", true);
        count = store.getNumRecords();
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      clock = Calendar.getInstance();
      // First run. Byte 0 gets the year modulo 100, byte 1 the month, byte 2 the sound flag (2
      // means on), and byte 3 a marker value. The loop below zeroes the high-score bytes before
      // the record is added.
      if (count == 0) {
        saveData = new byte[12];
        saveData[0] = (byte) (clock.get(Calendar.YEAR) % 100);
        saveData[1] = (byte) clock.get(Calendar.MONTH);

        // sound on by default
        saveData[2] = 2;
        saveData[11] = 127;

        // The sound flag in gState[40] is 1 for off and 2 for on, and playSound plays only on 2.
        gState[40] = 2;
        gState[98] = 255;

        saveData[3] = 89;
        for (int i = 4; i < 12; i++) {
          saveData[i] = 0;
        }
        try {
          store = RecordStore.openRecordStore("Pacman", true);
          store.addRecord(saveData, 0, 12);
          store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      } else {
        try {
          store = RecordStore.openRecordStore("Pacman", true);
          saveData = store.getRecord(1);
          store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        // Restores the sound flag and rebuilds the big-endian high score from bytes 5 to 8 and its
        // level from bytes 9 and 10. The & 0xff stops sign extension: byte -56 contributes 200,
        // not -56.
        gState[40] = saveData[2];
        gState[98] = saveData[11] + 128;

        gState[47] = (saveData[5] & 0xff) << 24 | (saveData[6] & 0xff) << 16 | (saveData[7] & 0xff) << 8
            | saveData[8] & 0xff;
        gState[95] = (saveData[9] & 0xff) << 8 | saveData[10] & 0xff;
      }

      // Started last, so every field set above is in place before run reads it.
      new Thread(this).start();
    }

    // =============================================================
    //  Method    : run<br>
    //  Purpose   : Load resources and run the main loop<br>
    // =============================================================
    public void run() {
      int in;
      ByteArrayOutputStream os;
      InputStream is;

      titleText = "Loading...";

      // Shows "Loading..." before the image exists. Screen 0 draws only text.
      repaint();

      try {
        spriteSheet = Image.createImage("/p00.png");

        // Switches to the loading bar (screen 5). gState[42] is the bar width in pixels, from 0 to
        // 90, inside a frame 93 wide.
        gState[42] = 0;
        gState[3] = 5;
        repaint();

        is = getClass().getResourceAsStream("/data.dat");
        // a stream may hand over fewer bytes than asked for in one read
        new DataInputStream(is).readFully(gameData);
        is.close();
      } catch (Exception e) {
      }

      // -----------------------------------------------
      // sound effects
      // -----------------------------------------------
      byte[] probe = new byte[1];
      // Tone format is the default. It becomes WAV only if the device lists WAV among its
      // supported formats.
      int audioFormat = Sound.FORMAT_TONE;

      // A throwaway one-byte tone Sound is built before the supported formats are queried. It is
      // not kept.
      new Sound(probe, audioFormat);
      int formats[] = Sound.getSupportedFormats();

      // A null result keeps the tone format.
      if (formats != null) {
        // runs until the index leaves the array
        for (int i = 0;; i++) {
          try {
            if (formats[i] == Sound.FORMAT_WAV) {
              audioFormat = Sound.FORMAT_WAV;
            }
          } catch (Exception e) {
            break;
          }
        }
      } else {
        System.err.println("audio format no support");
      }
      // Five effects, indexed as playSound uses them: 0 new game, 1 death, 2 ghost eaten, 3
      // intermission, 4 fruit eaten.
      sndData = new byte[5][];

      sndIsWav = new boolean[5];
      for (int i = 0; i < 5; i++) {
        try {
          is = getClass().getResourceAsStream("/PAC_0" + (i + 1) + ".ott");
          // For i = 0 this reads "/PAC_01.ott". It reads byte by byte into a growing buffer
          // because the resource length is not known in advance.
          if (is != null) {
            os = new ByteArrayOutputStream();
            while ((in = is.read()) >= 0) {
              os.write(in);
            }
            sndData[i] = os.toByteArray();
            is.close();
          } else {
            System.err.println("stream null1");
          }
          // Marks the slot as tone data. It is set to true below when WAV is in use, and that data
          // replaces the tone bytes.
          sndIsWav[i] = false;

          // WAV versions replace the tones when supported
          if (audioFormat == Sound.FORMAT_WAV) {
            is = getClass().getResourceAsStream("/snd/" + i + ".wav");
            if (is != null) {
              os = new ByteArrayOutputStream();
              while ((in = is.read()) >= 0) {
                os.write(in);
              }
              sndData[i] = os.toByteArray();
              is.close();
            } else {
              System.err.println("stream null2");
            }
            sndIsWav[i] = true;
          }
          // loading progress: 18, 36, 54, 72, 90
          gState[42] = (90 * (i + 1)) / 5;

          repaint();
        } catch (Exception e) {
          // A failure leaves the slot null. playSound catches the exception this causes when that
          // effect is played.
          sndData[i] = null;
        }
      }

      // -----------------------------------------------
      // tables from data.dat; gState[46] ends at the maze data
      // -----------------------------------------------
      gState[46] = 0;

      // The tables sit back to back in data.dat: 60 bytes for moveTable, 56 for speedTable and 168
      // for levelParams. The cursor gState[46] therefore ends at 284, where loadMaze reads its 465
      // bytes, exactly filling the 749-byte buffer. Nothing may move this cursor afterwards.
      for (int x = 0; x < 15; x++) {
        for (int y = 0; y < 4; y++) {
          moveTable[x][y] = gameData[gState[46]++];
        }
      }

      for (int x = 0; x < 7; x++) {
        for (int y = 0; y < 8; y++) {
          speedTable[x][y] = gameData[gState[46]++];
        }
      }

      for (int x = 0; x < 8; x++) {
        for (int y = 0; y < 21; y++) {
          // Filled column by column: all 21 levels' column 0 first, then column 1, and so on.
          // Level y, column x is therefore byte 116 + x * 21 + y.
          levelParams[y][x] = gameData[gState[46]++];
        }
      }

      // -----------------------------------------------
      // title screen
      // -----------------------------------------------
      gState[1] = 0;
      gState[3] = 1;
      gState[27] = 0;
      gState[0] = 1;
      gState[72] = 0;
      gState[73] = 0;
      gState[75] = 0;
      gState[35] = 0;
      gLevelDat = levelParams[0];
      gState[97] = 0;
      redrawMode = 0;
      gState[10] = 0;
      gState[64] = 1;

      // =======================================================
      //   main loop
      // =======================================================
      while (running) {
        // pause when the canvas is hidden
        if (!isShown()) {
          // When the canvas is hidden, for example by an incoming call, active play is forced into
          // the paused screen. Other screens carry on.
          switch (gState[3]) {
          case 2:
            gState[3] = 4;
            break;
          default:
            break;
          }
        }
        // Logic runs first and then the frame is drawn. serviceRepaints blocks until paint
        // returns, and paint contains the frame wait, so paint sets the loop rate. While hidden,
        // no paint runs, so there is no wait and the paint-driven timers do not advance.
        tick();

        if (isShown()) {
          repaint();
          serviceRepaints();
        }
      }

      // Reached after destroyApp. The sound is released before the MIDlet reports that it is
      // destroyed.
      if (sndCurrent != null) {
        sndCurrent.stop();
        sndCurrent.release();
      }
      notifyDestroyed();
    }

    // =============================================================
    //  Method    : updateState<br>
    //  Purpose   : Update the current game phase and events<br>
    // =============================================================
    public void updateState() {
      // gState[13] is set while a ghost-eaten pause shows its score. The phase machine stays
      // frozen until tick clears the flag when gState[85] reaches 0.
      if (gState[13] != 0) {
        return;
      }
      // Phase gState[1]. Phases 21 to 23 are waits that jump to gState[15]. For example, case 0
      // sets gState[85] = 1400 and gState[15] = 1, so phase 23 moves to phase 1 about 1.4 s later.
      // Phase 24 is live play, which has no case here.
      switch (gState[1]) {
      case 0:
        // new game
        gState[73] = 1;
        gState[72] = 1;
        playSound(0);
        resetPlayer();
        gState[23] = 0;
        // Three lives. gState[38] = 0 tells phase 1 that this is a new game: it subtracts the life
        // now in play and keeps the maze that tick already loaded.
        gState[28] = 3;
        gState[37] = 0;
        gState[21] = 0;
        gState[11] = 0;
        gState[52] = 0;
        gState[25] = 0;
        gState[34] = 0;
        // gState[25] counts cleared levels from 0, gState[11] is the score in tens, gState[76]
        // counts intermissions shown, and gState[37] records whether the extra life was given.
        gLevelDat = levelParams[0];
        gState[76] = 0;
        gState[38] = 0;
        gState[15] = 1;
        gState[85] = 1400;
        gState[1] = 23;
        break;

      case 1:
        // start of a level or of a new life
        gState[73] = 0;
        // Ghosts go home in visible mode 1. gState[27] = 1 draws the player with a fixed frame and
        // ignores input until phase 2 sets it to 2.
        resetGhosts(1);
        resetPlayer();
        gState[27] = 1;
        gState[72] = 1;

        // gState[38] = 2 means a life was lost. The maze and the eaten dots stay, and only the
        // release count is reset so the ghosts leave again by the after-death rules.
        if (gState[38] == 2) {
          gState[12] = 0;
          gState[0] = 17;
        } else {
          // Fresh maze. The dot counts gState[4] and gState[5], the speed-up stage gState[14] and
          // the fruit count gState[23] restart. gState[0] = 16 or 17 has bit 16 set, which makes
          // paint redraw the whole play screen.
          gState[4] = 0;
          gState[14] = 0;
          gState[23] = 0;
          gState[0] = 16;
          releaseGhosts();
          if (gState[38] == 0) {
            gState[28]--;
            gState[0] = 16;
          } else {
            // Next level. Unpacks a fresh maze and picks the level row, capped at row 20, so every
            // level past 20 plays like level 20.
            loadMaze();
            gState[0] = 17;
            gState[25]++;
            gState[34] = gState[25];
            if (gState[34] > 20) {
              gState[34] = 20;
            }
            gLevelDat = levelParams[gState[34]];
          }
        }

        // The player starts facing left with a 2.5 s ready wait. redrawMode 1 makes paint redraw
        // the maze with its dots.
        joyDir = 2;
        gState[5] = 0;
        gState[13] = 0;
        gState[85] = 2500;
        gState[15] = 2;
        gState[1] = 23;
        gState[3] = 2;
        redrawMode = 1;
        break;

      case 2: {
        // play begins
        startTime = System.currentTimeMillis();
        gState[72] = 0;
        gState[27] = 2;

        ghosts[0][8] = 1;
        // Ghost 0 starts outside the home, ghost 1 gets AI state 7, and ghosts 2 and 3 get state 5.
        ghosts[0][14] = 0;
        ghosts[1][8] = 7;
        ghosts[2][8] = 5;
        ghosts[3][8] = 5;

        // Enters live play. gState[31] indexes the scatter/chase schedule and gState[32] counts
        // the milliseconds played against it. gState[29] is the time since a dot was eaten, used
        // to release ghosts.
        gState[1] = 24;
        gState[31] = 0;
        gState[32] = 0;
        gState[62] = 0;
        gState[29] = 0;
        redrawMode = 1;
        break;
      }

      case 3:
        // maze cleared
        gState[27] = 1;
        // AI state 0 stops every ghost in place during the 2 s pause before the maze flashes.
        ghosts[0][8] = 0;
        ghosts[1][8] = 0;
        ghosts[2][8] = 0;
        ghosts[3][8] = 0;
        gState[85] = 2000;
        gState[15] = 4;
        gState[1] = 23;
        break;

      case 4:
        gState[21] = 0;
        // Ghosts go home in mode 0. paint draws only modes 1 and up, so they disappear during the
        // flashing.
        resetGhosts(0);
        // fall through
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        // flash the maze
        gState[0] = 4 + (gState[1] & 1);
        gState[85] = 500;
        gState[15] = gState[1] + 1;
        gState[1] = 21;
        break;

      case 12:
        // intermission after some levels
        if ((gState[25] != 1) && (gState[25] != 4) && (gState[25] != 8) && (gState[25] != 12) && (gState[25] != 16)) {
          gState[38] = 1;
          gState[1] = 1;
          break;
        }
        gState[38] = 1;
        gState[1] = 27;
        break;

      case 13:
        // player caught
        gState[85] = 1000;
        gState[15] = 14;
        gState[1] = 23;
        break;

      case 14: {
        // dying animation starts
        gState[21] = 9;
        ghosts[0][7] = 0;
        ghosts[1][7] = 0;
        ghosts[2][7] = 0;
        ghosts[3][7] = 0;
        gState[24] = 0;
        gState[85] = 200;
        gState[15] = 15;
        gState[1] = 23;
        playSound(1);
        break;
      }

      case 15:
      case 16:
      case 17:
      case 18:
        // Each of phases 15 to 18 advances the death frame after 200 ms, from 9 up to 13, and
        // phase 18 then leads on to phase 19.
        gState[21]++;
        gState[85] = 200;
        gState[15] = gState[1] + 1;
        gState[1] = 23;
        break;

      case 19:
        // life lost
        gState[27] = 0;
        gState[28]--;
        // A count below zero means no lives are left. Phase 21 waits for both the timer and
        // paint's acknowledgement before phase 20, game over.
        if (gState[28] < 0) {
          gState[27] = 0;
          resetGhosts(0);
          gState[15] = 20;
          gState[1] = 21;
          break;
        }
        gState[38] = 2;
        gState[1] = 1;
        break;

      case 20: {
        // game over
        gState[27] = 0;
        gState[0] = 9;
        gState[75] = 1;
        int score = gState[11];
        // A new high score saves the score and the level reached. It is split big-endian into save
        // bytes 5 to 8 and 9 to 10, the same layout the constructor reads back.
        if (gState[47] < score) {
          gState[47] = score;
          gState[95] = gState[25];

          saveData[5] = (byte) (gState[47] >> 24);
          saveData[6] = (byte) (gState[47] >> 16);
          saveData[7] = (byte) (gState[47] >> 8);
          saveData[8] = (byte) gState[47];
          saveData[9] = (byte) (gState[95] >> 8);
          saveData[10] = (byte) gState[95];

          saveRecord();
        }
        gState[85] = 2000;
        gState[15] = 26;
        gState[1] = 23;
        break;
      }

      case 21:
        // wait for the timer and the redraw
        if ((gState[85] == 0) && (gState[0] == 0)) {
          gState[1] = gState[15];
        }
        break;

      case 22:
        // Counts frames in gState[2] instead of milliseconds.
        gState[2]--;
        if (gState[2] == 0) {
          gState[1] = gState[15];
        }
        break;

      case 23:
        // wait for the timer
        if (gState[85] == 0) {
          gState[1] = gState[15];
        }
        break;

      case 26:
        // back to the title screen
        gState[1] = 0;
        gState[3] = 1;
        gState[27] = 0;
        gState[0] = 1;
        gState[35] = 0;
        gState[75] = 0;
        break;

      case 27:
        // intermission starts
        gState[86] = Integer.parseInt(getProperty("NAMCO-CBWT"));
        if (gState[76] < 3) {
          gState[76]++;
        }
        // Up to three intermissions. Later ones repeat the third: gState[76] stays at 3 and
        // selects index 2.
        gState[85] = intermissionTimes[gState[76] - 1];
        gState[1]++;
        gState[77] = 0;
        // Screen 6 runs the animation in paint. gState[77] is its step, and gState[0] = 1 asks for
        // the first-frame clear.
        gState[3] = 6;
        gState[0] = 1;
        break;

      case 28:
        // Waits until paint has cleared the screen for the intermission before timing it in phase
        // 29.
        if (gState[0] == 0) {
          gState[1]++;
        }
        break;

      case 29:
        // intermission ends
        if (gState[85] == 0) {
          // Phase 1 then loads the next level, because phase 12 already set gState[38] = 1.
          gState[1] = 1;
          try {
            if (sndCurrent != null) {
              sndCurrent.stop();
              sndCurrent.release();
            }
          } catch (Exception e) {
          }
          gState[86] = Integer.parseInt(getProperty("NAMCO-WAIT"));
        }
        break;

      default:
        break;
      }
    }

    // =============================================================
    //  Method    : loadMaze<br>
    //  Purpose   : Unpacks the maze tiles from the game data<br>
    // =============================================================
    public void loadMaze() {
      for (int off = 0; off < 930; off++) {
        // 930 cells (31 rows of 30) are packed two per byte, with the high nibble first. Byte 0x12
        // gives cell 0 = 1 (dot) and cell 1 = 2 (pellet). Walkable cells have a low nibble below
        // 3. Codes 5, 6 and 7 become flag values: 16 marks a tunnel cell, where ghosts use speed
        // column 6, 32 marks a cell where ghosts may not turn up, and 33 is such a cell that also
        // holds a dot.
        int tile = gameData[gState[46] + (off >> 1)];
        if ((off & 1) == 0) {
          tile >>= 4;
        }
        tile &= 15;
        if (tile == 5) {
          tile = 16;
        }
        if (tile == 6) {
          tile = 32;
        }
        if (tile == 7) {
          tile = 33;
        }
        maze[off] = tile;
      }
    }

    // =============================================================
    //  Method    : releaseGhosts<br>
    //  Purpose   : Lets ghosts leave the home<br>
    // =============================================================
    public void releaseGhosts() {
      // The number of ghosts to release at once is the level plus 1, capped at 3. Level 0 frees
      // ghost 1 and level 2 and up frees ghosts 1 to 3. Ghost 0 is not counted because it starts
      // outside.
      gState[12] = gState[25] + 1;
      if (gState[12] > 3) {
        gState[12] = 3;
      }
      for (int i = 1; i <= gState[12]; i++) {
        ghosts[i][11] = 1;
      }
    }

    // =============================================================
    //  Method    : resetGhosts<br>
    //  Purpose   : Resets all the ghosts back to the home<br>
    // =============================================================
    public void resetGhosts(int aiMode) {
      for (int i = 0; i < 4; i++) {
        int[] gP = ghosts[i];
        // The home tile from moveTable rows 11 and 12 gives the logical position. x adds 8, so the
        // ghost sits halfway between two tile centres, while y sits on a tile centre. Tile (13,
        // 14) gives (112, 116).
        gP[0] = moveTable[11][i] * 8 + 4 + 4;
        gP[1] = moveTable[12][i] * 8 + 4;
        gP[2] = gP[0];
        gP[3] = gP[2];
        gP[4] = gP[1];
        gP[5] = moveTable[13][i];
        // Base sprite for the ghost. moveGhosts adds the direction, so each ghost has four sprites
        // starting at 43 + i * 4.
        gP[6] = 43 + i * 4;
        gP[7] = aiMode;
        gP[8] = 0;
        gP[11] = 0;
        gP[10] = 0;
        gP[9] = 0;
        gP[12] = 0;
        gP[13] = 0;
        gP[14] = 1;

        // Logical to screen scaling is 3 px for each 8-pixel tile, shifted 2 to centre the
        // 5-pixel-wide sprite area. x 112 gives 336 >> 3 = 42, minus 2 gives 40, plus the maze
        // origin.
        ghostX[i] = (gP[3] * 3 >> 3) - 2 + gState[70];
        ghostY[i] = (gP[4] * 3 >> 3) - 2 + gState[71];
      }
    }

    // =============================================================
    //  Method    : moveGhosts<br>
    //  Purpose   : Move the ghosts<br>
    // =============================================================
    public void moveGhosts() {
      for (int ghostNo = 0; ghostNo < 4; ghostNo++) {
        int[] gP = ghosts[ghostNo];
        // During the ghost-eaten pause, only eyes (mode 3) keep moving.
        if (gState[13] != 0 && gP[7] != 3) {
          continue;
        }

        // Set by checkGhostCollision. The next move turns the ghost into eyes (mode 3) heading
        // home (state 4).
        if (gP[8] == 11) {
          // eaten ghost returns home as eyes
          gP[8] = 4;
          gP[7] = 3;
        } else {
          int tileHere = tileAtPixel(gP[0], gP[1]);

          int speedColumn;

          // A speed accumulator: each call adds a speed, and a step is taken only when the total
          // reaches 32. Speed 24 goes 24 (no step), 48 (step, 16 left), 40 (step, 8), 32 (step,
          // 0), so the ghost moves on 3 of every 4 calls. Eyes add 32 and move on every call.
          if (gP[7] == 3) {
            gP[13] += 32;
          } else {
            if ((tileHere & 16) != 0) {
              speedColumn = 6;
            } else if ((ghostNo == 0) && (gState[14] != 0) && (gP[7] != 2)) {
              speedColumn = gState[14] + 1;
            } else {
              speedColumn = 3 + gP[7];
            }
            gP[13] += speedTable[gLevelDat[6]][speedColumn];
          }

          if (gP[13] >= 32) {
            gP[13] -= 32;

            // Fright request from a power pellet. The fright time comes from the level in seconds.
            // Scatter, chase and wander ghosts switch to wander, and reverse if outside the home.
            // When the level's fright time is 0, they only reverse and never turn blue.
            if (gP[9] == 1) {
              gP[9] = 0;
              gP[10] = 0;
              if (gP[7] != 3) {
                gP[12] = gLevelDat[4] * 1000;
                if ((gP[8] >= 1) && (gP[8] <= 3)) {
                  if (gP[12] != 0) {
                    gP[8] = 3;
                  }
                  if ((gP[14] == 0) && (gP[7] != 3)) {
                    gP[5] ^= 2;
                  }
                }

                if (gP[12] != 0) {
                  gP[7] = 2;
                }
              }
            } else if (gP[10] == 1) {
              gP[10] = 0;
              if ((gP[8] == 1 || gP[8] == 2) && gP[14] == 0 && gP[7] != 3) {
                gP[5] ^= 2;
              }
            }

            // Home layout in logical pixels: the centre column is x 110, the centre row y 116, the
            // bounce range 110 to 122, and the door exit y 92.
            if (gP[14] == 1) {
              // movement inside and around the home
              switch (gP[8]) {
              case 5:
                // A released ghost leaves the bounce when it crosses the centre row. The side
                // ghosts turn toward the centre column: ghost 2 goes right and ghost 3 goes left.
                if ((gP[11] == 1) && (116 == gP[1])) {
                  gP[11] = 2;
                  gP[8] = 6;
                  if (ghostNo == 2) {
                    gP[5] = 0;
                  }
                  if (ghostNo == 3) {
                    gP[5] = 2;
                  }
                  break;
                }
                if (gP[1] < 110) {
                  gP[5] = 1;
                  break;
                }
                if (gP[1] > 122) {
                  gP[5] = 3;
                }
                break;
              case 6:
                if (110 == gP[0]) {
                  gP[8] = 7;
                  gP[5] = 3;
                }
                break;
              case 7:
                // Released ghosts rise to the door row. There the 2-pixel shift to x 108 and y 92
                // puts them on a tile centre (108 & 7 = 4), so the tile-centre steering below
                // takes over at once.
                if (gP[11] != 0) {
                  if (gP[11] < 3) {
                    gP[5] = 3;
                  }
                  gP[11] = 3;
                  if (gP[1] <= 92) {
                    gP[1] = 92;
                    gP[11] = 0;
                    gP[14] = 0;
                    setGhostMode(ghostNo, false);
                    gP[0] -= 2;
                    gP[5] = 2;
                  }
                  break;
                }
                if (gP[1] < 110) {
                  gP[5] = 1;
                  break;
                }
                if (gP[1] > 122) {
                  gP[5] = 3;
                }
                break;
              case 8:
                // Eyes that reached the centre row. Ghosts 0 and 1 leave again straight away,
                // ghost 2 moves left to x 94 and ghost 3 moves right to x 126, which are 16 px
                // either side of the centre.
                if (gP[1] == 116) {
                  switch (ghostNo) {
                  case 0:
                  case 1:
                    gP[8] = 7;
                    gP[7] = 1;
                    gP[11] = 1;
                    break;
                  case 2:
                    gP[5] = 2;
                    gP[8] = 9;
                    break;
                  case 3:
                    gP[5] = 0;
                    gP[8] = 10;
                    break;
                  default:
                    break;
                  }
                }
                break;
              case 9:
                if (gP[0] == 94) {
                  gP[8] = 5;
                  gP[7] = 1;
                  gP[5] = 0;
                  gP[11] = 1;
                }
                break;
              case 10:
                if (gP[0] == 126) {
                  gP[8] = 5;
                  gP[7] = 1;
                  gP[5] = 2;
                  gP[11] = 1;
                }
                break;
              default:
                break;
              }
            } else if ((gP[0] & 7) == 4 && (gP[1] & 7) == 4) {
              // choose a new direction at the centre of a tile
              switch (gP[8]) {
              case 1:
                // Scatter heads for the ghost's own corner tile from moveTable rows 9 and 10.
                gP[5] = chooseDirection(gP[0], gP[1], moveTable[9][ghostNo] * 8, moveTable[10][ghostNo] * 8,
                    gP[5], tileHere);
                break;

              case 2:
                switch (ghostNo) {
                case 0:
                  // Ghost 0 targets the player. Ghost 1 targets 3 tiles (24 px) ahead along the
                  // player's direction gState[20].
                  gP[5] = chooseDirection(gP[0], gP[1], gState[16], gState[17], gP[5], tileHere);
                  break;
                case 1:
                  gP[5] = chooseDirection(gP[0], gP[1], gState[16] + dirDx[gState[20]] * 3 * 8,
                      gState[17] + dirDy[gState[20]] * 3 * 8, gP[5], tileHere);
                  break;
                case 2:
                  // Ghost 2 targets the player's position mirrored away from ghost 0. With the
                  // player at (112, 188) and ghost 0 at (100, 150), the target is (124, 226).
                  gP[5] = chooseDirection(gP[0], gP[1], gState[16] * 2 - ghosts[0][0], gState[17] * 2 - ghosts[0][1],
                      gP[5], tileHere);
                  break;
                case 3:
                  // Ghost 3 wanders at random within 64 px (8 tiles) of the player on both axes,
                  // and chases from farther away. In the wander case, tileHere & 32 passes on the
                  // no-up flag.
                  if ((gP[0] - gState[16] > -64) && (gP[0] - gState[16] < 64) && (gP[1] - gState[17] > -64)
                      && (gP[1] - gState[17] < 64)) {
                    gP[5] = randomDirection(gP[0], gP[1], gP[5], tileHere & 32);
                    break;
                  }
                  gP[5] = chooseDirection(gP[0], gP[1], gState[16], gState[17], gP[5], tileHere);
                  break;
                default:
                  break;
                }
                break;
              case 3:
                // Frightened wandering passes 0, so a frightened ghost may turn up even on cells
                // flagged 32.
                gP[5] = randomDirection(gP[0], gP[1], gP[5], 0);
                break;
              case 4:
                // Eyes steer toward the target (104, 56) until they reach the door cell (108, 92).
                // Then they drop in, shifted 2 px onto the centre column 110.
                if ((gP[0] == 108) && (gP[1] == 92)) {
                  gP[8] = 8;
                  gP[5] = 1;
                  gP[14] = 1;
                  gP[0] += 2;
                  break;
                }
                gP[5] = chooseDirection(gP[0], gP[1], 104, 56, gP[5], tileHere);
                break;
              default:
                break;
              }
            }

            switch (gP[7]) {
            case 1:
              // Normal sprites are the base plus the direction. Frightened ghosts use 63, or 64 on
              // alternate 512 ms halves once less than 3 s of fright remain during live play.
              gP[6] = 43 + ghostNo * 4 + gP[5];
              break;
            case 2:
              // frightened ghosts flash near the end of the fright time
              if (gP[12] < 3000 && (((int) System.currentTimeMillis() & 512) == 0) && gState[1] == 24) {
                gP[6] = 64;
              } else {
                gP[6] = 63;
              }
              // When the fright ends, the ghost returns to normal. A wandering ghost goes back to
              // scatter or chase according to the current schedule.
              if (gP[12] == 0) {
                gP[7] = 1;
                if (gP[8] == 3) {
                  setGhostMode(ghostNo, false);
                }
              }
              break;
            case 3:
              // Eyes use sprites 59 to 62, chosen by direction.
              gP[6] = 59 + gP[5];
              break;
            default:
              break;
            }

            // AI state 0 freezes the ghost even though its sprite and mode still update.
            if (gP[8] != 0) {
              gP[0] += moveTable[7][gP[5]] << speedShift;
              gP[1] += moveTable[8][gP[5]] << speedShift;
            }

            // warp tunnel
            if (gP[0] - 8 >= 240) {
              gP[0] -= 240;
            }

            if (gP[0] - 8 < 0) {
              gP[0] += 240;
            }

            // Near the right end, the drawn x becomes negative, so the sprite enters at the left
            // edge. For example, x 236 draws at -4.
            if (gP[0] - 8 > 224) {
              gP[2] = gP[0] - 240;
            } else {
              gP[2] = gP[0];
            }
          }
        }
      }
    }

    // =============================================================
    //  Method    : resetPlayer<br>
    //  Purpose   : Puts the player back at the start position<br>
    // =============================================================
    public void resetPlayer() {
      // gState[88] is the fruit state (0 none, 2 fruit shown, 1 score shown) and gState[24] its
      // timer. gState[33] selects the player speed column, and gState[43] is the capture counter.
      gState[24] = 0;
      gState[88] = 0;
      gState[33] = 0;
      // Start point (112, 188): tile column 14 and row 23, on the centre of that row.
      gState[16] = 112;
      gState[17] = 188;
      gState[22] = gState[16];
      // gState[18] and gState[19] are the drawn position, and gState[22] the wrapped x, as for
      // ghosts.
      gState[18] = gState[22];
      gState[19] = gState[17];
      gState[20] = 2;
      gState[21] = 0;
      gState[43] = 0;
      gState[29] = 0;
      gState[36] = 0;
      gState[63] = 0;
      pacX = (gState[18] * 3 >> 3) - 2 + gState[70];
      pacY = (gState[19] * 3 >> 3) - 2 + gState[71];
    }

    // =============================================================
    //  Method :  movePlayer<br>
    //  Purpose: Move the player<br>
    // =============================================================
    public void movePlayer() {
      // Uses the same 32-step accumulator as the ghosts, with column gState[33]: 0 is normal and 1
      // is the faster speed while any ghost is frightened.
      gState[35] += speedTable[gLevelDat[6]][gState[33]];
      if (gState[35] < 32) {
        return;
      }
      gState[35] -= 32;
      if (gState[13] != 0) {
        gState[21] = 0;
        return;
      }
      // Input and movement happen only when gState[27] is 2 (live play).
      if (gState[27] == 2) {
        readInput();
        // A requested turn is taken only when the next cell that way is walkable. joyDir keeps the
        // last key even after it is released, so a turn pressed early is taken at the first open
        // junction.
        if (joyDir >= 0 && (tileAt(gState[16], gState[17], joyDir) & 15) < 3) {
          gState[20] = joyDir;
        }

        int tileAhead = tileAt(gState[16], gState[17], gState[20]) & 15;
        if ((gState[20] & 1) != 0) {
          // Moves unless a wall is ahead and the player is already at the tile centre. Meanwhile
          // the other axis moves one pixelStep toward its centre, which rounds corners. For
          // example, going up with x & 7 = 2 adds 2 to x.
          if (tileAhead < 3 || (gState[17] & 7) != 4) {
            gState[17] += moveTable[8][gState[20]] << speedShift;
          }
          if ((gState[16] & 7) != 4) {
            if ((gState[16] & 7) < 4) {
              gState[16] += pixelStep;
            } else {
              gState[16] -= pixelStep;
            }
          }
        } else {
          if (tileAhead < 3 || (gState[16] & 7) != 4) {
            gState[16] += moveTable[7][gState[20]] << speedShift;
          }
          if ((gState[17] & 7) != 4) {
            if ((gState[17] & 7) < 4) {
              gState[17] += pixelStep;
            } else {
              gState[17] -= pixelStep;
            }
          }
        }
        // warp tunnel
        if (gState[16] - 8 >= 240) {
          gState[16] -= 240;
        }
        if (gState[16] - 8 < 0) {
          gState[16] += 240;
        }
        if (gState[16] - 8 > 224) {
          gState[22] = gState[16] - 240;
        } else {
          gState[22] = gState[16];
        }
        int pos = tileAtPixel(gState[16], gState[17]);
        int tile = pos & 15;
        // Eating clears only the low nibble, so flags stay: cell 33 becomes 32. gState[4] counts
        // all dots eaten, gState[5] dots since the ghosts were last released, and gState[29]
        // restarts the idle timer.
        if (tile == 1 || tile == 2) {
          // dot or power pellet eaten
          gState[4]++;
          gState[5]++;
          gState[29] = 0;
          gState[52] = 1;
          int px = gState[16] >> 3;
          int py = gState[17] >> 3;
          if (px >= 30) {
            px = 0;
          }
          if (px < 0) {
            px = 29;
          }
          maze[py * 30 + px] = pos & 240;
          if (tile == 1) {
            // The score is kept in tens: a dot adds 1 (10 shown) and a pellet adds 5 (50 shown). A
            // pellet also clears the capture counter and the ghost-eaten chain gState[30], and
            // sends a fright request to each ghost.
            gState[11]++;
            gState[36] = 2;
          } else if (tile == 2) {
            gState[11] += 5;
            gState[43] = 0;
            gState[30] = 0;
            gState[33] = 1;
            gState[36] = 7;
            ghosts[0][9] = 1;
            ghosts[1][9] = 1;
            ghosts[2][9] = 1;
            ghosts[3][9] = 1;
          }
        }
        // fruit appears after 70 and 170 dots
        if (gState[23] == 0 && 70 == gState[4] || gState[23] == 1 && 170 == gState[4]) {
          // The fruit stays for 10 s, counted down in paint. && binds tighter than ||, so each
          // test pairs a fruit count with its dot count.
          gState[24] = 10000;
          gState[88] = 2;
          gState[23]++;
        }
        // The fruit is eaten only at the exact point (108, 140). The score label then shows for 3
        // s, and the level's fruit value times ten is added.
        if (gState[88] == 2 && gState[16] == 108 && gState[17] == 140) {
          gState[24] = 3000;
          gState[88] = 1;
          gState[11] += gLevelDat[5] * 10;
          gState[52] = 1;
          playSound(4);
        }
        // paint uses this cell, ahead of the player, to hold the mouth frame when the player is
        // blocked.
        gState[63] = tileAhead;
      }
    }

    // =============================================================
    //  Method    : checkGhostCollision<br>
    //  Purpose   : Checks if ghosts have collided with the player<br>
    // =============================================================
    public void checkGhostCollision() {
      if (gState[13] != 0) {
        return;
      }
      for (int ghostNo = 0; ghostNo < 4; ghostNo++) {
        int[] gP = ghosts[ghostNo];
        // Touching means the ghost is 0 to 3 px right of and below the player, or in the same
        // tile. Ghosts inside the home never touch.
        int tx = gP[0] - gState[16];
        int ty = gP[1] - gState[17];
        boolean touching = false;
        if (tx >= 0 && tx < 4 && ty >= 0 && ty < 4) {
          touching = true;
        }
        if (gP[0] >> 3 == gState[16] >> 3 && gP[1] >> 3 == gState[17] >> 3) {
          touching = true;
        }
        if (touching && gP[14] == 0) {
          // Edible if frightened, or still normal with a fright request not yet handled in this
          // pass, which happens when the pellet was eaten by movePlayer in the same pass. Points
          // double along the chain: 20, 40, 80, 160, shown as 200 to 1600.
          if ((gP[7] == 2) || ((gP[7] == 1) && (gP[9] == 1))) {
            // ghost eaten
            gState[85] = 1000;
            gState[13] = 1;
            gState[11] += 20 << gState[30];
            gState[52] = 1;
            gState[30]++;
            gP[8] = 11;
            gP[12] = 0;
            gP[7] = 0;
            playSound(2);
          } else {
            // A deadly touch only starts the capture counter. It is incremented right after the
            // loop, so it exceeds 1 in the same call. Capture then follows whenever the phase is
            // 24.
            if ((gP[7] == 1) && (gState[43] == 0)) {
              gState[43] = 1;
            }
          }
        }
        if (gState[13] != 0) {
          break;
        }
      }
      if (gState[43] > 0) {
        gState[43]++;
      }
      if ((gState[43] > 1) && (gState[1] == 24)) {
        // player caught
        gState[1] = 13;
        gState[27] = 3;
        ghosts[0][8] = 0;
        ghosts[1][8] = 0;
        ghosts[2][8] = 0;
        ghosts[3][8] = 0;
      }
    }

    // =============================================================
    //  Method    : tileAt<br>
    //  Purpose   : Returns the tile next to a pixel in a direction<br>
    // =============================================================
    public int tileAt(int x, int y, int direction) {
      // Looks at the neighbouring cell of a pixel's tile. Columns wrap for the tunnel, so tile 29
      // going right reads column 0, while rows are used as they are.
      int px = (x >> 3) + dirDx[direction];
      if (px >= 30) {
        px = 0;
      }
      if (px < 0) {
        px = 29;
      }
      int py = (y >> 3) + dirDy[direction];
      return maze[py * 30 + px];
    }

    // =============================================================
    //  Method    : tileAtPixel<br>
    //  Purpose   : Returns the tile currently at the specified pixel<br>
    // =============================================================
    public int tileAtPixel(int x, int y) {
      int px = x >> 3;
      if (px >= 30) {
        px = 0;
      }
      if (px < 0) {
        px = 29;
      }
      int py = y >> 3;
      return maze[py * 30 + px];
    }

    // =============================================================
    //  Method    : randomDirection<br>
    //  Purpose   : Returns a random open direction, never reversing<br>
    // =============================================================
    public int randomDirection(int x, int y, int currentDir, int noUp) {
      // Starts at a random direction and steps 0, 1, 2, 3 cyclically until one is not the reverse,
      // is walkable, and is not up where noUp forbids it.
      int r = Math.abs(random.nextInt()) & 3;
      while (r == (currentDir ^ 2) || (tileAt(x, y, r) & 15) >= 3 || ((noUp != 0) && (r == 3))) {
        r++;
        r &= 3;
      }
      return r;
    }

    // =============================================================
    //  Method    : chooseDirection<br>
    //  Purpose   : Returns the direction closest to the target<br>
    // =============================================================
    public int chooseDirection(int x, int y, int tx, int ty, int currentDir, int tile) {
      // Compares squared tile distances from each allowed neighbouring tile to the target tile.
      // min >= td lets a later index win a tie, so ties prefer up, then left, then down, then
      // right. If nothing is allowed, the result is 0.
      int min = 100000;
      int best = 0;
      // tiles flagged 32 forbid moving up
      int noUp = tile & 32;
      for (int i = 0; i < 4; i++) {
        if ((currentDir ^ 2) != i && (tileAt(x, y, i) & 15) < 3 && (noUp == 0 || i != 3)) {
          int dx = (x >> 3) + dirDx[i] - (tx >> 3);
          int dy = (y >> 3) + dirDy[i] - (ty >> 3);
          int td = dx * dx + dy * dy;
          if (min >= td) {
            min = td;
            best = i;
          }
        }
      }
      return best;
    }

    // =============================================================
    //  Method    : setGhostMode<br>
    //  Purpose   : Switches a ghost between scatter and chase<br>
    // =============================================================
    public void setGhostMode(int ghostNo, boolean clearReverse) {
      int[] gP = ghosts[ghostNo];
      // The lead ghost always chases during its speed-up. Otherwise an odd schedule index chases
      // and an even one scatters, so play starts in scatter at index 0.
      if ((gState[14] != 0) && (ghostNo == 0)) {
        gP[8] = 2;
      } else {
        if ((gState[31] & 1) == 1) {
          gP[8] = 2;
        } else {
          gP[8] = 1;
        }
      }
      // When true, a normal-mode ghost gets a reverse request, which moveGhosts handles on its
      // next step.
      if (clearReverse) {
        if (gP[7] == 1) {
          gP[10] = 1;
        }
      }
    }

    // =============================================================
    //  Method    : playSound<br>
    //  Purpose   : Plays a sound when sound is on<br>
    // =============================================================
    public void playSound(int index) {
      // Plays only when the sound flag is 2. The previous sound is stopped and released first, so
      // only one effect plays at a time, once. Any exception is swallowed.
      if (gState[40] == 2) {
        try {
          try {
            if (sndCurrent != null) {
              sndCurrent.stop();
              sndCurrent.release();
            }
          } catch (Exception e) {
          }
          if (sndIsWav[index]) {
            sndCurrent = new Sound(sndData[index], Sound.FORMAT_WAV);
            sndCurrent.init(sndData[index], Sound.FORMAT_WAV);
          } else {
            sndCurrent = new Sound(sndData[index], Sound.FORMAT_TONE);
            sndCurrent.init(sndData[index], Sound.FORMAT_TONE);
          }
          sndCurrent.play(1);
        } catch (Exception e) {
        }
      }
    }

    // =============================================================
    //  Method    : tick<br>
    //  Purpose   : Tick the engine once<br>
    // =============================================================
    public void tick() {
      if (gState[64] != 1) {
        return;
      }
      // gState[6] counts ticks.
      gState[6]++;
      gState[8] = gState[7];
      gState[9] = (gState[7] ^ gState[8]) & gState[7];
      switch (gState[3]) {
      case 1:
      case 3:
        // Starts a game from the title (1) or screen 3 when the left soft key set startRequested.
        // The maze is loaded here, so phase 1 of a new game does not load it again.
        if (startRequested) {
          resetPlayer();
          resetGhosts(0);
          loadMaze();
          gState[1] = 0;
          gState[3] = 2;
          gState[0] = 2;
          startRequested = false;
        }
        break;
      case 2: {
        updateState();
        // Runs gState[87] move passes per frame (3 by default), so speeds scale with that
        // property.
        for (int step = 0; step < gState[87]; step++) {
          movePlayer();
          moveGhosts();
          checkGhostCollision();
        }
        if (gState[13] == 0) {
          // Once the fruit timer runs out, the fruit or its score disappears, and redrawMode 2
          // makes paint erase that spot.
          if (gState[88] != 0 && gState[24] == 0) {
            gState[88] = 0;
            redrawMode = 2;
          }
        } else if (gState[85] == 0) {
          gState[13] = 0;
          redrawMode = 1;
        }
        // 244 is all dots plus the 4 pellets. Clearing them leads to phase 3 even during the
        // capture phase 13.
        if ((gState[1] == 13 || gState[1] == 24) && gState[4] == 244) {
          gState[43] = 0;
          gState[1] = 3;
        }
        // Releases the next ghost (1 + gState[12]) when the dots eaten since release reach its
        // threshold, or after an idle spell without eating: 4 s on levels 0 and 1, 3 s later.
        // After a lost life, moveTable row 14 gives the thresholds; otherwise the level's row
        // does. For example, gState[12] = 1 frees ghost 2.
        if (gState[12] < 3) {
          int idleLimit = 3000;
          if (gState[25] < 2) {
            idleLimit = 4000;
          }
          if (gState[38] == 2) {
            if ((gState[5] >= moveTable[14][gState[12]]) || (gState[29] >= idleLimit)) {
              ghosts[1 + gState[12]++][11] = 1;
              gState[29] = 0;
            }
          } else if ((gState[5] >= moveTable[gLevelDat[7]][gState[12]]) || (gState[29] >= idleLimit)) {
            ghosts[1 + gState[12]++][11] = 1;
            gState[29] = 0;
          }
        }
        // Up to 7 schedule switches. gState[32] is never reset here, so the table holds cumulative
        // times: an entry of 7 switches at 7000 ms of play. Each switch reverses the scatter and
        // chase ghosts.
        if (gState[31] < 7 && gState[32] >= speedTable[gLevelDat[3] + 4][gState[31]] * 1000) {
          gState[31]++;
          for (int i = 0; i < 4; i++) {
            if (ghosts[i][8] == 1 || ghosts[i][8] == 2) {
              setGhostMode(i, true);
            }
          }
        }
        int temp = 0;
        for (int i = 0; i < 4; i++) {
          if (ghosts[i][7] == 2) {
            temp = 1;
          }
        }
        // The player uses the fright speed column while any ghost is frightened.
        gState[33] = temp;
        temp = 0;
        for (int i = 0; i < 4; i++) {
          temp += ghosts[i][14];
        }
        gState[14] = 0;
        // Speed-up applies only once all four ghosts are out. Stage i starts when no more than
        // gLevelDat[i] dots remain; with gLevelDat[1] = 20, stage 1 starts after 224.
        if (temp == 0) {
          for (int i = 1; i < 3; i++) {
            if (gState[4] >= 244 - gLevelDat[i]) {
              gState[14] = i;
            }
          }
        }
        break;
      }
      case 6:
        // The intermission screen only needs the phase machine to time it and return to play.
        updateState();
        break;
      default:
        break;
      }
    }

    // =============================================================
    //  Method    : paint<br>
    //  Purpose   : Painting<br>
    // =============================================================
    public synchronized void paint(Graphics g) {
      // Screen numbers: 0 loading text, 1 title, 2 play, 3 game over, 4 paused, 5 loading bar, 6
      // intermission, 8 help from the title, 9 help from play. gState[0] is a redraw request that
      // paint acknowledges, by 6 and then 0.
      g.setClip(0, 0, gState[59], gState[60]);
      switch (gState[3]) {
      // --------------------------------------------
      // loading text
      // --------------------------------------------
      case 0:
        g.setFont(gFont);
        g.setColor(0);
        g.fillRect(0, 0, gState[59], gState[60]);
        g.setColor(16777215);
        g.drawString(titleText, (gState[59] - gFont.stringWidth(titleText)) / 2, 14, ANCHORSET);
        g.drawString(subtitleText, (gState[59] - gFont.stringWidth(subtitleText)) / 2, 26, ANCHORSET);
        gState[0] = 0;
        break;
      // --------------------------------------------
      // title screen
      // --------------------------------------------
      case 1:
        // The title is drawn only on request, since nothing on it moves.
        if (gState[0] != 0) {
          g.setColor(0);
          g.fillRect(0, 0, gState[59], gState[60]);
          g.setFont(gFont);
          // Puts the text block 7 lines plus 11 px above the bottom edge.
          int y = gState[60] - (11 + gState[92] * 7);
          // Drawn in red only when the debug property is 1.
          if (gState[93] == 1) {
            g.setColor(16711680);
            String debugLabel = "\u30c7\u30d0\u30c3\u30b0";
            g.drawString(debugLabel, (gState[59] - gFont.stringWidth(debugLabel)) / 2, y + gState[92] * 2, ANCHORSET);
          }

          g.setColor(65535);
          String soundHint = "[*]SOUND ON/OFF";
          g.drawString(soundHint, (gState[59] - gFont.stringWidth(soundHint)) / 2, y, ANCHORSET);
          g.setColor(16776960);
          // The stored score is in tens, so it is multiplied by 10 for display.
          String highStr = "HI-SCORE " + gState[47] * 10;
          g.drawString(highStr, (gState[59] - gFont.stringWidth(highStr)) / 2, y + gState[92], ANCHORSET);
          g.setColor(16777215);
          // The credit lines are stacked upward from just above the bottom block 21.
          y = gState[60] - blockSprites[21][3] - 4 - gFont.getHeight() - (gFont.getHeight() + 1);
          String allrights = "ALL RIGHTS RESERVED";
          g.drawString(allrights, (gState[59] - gFont.stringWidth(allrights)) / 2, y, ANCHORSET);
          y -= gFont.getHeight();
          String company = "SAMPLE GAMES CO.";
          g.drawString(company, (gState[59] - gFont.stringWidth(company)) / 2, y, ANCHORSET);
          y -= gFont.getHeight();
          String copyright = "(C)1980, 2001, 2003";
          g.drawString(copyright, (gState[59] - gFont.stringWidth(copyright)) / 2, y, ANCHORSET);
          drawBlock(g, 20, (gState[59] - blockSprites[20][2]) / 2, 6);

          y = gState[60] - blockSprites[21][3] - 4 - gFont.getHeight();
          drawBlock(g, 21, (gState[59] - blockSprites[21][2]) / 2, y);
          // 6 also makes the sound indicator at the end of paint redraw.
          gState[0] = 6;
        }
        break;
      // --------------------------------------------
      // playing or paused
      // --------------------------------------------
      case 2:
      case 4:
        // Full redraw requests: 2 clears the screen first, while any value with bit 16, or 10,
        // redraws over it. 4 and 5 are the maze flashes.
        if (gState[0] == 2) {
          g.setColor(0);
          g.fillRect(0, 0, gState[59], gState[60]);
          drawPad1(g);
          drawMap(g, 2);
          drawFruitBar(g);
          drawLives(g);
          gState[52] = 1;
          gState[96] = 1;
          gState[0] = 6;
        } else if ((gState[0] & 16) != 0) {
          drawPad1(g);
          drawMap(g, 2);
          drawLives(g);
          drawFruitBar(g);
          gState[52] = 1;
          gState[96] = 1;
          gState[0] = 6;
        } else if (gState[0] == 10) {
          drawPad1(g);
          drawFruitBar(g);
          drawMap(g, 2);
          drawLives(g);
          gState[52] = 1;
          gState[96] = 1;
          gState[0] = 6;
        } else if (gState[0] == 4) {
          drawMap(g, 1);
          gState[0] = 6;
        } else if (gState[0] == 5) {
          drawMap(g, 0);
          gState[0] = 6;
        } else if (redrawMode == 1) {
          // redrawMode 1 redraws the maze and its dots, and redrawMode 2 blanks the fruit area
          // with three 5-pixel blocks. Both last one frame.
          drawMap(g, 2);
        } else if (redrawMode == 2) {
          drawBlock(g, 24, 36 + gState[70], 50 + gState[71]);
          drawBlock(g, 24, 41 + gState[70], 50 + gState[71]);
          drawBlock(g, 24, 46 + gState[70], 50 + gState[71]);
        }
        redrawMode = 0;
        dotIndex = 0;
        // erase the player and restore dots underneath
        drawBlock(g, 24, pacX, pacY);
        dotX = (pacX + 1 - gState[70]) / 3;
        dotY = (pacY + 1 - gState[71]) / 3;
        if (dotX < 28) {
          dotIndex = dotX + dotY * 30;
          if ((maze[dotIndex] & 15) == 1) {
            drawBlock(g, 1, dotX * 3 + gState[70], dotY * 3 + gState[71]);
          }
          if (pacY % 3 == 1) {
            dotX++;
            dotIndex++;
            if ((maze[dotIndex] & 15) == 1 && dotX < 28) {
              drawBlock(g, 1, dotX * 3 + gState[70], dotY * 3 + gState[71]);
            }
          } else {
            dotY++;
            dotIndex += 30;
            if ((maze[dotIndex] & 15) == 1 && dotY < 31) {
              drawBlock(g, 1, dotX * 3 + gState[70], dotY * 3 + gState[71]);
            }
          }
        }
        // erase the ghosts and restore dots underneath
        for (int i = 0; i < 4; i++) {
          drawBlock(g, 24, ghostX[i], ghostY[i]);
          dotX = (ghostX[i] + 1 - gState[70]) / 3;
          dotY = (ghostY[i] + 1 - gState[71]) / 3;
          if (dotX < 28) {
            dotIndex = dotX + dotY * 30;
            if ((maze[dotIndex] & 15) == 1) {
              drawBlock(g, 1, dotX * 3 + gState[70], dotY * 3 + gState[71]);
            }
            if (ghostY[i] % 3 == 1) {
              dotX++;
              dotIndex++;
              if ((maze[dotIndex] & 15) == 1 && dotX < 28) {
                drawBlock(g, 1, dotX * 3 + gState[70], dotY * 3 + gState[71]);
              }
            } else {
              dotY++;
              dotIndex += 30;
              if ((maze[dotIndex] & 15) == 1 && dotY < 31) {
                drawBlock(g, 1, dotX * 3 + gState[70], dotY * 3 + gState[71]);
              }
            }
          }
        }
        // ghost home door
        g.setColor(16777215);
        // The clip limits drawing to the 6x1 door line at maze offset (39, 37).
        g.setClip(39 + gState[70], 37 + gState[71], 6, 1);
        g.drawLine(39 + gState[70], 37 + gState[71], 44 + gState[70], 37 + gState[71]);
        // Blocks 16, 15 and 17 are labels drawn inside the maze while flags gState[73], gState[72]
        // and gState[75] are set by the phases.
        if (gState[73] == 1) {
          drawBlock(g, 16, 27 + gState[70], 32 + gState[71]);
        }

        if (gState[72] == 1) {
          drawBlock(g, 15, 32 + gState[70], 50 + gState[71]);
        }

        // The four pellet cells are (1, 3), (26, 3), (1, 23) and (26, 23).
        drawPowerPellets(g, 1, 3, 26, 23);
        if (gState[75] == 1) {
          drawBlock(g, 17, 27 + gState[70], 50 + gState[71]);
        }

        // extra life at 10000 points
        if ((gState[37] == 0) && (gState[11] >= 1000)) {
          gState[28]++;
          drawLives(g);
          gState[37]++;
        }

        // Fruit state 1 shows the score sprite 73 plus the level's fruit offset, and state 2 the
        // fruit itself at 65 plus the offset.
        if (gState[88] == 1) {
          drawItem(g, 73 + gLevelDat[0], 36 + gState[70], 50 + gState[71]);
        } else if (gState[88] == 2) {
          drawItem(g, 65 + gLevelDat[0], 39 + gState[70], 50 + gState[71]);
        }
        if (gState[27] != 0) {
          int[] dx = new int[4];
          int[] dy = new int[4];
          // frightened and returning ghosts are drawn below the player
          for (int i = 0; i < 4; i++) {
            int[] gP = ghosts[i];
            // Copies the logical position into the drawn fields and scales it the same way as
            // resetGhosts.
            gP[3] = gP[2];
            gP[4] = gP[1];
            dx[i] = (gP[3] * 3 >> 3) - 2;
            dy[i] = (gP[4] * 3 >> 3) - 2;
            if (ghosts[i][7] > 1) {
              ghostX[i] = dx[i] + gState[70];
              ghostY[i] = dy[i] + gState[71];
              drawItem(g, gP[6], ghostX[i], ghostY[i]);
            }
          }
          // During the ghost-eaten pause, the points sprite (80 plus the chain count) replaces the
          // player. A first eat gives gState[30] = 1, so sprite 81.
          if (gState[13] != 0) {
            // points for an eaten ghost
            // The score label is 15 wide, so clamping x to 0..69 keeps it inside the 84-pixel
            // maze.
            int labelX = ((gState[18] * 3) >> 3) - 8;
            if (labelX < 0) {
              labelX = 0;
            } else if (labelX > 69) {
              labelX = 69;
            }
            pacX = (gState[18] * 3 >> 3) - 2 + gState[70];
            pacY = (gState[19] * 3 >> 3) - 2 + gState[71];
            drawItem(g, gState[30] + 81 - 1, labelX + gState[70], pacY);
          } else {
            // When gState[27] is 1, the player is shown with a fixed frame. In live play the mouth
            // phase cycles 0 to 3. Against a wall it holds, and a closed phase 0 opens to 2. The
            // frame comes from moveTable row direction + 3.
            if (gState[27] == 1) {
              gState[21] = moveTable[3][0];
            } else if ((gState[1] == 24) && (gState[3] == 2)) {
              if (gState[63] >= 3) {
                if (gState[61] == 0) {
                  gState[61] = 2;
                }
              } else {
                gState[61] = (gState[61] + 1) & 3;
              }
              gState[21] = moveTable[gState[20] + 3][gState[61]];
            }
            // The drawn x uses the wrapped gState[22], so the player appears at the opposite edge
            // inside the tunnel.
            gState[18] = gState[22];
            gState[19] = gState[17];
            pacX = (gState[18] * 3 >> 3) - 2 + gState[70];
            pacY = (gState[19] * 3 >> 3) - 2 + gState[71];
            drawItem(g, gState[21] + 29, pacX, pacY);
          }
          // normal ghosts are drawn above the player
          for (int i = 0; i < 4; i++) {
            int[] gP = ghosts[i];
            if (gP[7] == 1) {
              ghostX[i] = dx[i] + gState[70];
              ghostY[i] = dy[i] + gState[71];
              drawItem(g, gP[6], ghostX[i], ghostY[i]);
            }
          }
        }
        // cover the warp tunnel exits
        g.setColor(0);
        // Black boxes 14 px wide beside each tunnel mouth hide sprites as they wrap across.
        g.setClip(0, 0, gState[59], gState[60]);
        g.fillRect(gState[70] - 14, gState[71] + 42 - 3, 14, 13);
        g.fillRect(gState[70] + 84, gState[71] + 42 - 3, 14, 13);
        break;
      // --------------------------------------------
      // game over redraw
      // --------------------------------------------
      case 3:
        // Screen 3 redraws only on request. The value 10 also restores the header, lives and fruit
        // bar.
        if (gState[0] != 0) {
          if (gState[0] == 10) {
            drawPad1(g);
            drawLives(g);
            drawFruitBar(g);
            gState[52] = 1;
          }

          drawMap(g, 2);
          drawPad2(g);
          gState[0] = 0;
        }
        break;
      // --------------------------------------------
      // loading bar
      // --------------------------------------------
      case 5:
        g.setColor(16777215);
        // A frame 93 wide, filled to gState[42] px, up to 90.
        g.drawRect(17, 30, 93, 7);
        g.setColor(16776960);
        g.fillRect(19, 32, gState[42], 4);
        break;
      // -------------------------------------------------------
      // intermission
      // -------------------------------------------------------
      case 6:
        // The first intermission frame clears the whole maze area. Each later frame clears only
        // the 20 px band from y 36 to 56 where the actors run.
        if (gState[0] == 1) {
          g.setColor(0);
          drawPad1(g);
          drawFruitBar(g);
          gState[52] = 1;
          gState[96] = 1;
          gState[0] = 0;
          g.setClip(gState[70], gState[71], 84, 93);
          g.fillRect(gState[70], gState[71], 84, 93);
        }

        g.setColor(0);
        g.setClip(gState[70], 36 + gState[71], 84, 20);
        g.fillRect(gState[70], 36 + gState[71], 84, 20);
        // x positions are stored in sixteenths of a pixel: 1344 >> 4 = 84, the maze's right edge.
        // A speed of 58 is about 3.6 px per frame. gState[77] is the step, and steps 0 and 1 break
        // only the inner switch and draw below.
        intermission: switch (gState[76]) {
        case 1:
          switch (gState[77]) {
          // Scene 1 step 1: the player (sprites 0 to 3) and a ghost (8 and 9) run left until the
          // ghost is past x -96 (-1536 >> 4). Step 2 then sends a large player (sprites 4 to 7)
          // and a frightened ghost (10 and 11) back to the right until the timer ends.
          case 0:
            playSound(3);
            gState[78] = 1344;
            gState[79] = 46;
            gState[80] = 0;
            gState[81] = 2144;
            gState[82] = 46;
            gState[83] = 8;
            gState[77]++;
            break;
          case 1:
            break;
          case 2:
            playSound(3);
            gState[78] = -1760;
            gState[79] = 36;
            gState[80] = 4;
            gState[81] = -800;
            gState[82] = 46;
            gState[83] = 10;
            gState[77]++;
            // fall through
          case 3:
            drawItem(g, gState[83], (gState[81] >> 4) + gState[68] + gState[70], gState[82] + gState[71]);
            drawItem(g, gState[80], (gState[78] >> 4) + gState[68] + gState[70], gState[79] + gState[71]);
            gState[78] += 74;
            gState[81] += 63;
            gState[80]++;
            if (gState[80] == 8) {
              gState[80] = 4;
            }
            gState[83]++;
            if (gState[83] == 12) {
              gState[83] = 10;
            }
            break intermission;
          default:
            break intermission;
          }
          drawItem(g, gState[80], (gState[78] >> 4) + gState[68] + gState[70], gState[79] + gState[71]);
          drawItem(g, gState[83], (gState[81] >> 4) + gState[68] + gState[70], gState[82] + gState[71]);
          gState[78] -= 58;
          gState[81] -= 72;
          gState[80]++;
          if (gState[80] == 4) {
            gState[80] = 0;
          }
          gState[83]++;
          if (gState[83] == 10) {
            gState[83] = 8;
          }
          if (gState[81] < -1536) {
            gState[77]++;
          }
          break;
        case 2:
          // Scene 2: the ghost runs left until x 42, where block 18 stands. Steps 2 to 8 show
          // frames 19 to 25, one per frame, moving 42 down to 37. Frame 26 holds for 16 frames,
          // frame 27 for 13, then the sound plays and frame 28 stays.
          if (gState[77] == 0) {
            playSound(3);
            gState[78] = 1344;
            gState[79] = 46;
            gState[80] = 0;
            gState[81] = 2016;
            gState[82] = 46;
            gState[83] = 8;
            gState[77]++;
            break;
          }

          if (gState[77] == 1) {
            drawItem(g, 18, 42 + gState[68] + gState[70], 46 + gState[71]);
            drawItem(g, gState[80], (gState[78] >> 4) + gState[68] + gState[70], gState[79] + gState[71]);
            drawItem(g, gState[83], (gState[81] >> 4) + gState[68] + gState[70], gState[82] + gState[71]);
            gState[78] -= 58;
            gState[81] -= 72;
            gState[80]++;
            if (gState[80] == 4) {
              gState[80] = 0;
            }
            gState[83]++;
            if (gState[83] == 10) {
              gState[83] = 8;
            }
            if (gState[81] >> 4 <= 42) {
              gState[77]++;
              gState[84] = 6;
            }
            break;
          }

          if ((gState[77] >= 2) && (gState[77] <= 8)) {
            drawItem(g, 18, 42 + gState[68] + gState[70], 46 + gState[71]);

            switch (gState[77]) {
            case 2:
              gState[83] = 19;
              gState[81] = 42;
              break;
            case 3:
              gState[83] = 20;
              gState[81] = 41;
              break;
            case 4:
              gState[83] = 21;
              gState[81] = 41;
              break;
            case 5:
              gState[83] = 22;
              gState[81] = 40;
              break;
            case 6:
              gState[83] = 23;
              gState[81] = 39;
              break;
            case 7:
              gState[83] = 24;
              gState[81] = 38;
              break;
            case 8:
              gState[83] = 25;
              gState[81] = 37;
              break;
            default:
              break;
            }

            drawItem(g, gState[83], gState[81] + gState[68] + gState[70], gState[82] + gState[71]);
            gState[77]++;
            break;
          }

          switch (gState[77]) {
          case 9:
            gState[83] = 26;
            gState[81] = 36;
            gState[84]++;
            if (gState[84] == 16) {
              gState[77]++;
              gState[84] = 0;
            }
            break;
          case 10:
            gState[83] = 27;
            gState[81] = 35;
            gState[84]++;
            if (gState[84] == 13) {
              playSound(3);
              gState[77]++;
              gState[84] = 0;
            }
            break;
          case 11:
            gState[83] = 28;
            gState[81] = 35;
            break;
          default:
            break;
          }

          drawItem(g, gState[83], gState[81] + gState[68] + gState[70], gState[82] + gState[71]);
          break;

        case 3:
          // Scene 3 repeats the first run with ghost sprites 14 and 15. Step 2 sends sprites 16
          // and 17 right at alternating steps of 102 and 42, an average of 4.5 px per frame.
          switch (gState[77]) {
          case 0:
            playSound(3);
            gState[78] = 1344;
            gState[79] = 46;
            gState[80] = 0;
            gState[81] = 2144;
            gState[82] = 46;
            gState[83] = 8;
            gState[77]++;
            break;
          case 1:
            break;
          case 2:
            playSound(3);
            gState[81] = -800;
            gState[82] = 46;
            gState[83] = 10;
            gState[77]++;
            gState[84] = 0;
            // fall through
          case 3:
            drawItem(g, gState[83], (gState[81] >> 4) + gState[68] + gState[70], gState[82] + gState[71]);
            if ((gState[84] & 1) == 0) {
              gState[81] += 102;
            } else {
              gState[81] += 42;
            }
            gState[83]++;
            if (gState[83] == 18) {
              gState[83] = 16;
            }
            gState[84]++;
            break intermission;
          default:
            break intermission;
          }

          drawItem(g, gState[80], (gState[78] >> 4) + gState[68] + gState[70], gState[79] + gState[71]);
          drawItem(g, gState[83], (gState[81] >> 4) + gState[68] + gState[70], gState[82] + gState[71]);
          gState[78] -= 72;
          gState[81] -= 72;
          gState[80]++;
          if (gState[80] == 4) {
            gState[80] = 0;
          }
          gState[83]++;
          if (gState[83] == 16) {
            gState[83] = 14;
          }
          if (gState[81] < -1536) {
            gState[77]++;
          }
          break;
        default:
          break;
        }

        g.setColor(0);
        // Masks the band to the left and right of the maze, so actors entering from off-maze stay
        // hidden.
        g.setClip(0, 36 + gState[71], gState[70], 20);
        g.fillRect(0, 36 + gState[71], gState[70], 20);
        g.setClip(gState[59] - gState[70], 36 + gState[71], gState[70], 20);
        g.fillRect(gState[59] - gState[70], 36 + gState[71], gState[70], 20);
        break;
      // -------------------------------------------------------
      // help screen
      // -------------------------------------------------------
      case 8:
      case 9:
        g.setColor(0);
        g.fillRect(0, 0, gState[59], gState[60]);
        g.setFont(gFont);
        g.setColor(16777215);
        // At most one line of scroll per frame. The request is applied and cleared here, and the
        // key handlers add a new one only when it is 0.
        switch (scrollRequest &= 3) {
        case 1:
          gState[99]--;
          scrollRequest = 0;
          break;
        case 2:
          gState[99]++;
          scrollRequest = 0;
          break;
        default:
          break;
        }
        boolean isHeading = false;
        int x;

        // Rows are drawn 15 px apart from y 12. A line listed in headingLines is centred, and
        // other lines start at x 2.
        for (int i = 0; i < gState[60] / 15; i++) {
          for (int k = 0; k < headingLines.length; k++) {
            if (headingLines[k] == gState[99] + i) {
              isHeading = true;
            }
          }
          String str = helpText[gState[99] + i];
          if (isHeading) {
            // Subtraction binds tighter than >>, so this is (screen width - text width) / 2.
            x = gState[59] - gFont.charsWidth(str.toCharArray(), 0, str.length()) >> 1;
            g.drawString(str, x, 12 + i * 15, ANCHORSET);
            isHeading = false;
          } else {
            g.drawString(str, 2, 12 + i * 15, ANCHORSET);
          }
        }
        break;
      default:
        break;
      }
      g.setClip(0, 0, 128, 128);
      if (gState[52] == 1) {
        // Digits are drawn right to left from x 66, and drawPad1 draws a fixed digit 0 at x 74, so
        // the tens score reads in points. A score of 123 draws 3, 2, 1 leftward and then 0, which
        // reads 1230. A score of 0 draws no digits here.
        drawNumber(g, gState[11], 66 + gState[70], gState[71] - 8);
        gState[52] = 0;
      }
      // sound indicator
      if (gState[0] == 6) {
        if (gState[40] == 2) {
          drawBlock(g, 18, 1, gState[60] - 8 - gFont.getHeight());
        } else {
          g.setColor(0);
          g.setClip(1, gState[60] - 8 - gFont.getHeight(), blockSprites[18][2], blockSprites[18][3]);
          g.fillRect(1, gState[60] - 8 - gFont.getHeight(), blockSprites[18][2], blockSprites[18][3]);
        }
        gState[0] = 0;
      }
      // soft key labels
      g.setColor(0xFFFFFF);
      g.setClip(0, gState[60] - gFont.getHeight(), gState[59], gFont.getHeight());
      g.fillRect(0, gState[60] - gFont.getHeight(), gState[59], gFont.getHeight());
      g.setColor(0);
      g.setFont(gFont);
      String label;
      switch (gState[3]) {
      case 1:
        label = "Start";
        break;
      case 2:
        label = "Pause";
        break;
      case 4:
        label = "Resume";
        break;
      case 8:
      case 9:
        label = "     ";
        break;
      default:
        label = "     ";
        break;
      }
      g.drawString(label, 4, gState[60] - gFont.getHeight(), ANCHORSET);
      switch (gState[3]) {
      case 8:
      case 9:
        label = "Back";
        break;
      default:
        label = "Help";
        break;
      }
      g.drawString(label, gState[59] - gFont.stringWidth(label) - 4, gState[60] - gFont.getHeight(), ANCHORSET);
      // frame pacing
      if (gState[3] == 7) {
        while (System.currentTimeMillis() - lastFrameTime < 100) {
        }
      } else {
        while (System.currentTimeMillis() - lastFrameTime < gState[86]) {
        }
      }
      // advance the timers by the elapsed frame time
      if (System.currentTimeMillis() - lastFrameTime < 3000) {
        int diff = (int) (System.currentTimeMillis() - lastFrameTime);
        if (gState[3] == 2) {
          for (int i = 0; i < 4; i++) {
            int[] gP = ghosts[i];
            if (gP[12] > 0 && gState[13] == 0) {
              gP[12] -= diff;
            }
            if (gP[12] < 0) {
              gP[12] = 0;
            }
          }
          if (gState[24] > 0 && gState[13] == 0) {
            gState[24] -= diff;
          }
          if (gState[24] < 0) {
            gState[24] = 0;
          }
          if (gState[12] < 3 && gState[13] == 0) {
            gState[29] += diff;
          }
          if (gState[31] < 7 && gState[13] == 0) {
            gState[32] += diff;
          }
          if (gState[85] > 0) {
            gState[85] -= diff;
          }
          if (gState[85] < 0) {
            gState[85] = 0;
          }
        }

        if (gState[3] == 6) {
          if (gState[85] > 0) {
            gState[85] -= diff;
          }
          if (gState[85] < 0) {
            gState[85] = 0;
          }
        }
      }
      lastFrameTime = System.currentTimeMillis();
    }

    // =============================================================
    //  Method    : drawItem<br>
    //  Purpose   : Draw an actor or fruit sprite<br>
    // =============================================================
    public void drawItem(Graphics g, int spriteNo, int tx, int ty) {
      // The clip is the sprite rectangle at the target, and the whole sheet is drawn offset so the
      // rectangle lands there. Sprite 0 {0, 247, 9, 9} drawn at (10, 20) places the sheet at (10,
      // -227).
      g.setClip(tx, ty, itemSprites[spriteNo][2], itemSprites[spriteNo][3]);
      g.drawImage(spriteSheet, tx - itemSprites[spriteNo][0], ty - itemSprites[spriteNo][1], ANCHORSET);
    }

    // =============================================================
    //  Method    : drawBlock<br>
    //  Purpose   : Draw a dot, digit, label or maze sprite<br>
    // =============================================================
    public void drawBlock(Graphics g, int spriteNo, int tx, int ty) {
      // Works the same as drawItem, using the blockSprites rectangles.
      g.setClip(tx, ty, blockSprites[spriteNo][2], blockSprites[spriteNo][3]);
      g.drawImage(spriteSheet, tx - blockSprites[spriteNo][0], ty - blockSprites[spriteNo][1], ANCHORSET);
    }

    // =============================================================
    //  Method    : drawNumber<br>
    //  Purpose   : Draw a number right to left from the position<br>
    // =============================================================
    public void drawNumber(Graphics g, int number, int tx, int ty) {
      // Blocks 3 to 12 are the digits 0 to 9, each 8 px wide. Zero or a negative number stops at
      // once, since the loop runs while the number is not 0.
      while (number != 0) {
        int digit = number % 10;
        number /= 10;
        drawBlock(g, 3 + digit, tx, ty);
        tx -= 8;
      }
    }

    // =============================================================
    //  Method    : drawMap<br>
    //  Purpose   : Draw the maze; bit 0 picks the flash image, bit 1 adds dots<br>
    // =============================================================
    public void drawMap(Graphics g, int what) {
      // Bit 0 picks block 23 (flash image) over 22, and bit 1 adds the dots. Cells with a low
      // nibble of 0, 1 or 2 use block 0, 1 or 2, the same blocks drawPowerPellets uses. Only 28
      // columns per row are drawn, skipping the 2 tunnel cells.
      if ((what & 1) == 0) {
        drawBlock(g, 22, gState[70], gState[71]);
      } else {
        drawBlock(g, 23, gState[70], gState[71]);
      }
      if ((what & 2) == 2) {
        int pos = 0;
        for (int ty = 0; ty < 31; ty++) {
          for (int tx = 0; tx < 28; tx++) {
            if ((maze[pos] & 15) < 3) {
              drawBlock(g, maze[pos] & 15, tx * 3 + gState[70], ty * 3 + gState[71]);
            }
            pos++;
          }
          pos += 2;
        }
        g.setColor(16777215);
        return;
      }
    }

    // =============================================================
    //  Method    : drawPad1<br>
    //  Purpose   : Clears the top area and draws the score header<br>
    // =============================================================
    public void drawPad1(Graphics g) {
      g.setColor(0);
      // Clears the fruit bar and then everything above the maze: the clip height gState[71] limits
      // the full-screen fill. It then draws header block 13 and the fixed trailing digit 0 at x
      // 74.
      g.setClip(36 + gState[70], 93 + gState[71], 48, 8);
      g.fillRect(36 + gState[70], 93 + gState[71], 48, 8);

      g.setClip(0, 0, gState[59], gState[71]);
      g.fillRect(0, 0, gState[59], gState[60]);

      drawBlock(g, 13, gState[70], gState[71] - 8);
      drawBlock(g, 3, 74 + gState[70], gState[71] - 8);
    }

    // =============================================================
    //  Method    : drawPad2<br>
    //  Purpose   : Draws the label in the middle of the maze<br>
    // =============================================================
    public void drawPad2(Graphics g) {
      drawBlock(g, 17, 27 + gState[70], 50 + gState[71]);
    }

    // =============================================================
    //  Method    : drawLives<br>
    //  Purpose   : Draws the number of lives left<br>
    // =============================================================
    public void drawLives(Graphics g) {
      g.setColor(0);
      // Shows at most 5 life icons, 6 px apart from x 6, whatever the real count is.
      g.setClip(6 + gState[70], 93 + gState[71], 44, 11);
      g.fillRect(6 + gState[70], 93 + gState[71], 44, 11);

      int lives = gState[28];
      if (lives > 5) {
        lives = 5;
      }

      for (int i = 0; i < lives; i++) {
        drawBlock(g, 19, (2 + i * 2) * 3 + gState[70], 94 + gState[71]);
      }
    }

    // =============================================================
    //  Method    : drawFruitBar<br>
    //  Purpose   : Draws the fruit of recent levels at the bottom of the screen<br>
    // =============================================================
    public void drawFruitBar(Graphics g) {
      g.setColor(0);
      g.setClip(36 + gState[70], 93 + gState[71], 48, 8);
      g.fillRect(36 + gState[70], 93 + gState[71], 48, 8);

      // Shows the fruit of up to the last 7 levels, right to left from x 75 in 6 px steps. Levels
      // past 20 use row 20's fruit.
      int firstLevel = gState[25] - 6;
      if (firstLevel < 0) {
        firstLevel = 0;
      }

      for (int i = firstLevel; i <= gState[25]; i++) {
        int row = i;
        if (row > 20) {
          row = 20;
        }
        drawItem(g, 65 + levelParams[row][0], (25 - (i - firstLevel) * 2) * 3 + gState[70], 94 + gState[71]);
      }
    }

    // =============================================================
    //  Method    : drawPowerPellets<br>
    //  Purpose   : Draws the blinking power pellets at the four corners<br>
    // =============================================================
    public void drawPowerPellets(Graphics g, int x1, int y1, int x2, int y2) {
      // Bit 256 of the clock flips every 256 ms, so pellets blink during live play and use the
      // steady block 2 otherwise. Only cells that still hold a pellet are drawn.
      if (((int) System.currentTimeMillis() & 256) != 0 && gState[27] >= 2 && gState[3] == 2) {
        if ((maze[y1 * 30 + x1] & 15) == 2) {
          drawBlock(g, 0, x1 * 3 + gState[70], y1 * 3 + gState[71]);
        }
        if ((maze[y1 * 30 + x2] & 15) == 2) {
          drawBlock(g, 0, x2 * 3 + gState[70], y1 * 3 + gState[71]);
        }
        if ((maze[y2 * 30 + x1] & 15) == 2) {
          drawBlock(g, 0, x1 * 3 + gState[70], y2 * 3 + gState[71]);
        }
        if ((maze[y2 * 30 + x2] & 15) == 2) {
          drawBlock(g, 0, x2 * 3 + gState[70], y2 * 3 + gState[71]);
        }
      } else {
        if ((maze[y1 * 30 + x1] & 15) == 2) {
          drawBlock(g, 2, x1 * 3 + gState[70], y1 * 3 + gState[71]);
        }
        if ((maze[y1 * 30 + x2] & 15) == 2) {
          drawBlock(g, 2, x2 * 3 + gState[70], y1 * 3 + gState[71]);
        }
        if ((maze[y2 * 30 + x1] & 15) == 2) {
          drawBlock(g, 2, x1 * 3 + gState[70], y2 * 3 + gState[71]);
        }
        if ((maze[y2 * 30 + x2] & 15) == 2) {
          drawBlock(g, 2, x2 * 3 + gState[70], y2 * 3 + gState[71]);
        }
      }
    }

    // =============================================================
    //  Method    : keyPressed<br>
    //  Purpose   : Key has been pressed<br>
    // =============================================================
    public synchronized void keyPressed(int keyCode) {
      // [*] toggles sound
      if (keyCode == KEY_STAR) {
        // Toggles between 1 (off) and 2 (on), redraws the indicator, and saves the new flag at
        // once.
        if (gState[40] == 1) {
          gState[40] = 2;
        } else {
          gState[40] = 1;
        }
        gState[0] = 6;
        saveData[2] = (byte) gState[40];
        saveRecord();
      }
      // -6 and -7 are the left and right soft key codes handled here. On any screen other than
      // play and pause, the left key asks tick to start a game, and tick acts on that only on
      // screens 1 and 3.
      if (keyCode == -6) {
        // left soft key
        switch (gState[3]) {
        case 2:
          gState[3] = 4;
          startRequested = false;
          break;
        case 4:
          gState[3] = 2;
          startRequested = false;
          break;
        default:
          startRequested = true;
          break;
        }
      } else if (keyCode == -7) {
        // right soft key
        switch (gState[3]) {
        case 1:
          gState[3] = 8;
          startRequested = false;
          break;
        case 2:
          gState[3] = 9;
          startRequested = false;
          break;
        case 4:
          gState[3] = 9;
          startRequested = false;
          break;
        case 8:
          gState[3] = 1;
          gState[0] = 1;
          startRequested = false;
          break;
        case 9:
          // Leaving help opened from play returns to the paused screen. gState[0] = 2 asks for a
          // full redraw.
          gState[0] = 2;
          gState[3] = 4;
          startRequested = false;
          break;
        default:
          startRequested = true;
          break;
        }
      } else {
        // keyCode 0 is ignored before getGameAction is called.
        if (keyCode == 0) {
          return;
        }
        int gameAction = getGameAction(keyCode);
        if (gState[3] != 8 && gState[3] != 9) {
          // A press replaces heldKeys instead of adding a bit, so only the most recent direction
          // is held.
          if (gameAction == LEFT || keyCode == KEY_NUM4) {
            heldKeys = 4;
          } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
            heldKeys = 8;
          } else if (gameAction == UP || keyCode == KEY_NUM2) {
            heldKeys = 1;
          } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
            heldKeys = 2;
          } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
            heldKeys = 16;
          }
        } else {
          // help screen scrolling with the up/down keys
          if (keyCode == -1 && gState[99] > 0 && scrollRequest == 0) {
            scrollRequest |= 1;
          }
          if (keyCode == -2 && gState[99] < scrollMax && scrollRequest == 0) {
            scrollRequest |= 2;
          }
        }
      }
    }

    // =============================================================
    //  Method    : keyRepeated<br>
    //  Purpose   : Key is being held down<br>
    // =============================================================
    public synchronized void keyRepeated(int keyCode) {
      // Handles a held key like keyPressed, minus the soft keys, the star key and FIRE.
      if (keyCode == 0) {
        return;
      }
      int gameAction = getGameAction(keyCode);
      if (gState[3] != 8 && gState[3] != 9) {
        if (gameAction == LEFT || keyCode == KEY_NUM4) {
          heldKeys = 4;
        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
          heldKeys = 8;
        } else if (gameAction == UP || keyCode == KEY_NUM2) {
          heldKeys = 1;
        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
          heldKeys = 2;
        }
      } else {
        if (keyCode == -1 && gState[99] > 0 && scrollRequest == 0) {
          scrollRequest |= 1;
        }
        if (keyCode == -2 && gState[99] < scrollMax && scrollRequest == 0) {
          scrollRequest |= 2;
        }
      }
    }

    // =============================================================
    //  Method    : keyReleased<br>
    //  Purpose   : Key has been released<br>
    // =============================================================
    public synchronized void keyReleased(int keyCode) {
      if (keyCode == 0) {
        return;
      }
      int gameAction = getGameAction(keyCode);
      // Clears only the released key's bit. readInput keeps joyDir anyway, so releasing does not
      // stop the player.
      if (gameAction == LEFT || keyCode == KEY_NUM4) {
        heldKeys = heldKeys & ~4;
      }
      if (gameAction == RIGHT || keyCode == KEY_NUM6) {
        heldKeys = heldKeys & ~8;
      }
      if (gameAction == UP || keyCode == KEY_NUM2) {
        heldKeys = heldKeys & ~1;
      }
      if (gameAction == DOWN || keyCode == KEY_NUM8) {
        heldKeys = heldKeys & ~2;
      }
      if (gameAction == FIRE || keyCode == KEY_NUM5) {
        heldKeys = heldKeys & ~16;
      }
    }

    // converts the held keys into a direction: 0=right, 1=down, 2=left, 3=up
    public void readInput() {
      // If several bits were set, right wins over left, then down, then up. With nothing held,
      // joyDir stays as it was.
      if ((heldKeys & 8) != 0) {
        joyDir = 0;
      } else if ((heldKeys & 4) != 0) {
        joyDir = 2;
      } else if ((heldKeys & 2) != 0) {
        joyDir = 1;
      } else if ((heldKeys & 1) != 0) {
        joyDir = 3;
      }
    }

    public void soundStateChanged(Sound s, int event) {
      // SoundListener callback. Only SOUND_STOPPED matters here: it sets soundReady back to true.
      if (event == Sound.SOUND_STOPPED) {
        soundReady = true;
      }
    }

  }

}
