package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Header of a palette-indexed image (Animation subtype 101): only its size is kept.
 */
public final class PaletteImage {

	private int width;

	private int height;

	public final void read(DataInputStream in, boolean flag) throws IOException {
		width = in.readShort();
		height = in.readShort();
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void clear() {
		width = 0;
		height = 0;
	}
}
