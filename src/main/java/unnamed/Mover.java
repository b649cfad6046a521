/*
 * Base of every moving actor: position, per-tick step, velocity and acceleration are kept in fixed
 * point and advanced by update, which copies velocity into the step, integrates acceleration with
 * a speed clamp, lets updatePhysics shorten the step against the stage's tile map, and then adds
 * it to the position. setFrame picks a frame of the current sprite sheet and derives the pixel
 * extents (offsets) and hit boxes, mirrored as the flags ask; collision, overlap and clamping all
 * read those values. stage must be set, by load or attach, before update, since every tile query
 * goes through it. The static player and global timer are shared by all movers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Mover {
	public EntityDef definition;
	/**
	 * Shared by all movers; moveTowardPlayer reads it directly, so it must be set before that is
	 * called.
	 */
	public static BattleScene player;
	// Positions, steps and velocities are fixed-point values with 10 fractional bits.
	public int posX;
	public int posY;
	/**
	 * Fixed-point Y of the floor: set to the current position while the mover stays grounded, or
	 * to findFloorY's result while airborne.
	 */
	public int snapY;
	public int startX;
	public int startY;
	public int prevX;
	public int stepX;
	public int stepY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	private int maxSpeedX;
	private int maxSpeedY;
	/**
	 * Flags last accepted by setFrame; passed unchanged to paintFrame when drawing.
	 */
	public int animFlags;
	public int partIndex;
	private int frameCount;
	public int partCount;
	public int frame;
	public int drawFlags;
	/**
	 * Frame extents in pixels relative to the position; used by overlaps, the tile collision scans
	 * and clampToBounds.
	 */
	public int offsetX1;
	public int offsetX2;
	public int offsetY1;
	public int offsetY2;
	/**
	 * Hit box in pixels relative to the position, used by collidesWith in mode 1.
	 */
	protected int boxLeft;
	protected int boxRight;
	protected int boxTop;
	protected int boxBottom;
	public boolean mirrorX;
	public boolean mirrorY;
	public int facing;
	public int gravity;
	public int drawOrder;
	public boolean grounded;
	public boolean wasGrounded;
	private boolean looping;
	private boolean animDone;
	public boolean attached;
	private boolean hidden;
	public int typeId;
	public int kind;
	public int action;
	public SpriteSheet animation;
	public GameWorld stage;
	public int extra;
	/**
	 * When non-zero, render counts it down and draws only on odd remaining values, giving a
	 * flicker.
	 */
	protected int blinkTimer;
	public boolean visible;
	protected boolean leftward;
	public int tileType;
	private int timer;
	private static int globalTimer;
	private int hitStun;
	public static int homingSpeed = 20480;

	public Mover(EntityDef definition) {
		this.definition = definition;
		this.kind = this.definition.type;
		// The first mover with a non-zero kind captures the shared player; later movers keep that
		// same reference.
		if (this.kind != 0 && player == null) {
			player = GameScene.player;
		}

	}

	public void spawn(int flags, int x, int y) {
		this.resetState();
		// Pixel coordinates become fixed point here: x of 5 becomes 5120. startX records the spawn
		// X.
		this.startX = this.posX = x << 10;
		this.posY = y << 10;
		// Applied after resetState so the requested frame and mirroring replace the frame 0 that
		// resetState sets.
		this.setFrame(flags);
	}

	public void resetState() {
		// Always falls back to the first animation, so the definition needs at least one.
		this.animation = this.definition.animations[0];
		this.drawFlags = 0;
		this.blinkTimer = 0;
		this.action = 0;
		this.grounded = true;
		this.looping = true;
		this.visible = true;
		this.stepY = 0;
		this.stepX = 0;
		this.velY = 0;
		this.velX = 0;
		this.accelY = 0;
		this.accelX = 0;
		// In whole pixels these limits are 15 and 16 per update, and gravity is 8.
		this.maxSpeedX = 15360;
		this.maxSpeedY = 16384;
		this.gravity = 8192;
		// frameCount must be set before setFrame, which rejects any index at or beyond it.
		this.frameCount = this.animation.getFrameCount();
		this.setFrame(0);
	}

	/**
	 * Resets the same state as resetState, but on the animation at the given index.
	 */
	public final void setAnimation(int index) {
		this.animation = this.definition.animations[index];
		this.drawFlags = 0;
		this.blinkTimer = 0;
		this.action = 0;
		this.grounded = true;
		this.looping = true;
		this.visible = true;
		this.stepY = 0;
		this.stepX = 0;
		this.velY = 0;
		this.velX = 0;
		this.accelY = 0;
		this.accelX = 0;
		this.maxSpeedX = 15360;
		this.maxSpeedY = 16384;
		this.gravity = 8192;
		this.frameCount = this.animation.getFrameCount();
		this.setFrame(0);
	}

	/**
	 * Unlike spawn, x and y are taken as already fixed point and are not shifted.
	 */
	public final void placeAt(int index, int flags, int x, int y) {
		this.setAnimation(index);
		this.posX = x;
		this.startX = x;
		this.posY = y;
		this.setFrame(flags);
	}

	/**
	 * Record layout: int type id, a skipped UTF string, pixel x and y as shorts, a frame byte, two
	 * mirror booleans, the hidden flag and a skipped byte. stage is set before spawn so later
	 * physics can reach the tile map.
	 */
	public void load(DataInputStream stream, GameWorld gameWorld) throws IOException {
		this.typeId = stream.readInt();
		stream.readUTF();
		short x = stream.readShort();
		short y = stream.readShort();
		int flags = stream.readByte();
		if (stream.readBoolean()) {
			// Bit 31 is the horizontal mirror and bit 30 the vertical one, as setFrame reads them.
			flags |= -2147483648;
		}

		if (stream.readBoolean()) {
			flags |= 1073741824;
		}

		this.hidden = stream.readBoolean();
		stream.readByte();
		this.stage = gameWorld;
		this.spawn(flags, x, y);
	}

	public final void advanceFrame() {
		// With partCount 3, part 2 advances to 3 and then wraps to 0 when looping or steps back to
		// 2 otherwise; animDone is set in both cases and only setFrame clears it.
		++this.partIndex;
		if (this.partIndex >= this.partCount) {
			if (this.looping) {
				this.partIndex = 0;
			} else {
				--this.partIndex;
			}

			this.animDone = true;
		}

	}

	public final boolean isAnimDone() {
		return this.animDone;
	}

	// The low 16 bits select the frame, the top two bits mirror it horizontally and vertically.
	public final void setFrame(int flags) {
		int frameIndex = flags & 65535;
		// An out-of-range index leaves every field untouched, keeping the previous frame.
		if (frameIndex >= 0 && frameIndex < this.frameCount) {
			this.animFlags = flags;
			this.mirrorX = (this.animFlags & -2147483648) != 0;
			this.mirrorY = (this.animFlags & 1073741824) != 0;
			this.frame = frameIndex;
			// Without a sprite sheet only the flags, mirroring and frame index are updated.
			if (this.animation == null) {
				return;
			}

			this.partCount = this.animation.getFramePartCount(this.frame);
			this.partIndex = 0;
			this.animDone = false;
			if (this.animation.hasOffsets) {
				// Mirroring negates and swaps the edges: left -5 and right 10 become -10 and 5.
				if (this.mirrorX) {
					this.offsetX1 = -this.animation.frameRight[this.frame];
					this.offsetX2 = -this.animation.frameLeft[this.frame];
				} else {
					this.offsetX1 = this.animation.frameLeft[this.frame];
					this.offsetX2 = this.animation.frameRight[this.frame];
				}

				if (this.mirrorY) {
					this.offsetY1 = -this.animation.frameBottom[this.frame];
					this.offsetY2 = -this.animation.frameTop[this.frame];
				} else {
					this.offsetY1 = this.animation.frameTop[this.frame];
					this.offsetY2 = this.animation.frameBottom[this.frame];
				}
			}

			if (this.animation.hasBoxes) {
				if (this.mirrorX) {
					// A Monster of kind 21 gets its box stretched by 360 pixels on the side it
					// faces: the right edge when unmirrored, the left edge when mirrored.
					if (this instanceof Monster && this.kind == 21) {
						this.boxLeft = -(this.animation.boxRight[this.frame] + 360);
						this.boxRight = -this.animation.boxLeft[this.frame];
					} else {
						this.boxLeft = -this.animation.boxRight[this.frame];
						this.boxRight = -this.animation.boxLeft[this.frame];
					}
				} else if (this instanceof Monster && this.kind == 21) {
					this.boxLeft = this.animation.boxLeft[this.frame];
					this.boxRight = this.animation.boxRight[this.frame] + 360;
				} else {
					this.boxLeft = this.animation.boxLeft[this.frame];
					this.boxRight = this.animation.boxRight[this.frame];
				}

				if (this.mirrorY) {
					this.boxTop = -this.animation.boxBottom[this.frame];
					this.boxBottom = -this.animation.boxTop[this.frame];
				} else {
					this.boxTop = this.animation.boxTop[this.frame];
					this.boxBottom = this.animation.boxBottom[this.frame];
				}
			}

		}
	}

	public void update() {
		// The step uses the velocity from before this tick's acceleration, so acceleration shows
		// up in movement one update later.
		this.stepX = this.velX;
		this.stepY = this.velY;
		this.velX += this.accelX;
		// Each clamp applies only in the direction of the acceleration: velX 20000 with accelX
		// -100 becomes 19900 and is not cut to the limit.
		if (this.accelX > 0 && this.velX > this.maxSpeedX) {
			this.velX = this.maxSpeedX;
		}

		if (this.accelX < 0 && this.velX < -this.maxSpeedX) {
			this.velX = -this.maxSpeedX;
		}

		this.velY += this.accelY;
		if (this.accelY > 0 && this.velY > this.maxSpeedY) {
			this.velY = this.maxSpeedY;
		}

		if (this.accelY < 0 && this.velY < -this.maxSpeedY) {
			this.velY = -this.maxSpeedY;
		}

		// Collision handling may shorten stepX and stepY before they are added to the position.
		this.updatePhysics();
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	public void updatePhysics() {
		// The floor check runs before the wall checks, and a floor hit skips the floor search that
		// would otherwise refresh snapY.
		if (this.resolveFloor()) {
			this.stopVertical();
		} else {
			this.snapY = this.findFloorY(this);
		}

		if (this.resolveLeftCollision()) {
			this.onLeftHit();
		}

		if (this.resolveRightCollision()) {
			this.onRightHit();
		}

	}

	protected void onLeftHit() {
	}

	protected void onRightHit() {
	}

	public void stopVertical() {
		this.velY = 0;
	}

	public final int getLeftEdge(int width) {
		return this.posX - width / 2;
	}

	public final int getTopEdge(int height) {
		return this.posY - height / 2;
	}

	/**
	 * Same result as getLeftEdge; unlike it, this and getTopY can be overridden. The size is in
	 * the same fixed-point units as the position.
	 */
	public int getLeftX(int width) {
		return this.posX - width / 2;
	}

	public int getTopY(int height) {
		return this.posY - height / 2;
	}

	public final boolean overlaps(int left, int top, int right, int bottom) {
		// Converts the position to pixels and compares inclusive edges, so boxes that merely touch
		// count as overlapping.
		int minX = (this.posX >> 10) + this.offsetX1;
		int maxX = (this.posX >> 10) + this.offsetX2;
		int minY = (this.posY >> 10) + this.offsetY1;
		int maxY = (this.posY >> 10) + this.offsetY2;
		return maxX >= left && minX <= right && maxY >= top && minY <= bottom;
	}

	// Mode 0 tests the frame offsets, mode 1 the frame boxes.
	public final boolean collidesWith(Mover other, int mode) {
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		if (mode == 0) {
			left = this.offsetX1;
			right = this.offsetX2;
			top = this.offsetY1;
			bottom = this.offsetY2;
		} else if (mode == 1) {
			left = this.boxLeft;
			right = this.boxRight;
			top = this.boxTop;
			bottom = this.boxBottom;
		}

		// A mode other than 0 or 1 leaves all edges at zero, so the test fails. This mover's
		// chosen box is checked against the other mover's frame offsets.
		if (left != right && top != bottom) {
			int x1 = left + (this.posX >> 10);
			int x2 = right + (this.posX >> 10);
			int y1 = top + (this.posY >> 10);
			int y2 = bottom + (this.posY >> 10);
			return other.overlaps(x1, y1, x2, y2);
		} else {
			return false;
		}
	}

	public void onTick() {
	}

	public void render(Graphics graphics, int cameraX, int cameraY) {
		if (this.visible) {
			// With blinkTimer 4, successive renders count 3 (drawn), 2 (skipped), 1 (drawn), 0
			// (skipped), after which every render draws.
			if (this.blinkTimer == 0 || --this.blinkTimer > 0 && (this.blinkTimer & 1) != 0) {
				int x = (this.posX >> 10) - cameraX;
				int y = (this.posY >> 10) - cameraY;
				this.animation.paintFrame(graphics, x, y, this.animFlags, this.partIndex, this.drawFlags);
			}
		}
	}

	protected boolean resolveLeftCollision() {
		if (this.stepX >= 0) {
			return false;
		} else {
			int tileWidth = this.stage.getTileMap().tileWidth;
			int tileHeight = this.stage.getTileMap().tileHeight;
			// The left edge now and after the step are snapped to tile columns; the rows cover the
			// body shrunk by 2 pixels top and bottom, so the floor and ceiling rows are not
			// treated as walls.
			int fromX = ((this.posX >> 10) + this.offsetX1) / tileWidth * tileWidth;
			int toX = ((this.posX + this.stepX >> 10) + this.offsetX1) / tileWidth * tileWidth;
			int fromY = ((this.posY + this.stepY >> 10) + this.offsetY1 + 2) / tileHeight * tileHeight;
			int toY = ((this.posY + this.stepY >> 10) + this.offsetY2 - 2) / tileHeight * tileHeight;
			int[] hit = new int[]{0, 0};

			for (int y = fromY; y <= toY; y += tileHeight) {
				if (this.scanLine(fromX, y, toX, y, -tileWidth, 0, hit)) {
					// Tile type 2 does not block sideways movement here, though isSolidTile counts
					// it as solid.
					if (this.tileType == 2) {
						return false;
					}

					// Puts the left edge at the right side of the hit tile: with tileWidth 16 and
					// a hit at 32 it lands at 48.
					this.stepX = (hit[0] + tileWidth << 10) - (this.posX + (this.offsetX1 << 10));
					return true;
				}
			}

			return false;
		}
	}

	protected boolean resolveRightCollision() {
		if (this.stepX <= 0) {
			return false;
		} else {
			int tileWidth = this.stage.getTileMap().tileWidth;
			int tileHeight = this.stage.getTileMap().tileHeight;
			int fromX = ((this.posX >> 10) + this.offsetX2) / tileWidth * tileWidth;
			int toX = ((this.posX + this.stepX >> 10) + this.offsetX2) / tileWidth * tileWidth;
			int fromY = ((this.posY + this.stepY >> 10) + this.offsetY1 + 2) / tileHeight * tileHeight;
			int toY = ((this.posY + this.stepY >> 10) + this.offsetY2 - 2) / tileHeight * tileHeight;
			int[] hit = new int[]{0, 0};

			for (int y = fromY; y <= toY; y += tileHeight) {
				if (this.scanLine(fromX, y, toX, y, tileWidth, 0, hit)) {
					if (this.tileType == 2) {
						return false;
					}

					// Puts the right edge one pixel before the hit tile: a hit at 64 leaves it at
					// 63.
					this.stepX = (hit[0] - 1 << 10) - (this.posX + (this.offsetX2 << 10));
					return true;
				}
			}

			return false;
		}
	}

	public boolean resolveFloor() {
		if (this.stepY < 0) {
			// Moving up always leaves the ground; grounded is false until a later downward or zero
			// step finds a floor.
			this.wasGrounded = this.grounded;
			this.grounded = false;
			return false;
		} else {
			int tileWidth = this.stage.getTileMap().tileWidth;
			int tileHeight = this.stage.getTileMap().tileHeight;
			// Columns span the body shrunk by 2 pixels each side, and rows run from the feet now
			// to the feet after the step.
			int fromX = ((this.posX + this.stepX >> 10) + this.offsetX1 + 2) / tileWidth * tileWidth;
			int toX = ((this.posX + this.stepX >> 10) + this.offsetX2 - 2) / tileWidth * tileWidth;
			int fromY = ((this.posY >> 10) + this.offsetY2) / tileHeight * tileHeight;
			int toY = ((this.posY + this.stepY >> 10) + this.offsetY2) / tileHeight * tileHeight;
			this.wasGrounded = this.grounded;
			int[] hit = new int[]{0, 0};

			for (int x = fromX; x <= toX; x += tileWidth) {
				if (this.scanLine(x, fromY, x, toY, 0, tileHeight, hit)) {
					this.accelY = 0;
					this.velY = 0;
					// Puts the feet one pixel below the top of the hit tile: a hit at 96 leaves
					// them at 97. Tile type 2 counts as floor here.
					this.stepY = (hit[0] + 1 << 10) - (this.posY + (this.offsetY2 << 10));
					this.grounded = true;
					// snapY only follows the position when the mover was also grounded on the
					// previous check.
					if (this.wasGrounded && this.grounded) {
						this.snapY = this.posY;
					}

					return true;
				}
			}

			// With no floor found gravity becomes the vertical acceleration, so falling speed
			// builds up over later updates.
			this.accelY = this.gravity;
			this.grounded = false;
			return false;
		}
	}

	protected boolean resolveCeiling() {
		if (this.stepY > 0) {
			return false;
		} else {
			int tileWidth = this.stage.getTileMap().tileWidth;
			int tileHeight = this.stage.getTileMap().tileHeight;
			int fromX = ((this.posX + this.stepX >> 10) + this.offsetX1 + 2) / tileWidth * tileWidth;
			int toX = ((this.posX + this.stepX >> 10) + this.offsetX2 - 2) / tileWidth * tileWidth;
			int fromY = ((this.posY >> 10) + this.offsetY1) / tileHeight * tileHeight;
			int toY = ((this.posY + this.stepY >> 10) + this.offsetY1) / tileHeight * tileHeight;
			int[] hit = new int[]{0, 0};

			for (int x = fromX; x <= toX; x += tileWidth) {
				if (this.scanLine(x, fromY, x, toY, 0, -tileHeight, hit)) {
					this.velY = 0;
					this.accelY = 8;
					// Puts the top edge one pixel below the hit tile: tileHeight 16 and a hit at
					// 32 give 49. The small accelY of 8 starts the mover back down.
					this.stepY = (hit[0] + tileHeight + 1 << 10) - (this.posY + (this.offsetY1 << 10));
					return true;
				}
			}

			this.accelY = this.gravity;
			return false;
		}
	}

	// Walks along one axis until a solid tile is found; stores its coordinate and type in hit.
	protected final boolean scanLine(int x1, int y1, int x2, int y2, int dx, int dy, int[] hit) {
		// A non-zero dx scans along row y1 and y2 is not used; otherwise the scan runs down column
		// x1 and x2 is not used. The sign of the step picks the loop direction.
		if (dx != 0) {
			int x;
			if (dx < 0) {
				for (x = x1; x >= x2; x += dx) {
					// tileType is overwritten on each probe, so after the scan it holds the last
					// tile examined, which callers then test.
					this.tileType = this.stage.getTileMap().queryLayers(x, y1);
					if (this.isSolidTile(this.tileType)) {
						hit[0] = x;
						hit[1] = this.tileType;
						return true;
					}
				}

				return false;
			} else {
				for (x = x1; x <= x2; x += dx) {
					this.tileType = this.stage.getTileMap().queryLayers(x, y1);
					if (this.isSolidTile(this.tileType)) {
						hit[0] = x;
						hit[1] = this.tileType;
						return true;
					}
				}

				return false;
			}
		} else {
			int y;
			if (dy < 0) {
				for (y = y1; y >= y2; y += dy) {
					this.tileType = this.stage.getTileMap().queryLayers(x1, y);
					if (this.isSolidTile(this.tileType)) {
						hit[0] = y;
						hit[1] = this.tileType;
						return true;
					}
				}

				return false;
			} else {
				for (y = y1; y <= y2; y += dy) {
					this.tileType = this.stage.getTileMap().queryLayers(x1, y);
					if (this.isSolidTile(this.tileType)) {
						hit[0] = y;
						hit[1] = this.tileType;
						return true;
					}
				}

				return false;
			}
		}
	}

	protected final boolean isTileSolidAt(int x, int y) {
		return this.isSolidTile(this.stage.getTileMap().queryLayers(x, y));
	}

	protected boolean isSolidTile(int tile) {
		// Tile types 1, 2, 3 and 6 block; subclasses can override the set.
		return tile == 1 || tile == 3 || tile == 6 || tile == 2;
	}

	public final boolean isAttached() {
		return this.attached;
	}

	public final boolean isHidden() {
		return this.hidden;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void attach(GameWorld gameWorld) {
		this.attached = true;
		this.stage = gameWorld;
	}

	public void leaveStage() {
		// Hands this mover's type id and definition path back to the stage.
		this.stage.releaseActor(this.typeId, this.definition.path);
	}

	public final void destroy() {
		// After this definition is null, so resetState, setAnimation and leaveStage can no longer
		// be called on this mover.
		this.definition.unlock();
		this.definition = null;
	}

	public final void setTimer(int timer) {
		this.timer = timer;
	}

	public final boolean isTimerExpired() {
		// Decrements before testing: after setTimer(2), calls return false, false, then true.
		--this.timer;
		return this.timer < 0;
	}

	public final int getTimer() {
		return this.timer;
	}

	public static void resetGlobalTimer(int ticks) {
		globalTimer = ticks;
	}

	public static boolean isGlobalTimerExpired() {
		// Counts down a single counter shared by all movers, so each call from any mover uses up
		// one tick.
		--globalTimer;
		return globalTimer < 0;
	}

	public final int findFloorY(Mover mover) {
		int tile;
		int tileHeight = this.stage.getTileMap().tileHeight;
		// Probes below the mover's position for the next tick, in steps of half a tile, until
		// isSolidTile accepts a tile; the body runs at least once.
		int x = mover.posX + mover.velX >> 10;
		int y = mover.posY + mover.velY >> 10;

		do {
			tile = this.stage.getTileMap().queryLayers(x, y);
			y += tileHeight >> 1;
		} while (!mover.isSolidTile(tile));

		// With tileHeight 16 and solid at y 40, y has already advanced to 48, giving 49.
		int floorY = y / tileHeight * tileHeight + 1;
		return floorY << 10;
	}

	public final int getHitStun() {
		return this.hitStun;
	}

	public final void setHitStun(int hitStun) {
		this.hitStun = hitStun;
	}

	public void clearMotion() {
		this.accelY = 0;
		this.accelX = 0;
		this.velY = 0;
		this.velX = 0;
	}

	public final void clampToBounds() {
		if (this.stage.camera.bounded) {
			// Camera limits are pixels, so the edge-adjusted limit is shifted into fixed point
			// before clamping; for example minX 0 with offsetX1 -8 keeps posX at 8192 or more.
			this.posX = Math.max(this.stage.camera.minX - this.offsetX1 << 10, this.posX);
			this.posX = Math.min(this.stage.camera.maxX - this.offsetX2 << 10, this.posX);
		}

	}

	public final void moveTowardPlayer(int speed) {
		int dx = player.posX - this.posX;
		// Aims at the player's vertical middle: the offset sum shifted left by 9 is half of it in
		// fixed point, e.g. -20 and 0 give -10 px.
		int dy = player.posY + (player.offsetY2 + player.offsetY1 << 9) - this.posY;
		// The longer axis moves at full speed, and the other is divided by the same rounded-up
		// step count so both arrive together: dx 50000, dy 10000 and speed 20480 give 3 steps,
		// velX 20480 and velY 3333.
		if (Math.abs(dx) > Math.abs(dy)) {
			int steps = Math.abs(dx) / speed + ((Math.abs(dx) % speed > 0) ? 1 : 0);
			if (steps <= 1) {
				// One step or less covers the whole distance, so the velocity is the remaining gap
				// itself.
				this.velX = dx;
			} else {
				this.velX = dx > 0 ? speed : -speed;
			}

			if (steps != 0) {
				this.velY = dy / steps;
			}
		} else {
			// When dx and dy are both zero, velY becomes 0 and velX keeps its previous value.
			int steps = Math.abs(dy) / speed + ((Math.abs(dy) % speed > 0) ? 1 : 0);
			if (steps <= 1) {
				this.velY = dy;
			} else {
				this.velY = dy > 0 ? speed : -speed;
			}

			if (steps != 0) {
				this.velX = dx / steps;
			}
		}

	}

	public static BattleScene getPlayer() {
		return player;
	}
}
