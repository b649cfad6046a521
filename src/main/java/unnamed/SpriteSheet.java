/*
 * Loads a composite sprite resource and draws its frames with a child TileSprite. Sprites are
 * lists of tile indices with signed byte dx and dy offsets. Frames list sprite indices and can
 * also carry four offset bytes and four box bytes each. parseData reads the tables from the stream
 * in a fixed order and loads child 0 as the tile set. paintFrame draws one sprite of a frame tile
 * by tile, getBounds measures every sprite of a frame against the tile sizes, and release drops
 * the tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet extends Resource {

	/**
	 * For each of spriteCount sprites, partCounts[s] tiles, each stored as a tile index in
	 * partIndices with offsets in partDx and partDy.
	 */
	private short spriteCount;

	private byte[] partCounts;

	private short[][] partIndices;

	private byte[][] partDx;

	private byte[][] partDy;

	private short frameCount;

	private byte[] framePartCounts;

	/**
	 * Per frame, the sprite indices it is made of; paintFrame's partIndex picks one of them.
	 */
	private short[][] frameParts;

	/**
	 * These four arrays exist only when hasOffsets is true; otherwise they stay null.
	 */
	public byte[] frameLeft;

	public byte[] frameRight;

	public byte[] frameTop;

	public byte[] frameBottom;

	/**
	 * These four arrays exist only when hasBoxes is true; otherwise they stay null.
	 */
	public byte[] boxLeft;

	public byte[] boxRight;

	public byte[] boxTop;

	public byte[] boxBottom;

	public boolean hasOffsets;

	public boolean hasBoxes;

	/**
	 * Child 0 of this resource. Every draw and size lookup goes through it.
	 */
	private TileSprite tileSet;

	public SpriteSheet(String path, int type, int subtype) {
		super(path, type, subtype);
	}

	public final short getFrameCount() {
		return frameCount;
	}

	public final short getFramePartCount(int frameIndex) {
		return framePartCounts[frameIndex];
	}

	/**
	 * Writes {minX, minY, maxX, maxY} relative to the frame origin. Example: a single 10x6 tile at
	 * (-4, 2) gives {-4, 2, 6, 8}. A frame with no parts leaves the sentinels {255, 255, -255,
	 * -255}. On an exception, bounds is not written.
	 */
	public final void getBounds(int frameIndex, int[] bounds) {
		try {
			int minX = 255;
			int minY = 255;
			int maxX = -255;
			int maxY = -255;
			for (int i = 0; i < frameParts[frameIndex].length; i++) {
				int spriteIndex = frameParts[frameIndex][i];
				byte partCount = partCounts[spriteIndex];

				for (int j = 0; j < partCount; j++) {
					// The mask reads the short index as 0..65535, as paintFrame does.
					int tileIndex = partIndices[spriteIndex][j] & 0xFFFF;
					int x = partDx[spriteIndex][j];
					int y = partDy[spriteIndex][j];

					if (x < minX)
						minX = x;
					if (y < minY)
						minY = y;
					if (x + tileSet.getFrameWidth(tileIndex) > maxX)
						maxX = x + tileSet.getFrameWidth(tileIndex);
					if (y + tileSet.getFrameHeight(tileIndex) > maxY)
						maxY = y + tileSet.getFrameHeight(tileIndex);
				}
			}
			bounds[0] = minX;
			bounds[1] = minY;
			bounds[2] = maxX;
			bounds[3] = maxY;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void paintFrame(Graphics g, int x, int y, int packedValue,
			int partIndex, int anchor) {
		// packedValue flags:
		// 0x80000000 mirrors horizontally
		// 0x40000000 mirrors vertically
		// the low 16 bits hold the frame index

		int mirrorX = packedValue & 0x80000000;
		// Keeps bit 31 and bit 30 in place, so OR-ing them onto the tile index passes the mirror
		// flags on to the tile draw.
		int mirrorY = packedValue & 0x40000000;
		int frameIndex = packedValue & 0xFFFF;
		int spriteIndex = frameParts[frameIndex][partIndex];
		int partCount = partCounts[spriteIndex];
		for (int i = 0; i < partCount; i++) {
			int tileIndex = partIndices[spriteIndex][i] & 0xFFFF;
			int px = partDx[spriteIndex][i];
			int py = partDy[spriteIndex][i];
			// Mirroring negates each offset. Example: packedValue 0x80000003 draws frame 3, and a
			// tile at dx 5 lands at x - 5.
			if (mirrorX != 0)
				px = -px;
			if (mirrorY != 0)
				py = -py;
			tileSet.drawFrame(g, x + px, y + py, tileIndex | mirrorX | mirrorY,
					anchor);
		}
	}

	/**
	 * Stream order: type byte, sprite table, two flags, frame count, per-frame bytes and parts,
	 * four more shorts. Then child 0 is loaded.
	 */
	protected final void parseData(DataInputStream dis) throws IOException {

		// Replaces the type that was passed to the constructor with the first byte of the data.
		type = dis.readByte();

		spriteCount = dis.readShort();
		partCounts = new byte[spriteCount];
		partIndices = new short[spriteCount][];
		partDx = new byte[spriteCount][];
		partDy = new byte[spriteCount][];

		for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
			partCounts[spriteIndex] = dis.readByte();
			partIndices[spriteIndex] = new short[partCounts[spriteIndex]];
			partDx[spriteIndex] = new byte[partCounts[spriteIndex]];
			partDy[spriteIndex] = new byte[partCounts[spriteIndex]];

			for (int partIndex = 0; partIndex < partCounts[spriteIndex]; partIndex++) {

				partIndices[spriteIndex][partIndex] = dis.readShort();
				partDx[spriteIndex][partIndex] = dis.readByte();
				partDy[spriteIndex][partIndex] = dis.readByte();
			}
		}

		hasOffsets = dis.readBoolean();
		hasBoxes = dis.readBoolean();

		frameCount = dis.readShort();
		if (hasOffsets) {
			frameLeft = new byte[frameCount];
			frameRight = new byte[frameCount];
			frameTop = new byte[frameCount];
			frameBottom = new byte[frameCount];
		}

		if (hasBoxes) {
			boxLeft = new byte[frameCount];
			boxRight = new byte[frameCount];
			boxTop = new byte[frameCount];
			boxBottom = new byte[frameCount];
		}

		framePartCounts = new byte[frameCount];
		frameParts = new short[frameCount][];

		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			if (hasOffsets) {
				frameLeft[frameIndex] = dis.readByte();
				frameRight[frameIndex] = dis.readByte();

				frameTop[frameIndex] = dis.readByte();
				frameBottom[frameIndex] = dis.readByte();
			}

			if (hasBoxes) {
				boxLeft[frameIndex] = dis.readByte();
				boxRight[frameIndex] = dis.readByte();
				boxTop[frameIndex] = dis.readByte();

				boxBottom[frameIndex] = dis.readByte();
			}

			framePartCounts[frameIndex] = dis.readByte();
			frameParts[frameIndex] = new short[framePartCounts[frameIndex]];

			for (int partIndex = 0; partIndex < framePartCounts[frameIndex]; partIndex++) {
				frameParts[frameIndex][partIndex] = dis.readShort();
				// A negative entry has 256 added. Example: -1 becomes 255.
				if (frameParts[frameIndex][partIndex] < 0)
					frameParts[frameIndex][partIndex] += 256;

			}
		}

		// Four shorts are read and not kept.
		dis.readShort();
		dis.readShort();
		dis.readShort();
		dis.readShort();

		// The child is cast to TileSprite; paintFrame and getBounds both depend on it.
		tileSet = (TileSprite) loadChild(0);
	}

	public final void release() {
		frameBottom = null;
		frameTop = null;
		frameRight = null;
		frameLeft = null;
		boxBottom = null;
		boxTop = null;
		boxRight = null;
		boxLeft = null;

		// After release, paintFrame and getBounds find null tables, and super.release runs last.
		for (int frameIndex = 0; frameIndex < frameParts.length; frameIndex++) {
			frameParts[frameIndex] = null;
		}
		frameParts = null;

		for (int spriteIndex = 0; spriteIndex < partIndices.length; spriteIndex++) {
			partIndices[spriteIndex] = null;
			partDx[spriteIndex] = null;
			partDy[spriteIndex] = null;
		}

		partIndices = null;
		partDx = null;
		partDy = null;
		partCounts = null;
		framePartCounts = null;
		tileSet = null;
		super.release();
	}
}
