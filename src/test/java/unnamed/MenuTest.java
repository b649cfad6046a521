package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import hello.PropPath;

public class MenuTest {
  /** Starts a new game from the title and closes the opening talk: the player in the field. */
  private static BattleScene toField() {
    GameScene title = GameHarness.toTitle();
    title.menuCursor = 0;
    GameHarness.key(-5, 2);
    if (title.screenState == 26) {
      GameHarness.key(-7, 2);                     // saves exist: start anew all the same
    }
    assertEquals(3, title.screenState);           // the stage intro
    for (int i = 0; i < 200 && !(GameHarness.screen() instanceof GameScreen); i++) {
      GameHarness.key(-5, 1);                     // loading, then fire once it asks
    }
    for (int i = 0, calm = 0; i < 300 && calm < 15; i++) {
      if (GameScene.uiRenderer.isIdle()) {
        calm++;
        GameHarness.frames(1);
      } else {
        calm = 0;
        GameHarness.key(-5, 1);                   // through the opening talk
      }
    }
    assertTrue(GameHarness.screen() instanceof GameScreen);
    return GameMenu2.getPlayer();
  }

  /** Puts a piece of equipment into the bag as a pickup does. */
  private static void pickUp(BattleScene player, int id) {
    Crop item = (Crop) ResourceManager2.acquire(PropPath.propPath(id, 0));
    item.equipped = false;
    item.refineLevel = 0;
    assertTrue(player.equipmentBag.addEntry(item));
  }

  private static Object menuField(String name) throws Exception {
    Field f = GameMenu.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(GameHarness.screen());
  }

  private static int menuInt(String name) throws Exception {
    return ((Integer) menuField(name)).intValue();
  }

  /** Fire on the focused entry, down to the option, fire. */
  private static void option(int n) {
    GameHarness.key(-5, 1);
    for (int i = 0; i < n; i++) {
      GameHarness.key(-2, 1);
    }
    GameHarness.key(-5, 1);
  }

  private static int textPage() throws Exception {
    Field page = GameScene.class.getDeclaredField("textPage");
    page.setAccessible(true);
    return page.getInt(null);
  }

  private static void ageKeySequence() throws Exception {
    Field last = KeySequence.class.getDeclaredField("lastTime");
    last.setAccessible(true);
    last.setLong(null, last.getLong(null) - 5001);  // as if the player paused over 5 s
  }

  @Test
  public void helpPagesAndTheCheatOnItAddsStageSelect() throws Throwable {
    if (GameHarness.outside(this, "helpPagesAndTheCheatOnItAddsStageSelect")) {
      return;
    }
    GameScene.menuCount = 7;
    MenuScreen.itemCount = 6;
    MenuScreen.cheatsEnabled = false;
    GameScene title = GameHarness.toTitle();
    title.menuCursor = 3;
    GameHarness.key(-4, 1);                       // sound -> help
    GameHarness.key(-5, 2);
    assertEquals(9, title.screenState);
    assertEquals(1, textPage());
    GameHarness.key(-3, 1);                       // left from page 1 wraps to the last page
    int pages = textPage();
    assertTrue(pages > 1);
    GameHarness.key(-4, 1);                       // right from the last wraps to 1
    assertEquals(1, textPage());
    GameHarness.key(-4, 1);
    assertEquals(2, textPage());

    int[] cheat = {49, 57, 49, 57, -1, -2};       // 1 9 1 9 up down
    ageKeySequence();
    for (int i = 0; i < 4; i++) {
      GameHarness.key(cheat[i], 1);
    }
    ageKeySequence();                             // a pause over 5 s starts the sequence again
    GameHarness.key(-1, 1);
    GameHarness.key(-2, 1);
    assertEquals(7, GameScene.menuCount);
    ageKeySequence();
    for (int i = 0; i < cheat.length; i++) {
      GameHarness.key(cheat[i], 1);
    }
    assertEquals(8, GameScene.menuCount);
    assertEquals(7, MenuScreen.itemCount);        // the system menu's mission entry too
    assertTrue(MenuScreen.cheatsEnabled);

    GameHarness.key(-7, 2);                       // right soft key: back to the title
    assertEquals(2, title.screenState);
    assertEquals(4, title.menuCursor);
    title.menuCursor = 0;
    GameHarness.key(-1, 1);                       // up from the first entry now wraps to stage select
    assertEquals(7, title.menuCursor);
    GameHarness.key(-5, 2);
    assertEquals(11, title.screenState);
    int stage = GameScene.stageNumber;
    GameHarness.key(-4, 2);
    assertEquals((stage + 1) % 50, GameScene.stageNumber);
    GameScene.menuCount = 7;
    MenuScreen.itemCount = 6;
    MenuScreen.cheatsEnabled = false;
  }

  @Test
  public void soundSettingIsAppliedByConfirmAndDiscardedByBack() throws Throwable {
    if (GameHarness.outside(this, "soundSettingIsAppliedByConfirmAndDiscardedByBack")) {
      return;
    }
    GameScene title = GameHarness.toTitle();
    GameScene.soundOn = false;
    title.menuCursor = 2;
    GameHarness.key(-4, 1);
    GameHarness.key(-5, 2);
    assertEquals(7, title.screenState);
    GameHarness.key(-4, 1);                       // right toggles on
    assertTrue(GameScene.soundOn);
    GameHarness.key(-7, 2);                       // back discards: the flag follows the music
    assertEquals(2, title.screenState);
    assertFalse(GameScene.soundOn);
    GameHarness.key(-5, 2);
    GameHarness.key(-3, 1);                       // left toggles too
    GameHarness.key(-6, 2);                       // left soft key applies
    assertEquals(2, title.screenState);
    assertTrue(GameScene.soundOn);
    GameHarness.key(-5, 2);
    GameHarness.key(-4, 1);
    GameHarness.key(-5, 2);                       // fire applies as well
    assertEquals(2, title.screenState);
    assertFalse(GameScene.soundOn);
    assertFalse(GameBootstrap.music.isPlaying());
  }

  @Test
  public void softKeysOpenTheMenusAndAnInterruptionPauses() throws Throwable {
    if (GameHarness.outside(this, "softKeysOpenTheMenusAndAnInterruptionPauses")) {
      return;
    }
    toField();
    GameHarness.key(-7, 1);                       // right soft key: the in-game menu
    assertTrue(GameHarness.screen() instanceof GameMenu);
    assertEquals(0, menuInt("tab"));
    GameHarness.key(-3, 1);                       // left wraps to the task tab
    assertEquals(4, menuInt("tab"));
    GameHarness.key(-4, 1);
    assertEquals(0, menuInt("tab"));
    GameHarness.key(-7, 2);
    assertTrue(GameHarness.screen() instanceof GameScreen);
    assertEquals(0, GameScene.uiRenderer.screenType);

    GameHarness.key(-6, 1);                       // left soft key: the system menu
    MenuScreen menu = (MenuScreen) GameHarness.screen();
    GameHarness.key(-2, 1);
    GameHarness.key(-2, 1);
    GameHarness.key(-5, 2);                       // help
    GameHarness.key(-7, 2);                       // back to the list
    assertEquals(0, menu.mode);
    GameHarness.key(-1, 1);
    GameHarness.key(-1, 1);
    GameHarness.key(-5, 3);                       // resume
    assertTrue(GameHarness.screen() instanceof GameScreen);

    GameCanvas.getInstance().hideNotify();        // an interruption
    GameHarness.frames(2);
    assertTrue(GameHarness.screen() instanceof PauseScreen);
    GameHarness.key(-5, 2);
    assertTrue(GameHarness.screen() instanceof PauseScreen);
    GameHarness.key(-7, 2);                       // its key resumes
    assertTrue(GameHarness.screen() instanceof GameScreen);

    GameHarness.key(-6, 1);
    for (int i = 0; i < 4; i++) {
      GameHarness.key(-2, 1);
    }
    GameHarness.key(-5, 1);                       // return to title asks first
    assertTrue(GameHarness.screen() instanceof MenuScreen);
    GameHarness.key(-6, 3);
    assertTrue(GameHarness.screen() instanceof GameScene);
    assertEquals(2, GameMenu2.gameScene.screenState);
  }

  @Test
  public void equipmentOptionsEquipEnhanceUnequipSellAndDecompose() throws Throwable {
    if (GameHarness.outside(this, "equipmentOptionsEquipEnhanceUnequipSellAndDecompose")) {
      return;
    }
    BattleScene player = toField();
    player.equipmentBag.clear();
    player.charge = 0;
    player.gold = 0;
    pickUp(player, 1016);                         // iron sword 2: level 10 and up
    pickUp(player, 1004);                         // copper sword: quality 2, attack 10
    assertEquals(0, player.level);
    assertEquals(16, player.attack);
    GameHarness.key(-7, 1);
    GameHarness.key(-4, 1);                       // equipment tab; 1016 first
    option(0);                                    // equip: level too low
    GameHarness.key(-5, 1);
    assertEquals(16, player.attack);
    assertFalse(player.equipmentBag.loadItem(0).equipped);
    option(4);                                    // sell
    GameHarness.key(-5, 1);
    assertEquals(40, player.gold);
    assertEquals(1, player.equipmentBag.size());
    GameHarness.key(-5, 1);
    option(0);                                    // equip the copper sword
    GameHarness.key(-5, 1);
    assertTrue(player.equipmentBag.loadItem(0).equipped);
    assertEquals(26, player.attack);

    option(2);                                    // enhance: no stone, no energy
    GameHarness.key(-5, 1);
    GameHarness.key(-5, 1);
    assertEquals(0, player.equipmentBag.loadItem(0).refineLevel);
    player.itemBag.addCount(2004, 2);
    player.charge = 5;
    option(2);                                    // level 0 -> 1 costs 1 stone and 1 energy
    GameHarness.key(-5, 1);
    assertEquals(1, player.equipmentBag.loadItem(0).refineLevel);
    assertEquals(1, player.itemBag.getCount(2004));
    assertEquals(4, player.charge);
    assertTrue(player.attack > 26);
    GameHarness.key(-5, 1);

    option(1);                                    // unequip
    GameHarness.key(-5, 1);
    assertFalse(player.equipmentBag.loadItem(0).equipped);
    assertEquals(16, player.attack);
    option(3);                                    // decompose: level 1 gives 1 stone back
    GameHarness.key(-5, 1);
    assertEquals(0, player.equipmentBag.size());
    assertEquals(2, player.itemBag.getCount(2004));
    GameHarness.key(-5, 1);
    pickUp(player, 1000);
    option(0);                                    // wear the iron sword
    GameHarness.key(-5, 1);
    assertTrue(player.attack > 16);
    option(4);                                    // sold while worn: its bonus goes with it
    GameHarness.key(-5, 1);
    assertEquals(0, player.equipmentBag.size());
    assertEquals(16, player.attack);
    GameHarness.key(-5, 1);
    GameHarness.key(-7, 2);
    assertTrue(GameHarness.screen() instanceof GameScreen);
  }

  @Test
  public void goodsCombineSellBindAPotionForItsQuickKeyAndASkillUpgrade() throws Throwable {
    if (GameHarness.outside(this, "goodsCombineSellBindAPotionForItsQuickKeyAndASkillUpgrade")) {
      return;
    }
    BattleScene player = toField();
    player.gold = 0;
    player.itemBag.addCount(2002, 2);           // MP potions
    player.itemBag.addCount(2007, 4);           // shards: 2007 leads the bag
    GameHarness.key(-7, 1);
    GameHarness.key(-4, 1);
    GameHarness.key(-4, 1);                       // goods tab
    option(1);                                    // combine
    for (int i = 0; i < 5; i++) {
      GameHarness.key(-4, 1);                     // amount 0 -> 4 (the stack)
    }
    GameHarness.key(-3, 1);                       // 3
    GameHarness.key(-5, 1);
    assertEquals(1, player.itemBag.getCount(2007));
    assertEquals(1, player.itemBag.getCount(2004));
    GameHarness.key(-5, 1);
    option(2);                                    // sell the last shard
    GameHarness.key(-4, 1);
    GameHarness.key(-5, 1);
    assertEquals(10, player.gold);
    assertEquals(0, player.itemBag.getCount(2007));
    GameHarness.key(-5, 1);
    GameHarness.key(-2, 1);                       // 2004 leads now, then 2002
    option(0);                                    // use: binds it to the MP quick key
    GameHarness.key(-5, 1);
    assertEquals(1, GameMenu.secondPotionType);
    assertEquals(2, GameMenu.secondPotionCount);
    GameHarness.key(-7, 2);

    player.mp = 10;
    GameHarness.key(35, 2);                       // '#' drinks it: 20 % of max MP
    assertEquals(10 + player.maxMp / 5, player.mp);
    assertEquals(1, GameMenu.secondPotionCount);
    assertEquals(1, player.itemBag.getCount(2002));
    player.hp = 10;
    int small = player.itemBag.getCount(2000);
    GameHarness.key(42, 2);                       // '*' the HP one bound at the start
    assertEquals(10 + player.maxHp / 4, player.hp);
    assertEquals(small - 1, player.itemBag.getCount(2000));

    player.charge = 10;
    GameHarness.key(-7, 1);
    GameHarness.key(-3, 1);
    GameHarness.key(-3, 1);                       // skills tab
    int skill = ((int[]) menuField("shownSkillIds"))[0];
    int level = BattleScene.getSkillLevel(skill);
    int cost = menuInt("cost");
    GameHarness.key(-5, 1);                       // the energy bar
    GameHarness.key(-4, 1);                       // one step of 7 fills a cost up to 7
    assertEquals(2, menuInt("state"));
    GameHarness.key(-5, 1);
    assertEquals(level + 1, BattleScene.getSkillLevel(skill));
    assertEquals(10 - cost, player.charge);
  }
}
