/*
 * Boots the game through GameHarness and checks the title flow by reading the GameScene's
 * screenState and menuCursor after each key. The second test empties the GameCanvas screen stack
 * and pushes a screen whose handleKey pops the top screen. It then runs two frames and reads the
 * private static message field by reflection. Finally it restores the saved screens and asserts
 * that no band was set. Each test first asks GameHarness.outside whether to return at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class BootTest {
  /**
   * Casts the current screen without checking, so a caller must test instanceof first, as the wait
   * loop does.
   */
  private static GameScene title() {
    return (GameScene) GameHarness.screen();
  }

  @Test
  public void splashToTitleMenuThenExitEndsTheMidlet() throws Throwable {
    if (GameHarness.outside(this, "splashToTitleMenuThenExitEndsTheMidlet")) {
      return;
    }
    GameHarness.frames(60);                       // message, logo, then the sound prompt
    GameHarness.key(-7, 10);                      // right soft key: sound off
    assertFalse(GameScene.soundOn);
    // Stops once a GameScene is showing in state 12, or after 400 frames; the instanceof test
    // comes first, so title() only ever sees a GameScene.
    for (int i = 0; i < 400 && !(GameHarness.screen() instanceof GameScene
        && title().screenState == 12); i++) {
      GameHarness.frames(1);                      // logos, then the loading bar
    }
    assertEquals(12, title().screenState);        // intro titles
    GameHarness.key(48, 5);                       // 0 skips them
    assertEquals(2, title().screenState);         // title menu
    assertEquals(0, title().menuCursor);
    GameHarness.key(-1, 2);                       // up wraps from the first entry to exit
    assertEquals(GameScene.menuCount - 1, title().menuCursor);
    GameHarness.key(-5, 2);
    assertEquals(5, title().screenState);         // exit confirm
    GameHarness.key(-6, 2);
    assertEquals(31, title().screenState);        // credits page
    assertFalse(GameHarness.quitRequested());
    GameHarness.key(-7, 2);
    assertTrue(GameHarness.quitRequested());
  }

  @Test
  public void aKeyThatPopsTheLastScreenLeavesNoErrorBand() throws Throwable {
    if (GameHarness.outside(this, "aKeyThatPopsTheLastScreenLeavesNoErrorBand")) {
      return;
    }
    GameCanvas canvas = GameCanvas.getInstance();
    Stack saved = new Stack();
    // Pops every screen into a Stack; popping that Stack later yields the bottom screen first, so
    // pushing in that order rebuilds the original stack.
    for (Screen s = canvas.popScreen(); s != null; s = canvas.popScreen()) {
      saved.push(s);
    }
    canvas.pushScreen(new Screen() {               // closes itself on a key, as a dialog does
      public void paint(Graphics g) {
      }

      public void handleKey(KeyQueue keys) {
        GameCanvas.getInstance().popScreen();
      }

      public void refresh() {
      }

      public boolean isClosed() {
        return false;
      }

      public void setClosed(boolean closed) {
      }
    });
    GameHarness.frames(2);
    Field message = GameCanvas.class.getDeclaredField("message");
    message.setAccessible(true);
    Object band = message.get(null);
    // message is read first and then cleared before the screens go back, so a band set here cannot
    // carry into later tests.
    message.set(null, null);
    while (!saved.empty()) {
      canvas.pushScreen((Screen) saved.pop());
    }
    assertNull(band);
  }
}
