package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {
  /** Title -> new game -> stage intro -> fire at the prompt -> the field, dialogs read. */
  private static GameScreen newGame() {
    GameScene title = GameHarness.toTitle();
    title.menuCursor = 0;
    GameHarness.key(-5, 2);
    if (title.screenState == 26) {
      GameHarness.key(-7, 2);                     // saves exist: new game anyway
    }
    for (int i = 0; i < 200 && GameScene.uiRenderer.loadingDone != 1; i++) {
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
    BattleScene player = GameScene.player;
    assertEquals(0, field.sceneId);
    assertFalse(field.waiting);
    assertEquals(37, player.posX >> 10);
    assertEquals(321, player.posY >> 10);         // fell from y 300 onto the ground row at 320
    assertTrue(player.grounded);
    assertEquals(0, player.action);
    assertEquals(0, field.camera.x >> 10);        // left map edge
    assertEquals(352 - 282 - 1, field.camera.y >> 10);  // bottom map edge

    hold(-4, 12);                                 // walk right, 8 px a tick
    assertEquals(37 + 12 * 8, player.posX >> 10, 8);
    assertEquals(0, player.facing);
    GameHarness.frames(10);
    assertEquals(0, player.velX);                 // released: stops
    int x = player.posX >> 10;
    assertEquals(x - 80, field.camera.x >> 10);   // camera keeps the player at a third of the view

    GameHarness.key(51, 0);                       // 3: jump to the right
    int top = player.posY;
    for (int i = 0; i < 40 && !(player.grounded && player.action == 0); i++) {
      GameHarness.frames(1);
      top = Math.min(top, player.posY);
    }
    assertTrue((top >> 10) < 257 - 20);
    assertEquals(257, player.posY >> 10);         // on the one-way platform (row 16, x 192..287)
    assertTrue((player.posX >> 10) > 192 && (player.posX >> 10) < 288);
    x = player.posX >> 10;

    GameHarness.key(-2, 0);                       // down: drop through it
    for (int i = 0; i < 40 && !(player.grounded && player.action == 0); i++) {
      GameHarness.frames(1);
    }
    assertEquals(321, player.posY >> 10);
    assertEquals(x, player.posX >> 10);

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

  /** Runs the player's own update() n times and returns the whole-pixel feet rows. */
  private static int[] ticks(BattleScene player, int n) {
    int[] ys = new int[n];
    for (int i = 0; i < n; i++) {
      player.update();
      ys[i] = player.posY >> 10;
    }
    return ys;
  }

  private static void place(BattleScene player, int x, int y, int velX, int velY) {
    player.posX = x << 10;
    player.posY = y << 10;
    player.velX = velX;
    player.velY = velY;
    player.accelY = 0;
  }

  @Test
  public void fixedPointGravityLandsOnSolidRowsAndWallsStopTheStep() throws Throwable {
    if (GameHarness.outside(this, "fixedPointGravityLandsOnSolidRowsAndWallsStopTheStep")) {
      return;
    }
    newGame();
    BattleScene player = GameScene.player;
    // Falling from y 200: 8 px/tick² of gravity, and a probe 32 px below the feet snaps them
    // one pixel into the ground row at 320.
    place(player, 60, 200, 0, 0);
    int[] ys = ticks(player, 7);
    assertEquals("[200, 208, 224, 248, 280, 321, 321]", java.util.Arrays.toString(ys));
    assertTrue(player.grounded);
    assertEquals(0, player.velY);
    // Other movers (here the village head) step with last tick's speed, capped at 16 px/tick,
    // and land one pixel into the row they reach.
    Mover npc = ((GameScreen) GameHarness.screen()).actors[0];
    npc.posX = 60 << 10;
    npc.posY = 200 << 10;
    ys = new int[11];
    for (int i = 0; i < ys.length; i++) {
      npc.update();
      ys[i] = npc.posY >> 10;
    }
    assertEquals("[200, 200, 208, 224, 240, 256, 272, 288, 304, 321, 321]", java.util.Arrays.toString(ys));
    assertTrue(npc.grounded);

    // A jump (34 px/tick up) passes through the one-way platform (row 16, x 192..287, terrain 2)
    // and lands on top of it; walking off its end falls back to the ground.
    place(player, 240, 321, 0, -34816);
    ys = ticks(player, 12);
    assertTrue(ys[4] < 256);
    assertEquals(257, ys[11]);
    assertTrue(player.grounded);
    player.velX = 8192;
    ticks(player, 20);
    assertEquals(321, player.posY >> 10);

    // A solid column at x 96..111 (a blocking region, as Monster3 sets) stops the step at its
    // edge from either side; without it the player walks on.
    TileLayer.addRegion(99, 96, 111, 0, 351);
    place(player, 60, 321, 8192, 0);
    ticks(player, 10);
    int right = (player.posX >> 10) + player.offsetX2;
    assertTrue(right < 96 && right >= 96 - 8);
    place(player, 150, 321, -8192, 0);
    ticks(player, 10);
    int left = (player.posX >> 10) + player.offsetX1;
    assertTrue(left >= 112 && left < 112 + 8);
    TileLayer.removeRegion(99);
    ticks(player, 3);
    assertTrue((player.posX >> 10) + player.offsetX1 < 112 - 16);
  }

  @Test
  public void aDoubleJumpThatMeetsTheGroundLandsAndTheNextJumpWorks() throws Throwable {
    if (GameHarness.outside(this, "aDoubleJumpThatMeetsTheGroundLandsAndTheNextJumpWorks")) {
      return;
    }
    newGame();
    BattleScene player = GameScene.player;
    GameHarness.key(-1, 1);                       // up: jump
    GameHarness.key(-1, 1);                       // up in the air: the double jump
    assertEquals(7, player.action);
    place(player, player.posX >> 10, 321, 0, 0);  // on the ground row while still in it
    for (int i = 0; i < 40 && player.action != 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals(0, player.action);                // landed, then stands
    GameHarness.key(-1, 1);
    assertEquals(3, player.action);                // and jumps again
  }

  private static int goodsOnTheGround(GameScreen field) {
    int n = 0;
    for (int i = 0; i < field.actorCount; i++) {
      if (field.actors[i] instanceof RoamingItem && field.actors[i].isAttached() && field.actors[i].visible) {
        n++;
      }
    }
    return n;                                     // a recorded pickup is never spawned
  }

  @Test
  public void aSecondNewGameHasTheGoodsThatTheFirstPickedUp() throws Throwable {
    if (GameHarness.outside(this, "aSecondNewGameHasTheGoodsThatTheFirstPickedUp")) {
      return;
    }
    GameScreen field = newGame();
    int goods = goodsOnTheGround(field);
    assertEquals(4, goods);                       // gold, two potions and a stone (x 220..290)
    hold(-4, 34);                                 // walk right over them, 8 px a tick
    assertEquals(0, goodsOnTheGround(field));
    assertEquals(goods, goodsOnTheGround(newGame()));
  }

  @Test
  public void animationPartsAndBodyBoxOverlap() throws Throwable {
    if (GameHarness.outside(this, "animationPartsAndBodyBoxOverlap")) {
      return;
    }
    GameScreen field = newGame();
    BattleScene player = GameScene.player;
    // Parts advance once per drawn frame and wrap; animDone stays set until the next setFrame.
    player.setFrame(3);
    assertEquals(4, player.partCount);
    for (int i = 1; i < 4; i++) {
      player.advanceFrame();
      assertEquals(i, player.partIndex);
      assertFalse(player.isAnimDone());
    }
    player.advanceFrame();
    assertEquals(0, player.partIndex);
    assertTrue(player.isAnimDone());
    player.setFrame(40);                          // past the last frame: ignored, frame held
    assertEquals(3, player.frame);
    assertTrue(player.isAnimDone());
    player.setFrame(0x80000000 | 2);              // mirrored frame 2: box mirrored too
    assertFalse(player.isAnimDone());
    assertTrue(player.mirrorX);
    assertEquals(-10, player.offsetX1);
    assertEquals(10, player.offsetX2);

    // Body box (mode 0, 20 px wide) and attack box (mode 1, 24 px each side), inclusive edges.
    Mover npc = field.actors[0];                  // the village head, body -10..10, -32..0
    place(player, 100, 321, 0, 0);
    npc.posX = 131 << 10;
    npc.posY = 321 << 10;
    assertFalse(player.collidesWith(npc, 0));
    assertTrue(player.collidesWith(npc, 1));
    npc.posX = 134 << 10;                         // body from 124: touches the box edge
    assertTrue(player.collidesWith(npc, 1));
    npc.posX = 135 << 10;
    assertFalse(player.collidesWith(npc, 1));
    npc.posX = 110 << 10;
    npc.posY = (321 + 33) << 10;                  // below the feet
    assertFalse(player.collidesWith(npc, 0));
    npc.posY = 321 << 10;
    assertTrue(player.collidesWith(npc, 0));
    player.offsetX2 = player.offsetX1;            // an empty box never collides
    assertFalse(player.collidesWith(npc, 0));
  }

  @Test
  public void cameraFollowsThePlayerAndStaysInsideTheMap() throws Throwable {
    if (GameHarness.outside(this, "cameraFollowsThePlayerAndStaysInsideTheMap")) {
      return;
    }
    GameScreen field = newGame();
    BattleScene player = GameScene.player;
    Camera camera = field.camera;                 // map 640 x 352, view 240 x 282
    camera.setPosition(-5 << 10, -5 << 10);
    assertEquals(0, camera.x >> 10);
    assertEquals(0, camera.y >> 10);
    camera.setPosition(1000 << 10, 1000 << 10);
    assertEquals(640 - 240 - 1, camera.x >> 10);
    assertEquals(352 - 282 - 1, camera.y >> 10);

    // The lead: moving right puts the player a third into the view, moving left two thirds,
    // vertically 9/15 down the view; once the camera has caught up, a still player leaves it
    // where it is.
    place(player, 300, 321, 8192, 0);
    player.setAnim(0, 1);
    assertEquals(300 - 160, player.getLeftX(camera.width << 10) >> 10);
    player.setAnim(0, 0);
    assertEquals(300 - 80, player.getLeftX(camera.width << 10) >> 10);
    assertEquals((321 << 10) - (282 << 10) * 9 / 15, player.getTopY(camera.height << 10));
    camera.setPosition(300 - 80 << 10, 0);
    player.getLeftX(camera.width << 10);          // caught up: the lag ends
    player.velX = 0;
    player.posX += 50 << 10;
    assertEquals(300 - 80, player.getLeftX(camera.width << 10) >> 10);

    // The camera glides 14 px a frame to its target and stops at the map edge.
    camera.setTarget(600 << 10, 0);
    camera.update();
    assertEquals(300 - 80 + 14, camera.x >> 10);
    for (int i = 0; i < 40; i++) {
      camera.update();
    }
    assertEquals(640 - 240 - 1, camera.x >> 10);
    assertTrue(camera.isAt(600, 0));
  }
}
