/*
 * Plays whole levels on the shared frame-by-frame canvas: walking through doors and the charge
 * screen to the next map, the story bosses' dialogs, chase and escape, winning on the last map,
 * losing, and resuming a saved game. Each test reaches play with newGame or goTo. It then usually
 * empties c.sprites so that only the enemies it places can open dialogs or hit the player.
 * Progress is read from the pending dialog event and the static map index. While a dialog is open,
 * canTrigger is false, so closeDialog has to page through it before play goes on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends GameTestBase {

  /** From the back door of map 0 to the forward door at (384, 336). */
  void walkToForwardDoor() {
    // The player starts at (0, 336) and walks 4 pixels a frame, so 96 frames right end at x 384,
    // and 3 frames up step onto the door.
    hold(-4, 96);
    hold(-1, 3);
  }

  @Test
  public void doorsMoveBetweenLevelsWithTheFadeAndSaveOnArrival() throws Exception {
    newGame();
    c.sprites = new Enemy[80];
    c.levelUnlocked[0] = true;
    // PaymentManager now answers status 0, the paid status that goTo also uses, so the left soft
    // key on the charge screen leads on to the level rather than to the failure screen.
    PaymentManager.setStatus((byte) 0);
    walkToForwardDoor();
    assertEquals(60, c.state);
    press(-6);
    awaitPayment();
    // After payment the game passes through states 7 and 8 before play (34) resumes on map 1 at
    // (0, 272), 16 pixels above that map's arrival door.
    assertEquals(7, c.state);
    until(8, 30);
    until(34, 30);
    assertEquals(1, c.levelIndex);
    assertEquals(1, GameCanvas.mapIndex);
    assertEquals(0, c.playerX);
    assertEquals(272, c.playerY);
    // A second canvas reads the record without touching c, which proves that arriving saved
    // levelIndex 1.
    GameCanvas saved = new GameCanvas(midlet);
    assertTrue(saved.loadRecord());
    assertEquals(1, saved.levelIndex);

    c.sprites = new Enemy[80];
    // Stepping off the arrival door and back onto it leads straight into state 7 with no charge
    // screen, and ends at (384, 320), 16 above map 0's forward door.
    hold(-4, 2);
    hold(-3, 2);
    assertEquals(7, c.state);
    until(34, 60);
    assertEquals(0, GameCanvas.mapIndex);
    assertEquals(384, c.playerX);
    assertEquals(320, c.playerY);
    assertTrue(saved.loadRecord());
    assertEquals(0, saved.levelIndex);
  }

  @Test
  public void unpaidChargeShowsTheFailureScreenAndReturnsToPlay() throws Exception {
    // The status stays at unpaid (2), the value the base class sets before each test.
    newGame();
    c.sprites = new Enemy[80];
    c.levelUnlocked[0] = true;
    walkToForwardDoor();
    assertEquals(60, c.state);
    // The right soft key declines the charge and returns to play while the player is still on the
    // door.
    press(-7);
    assertEquals(34, c.state);
    // Only stepping off and back on opens the charge screen again.
    hold(-2, 1);
    hold(-1, 1);
    assertEquals(60, c.state);
    press(-6);
    awaitPayment();
    // With the unpaid status, the sending screen gives way to the failure screen 59, and its key
    // returns to play still on level 0.
    assertEquals(59, c.state);
    press(-6);
    assertEquals(34, c.state);
    assertEquals(0, c.levelIndex);
  }

  /**
   * Returns the first kind-7 sprite in the list, or null once the boss has left the list.
   */
  Enemy boss() {
    for (int i = 0; i < c.sprites.length; i++)
      if (c.sprites[i] != null && c.sprites[i].kind == 7) return c.sprites[i];
    return null;
  }

  /**
   * Slot 4 of a bullet holds its type: in RulesTest, kind 2 fires type 0 and kind 4 fires type 1.
   */
  boolean bulletOfType(int type) {
    for (int i = 0; i < c.bullets.length; i++)
      if (c.bullets[i] != null && c.bullets[i][4] == type) return true;
    return false;
  }

  @Test
  public void theBossChasesFiresAndEscapesAfterItsDialog() throws Exception {
    newGame();
    goTo(1);
    frame();
    // On map 1, event 2 opens on the first frame, before the player moves at all.
    assertEquals(2, c.pendingEvent);
    closeDialog();
    Enemy boss = boss();
    c.sprites = new Enemy[80];
    c.sprites[0] = boss;
    // The player steps right while the boss is more than 100 pixels past the view's left edge, and
    // up otherwise, until contact opens event 4.
    for (int i = 0; i < 100 && c.canTrigger; i++) hold(boss.posX > GameCanvas.mapPixelX + 100 ? -4 : -1, 1);
    assertEquals(4, c.pendingEvent);
    closeDialog();
    assertTrue(c.chasing);
    // Any dialog that opens while the test waits for the boss's first type-2 shot is closed before
    // the next frame runs.
    for (int i = 0; i < 200 && !bulletOfType(2); i++) {
      if (c.canTrigger) frame();
      else closeDialog();
    }
    assertTrue(bulletOfType(2));
    // Setting hp to twice the attack brings the boss to its escape point, so the next contact
    // opens event 5 instead of a kill. The player climbs whenever the boss is above the top edge
    // of the view.
    boss.hp = 2 * c.attack;
    for (int i = 0; i < 300 && c.canTrigger; i++) {
      if (boss.posY < GameCanvas.mapPixelY) hold(-1, 1);
      else frame();
    }
    assertEquals(5, c.pendingEvent);
    closeDialog();
    // One frame after that dialog the boss is gone, door 1 is unlocked and the stage no longer
    // counts as having a boss.
    frame();
    assertNull(boss());
    assertTrue(c.levelUnlocked[1]);
    assertFalse(c.stageHasBoss[1]);
  }

  /** One step of the player toward the enemy: up to its height, then sideways. */
  void stepToward(Enemy e) {
    // The player moves up while more than 16 pixels below the enemy, then toward its x. On a tie
    // in x it steps left.
    hold(c.playerY > e.posY + 16 ? -1 : c.playerX < e.posX ? -4 : -3, 1);
  }

  @Test
  public void theBossStillMeetsThePlayerAfterAnotherEnemyCrossedIt() throws Exception {
    newGame();
    goTo(7);
    frame();
    closeDialog();
    Enemy boss = boss();
    for (int i = 0; i < 100 && !c.isOnScreen(boss.posX, boss.posY); i++) stepToward(boss);
    // Once the boss is on screen, every other sprite is moved onto the boss's spot and overlaps it
    // for one frame, then only the boss is kept.
    for (int i = 0; i < c.sprites.length; i++)
      if (c.sprites[i] != null && c.sprites[i] != boss) {
        c.sprites[i].posX = boss.posX;
        c.sprites[i].posY = boss.posY;
      }
    frame();
    c.sprites = new Enemy[80];
    c.sprites[0] = boss;
    for (int i = 0; i < 200 && c.canTrigger; i++) stepToward(boss);
    // Even after that overlap, meeting the boss must still open event 20 and start the chase.
    assertEquals(20, c.pendingEvent);
    closeDialog();
    assertTrue(c.chasing);
  }

  @Test
  public void theMap5BossEscapesOnceItsHpIsTwiceTheAttack() throws Exception {
    newGame();
    goTo(5);
    frame();
    closeDialog();
    Enemy boss = boss();
    c.sprites = new Enemy[80];
    c.sprites[0] = boss;
    for (int i = 0; i < 200 && c.canTrigger; i++) stepToward(boss);
    assertEquals(15, c.pendingEvent);
    closeDialog();
    // With hp at twice the attack, walking into the boss again opens event 16, and the boss leaves
    // the list one frame after that dialog.
    boss.hp = 2 * c.attack;
    for (int i = 0; i < 300 && c.canTrigger; i++) stepToward(boss);
    assertEquals(16, c.pendingEvent);
    closeDialog();
    frame();
    assertNull(boss());
  }

  @Test
  public void killingTheBossOnTheLastMapWins() throws Exception {
    newGame();
    goTo(7);
    frame();
    assertEquals(19, c.pendingEvent);
    closeDialog();
    // A new 50-hp boss placed 10 pixels to the right of the player opens event 20. The strike that
    // takes its hp below zero opens event 21.
    Enemy boss = enemy(7, c.playerX + 10, c.playerY, 50, 100);
    frame();
    assertEquals(20, c.pendingEvent);
    closeDialog();
    GameCanvas.animFrame = 7;
    press(53);
    frames(4);
    assertTrue(boss.hp < 0);
    assertEquals(21, c.pendingEvent);
    closeDialog();
    // After the win the game passes state 35 and then shows the main menu on item 0. After a loss
    // the menu is on item 1 instead.
    until(35, 30);
    until(46, 200);
    assertEquals(0, c.menuIndex);
  }

  @Test
  public void hpBelowZeroLosesAndTheMenuOffersContinue() {
    newGame();
    // Any hp below zero ends play on the very next frame, with state 36.
    c.hp = -1;
    frame();
    assertEquals(36, c.state);
    until(46, 200);
    assertEquals(1, c.menuIndex);
  }

  @Test
  public void continueResumesTheSavedGame() {
    newGame();
    c.levelIndex = 2;
    c.playerLevel = 3;
    c.hp = 321;
    c.xp = 2500;
    c.learnedSkills = 2;
    // The save is made from the live canvas. The fresh canvas then starts at the splash, so the
    // values it resumes with can only come from the record.
    c.saveRecord();
    fresh();
    toMenu();
    // One step right from item 0 reaches item 1, which loads the save through state 56.
    press(-4);
    press(-5);
    assertEquals(56, c.state);
    until(34, 100);
    assertEquals(2, GameCanvas.mapIndex);
    assertEquals(3, c.playerLevel);
    assertEquals(321, c.hp);
    assertEquals(2500, c.xp);
    assertEquals(2, c.learnedSkills);
    // maxHp is rebuilt from the player's level and not read from the record: 500 + 25 × (3 − 1) =
    // 550.
    assertEquals(550, c.maxHp);
    c.hp = -1;
    frame();
    until(46, 200);
    // Continuing a second time rebuilds the same stats rather than adding to them, and 3300 is the
    // threshold for level 3.
    press(-5);
    until(34, 100);
    assertEquals(550, c.maxHp);
    assertEquals(3300, c.nextLevelXp);
  }
}
