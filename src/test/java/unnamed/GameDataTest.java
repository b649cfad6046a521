package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class GameDataTest {
  @Test
  public void everyShippedStageLoadsWithAllItsActors() throws Throwable {
    if (GameHarness.outside(this, "everyShippedStageLoadsWithAllItsActors")) {
      return;
    }
    for (int i = 0; i < 600 && (GameMenu2.gameState == null || GameMenu2.gameState.screenState == 0); i++) {
      GameHarness.key(-7, 1);                      // splash: sound off; then the boot steps
    }
    String[] files = new File("target/classes/res/scene").list();
    assertTrue(files.length > 0);
    for (int f = 0; f < files.length; f++) {
      int stage = Integer.parseInt(files[f].substring(0, files[f].indexOf('.')));
      while (!(GameHarness.screen() instanceof GameScene)) {
        GameCanvas.getInstance().popScreen();
        GameHarness.frames(1);
      }
      GameMenu2.gameState.startNewGame();
      GameMenu2.gameState.startStage(stage, 37, 300, 0);
      GameHarness.frames(80);                      // the game's loading steps
      GameHarness.key(-5, 1);
      assertTrue(files[f], GameHarness.screen() instanceof GameScreen);
      GameScreen world = GameMenu2.gameState.currentScene;
      assertEquals(files[f], stage, world.sceneId);
      assertNotNull(files[f], world.tileMap);
      assertEquals(files[f], world.actors.length, world.actorCount);
      for (int i = 0; i < world.actorCount; i++) {
        assertNotNull(files[f] + " actor " + i, world.actors[i].definition.animations);
      }
    }
  }
}
