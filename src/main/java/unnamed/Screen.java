/*
 * Contract for a screen: it draws, takes input from a KeyQueue, can be refreshed, and carries a
 * closed flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {
	
	public abstract void paint(Graphics g);

	public abstract void handleKey(KeyQueue keyQueue);

	public abstract void refresh();

	public abstract boolean isClosed();

	public abstract void setClosed(boolean closed);

}
