/*
 * Base MIDlet that runs a fixed-rate repaint loop on its own thread. The constructor asks the
 * subclass for the game instance through createGame, then passes the shared GameCanvas to
 * initScreen, looks up the Display and starts the loop thread. startApp shows the canvas, pauseApp
 * forwards hideNotify to it, and destroyApp clears the display. The loop repaints about every 70
 * ms until quit() sets quitRequested, and then calls notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet2 extends MIDlet implements Runnable {

	/**
	 * Holds what createGame returned, which need not be this object.
	 */
	private static GameMidlet2 instance;

	/**
	 * Counts 0 to 4 and wraps while throttle is true; run resets it to 0 when the loop starts.
	 */
	private static int frameTick;

	private static boolean throttle = true;

	private GameCanvas canvas;

	private Display display;

	private boolean isS60;

	/**
	 * volatile so that a quit() call from another thread is seen by the run loop, which reads this
	 * flag each pass.
	 */
	private volatile boolean quitRequested;

	public static GameMidlet2 getInstance() {
		return instance;
	}

	protected GameMidlet2() {
		String platform;
		quitRequested = false;
		// createGame and initScreen run inside this constructor, before the subclass's own field
		// initializers and constructor body.
		instance = createGame();

		canvas = GameCanvas.getInstance();
		initScreen(canvas);

		display = Display.getDisplay(this);

		if ((platform = System.getProperty("microedition.platform")) != null) {
			// Set only when the platform string contains "N72" or "N70"; it selects the run branch
			// that calls serviceRepaints.
			isS60 = ((platform.indexOf("N72") >= 0) || (platform.indexOf("N70") >= 0));

		}

		new Thread(this).start();
	}

	public final void quit() {
		quitRequested = true;
	}

	protected abstract GameMidlet2 createGame();

	protected abstract void initScreen(GameCanvas gameCanvas);

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void startApp() {
		display.setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

	public void run() {
		if (!isS60) {
			try {
				long last = System.currentTimeMillis();
				frameTick = 0;
				long current = System.currentTimeMillis();
				do {
					// While the canvas is still painting, the pass does nothing and the loop
					// checks again at once.
					if (canvas.isNotPainting()) {
						current = System.currentTimeMillis();
						long diff = current - last;
						// Sleeps only for the rest of the 70 ms since the last repaint: 30 ms gone
						// means a 40 ms sleep.
						if (diff < 70L)
							Thread.sleep(70L - diff);
						canvas.repaint();
						last = System.currentTimeMillis();
						if (throttle) {
							frameTick++;
							if (frameTick == 5)
								frameTick = 0;
						}
					}
				} while (!quitRequested);
				notifyDestroyed();
				return;
			} catch (Exception exception) {
				// Any exception, including an interrupted sleep, ends the thread here without
				// notifyDestroyed.
				exception.printStackTrace();
				return;
			}
		}
		// on these devices each repaint is flushed before the next frame
		try {
			long last = System.currentTimeMillis();
			frameTick = 0;
			long current = System.currentTimeMillis();
			do {
				if (canvas.isNotPainting()) {
					current = System.currentTimeMillis();
					long diff = current - last;
					if (diff < 70L)
						Thread.sleep(70L - diff);
					canvas.repaint();
					canvas.serviceRepaints();
					last = System.currentTimeMillis();
					if (throttle) {
						++frameTick;
						if (frameTick == 5) {
							frameTick = 0;
						}
					}
				}
			} while (!quitRequested);
			notifyDestroyed();
			return;
		} catch (Exception exception) {
			exception.printStackTrace();

			return;
		}
	}
}
