package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class NpcTest {
  /** Brings the game from wherever it is to a new game on the field of stage 0. */
  private static GameScreen newGame() {
    if (GameMenu2.gameScene == null || !GameScene.isNewGamePending() && GameMenu2.gameScene.screenState < 2) {
      GameHarness.frames(60);                     // message, logo, then the sound prompt
      GameHarness.key(-7, 10);                    // sound off
      for (int i = 0; i < 400 && GameMenu2.gameScene.screenState != 12; i++) {
        GameHarness.frames(1);
      }
    }
    Screen top;
    while (!((top = GameCanvas.getInstance().popScreen()) instanceof GameScene)) {
      GameScene.uiRenderer.screenType = 0;        // as the popped screen's own close does
    }
    GameCanvas.getInstance().pushScreen(top);
    GameHarness.frames(1);
    GameMenu2.gameScene.startNewGame();
    for (int i = 0; i < 200 && GameScene.uiRenderer.loadingDone != 1; i++) {
      GameHarness.frames(1);                      // loading, until "press a key"
    }
    GameHarness.key(-5, 2);
    return (GameScreen) GameHarness.screen();
  }

  /** Pages the dialog on screen with fire until it is read. */
  private static void page() {
    for (int i = 0; i < 20 && !GameScene.uiRenderer.messageFinished; i++) {
      GameHarness.key(-5, 0);
    }
  }

  /** Pages the welcome script, then walks right to the village head. */
  private static Guardian walkToVillageHead(GameScreen field) {
    for (int i = 0; i < 10 && field.waiting; i++) {
      page();
      GameHarness.frames(1);
    }
    for (int i = 0; i < 100 && GameScene.player.posX >> 10 < 135; i++) {
      GameCanvas.getInstance().keyPressed(-4);    // held: the key state is read every frame
      GameHarness.frames(1);
    }
    GameCanvas.getInstance().keyReleased(-4);
    GameHarness.frames(3);
    return (Guardian) field.actors[0];
  }

  private static Object fieldOf(GameMenu menu, String name) throws Exception {
    Field f = GameMenu.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(menu);
  }

  /** The progress the task tab of the in-game menu shows. */
  private static int taskProgressShown() throws Exception {
    return ((Integer) fieldOf(GameMenu2.gameMenu, "taskProgress")).intValue();
  }

  @Test
  public void talkToTheVillageHeadAndPageTheDialog() throws Throwable {
    if (GameHarness.outside(this, "talkToTheVillageHeadAndPageTheDialog")) {
      return;
    }
    GameScreen field = newGame();
    // The welcome script speaks first.
    assertEquals("村长", GameScene.uiRenderer.speakerName);
    assertEquals("欢迎来到青石村。", GameScene.uiRenderer.messageText);
    Guardian head = walkToVillageHead(field);
    GameHarness.key(-5, 3);                       // fire near the NPC: talk
    assertTrue(GameScene.uiRenderer.dialogOpen);
    assertEquals("村长", GameScene.uiRenderer.speakerNames[0]);
    assertEquals("东边的山猪又来捣乱，去打倒两只吧！", GameScene.uiRenderer.messageTexts[0]);
    GameHarness.frames(10);
    assertFalse(GameScene.uiRenderer.messageFinished);
    page();
    GameHarness.frames(10);
    assertFalse(GameScene.uiRenderer.dialogOpen);
    assertEquals(0, head.action);
    assertTrue(GameHarness.screen() instanceof DialogScreen);  // the accepted task's panel
  }

  @Test
  public void scriptRunsCommandByCommand() throws Throwable {
    if (GameHarness.outside(this, "scriptRunsCommandByCommand")) {
      return;
    }
    GameScreen field = newGame();
    // /res/script/1.s2n: cinema wait, three dialog lines, cinema end, story stage 1.
    assertTrue(field.waiting);
    assertEquals("欢迎来到青石村。", GameScene.uiRenderer.messageText);
    GameHarness.frames(20);
    assertEquals("欢迎来到青石村。", GameScene.uiRenderer.messageText);
    page();
    GameHarness.frames(1);
    assertEquals("左右键移动，上键跳跃，5键攻击。", GameScene.uiRenderer.messageText);
    assertEquals(0, ScriptManager.getStage());
    page();
    GameHarness.frames(1);
    page();
    GameHarness.frames(1);
    assertFalse(field.waiting);
    assertEquals(1, ScriptManager.getStage());
    // Once-only and outside its stage range 0..0: loaded again, it does not fire.
    ScriptManager.getInstance().loadScript(1, 1, 0, 0, 0, 0);
    GameHarness.frames(3);
    assertFalse(field.waiting);
    ScriptManager.setStage(0);
    GameHarness.frames(3);
    assertFalse(field.waiting);
    BattleScene player = GameScene.player;
    GameScene.player = null;                    // no player: the scripts still update
    try {
      ScriptManager.updateScripts();
    } finally {
      GameScene.player = player;
    }

    // A group guarded by task 9000 (index 0) being complete: wait one frame, then set stage 5.
    CommandHandler handler = new CommandHandler(field);
    GroupCommand group = new GroupCommand(0, "0,4,1");
    group.children.add(new ScriptCommand(23, "1"));
    group.children.add(new ScriptCommand(12, "9,5,0,0,0"));
    Hashtable vars = new Hashtable();
    assertFalse(group.execute(handler, vars));
    TaskEntry entry = new TaskEntry((ObjectDef) ResourceManager2.getInstance()
        .loadResource("/prop/task/9000.xtk", 51, 0));
    TaskManager.getInstance().tasks.addElement(entry);
    assertFalse(group.execute(handler, vars));    // held but not complete
    entry.progress[0] = 2;
    assertFalse(group.execute(handler, vars));    // the wait
    assertEquals(0, ScriptManager.getStage());
    assertTrue(group.execute(handler, vars));
    assertEquals(5, ScriptManager.getStage());
    TaskManager.getInstance().tasks.removeElement(entry);

    // A parallel step reset after it completed runs its children again.
    ParallelCommand parallel = new ParallelCommand(2, "");
    parallel.children.addElement(new ScriptCommand(12, "9,6,0,0,0"));
    parallel.reset();
    assertTrue(parallel.execute(handler, vars));
    ScriptManager.setStage(0);
    parallel.reset();
    assertTrue(parallel.execute(handler, vars));
    assertEquals(6, ScriptManager.getStage());
    // Moving (mode 1) an actor that is not on this map passes it over.
    assertTrue(new ScriptCommand(0, "99,10,10,0,1").execute(handler, vars));
    // Camera range mode 1 bounds the view from its left edge to that edge plus its width.
    Camera camera = field.getCamera();
    assertTrue(new ScriptCommand(3, "1,0,0").execute(handler, vars));
    assertEquals((camera.x >> 10) + camera.width, camera.maxX);
  }

  @Test
  public void taskFromOfferToReward() throws Throwable {
    if (GameHarness.outside(this, "taskFromOfferToReward")) {
      return;
    }
    GameScreen field = newGame();
    BattleScene player = GameScene.player;
    Guardian head = walkToVillageHead(field);
    TaskManager tasks = TaskManager.getInstance();
    GameHarness.key(-5, 3);
    page();
    GameHarness.frames(10);
    assertEquals(1, tasks.tasks.size());
    assertEquals(2, ScriptManager.getStage());    // raised on accepting
    GameHarness.key(-7, 3);                       // close the task panel
    GameHarness.key(-7, 3);                       // the in-game menu
    GameHarness.key(-3, 3);                       // its task tab
    assertEquals(0, taskProgressShown());
    GameHarness.key(-7, 3);
    // Kill both boars (3001) with the attack key, the village head stepping aside (fire near him talks).
    int headX = head.posX;
    head.posX = 600 << 10;
    for (int j = 0; j < field.actorCount; j++) {
      if (field.actors[j] instanceof Monster2) {
        Monster2 boar = (Monster2) field.actors[j];
        boar.health = 1;
        for (int i = 0; i < 40 && boar.health > 0; i++) {
          player.posX = boar.posX - (30 << 10);
          field.getCamera().setPosition(player.posX - (120 << 10), player.posY - (200 << 10));
          GameHarness.key(53, 3);
        }
      }
    }
    head.posX = headX;
    TaskEntry entry = (TaskEntry) tasks.tasks.elementAt(0);
    assertEquals(2, entry.progress[0]);
    assertTrue(entry.isComplete());
    GameHarness.frames(20);
    GameHarness.key(-7, 3);
    GameHarness.key(-3, 3);
    assertEquals(2, taskProgressShown());
    GameHarness.key(-7, 3);
    // Back to the village head to hand it in.
    int gold = player.gold;
    int potions = player.itemBag.getCount(2000);
    int equipment = player.equipmentBag.size();
    player.posX = head.posX + (15 << 10);
    field.getCamera().setPosition(player.posX - (120 << 10), player.posY - (200 << 10));
    GameHarness.frames(3);
    GameHarness.key(-5, 3);
    assertEquals("干得好！这些给你。", GameScene.uiRenderer.messageTexts[0]);
    page();
    GameHarness.frames(5);
    assertEquals(0, tasks.tasks.size());
    assertEquals(gold + 100, player.gold);
    assertEquals(potions + 3, player.itemBag.getCount(2000));
    assertEquals(equipment + 1, player.equipmentBag.size());
    assertTrue(ScriptManager.getStage() >= 3);
    assertFalse(tasks.canStart(head));            // done for good
    // Stage 3 fires /res/script/2.s2n: the way east, three skills taught, then the guided menu on
    // the reward (equipment 1000).
    GameHarness.frames(2);
    assertEquals("东边的传送门通往五庄观，按上键进入。", GameScene.uiRenderer.messageText);
    page();
    GameHarness.frames(2);
    page();
    GameHarness.frames(2);
    assertEquals("打开背包，把新装备穿上吧。", GameScene.uiRenderer.messageText);
    page();
    GameHarness.frames(2);
    assertEquals(4, ScriptManager.getStage());
    GameMenu menu = (GameMenu) GameHarness.screen();
    GameHarness.key(-3, 2);                       // a tab switch is refused during the guide
    assertEquals(new Integer(1), fieldOf(menu, "tab"));
    GameHarness.key(-5, 2);                       // closes the hint that names the item
    GameHarness.key(-5, 2);                       // confirm on the reward, then on option 0
    GameHarness.key(-5, 2);
    assertFalse(((Boolean) fieldOf(menu, "guiding")).booleanValue());
    for (int i = 0; i < 5 && GameHarness.screen() == menu; i++) {
      GameHarness.key(-7, 3);                     // back out of the menu
    }
    assertTrue(GameHarness.screen() == field);
    int mp = player.mp;
    GameHarness.key(55, 2);                       // 7: a skill the script taught
    assertTrue(player.mp < mp);
    GameHarness.frames(60);
    mp = player.mp;
    GameHarness.key(57, 60);                      // 9: it throws its shards (skill 12) and ends
    assertTrue(player.mp < mp);
    assertEquals(0, player.action);
  }

  @Test
  public void aGiverWithAnotherTaskOffersItAtTheNextTalk() throws Throwable {
    if (GameHarness.outside(this, "aGiverWithAnotherTaskOffersItAtTheNextTalk")) {
      return;
    }
    GameScreen field = newGame();
    Guardian head = walkToVillageHead(field);
    ObjectDef second = new ObjectDef("/prop/task/9000.xtk", 51, 0);
    second.load("/res/prop/task/9000.xtk");
    second.typeId = 9002;                         // a second task of the village head
    head.taskDefs.addElement(second);
    TaskManager tasks = TaskManager.getInstance();
    GameHarness.key(-5, 3);
    page();
    GameHarness.frames(10);
    GameHarness.key(-7, 10);                      // close the task panel
    assertTrue(GameHarness.screen() == field);    // nothing more accepted unasked
    assertEquals(1, tasks.tasks.size());
    assertEquals(0, ((TaskEntry) tasks.tasks.elementAt(0)).task.getIndex());
    GameHarness.key(-5, 3);                       // talk again: the second offer
    assertTrue(GameScene.uiRenderer.dialogOpen);
    page();
    GameHarness.frames(10);
    assertEquals(2, ((TaskEntry) tasks.tasks.elementAt(0)).task.getIndex());
    head.taskDefs.removeElement(second);
    GameHarness.key(-7, 3);
  }

  @Test
  public void missionCheatStartsATaskByNumber() throws Throwable {
    if (GameHarness.outside(this, "missionCheatStartsATaskByNumber")) {
      return;
    }
    GameScreen field = newGame();
    for (int i = 0; i < 10 && field.waiting; i++) {
      page();
      GameHarness.frames(1);
    }
    MenuScreen.itemCount = 7;                     // as the cheat code on the title does
    GameHarness.key(-6, 2);                       // system menu
    for (int i = 0; i < 6; i++) {
      GameHarness.key(-2, 1);
    }
    GameHarness.key(-5, 2);                       // "Mission 0"
    GameHarness.key(-4, 2);                       // mission 1
    GameHarness.key(-5, 2);
    TaskEntry entry = (TaskEntry) TaskManager.getInstance().tasks.elementAt(0);
    assertEquals(9001, entry.task.typeId);
    assertEquals(4, ScriptManager.getStage());    // raised on accepting it
    MenuScreen.itemCount = 6;
    for (int i = 0; i < 5 && !(GameHarness.screen() instanceof GameScreen); i++) {
      GameHarness.key(-7, 2);                     // back to the field
    }
    GameHarness.frames(10);
    assertTrue(GameHarness.screen() instanceof DialogScreen);  // the task's panel
    GameHarness.key(-7, 3);
  }
}


