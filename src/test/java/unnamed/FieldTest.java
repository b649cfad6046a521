package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {
  /** Boots past the splash (sound off) or leaves whatever is on top, and shows the title menu. */
  private static GameScene toTitle() {
    for (int i = 0; i < 1000; i++) {
      Screen s = GameHarness.screen();
      if (s instanceof GameScene && ((GameScene) s).screenState == 12) {
        GameHarness.key(48, 2);                   // 0 skips the intro titles
      } else if (s instanceof GameScene && ((GameScene) s).screenState != 0) {
        break;
      } else if (s instanceof GameScene || s instanceof GameScreen2) {
        GameHarness.key(-7, 1);                   // sound prompt: off; or loading frames
      } else {
        GameCanvas.getInstance().popScreen();     // field screens
        GameHarness.frames(1);
      }
    }
    GameScene title = (GameScene) GameHarness.screen();
    title.returnToMenu();
    GameHarness.frames(1);
    return title;
  }

  /** Title -> new game -> stage intro -> fire at the prompt -> the field, dialogs read. */
  private static GameScreen newGame() {
    GameScene title = toTitle();
    title.menuCursor = 0;
    GameHarness.key(-5, 2);
    if (title.screenState == 26) {
      GameHarness.key(-7, 2);                     // saves exist: new game anyway
    }
    for (int i = 0; i < 200 && GameScene.uiRenderer.mode != 1; i++) {
      GameHarness.frames(1);                      // loading, until the prompt blinks
    }
    GameHarness.key(-5, 3);
    GameScreen field = (GameScreen) GameHarness.screen();
    for (int i = 0; i < 50 && field.waiting; i++) {
      GameHarness.key(-5, 3);                     // the village head's welcome lines
    }
    GameHarness.frames(10);
    return field;
  }

  private static void hold(int key, int frames) {
    GameCanvas.getInstance().keyPressed(key);
    GameHarness.frames(frames);
    GameCanvas.getInstance().keyReleased(key);
  }

  @Test
  public void newGameStandsWalksJumpsAndLandsInTheField() throws Throwable {
    if (GameHarness.outside(this, "newGameStandsWalksJumpsAndLandsInTheField")) {
      return;
    }
    GameScreen field = newGame();
    BattleScene player = GameScene.gameData;
    assertEquals(0, field.sceneId);
    assertFalse(field.waiting);
    assertEquals(37, player.posX >> 10);
    assertEquals(321, player.posY >> 10);         // fell from y 300 onto the ground row at 320
    assertTrue(player.grounded);
    assertEquals(0, player.depth);
    assertEquals(0, field.camera.x >> 10);        // left map edge
    assertEquals(352 - 282 - 1, field.camera.y >> 10);  // bottom map edge

    hold(-4, 12);                                 // walk right, 8 px a tick
    assertEquals(37 + 12 * 8, player.posX >> 10, 8);
    assertEquals(0, player.facing);
    GameHarness.frames(10);
    assertEquals(0, player.velX);                 // released: stops
    int x = player.posX >> 10;
    assertEquals(x - 80, field.camera.x >> 10);   // camera keeps the player at a third of the view

    GameHarness.key(-1, 0);                       // jump
    int top = player.posY;
    for (int i = 0; i < 40 && !(player.grounded && player.depth == 0); i++) {
      GameHarness.frames(1);
      top = Math.min(top, player.posY);
    }
    assertTrue((top >> 10) < 321 - 60);
    assertEquals(321, player.posY >> 10);
    assertEquals(0, player.depth);

    hold(-3, 6);                                  // walk back left, now facing left
    assertEquals(1, player.facing);
    assertEquals(x - 6 * 8, player.posX >> 10, 8);

    player.addExp(player.expToNext / 2);          // the HUD: HP and MP bars full, exp bar half
    javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
    GameCanvas.getInstance().paint(image.getGraphics());
    int[] hud = new int[240];
    image.getRGB(hud, 0, 240, 0, 293, 240, 1);
    assertEquals(0xEF743E, hud[24 + 60] & 0xFFFFFF);
    assertEquals(0, hud[24 + 62 + 4] & 0xFFFFFF);
    image.getRGB(hud, 0, 240, 0, 308, 240, 1);
    assertEquals(0x498FFA, hud[24 + 60] & 0xFFFFFF);
    image.getRGB(hud, 0, 240, 0, 316, 240, 1);
    assertEquals(0xF2C324, hud[14 + 100] & 0xFFFFFF);
    assertEquals(0, hud[14 + 106 + 4] & 0xFFFFFF);
  }
}
