/*
 * Runs a playable scene. parseData reads the scene header and tile map from a stream and keeps it
 * open, and readActors then reads and attaches the actors and closes it. onEnter builds the camera
 * and the visible list that updateActors and drawActors use each frame. Each frame, updateActors
 * gathers attached actors near the camera plus the controller and pooled spawns, ticks them, and
 * sorts them by posY for drawing. Static tables hold the scene rows, actor pools keyed by path,
 * shared tile images, per-scene removed ids and unlocked-scene bits, so they outlive any one
 * world.
 */
package unnamed;

import hello.PropPath;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameWorld extends Resource implements Screen {
	public Camera camera = null;
	public int sceneId;
	public TileMap tileMap;
	public int actorCount;
	public Mover[] actors;
	/**
	 * Static, so pools built by preloadPool survive across worlds; release only detaches their
	 * members.
	 */
	private static Hashtable actorPools = new Hashtable(1000);
	/**
	 * Pooled spawns from spawnFromPool. updateActors adds them to the visible list every frame
	 * until releaseActor removes them.
	 */
	private Vector pendingActors = new Vector(500);
	public int sceneLevel;
	public int visibleCount;
	public Mover[] visibleActors;
	protected Mover focusActor;
	protected static GameController controller;
	public boolean frozen;
	public boolean waiting;
	public int hitPause;
	/**
	 * Seeded from the actor stream in readActors and pre-incremented by nextObjectId.
	 */
	private int objectCounter;
	private static SpriteSheet effectAnim = null;
	private static String[] sceneNames;
	private static short[][] sceneTable;
	public boolean taskOnOffer;
	private DataInputStream input;
	/**
	 * Tile set whose images sit in tileImages. parseData reloads them only when a scene uses a
	 * different set, and the starting -1 forces a load for the first scene.
	 */
	private static int loadedTileSet = -1;
	public int tileSet;
	private static Image[] tileImages = new Image[2];
	/**
	 * Both tables are indexed by tileSet - 1, so tile sets run from 1 to 3.
	 */
	private static final int[] scrollImageY = {129, 117, 132};
	private static final int[] backgroundY = {-20, 0, 0};
	private int numberTail = 0;
	private int numberHead = 0;
	// ring buffer of floating numbers: value, x, y, life, style, direction
	private static int[][] numberData = new int[6][32];
	private boolean viewLocked;
	// 20 bytes per scene for scenes 0 to 40: ten 16-bit values, -1 marks a free slot
	public static byte[] removedIds = new byte[820];
	/**
	 * Bit set of unlocked-scene flags; 15 bytes hold flags 0 to 119.
	 */
	public static byte[] unlockedScenes = new byte[15];

	public GameWorld(String path, int type, int subtype) {
		super(path, type, subtype);

		try {
			// Static and loaded once for all worlds. A failure is only printed, which leaves the
			// sheet null.
			if(effectAnim == null) {
				ResourceManager2.getInstance();
				effectAnim = (SpriteSheet)ResourceManager2.acquire("/ani/70.xan");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The first byte is an unsigned row count of up to 255. Fields are read as id, tile set byte,
	 * level and a fourth short, but stored in columns 0, 2, 1 and 3.
	 */
	public static boolean loadSceneTable() throws IOException {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN3.xdb"));
		sceneNames = new String[in.readByte() & 255];
		sceneTable = new short[sceneNames.length][4];

		for(int i = 0; i < sceneNames.length; ++i) {
			sceneNames[i] = in.readUTF();
			sceneTable[i][0] = in.readShort();
			sceneTable[i][2] = in.readByte();
			sceneTable[i][1] = in.readShort();
			sceneTable[i][3] = in.readShort();
		}

		in.close();
		return true;
	}

	public static short getSceneValue(int index, int column) {
		return sceneTable[index][column];
	}

	public static String getSceneName(int index) {
		return sceneNames[index];
	}

	public static int getSceneCount() {
		return sceneNames.length;
	}

	/**
	 * Destroys the scene's own actors. Pooled actors are only marked detached, because the static
	 * pools are reused by later worlds.
	 */
	public final void release() {
		for(int i = 0; i < this.actors.length; ++i) {
			if(this.actors[i] != null) {
				this.actors[i].destroy();
				this.actors[i] = null;
			}
		}

		this.actors = null;

		for(int i = 0; i < this.visibleActors.length; ++i) {
			if(this.visibleActors[i] != null) {
				this.visibleActors[i] = null;
			}
		}

		this.visibleActors = null;
		Enumeration keys = actorPools.keys();

		while(keys.hasMoreElements()) {
			Mover[] pool = getPool((String)keys.nextElement());

			for(int i = 0; i < pool.length; ++i) {
				pool[i].attached = false;
			}
		}

		this.tileMap = null;
		this.camera = null;
		super.release();
	}

	public final void setFocus(Mover focus) {
		this.focusActor = focus;
	}

	public static void setController(GameController gameController) {
		controller = gameController;
	}

	/**
	 * The camera starts where the focus actor's edge methods place a view of this size, passed in
	 * fixed point. TileMap.setCamera takes whole pixels.
	 */
	public void onEnter() {
		if(this.tileMap != null) {
			this.camera = new Camera(240, 282, 0, 0, this.tileMap.getPixelWidth(), this.tileMap.getPixelHeight());
			if(this.focusActor != null) {
				int left = this.focusActor.getLeftEdge(this.camera.width << 10);
				int top = this.focusActor.getTopEdge(this.camera.height << 10);
				this.camera.setPosition(left, top);
			}

			TileMap.setCamera(this.camera.x >> 10, this.camera.y >> 10);
		}

		TaskManager.getInstance().world = this;
		this.visibleCount = 0;
		// Starts at 200 slots; addVisible grows it as needed.
		this.visibleActors = new Mover[200];
	}

	public void paint(Graphics g) {
	}

	/**
	 * The black strip from y 282 to 320 fills the area below the camera's 282-pixel view.
	 */
	public static void drawHud(Graphics g) {
		TaskManager.getInstance().updateState();
		TaskManager.getInstance().paint(g);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 282, 240, 38);
	}

	protected final void updateActors() {
		this.visibleCount = 0;

		Mover actor;
		int i;
		for(i = 0; i < this.actorCount; ++i) {
			// Hidden actors are listed even when off screen; the others must pass isOnScreen.
			if((actor = this.actors[i]) != null && actor.isAttached() && (actor.isHidden() || this.isOnScreen(actor))) {
				this.addVisible(actor);
			}
		}

		if(controller != null) {
			this.addVisible((Mover)controller);
		}

		// Pooled spawns skip the on-screen test. The tick loop below skips any that are no longer
		// attached.
		for(i = 0; i < this.pendingActors.size(); ++i) {
			this.addVisible((Mover)this.pendingActors.elementAt(i));
		}

		// Clears the TaskManager flag so that this frame's ticks can set it. The result is kept in
		// taskOnOffer for frames when ticking is skipped.
		TaskManager.getInstance().taskOnOffer = false;

		for(i = 0; i < this.visibleCount; ++i) {
			if((actor = this.visibleActors[i]) != null && actor.isAttached()) {
				if(!this.frozen) {
					actor.update();
					if(!this.waiting) {
						actor.onTick();
					} else {
						// While frozen or waiting, actors are not ticked. Whether a task was on offer
						// in the previous frame is carried forward instead.
						TaskManager.getInstance().taskOnOffer = this.taskOnOffer;
					}
				} else {
					TaskManager.getInstance().taskOnOffer = this.taskOnOffer;
				}
			}
		}

		if(TaskManager.getInstance().taskOnOffer) {
			this.taskOnOffer = true;
		} else {
			this.taskOnOffer = false;
		}

		// The controller is cast to BattleScene, so this method needs a controller of that type.
		BattleScene battle = (BattleScene)controller;
		BattleScene.tickStreakTimer();
		if(!BattleScene.isStreakTimerRunning()) {
			battle.resetStreak();
		}

		// The monster kill count is reset once per frame, after all ticks.
		Monster.resetKillCount();

		// selection sort of the visible actors into drawing order
		for(i = 0; i < this.visibleCount; ++i) {
			// Smallest posY comes first, so actors higher on the map are drawn first and lower
			// ones over them.
			int first = i;

			for(int j = i + 1; j < this.visibleCount; ++j) {
				if(this.isBefore(this.visibleActors[j], this.visibleActors[first])) {
					first = j;
				}
			}

			if(i != first) {
				actor = this.visibleActors[i];
				this.visibleActors[i] = this.visibleActors[first];
				this.visibleActors[first] = actor;
			}
		}

	}

	/**
	 * Non-boss actors count as on screen within 240 pixels left, 360 right, and 320 above or below
	 * the view. For example, a camera at pixel x 100 accepts actor x from -140 to 700. Bosses pass
	 * anywhere from 18 pixels above the map to 320 below it.
	 */
	public final boolean isOnScreen(Mover actor) {
		int actorX = actor.posX >> 10;
		int actorY = actor.posY >> 10;
		int minX;
		int minY;
		int maxX;
		int maxY;
		if(actor instanceof BossEnemy) {
			minX = 0;
			minY = -18;
			maxX = this.tileMap.getPixelWidth();
			maxY = this.tileMap.getPixelHeight() + 320;
		} else {
			minX = (this.camera.x >> 10) - 240;
			minY = (this.camera.y >> 10) - 320;
			maxX = (this.camera.x >> 10) + this.camera.width + 240 + 120;
			maxY = (this.camera.y >> 10) + this.camera.height + 320;
		}

		if(actorX >= minX && actorX <= maxX && actorY >= minY && actorY <= maxY) {
			return true;
		} else {
			return false;
		}
	}

	private void addVisible(Mover actor) {
		if(this.visibleCount >= this.visibleActors.length) {
			// Grows by half, so 200 slots become 300.
			Mover[] grown = new Mover[this.visibleActors.length * 3 / 2];
			System.arraycopy(this.visibleActors, 0, grown, 0, this.visibleActors.length);
			this.visibleActors = grown;
		}

		this.visibleActors[this.visibleCount++] = actor;
	}

	/**
	 * Not final, so a subclass can change the order the sort uses.
	 */
	public boolean isBefore(Mover first, Mover second) {
		if(first.posY < second.posY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws in sorted order and advances animation frames. For each actor with an animation, it
	 * then calls drawArea on every map layer over the actor's rectangle, taken from frame 0, with
	 * the clip set to the map view.
	 */
	public final void drawActors(Graphics g) {
		g.setClip(0, 0, 240, 320);
		int[] bounds = new int[4];

		for(int i = 0; i < this.visibleCount; ++i) {
			Mover actor;
			if((actor = this.visibleActors[i]) != null && actor.isAttached()) {
				// While the view is locked, only monsters, the player and projectiles
				// are drawn.
				if(!this.viewLocked || actor instanceof Monster || actor instanceof BattleScene || actor instanceof Projectile) {
					actor.render(g, this.camera.x >> 10, this.camera.y >> 10);
					// Monsters keep their frame while Monster.isPaused reports true; all other
					// actors advance.
					if(!Monster.isPaused() || !(actor instanceof Monster)) {
						actor.advanceFrame();
					}

					if(actor.animation != null) {
						actor.animation.getBounds(0, bounds);
						int left = (actor.posX >> 10) + bounds[0];
						int right = (actor.posX >> 10) + bounds[2];
						int top = (actor.posY >> 10) + bounds[1];
						int bottom = (actor.posY >> 10) + bounds[3];
						// draw the map layers within the actor's bounds
						TileMap map = this.tileMap;
						g.setClip(0, 0, map.viewWidth, map.viewHeight);

						for(int layer = 0; layer < map.layerCount; ++layer) {
							map.layers[layer].drawArea(g, TileMap.cameraX, TileMap.cameraY, map.viewWidth, map.viewHeight, left, top, right, bottom);
						}
					}
				}
			}
		}

	}

	/**
	 * Stream layout: scene id, a skipped string and short, map count, two skipped booleans, then a
	 * map index if the count is positive. Actor data follows.
	 */
	public final void parseData(DataInputStream in) {
		try {
			this.loadAllChildren();
			this.sceneId = in.readInt();
			int index = findSceneRow(this.sceneId);
			this.sceneLevel = sceneTable[index][1];
			// Scenes 1 and 33 to 40 take the player's level plus one.
			if(this.sceneId >= 33 && this.sceneId <= 40 || this.sceneId == 1) {
				this.sceneLevel = GameScene.player.level + 1;
			}

			int tileIndex = findSceneRow(this.sceneId);
			this.tileSet = sceneTable[tileIndex][2];
			in.readUTF();
			in.readShort();
			byte mapCount = in.readByte();
			// Tile images are reloaded only when the tile set changes, and are copied into
			// GameScene.tileImages too.
			if(loadedTileSet != this.tileSet) {
				tileImages[0] = null;
				tileImages[1] = null;
				loadedTileSet = this.tileSet;
				GameScene.tileImages[0] = tileImages[0] = Image.createImage("/res/tile/b" + (this.tileSet - 1) + ".png");
				GameScene.tileImages[1] = tileImages[1] = Image.createImage("/res/tile/m" + (this.tileSet - 1) + ".png");
			}

			in.readBoolean();
			in.readBoolean();
			if(mapCount > 0) {
				short mapIndex = in.readShort();
				this.tileMap = (TileMap)ResourceManager2.getInstance().loadResource(this.childPaths[mapIndex], this.childTypes[mapIndex], this.childFlags[mapIndex]);
			}

			// Scenes 33 to 39 get no background images.
			if((this.sceneId < 33 || this.sceneId > 39) && tileImages != null && tileImages[0] != null && tileImages[1] != null) {
				this.tileMap.setBackground(tileImages[0], backgroundY[this.tileSet - 1], tileImages[1], scrollImageY[this.tileSet - 1], 5);
			}

			// Kept open so readActors can continue from this point.
			this.input = in;
		} catch (Throwable t) {
			// rethrowUnchecked throws the original Throwable unwrapped, checked IOExceptions
			// included; the throw here only satisfies the compiler.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Returns -1 when no row has the id.
	 */
	private static int findSceneRow(int id) {
		for(int i = 0; i < sceneTable.length; ++i) {
			if(id == sceneTable[i][0]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Each entry is a child index followed by data that the new actor's load reads. Actors are
	 * attached only after all have loaded, and actorCount counts only the ones createMover
	 * returned.
	 */
	public final void readActors() throws IOException {
		short count = this.input.readShort();
		this.objectCounter = this.input.readShort();
		this.actorCount = 0;
		this.actors = new Mover[count];

		for(int i = 0; i < count; ++i) {
			DataInputStream in = this.input;
			EntityDef def = (EntityDef)this.loadChild(in.readShort());
			Mover actor;
			if((actor = ResourceManager.getInstance().createMover(def)) != null) {
				actor.load(in, this);
				this.actors[this.actorCount++] = actor;
			}
		}

		for(int i = 0; i < this.actorCount; ++i) {
			this.actors[i].attach(this);
		}

		// The stream that load kept open for the actors is done with.
		this.input.close();
		this.input = null;
	}

	public final ObjectDef getTask(int index) {
		return (ObjectDef)this.loadChild(index);
	}

	/**
	 * Creates size actors from one definition path; a later call with the same path replaces the
	 * earlier pool.
	 */
	protected static void preloadPool(String path, int size) {
		Mover[] pool = new Mover[size];

		for(int i = 0; i < pool.length; ++i) {
			ResourceManager2.getInstance();
			EntityDef def = (EntityDef)ResourceManager2.acquire(path);
			pool[i] = ResourceManager.getInstance().createMover(def);
		}

		actorPools.put(path, pool);
	}

	private static Mover[] getPool(String path) {
		return (Mover[])actorPools.get(path);
	}

	/**
	 * Hands out the first detached entry with a fresh id, attached and reset, and queues it in
	 * pendingActors. Returns null when the path has no pool or every entry is in use.
	 */
	public final Mover spawnFromPool(String path) {
		Mover[] pool;
		if((pool = getPool(path)) != null) {
			for(int i = 0; i < pool.length; ++i) {
				if(pool[i] != null && !pool[i].isAttached()) {
					pool[i].typeId = this.nextObjectId();
					pool[i].attach(this);
					pool[i].resetState();
					this.pendingActors.addElement(pool[i]);
					return pool[i];
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Scene actors are matched by id first and only detached. Otherwise the pool for the path is
	 * searched, and a match there also leaves pendingActors.
	 */
	public final void releaseActor(int id, String path) {
		if(this.actors == null) {
			System.out.println("GameObject is null\uff01\uff01");
		} else {
			for(int i = 0; i < this.actors.length; ++i) {
				if(this.actors[i] != null && this.actors[i].typeId == id) {
					this.actors[i].attached = false;
					return;
				}
			}

			Mover[] pool = getPool(path);

			for(int i = 0; i < pool.length; ++i) {
				if(pool[i] != null && pool[i].typeId == id) {
					pool[i].attached = false;
					this.pendingActors.removeElement(pool[i]);
					return;
				}
			}

		}
	}

	public abstract void showMessage(int id, String speakerName, String messageText, int messageMode);

	public abstract void showMessageBox(int id, String speakerName, String messageText);

	public abstract boolean isMessageFinished();

	public abstract int getScore();

	public abstract void onTaskCompleted(ObjectDef task);

	public abstract void onTaskAccepted(ObjectDef task);

	public abstract void loadScript(int scriptId, int triggerMode, int left, int top, int width, int height);

	public abstract void showText(String text, int duration, int outlineColor, int textColor);

	public final void refreshCreatures() {
		for(int i = 0; i < this.visibleCount; ++i) {
			Mover actor;
			if((actor = this.visibleActors[i]) != null && actor instanceof Creature) {
				((Creature)actor).refresh();
			}
		}

	}

	/**
	 * A negative index means no drop.
	 */
	public final PartCollector spawnEquipmentDrop(int index) {
		if(index < 0) {
			return null;
		} else {
			return (PartCollector)this.spawnFromPool(PropPath.propPath(index, 0));
		}
	}

	public abstract void startStage(int stage, int x, int y, int mode);

	/**
	 * Scene id goes in the upper 16 bits and the counter below: scene 5 with counter 12 gives 5 *
	 * 65536 + 13 = 327693.
	 */
	public final int nextObjectId() {
		return (this.sceneId << 16) + ++this.objectCounter;
	}

	public final Camera getCamera() {
		return this.camera;
	}

	public final TileMap getTileMap() {
		return this.tileMap;
	}

	/**
	 * Walks the slots from tail to head, decrementing each life before use. An entry starts at 8,
	 * so it is drawn 8 times, at lives 7 down to 0; at -1 the tail moves past it. Entries expire
	 * in the order they were added, because each starts at the same life.
	 */
	public final void drawFloatingNumbers(Graphics g) {
		if(this.numberHead == this.numberTail) {
			return;
		}

		int head = this.numberHead & 31;

		for(int slot = this.numberTail & 31; slot != head; slot++, slot &= 31) {
			int life = --numberData[3][slot];
			if(life >= 0) {
				int anchor = -1;
				int style = numberData[4][slot];
				int direction = numberData[5][slot];
				switch(style) {
					case 0:
						anchor = 0;
						break;
					case 1:
						anchor = 20;
						break;
					default:
						break;
				}

				// Stored positions are fixed-point world coordinates. The offset from the camera
				// is shifted down to screen pixels.
				int screenX = numberData[1][slot] - this.camera.x >> 10;
				int screenY = numberData[2][slot] - this.camera.y >> 10;
				int value = numberData[0][slot] & Integer.MAX_VALUE;
				// the sign bit marks a number drawn with an icon
				if((numberData[0][slot] & 0x80000000) != 0) {
					int iconY;
					if(style == 0) {
						iconY = screenY + 32;
					} else {
						iconY = screenY + 25;
					}

					effectAnim.paintFrame(g, screenX - 11, iconY, 11, GameCanvas.getInstance().frameCount % effectAnim.getFramePartCount(11), 0);
					DrawUtil.drawNumber(g, GameScreen.counterSprite, anchor, screenX, screenY, value, false);
				} else {
					DrawUtil.drawNumber(g, GameScreen.counterSprite, anchor, screenX, screenY, value, false);
				}

				// Direction 1 drifts left and any other value drifts right, by a random
				// whole-pixel amount each frame.
				if(direction == 1) {
					numberData[1][slot] -= RandomUtil.sharedNextInt(5) + 3 << 10;
				} else {
					numberData[1][slot] += RandomUtil.sharedNextInt(5) + 3 << 10;
				}

				// The number rises while life is 4 or more and falls for its last frames.
				if(life < 4) {
					numberData[2][slot] += RandomUtil.sharedNextInt(5) + 5 << 10;
				} else {
					numberData[2][slot] -= RandomUtil.sharedNextInt(7) + 6 << 10;
				}
			} else {
				++this.numberTail;
			}
		}
	}

	public final void addFloatingNumber(int x, int y, int value, int style, int direction) {
		++this.numberHead;
		// Full when the head would reach the tail's slot: 31 entries at most are kept.
		if((this.numberHead & 31) == (this.numberTail & 31)) {
			--this.numberHead;
		} else {
			// head was already advanced, so head - 1 is the new entry's slot.
			int slot = this.numberHead - 1 & 31;
			numberData[0][slot] = value;
			numberData[1][slot] = x;
			numberData[2][slot] = y;
			numberData[3][slot] = 8;
			numberData[4][slot] = style;
			numberData[5][slot] = direction;
		}
	}

	public final void lockView() {
		this.viewLocked = true;
	}

	public final void unlockView() {
		this.viewLocked = false;
	}

	public final boolean isViewLocked() {
		return this.viewLocked;
	}

	public final void setHitPause(int value) {
		this.hitPause = value;
	}

	public final void recordRemoved(int value) {
		for(int i = 0; i < 20; i += 2) {
			// Only the high byte is tested for the free marker. removedIds starts as zeros, so
			// clearRemoved must run first or nothing is ever recorded.
			if(removedIds[20 * this.sceneId + i] == -1) {
				removedIds[20 * this.sceneId + i] = (byte)(value >> 8);
				removedIds[20 * this.sceneId + i + 1] = (byte)value;
				return;
			}
		}

	}

	public final boolean isRemoved(int value) {
		for(int i = 0; i < 20; i += 2) {
			// Rebuilds the signed 16-bit value from its two bytes and compares it with value cut
			// to 16 bits. A free slot reads as -1, so a value of -1 or 0xFFFF matches it.
			if((removedIds[20 * this.sceneId + i] << 8 | removedIds[20 * this.sceneId + i + 1] & 0xff) == (short)value) {
				return true;
			}
		}

		return false;
	}

	public static void clearRemoved() {
		for(int i = 0; i < removedIds.length; ++i) {
			removedIds[i] = -1;
		}

	}

	/**
	 * Returns 0 while any attached monster remains among the scene's own actors, and 1 otherwise;
	 * pooled spawns are not checked.
	 */
	public final int getMonsterClearState() {
		for(int i = 0; i < this.actorCount; ++i) {
			Mover actor;
			if((actor = this.actors[i]) != null && actor instanceof Monster && actor.isAttached()) {
				return 0;
			}
		}

		return 1;
	}

	/**
	 * Uses byte flag / 8, bit flag % 8, so flag 10 sets bit 2 of byte 1.
	 */
	public static void unlockScene(int flag) {
		unlockedScenes[flag / 8] = (byte)(unlockedScenes[flag / 8] | 1 << flag % 8);
	}

	public static boolean isSceneUnlocked(int flag) {
		if((unlockedScenes[flag / 8] & 1 << flag % 8) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public abstract void setClosed(boolean closed);

	/**
	 * The generic cast lets a checked Throwable escape a method that declares none.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
