/*
 * Checks the start-up sequence and the main menu: the states the MIDlet's own loop passed through,
 * menu wrapping and picking, the new-game path, and quitting.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestBase {

  @Test
  public void startShowsSplashThenLogoThenMainMenu() {
    // The class setup recorded these states once, from the MIDlet's own run thread: splash, logo,
    // then the main menu.
    assertEquals(Arrays.asList(1, 11, 46), startStates);
  }

  @Test
  public void mainMenuCyclesSixItemsAndPicksOne() {
    toMenu();
    // Left from item 0 wraps to 5, and right wraps back to 0. Four more steps reach item 4, and
    // key 53 picks it just as fire does.
    press(-3);
    assertEquals(5, c.menuIndex);
    press(-4);
    assertEquals(0, c.menuIndex);
    for (int i = 0; i < 4; i++) press(-4);
    press(53);
    assertEquals(54, c.state);
  }

  @Test
  public void newGameScrollsTheStoryLoadsTheStageAndPlaysTheOpeningScene() {
    toMenu();
    press(-5);
    // The story scrolls in state 10, loads through state 56, then plays the opening scene 58 on
    // map 0. During the scene the player moves left and down before play starts.
    assertEquals(10, c.state);
    until(56, 700);
    until(58, 40);
    assertEquals(0, GameCanvas.mapIndex);
    int x = c.playerX, y = c.playerY;
    until(34, 200);
    assertTrue(c.playerX < x && c.playerY > y);
  }

  @Test
  public void quitEndsTheLoopAndDestroysTheMidlet() throws Exception {
    // This canvas runs on its own thread. Picking item 5 ends that thread's loop and destroys the
    // shared MIDlet, so the MIDlet no longer has a context.
    GameCanvas loop = new GameCanvas(midlet);
    Thread thread = new Thread(loop);
    thread.start();
    for (int i = 0; i < 500 && loop.state != 46; i++) Thread.sleep(20);
    loop.keyPressed(-3);
    for (int i = 0; i < 100 && loop.menuIndex != 5; i++) Thread.sleep(20);
    loop.keyPressed(-5);
    thread.join(5000);
    assertFalse(thread.isAlive());
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }
}
