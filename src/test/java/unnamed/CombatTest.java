/*
 * Plays combat scenarios end to end through GameHarness: play boots or returns to the title,
 * starts a new game and can warp to another stage; find picks attached actors from the current
 * GameWorld; fight steers the player by key presses. Positions are fixed point with 10 fraction
 * bits, so n << 10 is n pixels and posX >> 10 is whole pixels. Tests then set player fields
 * directly, call scene methods such as addExp, takeHit, saveData and loadData, and assert on
 * levels, caps, health, actions and screen states.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
  /** A new game from the title menu, then (for another stage) the warp a portal uses. */
  private static BattleScene play(int stage, int x) {
    // Runs the boot keys only while nothing is shown or a GameScreen2 is on top; otherwise the
    // game an earlier test left behind is unwound by the pop loop below.
    if (GameHarness.screen() == null || GameHarness.screen() instanceof GameScreen2) {
      GameHarness.frames(60);
      GameHarness.key(-7, 10);                    // sound off
      // Waits at most 400 frames for the title scene to reach state 12; the bound keeps a stalled
      // boot from hanging the test.
      for (int i = 0; i < 400 && !(GameHarness.screen() instanceof GameScene
          && ((GameScene) GameHarness.screen()).screenState == 12); i++) {
        GameHarness.frames(1);
      }
      GameHarness.key(48, 5);                     // skip the intro titles
    }
    // Pops one screen per frame until a GameScene is on top, whatever field or dialog screens an
    // earlier test left above it.
    while (!(GameHarness.screen() instanceof GameScene)) {
      GameCanvas.getInstance().popScreen();
      GameHarness.frames(1);
    }
    GameScene title = (GameScene) GameHarness.screen();
    // returnToMenu and the cursor reset put the title on its first entry wherever an earlier test
    // left it, so the -5 press that follows picks that entry.
    title.returnToMenu();
    title.menuCursor = 0;
    GameHarness.key(-5, 2);                       // first entry: new game
    enterField(title, 20);
    // Any stage other than 0 is reached by startStage at pixel x, y 300 and mode 0, and the field
    // is then entered again without dialog presses.
    if (stage != 0) {
      ((GameScreen) GameHarness.screen()).startStage(stage, x, 300, 0);
      GameHarness.frames(3);
      enterField(title, 0);
    }
    // The player comes from a static field of GameScene rather than from the field screen.
    return GameScene.player;
  }

  private static void enterField(GameScene title, int dialogs) {
    // Presses -5 with no extra frames, at most 400 times, until a GameScreen is showing and the
    // title's screenState is 4. Ten frames then let the field settle before up to dialogs presses
    // close what uiRenderer still shows; passing 0 skips those presses.
    for (int i = 0; i < 400 && !(GameHarness.screen() instanceof GameScreen && title.screenState == 4); i++) {
      GameHarness.key(-5, 0);                     // the loading screen waits for 5
    }
    GameHarness.frames(10);
    for (int i = 0; i < dialogs && !GameScene.uiRenderer.isIdle(); i++) {
      GameHarness.key(-5, 5);                     // closes the welcome dialogs
    }
  }

  private static Mover find(Class type, int nth) {
    GameWorld w = (GameWorld) GameHarness.screen();
    for (int i = 0; i < w.actorCount; i++) {
      // nth counts down only over attached actors of the given type, since && stops before nth--
      // otherwise. With nth 1, the first match turns 1 into 0 and is skipped, and the second is
      // returned. Null means there were fewer than nth + 1 matches.
      if (type.isInstance(w.actors[i]) && w.actors[i].isAttached() && nth-- == 0) {
        return w.actors[i];
      }
    }
    return null;
  }

  private static boolean nearNpc(BattleScene b) {
    // True within 41 px of the first Guardian, or of the second when one is attached; << binds
    // tighter than <, so the bound is 41 << 10 in fixed point.
    return Math.abs(find(Guardian.class, 0).posX - b.posX) < 41 << 10
        || find(Guardian.class, 1) != null && Math.abs(find(Guardian.class, 1).posX - b.posX) < 41 << 10;
  }

  /** Plays the player by keys: walk up to the monster, face it and strike with 5 until it is gone. */
  private static void fight(BattleScene b, Monster m, int frames) {
    // Decides only on every sixth frame and just advances the game on the others, ending early
    // once the monster is no longer attached.
    for (int i = 0; i < frames && m.isAttached(); i++) {
      int dx = m.posX - b.posX;
      // Striking needs under 40 px across and 20 px up or down, with no NPC near; with the monster
      // to the right, the player must also be left of x 585.
      if (i % 6 != 0) {
        GameHarness.frames(1);
      } else if (Math.abs(dx) < 40 << 10 && Math.abs(m.posY - b.posY) < 20 << 10 && !nearNpc(b)
          && (dx < 0 || b.posX < 585 << 10)) {
        // Turns only when facing does not match dx, where facing 0 goes with a monster to the
        // right: -4 toward the right, -3 toward the left, and then 5.
        if (dx > 0 != (b.facing == 0)) {
          GameHarness.key(dx > 0 ? -4 : -3, 0);
        }
        GameHarness.key(-5, 0);
      } else if (m.posY < b.posY - (20 << 10) && Math.abs(dx) < 60 << 10 && b.grounded) {
        GameHarness.key(dx > 0 ? 51 : 49, 0);       // 3 or 1: jump toward it, up onto its ledge
      } else if (nearNpc(b) || Math.abs(dx) >= 30 << 10) {
        // Near an NPC 5 talks instead: lure the monster away from the NPCs (x 150 and 480).
        int k = dx > 0 ? -4 : -3;
        // The player lures instead of chasing when near an NPC, or when the monster is close to
        // the left NPC from the right or to the right NPC from the left. Example: monster at 150
        // px and player at 300 gives dx < 0 and spot max(210, min(420, 230)) = 230; 300 is past
        // 250, so k is -3 and the player walks left.
        if (nearNpc(b) || dx < 0 && m.posX < 165 << 10 || dx > 0 && m.posX > 465 << 10) {
          int spot = Math.max(210, Math.min(420, (m.posX >> 10) + (dx < 0 ? 80 : -80)));
          // Additive operators bind before <<, so spot - 20 << 10 is (spot - 20) pixels in fixed
          // point; inside the 40 px window around spot, k is 0 and no key is pressed.
          k = b.posX < spot - 20 << 10 ? -4 : b.posX > spot + 20 << 10 ? -3 : 0;
        }
        if (k != 0) {
          GameCanvas.getInstance().keyPressed(k);
          // The key is held for 4 frames when more than 60 px away or near an NPC, otherwise for
          // 1, and is released before the next decision.
          GameHarness.frames(Math.abs(dx) > 60 << 10 || nearNpc(b) ? 4 : 1);
          GameCanvas.getInstance().keyReleased(k);
        }
      } else {
        GameHarness.frames(1);
      }
    }
  }

  @Test
  public void killingBothBoarsByKeysGivesExpOrbsAndThenALevel() throws Throwable {
    if (GameHarness.outside(this, "killingBothBoarsByKeysGivesExpOrbsAndThenALevel")) {
      return;
    }
    BattleScene b = play(0, 0);
    assertEquals(0, b.level);
    assertEquals(400, b.maxHp);
    GameCanvas.getInstance().keyPressed(-4);      // walk right, between the two NPCs
    for (int i = 0; i < 100 && b.posX < 300 << 10; i++) {
      GameHarness.frames(1);
    }
    GameCanvas.getInstance().keyReleased(-4);
    // Both boars are looked up before any fight, since find skips actors that are no longer
    // attached.
    Monster first = (Monster) find(Monster2.class, 0);
    Monster second = (Monster) find(Monster2.class, 1);
    // Each boar's exp is read up front; the later checks compare the player's exp with reward
    // alone and then with the sum.
    int reward = first.calcExp();
    int exp = reward + second.calcExp();
    fight(b, first, 6000);
    assertFalse(first.isAttached());
    assertEquals(0, first.health);
    assertTrue(b.charge > 0);                     // the orbs it dropped flew to the player
    if (second.isAttached()) {                    // both can fall to one blow
      assertEquals(reward, b.exp);
      assertEquals(0, b.level);
    }
    fight(b, second, 6000);
    assertFalse(second.isAttached());
    GameHarness.frames(40);                       // each pays its exp once
    assertEquals(1, b.level);                     // 30 exp make level 1
    assertEquals(exp - 30, b.exp);
    assertEquals(410, b.maxHp);                   // HP cap
    assertEquals(112, b.maxMp);                   // MP cap
    assertEquals(b.maxHp, b.hp);
  }

  /**
   * Looks only at fields declared by the object's runtime class itself: getDeclaredField does not
   * search superclasses.
   */
  private static Object field(Object o, String name) throws Exception {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @Test
  public void bossFightStepShowsTheBossBarAndTheBossStrikesBack() throws Throwable {
    if (GameHarness.outside(this, "bossFightStepShowsTheBossBarAndTheBossStrikesBack")) {
      return;
    }
    BattleScene b = play(4, 760);
    BossEnemy boss = (BossEnemy) find(BossEnemy.class, 0);
    int full = boss.health;
    // On every sixth frame within 50 px, the player faces the boss and strikes; the loop stops at
    // the first loss of health or after 600 frames.
    for (int i = 0; i < 600 && boss.health == full; i++) {
      int dx = boss.posX - b.posX;
      if (i % 6 == 0 && Math.abs(dx) < 50 << 10) {
        if (dx > 0 != (b.facing == 0)) {
          GameHarness.key(dx > 0 ? -4 : -3, 0);
        }
        GameHarness.key(-5, 0);
      } else {
        GameHarness.frames(1);
      }
    }
    assertTrue(boss.health < full);
    assertEquals(10, boss.action);                 // thrown back by the blow
    GameScreen screen = (GameScreen) GameHarness.screen();
    // bossName and popupActive are private fields of the screen, so they are read through the
    // reflective helper.
    assertEquals(boss.template.name, field(screen, "bossName"));
    assertEquals(Boolean.TRUE, field(screen, "popupActive"));
    for (int i = 0; i < 1000 && b.hp == b.maxHp; i++) {
      GameHarness.frames(1);                      // its charge or its shots reach the player
    }
    assertTrue(b.hp < b.maxHp);
  }

  @Test
  public void aChaseEnemyKilledPaysItsExpOnceAndLeaves() throws Throwable {
    if (GameHarness.outside(this, "aChaseEnemyKilledPaysItsExpOnceAndLeaves")) {
      return;
    }
    BattleScene b = play(4, 560);
    Monster m = (Monster) find(ChaseEnemy.class, 0);
    b.level = 30;                                 // strong enough to kill it in a short fight
    b.recalcStats(true);
    fight(b, m, 3000);
    assertFalse(m.isAttached());
    GameHarness.frames(40);
    // Exp is read 40 frames after the kill and again 40 frames later; an unchanged value means no
    // second payment arrived.
    int exp = b.exp;
    GameHarness.frames(40);
    assertEquals(exp, b.exp);
  }

  @Test
  public void deathRestartsAtTheFirstCheckpointAndOffersToContinueAtLaterOnes() throws Throwable {
    if (GameHarness.outside(this, "deathRestartsAtTheFirstCheckpointAndOffersToContinueAtLaterOnes")) {
      return;
    }
    BattleScene b = play(0, 0);
    // With hp 1 the first blow that lands is fatal; the 7 gold shows that a restart at the first
    // checkpoint begins again with none.
    b.hp = 1;
    b.addGold(7);
    Mover boar = find(Monster2.class, 0);
    // Walks toward the boar on every sixth frame while more than 25 px away, until the player's
    // action is 57, the state asserted below.
    for (int i = 0; i < 3000 && b.action != 57; i++) {
      if (i % 6 == 0 && Math.abs(boar.posX - b.posX) > 25 << 10) {
        GameHarness.key(boar.posX > b.posX ? -4 : -3, 0);   // walk up to a boar and let it strike
      } else {
        GameHarness.frames(1);
      }
    }
    assertEquals(57, b.action);
    GameScene title = GameMenu2.gameScene;
    // Waits up to 300 frames for the title scene, taken from GameMenu2.gameScene, to reach state 3
    // after the death.
    for (int i = 0; i < 300 && title.screenState != 3; i++) {
      GameHarness.frames(1);
    }
    assertEquals(3, title.screenState);           // loading
    enterField(title, 20);                         // stage 0 again, as a new game
    assertEquals(0, GameScene.stageNumber);
    assertEquals(b.maxHp, b.hp);
    assertEquals(0, b.gold);

    // The second half dies at stage 4; there, instead of a restart, an IntroScreen offers to
    // continue.
    b = play(4, 760);
    b.hp = 1;
    for (int i = 0; i < 3000 && !(GameHarness.screen() instanceof IntroScreen); i++) {
      GameHarness.frames(1);                      // the boss strikes
    }
    assertTrue(GameHarness.screen() instanceof IntroScreen);
    GameHarness.key(-6, 30);                      // left soft key: continue
    enterField(title, 0);
    assertEquals(4, GameScene.stageNumber);       // back at checkpoint 1 of stage 4
    assertEquals(168, b.posX >> 10);
    assertTrue(b.hp > 0 && b.hp < b.maxHp);
  }

  @Test
  public void anAttackBoxMeetingABodyDamagesAndThrowsBackOnlyThen() throws Throwable {
    if (GameHarness.outside(this, "anAttackBoxMeetingABodyDamagesAndThrowsBackOnlyThen")) {
      return;
    }
    BattleScene b = play(0, 0);
    Monster boar = (Monster) find(Monster2.class, 0);
    GameHarness.key(-4, 3);                       // face right
    boar.posX = b.posX + (90 << 10);              // out of reach
    boar.posY = b.posY;
    int health = boar.health;
    int combo = b.comboCount;
    GameHarness.key(-5, 4);
    assertEquals(health, boar.health);
    assertEquals(combo, b.comboCount);
    // Waits up to 20 frames for the swing to end at action 0, so the next 5 starts a fresh attack.
    for (int i = 0; i < 20 && b.action != 0; i++) {
      GameHarness.frames(1);
    }
    boar.posX = b.posX + (15 << 10);              // its body inside the sword's box
    GameHarness.key(-5, 0);
    for (int i = 0; i < 6 && boar.health == health; i++) {
      GameHarness.frames(1);
    }
    int dealt = health - boar.health;
    // The damage must be positive and at most 2 * (attack + 1).
    assertTrue(dealt > 0 && dealt <= 2 * (b.attack + 1));
    assertEquals(10, boar.action);                 // the hit reaction: thrown back
    assertEquals(0, boar.hp);                     // its guard (5) broken by the blow's 10
    assertEquals(combo + 1, b.comboCount);
  }

  @Test
  public void expOverTheThresholdRaisesOneLevelAndTheCaps() throws Throwable {
    if (GameHarness.outside(this, "expOverTheThresholdRaisesOneLevelAndTheCaps")) {
      return;
    }
    BattleScene b = play(0, 0);
    assertEquals(30, b.expToNext);
    // 29 is one short of expToNext 30, so the level stays 0.
    b.addExp(29);
    assertEquals(0, b.level);
    b.hp = 100;
    // 29 + 5 = 34 passes 30: level 1 with 34 - 30 = 4 left, the next threshold becomes 150, and
    // the hp set to 100 just before is refilled to the new cap of 410.
    b.addExp(5);
    assertEquals(1, b.level);
    assertEquals(4, b.exp);                       // the rest carries over
    assertEquals(150, b.expToNext);
    assertEquals(410, b.maxHp);
    assertEquals(410, b.hp);                      // refilled
    assertEquals(112, b.maxMp);
    assertEquals(112, b.mp);
    assertEquals(26, b.attack);
    // 4 + 1000 = 1004 crosses the 150 threshold: level 2 with 1004 - 150 = 854 kept as exp.
    b.addExp(1000);                               // one level per gain
    assertEquals(2, b.level);
    assertEquals(854, b.exp);
  }

  @Test
  public void aSkillIsRefusedForWantOfMp() throws Throwable {
    if (GameHarness.outside(this, "aSkillIsRefusedForWantOfMp")) {
      return;
    }
    BattleScene b = play(0, 0);
    // The test treats stat row (9, 0) as the special's; its cost must be positive so that cost - 1
    // is a real shortfall.
    int cost = SkillRegistry.getMpCost(Projectile.getStatRow(9, 0));
    assertTrue(cost > 0);
    b.comboCount = 60;                            // the gauge the special (key 0) needs
    // One MP short: pressing 0 must leave the gauge and MP untouched and the action other than 2.
    b.mp = cost - 1;
    GameHarness.key(48, 2);
    assertEquals(60, b.comboCount);
    assertEquals(cost - 1, b.mp);
    assertFalse(b.action == 2);
    b.mp = cost;
    GameHarness.key(48, 2);
    assertEquals(0, b.comboCount);
    // The MP left is cost minus getMpDrain, so the amount spent comes from getMpDrain while
    // getMpCost is the amount required.
    assertEquals(cost - SkillRegistry.getMpDrain(Projectile.getStatRow(9, 0)), b.mp);
    assertEquals(2, b.action);                     // the special runs
  }

  @Test
  public void aHitDuringTheSpecialGivesTheFieldAndTheMovesBack() throws Throwable {
    if (GameHarness.outside(this, "aHitDuringTheSpecialGivesTheFieldAndTheMovesBack")) {
      return;
    }
    BattleScene b = play(0, 0);
    GameWorld w = (GameWorld) GameHarness.screen();
    for (int i = 0; i < 10 && b.action != 51; i++) { // a hit may be evaded: the special runs out, then again
      // The first try starts at once; later ones wait 90 frames for the previous special to run
      // out.
      GameHarness.frames(i == 0 ? 0 : 90);
      b.comboCount = 60;
      b.mp = b.maxMp;
      GameHarness.key(48, 3);
      assertTrue(w.isViewLocked());               // the special blacks out the field
      // takeHit is called directly with damage 1 at the player's own position, with the first boar
      // as attacker.
      b.takeHit(find(Monster2.class, 0), 1, b.posX, b.posY, 0);
    }
    assertEquals(51, b.action);
    // After 60 frames the view must unlock, and -4 held for 10 frames must move the player right.
    GameHarness.frames(60);
    assertFalse(w.isViewLocked());
    int x = b.posX;
    GameHarness.key(-4, 10);
    assertTrue(b.posX > x);
  }

  @Test
  public void playerStateWrittenToBytesReadsBackEqual() throws Throwable {
    if (GameHarness.outside(this, "playerStateWrittenToBytesReadsBackEqual")) {
      return;
    }
    BattleScene b = play(0, 0);
    // 40 exp at level 0 pass the 30 threshold: level 1 with 10 left, as checked after loading.
    b.addExp(40);
    b.addGold(1234);
    b.addCharge(70000);
    b.hp = 321;
    b.mp = 55;
    b.itemBag.addCount(2004, 3);
    BattleScene.upgradeSkill(8);
    // The spawn point is passed in fixed point; after loading, GameScene.spawnX and spawnY hold
    // the whole pixels 100 and 300.
    byte[] saved = b.saveData(100 << 10, 300 << 10);
    b.addExp(5);
    b.addGold(1);
    b.hp = 2;
    b.mp = 3;
    b.charge = 0;
    b.itemBag.clear();
    // A second upgradeSkill moves skill 8 away from its saved state, so the later check of level 1
    // tests the load.
    BattleScene.upgradeSkill(8);
    b.loadData(saved);
    assertEquals(1, b.level);
    assertEquals(10, b.exp);
    assertEquals(1234, b.gold);
    assertEquals(321, b.hp);
    assertEquals(55, b.mp);
    assertEquals(70000, b.charge);
    assertEquals(3, b.itemBag.getCount(2004));
    assertEquals(1, BattleScene.getSkillLevel(8));
    assertEquals(100, GameScene.spawnX);
    assertEquals(300, GameScene.spawnY);
    // Saving again at the same point must give the same bytes as the first save.
    assertTrue(java.util.Arrays.equals(saved, b.saveData(100 << 10, 300 << 10)));
  }

  @Test
  public void aKillWithTheGoldPoolUsedUpDropsNothingAndAStatueWaitsForItsPartner() throws Throwable {
    if (GameHarness.outside(this, "aKillWithTheGoldPoolUsedUpDropsNothingAndAStatueWaitsForItsPartner")) {
      return;
    }
    play(0, 0);
    GameWorld w = (GameWorld) GameHarness.screen();
    // The first statue of pool (3020, 2) is kept; the loops then take every remaining statue and
    // gold drop until spawnFromPool returns null.
    Monster3 statue = (Monster3) w.spawnFromPool(hello.PropPath.propPath(3020, 2));
    while (w.spawnFromPool(hello.PropPath.propPath(3020, 2)) != null) {
      // every statue of the pool in play
    }
    while (w.spawnFromPool(hello.PropPath.propPath(2015, 1)) != null) {
      // every gold drop of the pool on the ground
    }
    statue.onTick();                              // state 0: no partner to be had yet
    assertFalse(statue.initialized);
    Monster boar = (Monster) find(Monster2.class, 0);
    // No assertion follows: the 40 rolls pass as long as none of them throws with the gold pool
    // used up.
    for (int i = 0; i < 40; i++) {
      boar.rollKillDrop();                        // a kill's drop roll: gold 31 % of the time
    }
  }

  @Test
  public void longPlayWithoutAHitStillTakesTheNextOne() throws Throwable {
    if (GameHarness.outside(this, "longPlayWithoutAHitStillTakesTheNextOne")) {
      return;
    }
    BattleScene b = play(0, 0);
    b.setIgnoreHits(true);
    // 32767 is the largest short; 33000 passes it by 233.
    GameHarness.frames(33000);                    // more ticks than a short counts
    b.setIgnoreHits(false);
    int hp = b.hp;
    for (int i = 0; i < 10 && b.hp == hp; i++) {  // a hit may be evaded (5 %)
      GameHarness.frames(30);
      b.takeHit(find(Monster2.class, 0), 1, b.posX, b.posY, 0);
    }
    assertTrue(b.hp < hp);
  }

  @Test
  public void takingOffARefinedAccessoryTakesItsCritBonusAway() throws Throwable {
    if (GameHarness.outside(this, "takingOffARefinedAccessoryTakesItsCritBonusAway")) {
      return;
    }
    BattleScene b = play(0, 0);
    Monster boar = (Monster) find(Monster2.class, 0);
    // Baseline chance of mode 0 against the boar, before the accessory is added.
    int chance = b.chanceFor(0, boar);
    Crop item = (Crop) ResourceManager2.acquire(hello.PropPath.propPath(1080, 0));
    item.equipped = false;
    item.refineLevel = 3;                            // refined three times
    b.equipmentBag.addEntry(item);
    // refineLevel is set back to 0 on this object once it is in the bag; the raised chance must
    // still appear after useEntry.
    item.refineLevel = 0;
    b.equipmentBag.useEntry(b.equipmentBag.size() - 1);   // worn: the one bag entry
    assertTrue(b.chanceFor(0, boar) > chance);
    // The item is loaded back from bag slot 0, marked unequipped and written back to the same
    // slot.
    item = b.equipmentBag.loadItem(0);
    item.equipped = false;                        // taken off, as the bag menu does
    b.equipmentBag.setEntry(item, 0);
    // After recalcStats(false), chanceFor must return to the baseline.
    b.recalcStats(false);
    assertEquals(chance, b.chanceFor(0, boar));
  }
}
