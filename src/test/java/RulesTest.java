/*
 * Checks the game's rules one at a time, mostly on an empty map 0 with its first meeting already
 * seen. It covers when doors and story triggers fire, what the record keeps, the xp thresholds,
 * bullet and contact damage, drops, the boss's fight, each level's arrival and enemy set, the
 * skill cheat, and that wrong input changes nothing.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest extends GameTestBase {

  @Test
  public void doorsFireOnlyWhenUnlockedAndOnlyOnSteppingIn() {
    emptyMap();
    frames(5);
    assertEquals(34, c.state);
    hold(-4, 96);
    hold(-1, 3);
    // Standing on the forward door does nothing while door 0 is locked. Unlocking it makes the
    // door fire on the next frame, even though the player did not move.
    assertEquals(34, c.state);
    c.levelUnlocked[0] = true;
    frame();
    assertEquals(60, c.state);
    // After the player declines, staying on the door fires nothing for five frames. Stepping off
    // and back on fires it again.
    press(-7);
    frames(5);
    assertEquals(34, c.state);
    hold(-2, 1);
    hold(-1, 1);
    assertEquals(60, c.state);
  }

  @Test
  public void storyTriggersOpenTheirDialogOnceAndUnlockDoors() throws Exception {
    emptyMap();
    // Touching this kind-8 sprite opens event 1 and unlocks door 0. stageUnlocked[0] stays false.
    enemy(8, 20, 330, 0, 0);
    frame();
    assertEquals(1, c.pendingEvent);
    closeDialog();
    assertTrue(c.levelUnlocked[0]);
    assertFalse(c.stageUnlocked[0]);
    frames(3);
    assertTrue(c.canTrigger);

    c.levelIndex = 3;
    c.sprites = new Enemy[80];
    // Standing 16 pixels above the corner of zone 3 on level 3 opens event 10 and unlocks door 3.
    // Once that trigger has fired, checking again opens nothing, so canTrigger stays true.
    c.playerX = c.zoneRects[3][0];
    c.playerY = c.zoneRects[3][1] - 16;
    c.checkTriggers(3);
    assertEquals(10, c.pendingEvent);
    assertTrue(c.levelUnlocked[3]);
    c.canTrigger = true;
    c.checkTriggers(3);
    assertTrue(c.canTrigger);
  }

  @Test
  public void theRecordKeepsFlagsSkillsAndRebuildsStats() throws Exception {
    c.saveRecord();
    RecordStore.deleteRecordStore("dbname");
    c.resetGameState();
    c.levelUnlocked[4] = true;
    c.stageHasBoss[1] = false;
    c.stageUnlocked[0] = false;
    c.triggered[5][1] = true;
    c.charging[2] = true;
    c.chasing = true;
    c.playerLevel = 4;
    c.learnedSkills = 3;
    c.saveRecord();
    GameCanvas loaded = new GameCanvas(midlet);
    // Only playerLevel 4 is saved for the stats, and loading rebuilds them: maxHp 500 + 25 × 3 =
    // 575, attack 100 + 5 × 3 = 115, and threshold 4600. A charging slot loads as not ready.
    assertTrue(loaded.loadRecord());
    assertTrue(loaded.levelUnlocked[4]);
    assertFalse(loaded.stageHasBoss[1]);
    assertFalse(loaded.stageUnlocked[0]);
    assertTrue(loaded.triggered[5][1]);
    assertTrue(loaded.charging[2]);
    assertFalse(loaded.ready[2]);
    assertTrue(loaded.chasing);
    assertEquals(3, loaded.learnedSkills);
    assertEquals(575, loaded.maxHp);
    assertEquals(4600, loaded.nextLevelXp);
    assertEquals(115, loaded.attack);
    RecordStore.deleteRecordStore("dbname");
  }

  @Test
  public void levelUpNeedsMoreThanTheThresholdAndGainsOneLevelAFrame() {
    emptyMap();
    // At exactly 1000 xp there is no level-up, since xp must be strictly more than the threshold.
    // At 5000 xp, which passes several thresholds, each frame gains only one level. The thresholds
    // so far are 1000, 2100, 3300 and 4600, each gap 100 larger than the one before.
    c.xp = 1000;
    frame();
    assertEquals(1, c.playerLevel);
    c.xp = 5000;
    frame();
    assertEquals(2, c.playerLevel);
    assertEquals(2100, c.nextLevelXp);
    frame();
    assertEquals(3, c.playerLevel);
    assertEquals(3300, c.nextLevelXp);
    assertEquals(550, c.maxHp);
    assertEquals(110, c.attack);
  }

  @Test
  public void bulletsHitAnIdlePlayerAndShareOneHitTimer() {
    emptyMap();
    // A type-0 bullet on the player costs 6 hp and is removed.
    c.bullets[0] = new int[] { c.playerX, c.playerY, 1, 0, 0 };
    frame();
    assertNull(c.bullets[0]);
    assertEquals(494, c.hp);
    assertEquals(6, c.playerAction);
    frames(4);
    // Two type-1 bullets arriving on the same frame cost only 6 hp together. The first hit sets
    // hitTimer to 2, and the second bullet stays in flight without doing any harm.
    c.bullets[0] = new int[] { c.playerX, c.playerY, 1, 0, 1 };
    c.bullets[1] = new int[] { c.playerX, c.playerY, 1, 0, 1 };
    frame();
    assertEquals(488, c.hp);
    assertEquals(2, c.hitTimer);
    frames(3);
    assertEquals(488, c.hp);
    assertNull(c.bullets[0]);
    assertNotNull(c.bullets[1]);
  }

  @Test
  public void everyKindHurtsAPlayerInReachAndDraws() {
    for (int kind = 1; kind <= 6; kind++) {
      emptyMap();
      // Each kind from 1 to 6, placed 10 pixels from the player, must hurt within 40 frames. The
      // same frames also paint each kind.
      enemy(kind, c.playerX + 10, c.playerY, 500, 10);
      for (int i = 0; i < 40 && c.hp == 500; i++) frame();
      assertTrue("kind " + kind, c.hp < 500);
    }
  }

  @Test
  public void shootersFireTheirBulletTypeWhenLinedUpAtRange() {
    emptyMap();
    // Lined up 60 pixels away, kind 2 fires bullet type 0 within 31 frames, and kind 4 fires type
    // 1.
    enemy(2, c.playerX + 60, c.playerY, 500, 10);
    frames(31);
    assertEquals(0, c.bullets[0][4]);
    emptyMap();
    enemy(4, c.playerX + 60, c.playerY, 500, 10);
    frames(31);
    assertEquals(1, c.bullets[0][4]);
  }

  @Test
  public void heavyHitsPushThePlayerAndCostMore() {
    emptyMap();
    // After 25 frames right the player is at x 100. A kind-4 enemy at x 80 lands a heavy hit
    // (hitType 42, hitDir 2) that pushes the player to x 150 and costs 18 hp.
    hold(-4, 25);
    enemy(4, 80, 336, 500, 10);
    frames(20);
    assertEquals(42, c.hitType);
    assertEquals(2, c.hitDir);
    frames(6);
    assertEquals(150, c.playerX);
    assertEquals(482, c.hp);
  }

  @Test
  public void dropsHealBoostForAWhileAndTeachSkills() {
    emptyMap();
    c.hp = 450;
    // Drop 2 heals from 450 back to 500 within 16 frames. Drop 0 raises attack to 150, and it is
    // back to 100 after 1000 frames. Drop 1's extra speed is gone after 101 frames.
    killedCarrying(2);
    frames(16);
    assertEquals(500, c.hp);
    killedCarrying(0);
    assertEquals(150, c.attack);
    frames(1000);
    assertEquals(100, c.attack);
    killedCarrying(1);
    frames(101);
    assertEquals(4, c.moveSpeed);

    // With killCount at 4, the next kill carries drop 3. That drop teaches skill slot 0, which is
    // ready within 40 frames.
    c.killCount = 4;
    Enemy e = enemy(1, 200, 100, 0, 10);
    frames(16);
    assertEquals(3, e.dropItem);
    assertEquals(1, c.learnedSkills);
    frames(40);
    assertTrue(c.ready[0]);
  }

  @Test
  public void bossTakesHitsOnlyInTheFightAndEscapesRatherThanDie() {
    emptyMap();
    Enemy boss = enemy(7, c.playerX + 10, c.playerY, 250, 0);
    c.triggered[0][0] = true;
    GameCanvas.animFrame = 7;
    // Before the chase the strike does no harm. While chasing, one strike takes 100, the player's
    // attack. A second strike right after takes nothing, and within 100 frames the boss hits back
    // with hitType 71.
    press(53);
    frames(4);
    assertEquals(250, boss.hp);
    c.chasing = true;
    press(53);
    frames(4);
    assertEquals(150, boss.hp);
    press(53);
    frames(4);
    assertEquals(150, boss.hp);
    for (int i = 0; i < 100 && c.hitType != 71; i++) frame();
    assertEquals(71, c.hitType);

    emptyMap();
    // A chasing boss that is offset from the player fires within 80 frames.
    enemy(7, c.playerX + 100, c.playerY + 40, 300, 0);
    c.chasing = true;
    frames(80);
    assertNotNull(c.bullets[0]);
  }

  @Test
  public void everyLevelLoadsItsMapAndEnemiesAtTheArrivalDoor() throws Exception {
    emptyMap();
    for (int level = 1; level < 8; level++) {
      // Each level arrives 16 pixels above its exit rectangle. The sprites hold exactly the kinds
      // with a nonzero count in mapLayout, plus the boss wherever bossStats is nonzero.
      goTo(level);
      assertEquals(c.exitRects[level][0], c.playerX);
      assertEquals(c.exitRects[level][1] - 16, c.playerY);
      boolean[] kinds = new boolean[9];
      for (int i = 0; i < c.sprites.length; i++)
        if (c.sprites[i] != null) kinds[c.sprites[i].kind] = true;
      for (int k = 1; k <= 6; k++)
        assertEquals("map " + level + " kind " + k, GameDataTables.mapLayout[level][k - 1] != 0, kinds[k]);
      assertEquals(c.bossStats[level] != 0, kinds[7]);
    }
    c.sprites = new Enemy[80];
    // From the last map's arrival, 110 frames left scroll the view back to its left edge.
    hold(-3, 110);
    assertEquals(0, GameCanvas.mapPixelX);
  }

  @Test
  public void withTheSkillCheatEverySkillCastsAndItsSlotTurnsReady() {
    emptyMap();
    c.skillCheat = true;
    int[] keys = { 49, 51, 55, 57 };
    for (int slot = 0; slot < 4; slot++) {
      // With skillCheat on, each slot key (1, 3, 7, 9) casts even though the slot was never ready.
      // Once the cast ends, that slot is ready.
      press(keys[slot]);
      assertTrue(c.playerAction != 0);
      for (int i = 0; i < 60 && c.playerAction != 0; i++) frame();
      assertTrue(c.ready[slot]);
    }
  }

  @Test
  public void mistakesAreHarmless() {
    toMenu();
    // With no record, Continue leaves the main menu showing.
    press(-4);
    press(-5);
    assertEquals(46, c.state);
    // The digits 2, 4, 6, 8 followed by 1 switch on neither cheat.
    for (int key : new int[] { 50, 52, 54, 56, 49 }) press(key);
    // Five steps right from item 1 wrap to item 0, new game.
    press(-4);
    press(-4);
    press(-4);
    press(-4);
    press(-4);
    press(-5);
    assertFalse(c.skillCheat);
    assertFalse(c.invincibleCheat);
    press(-7);
    until(58, 40);
    press(-7);
    // Key 49 does nothing while slot 0 is not ready.
    press(49);
    assertEquals(0, c.playerAction);
  }
}
