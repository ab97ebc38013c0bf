/*
 * Checks walking, contact damage, kills, levelling and skill casts on map 0, one frame at a time.
 * The expected numbers come from a new game's start values: hp 500, attack 100 and a speed of 4
 * pixels a frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTestBase {

  @Test
  public void walkingScrollsTheViewAndStopsAtWallsAndEdges() {
    newGame();
    c.sprites = new Enemy[80];
    assertEquals(0, c.playerX);
    assertEquals(336, c.playerY);
    // Twenty frames right give x 80, scroll the view 24 pixels and move the buffer to column 1.
    // Ten frames back give x 40 and column 0. Moving up stops at y 304, and moving left stops at
    // the map's edge.
    hold(-4, 20);
    assertEquals(80, c.playerX);
    assertEquals(24, GameCanvas.mapPixelX);
    assertEquals(1, c.bufferColumn);
    hold(-3, 10);
    assertEquals(40, c.playerX);
    assertEquals(0, c.bufferColumn);
    hold(-1, 20);
    assertEquals(304, c.playerY);
    hold(-3, 20);
    assertEquals(0, c.playerX);
    assertEquals(0, GameCanvas.mapPixelX);
  }

  @Test
  public void enemyHitsLowerHpAndThePlayersHitKillsIt() {
    emptyMap();
    Enemy e = enemy(1, 10, 336, 52, 10);
    // A damage-10 enemy 10 pixels away costs the player 10 hp and knocks it into action 6 with
    // hitDir 1. Four frames later the player is idle again.
    frames(6);
    assertEquals(490, c.hp);
    assertEquals(6, c.playerAction);
    assertEquals(1, c.hitDir);
    frames(4);
    assertEquals(0, c.playerAction);
    GameCanvas.animFrame = 7;
    // The strike kills the enemy. Eight frames later it is in phase 3, and after eight more it is
    // removed and 100 xp is added.
    press(53);
    frames(3);
    assertTrue(e.hp < 0);
    frames(8);
    assertEquals(3, e.phase);
    int xp = c.xp;
    frames(8);
    assertNull(c.sprites[0]);
    assertEquals(xp + 100, c.xp);
  }

  @Test
  public void aKillGivesXpAndItsDropAndCanLevelUp() {
    emptyMap();
    c.xp = 950;
    killedCarrying(1);
    // 950 + 100 = 1050 passes the threshold of 1000, which gives level 2 with 525 maxHp and 105
    // attack. The speed of 6 comes from drop 1's temporary boost.
    assertEquals(1050, c.xp);
    assertEquals(2, c.playerLevel);
    assertEquals(525, c.maxHp);
    assertEquals(105, c.attack);
    assertEquals(6, c.moveSpeed);
  }

  @Test
  public void aReadySkillCastsDamagesAndRecharges() {
    emptyMap();
    Enemy e = enemy(1, 0, 270, 500, 0);
    GameCanvas.animFrame = 10;
    c.ready[0] = true;
    // Key 49 casts slot 0 only when ready[0] is set. The cast damages the enemy, clears ready,
    // starts charging, and the slot is ready again within 800 frames.
    press(49);
    assertEquals(1, c.playerAction);
    assertNotNull(GameCanvas.swingSprite);
    frames(20);
    assertTrue(e.hp < 500);
    assertEquals(0, c.playerAction);
    assertFalse(c.ready[0]);
    assertTrue(c.charging[0]);
    frames(800);
    assertTrue(c.ready[0]);
  }

  @Test
  public void meetingAnEnemyOpensTheStoryDialogOnce() {
    newGame();
    enemy(1, 10, 336, 52, 0);
    // The first meeting opens event 0 with a portrait. The text finishes typing within 20 frames,
    // closing clears the portrait, and triggers come back within 5 frames.
    frame();
    assertFalse(c.canTrigger);
    assertEquals(0, c.pendingEvent);
    assertNotNull(GameCanvas.portraitA);
    frames(20);
    assertFalse(c.typing);
    closeDialog();
    assertNull(GameCanvas.portraitA);
    frames(5);
    assertTrue(c.canTrigger);
  }
}
