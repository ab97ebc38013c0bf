import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's headless host (in-memory record store), then gives
 * each test a fresh GameCanvas of that MIDlet, driven frame by frame as the run loop does.
 */
public abstract class GameTestBase {
  static GameMidlet midlet;
  static GameCanvas started;
  static final List<Integer> startStates = new ArrayList<Integer>();
  static Graphics screen;

  GameCanvas c;

  @BeforeClass
  public static void startHost() throws Exception {
    if (midlet != null) return;
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    long end = System.currentTimeMillis() + 20000;
    while (started == null && System.currentTimeMillis() < end) {
      started = (GameCanvas) Display.getDisplay(midlet).getCurrent();
      Thread.sleep(2);
    }
    while (started.state != 46 && System.currentTimeMillis() < end) {
      int s = started.state;
      if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != s) startStates.add(s);
      Thread.sleep(2);
    }
    startStates.add(started.state);
    started.active = false;
    started.state = 0; // parked: no state of its own to update or paint
    screen = Image.createImage(176, 208).getGraphics();
  }

  @Before
  public void freshCanvas() throws Exception {
    try {
      RecordStore.deleteRecordStore("dbname");
    } catch (Exception none) {
    }
    PaymentManager.setStatus((byte) 2);
    fresh();
  }

  void fresh() {
    c = new GameCanvas(midlet);
    c.musicOn = false;
  }

  /** One pass of the run loop: input, update, paint. */
  void frame() {
    c.handleInputForState();
    c.updateState();
    c.paint(screen);
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) frame();
  }

  void press(int key) {
    c.keyPressed(key);
    frame();
    c.keyReleased(key);
  }

  /** Runs frames until the state is reached, at most limit frames. */
  void until(int state, int limit) {
    for (int i = 0; i < limit && c.state != state; i++) frame();
    assertEquals(state, c.state);
  }

  void hold(int key, int n) {
    c.keyPressed(key);
    frames(n);
    c.keyReleased(key);
  }

  /** New game from the main menu with the story and the opening scene skipped. */
  void newGame() {
    toMenu();
    press(-5);
    press(-7);
    until(58, 40);
    press(-7);
    assertEquals(34, c.state);
  }

  /** New game on map 0 with no enemies and the first meeting's dialog already seen. */
  void emptyMap() {
    fresh();
    newGame();
    c.sprites = new Enemy[80];
    c.triggered[0][0] = true;
  }

  /** An enemy killed on the spot, carrying the given drop when it goes. */
  Enemy killedCarrying(int drop) {
    Enemy e = enemy(1, 200, 100, 0, 10);
    frames(10);
    e.dropItem = drop;
    frames(6);
    assertNull(c.sprites[0]);
    return e;
  }

  /** Pages through the open dialog until play resumes. */
  void closeDialog() {
    for (int i = 0; i < 3000 && !c.canTrigger; i++) {
      if (c.typing) frame();
      else press(-5);
    }
    assertTrue(c.canTrigger);
  }

  /** Waits for the billing thread to leave the sending screen. */
  void awaitPayment() throws InterruptedException {
    for (int i = 0; i < 500 && c.state == 61; i++) Thread.sleep(10);
  }

  /** Through the charge screen, with the stand-in set paid, to play on the given level. */
  void goTo(int level) throws InterruptedException {
    PaymentManager.setStatus((byte) 0);
    c.levelIndex = level - 1;
    c.advanceLevel();
    assertEquals(60, c.state);
    press(-6);
    awaitPayment();
    until(34, 60);
    assertEquals(level, GameCanvas.mapIndex);
  }

  /** One enemy made as buildSpriteList makes it, alone in the sprite list. */
  Enemy enemy(int kind, int x, int y, int hp, int damage) {
    c.sprites = new Enemy[80];
    c.sprites[0] = new Enemy(c, kind, x, y, 0, hp, damage, 100, 0);
    return c.sprites[0];
  }

  /** Splash and logo as the loop runs them; the logo is not painted, as only run() loads it. */
  void toMenu() {
    while (c.state == 1 || c.state == 11) {
      c.handleInputForState();
      c.updateState();
      if (c.state == 1) c.paint(screen);
    }
    assertEquals(46, c.state);
  }
}
