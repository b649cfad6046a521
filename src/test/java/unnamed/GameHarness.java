package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots hello.GameMidlet once per test JVM in MicroEmulator's headless host, then stops the
 * MIDlet's own repaint loop so that tests drive frames one by one, as that loop does, through
 * GameCanvas.paint. Test methods run inside the MIDlet class loader, where the game finds its
 * resources as on a phone.
 */
public final class GameHarness {
  private static ClassLoader loader;
  // Set on the copy of this class that the MIDlet class loader holds.
  private static boolean inside;
  private static Graphics graphics;

  private GameHarness() {
  }

  /**
   * Outside the MIDlet class loader, runs the named method of a new instance of the test's class
   * inside it and returns true; inside, returns false and the caller goes on with its body.
   */
  public static boolean outside(Object test, String method) throws Throwable {
    if (inside) {
      return false;
    }
    Class<?> inside = boot().loadClass(test.getClass().getName());
    try {
      inside.getMethod(method).invoke(inside.newInstance());
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return true;
  }

  private static synchronized ClassLoader boot() throws Exception {
    if (loader == null) {
      String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
          + new File("target/test-classes").getAbsolutePath();
      Headless.main(new String[] {"--rms", "memory", "--appclasspath", path, "hello.GameMidlet"});
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      Class<?> harness = loader.loadClass(GameHarness.class.getName());
      Field flag = harness.getDeclaredField("inside");
      flag.setAccessible(true);
      flag.setBoolean(null, true);
      harness.getMethod("stopLoop").invoke(null);
    }
    return loader;
  }

  /** Ends the MIDlet's repaint thread and clears its quit flag again. */
  public static void stopLoop() throws Exception {
    GameMidlet2.getInstance().quit();
    Field painting = GameCanvas.class.getDeclaredField("painting");
    painting.setAccessible(true);
    while (MIDletBridge.getCurrentMIDlet() == GameMidlet2.getInstance()
        || painting.getBoolean(GameCanvas.getInstance())) {
      Thread.sleep(20);
    }
    Thread.sleep(200);
    quitField().setBoolean(GameMidlet2.getInstance(), false);
  }

  public static boolean quitRequested() throws Exception {
    return quitField().getBoolean(GameMidlet2.getInstance());
  }

  private static Field quitField() throws Exception {
    Field quit = GameMidlet2.class.getDeclaredField("quitRequested");
    quit.setAccessible(true);
    return quit;
  }

  /** Runs n frames of the game. */
  public static void frames(int n) {
    if (graphics == null) {
      graphics = Image.createImage(240, 320).getGraphics();
    }
    for (int i = 0; i < n; i++) {
      GameCanvas.getInstance().paint(graphics);
    }
  }

  /** Presses a key for one frame, releases it and runs n more frames. */
  public static void key(int code, int n) {
    GameCanvas.getInstance().keyPressed(code);
    frames(1);
    GameCanvas.getInstance().keyReleased(code);
    frames(n);
  }

  public static Screen screen() {
    return GameCanvas.getInstance().currentScreen;
  }

  /** Boots past the splash (sound off) or leaves whatever is on top, and shows the title menu. */
  public static GameScene toTitle() {
    for (int i = 0; i < 1000; i++) {
      Screen s = screen();
      if (s instanceof GameScene && ((GameScene) s).screenState == 12) {
        key(48, 2);                               // 0 skips the intro titles
      } else if (s instanceof GameScene && ((GameScene) s).screenState != 0) {
        break;
      } else if (s instanceof GameScene || s instanceof GameScreen2) {
        key(-7, 1);                               // sound prompt: off; or loading frames
      } else {
        GameCanvas.getInstance().popScreen();     // field screens
        frames(1);
      }
    }
    GameScene title = (GameScene) screen();
    title.returnToMenu();
    frames(1);
    return title;
  }
}
