package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {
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
    assertEquals(2, title.screenState);
    return title;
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
    MenuScreen.canReturn = false;
    GameScene title = toTitle();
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
    assertTrue(MenuScreen.canReturn);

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
    MenuScreen.canReturn = false;
  }

  @Test
  public void soundSettingIsAppliedByConfirmAndDiscardedByBack() throws Throwable {
    if (GameHarness.outside(this, "soundSettingIsAppliedByConfirmAndDiscardedByBack")) {
      return;
    }
    GameScene title = toTitle();
    GameScene.paused = false;                     // "paused" is the sound-on flag
    title.menuCursor = 2;
    GameHarness.key(-4, 1);
    GameHarness.key(-5, 2);
    assertEquals(7, title.screenState);
    GameHarness.key(-4, 1);                       // right toggles on
    assertTrue(GameScene.paused);
    GameHarness.key(-7, 2);                       // back discards: the flag follows the music
    assertEquals(2, title.screenState);
    assertFalse(GameScene.paused);
    GameHarness.key(-5, 2);
    GameHarness.key(-3, 1);                       // left toggles too
    GameHarness.key(-6, 2);                       // left soft key applies
    assertEquals(2, title.screenState);
    assertTrue(GameScene.paused);
    GameHarness.key(-5, 2);
    GameHarness.key(-4, 1);
    GameHarness.key(-5, 2);                       // fire applies as well
    assertEquals(2, title.screenState);
    assertFalse(GameScene.paused);
    assertFalse(GameBootstrap.music.isPlaying());
  }
}
