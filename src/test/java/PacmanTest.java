/*
 * Drives the Pacman MIDlet through MicroEmulator's Headless host and checks it by reading and
 * writing the game's own state: the int array g (game.gState), the canvas maze of 30 tiles a row,
 * and the per-ghost int arrays. Every test shares one MIDlet, so the job tests first reach a known
 * screen through toTitle or newGame, then pause the loop before writing state and resume it
 * afterwards. Positions are pixels at tile centres, tile times 8 plus 4, so tile 6 is pixel 52.
 * The score in g[11] is counted in tens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless host, one JVM for all: the jobs in order, the quit
// last among them, then the rules against the stopped canvas.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacmanTest {
  /**
   * The direction and soft keys are negative key codes handed straight to keyPressed; STAR is the
   * character code of '*'.
   */
  static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

  /**
   * Set once in start; g is the game's own array, not a copy, so a write here is what the game
   * loop reads on its next tick.
   */
  static Pacman game;
  static Pacman.GameCanvas canvas;
  static int[] g;

  interface Cond {
    boolean ok();
  }

  /**
   * Polls the condition every 2 ms until it holds or ms have passed; the failure message carries
   * phase g[1], screen g[3] and timer g[85] to show where the game stood. A state that lasts less
   * than one poll can be missed.
   */
  static void waitFor(String what, long ms, Cond cond) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!cond.ok()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + ", phase " + g[1] + ", screen " + g[3] + ", timer " + g[85]);
      }
      Thread.sleep(2);
    }
  }

  /**
   * Press and release back to back, for keys acted on once; a key that must stay down until the
   * game takes it goes through steer.
   */
  static void press(int key) {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
  }

  // holds a direction key until the player has taken the direction
  static void steer(int key, final int dir) throws InterruptedException {
    canvas.keyPressed(key);
    waitFor("direction " + dir, 3000, () -> g[20] == dir);
    canvas.keyReleased(key);
  }

  static void phase(final int phase, long ms) throws InterruptedException {
    waitFor("phase " + phase, ms, () -> g[1] == phase);
  }

  static void screen(final int screen, long ms) throws InterruptedException {
    waitFor("screen " + screen, ms, () -> g[3] == screen);
  }

  // back to the title the way a finished game goes
  static void toTitle() throws InterruptedException {
    // Rewrites the end-of-game state every 50 ms, since the running loop may change it between
    // writes, until the loop itself moves on to the title, screen 1.
    while (g[3] != 1) {
      g[13] = 0;
      g[85] = 0;
      g[15] = 26;
      g[1] = 26;
      g[3] = 2;
      Thread.sleep(50);
    }
  }

  // the left soft key on the title, then the ready pause
  static void newGame() throws InterruptedException {
    // Phase 24 is the ready pause, so once it is reached the maze and player are set up.
    toTitle();
    press(SOFT_LEFT);
    phase(24, 8000);
  }

  // a new game, paused, with every ghost shut in the home
  static void newGameWithoutGhosts() throws InterruptedException {
    // Ghosts are shut in only after pausing, so the loop cannot release one between the two steps.
    newGame();
    pause();
    onlyGhost(-1);
  }

  // pauses play so that state can be set without the game loop moving it
  static void pause() throws InterruptedException {
    // The same left soft key toggles pause and resume. The extra 100 ms gives a tick already under
    // way time to finish, so state written after this is not overwritten by it.
    press(SOFT_LEFT);
    screen(4, 1000);
    Thread.sleep(100);
  }

  static void resume() throws InterruptedException {
    press(SOFT_LEFT);
    screen(2, 1000);
  }

  static int tile(int x, int y) {
    // The maze is 30 tiles wide and stored row by row: tile (12, 23) is maze[702].
    return canvas.maze[y * 30 + x];
  }

  static int countTiles(int kind) {
    int n = 0;
    for (int i = 0; i < 930; i++) {
      // Only the low 4 bits give the kind; the high bits are flags, so a tile reading 32 counts as
      // kind 0. Kind 1 is a dot and kind 2 a pellet, 240 and 4 of them on a fresh maze.
      if ((canvas.maze[i] & 15) == kind) {
        n++;
      }
    }
    return n;
  }

  // the player somewhere in the maze, facing and heading in a direction
  static void placePlayer(int x, int y, int dir) {
    g[16] = x;
    g[17] = y;
    g[22] = x;
    g[20] = dir;
    game.joyDir = dir;
  }

  // every ghost but the one given shut in the home, out of play
  static void onlyGhost(int n) {
    // Parks each other ghost inside the home at x 96, 104, 112 or 120 and y 116, with [14] at 1 as
    // ghosts in the home have. Setting g[12], the number of the last ghost released, to 3 stops
    // any further release; n of -1 parks all four.
    for (int i = 0; i < 4; i++) {
      if (i != n) {
        game.ghosts[i][0] = 96 + 8 * i;
        game.ghosts[i][1] = 116;
        game.ghosts[i][14] = 1;
        game.ghosts[i][8] = 0;
        game.ghosts[i][11] = 0;
      }
    }
    g[12] = 3;
  }

  static Object soundField(String name) throws Exception {
    // Reads a private field of the Sound stub by reflection, since it keeps what it was given but
    // offers no getters.
    Field f = canvas.sndCurrent.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(canvas.sndCurrent);
  }

  @BeforeClass
  public static void start() throws Exception {
    // "--appclassloader system" loads the MIDlet through the test's own class loader, so the
    // Pacman class and statics seen here, such as Pacman.canvas, are the ones the running game
    // uses; "--rms memory" keeps the record store in memory for this run.
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Pacman" });
    waitFor("canvas", 10000, () -> Pacman.canvas != null && Pacman.canvas.isShown());
    canvas = Pacman.canvas;
    game = (Pacman) MIDletBridge.getCurrentMIDlet();
    g = game.gState;
  }

  @Test
  public void job01StartShowsTitleWithHiScore() throws Exception {
    screen(1, 10000);
    waitFor("loop running", 5000, () -> g[64] == 1);
    // Direction indices are 0 right, 1 down, 2 left, 3 up, the numbering steer and placePlayer
    // use.
    assertArrayEquals(new int[] { 1, 0, -1, 0 }, game.dirDx);
    assertArrayEquals(new int[] { 0, 1, 0, -1 }, game.dirDy);
    assertEquals(0, g[47]);
    assertEquals(2, g[40]);
    RecordStore rs = RecordStore.openRecordStore("Pacman", false);
    assertEquals(1, rs.getNumRecords());
    assertEquals(89, rs.getRecord(1)[3]);
    rs.closeRecordStore();
  }

  @Test
  public void job02HelpScrollsAndGoesBack() throws Exception {
    screen(1, 10000);
    press(SOFT_RIGHT);
    screen(8, 1000);
    // Scrolling stays between 0 and scrollMax: up at 0 and down at scrollMax leave g[99] as it
    // was, while a step inside the range moves it by one.
    g[99] = 0;
    press(UP);
    Thread.sleep(200);
    assertEquals(0, g[99]);
    press(DOWN);
    waitFor("scroll down", 1000, () -> g[99] == 1);
    g[99] = game.scrollMax;
    press(DOWN);
    Thread.sleep(200);
    assertEquals(game.scrollMax, g[99]);
    press(UP);
    waitFor("scroll up", 1000, () -> g[99] == game.scrollMax - 1);
    press(SOFT_RIGHT);
    screen(1, 1000);

    newGame();
    // During play the right soft key opens screen 9, and pressing it again there goes to the pause
    // screen, not back to play, hence the resume.
    press(SOFT_RIGHT);
    screen(9, 1000);
    press(SOFT_RIGHT);
    screen(4, 1000);
    resume();
  }

  @Test
  public void job03NewGameBeginsPlayWithTwoSpareLives() throws Exception {
    newGame();
    // A new game has 2 spare lives in g[28], score 0, and a full maze of 240 dots and 4 pellets.
    assertEquals(2, g[28]);
    assertEquals(0, g[11]);
    assertEquals(240, countTiles(1));
    assertEquals(4, countTiles(2));
    assertEquals(2, g[27]);
  }

  @Test
  public void job04KeysSteerWallsStopTunnelWraps() throws Exception {
    newGameWithoutGhosts();
    resume();
    // starts left along row 23 and stops at the wall, centred on tile 6
    waitFor("stop at wall", 5000, () -> g[16] == 52);
    Thread.sleep(300);
    assertEquals(52, g[16]);
    assertEquals(188, g[17]);
    steer(UP, 3);
    // Row 20's centre is y 164, 20 * 8 + 4.
    waitFor("up to row 20", 5000, () -> g[17] <= 164);
    steer(RIGHT, 0);
    // The digit keys steer too: '2' as up and '4' as left.
    canvas.keyPressed('2');
    waitFor("2 steers up", 3000, () -> game.joyDir == 3);
    canvas.keyReleased('2');
    steer('4', 2);
    pause();
    // x 20, y 116 is tile (2, 14), the tunnel row; heading left the player leaves at the left edge
    // and comes back past x 200 on the same row.
    placePlayer(20, 116, 2);
    resume();
    waitFor("wrap to the right side", 5000, () -> g[16] > 200);
    assertEquals(116, g[17]);
  }

  @Test
  public void job05DotScoresTenPelletFifty() throws Exception {
    newGameWithoutGhosts();
    resume();
    waitFor("first dot", 5000, () -> g[4] == 1);
    // g[4] counts dots eaten; one dot gives 1 in the tens-counted score, and the eaten tile keeps
    // only its 32 flag.
    assertEquals(1, g[11]);
    assertEquals(32, tile(12, 23));
    pause();
    // Placed at tile (1, 5) heading up, the player eats the dots of (1, 5) and (1, 4) and the
    // pellet at (1, 3): 1 + 1 + 5 tens, 10 + 10 + 50 points.
    int score = g[11];
    placePlayer(12, 44, 3);
    resume();
    waitFor("pellet eaten", 5000, () -> tile(1, 3) == 0);
    pause();
    // the dots of (1,5) and (1,4), then the pellet
    assertEquals(score + 1 + 1 + 5, g[11]);
  }

  @Test
  public void job06GhostsLeaveHomeAndSwitchToChase() throws Exception {
    newGame();
    // Ghost 1 leaves at once while ghost 2 is still in the home, [14] at 1.
    waitFor("ghost 1 out at once", 3000, () -> game.ghosts[1][14] == 0);
    assertEquals(1, game.ghosts[2][14]);
    // standing against the wall eats nothing, so ghost 2 comes out after 4 s
    pause();
    placePlayer(52, 188, 2);
    g[29] = 0;
    resume();
    waitFor("ghost 2 released", 6000, () -> game.ghosts[2][11] != 0);
    assertTrue(g[29] < 500);
    waitFor("ghost 2 out", 5000, () -> game.ghosts[2][14] == 0);
    // ghost 3 by the dot count: 60 on the first maze
    pause();
    // With g[5] at 59 the next dot, eaten heading left from x 132, makes 60, the count that
    // releases ghost 3 on the first maze.
    g[5] = 59;
    g[29] = 0;
    g[32] = 0;
    placePlayer(132, 188, 2);
    resume();
    waitFor("ghost 3 released by a dot", 3000, () -> g[12] == 3);
    assertTrue(g[5] >= 60);
    assertEquals(1, game.ghosts[0][8]);
    pause();
    // g[32], the play counter, is set near the switch so the wait for chase, g[31] at 1 and ghost
    // AI state [8] at 2, stays short.
    g[32] = 6900;
    resume();
    waitFor("chase", 2000, () -> g[31] == 1);
    assertEquals(2, game.ghosts[0][8]);
  }

  @Test
  public void job07PelletFrightensGhostsThatAreEatenAndComeBack() throws Exception {
    newGame();
    waitFor("ghost 1 out", 3000, () -> game.ghosts[1][14] == 0 && game.ghosts[1][8] < 4);
    pause();
    // Tile (1, 4) heading up reaches the pellet at (1, 3) at once.
    placePlayer(12, 36, 3);
    resume();
    waitFor("ghosts frightened", 3000, () -> game.ghosts[0][7] == 2 && game.ghosts[1][7] == 2);
    // Frightened ghosts show [7] at 2 and AI state [8] at 3.
    assertEquals(3, game.ghosts[0][8]);
    final int[] g0 = game.ghosts[0];
    for (int i = 0; i < 2; i++) {
      // on the empty corridor of row 17, where no dot is eaten meanwhile
      pause();
      placePlayer(108, 140, 2);
      int[] gp = game.ghosts[i];
      // Ghost i sits on the player's pixel heading the same way, so the next collision check eats
      // it.
      gp[0] = 108;
      gp[1] = 140;
      gp[2] = 108;
      gp[5] = 2;
      int score = g[11];
      resume();
      waitFor("ghost eaten", 2000, () -> g[13] == 1);
      // Each ghost is worth twice the last: 20 then 40 tens, 200 and 400 points.
      assertEquals(score + (20 << i), g[11]);
      if (i == 0) {
        // Only the first eaten ghost is followed as eyes, [7] at 3, back into the home and out
        // again in its normal mode, [7] at 1.
        waitFor("eyes", 3000, () -> g0[7] == 3);
        waitFor("eyes back in the home", 10000, () -> g0[14] == 1);
        waitFor("out again", 10000, () -> g0[14] == 0 && g0[7] == 1);
      }
      waitFor("freeze ends", 3000, () -> g[13] == 0);
    }
  }

  @Test
  public void job08FruitAppearsScoresAndGoes() throws Exception {
    newGameWithoutGhosts();
    // g[4] at 69 makes the next dot the 70th, which brings the fruit, g[88] at 2, with a time
    // above 9000 in g[24].
    g[4] = 69;
    placePlayer(132, 188, 2);
    resume();
    waitFor("fruit", 3000, () -> g[88] == 2);
    assertTrue(g[24] > 9000);
    pause();
    int score = g[11];
    // (116, 140) is tile (14, 17), where the fruit shows; eating it adds 10 tens, 100 points, and
    // g[88] goes to 1 while its points show and 0 after.
    placePlayer(116, 140, 2);
    resume();
    waitFor("fruit eaten", 3000, () -> g[88] == 1);
    assertEquals(score + 10, g[11]);
    waitFor("points shown, then gone", 5000, () -> g[88] == 0);
    // the second fruit at 170 dots, left uneaten until its time runs out
    pause();
    // 169 makes the next dot the 170th and brings the second fruit; cutting its time to 300 makes
    // it go without being eaten.
    g[4] = 169;
    placePlayer(132, 164, 0);
    resume();
    waitFor("second fruit", 3000, () -> g[88] == 2);
    pause();
    g[24] = 300;
    resume();
    waitFor("fruit gone", 3000, () -> g[88] == 0);
    assertEquals(2, g[23]);
  }

  // puts the paused player on the empty corridor of row 17, and ghost 0 on it in its normal mode
  static void catchPlayer() throws InterruptedException {
    placePlayer(108, 140, 2);
    int[] gp = game.ghosts[0];
    gp[0] = 108;
    gp[1] = 140;
    gp[5] = 2;
    // [7] at 1 is the normal mode and [9] at 0 no pending fright, so contact catches the player
    // rather than the ghost being eaten.
    gp[7] = 1;
    gp[9] = 0;
    gp[14] = 0;
    resume();
  }

  @Test
  public void job09CaughtPlayerLosesLifeAndMazeRestarts() throws Exception {
    newGame();
    waitFor("some dots", 5000, () -> g[4] >= 3);
    pause();
    catchPlayer();
    phase(13, 2000);
    // Counted after the catch: the restart keeps the dots eaten so far rather than refilling the
    // maze.
    final int dots = countTiles(1);
    waitFor("death animation", 3000, () -> g[21] == 13);
    phase(24, 8000);
    assertEquals(1, g[28]);
    assertEquals(dots, countTiles(1));
    // After a lost life g[38] is 2, the state in which rules4 shows ghosts leaving by their own
    // dot counts, and the player restarts on row 23 at or left of x 112.
    assertEquals(2, g[38]);
    assertTrue(g[17] == 188 && g[16] <= 112);
  }

  @Test
  public void job10GameOverStoresHiScore() throws Exception {
    newGame();
    pause();
    // With no spare lives the catch ends the game and the loop returns to the title.
    g[28] = 0;
    g[11] = 987;
    catchPlayer();
    waitFor("game over", 8000, () -> g[75] == 1);
    screen(1, 6000);
    assertEquals(987, g[47]);
    RecordStore rs = RecordStore.openRecordStore("Pacman", false);
    byte[] rec = rs.getRecord(1);
    rs.closeRecordStore();
    // The hi-score is stored big-endian in record bytes 7 and 8: 987 is 0x03DB, so rec[7] is 3 and
    // rec[8] 0xDB, masked because Java bytes are signed.
    assertEquals(987, (rec[7] & 0xff) << 8 | rec[8] & 0xff);
    // a lower score keeps the hi-score
    newGame();
    pause();
    g[28] = 0;
    catchPlayer();
    screen(1, 12000);
    assertEquals(987, g[47]);
  }

  // leaves one dot, at (12,23) on the player's way left from the start
  static void oneDotLeft() throws InterruptedException {
    newGameWithoutGhosts();
    // Clears the kind bits of every dot and pellet but one, keeping the flag bits with & 240.
    for (int i = 0; i < 930; i++) {
      if (i != 23 * 30 + 12 && ((canvas.maze[i] & 15) == 1 || (canvas.maze[i] & 15) == 2)) {
        canvas.maze[i] &= 240;
      }
    }
    // 243 eaten of the 244 dots and pellets, so the game's count agrees with the one tile left.
    g[4] = 243;
  }

  @Test
  public void job11ClearedMazeFlashesAndNextLevelStarts() throws Exception {
    oneDotLeft();
    resume();
    // The cleared maze shows as phase 21 with g[15] reaching 12, before the next maze's ready
    // pause.
    waitFor("flashing", 10000, () -> g[1] == 21 && g[15] == 12);
    waitFor("next maze", 8000, () -> g[25] == 1 && g[1] == 24);
    // g[25] is the maze index, 1 for the second, and gLevelDat now holds row 1 of levelParams; the
    // maze is refilled and g[4] back to 0, with lives unchanged.
    assertEquals(1, g[34]);
    assertArrayEquals(game.levelParams[1], canvas.gLevelDat);
    assertEquals(240, countTiles(1));
    assertEquals(4, countTiles(2));
    assertEquals(0, g[4]);
    assertEquals(2, g[28]);
  }

  @Test
  public void job12IntermissionAfterSecondMaze() throws Exception {
    oneDotLeft();
    // Starting from maze index 1 makes this the second maze, so clearing it leads to the
    // intermission, screen 6, before play resumes on maze 2.
    g[25] = 1;
    resume();
    screen(6, 10000);
    assertEquals(1, g[76]);
    phase(29, 3000);
    screen(2, 15000);
    phase(24, 5000);
    assertEquals(2, g[25]);
  }

  @Test
  public void job13ExtraLifeAtTenThousand() throws Exception {
    newGame();
    pause();
    // 998 tens is 9,980; two dots take it to 10,000, 1000 in g[11], and lives go from 2 to 3.
    g[11] = 998;
    resume();
    waitFor("10,000 points", 5000, () -> g[11] >= 1000);
    waitFor("extra life", 1000, () -> g[28] == 3);
    // Later dots leave lives at 3, so the extra life is given once.
    waitFor("more dots", 5000, () -> g[11] >= 1002);
    assertEquals(3, g[28]);
  }

  @Test
  public void job14PauseHoldsPlayAndHostPausesToo() throws Exception {
    newGame();
    pause();
    // Neither the player's x nor the play counter g[32] moves while paused; the later check shows
    // the counter moves again after resume.
    int x = g[16], played = g[32];
    Thread.sleep(300);
    assertEquals(x, g[16]);
    assertEquals(played, g[32]);
    resume();
    Thread.sleep(300);
    assertTrue(g[32] > played);
    // A host pause puts the game on its pause screen, and startApp leaves it there until the
    // player resumes.
    MIDletBridge.getMIDletAccess(game).pauseApp();
    assertEquals(4, g[3]);
    MIDletBridge.getMIDletAccess(game).startApp();
    Thread.sleep(200);
    assertEquals(4, g[3]);
    resume();
  }

  @Test
  public void job15StarTogglesSoundKeptInRecordStore() throws Exception {
    newGame();
    // A new game starts sndData[0] on the current Sound.
    assertTrue((Boolean) soundField("playing"));
    assertEquals(canvas.sndData[0], soundField("data"));
    // play, pause and help keep the record as it is; the title toggles it
    toTitle();
    // STAR on the title flips g[40] from 2 to 1 and writes it to byte 2 of the record.
    press(STAR);
    assertEquals(1, g[40]);
    RecordStore rs = RecordStore.openRecordStore("Pacman", false);
    assertEquals(1, rs.getRecord(1)[2]);
    rs.closeRecordStore();
    // With sound off a new game starts no Sound, so sndCurrent stays null.
    canvas.sndCurrent = null;
    newGame();
    assertNull(canvas.sndCurrent);
    toTitle();
    press(STAR);
    assertEquals(2, g[40]);
    assertEquals(2, Pacman.saveData[2]);
  }

  @Test
  public void job16QuitEndsLoopAndMidlet() throws Exception {
    MIDletBridge.getMIDletAccess(game).destroyApp(true);
    // The loop counts as ended when no thread has GameCanvas.run on its stack; then running is
    // false and the tick counter g[6] stays still over 100 ms.
    waitFor("game loop ended", 3000, new Cond() {
      public boolean ok() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
          for (StackTraceElement e : st) {
            if (e.getClassName().equals("Pacman$GameCanvas") && e.getMethodName().equals("run")) {
              return false;
            }
          }
        }
        return true;
      }
    });
    assertFalse(game.running);
    int ticks = g[6];
    Thread.sleep(100);
    assertEquals(ticks, g[6]);
  }

  // The rules below run against the canvas after the quit, with no game loop moving the state.

  // ghost n alone out of the home, at a tile centre, about to take a step in the given AI state
  static int[] readyGhost(int n, int x, int y, int dir, int ai) {
    // Gives the ghost the state of one out of the home in its normal mode with no pending fright,
    // and clears g[13] so play is not frozen.
    onlyGhost(n);
    int[] gp = game.ghosts[n];
    gp[0] = x;
    gp[1] = y;
    gp[5] = dir;
    gp[7] = 1;
    gp[8] = ai;
    gp[9] = 0;
    gp[10] = 0;
    gp[13] = 31;
    gp[14] = 0;
    g[13] = 0;
    return gp;
  }

  @Test
  public void rules1ChooseDirectionTieOrderNoUpNoReverse() {
    // Reloading the maze undoes the dots eaten by the jobs, since these rules read tiles.
    canvas.loadMaze();
    // at the crossing (6,5) heading right: up and right are as near to (7,4), and the later wins
    assertEquals(3, canvas.chooseDirection(52, 44, 60, 36, 0, 0));
    // Given 32, the no-up mark, as the last argument, up is dropped and right is taken.
    assertEquals(0, canvas.chooseDirection(52, 44, 60, 36, 0, 32));
    // the way back is never taken, even toward a target behind
    assertEquals(3, canvas.chooseDirection(52, 44, 44, 44, 0, 0));
    // walls are never taken: at (1,1) heading up, only right is left
    assertEquals(0, canvas.chooseDirection(12, 12, 12, -100, 3, 0));
    // the no-up corridor above the home (12,11) is marked so
    assertEquals(32, canvas.tileAtPixel(100, 92));
  }

  @Test
  public void rules2RandomDirectionNeverReversesOrBreaksNoUp() {
    canvas.loadMaze();
    boolean[] seen = new boolean[4];
    for (int i = 0; i < 200; i++) {
      // From tile (6, 5) heading right the draws never give 2, the reverse, and over 200 draws
      // give each of 0, 1 and 3; with the no-up mark only right or down come, and from (3, 5) only
      // right is open.
      seen[canvas.randomDirection(52, 44, 0, 0)] = true;
      assertTrue(canvas.randomDirection(52, 44, 0, 32) < 2);
      assertEquals(0, canvas.randomDirection(28, 44, 0, 0));
    }
    assertArrayEquals(new boolean[] { true, true, false, true }, seen);
  }

  @Test
  public void rules3TileAtWrapsThroughTheTunnel() {
    canvas.loadMaze();
    // From tile 0 heading left, or the last tile heading right, the next tile is across the
    // tunnel, kind 16; x 244, past the 240-pixel width, wraps to tile 0.
    assertEquals(16, canvas.tileAt(4, 116, 2));
    assertEquals(16, canvas.tileAt(236, 116, 0));
    assertEquals(16, canvas.tileAtPixel(244, 116));
    assertEquals(3, canvas.tileAt(4, 20, 2));
  }

  @Test
  public void rules4ReleaseCountsAfterALostLife() {
    // Sets screen 2, g[64] 1 and phase 24 so a direct tick runs the release check, with every
    // ghost parked and none released yet.
    onlyGhost(-1);
    g[3] = 2;
    g[64] = 1;
    g[1] = 24;
    g[38] = 2;
    g[12] = 0;
    g[29] = 0;
    int[] dots = { 7, 17, 32 };
    for (int n = 1; n <= 3; n++) {
      // After a lost life ghosts 1, 2 and 3 leave at 7, 17 and 32 dots: one short leaves [11] at
      // 0, the exact count sets it and g[12] to that ghost.
      g[5] = dots[n - 1] - 1;
      canvas.tick();
      assertEquals(0, game.ghosts[n][11]);
      g[5]++;
      canvas.tick();
      assertEquals(1, game.ghosts[n][11]);
      assertEquals(n, g[12]);
    }
    // on a level's start the level's own row counts: 30 and 60 on the first maze
    g[38] = 0;
    g[12] = 1;
    canvas.gLevelDat = game.levelParams[0];
    g[5] = 29;
    canvas.tick();
    assertEquals(1, g[12]);
    g[5] = 30;
    canvas.tick();
    assertEquals(2, g[12]);
  }

  @Test
  public void rules5GetPropertyLastMatchAndUnknownName() {
    // A name with no pair gives "0" rather than null.
    assertEquals("40", game.getProperty("NAMCO-WAIT"));
    assertEquals("0", game.getProperty("NAMCO-NONE"));
    String[] p = Pacman.propertyPairs;
    // The pair written at 10 and 11 must win over an earlier pair of that name; the finally puts
    // back the shared static array for later tests.
    p[10] = "NAMCO-LOOP";
    p[11] = "5";
    try {
      assertEquals("5", game.getProperty("NAMCO-LOOP"));
    } finally {
      p[10] = "NAMCO-DBUG";
      p[11] = "0";
    }
  }

  @Test
  public void rules6ChaseTargetsOfEachGhost() {
    canvas.loadMaze();
    // player at (12,8) facing down; the ghost at the crossing (6,5) heading right
    placePlayer(100, 68, 1);
    // Player at pixel (100, 68), tile (12, 8), facing down; each ghost in turn starts from tile
    // (6, 5) heading right in AI state 2, and one moveGhosts step shows its new heading. Ghost 1's
    // target, 3 tiles ahead, is (12, 11), reached by turning down.
    int[] gp = readyGhost(0, 52, 44, 0, 2);
    canvas.moveGhosts();
    assertEquals("ghost 0 heads for the player", 0, gp[5]);
    gp = readyGhost(1, 52, 44, 0, 2);
    canvas.moveGhosts();
    assertEquals("ghost 1 heads 3 tiles ahead of the player", 1, gp[5]);
    gp = readyGhost(2, 52, 44, 0, 2);
    // Ghost 0 is moved to tile (12, 2) so ghost 2's target lies below, turning it down too.
    game.ghosts[0][0] = 100;
    game.ghosts[0][1] = 20;
    canvas.moveGhosts();
    assertEquals("ghost 2 heads opposite ghost 0", 1, gp[5]);
    placePlayer(100, 164, 1);
    gp = readyGhost(3, 52, 44, 0, 2);
    canvas.moveGhosts();
    assertEquals("ghost 3 far off heads for the player", 1, gp[5]);
    // near the player ghost 3 wanders, where the chase would always take up
    placePlayer(20, 44, 2);
    // With the player at tile (2, 5), 4 tiles from ghost 3, none of the 50 steps reverses and at
    // least one is not up, where a chase step would take up.
    boolean other = false;
    for (int i = 0; i < 50; i++) {
      gp = readyGhost(3, 52, 44, 0, 2);
      canvas.moveGhosts();
      assertTrue(gp[5] != 2);
      other |= gp[5] != 3;
    }
    assertTrue(other);
  }

  @Test
  public void rules7FrightReversesAndGhostPointsDouble() {
    canvas.loadMaze();
    // a fright request reverses a ghost between tile centres and turns it frightened
    int[] gp = readyGhost(0, 56, 44, 0, 1);
    // x 56 lies between the centres 52 and 60; the pending request in [9] reverses the ghost to
    // left and, with levelParams[0], makes it frightened, AI state 3, for 6000 in [12].
    gp[9] = 1;
    canvas.gLevelDat = game.levelParams[0];
    canvas.moveGhosts();
    assertEquals(2, gp[5]);
    assertEquals(2, gp[7]);
    assertEquals(3, gp[8]);
    assertEquals(6000, gp[12]);
    // on a level with no fright time the ghost only reverses
    gp = readyGhost(0, 56, 44, 0, 1);
    // levelParams[16] has no fright time, so the request only reverses the ghost and [7] stays 1.
    gp[9] = 1;
    canvas.gLevelDat = game.levelParams[16];
    canvas.moveGhosts();
    assertEquals(2, gp[5]);
    assertEquals(1, gp[7]);
    // each ghost eaten within one pellet is worth twice the last: 200, 400, 800, 1600
    g[30] = 0;
    // g[30] and the score start at 0 in phase 24; each collision on the player's pixel sets g[13]
    // and sends the ghost to state 11.
    g[11] = 0;
    g[1] = 24;
    for (int i = 0; i < 4; i++) {
      placePlayer(52, 44, 0);
      gp = readyGhost(0, 52, 44, 0, 3);
      gp[7] = i == 3 ? 1 : 2;
      // one with its fright request still pending is edible too
      gp[9] = i == 3 ? 1 : 0;
      canvas.checkGhostCollision();
      assertEquals(1, g[13]);
      assertEquals(11, gp[8]);
    }
    // 20 + 40 + 80 + 160 tens is 3,000 points.
    assertEquals(20 + 40 + 80 + 160, g[11]);
    // a ghost in its normal mode catches the player
    g[43] = 0;
    // In state 2 with [7] at 1 and no request, contact sets phase 13, the catch seen in job09.
    readyGhost(0, 52, 44, 0, 2);
    canvas.checkGhostCollision();
    assertEquals(13, g[1]);
  }

  @Test
  public void rules8NewCanvasReadsHiScoreAndSoundBack() throws Exception {
    // updateState with score 4321 above a hi-score of 0 raises the hi-score, and STAR then flips
    // g[40] from 1 to 2; the new canvas, built with both zeroed, reads 4321 and 2 back from the
    // record store, and g[95] comes back as 3.
    g[13] = 0;
    g[25] = 3;
    g[11] = 4321;
    g[47] = 0;
    g[1] = 20;
    canvas.updateState();
    g[40] = 1;
    canvas.keyPressed(STAR);
    assertEquals(2, g[40]);
    g[47] = 0;
    g[40] = 0;
    g[95] = 0;
    game.running = false;
    game.new GameCanvas();
    assertEquals(4321, g[47]);
    assertEquals(2, g[40]);
    assertEquals(3, g[95]);
  }

  // A second copy of the game's classes whose resources come 100 bytes a read, as a phone's or a
  // jar's stream may hand them over: loading must still fill all of data.dat.
  @Test
  public void rules9LoadingReadsDataDatHandedOverInPieces() throws Exception {
    // Only Pacman and its nested classes are defined by this loader, from the same class files, so
    // their resource reads come here; findLoadedClass keeps each defined once, and everything
    // else, the emulator API included, comes from the parent. Paths.get needs the class files as
    // plain files.
    final ClassLoader parent = getClass().getClassLoader();
    ClassLoader pieces = new ClassLoader(parent) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("Pacman$") && !name.equals("Pacman")) {
          return super.loadClass(name, resolve);
        }
        Class<?> c = findLoadedClass(name);
        if (c != null) {
          return c;
        }
        try {
          byte[] b = Files.readAllBytes(Paths.get(parent.getResource(name + ".class").toURI()));
          return defineClass(name, b, 0, b.length);
        } catch (Exception e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(parent.getResourceAsStream(name)) {
          public int read(byte[] b, int off, int len) throws IOException {
            // Each read hands over at most 100 bytes, so a loader that expects one read to fill
            // its buffer gets only part.
            return super.read(b, off, Math.min(len, 100));
          }
        };
      }
    };
    Class<?> copy = pieces.loadClass("Pacman");
    Object midlet = copy.newInstance();
    Field running = copy.getDeclaredField("running"), data = copy.getDeclaredField("gameData");
    running.setAccessible(true);
    data.setAccessible(true);
    // running is cleared on the copy, as after the quit in job16, so that its run ends instead of
    // playing.
    running.setBoolean(midlet, false);
    ((Runnable) pieces.loadClass("Pacman$GameCanvas").getConstructor(copy).newInstance(midlet)).run();
    // The copy's static gameData, read in pieces, must match the one the running game loaded.
    assertArrayEquals(Pacman.gameData, (byte[]) data.get(null));
  }
}
