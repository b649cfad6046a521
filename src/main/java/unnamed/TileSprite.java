package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A table of tile rectangles cut from the image of child 0 (a wrapped PNG). Layout: a short
 * count, then x, y, width and height as shorts per tile.
 */
public final class TileSprite extends Resource {

	private short[] tileX;

	private short[] tileY;

	private short[] tileW;

	private short[] tileH;

	private Image image;

	public TileSprite(String path, int type, int flags) {
		super(path, type, flags);
	}

	protected final void parseData(DataInputStream dis) throws IOException {
		short tileCount = dis.readShort();
		tileX = new short[tileCount];
		tileY = new short[tileCount];
		tileW = new short[tileCount];
		tileH = new short[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tileX[i] = dis.readShort();
			tileY[i] = dis.readShort();
			tileW[i] = dis.readShort();
			tileH[i] = dis.readShort();
		}

		Animation animation = (Animation) loadChild(0);
		animation.splitFrames(null, 0, 0, 1);
		image = animation.frames[0];
	}

	/**
	 * The low 12 bits pick the tile; bit 31 or 12 mirrors it horizontally, bit 30 or 13
	 * vertically. A mirrored tile extends left (up) from x (y). The anchor is not used.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
		int idx = frame & 0xFFF;
		int w = tileW[idx];
		int h = tileH[idx];
		boolean mirrorX = (frame & 0x80001000) != 0;
		boolean mirrorY = (frame & 0x40002000) != 0;
		int transform = 0;
		if (mirrorX && mirrorY) {
			transform = Sprite.TRANS_ROT180;
		} else if (mirrorX) {
			transform = Sprite.TRANS_MIRROR;
		} else if (mirrorY) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		if (mirrorX)
			x -= w;
		if (mirrorY)
			y -= h;
		g.drawRegion(image, tileX[idx], tileY[idx], w, h, transform, x, y, 20);
	}

	public final int getFrameWidth(int frame) {
		return tileW[frame & 0xFFF];
	}

	public final int getFrameHeight(int frame) {
		return tileH[frame & 0xFFF];
	}

	public final void release() {
		tileX = null;
		tileY = null;
		tileW = null;
		tileH = null;
		image = null;
		super.release();
	}
}
