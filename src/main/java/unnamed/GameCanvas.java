/*
 * Runs one full-screen canvas that drives a stack of screens. Each paint draws the top screen,
 * hands it the shared key queue, then pops that screen if it reports itself closed. Key and
 * pointer callbacks only record input into the KeyQueue and PointerState singletons, which screens
 * read during the next paint. The first paint sets the font and caches its height and the width of
 * one CJK character in static fields. Any exception during a frame is stored and shown as a banner
 * on later frames.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
  /**
   * Created lazily by getInstance, since the constructor is private.
   */
  private static GameCanvas instance;
  private Stack screenStack;
  private KeyQueue keys;
  private PointerState pointer;
  private volatile boolean painting;
  public Font font;
  public int frameCount;
  /**
   * Text of the last exception caught in paint. Nothing in this class resets it, so once set it is
   * drawn on every later frame.
   */
  private static String message;
  public Screen currentScreen;
  public static int fontHeight;
  public static int charWidth;

  public static GameCanvas getInstance() {
    if (instance == null)
      instance = new GameCanvas();
    return instance;
  }

  private GameCanvas() {
    screenStack = new Stack();
    setFullScreenMode(true);
    keys = KeyQueue.getInstance();
    pointer = PointerState.getInstance();
    painting = false;
    try {
      // A loading failure is printed and construction still finishes.
      GameScene.loadResources();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected final void paint(final Graphics g) {
    // Set for the whole frame and cleared at its end; isNotPainting reads it.
    painting = true;
    if (font == null) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    g.setFont(font);
    frameCount++;
    // Measured once on the first frame, with the font just set, and kept in static fields for
    // other code.
    if (frameCount == 1) {
      fontHeight = g.getFont().getHeight();
      charWidth = g.getFont().charWidth('你');
    }
    try {
      currentScreen = peekScreen();
      if (currentScreen != null) {
        currentScreen.paint(g);
        // handleKey runs after painting, so input shows on the next frame. It can push or pop
        // screens, which is why the top is looked up again.
        currentScreen.handleKey(keys);
        currentScreen = peekScreen();
        // A top screen whose isClosed() returns true is popped once its frame is done; a key that
        // popped the last screen leaves none to ask.
        if (currentScreen != null && currentScreen.isClosed())
          popScreen();
      } else {
        // Drawn only when the screen stack is empty.
        g.drawString("\u6924\u7538\u6f70\u93cd\u581c\u8d1f\u7ecc\u8f70\u7c21!!!!", 10, 10, 20);
      }
      // The banner fills a strip 240 pixels wide and 30 tall at the top. It is drawn after the
      // screen so it stays on top.
      if (message != null) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        g.setColor(16711680);
        g.drawString(message, 10, 5, 20);
      }
    } catch (Exception e) {
      e.printStackTrace();
      message = e.toString();
    }
    painting = false;
  }

  public final void keyPressed(final int key) {
    keys.recordKey(key);
  }

  public final void keyRepeated(final int key) {
    keys.recordKey(key);
  }

  public final void keyReleased(final int keyCode) {
    // Clears only the held key state; queued presses stay for pollKey.
    keys.releaseKey();
  }

  protected final void pointerPressed(final int x, final int y) {
    pointer.onPress(x, y);
  }

  protected final void pointerReleased(final int x, final int y) {
    pointer.onRelease(x, y);
  }

  protected final void pointerDragged(final int x, final int y) {
    pointer.onDrag(x, y);
  }

  /**
   * When the canvas is hidden, the top screen is asked to refresh; with an empty stack nothing
   * happens.
   */
  protected final void hideNotify() {
    Screen screen;
    if ((screen = this.peekScreen()) != null) {
      screen.refresh();
    }
  }

  public final void pushScreen(final Screen screen) {
    this.screenStack.push(screen);
  }

  public final Screen popScreen() {
    if (this.screenStack.empty()) {
      return null;
    }
    return (Screen) this.screenStack.pop();
  }

  private Screen peekScreen() {
    if (this.screenStack.empty()) {
      return null;
    }
    return (Screen) this.screenStack.peek();
  }

  /**
   * painting is volatile, so a caller on another thread sees the latest value.
   */
  public final boolean isNotPainting() {
    return this.painting == false;
  }
}
