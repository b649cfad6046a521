/*
 * These tests check that the game's data loads and draws as the files intend. Each test first
 * calls GameHarness.outside, so its body runs only inside the MIDlet class loader against the
 * booted game. One test starts every stage under res/scene in turn and checks its map and actors.
 * The other two write byte streams by hand and feed them to TileLayer and SpriteGrid, both built
 * on the map from map().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameDataTest {
  @Test
  public void everyShippedStageLoadsWithAllItsActors() throws Throwable {
    // outside returns true once it has run this same method inside the MIDlet loader, so returning
    // here keeps the body from also running in the plain test loader.
    if (GameHarness.outside(this, "everyShippedStageLoadsWithAllItsActors")) {
      return;
    }
    // The right soft key is pressed up to 600 times, until gameScene exists and has left state 0,
    // the boot and splash steps.
    for (int i = 0; i < 600 && (GameMenu2.gameScene == null || GameMenu2.gameScene.screenState == 0); i++) {
      GameHarness.key(-7, 1);                      // splash: sound off; then the boot steps
    }
    String[] files = new File("target/classes/res/scene").list();
    assertTrue(files.length > 0);
    for (int f = 0; f < files.length; f++) {
      // The stage number is the file name up to its first dot, so a file named 12 plus an
      // extension starts stage 12.
      int stage = Integer.parseInt(files[f].substring(0, files[f].indexOf('.')));
      // The previous stage leaves its screens stacked on top, so they are popped until the
      // GameScene is current again before startNewGame.
      while (!(GameHarness.screen() instanceof GameScene)) {
        GameCanvas.getInstance().popScreen();
        GameHarness.frames(1);
      }
      GameMenu2.gameScene.startNewGame();
      GameMenu2.gameScene.startStage(stage, 37, 300, 0);
      GameHarness.frames(80);                      // the game's loading steps
      GameHarness.key(-5, 1);
      assertTrue(files[f], GameHarness.screen() instanceof GameScreen);
      GameScreen world = GameMenu2.gameScene.gameScreen;
      assertEquals(files[f], stage, world.sceneId);
      assertNotNull(files[f], world.tileMap);
      // Every slot of actors must be filled, so the loop below can read each actor's definition
      // without a null check.
      assertEquals(files[f], world.actors.length, world.actorCount);
      for (int i = 0; i < world.actorCount; i++) {
        assertNotNull(files[f] + " actor " + i, world.actors[i].definition.animations);
      }
    }
  }

  private static TileMap map() throws Exception {
    TileMap map = (TileMap) ResourceFactory2.create("/map/0.tlmbin", 21, 0);  // 40 x 22 tiles of 16
    map.load("/res/map/0.tlmbin");
    return map;
  }

  /**
   * Turns the bytes written so far into the input that the load methods read.
   */
  private static DataInputStream stream(ByteArrayOutputStream bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void aPlainFlagRowGivesEachColumnItsOwnByte() throws Throwable {
    if (GameHarness.outside(this, "aPlainFlagRowGivesEachColumnItsOwnByte")) {
      return;
    }
    TileMap map = map();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[map.columns * map.rows * 2 + 2]);    // tiles and the two skipped bytes
    out.writeShort(map.columns);
    out.writeShort(1);
    out.writeByte(1);                                        // row 0 stored plain: column c has c % 3
    for (int c = 0; c < map.columns; c++) {
      out.writeByte(c % 3);
    }
    TileLayer layer = new TileLayer(map);
    layer.load(stream(bytes));
    // Column c holds c % 3, so column 2 gives 2, column 4 gives 1 and column 6 gives 0.
    assertEquals(2, layer.getTileFlags(2, 0));
    assertEquals(1, layer.getTileFlags(4, 0));
    assertEquals(0, layer.getTileFlags(6, 0));
  }

  @Test
  public void overlaySpritesFromSeveralAreasDrawInFileOrder() throws Throwable {
    if (GameHarness.outside(this, "overlaySpritesFromSeveralAreasDrawInFileOrder")) {
      return;
    }
    TileMap map = map();
    int[] colors = {0xFF0000, 0x0000FF};
    map.imageObjects = new ImageObject[2];
    for (int i = 0; i < 2; i++) {
      map.imageObjects[i] = new ImageObject("/overlay" + i, 22, 0);
      map.imageObjects[i].kind = 2;                         // drawn in the overlay pass
      map.imageObjects[i].image = Image.createImage(20, 20);
      Graphics g = map.imageObjects[i].image.getGraphics();
      g.setColor(colors[i]);
      g.fillRect(0, 0, 20, 20);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The stream holds a count, then three shorts per sprite: image index, x and y.
    out.writeShort(2);                                       // sprite 0 at x 0, sprite 1 at x 10
    out.writeShort(0); out.writeShort(0); out.writeShort(0);
    out.writeShort(1); out.writeShort(10); out.writeShort(0);
    SpriteGrid grid = new SpriteGrid(map);
    grid.load(stream(bytes));
    Image screen = Image.createImage(40, 20);
    grid.update();
    // The first area (x 25 on) holds only sprite 1 and the second (x 0 to 5) only sprite 0, so
    // sprite 1's area is drawn first.
    grid.drawArea(screen.getGraphics(), 0, 0, map.viewWidth, map.viewHeight, 25, 0, 30, 20);
    grid.drawArea(screen.getGraphics(), 0, 0, map.viewWidth, map.viewHeight, 0, 0, 5, 20);
    grid.drawOverlay(screen.getGraphics(), 0, 0);
    int[] pixel = new int[1];
    // x 15 lies inside sprite 0 (0 to 19) and sprite 1 (10 to 29). Blue there means sprite 1 was
    // painted last, in file order and not in area order.
    screen.getRGB(pixel, 0, 1, 15, 5, 1, 1);                 // where the two overlap
    assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
  }
}
