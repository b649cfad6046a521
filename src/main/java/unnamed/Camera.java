/*
 * Keeps a 240 by 282 pixel view inside a map. Its position is fixed point with 10 fractional bits,
 * while its bounds, width and height are in whole pixels. setTarget only records a goal, and each
 * update steps toward it, applies any shake, then clamps. setPosition jumps and clamps at once.
 * setBounds narrows the horizontal range and marks the camera bounded, which makes
 * setPositionIfFree do nothing until resetBounds.
 */
package unnamed;

public final class Camera {
	/**
	 * Fixed-point x and y amount for each shake level: level 0 is one pixel, level 4 is twelve.
	 */
	private static final int[][] shakeOffsets = new int[][]{{1024, 1024}, {2048, 2048}, {4096, 4096}, {8192, 8192}, {12288, 12288}};
	public int x;
	public int y;
	public int width = 240;
	public int height = 282;
	private int speedX;
	private int speedY;
	public int minX = 0;
	public int maxX;
	private int minY;
	private int maxY;
	private int baseMinX = 0;
	private int baseMaxX;
	private int baseMinY;
	private int baseMaxY;
	private int targetX;
	private int targetY;
	private boolean shaking;
	private int shakeLevel;
	private boolean shakePhase;
	public boolean bounded;

	public Camera(int width, int height, int left, int top, int mapWidth, int mapHeight) {
		this.minY = 0;
		this.baseMinY = 0;
		this.maxX = mapWidth;
		this.baseMaxX = mapWidth;
		this.maxY = mapHeight;
		this.baseMaxY = mapHeight;
		this.bounded = false;
	}

	/**
	 * Takes pixel limits and intersects them with the map range, so asking for 0 to 5000 on a
	 * 1000-pixel map keeps 0 to 1000. The vertical limits always go back to the full map height.
	 */
	public final void setBounds(int minX, int maxX) {
		this.minX = minX;
		this.minY = this.baseMinY;
		this.maxX = maxX;
		this.maxY = this.baseMaxY;
		this.minX = Math.max(this.baseMinX, this.minX);
		this.maxX = Math.min(this.baseMaxX, this.maxX);
		this.minY = Math.max(this.baseMinY, this.minY);
		this.maxY = Math.min(this.baseMaxY, this.maxY);
		this.bounded = true;
	}

	public final void resetBounds() {
		this.minX = this.baseMinX;
		this.minY = this.baseMinY;
		this.maxX = this.baseMaxX;
		this.maxY = this.baseMaxY;
		this.bounded = false;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.clampToBounds();
	}

	public final void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	public final void setPositionIfFree(int x, int y) {
		if(!this.bounded) {
			this.x = x;
			this.y = y;
		}

	}

	public final void startShake(int level) {
		this.shaking = true;
		this.shakeLevel = level;
		if(this.shakeLevel > 4) {
			this.shakeLevel = 4;
		}

	}

	public final void stopShake() {
		this.shaking = false;
	}

	/**
	 * Snaps onto the target once it is within one step. Both speeds are cleared at the end of
	 * every call, so the step is always the 14336 default, which is 14 pixels per axis.
	 */
	public final void update() {
		int stepX = this.speedX;
		int stepY = this.speedY;
		if(stepX == 0) {
			stepX = 14336;
		}

		if(stepY == 0) {
			stepY = 14336;
		}

		if(this.x < this.targetX) {
			if(this.targetX - this.x > stepX) {
				this.speedX = stepX;
			} else {
				this.x = this.targetX;
				this.speedX = 0;
			}
		} else if(this.x > this.targetX) {
			if(this.x - this.targetX > stepX) {
				this.speedX = -stepX;
			} else {
				this.x = this.targetX;
				this.speedX = 0;
			}
		}

		if(this.y < this.targetY) {
			if(this.targetY - this.y > stepY) {
				this.speedY = stepY;
			} else {
				this.y = this.targetY;
				this.speedY = 0;
			}
		} else if(this.y > this.targetY) {
			if(this.y - this.targetY > stepY) {
				this.speedY = -stepY;
			} else {
				this.y = this.targetY;
				this.speedY = 0;
			}
		}

		this.x += this.speedX;
		this.y += this.speedY;
		this.speedY = 0;
		this.speedX = 0;
		// The offset is added on one update and subtracted on the next, so the view alternates
		// around its path.
		if(this.shaking) {
			if(this.shakePhase) {
				this.x += shakeOffsets[this.shakeLevel][0];
				this.y += shakeOffsets[this.shakeLevel][1];
			} else {
				this.x -= shakeOffsets[this.shakeLevel][0];
				this.y -= shakeOffsets[this.shakeLevel][1];
			}

			this.shakePhase = !this.shakePhase;
		}

		// Clamping comes after the shake, so shaking cannot push the view past the bounds.
		this.clampToBounds();
	}

	/**
	 * Tests in pixels and writes whole-pixel fixed-point values back. The last allowed left edge
	 * is maxX - width - 1, so maxX 1000 with width 240 stops at 759. If the map is narrower than
	 * the view, the right-edge test runs last and wins.
	 */
	private void clampToBounds() {
		int left = this.x >> 10;
		int top = this.y >> 10;
		if(left < this.minX) {
			this.x = this.minX << 10;
		}

		if(top < this.minY) {
			this.y = this.minY << 10;
		}

		if(left + this.width >= this.maxX) {
			this.x = this.maxX - this.width - 1 << 10;
		}

		if(top + this.height >= this.maxY) {
			this.y = this.maxY - this.height - 1 << 10;
		}

	}

	/**
	 * Clamps the requested pixel position into the camera's reachable range first, so a target
	 * past a map edge counts as reached once the camera rests against that edge.
	 */
	public final boolean isAt(int px, int py) {
		int clampedX = Math.max(this.minX, Math.min(this.maxX - this.width - 1, px));
		int clampedY = Math.max(this.minY, Math.min(this.maxY - this.height - 1, py));
		int left = this.x >> 10;
		int top = this.y >> 10;
		if(left == clampedX && top == clampedY) {
			return true;
		} else {
			return false;
		}
	}
}
