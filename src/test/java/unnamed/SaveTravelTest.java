/*
 * Drives the game through GameHarness key presses to check stage travel and saving. It covers a
 * portal that refuses to warp while a task is on offer, a save at the stone reloaded from the
 * title, a map stone's autosave to slot 0 reloaded into the world map, and city travel that costs
 * 200 gold. toField waits out a stage load and its opening dialogs, stand places the player on an
 * actor, field reads private fields by reflection, and offerNoTask marks the first task done. Game
 * state is static and shared, so each test begins a new game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import hello.PropPath;

import org.junit.Test;

public class SaveTravelTest {
  /** Runs the stage load and confirms it, then reads the welcome script through. */
  private static GameScreen toField() {
    // Presses -5 while the title scene is in state 3 or the top screen is not yet a GameScreen;
    // the cap of 300 ends the loop if the load never finishes.
    for (int i = 0; i < 300 && (GameMenu2.gameScene.screenState == 3
        || !(GameHarness.screen() instanceof GameScreen)); i++) {
      GameHarness.key(-5, 0);
    }
    GameScreen field = (GameScreen) GameHarness.screen();
    // Ends after 10 frames in a row with no waiting field and no open dialog; any busy frame
    // resets calm to 0, so a dialog that opens later is answered too.
    for (int i = 0, calm = 0; i < 300 && calm < 10; i++) {
      if (field.waiting || GameScene.uiRenderer.dialogOpen) {
        calm = 0;
        GameHarness.key(-5, 1);
      } else {
        calm++;
        GameHarness.frames(1);
      }
    }
    return field;
  }

  private static GameScreen newGame() {
    GameHarness.toTitle().startNewGame();
    return toField();
  }

  /** Puts the player on the first actor of the class at map x, for a few frames. */
  private static Mover stand(GameScreen field, Class<?> type, int x) {
    for (int i = 0; i < field.actorCount; i++) {
      Mover actor = field.actors[i];
      // Positions hold map units shifted left by 10, so posX >> 10 is the map x: 560 << 10 =
      // 573440 reads back as 560.
      if (actor != null && type.isInstance(actor) && actor.posX >> 10 == x) {
        GameScene.player.posX = actor.posX;
        GameScene.player.posY = actor.posY;
        // The camera is offset from the actor by 120 and 200 map units, both scaled by << 10.
        field.getCamera().setPosition(actor.posX - (120 << 10), actor.posY - (200 << 10));  // as after a walk there
        GameHarness.frames(2);
        return actor;
      }
    }
    // If no actor matches, the test fails with the class and x in the message.
    throw new AssertionError(type + " at " + x);
  }

  /**
   * o is null for a static field, as with lastBanner.
   */
  private static Object field(Class<?> c, Object o, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static void offerNoTask() {
    TaskManager.getInstance().completedBits[0] |= 1;  // task 9000 done: the village head offers none
    // Two frames let the field update taskOnOffer from the new task state.
    GameHarness.frames(2);
  }

  @Test
  public void upKeyAtAPortalWarpsToItsTargetUnlessTheStageIsBusy() throws Throwable {
    if (GameHarness.outside(this, "upKeyAtAPortalWarpsToItsTargetUnlessTheStageIsBusy")) {
      return;
    }
    GameScreen field = newGame();
    assertTrue(field.taskOnOffer);                    // the village head has a task to offer
    for (int i = 0; i < field.actorCount; i++) {   // and stands in view of the portal
      if (field.actors[i] instanceof Guardian && field.actors[i].posX >> 10 == 150) {
        field.actors[i].posX = 520 << 10;
      }
    }
    stand(field, PortalTrigger.class, 560);
    // While a task is on offer, the up press shows banner text 40 and leaves both the stage and
    // the screen unchanged.
    GameHarness.key(-1, 2);
    assertEquals(GameScene.textTable[40], field(GameMenu2.class, null, "lastBanner"));
    assertEquals(0, GameScene.stageNumber);
    assertTrue(GameHarness.screen() == field);

    offerNoTask();
    assertFalse(field.taskOnOffer);
    stand(field, PortalTrigger.class, 560);
    // With no task on offer, the same press starts stage 4 and marks scene 0 unlocked; the player
    // arrives at map x 80.
    GameHarness.key(-1, 2);
    assertEquals(4, GameScene.stageNumber);
    assertTrue(GameWorld.isSceneUnlocked(0));
    GameScreen target = toField();
    assertEquals(4, target.sceneId);
    assertEquals(80, GameScene.player.posX >> 10);
  }

  @Test
  public void saveAtTheStoneThenLoadFromTheTitleRestoresThePlayer() throws Throwable {
    if (GameHarness.outside(this, "saveAtTheStoneThenLoadFromTheTitleRestoresThePlayer")) {
      return;
    }
    GameScreen field = newGame();
    offerNoTask();
    BattleScene player = GameScene.player;
    player.level = 2;
    player.exp = 17;
    player.gold = 345;
    player.itemBag.addCount(2004, 3);
    player.equipmentBag.addEntry((EntityDef) ResourceManager2.getInstance().acquire(PropPath.propPath(1001, 0)));
    BattleScene.setFlag(7);
    BattleScene.upgradeSkill(7);
    ScriptManager.setStage(5);                    // no script of stage 0 runs at 5
    GameWorld.unlockScene(4);
    // recordRemoved files the pickup under the current sceneId, so the id is switched to 40 and
    // then back.
    field.sceneId = 40;                           // scene 40, the last one, keeps its pickups too
    field.recordRemoved(4321);
    field.sceneId = 0;
    // hp, attack and skill level are captured after recalculation, so the reloaded values can be
    // compared against them.
    player.recalcStats(true);
    int hp = player.hp;
    int attack = player.attack;
    int skill = BattleScene.getSkillLevel(7);

    stand(field, RetryScreen.class, 100);
    GameHarness.key(-1, 2);                       // up at the save stone: save menu, slot 1
    GameScene title = GameMenu2.gameScene;
    // The save menu runs on the title GameScene, in state 24.
    assertEquals(24, title.screenState);
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 12);                      // confirm twice: saved
    // Banner text 11 is the save confirmation, which the map stone's autosave below shows too.
    assertEquals(GameScene.textTable[11], field(GameScene.class, title, "message"));
    GameHarness.key(-7, 1);                       // back to the field
    assertTrue(GameHarness.screen() == field);

    // Wipe what the save should hold, so each later assertion can pass only through the load.
    player.level = 0;
    player.gold = 0;
    player.itemBag.clear();
    player.equipmentBag.clear();
    TaskManager.getInstance().clearTasks();
    ScriptManager.setStage(0);
    GameWorld.unlockedScenes[0] = 0;
    GameHarness.key(-6, 1);                       // system menu: return to title, confirmed
    for (int i = 0; i < 4; i++) {
      GameHarness.key(-2, 1);
    }
    GameHarness.key(-5, 1);
    GameHarness.key(-6, 2);
    assertTrue(GameHarness.screen() == title);
    // State 2 is the title menu; state 25 below is the slot list.
    assertEquals(2, title.screenState);

    title.menuCursor = 0;
    GameHarness.key(-2, 1);                       // continue
    GameHarness.key(-5, 1);
    assertEquals(25, title.screenState);
    // Step the slot cursor, read from a private field, until it reaches slot 1, where the save
    // went.
    while (((Integer) field(GameScene.class, title, "selectedSlot")).intValue() != 1) {
      GameHarness.key(-2, 1);
    }
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 1);
    // Loading starts stage 0, the saved stage, and toField completes it.
    assertEquals(0, GameScene.stageNumber);
    toField();
    assertEquals(2, player.level);
    assertEquals(17, player.exp);
    assertEquals(345, player.gold);
    assertEquals(hp, player.hp);
    assertEquals(attack, player.attack);
    assertEquals(3, player.itemBag.getCount(2004));
    assertEquals(1001, player.equipmentBag.loadItem(0).typeId);
    assertEquals(skill, BattleScene.getSkillLevel(7));
    assertFalse(BattleScene.setFlag(7));          // already set
    assertEquals(5, ScriptManager.getStage());
    assertTrue(GameWorld.isSceneUnlocked(4));
    assertEquals(1, TaskManager.getInstance().completedBits[0] & 1);
    assertEquals(100, player.posX >> 10);
    GameScreen loaded = (GameScreen) GameHarness.screen();
    // isRemoved also looks under the current sceneId.
    loaded.sceneId = 40;
    assertTrue(loaded.isRemoved(4321));
    loaded.sceneId = 0;
  }

  @Test
  public void mapStoneAutosavesToSlotZeroWhichLoadsIntoTheWorldMap() throws Throwable {
    if (GameHarness.outside(this, "mapStoneAutosavesToSlotZeroWhichLoadsIntoTheWorldMap")) {
      return;
    }
    GameScreen field = newGame();
    offerNoTask();
    GameScene.player.gold = 77;
    stand(field, PortalTrigger.class, 625);
    // Arriving on this portal needs no key press: it autosaves and opens a DialogScreen.
    assertTrue(GameHarness.screen() instanceof DialogScreen);
    assertEquals(GameScene.textTable[11], field(GameMenu2.class, null, "lastBanner"));
    GameHarness.key(-6, 1);                       // the map's back: confirm, then the title
    GameHarness.key(-6, 2);
    GameScene title = (GameScene) GameHarness.screen();
    assertEquals(2, title.screenState);

    GameScene.player.gold = 0;
    title.menuCursor = 1;
    GameHarness.key(-5, 1);
    while (((Integer) field(GameScene.class, title, "selectedSlot")).intValue() != 0) {
      GameHarness.key(-2, 1);
    }
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 1);
    assertEquals(77, GameScene.player.gold);
    assertTrue(GameHarness.screen() instanceof DialogScreen);
    // Let 25 frames pass before the map takes the confirm press.
    GameHarness.frames(25);
    GameHarness.key(-5, 1);                       // travel to the region under the cursor
    assertEquals(0, GameScene.stageNumber);
    assertEquals(80, GameScene.spawnX);
    toField();
    assertEquals(0, GameMenu2.gameScene.gameScreen.sceneId);
  }

  @Test
  public void cityTravelIsRefusedWithoutGoldAndCosts200() throws Throwable {
    if (GameHarness.outside(this, "cityTravelIsRefusedWithoutGoldAndCosts200")) {
      return;
    }
    newGame();
    offerNoTask();
    BattleScene player = GameScene.player;
    // One gold short of the 200 fee.
    player.gold = 199;
    GameScene.uiRenderer.showTravelScreen();     // the coachman's service (NPC id 1)
    GameHarness.frames(1);
    TravelScreen travel = (TravelScreen) GameHarness.screen();
    GameHarness.key(-2, 1);                       // a city not yet open: back to the list
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 1);
    // Step 0: choosing the closed city sent the screen back to its list.
    assertEquals(0, ((Integer) field(TravelScreen.class, travel, "step")).intValue());
    GameHarness.key(-1, 1);                       // the first city, open since stage 0 is visited
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 1);
    // Step 2 with gold and stage unchanged: the trip is refused for lack of gold.
    assertEquals(2, ((Integer) field(TravelScreen.class, travel, "step")).intValue());
    assertEquals(199, player.gold);
    assertEquals(0, GameScene.stageNumber);
    GameHarness.key(-5, 1);

    player.gold = 250;
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 1);
    // 250 - 200 leaves 50, and the trip starts stage 4.
    assertEquals(50, player.gold);
    assertEquals(4, GameScene.stageNumber);
    GameScreen city = toField();
    assertEquals(4, city.sceneId);
    assertEquals(57, player.posX >> 10);
  }
}
