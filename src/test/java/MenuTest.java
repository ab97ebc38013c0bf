/*
 * Exercises the menus and the music: pausing, the six-item in-game menu, the sound setting reached
 * from either menu, four help pages, the about list, the main-menu cheat digits, and which MIDI
 * file plays from the menu into play. Menus move one item per key press and wrap at both ends.
 * Fire, or key 53, picks the highlighted item, and the right soft key backs out of a screen.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

public class MenuTest extends GameTestBase {

  @Test
  public void rightSoftOrHidingPausesAndRightSoftResumes() {
    newGame();
    c.musicOn = true;
    c.playMidi("/images/run.mid", true);
    // Pausing with state 55 stops the music and clears musicPlayer, and resuming makes a new
    // player. hideNotify pauses too, and also clears active.
    press(-7);
    assertEquals(55, c.state);
    assertNull(c.musicPlayer);
    press(-7);
    assertEquals(34, c.state);
    assertNotNull(c.musicPlayer);
    c.hideNotify();
    assertEquals(55, c.state);
    assertFalse(c.active);
  }

  @Test
  public void inGameMenuHasSixItemsAndResumesPlay() {
    newGame();
    int x = c.playerX;
    press(-6);
    assertEquals(57, c.state);
    // The left soft key opens the menu through state 57 into state 47 on item 0. Up wraps to item
    // 5, two downs reach item 1, and up then fire picks item 0, which reloads through state 56
    // into play at the same spot.
    until(47, 20);
    press(-1);
    assertEquals(5, c.menuIndex);
    press(-2);
    press(-2);
    assertEquals(1, c.menuIndex);
    press(-1);
    press(-5);
    assertEquals(56, c.state);
    until(34, 60);
    assertEquals(x, c.playerX);
    assertEquals(0, GameCanvas.mapIndex);
  }

  @Test
  public void soundSettingSetsMusicAndReturnsWhereItCameFrom() {
    toMenu();
    // Two steps right reach item 2, the sound screen 53. There, down then fire turns music off,
    // and up then fire turns it on. Both menus hold sound at item 2 and return to the menu the
    // player came from.
    press(-4);
    press(-4);
    press(-5);
    assertEquals(53, c.state);
    press(-2);
    press(-5);
    assertFalse(c.musicOn);
    assertEquals(46, c.state);
    press(-5);
    press(-7);
    until(58, 40);
    press(-7);
    press(-6);
    until(47, 20);
    press(-2);
    press(-2);
    press(-5);
    press(-1);
    press(-5);
    assertTrue(c.musicOn);
    assertEquals(47, c.state);
  }

  @Test
  public void helpShowsFourScrollablePagesAndBacksOut() {
    toMenu();
    c.menuIndex = 3;
    press(-5);
    assertEquals(48, c.state);
    int[] pages = { 49, 50, 51, 52 };
    // Fire on each help item opens its page (49 to 52). Down scrolls the page by one line, and the
    // right soft key returns to list 48. A down there moves to the next item.
    for (int i = 0; i < 4; i++) {
      press(-5);
      assertEquals(pages[i], c.state);
      press(-2);
      assertEquals(1, c.listOffset);
      press(-7);
      assertEquals(48, c.state);
      press(-2);
    }
    press(-7);
    assertEquals(46, c.state);
  }

  @Test
  public void aboutListsTheContactLinesAndScrolls() {
    toMenu();
    // Two steps left from item 0 wrap to item 4, the about screen 54. A second down leaves
    // listOffset at 1.
    press(-3);
    press(-3);
    press(-5);
    assertEquals(54, c.state);
    press(-2);
    press(-2);
    assertEquals(1, c.listOffset);
    press(-1);
    assertEquals(0, c.listOffset);
    press(-7);
    assertEquals(46, c.state);
  }

  @Test
  public void cheatDigitsOnTheMainMenuTurnOnTheCheats() {
    toMenu();
    // Key codes 50 to 56 are the digits 2, 4, 6, 8, which switch on only skillCheat. The digits 1,
    // 3, 7, 9 switch on invincibleCheat.
    for (int key : new int[] { 50, 52, 54, 56 }) press(key);
    press(-5);
    assertTrue(c.skillCheat);
    assertFalse(c.invincibleCheat);
    fresh();
    toMenu();
    for (int key : new int[] { 49, 51, 55, 57 }) press(key);
    press(-5);
    assertTrue(c.invincibleCheat);
    press(-7);
    until(58, 40);
    press(-7);
    c.triggered[0][0] = true;
    c.hp = 5;
    // While invincible, both a contact hit and a heavy hit (hitType 42) bring hp from 5 down to 0,
    // never below it, so play goes on instead of the loss state.
    enemy(1, 10, 336, 52, 10);
    frames(8);
    assertEquals(0, c.hp);
    assertEquals(34, c.state);
    c.sprites = new Enemy[80];
    hold(-4, 25);
    enemy(4, c.playerX - 20, c.playerY, 500, 10);
    frames(26);
    assertEquals(42, c.hitType);
    assertEquals(0, c.hp);
    assertEquals(34, c.state);
  }

  @Test
  public void musicPlaysStartThroughTheOpeningSceneThenRun() throws Exception {
    // Both files must parse as MIDI, and the length of start.mid sets the upper bound on the
    // opening scene's frame count.
    Sequence music = MidiSystem.getSequence(getClass().getResourceAsStream("/images/start.mid"));
    assertNotNull(MidiSystem.getSequence(getClass().getResourceAsStream("/images/run.mid")));
    c.musicOn = true;
    toMenu();
    press(-5);
    press(-7);
    until(58, 40);
    Player start = c.musicPlayer;
    assertEquals(Player.STARTED, start.getState());
    int scene = 0;
    for (; c.state == 58; scene++) frame();
    // At the loop's 50 ms a frame, start.mid must still play when the scene ends and stops it.
    assertTrue(music.getMicrosecondLength() > scene * 50000L);
    // When the scene ends, a different player replaces the start player and is playing.
    assertNotSame(start, c.musicPlayer);
    assertEquals(Player.STARTED, c.musicPlayer.getState());
    c.stopMidi();
    c.musicOn = false;
    // With music off, playMidi creates no player.
    c.playMidi("/images/run.mid", true);
    assertNull(c.musicPlayer);
  }
}
