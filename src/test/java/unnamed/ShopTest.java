package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hello.PropPath;

import org.junit.Test;

public class ShopTest {
  /** Boots to the title if needed, clears screens above the title, starts a new game at stage. */
  private static BattleScene newGameAt(int stage, int x) {
    for (int i = 0; i < 600 && (GameMenu2.gameScene == null || GameMenu2.gameScene.screenState == 0); i++) {
      GameHarness.key(-7, 1);                      // splash: sound off; then the boot steps
    }
    while (!(GameHarness.screen() instanceof GameScene)) {
      GameCanvas.getInstance().popScreen();
      GameHarness.frames(1);
    }
    GameMenu2.gameScene.startNewGame();
    GameMenu2.gameScene.startStage(stage, x, 300, 0);
    GameHarness.frames(80);                        // loading
    GameHarness.key(-5, 5);                        // "press any key"
    return GameScreen.getPlayer();
  }

  /** Talks to the NPC the player stands at: greeting, message box, then its service. */
  private static void talk() {
    for (int i = 0; i < 3; i++) {
      GameHarness.key(-5, 3);
    }
  }

  private static void equip(BattleScene player, int id) {
    player.equipmentBag.addEntry((Crop) ResourceManager2.acquire(PropPath.propPath(id, 0)));
  }

  @Test
  public void shopNpcSellsGoodsForGold() throws Throwable {
    if (GameHarness.outside(this, "shopNpcSellsGoodsForGold")) {
      return;
    }
    BattleScene player = newGameAt(4, 150);
    player.gold = 45;
    for (int i = 0; i < 12 && !(GameHarness.screen() instanceof ShopMenu); i++) {
      // The merchant offers his task first; accepting it opens the task log, closed by right soft.
      GameHarness.key(GameHarness.screen() instanceof DialogScreen ? -7 : -5, 3);
    }
    assertTrue(GameHarness.screen() instanceof ShopMenu);
    GameHarness.key(-5, 2);                        // first goods (2000, 20 gold): quantity 1
    GameHarness.key(-3, 1);                        // stays at 1
    GameHarness.key(-4, 1);
    GameHarness.key(-5, 2);                        // buy 2
    assertEquals(5, player.gold);
    assertEquals(7, player.itemBag.getCount(2000));
    assertEquals(7, GameMenu.firstPotionCount);    // the HUD's potion count follows
    GameHarness.key(-5, 2);
    player.gold = 99 * 20;
    GameHarness.key(-5, 2);
    for (int i = 0; i < 100; i++) {
      GameHarness.key(-4, 1);                      // stops at 99
    }
    GameHarness.key(-5, 2);                        // 99 x 20: all the gold held
    assertEquals(0, player.gold);
    assertEquals(106, player.itemBag.getCount(2000));
    GameHarness.key(-5, 2);
    GameHarness.key(-5, 2);
    GameHarness.key(-5, 2);                        // 20 > 0: refused
    assertEquals(0, player.gold);
    assertEquals(106, player.itemBag.getCount(2000));
    GameHarness.key(-7, 2);                        // close the result, then leave
    GameHarness.key(-7, 2);
    assertTrue(GameHarness.screen() instanceof GameScreen);
  }

  @Test
  public void forgeUpgradesAnEquippedItemForStonesEnergyAndGold() throws Throwable {
    if (GameHarness.outside(this, "forgeUpgradesAnEquippedItemForStonesEnergyAndGold")) {
      return;
    }
    BattleScene player = newGameAt(4, 220);
    equip(player, 1004);                           // category 2: first-grade stones (2004)
    player.equipmentBag.useEntry(0);                   // worn
    player.equipmentBag.useEntry(0);                   // worn again: stays worn
    assertTrue(player.equipmentBag.loadItem(0).equipped);
    player.itemBag.addCount(2004, 1);
    player.charge = 1;
    player.gold = 15;
    int attack = player.attack;
    talk();
    assertTrue(GameHarness.screen() instanceof ItemShopScreen);
    GameHarness.key(-5, 2);                        // price: 1 stone, 1 energy, 10 gold
    GameHarness.key(-5, 2);
    assertEquals(1, player.equipmentBag.loadItem(0).refineLevel);
    assertEquals(0, player.itemBag.getCount(2004));
    assertEquals(0, player.charge);
    assertEquals(5, player.gold);
    assertTrue(player.attack > attack);            // worn: the stats follow
    GameHarness.key(-5, 2);                        // back to the list
    GameHarness.key(-5, 2);                        // next level: 2 stones, 8 energy, 20 gold
    GameHarness.key(-5, 2);
    assertEquals(1, player.equipmentBag.loadItem(0).refineLevel);
    assertEquals(5, player.gold);
    GameHarness.key(-5, 2);
    equip(player, 1000);                           // category 1 cannot be forged
    player.itemBag.addCount(2004, 9);
    player.charge = 99;
    GameHarness.key(-2, 2);
    GameHarness.key(-5, 2);
    GameHarness.key(-5, 2);
    assertEquals(0, player.equipmentBag.loadItem(1).refineLevel);
    assertEquals(5, player.gold);
    GameHarness.key(-7, 2);                        // leave
    assertTrue(GameHarness.screen() instanceof GameScreen);
  }
}
