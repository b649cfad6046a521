/*
 * Runs the player character: each tick it turns key input into an action state machine, moves the
 * body through tile collision, takes hits, tracks level and stats, and saves and loads progress.
 * onTick switches on action and mostly ends in resolveTurn, which maps the current key state to
 * movement, jumps, skill starts or potion use. A running skill is a Projectile held in
 * currentSkill while action is 2 or 11. update adds speed into stepX and stepY, lets
 * applyCollisions clip or snap those steps against the tile map, and only then adds them to the
 * position. The static design tables, unlock flags, checkpoint flags and skill levels are shared
 * by all instances; saveData writes them and loadData reads them back in one fixed byte order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Positions, speeds and steps are fixed point with 10 fraction bits, so posX >> 10 is a pixel and
 * a speed of 8192 moves 8 pixels per update.
 */
public final class BattleScene extends ProgressActor implements GameController, Painter {
	/**
	 * Shared generator made by the first constructor call; takeHit uses it for the evade, heal and
	 * mp rolls.
	 */
	private static RandomUtil random;
	/**
	 * Filled by loadDesignTables from _DESIGN0: one UTF name per row, with the row's bytes in
	 * dataBytes at the same index.
	 */
	private static String[] dataNames;
	/**
	 * Rows of 18 bytes each, read through getDesignByte with the COLUMN_ constants below as column
	 * indices.
	 */
	private static byte[][] dataBytes;
	public static int STATE_IDLE = 0;
	public static int COLUMN_GROUND_PUSH = 1;
	public static int COLUMN_AIR_PUSH = 2;
	public static int COLUMN_GROUND_LIFT = 3;
	public static int COLUMN_AIR_LIFT = 4;
	public static int COLUMN_PUSH_TIME = 5;
	public static int COLUMN_DELAY = 6;
	public static int COLUMN_GROUND_FRAME = 8;
	public static int COLUMN_AIR_FRAME = 9;
	public static int COLUMN_GROUND_END_FRAME = 11;
	public static int COLUMN_AIR_END_FRAME = 12;
	public static int COLUMN_ANIMATION = 13;
	public static int COLUMN_SPAWN = 14;
	public static int COLUMN_ALT_SPAWN = 16;
	public static int STATE_END = 17;
	/**
	 * Rows of 9 shorts from _DESIGN8; applyEquipBonus reads its refine bonuses here, ten rows for
	 * each accessory slot.
	 */
	private static short[][] dataShorts;
	public static byte DIR_NONE = 0;
	public static byte DIR_LEFT = 2;
	public static byte DIR_UP = 6;
	/**
	 * Column of dataShorts that holds the refine bonus; with 9 columns per row it is the last one.
	 */
	public static byte COLUMN_REFINE_BONUS = 8;

	/**
	 * recalcStats reads only its first four entries and counts only those marked equipped.
	 */
	public Inventory equipmentBag;
	public Inventory itemBag;
	/**
	 * Raised by 2 for each hit taken and capped at 60; the finisher on key state 512 needs exactly
	 * 60 and then zeroes it.
	 */
	public int comboCount;
	/**
	 * Set by collideGround on tile types 3 and 6; it lowers the side-collision band and slows
	 * horizontal steps.
	 */
	private boolean onSlope;
	private boolean slopeForward;
	/**
	 * Lets the airborne skill fire once per airtime; set in resolveTurn, cleared by onLanding.
	 */
	private boolean airSkillUsed;
	/**
	 * Current and best kill streak; incrementStreak raises both, and skill use or a new spawn
	 * drops streak to 0.
	 */
	private int streak;
	private int bestStreak;
	private int attackBonus;
	private int defenseBonus;
	private int hpBonus;
	private int mpBonus;
	/**
	 * Skill in progress; onTick advances it until advance() returns true, and resetActionState
	 * stops it and takes it off the stage.
	 */
	private Projectile currentSkill;
	private SpriteSheet promptAnim;
	/**
	 * One-shot push set by setHold; the next update adds holdOffset to the step and clears the
	 * flag.
	 */
	private boolean holdActive = false;
	private boolean doubleJumped;
	/**
	 * Skill waiting for confirmation in action 11; it chooses both the confirm key in onTick and
	 * the prompt frames in render.
	 */
	private int pendingSkill;
	/**
	 * Set once the prompted skill has finished its phase 4 wait; startSkill clears it.
	 */
	private boolean actionReady;
	public boolean promptVisible;
	/**
	 * Phase of action 11: 0 waits for input, 3 runs the skill, 4 waits for the timer.
	 */
	private int actionPhase;
	/**
	 * Kept after clearNearbyNpc; only subState decides whether the action key talks to it.
	 */
	private Mover nearbyNpc;
	/**
	 * Already shifted into fixed point by setHold.
	 */
	private int holdOffset;
	/**
	 * Set by the second press in a row of one direction; keeps getLeftX moving the camera until it
	 * reaches its target.
	 */
	private boolean cameraLag;
	/**
	 * Counts taps that fell inside the double-tap window; setAction clears it on jumps and
	 * landings.
	 */
	private byte doubleTapCount;
	/**
	 * Frame counts of the last recorded left and right taps; 0 when cleared by the opposite
	 * direction.
	 */
	private int leftTapTime = 0;
	private int rightTapTime = 0;
	/**
	 * Presses in a row per direction; reset to 0 when no key is held on the ground.
	 */
	private int leftPressCount;
	private int rightPressCount;
	private boolean physicsEnabled;
	/**
	 * Position at the start of the last update that began grounded, taken before the step is
	 * added.
	 */
	public int groundX;
	public int groundY;
	/**
	 * Counts type-2 floor hits while dropping through in action 10; the fifth hit lands the
	 * player.
	 */
	private int dropThroughHits;
	private boolean preferEven = true;
	public int expToNext;
	public int hp, mp, exp, gold;
	public int attack, defense, critBase;
	public boolean fastMode;
	/**
	 * Set by takeHit from the attacker's hit stun just before action 51 uses it as the timer
	 * length.
	 */
	private static int stunTime;
	/**
	 * Overlay flags drawn by render and cleared when effectTimer runs out.
	 */
	private boolean healEffect;
	private boolean mpRestoreEffect;
	private boolean evadeEffect;
	/**
	 * One countdown shared by all overlays; each active group takes one off it per render, so two
	 * overlays at once run it down twice as fast.
	 */
	private int effectTimer = 0;
	/**
	 * Row 0 holds the scene id of each checkpoint, rows 1 and 2 the coordinates passed to
	 * startStage; the column is the checkpoint index.
	 */
	private static final short[][] checkpoints = {{0, 4, 20, 28}, {115, 168, 115, 188}, {292, 319, 262, 266}};
	/**
	 * One byte per checkpoint column, 1 once reached; setupPlayer sets it, findCheckpoint reads
	 * it, and it is saved and loaded.
	 */
	private static byte[] checkpointReached = new byte[4];
	/**
	 * Action that was current when the running skill started; a reverse tap passes it on to skill
	 * 6.
	 */
	private int returnState;
	public boolean chainedOnce;
	/**
	 * Set to 26 by a landed hit and decremented every tick; render blinks while it is positive.
	 */
	private int hitTimeout;
	private boolean pickupEffect;
	private boolean hpPotionEffect;
	private boolean mpPotionEffect;
	/**
	 * Set from outside to make takeHit ignore all hits; stepToward clears it.
	 */
	private boolean ignoreHits;
	private boolean drawn = true;
	/**
	 * While false resolveTurn ignores all keys; takeHit sets it true again.
	 */
	private boolean inputEnabled;
	/**
	 * Shared countdown; only while it is positive can incrementStreak add to the streak.
	 */
	private static int streakTimer;
	/**
	 * Level per skill slot from SkillRegistry.getSlotForSkill, from 0 up to 3.
	 */
	private static byte[] skillLevels = new byte[8];
	/**
	 * Base evade percent before the refine bonus, set to 5 by recalcStats.
	 */
	private int evadeBase;
	/**
	 * Saved in 3 bytes, so only its low 24 bits survive a save.
	 */
	public int charge;
	/**
	 * Index i is true when accessory type 1080 + i is equipped; takeHit checks slots 1 and 2.
	 */
	private boolean[] accessoryWorn = new boolean[4];
	/**
	 * Refine bonuses from dataShorts, added to the base value in bonusFor; recalcStats zeroes them
	 * first.
	 */
	private int critBonus = 0;
	private int healBonus = 0;
	private int mpRestoreBonus = 0;
	private int evadeBonus = 0;
	/**
	 * Counts down each tick; takeHit ignores hits while it is positive.
	 */
	private short invulnTimer = 0;
	/**
	 * Bit set of 16 unlock flags: flag f is bit f % 8 of byte f / 8, so flag 11 is bit 3 of byte
	 * 1.
	 */
	private static byte[] unlockFlags = new byte[2];

	/**
	 * Each player gets two 30-slot bags that refer back to it.
	 */
	public BattleScene(final EntityDef entityDef) {
		super(entityDef);
		this.equipmentBag = new Inventory(30, this);
		this.itemBag = new Inventory(30, this);
		if (BattleScene.random == null) {
			BattleScene.random = new RandomUtil();
		}
	}

	/**
	 * Loads both design tables in full before any getter is called, and returns true once both
	 * streams are read. A short read throws IOException, and the finally blocks still close each
	 * stream.
	 */
	public static boolean loadDesignTables() throws IOException {
		final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN0.xdb"));
		try {
			// Masking with 255 reads the count byte as unsigned, so a table can hold up to 255
			// rows.
			final int count = dataInputStream.readByte() & 255;
			BattleScene.dataNames = new String[count];
			BattleScene.dataBytes = new byte[count][18];
			for (int i = 0; i < count; ++i) {
				BattleScene.dataNames[i] = dataInputStream.readUTF();
				// Row 0's length, 18, stands for every row, since all rows were made the same
				// size.
				for (int j = 0; j < BattleScene.dataBytes[0].length; ++j) {
					BattleScene.dataBytes[i][j] = dataInputStream.readByte();
				}
			}
		} finally {
			dataInputStream.close();
		}
		final DataInputStream dataInputStream2 = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN8.xdb"));
		try {
			// The same unsigned count byte sizes the short table; readShort reads two bytes high
			// byte first.
			BattleScene.dataShorts = new short[dataInputStream2.readByte() & 255][9];
			for (int row = 0; row < BattleScene.dataShorts.length; ++row) {
				for (int col = 0; col < 9; ++col) {
					BattleScene.dataShorts[row][col] = dataInputStream2.readShort();
				}
			}
		} finally {
			dataInputStream2.close();
		}
		return true;
	}

	/**
	 * Works only after loadDesignTables has run; before that dataShorts is null.
	 */
	public static short getDesignShort(final int row, final int column) {
		return BattleScene.dataShorts[row][column];
	}

	public static int getDesignRows() {
		return BattleScene.dataShorts.length;
	}

	public static byte getDesignByte(final int row, final int column) {
		return BattleScene.dataBytes[row][column];
	}

	/**
	 * Places the player anew: skills are re-registered quietly before the base spawn, then motion,
	 * streak, visibility, hit immunity and physics are reset and the prompt animation used by
	 * render is loaded.
	 */
	@Override
	public final void spawn(final int flags, final int x, final int y) {
		this.maxHp = 0;
		this.maxMp = 0;
		this.registerSkills(false);
		super.spawn(flags, x, y);
		this.streak = 0;
		BattleScene.streakTimer = 0;
		this.accelY = 0;
		this.accelX = 0;
		this.velY = 0;
		this.velX = 0;
		this.inputEnabled = true;
		this.drawOrder = 1;
		this.drawn = true;
		this.ignoreHits = false;
		this.physicsEnabled = true;
		this.resetInvulnerability();
		this.promptAnim = (SpriteSheet) ResourceManager2.getInstance().loadByExtension("/ani/71.xan");
	}

	/**
	 * Any nonzero mode sets the frame's top bit, the same bit setAnim sets for facing 1; mode 0
	 * changes nothing.
	 */
	public final void setCombatMode(final int mode) {
		if (mode != 0) {
			this.setFrame(this.frame | 0x80000000);
		}
	}

	/**
	 * Base skills 0 to 6 and 9, 10, 13, 18 are always registered. Skills 7, 8 and 11 (11 with 12)
	 * need their unlock flag, and only those three can show a message, so a level-up announces
	 * just the unlocked ones.
	 */
	public final void registerSkills(final boolean showMessage) {
		SkillRegistry.getInstance().register(this, 0, 1, false);
		SkillRegistry.getInstance().register(this, 1, 1, false);
		SkillRegistry.getInstance().register(this, 2, 1, false);
		SkillRegistry.getInstance().register(this, 3, 1, false);
		SkillRegistry.getInstance().register(this, 4, 1, false);
		SkillRegistry.getInstance().register(this, 5, 1, false);
		SkillRegistry.getInstance().register(this, 6, 0, false);
		if (isFlagSet(7)) {
			SkillRegistry.getInstance().register(this, 7, 0, showMessage);
		}
		if (isFlagSet(8)) {
			SkillRegistry.getInstance().register(this, 8, 0, showMessage);
		}
		if (isFlagSet(11)) {
			SkillRegistry.getInstance().register(this, 11, 0, showMessage);
			SkillRegistry.getInstance().register(this, 12, 0, false);
		}
		SkillRegistry.getInstance().register(this, 9, 0, false);
		SkillRegistry.getInstance().register(this, 10, 0, false);
		SkillRegistry.getInstance().register(this, 13, 0, false);
		SkillRegistry.getInstance().register(this, 18, 0, false);
	}

	/**
	 * Cooldowns and the immunity timer count down first, then the branch for the current action
	 * runs; most branches end in resolveTurn so input is read in the same tick.
	 */
	@Override
	public final void onTick() {
		SkillRegistry.getInstance().tickCooldowns();
		if (this.invulnTimer > 0) {
			--this.invulnTimer;
		}
		--this.hitTimeout;
		switch (this.action) {
			case 0:
			case 1: {
				this.resolveTurn();
				return;
			}
			case 2: {
				// Action 2 runs the skill. When advance returns true the skill is done: on the
				// ground the player goes idle, in the air into falling state 4. With no skill at
				// all the streak is dropped and the state reset.
				if (this.currentSkill != null && this.currentSkill instanceof Projectile) {
					if (this.currentSkill.advance()) {
						this.currentSkill.cancelChain();
						this.currentSkill = null;
						if (this.grounded) {
							this.resetActionState();
						}
						else {
							this.setAction(4, this.facing);
						}
					}
				}
				else {
					BattleScene.streakTimer = 0;
					this.streak = 0;
					this.resetActionState();
				}
				this.resolveTurn();
				return;
			}
			case 3: {
				// A rising jump turns into falling state 4 once speed plus gravity points down.
				if (this.isFalling()) {
					this.setAction(4, this.facing);
				}
				this.resolveTurn();
				return;
			}
			case 4: {
				// When the falling animation (anim 3, set by setAction) ends, anim 4 is shown
				// instead.
				if (this.isAnimDone()) {
					this.setAnim(4, this.facing);
				}
				this.resolveTurn();
				return;
			}
			case 5:
			case 9: {
				// The landing states 5 and 9 go idle once their animation ends, and that tick
				// reads no input.
				if (this.isAnimDone()) {
					this.setAction(0, this.facing);
					return;
				}
				break;
			}
			case 7: {
				// The double-jump rise turns into state 8 at its peak; state 8 then resets
				// vertical speed to 4096 (4 pixels) every tick, so it does not speed up.
				if (this.isFalling()) {
					this.accelY = 0;
					this.setAction(8, this.facing);
				}
				this.resolveTurn();
				return;
			}
			case 8: {
				this.accelY = 0;
				this.velY = 4096;
				this.resolveTurn();
				return;
			}
			case 11: {
				final int keyState = KeyQueue.getInstance().getKeyState();
				// Phase 0 waits for the confirm input that matches pendingSkill, phase 3 runs the
				// action, and phase 4 waits out the timer before isFinished turns true.
				switch (this.actionPhase) {
					case 0: {
						// The UI stays paused until the matching confirm input arrives.
						GameScene.uiRenderer.paused = true;
						switch (this.pendingSkill) {
							case 7: {
								// Skill 7 is confirmed by a double tap in either direction; for
								// direction 2 the key queue is reset even when the tap did not
								// count.
								if (keyState == 2) {
									if (this.isDoubleTap(2)) {
										this.velX = 0;
										this.velY = 0;
										this.doubleTapCount = 0;
										this.startAction(this.pendingSkill, 0, true);
										GameScene.uiRenderer.paused = false;
										this.action = 11;
										this.actionPhase = 3;
									}
									KeyQueue.getInstance().reset();
									return;
								}
								if (keyState == 1 && this.isDoubleTap(1)) {
									this.velX = 0;
									this.velY = 0;
									this.doubleTapCount = 0;
									this.startAction(this.pendingSkill, 0, true);
									GameScene.uiRenderer.paused = false;
									this.action = 11;
									this.actionPhase = 3;
									return;
								}
								break;
							}
							case 8: {
								// Skills 8 and 11 are confirmed by the same key states that start
								// them in resolveTurn.
								if (keyState == 32768) {
									KeyQueue.getInstance().reset();
									this.startAction(this.pendingSkill, 0, true);
									this.action = 11;
									this.actionPhase = 3;
									GameScene.uiRenderer.paused = false;
									return;
								}
								break;
							}
							case 11: {
								if (keyState == 131072) {
									this.startAction(this.pendingSkill, 0, true);
									this.action = 11;
									KeyQueue.getInstance().reset();
									this.actionPhase = 3;
									GameScene.uiRenderer.paused = false;
								}
								break;
							}
							default:
								break;
						}
						return;
					}
					case 3: {
						// On completion skill 11 also goes idle and gets a 25-tick wait; every
						// skill then moves on to phase 4 and drops the streak.
						if (this.currentSkill != null && this.currentSkill instanceof Projectile) {
							if (this.currentSkill.advance()) {
								this.currentSkill.cancelChain();
								this.currentSkill = null;
								if (this.pendingSkill == 11) {
									this.resetActionState();
									this.setTimer(25);
								}
								this.action = 11;
								this.actionPhase = 4;
								BattleScene.streakTimer = 0;
								this.streak = 0;
								return;
							}
							break;
						}
						// If no skill object was made, a 3-tick wait takes the place of the run.
						this.setTimer(3);
						this.actionPhase = 4;
						BattleScene.streakTimer = 0;
						this.streak = 0;
						return;
					}
					case 4: {
						// actionReady is what isFinished reports; the prompt hides and the view is
						// unlocked before the state goes idle.
						if (this.isTimerExpired()) {
							this.actionReady = true;
							this.promptVisible = false;
							this.stage.unlockView();
							this.resetActionState();
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			case 51: {
				// In the stun state subState is a sub-phase: 0 plays anim 22 for 4 more
				// ticks, and any other value returns to idle.
				switch (this.subState) {
					case 0: {
						// Both stun steps need the timer and the animation to finish, so the stun
						// lasts at least stunTime ticks plus 4.
						if (this.isTimerExpired() && this.isAnimDone()) {
							this.setAnim(22, this.facing);
							this.setTimer(4);
							this.subState = 3;
							return;
						}
						break;
					}
					default: {
						if (this.isTimerExpired() && this.isAnimDone()) {
							this.resetActionState();
							return;
						}
						break;
					}
				}
				break;
			}
			case 57: {
				// After the 15-tick death timer and animation the player comes back with 1 hp. If
				// the checkpoint found is index 0, hp and mp are refilled, the screen closes and a
				// new game starts; otherwise the help screen opens.
				if (this.isTimerExpired() && this.isAnimDone()) {
					final int checkpoint = this.findCheckpoint();
					this.setAction(0, 0);
					this.hp = 1;
					if (checkpoint == 0) {
						this.hp = this.maxHp;
						this.mp = this.maxMp;
						((GameScreen) this.stage).setClosed(true);
						GameScreen.game.startNewGame();
						break;
					}
					GameScene.uiRenderer.showHelpScreen();
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Puts the player into action 11, the prompted skill state, with the view locked until phase 4
	 * ends; callers poll isFinished to learn when it is done.
	 */
	public final void startSkill(final int skill) {
		// resetActionState sets action to 0 and a dropped special unlocks the view, so the lock,
		// pendingSkill and action 11 must be assigned after it.
		this.actionPhase = 0;
		this.resetActionState();
		this.stage.lockView();
		this.pendingSkill = skill;
		this.actionReady = false;
		this.promptVisible = true;
		this.action = 11;
	}

	public final boolean isFinished() {
		return this.actionReady;
	}

	/**
	 * The push lasts one update and goes the way the player faces, e.g. setHold(3) adds 3072 to a
	 * single step. getLeftX also treats it as movement.
	 */
	public final void setHold(final int pixels) {
		this.holdActive = true;
		this.holdOffset = pixels << 10;
	}

	public final void clearHold() {
		this.holdActive = false;
	}

	/**
	 * Only a Guardian neighbour is told to end its talk; other neighbours are left as they are.
	 */
	public final void endNpcTalk() {
		if (this.nearbyNpc != null && this.nearbyNpc instanceof Guardian) {
			((Guardian) this.nearbyNpc).endTalk();
		}
	}

	/**
	 * Turns the current key state into at most one response per tick. During a skill (action 2) a
	 * polled tap opposite the facing starts skill 6 with the saved returnState. Other keys are
	 * compared for equality with each case, and most cases do nothing while a skill runs.
	 */
	private void resolveTurn() {
		if (!this.inputEnabled) {
			return;
		}
		final int keyState = KeyQueue.getInstance().getKeyState();
		final int pollKey = KeyQueue.getInstance().pollKey();
		boolean reversePressed = false;
		if (this.action == 2) {
			int backKey;
			// Facing 1 moves toward negative x, so its back key is 2, and for facing 0 it is 1.
			if (this.facing == 1) {
				backKey = 2;
			}
			else {
				backKey = 1;
			}
			if (backKey == pollKey) {
				reversePressed = true;
			}
		}
		if (reversePressed) {
			this.tryUseSkill(6, this.returnState);
			return;
		}
		switch (keyState) {
			case 0: {
				// With no key held on the ground the press counters and the action reset at once,
				// so walking stops without sliding.
				if (this.action != 2 && !this.isAirborne()) {
					this.rightPressCount = 0;
					this.leftPressCount = 0;
					this.resetActionState();
					return;
				}
				break;
			}
			case 1: {
				if (this.action == 2) {
					return;
				}
				// Clearing the opposite tap time means alternating left and right never counts as
				// a double tap.
				this.clearOtherTapTime(1);
				if (this.isDoubleTap(1)) {
					this.velX = 0;
					this.velY = 0;
					this.doubleTapCount = 0;
					// A double tap starts skill 7 and remembers the current action to return to.
					this.tryUseSkill(7, this.action);
					return;
				}
				// A turn in the air only flips the facing and keeps the current animation; a
				// second press in a row also sets cameraLag so getLeftX starts following.
				this.leftPressCount++;
				if (this.action != 1 || this.facing != 1) {
					if (!this.isAirborne() && this.leftPressCount > 1) {
						this.setAction(1, 1);
						this.setAnim(1, 1);
					}
					else {
						this.setAnim(this.frame, 1);
					}
				}
				if (this.leftPressCount >= 2) {
					this.cameraLag = true;
				}
				if (!this.isAirborne()) {
					this.setAction(1, 1);
					if (this.frame != 1) {
						this.setAnim(1, 1);
					}
					// Ground walking speed is 8192 (8 pixels) and zeroes vertical speed; steering
					// in the air uses 9216 and keeps the fall going.
					this.velX = -8192;
					this.velY = 0;
					return;
				}
				this.velX = -9216;
				return;
			}
			case 2: {
				if (this.action == 2) {
					return;
				}
				this.clearOtherTapTime(2);
				if (this.isDoubleTap(2)) {
					this.velX = 0;
					this.velY = 0;
					this.doubleTapCount = 0;
					this.tryUseSkill(7, this.action);
					return;
				}
				this.rightPressCount++;
				if (this.action != 1 || this.facing != 0) {
					if (!this.isAirborne() && this.rightPressCount > 1) {
						this.setAction(1, 0);
						this.setAnim(1, 0);
					}
					else {
						this.setAnim(this.frame, 0);
					}
				}
				if (this.rightPressCount >= 2) {
					this.cameraLag = true;
				}
				if (!this.isAirborne()) {
					this.setAction(1, 0);
					if (this.frame != 1) {
						this.setAnim(1, 0);
					}
					this.velX = 8192;
					this.velY = 0;
					return;
				}
				this.velX = 9216;
				return;
			}
			case 4: {
				if (this.action == 2) {
					return;
				}
				// A jump key is ignored after a double jump. From states 3 to 5 it turns into
				// double jump 7, otherwise into a normal jump 3; both start at -34816, 34 pixels
				// up per update before gravity.
				if (!this.doubleJumped) {
					if (this.canDoubleJump()) {
						this.doubleJumped = true;
						this.velY = -34816;
						this.setAction(7, this.facing);
					}
					else {
						this.velY = -34816;
						this.setAction(3, this.facing);
					}
				}
				// Clearing the key state makes a held jump key fire only once.
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			case 8: {
				if (this.action == 2) {
					return;
				}
				// Down on idle ground over tile type 2 starts state 10, and collideGround lets the
				// player fall through the first four floor hits.
				if (this.action == 0 && this.collideGround() && this.tileType == 2) {
					this.setAction(10, this.facing);
				}
				// Down in state 8 ends the slow descent and goes back to a normal fall.
				if (this.action == 8) {
					this.setAction(4, this.facing);
				}
				this.velX = 0;
				return;
			}
			case 16: {
				if (this.action == 2) {
					return;
				}
				switch (this.subState) {
					case 0: {
						if (this.action != 1 && this.action != 0) {
							// The airborne skill can be used once per airtime. onLanding clears
							// airSkillUsed.
							if (this.action >= 3 && this.action <= 9 && !this.airSkillUsed) {
								this.airSkillUsed = true;
								this.tryUseSkill(5, this.action);
								((GameScreen) this.stage).resetKeys();
								KeyQueue.getInstance().clearKeyState();
								return;
							}
							break;
						}
						// From idle or walking the action key stops the player and starts the
						// basic skill 0.
						this.velY = 0;
						this.velX = 0;
						this.tryUseSkill(0, this.action);
						return;
					}
					case 1: {
						// subState 1 means an NPC is in range, and the action key starts talking to it.
						if (this.nearbyNpc instanceof Guardian) {
							((Guardian) this.nearbyNpc).setAction(1);
						}
						this.resetActionState();
						((GameScreen) this.stage).resetKeys();
						KeyQueue.getInstance().clearKeyState();
						break;
					}
					default:
						break;
				}
				return;
			}
			case 32: {
				if (GameMenu.firstPotionType > 0) {
					if (SkillRegistry.getInstance().getCooldown(SkillRegistry.getSlotForSkill(28)) <= 0) {
						// The HP potion item id is firstPotionType+1999, so level 1 uses 2000. It heals
						// 25% of max HP per level, for example 100 at a cap of 400. Level 1 cools
						// down for 91 ticks and higher levels for 195.
						this.itemBag.consume(this.itemBag.findIndex(GameMenu.firstPotionType + 1999), 1);
						// Each use takes one from the count; at zero the slot is emptied and the
						// key does nothing until it is filled again.
						GameMenu.firstPotionCount--;
						if (GameMenu.firstPotionType == 1) {
							SkillRegistry.setCooldown(28, 91);
						}
						else {
							SkillRegistry.setCooldown(28, 195);
						}
						this.healHp(25 * this.maxHp * GameMenu.firstPotionType / 100);
						this.hpPotionEffect = true;
						this.effectTimer = 20;
						if (GameMenu.firstPotionCount <= 0) {
							GameMenu.firstPotionType = 0;
						}
					}
				}
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			case 64: {
				if (GameMenu.secondPotionType > 0) {
					if (SkillRegistry.getInstance().getCooldown(SkillRegistry.getSlotForSkill(29)) <= 0) {
						// The MP potion item id is secondPotionType+2001. It restores 20% of max MP per
						// level, for example 40 at a cap of 100 and level 2.
						this.itemBag.consume(this.itemBag.findIndex(GameMenu.secondPotionType + 1999 + 2), 1);
						GameMenu.secondPotionCount--;
						if (GameMenu.secondPotionType == 1) {
							SkillRegistry.setCooldown(29, 91);
						}
						else {
							SkillRegistry.setCooldown(29, 195);
						}
						this.healMp(20 * this.maxMp * GameMenu.secondPotionType / 100);
						this.mpPotionEffect = true;
						this.effectTimer = 20;
						if (GameMenu.secondPotionCount <= 0) {
							GameMenu.secondPotionType = 0;
						}
					}
				}
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			case 512: {
				// The finisher skill 9 needs a full combo of 60 and ground under the player; the
				// combo is spent only if the skill starts.
				if (this.comboCount == 60 && this.grounded && this.tryUseSkill(9, this.action)) {
					this.comboCount = 0;
				}
				KeyQueue.getInstance().clearKeyState();
				break;
			}
			case 1024: {
				if (this.action == 2) {
					return;
				}
				// Diagonal jumps set both speeds and face the jump's way: 1024 jumps toward
				// negative x, 4096 toward positive x.
				if (!this.doubleJumped) {
					if (this.canDoubleJump()) {
						this.doubleJumped = true;
						this.velX = -9216;
						this.velY = -34816;
						this.setAction(7, 1);
					}
					else {
						this.velX = -9216;
						this.velY = -34816;
						this.setAction(3, 1);
					}
				}
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			case 4096: {
				if (this.action == 2) {
					return;
				}
				if (!this.doubleJumped) {
					if (this.canDoubleJump()) {
						this.doubleJumped = true;
						this.velX = 9216;
						this.velY = -34816;
						this.setAction(7, 0);
					}
					else {
						this.velX = 9216;
						this.velY = -34816;
						this.setAction(3, 0);
					}
				}
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			case 32768: {
				// Skills 8 and 11 start only from the ground; the key is cleared either way so it
				// cannot repeat.
				if (this.grounded) {
					this.tryUseSkill(8, this.action);
				}
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			case 131072: {
				if (this.grounded) {
					this.tryUseSkill(11, this.action);
				}
				KeyQueue.getInstance().clearKeyState();
				return;
			}
			default:
				break;
		}
	}

	// Detects a quick second press of the same direction key while grounded.
	private boolean isDoubleTap(final int direction) {
		// A tap counts when the same direction was recorded 2 or 3 frames before; recorded at
		// frame 100, a press at 102 or 103 counts, but one at 101 or 104 does not.
		if (GameCanvas.getInstance().frameCount - this.tapTime(direction) >= 2 && GameCanvas.getInstance().frameCount - this.tapTime(direction) <= 3) {
			this.doubleTapCount++;
		}
		// The time is recorded only when the player already faces that way, so the first press
		// after turning never starts a double tap.
		if (this.facingDirection() == direction) {
			if (direction == 1) {
				this.leftTapTime = GameCanvas.getInstance().frameCount;
			}
			else {
				this.rightTapTime = GameCanvas.getInstance().frameCount;
			}
		}
		if (this.grounded && this.facingDirection() == direction && this.doubleTapCount > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called before isDoubleTap so that only the key just pressed keeps a tap time.
	 */
	private void clearOtherTapTime(final int direction) {
		if (direction == 1) {
			this.rightTapTime = 0;
			return;
		}
		this.leftTapTime = 0;
	}

	private int tapTime(final int direction) {
		if (direction == 1) {
			return this.leftTapTime;
		}
		return this.rightTapTime;
	}

	/**
	 * Actions 3 to 9 all count as airborne, including the landing states 5 and 9.
	 */
	private boolean isAirborne() {
		if (this.action >= 3 && this.action <= 9) {
			return true;
		}
		return false;
	}

	/**
	 * Looks one update ahead: velY plus accelY is the speed update will use next.
	 */
	private boolean isFalling() {
		if (this.velY + this.accelY > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only jump, fall and landing states 3 to 5 allow the second jump, and only once until a
	 * landing clears doubleJumped.
	 */
	private boolean canDoubleJump() {
		if (this.action >= 3 && this.action <= 5 && !this.doubleJumped) {
			return true;
		}
		return false;
	}

	/**
	 * Speed is added into a planned step, collisions may cut or snap stepX and stepY, and only
	 * then is the step added to the position.
	 */
	public final void update() {
		if (!this.physicsEnabled) {
			return;
		}
		this.velX += this.accelX;
		this.velY += this.accelY;
		this.stepX = this.velX;
		this.stepY = this.velY;
		// The push is used up here, so setHold affects exactly one update and goes through the
		// same wall checks.
		if (this.holdActive) {
			if (this.facing == 1) {
				this.stepX -= this.holdOffset;
			}
			else {
				this.stepX += this.holdOffset;
			}
			this.holdActive = false;
		}
		this.applyCollisions();
		if (this.grounded) {
			this.groundX = this.posX;
			this.groundY = this.posY;
		}
		this.posX += this.stepX;
		this.posY += this.stepY;
		this.clampToBounds();
	}

	/**
	 * Stops update from moving the player until resumePhysics is called.
	 */
	public final void pausePhysics(final boolean b) {
		this.physicsEnabled = false;
	}

	public final void resumePhysics() {
		this.physicsEnabled = true;
	}

	/**
	 * Vertical collision runs first: on ground onLanding may end a jump; off ground snapY takes
	 * the floor found below, slope state clears, and idle or walking turns into falling. The side
	 * checks then use stepX as collideGround left it, already slowed on slopes.
	 */
	public final void applyCollisions() {
		if (this.collideGround()) {
			this.onLanding();
		}
		else {
			this.snapY = this.findFloorY(this);
			this.onSlope = false;
			if (this.collideCeiling()) {
				if (this.action == 1 || this.action == 0) {
					this.setAction(4, this.facing);
				}
			}
			else {
				if (this.action == 1 || this.action == 0) {
					this.setAction(4, this.facing);
				}
			}
		}
		this.collideLeft();
		this.collideRight();
	}

	protected final boolean collideLeft() {
		if (this.stepX > 0) {
			return false;
		}
		final int tileWidth = this.stage.getTileMap().tileWidth;
		final int tileHeight = this.stage.getTileMap().tileHeight;
		// The left edge before and after the step is rounded down to the tile grid, e.g. pixel x
		// 100 with offsetX1 -8 and 16-pixel tiles gives 80.
		final int fromX = ((this.posX >> 10) + this.offsetX1) / tileWidth * tileWidth;
		final int toX = ((this.posX + this.stepX >> 10) + this.offsetX1) / tileWidth * tileWidth;
		final int topY = ((this.posY >> 10) + this.offsetY1 + 2) / tileHeight * tileHeight;
		int bottomY;
		// The scan runs from 2 pixels below the head to 12 pixels above the feet, or 32 on a
		// slope, so floor tiles under the feet are not taken for walls.
		if (this.onSlope) {
			bottomY = ((this.posY >> 10) + this.offsetY2 - 32) / tileHeight * tileHeight;
		}
		else {
			bottomY = ((this.posY >> 10) + this.offsetY2 - 12) / tileHeight * tileHeight;
		}
		final int[] hit = {0, 0};
		for (int row = topY; row <= bottomY; row += tileHeight) {
			if (this.scanLine(fromX, row, toX, row, -tileWidth, 0, hit)) {
				// Tile types 2, 3 and 6 never block sideways; the first row with any hit decides,
				// so a free tile type there stops the scan with no block.
				if (this.tileType != 2 && this.tileType != 6 && this.tileType != 3) {
					this.stepX = 0;
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Same scan as collideLeft on the right edge (offsetX2), run for steps to the right or zero,
	 * stepping one tile to the right.
	 */
	protected final boolean collideRight() {
		if (this.stepX < 0) {
			return false;
		}
		final int tileWidth = this.stage.getTileMap().tileWidth;
		final int tileHeight = this.stage.getTileMap().tileHeight;
		final int fromX = ((this.posX >> 10) + this.offsetX2) / tileWidth * tileWidth;
		final int toX = ((this.posX + this.stepX >> 10) + this.offsetX2) / tileWidth * tileWidth;
		final int topY = ((this.posY >> 10) + this.offsetY1 + 2) / tileHeight * tileHeight;
		int bottomY;
		if (this.onSlope) {
			bottomY = ((this.posY >> 10) + this.offsetY2 - 32) / tileHeight * tileHeight;
		}
		else {
			bottomY = ((this.posY >> 10) + this.offsetY2 - 12) / tileHeight * tileHeight;
		}
		final int[] hit = {0, 0};
		for (int row = topY; row <= bottomY; row += tileHeight) {
			if (this.scanLine(fromX, row, toX, row, tileWidth, 0, hit)) {
				if (this.tileType != 2 && this.tileType != 6 && this.tileType != 3) {
					this.stepX = 0;
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns whether the player stands on floor after this step; a rising step never lands. It
	 * scans the one column under the player's x from 20 pixels above the feet to 32 below the
	 * stepped feet, so the player stays on small dips and slopes.
	 */
	public final boolean collideGround() {
		if (this.stepY < 0) {
			this.wasGrounded = this.grounded;
			this.grounded = false;
			return false;
		}
		final int tileWidth = this.stage.getTileMap().tileWidth;
		final int tileHeight = this.stage.getTileMap().tileHeight;
		// On a slope horizontal steps slow down to two thirds when slopeForward is set and to half
		// when not, e.g. a step of 9216 becomes 6144 or 4608.
		if (this.onSlope) {
			if (this.slopeForward) {
				this.stepX = (this.stepX << 1) / 3;
			}
			else {
				this.stepX /= 2;
			}
		}
		final int fromX = (this.posX + this.stepX >> 10) / tileWidth * tileWidth;
		final int toX = (this.posX + this.stepX >> 10) / tileWidth * tileWidth;
		final int fromY = ((this.posY >> 10) + this.offsetY2 - 20) / tileHeight * tileHeight;
		final int toY = ((this.posY + this.stepY >> 10) + this.offsetY2 + 32) / tileHeight * tileHeight;
		this.wasGrounded = this.grounded;
		final int[] hit = {0, 0};
		int column = fromX;
		while (column <= toX) {
			if (!this.scanLine(column, fromY, column, toY, 0, tileHeight, hit)) {
				column += tileWidth;
				continue;
			}
			// In drop-through state 10 a type-2 floor is ignored until its fifth hit; any other
			// state or tile lands at once.
			if (this.action != 10 || this.tileType != 2 || ++this.dropThroughHits >= 5) {
				// hit[0] + 1 is the floor's pixel y; snapDelta moves the feet exactly onto it,
				// e.g. feet at 150 and floor at 160 give a step of 10240.
				final int snapDelta = (hit[0] + 1 << 10) - (this.posY + (this.offsetY2 << 10));
				final int footX = this.posX + this.stepX >> 10;
				final int footY = (this.posY >> 10) + this.offsetY2;
				final int surfaceY = hit[0] + 1;
				switch (hit[1]) {
					case 3: {
						// Type 3 rises one pixel per pixel toward positive x: the surface is footX
						// % tileWidth above the tile row, e.g. 5 pixels up at footX 37 with
						// 16-pixel tiles. Facing 0 climbs it, so that sets slopeForward.
						this.onSlope = true;
						int slopeY;
						if (this.preferEven) {
							slopeY = surfaceY - footX % tileWidth;
						}
						else if (footX / tileWidth % 2 == 0) {
							slopeY = surfaceY - footX % tileWidth / 2;
						}
						else {
							slopeY = surfaceY - (tileWidth / 2 + footX % tileWidth / 2);
						}
						this.stepY = slopeY + 1 - footY << 10;
						this.velY = 0;
						if (this.facing == 0) {
							this.slopeForward = true;
							break;
						}
						this.slopeForward = false;
						break;
					}
					case 6: {
						// Type 6 is the mirror and rises toward negative x, tileWidth - footX %
						// tileWidth above the tile row; facing 1 climbs it.
						this.onSlope = true;
						int slopeY;
						if (this.preferEven) {
							slopeY = surfaceY - (tileWidth - footX % tileWidth);
						}
						else if (footX / tileWidth % 2 == 1) {
							slopeY = surfaceY - (tileWidth / 2 + tileWidth / 2 - footX % tileWidth / 2);
						}
						else {
							slopeY = surfaceY - (tileWidth / 2 - footX % tileWidth / 2);
						}
						this.stepY = slopeY + 1 - footY << 10;
						this.velY = 0;
						if (this.facing != 0) {
							this.slopeForward = true;
							break;
						}
						this.slopeForward = false;
						break;
					}
					default:
						this.onSlope = false;
						this.stepY = snapDelta;
						break;
				}
				// Landing removes gravity and vertical speed so the snapped step is the only
				// vertical move.
				this.accelY = 0;
				this.velY = 0;
				this.grounded = true;
				// snapY only tracks posY after two grounded checks in a row.
				if (this.wasGrounded && this.grounded) {
					this.snapY = this.posY;
				}
				return true;
			}
			break;
		}
		// With no floor found gravity is applied again and the player counts as airborne.
		this.accelY = this.gravity;
		this.grounded = false;
		return false;
	}

	/**
	 * Runs only for upward or zero steps. It scans the column from the head to the stepped head; a
	 * tile other than type 2 puts the head just below that tile, stops the rise and pushes down
	 * with acceleration 10240, while type 2 lets the player jump through from below.
	 */
	protected final boolean collideCeiling() {
		if (this.stepY > 0) {
			return false;
		}
		final int tileWidth = this.stage.getTileMap().tileWidth;
		final int tileHeight = this.stage.getTileMap().tileHeight;
		final int fromX = (this.posX + this.stepX >> 10) / tileWidth * tileWidth;
		final int toX = (this.posX + this.stepX >> 10) / tileWidth * tileWidth;
		final int fromY = ((this.posY >> 10) + this.offsetY1) / tileHeight * tileHeight;
		final int toY = ((this.posY + this.stepY >> 10) + this.offsetY1) / tileHeight * tileHeight;
		final int[] hit = {0, 0};
		int column = fromX;
		while (column <= toX) {
			if (!this.scanLine(column, fromY, column, toY, 0, -tileHeight, hit)) {
				column += tileWidth;
				continue;
			}
			if (this.tileType != 2) {
				final int snapDelta = (hit[0] + tileHeight + 1 << 10) - (this.posY + (this.offsetY1 << 10));
				this.velY = 0;
				this.stepY = snapDelta;
				this.accelY = 10240;
				return true;
			}
			break;
		}
		this.accelY = this.gravity;
		return false;
	}

	/**
	 * Needs two grounded checks in a row, so the first contact does not end a jump. Jump, fall and
	 * drop-through land in state 5, the double-jump states 7 and 8 in state 9, and both stop
	 * horizontal motion.
	 */
	public final void onLanding() {
		if (this.grounded && this.wasGrounded) {
			this.airSkillUsed = false;
			if (this.action == 3 || this.action == 4 || this.action == 10) {
				this.setAction(5, this.facing);
				this.velX = 0;
				return;
			}
			if (this.action == 7 || this.action == 8) {
				this.setAction(9, this.facing);
				this.velX = 0;
			}
		}
	}

	/**
	 * Goes back to idle: motion, subState (the NPC-in-range mark too), drop-through count and jump
	 * flags are cleared, any running skill is stopped and taken off the stage, and the idle
	 * animation is set only when the action changes.
	 */
	private void resetActionState() {
		this.velY = 0;
		this.velX = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.subState = 0;
		this.dropThroughHits = 0;
		this.doubleJumped = false;
		this.chainedOnce = false;
		if (this.currentSkill != null) {
			this.currentSkill.busy = false;
			this.currentSkill.cancelChain();
			this.currentSkill.leaveStage();
			this.currentSkill = null;
		}
		if (this.action != 0) {
			this.action = 0;
			this.setAnim(0, this.facing);
		}
	}

	/**
	 * Camera target: when nothing moves the camera stays put. When moving, facing 0 puts the
	 * player a third of the view from the left and facing 1 two thirds, e.g. viewWidth 240 gives
	 * posX - 80 or posX - 160. cameraLag stays set until the camera reaches that value.
	 */
	public final int getLeftX(final int viewWidth) {
		if (this.velX == 0 && !this.holdActive && !this.cameraLag) {
			return this.stage.getCamera().x;
		}
		switch (this.facing) {
			case 0: {
				final int x = this.posX - viewWidth / 3;
				if (x - this.stage.getCamera().x == 0) {
					this.cameraLag = false;
				}
				return x;
			}
			case 1: {
				final int x = this.posX - (viewWidth << 1) / 3;
				if (x - this.stage.getCamera().x == 0) {
					this.cameraLag = false;
				}
				return x;
			}
			default:
				return this.stage.getCamera().x;
		}
	}

	/**
	 * Keeps the player 9/15 of the view height below the top, e.g. 320 gives posY - 192.
	 */
	public final int getTopY(final int viewHeight) {
		return this.posY - viewHeight * 9 / 15;
	}

	/**
	 * Sets facing too, so every animation change also sets direction; facing 1 is stored as the
	 * frame's top bit.
	 */
	public final void setAnim(final int anim, final int dir) {
		this.facing = dir;
		if (dir == 1) {
			this.setFrame(anim | 0x80000000);
			return;
		}
		this.setFrame(anim);
	}

	/**
	 * subState 1 makes the action key talk instead of attack; clearNearbyNpc or resetActionState
	 * sets it back to 0.
	 */
	public final void setNearbyNpc(final Mover npc, final int grabType) {
		this.nearbyNpc = npc;
		this.subState = 1;
	}

	public final void clearNearbyNpc() {
		this.subState = 0;
	}

	public final void restoreState() {
		this.setAnim(0, this.facing);
	}

	public static void playSound(final int soundId) {
	}

	/**
	 * For a pending new game it clears scripts, tasks, bags, level, exp, gold and every shared
	 * progress array, re-registers skills, fills stats and gives 5 each of items 2000 and 2001,
	 * with potion slot 1 on type 1. Otherwise it only recomputes stats and keeps the hp and mp
	 * ratios. Either way the current scene's checkpoint is marked reached.
	 */
	public final void setupPlayer() {
		if (GameScene.isNewGamePending()) {
			ScriptManager.reset();
			TaskManager.getInstance().clearTasks();
			this.itemBag.clear();
			this.equipmentBag.clear();
			this.level = 0;
			this.expToNext = this.calcExpToNext();
			this.exp = 0;
			this.gold = 0;
			unlockFlags = null;
			checkpointReached = null;
			skillLevels = null;
			GameWorld.unlockedScenes = null;
			unlockFlags = new byte[2];
			checkpointReached = new byte[4];
			skillLevels = new byte[8];
			GameWorld.unlockedScenes = new byte[15];
			GameWorld.clearRemoved();
			SkillRegistry.getInstance().reset();
			this.charge = 0;
			this.registerSkills(false);
			this.recalcStats(true);
			this.itemBag.addCount(2000, 5);
			this.itemBag.addCount(2001, 5);
			this.itemBag.sortById();
			GameMenu.firstPotionType = 1;
			GameMenu.secondPotionType = 0;
			GameMenu.firstPotionCount = this.itemBag.getCount(2000);
			GameMenu.secondPotionCount = this.itemBag.getCount(2002);
			this.comboCount = 0;
		}
		else {
			this.recalcStats(false);
		}
		// Both arrays have four entries, so index i pairs a checkpoint's scene id with its reached
		// flag.
		for (int i = 0; i < checkpointReached.length; i++) {
			if (this.stage.sceneId == checkpoints[0][i]) {
				checkpointReached[i] = 1;
			}
		}
	}

	public final void addGold(final int amount) {
		this.gold += amount;
	}

	/**
	 * At most one level per call; exp beyond the new threshold waits for the next call. E.g. at
	 * level 0 with 25 exp, gaining 10 reaches the threshold of 30, giving level 1 with 5 exp and a
	 * new threshold of 150.
	 */
	public final void addExp(final int amount) {
		this.exp += amount;
		if (this.exp >= this.expToNext) {
			this.exp -= this.expToNext;
			this.level++;
			SkillRegistry.getDefaultSkill(this).placeAt(0, 0, this.posX, this.posY);
			this.expToNext = this.calcExpToNext();
			this.recalcStats(true);
			this.registerSkills(true);
			this.hp = this.maxHp;
			this.mp = this.maxMp;
		}
	}

	private void healHp(final int amount) {
		// A unit at 0 hp or below is not healed. Healing never goes above maxHp.
		if (this.hp > 0 && amount > 0) {
			if (this.hp + amount > this.maxHp) {
				this.hp = this.maxHp;
				return;
			}
			this.hp += amount;
		}
	}

	/**
	 * Unlike healHp it also works at 0 mp; it never goes above maxMp.
	 */
	private void healMp(final int amount) {
		if (amount <= 0) {
			return;
		}
		if (this.mp + amount > this.maxMp) {
			this.mp = this.maxMp;
			return;
		}
		this.mp += amount;
	}

	/**
	 * Hits are ignored while stunned (51), dying (57), while ignoreHits is set or while immune. A
	 * landed hit gives 26 ticks of immunity and blinking, then rolls evade, works out damage, may
	 * turn it into healing, and applies stun or death.
	 */
	public final void takeHit(final Mover attacker, final int damage, final int hitX, final int hitY, final int hitDir) {
		boolean vulnerable;
		if (this.action != 51 && this.action != 57) {
			if (!this.ignoreHits) {
				vulnerable = this.invulnTimer <= 0;
			}
			else {
				vulnerable = false;
			}
		}
		else {
			vulnerable = false;
		}
		if (!vulnerable) {
			return;
		}
		this.inputEnabled = true;
		this.hitTimeout = 26;
		this.invulnTimer = 26;
		Monster enemy;
		if (attacker instanceof Monster) {
			enemy = (Monster) attacker;
		}
		else {
			// A projectile's damage is credited to its user, who is taken to be a Monster.
			enemy = (Monster) ((Projectile) attacker).user;
		}
		// Evade skips all damage, combo gain and stun; only the evade overlay shows.
		if (random.nextInt(100) < this.chanceFor(3, enemy)) {
			this.evadeEffect = true;
			this.effectTimer = 20;
			return;
		}
		this.addComboCount(2);
		stunTime = attacker.getHitStun();
		int critical = 0;
		int rawDamage;
		// The top bit of damage marks a critical; it is removed for the math, and for display the
		// number is doubled and marked again.
		if ((damage & 0x80000000) != 0) {
			critical = 1;
			rawDamage = damage & 0x7fffffff;
		}
		else {
			rawDamage = damage;
		}
		final int enemyRank = enemy.level;
		int dealt;
		// Damage is raw minus defense, plus 3 per level of the enemy above the player's level + 1,
		// plus 6 for each full ten enemy levels, plus a random term, and at least 1. E.g. raw 50,
		// defense 20, enemy level 5, player level 2 give 36 before the random term.
		if ((dealt = rawDamage - this.defense + 3 * (enemyRank - (this.level + 1)) + enemyRank / 10 * 6 + RandomUtil.sharedNextTrit(3)) <= 0) {
			dealt = 1;
		}
		// With this accessory worn, a successful roll turns the whole hit into healing.
		// Death is still checked, since hp may already be at or below zero.
		if (this.accessoryWorn[1] && random.nextInt(100) < this.chanceFor(1, enemy)) {
			this.healHp(dealt);
			this.healEffect = true;
			this.effectTimer = 20;
			if (this.hp <= 0) {
				this.setAction(57, this.facing);
			}
			return;
		}
		this.hp -= dealt;
		if (this.hp <= 0) {
			this.setAction(57, this.facing);
		}
		else {
			this.setAction(51, this.facing);
		}
		// A successful mp roll also gives the same amount back as mp, and the floating number and
		// hit effect are skipped; the stun or death set above still stands.
		if (this.accessoryWorn[2] && random.nextInt(100) < this.chanceFor(2, enemy)) {
			this.healMp(dealt);
			this.mpRestoreEffect = true;
			this.effectTimer = 20;
			return;
		}
		int attackerOnLeft = 0;
		// The number is drawn 25 pixels to the right when the attacker is not to the player's
		// right, and 50 pixels above the position.
		if (this.posX >= attacker.posX) {
			attackerOnLeft = 1;
		}
		final int textX = attackerOnLeft != 0 ? this.posX + 25600 : this.posX;
		if (critical != 0) {
			dealt = dealt << 1 | 0x80000000;
		}
		this.stage.addFloatingNumber(textX, this.posY - 51200, dealt, 1, attackerOnLeft == 0 ? 1 : 0);
		Mover effect;
		if ((effect = SkillRegistry.getDefaultSkill(this)) != null) {
			// The top bit in the flags follows hitDir 1, the same bit setAnim uses for facing 1;
			// the effect sits 20 pixels above the position.
			effect.placeAt(0, 4 | (hitDir == 1 ? Integer.MIN_VALUE : 0), this.posX, this.posY - 20480);
			effect.drawOrder = 2;
		}
	}

	/**
	 * Sets speed toward the target at 8192 (8 pixels) per update on the longer axis and spreads
	 * the other axis evenly; update does the moving. E.g. dx 40960 and dy 10240 give 5 steps of
	 * 8192 and 2048. It returns true and goes idle once less than 8 pixels remain on the longer
	 * axis.
	 */
	public final boolean stepToward(final int mode, final int targetX, final int targetY) {
		this.ignoreHits = false;
		this.drawn = true;
		final int dx = targetX - this.posX;
		final int dy = targetY - this.posY;
		int stepX = 0;
		int stepY = 0;
		int count;
		int steps;
		if (Math.abs(dx) > Math.abs(dy)) {
			if ((count = Math.abs(dx) / 8192) != 0) {
				stepX = 8192 * (dx / Math.abs(dx));
				stepY = dy / count;
			}
			this.velX = stepX;
			this.velY = stepY;
			steps = count;
		}
		else if (Math.abs(dx) >= Math.abs(dy) && dx == 0) {
			steps = 0;
		}
		else {
			if ((count = Math.abs(dy) / 8192) != 0) {
				stepX = dx / count;
				stepY = 8192 * (dy / Math.abs(dy));
			}
			this.velX = stepX;
			this.velY = stepY;
			steps = count;
		}
		if (this.velX > 0) {
			this.facing = 0;
		}
		else if (this.velX < 0) {
			this.facing = 1;
		}
		if (this.isAnimDone()) {
			this.setAnim(1, this.facing);
		}
		if (steps == 0) {
			this.resetActionState();
		}
		if (steps == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The same action with the same facing returns at once, so animations do not restart each
	 * tick. Each action picks its animation; 51 stops motion, stops the skill chain and times the
	 * stun with stunTime; 57 flashes the screen red, starts a 15-tick timer and clears hit
	 * immunity.
	 */
	private void setAction(final int action, final int dir) {
		if (this.action == action && this.facing == dir) {
			return;
		}
		this.action = action;
		this.facing = dir;
		switch (action) {
			case 0:
				this.resetActionState();
				return;
			case 1:
				this.setAnim(1, dir);
				return;
			case 3:
				this.setAnim(2, dir);
				this.doubleTapCount = 0;
				return;
			case 4:
				this.setAnim(3, dir);
				return;
			case 5:
			case 9:
				this.doubleJumped = false;
				this.doubleTapCount = 0;
				this.setAnim(0, dir);
				return;
			case 7:
				this.setAnim(5, dir);
				return;
			case 8:
				this.setAnim(6, dir);
				return;
			case 10:
				this.setAnim(4, dir);
				return;
			case 51: {
				this.velY = 0;
				this.velX = 0;
				if (this.currentSkill != null) {
					this.currentSkill.cancelChain();
				}
				this.setAnim(20, dir);
				this.setTimer(stunTime);
				this.subState = 0;
				return;
			}
			case 57:
				((GameScreen) this.stage).flashRed(15, 16711680);
				this.setTimer(15);
				this.resetInvulnerability();
				this.setAnim(24, dir);
				break;
			default:
				break;
		}
	}

	/**
	 * Restarts with 1 hp at the best checkpoint reached, passing its scene id and coordinates from
	 * the checkpoints table.
	 */
	public final void respawn(final boolean b) {
		final int index = this.findCheckpoint();
		this.hp = 1;
		this.setAction(0, 0);
		this.stage.startStage(checkpoints[0][index], checkpoints[1][index], checkpoints[2][index], 0);
	}

	/**
	 * Picks the highest reached checkpoint up to the current tileSet, e.g. in tileSet 3 with only
	 * checkpoint 1 reached it returns 1; 0 is the fallback, including for unknown tile sets.
	 */
	private int findCheckpoint() {
		switch (this.stage.tileSet) {
			case 1:
				if (checkpointReached[this.stage.tileSet] == 1) {
					return this.stage.tileSet;
				}
				return 0;
			case 2:
				if (checkpointReached[2] == 1) {
					return 2;
				}
				if (checkpointReached[1] == 1) {
					return 1;
				}
				return 0;
			case 3:
				if (checkpointReached[3] == 1) {
					return 3;
				}
				if (checkpointReached[2] == 1) {
					return 2;
				}
				if (checkpointReached[1] == 1) {
					return 1;
				}
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Checks mp against the cost row for the skill at its current level and the cooldown of its
	 * slot; text 28 shows when mp is short and text 27 when it is still cooling down.
	 */
	private boolean tryUseSkill(final int skill, final int returnState) {
		final SkillRegistry registry = SkillRegistry.getInstance();
		final int skillLevel = getSkillLevel(skill);
		if (this.mp >= registry.getMpCost(Projectile.getStatRow(skill, skillLevel))) {
			if (SkillRegistry.getInstance().getCooldown(SkillRegistry.getSlotForSkill(skill)) <= 0) {
				return this.startAction(skill, returnState, false);
			}
			this.stage.showText(GameScene.textTable[27], 20, 0, 16777215);
		}
		else {
			this.stage.showText(GameScene.textTable[28], 20, 0, 16777215);
		}
		return false;
	}

	/**
	 * With no skill running a new one starts. A running skill is replaced only when the new one is
	 * a special state it can switch to, or when forced. A skill that is not passable is dropped
	 * and the action stays as it was, yet true is still returned because useSkill was tried.
	 */
	private boolean startAction(final int skill, final int returnState, final boolean forced) {
		if (this.currentSkill == null) {
			this.currentSkill = SkillRegistry.getInstance().useSkill(this, skill, forced);
			if (this.currentSkill != null && this.currentSkill.isPassable()) {
				this.returnState = returnState;
				this.action = 2;
			}
			else {
				this.currentSkill = null;
			}
			return true;
		}
		if (Projectile.isSpecialState(skill) && this.currentSkill.canSwitchTo(skill) || forced) {
			this.currentSkill.leaveStage();
			this.currentSkill = null;
			this.currentSkill = SkillRegistry.getInstance().useSkill(this, skill, forced);
			if (this.currentSkill != null && this.currentSkill.isPassable()) {
				this.returnState = returnState;
				this.action = 2;
			}
			else {
				this.currentSkill = null;
			}
			return true;
		}
		return false;
	}

	/**
	 * Counts as a hit only when collision box 1 overlaps and the current part of the frame is an
	 * attack part.
	 */
	public final boolean hits(final Mover other) {
		if (this.collidesWith(other, 1) && this.isAttackFrame(this.partIndex)) {
			return true;
		}
		return false;
	}

	public final boolean isAttackFrame(final int part) {
		switch (this.frame) {
			// Only animations 7 to 12 are attack frames, and only on part 2.
			case 7:
				if (part == 2) {
					return true;
				}
				return false;
			case 8:
				if (part == 2) {
					return true;
				}
				return false;
			case 9:
				if (part == 2) {
					return true;
				}
				return false;
			case 10:
				if (part == 2) {
					return true;
				}
				return false;
			case 11:
				if (part == 2) {
					return true;
				}
				return false;
			case 12:
				if (part == 2) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * While hitTimeout is positive the player is drawn only on odd values, which makes it blink;
	 * the overlays are drawn only when the body is. The skill prompt is drawn even while blinking.
	 */
	public final void render(final Graphics graphics, final int camX, final int camY) {
		if (this.drawn && (this.hitTimeout <= 0 || (this.hitTimeout & 1) != 0)) {
			super.render(graphics, camX, camY);
			if (this.healEffect || this.hpPotionEffect) {
				if (this.healEffect) {
					GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY + this.offsetY1, 13, 0, 0);
				}
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY, 17, GameCanvas.getInstance().frameCount % GameScreen.dialogAnimation.getFramePartCount(17), 0);
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY - 20, 17, GameCanvas.getInstance().frameCount % GameScreen.dialogAnimation.getFramePartCount(17), 0);
				// Overlays count down per drawn frame, not per tick; the flags clear once the
				// value passes zero.
				if (this.effectTimer-- <= 0) {
					this.healEffect = false;
					this.hpPotionEffect = false;
				}
			}
			if (this.mpRestoreEffect || this.mpPotionEffect) {
				if (this.mpRestoreEffect) {
					GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY + this.offsetY1, 14, 0, 0);
				}
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY, 18, GameCanvas.getInstance().frameCount % GameScreen.dialogAnimation.getFramePartCount(18), 0);
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY - 20, 18, GameCanvas.getInstance().frameCount % GameScreen.dialogAnimation.getFramePartCount(18), 0);
				if (this.effectTimer-- <= 0) {
					this.mpRestoreEffect = false;
					this.mpPotionEffect = false;
				}
			}
			if (this.evadeEffect) {
				// The evade icon rises 2 pixels per frame, from 10 pixels below the head offset at
				// a timer of 20 to 30 above it at 0.
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY + this.offsetY1 - (30 - (this.effectTimer << 1)), 12, 0, 0);
				if (this.effectTimer-- <= 0) {
					this.evadeEffect = false;
				}
			}
			if (this.pickupEffect) {
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY, 16, GameCanvas.getInstance().frameCount % GameScreen.dialogAnimation.getFramePartCount(18), 0);
				GameScreen.dialogAnimation.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY - 20, 16, GameCanvas.getInstance().frameCount % GameScreen.dialogAnimation.getFramePartCount(18), 0);
				if (this.effectTimer-- <= 0) {
					this.pickupEffect = false;
				}
			}
		}
		// Prompt frame sets 6, 7 and 9 go with skills 7, 8 and 11, and they show only in phase 0
		// while waiting for input.
		if (this.promptVisible) {
			int frameSet = 0;
			switch (this.pendingSkill) {
				case 7:
					frameSet = 6;
					break;
				case 8:
					frameSet = 7;
					break;
				case 11:
					frameSet = 9;
					break;
				default:
					break;
			}
			if (this.actionPhase == 0) {
				this.promptAnim.paintFrame(graphics, (this.posX >> 10) - camX, (this.posY >> 10) - camY - 10 + this.offsetY1, frameSet, GameCanvas.getInstance().frameCount % this.promptAnim.getFramePartCount(frameSet), 0);
			}
		}
	}

	/**
	 * Lasts 10 drawn frames, and shares effectTimer with any overlay already running.
	 */
	public final void startPickupEffect() {
		this.pickupEffect = true;
		this.effectTimer = 10;
	}

	public final void setIgnoreHits(final boolean ignoreHits) {
		this.ignoreHits = ignoreHits;
	}

	public final void setDrawn(final boolean drawn) {
		this.drawn = drawn;
	}

	/**
	 * Turns facing into the direction codes isDoubleTap uses: 1 for facing 1, and 2 for any other
	 * facing.
	 */
	private int facingDirection() {
		if (this.facing == 1) {
			return 1;
		}
		return 2;
	}

	public final void disableInput() {
		this.inputEnabled = false;
	}

	public final void enableInput() {
		this.inputEnabled = true;
	}

	public final void incrementStreak() {
		// The streak grows only while streakTimer is positive and Monster.killCount is 0.
		if (isStreakTimerRunning() && Monster.killCount == 0) {
			this.streak++;
			if (this.streak > this.bestStreak) {
				this.bestStreak = this.streak;
			}
		}
	}

	public final void resetStreak() {
		this.streak = 0;
	}

	public final int getStreak() {
		return this.streak;
	}

	public final int getBestStreak() {
		return this.bestStreak;
	}

	public static void setStreakTimer(final int streakTimer) {
		BattleScene.streakTimer = streakTimer;
	}

	public static void clearStreakTimer() {
		streakTimer = 0;
	}

	/**
	 * Has no lower limit; isStreakTimerRunning only checks for a positive value.
	 */
	public static void tickStreakTimer() {
		streakTimer--;
	}

	public static boolean isStreakTimerRunning() {
		if (streakTimer > 0) {
			return true;
		}
		return false;
	}

	public final void cancelAction() {
		this.resetActionState();
	}

	/**
	 * Levels stop at 3; skills without a slot are ignored.
	 */
	public static void upgradeSkill(final int skill) {
		final int index;
		if ((index = SkillRegistry.getSlotForSkill(skill)) >= 0) {
			if (skillLevels[index] >= 3) {
				return;
			}
			skillLevels[index]++;
		}
	}

	/**
	 * Skills without a slot count as level 0.
	 */
	public static int getSkillLevel(final int skill) {
		final int index;
		if ((index = SkillRegistry.getSlotForSkill(skill)) >= 0) {
			return skillLevels[index];
		}
		return 0;
	}

	/**
	 * 15 * (n² + 5n) - 60 with n = level + 1, e.g. 30 at level 0 and 150 at level 1.
	 */
	private int calcExpToNext() {
		return 15 * ((this.level + 1) * (this.level + 1) + 5 * (this.level + 1)) - 60;
	}

	private int calcMaxHp() {
		// maxHp is the HP cap. At level 0 this gives 400, plus equipment bonus.
		return (this.level + 1) * 10 + 390 + this.hpBonus;
	}

	private int calcMaxMp() {
		// maxMp is the MP cap. At level 0 this gives 100, plus equipment bonus.
		return (this.level + 1) * 12 + 88 + this.mpBonus;
	}

	/**
	 * Rebuilds all bonuses from the first four equipped entries, then the maxima. With refill true
	 * hp and mp are filled to the new maxima. Otherwise the percent is kept, e.g. 200 of 400 hp
	 * becomes 205 of 410, and both are at least 1.
	 */
	public final void recalcStats(final boolean refill) {
		this.attackBonus = 0;
		this.hpBonus = 0;
		this.mpBonus = 0;
		this.defenseBonus = 0;
		this.critBonus = 0;
		this.healBonus = 0;
		this.mpRestoreBonus = 0;
		this.evadeBonus = 0;
		this.accessoryWorn[0] = false;
		this.accessoryWorn[1] = false;
		this.accessoryWorn[2] = false;
		this.accessoryWorn[3] = false;
		for (int i = 0; i < 4; i++) {
			final Crop item;
			if ((item = this.equipmentBag.loadItem(i)) != null && item.equipped) {
				this.attackBonus += item.bonusAttack + item.baseAttack + item.refineBonus(item.refineLevel, 1);
				this.hpBonus += item.bonusHp + item.baseHp + item.refineBonus(item.refineLevel, 2);
				this.mpBonus += item.bonusMp + item.baseMp + item.refineBonus(item.refineLevel, 3);
				this.defenseBonus += item.bonusDefense + item.baseDefense + item.refineBonus(item.refineLevel, 4);
				switch (item.typeId) {
					case 1080:
						this.applyEquipBonus(item, 0);
						this.accessoryWorn[0] = true;
						break;
					case 1081:
						this.applyEquipBonus(item, 1);
						this.accessoryWorn[1] = true;
						break;
					case 1082:
						this.applyEquipBonus(item, 2);
						this.accessoryWorn[2] = true;
						break;
					case 1083:
						this.applyEquipBonus(item, 3);
						this.accessoryWorn[3] = true;
						break;
					default:
						break;
				}
			}
		}
		if (refill) {
			this.maxHp = this.hp = this.calcMaxHp();
			this.maxMp = this.mp = this.calcMaxMp();
		}
		else {
			// A zero maximum, as spawn and loadData leave it, means there is no ratio to keep, so
			// hp and mp are kept as they are.
			if (this.maxHp != 0 && this.maxMp != 0) {
				final int hpPercent = this.hp * 100 / this.maxHp;
				final int mpPercent = this.mp * 100 / this.maxMp;
				this.maxHp = this.calcMaxHp();
				this.maxMp = this.calcMaxMp();
				this.hp = this.maxHp * hpPercent / 100;
				this.mp = this.maxMp * mpPercent / 100;
			}
			else {
				this.maxHp = this.calcMaxHp();
				this.maxMp = this.calcMaxMp();
			}
			if (this.hp <= 0) {
				this.hp = 1;
			}
			if (this.mp <= 0) {
				this.mp = 1;
			}
		}
		// Attack grows by 10 per level from 16.
		this.attack = 16 + 10 * this.level + this.attackBonus;
		// Each level adds value / 100 plus one, where value = 10 * (step + 1) + 1. That is 1 per
		// level up to step 8 and 2 from step 9 (value 101), so level 3 has defense 15 before
		// bonuses.
		int step = 1;
		int defenseValue = 12;
		if (this.level > 0) {
			while (step <= this.level) {
				final int value;
				final int roundUp = (value = 10 * (step + 1) + 1) % 10 == 0 ? 0 : 1;
				final int gain = value / 100 + roundUp;
				step++;
				defenseValue += gain;
			}
		}
		this.defense = defenseValue + this.defenseBonus;
		// critBase is 5, plus 1 for every ten of level + 1.
		this.critBase = (this.level + 1) / 10 + 5;
		this.evadeBase = 5;
		this.expToNext = this.calcExpToNext();
	}

	public final void addCharge(final int amount) {
		this.charge += amount;
	}

	/**
	 * takeHit adds 2 per hit taken, and the total stops at 60.
	 */
	public final void addComboCount(final int amount) {
		this.comboCount += amount;
		if (this.comboCount >= 60) {
			this.comboCount = 60;
		}
	}

	/**
	 * The refine level picks the row inside this slot's block of dataShorts.
	 */
	private void applyEquipBonus(final Crop item, final int slot) {
		// Unrefined items add no bonus: recalcStats has cleared it.
		if (item.refineLevel <= 0) {
			return;
		}
		switch (slot) {
			case 0:
				// Each slot owns a block of 10 design rows, and COLUMN_REFINE_BONUS (8) is the last
				// of the 9. For example, slot 2 at refine level 3 reads row 22. Refine levels
				// above 10 would read into the next slot's block.
				this.critBonus = dataShorts[item.refineLevel - 1][COLUMN_REFINE_BONUS];
				return;
			case 1:
				this.healBonus = dataShorts[item.refineLevel - 1 + 10][COLUMN_REFINE_BONUS];
				return;
			case 2:
				this.mpRestoreBonus = dataShorts[item.refineLevel - 1 + 20][COLUMN_REFINE_BONUS];
				return;
			case 3:
				this.evadeBonus = dataShorts[item.refineLevel - 1 + 30][COLUMN_REFINE_BONUS];
				break;
			default:
				break;
		}
	}

	/**
	 * (100v + hpLossPercent) * 100 / (100v + 100), e.g. v 5 and 50 give 91.
	 */
	private static int levelFactor(final int value, final Monster enemy) {
		return (value * 100 + enemy.hpLossPercent()) * 100 / (value * 100 + 100);
	}

	private int bonusFor(final int base, final int slot) {
		switch (slot) {
			case 0:
				return base + this.critBonus;
			case 1:
				return base + this.healBonus;
			case 2:
				return base + this.mpRestoreBonus;
			case 3:
				return base + this.evadeBonus;
			default:
				return 0;
		}
	}

	/**
	 * Gives a percent that takeHit compares with random.nextInt(100): kind 0 builds on critBase, 3
	 * on evadeBase, and 1 and 2 on the refine bonus alone. E.g. kind 3 with value 5, levelFactor
	 * 91 and calcRatio 100 gives 4.
	 */
	public final int chanceFor(final int kind, final Monster enemy) {
		switch (kind) {
			case 0: {
				final int value = this.bonusFor(this.critBase, 0);
				return value * levelFactor(value, enemy) * enemy.calcRatio() / 10000;
			}
			case 1: {
				final int value = this.bonusFor(0, 1);
				return value * levelFactor(value, enemy) * enemy.calcRatio() / 10000;
			}
			case 2: {
				final int value = this.bonusFor(0, 2);
				return value * levelFactor(value, enemy) * enemy.calcRatio() / 10000;
			}
			case 3: {
				final int value = this.bonusFor(this.evadeBase, 3);
				return value * levelFactor(value, enemy) * enemy.calcRatio() / 10000;
			}
			default:
				return 0;
		}
	}

	/**
	 * Builds a fixed 3072-byte record, high byte first: a version byte of 1, level, 3-byte exp,
	 * save position in pixels, 3-byte gold, hp, mp and scene id in 2 bytes each, potion slots,
	 * then the script stage. Blocks sized by their own arrays follow, and loadData must read them
	 * in exactly this order.
	 */
	public final byte[] saveData(final int saveX, final int saveY) {
		final byte[] data;
		(data = new byte[3072])[0] = 1;
		data[1] = (byte) this.level;
		for (int i = 0; i < 3; i++) {
			data[i + 2] = (byte) (this.exp >> (2 - i << 3));
		}
		for (int i = 0; i < 2; i++) {
			// Positions are saved in whole pixels, e.g. 300 pixels gives bytes 1 and 44.
			data[i + 5] = (byte) (saveX >> 10 >> (1 - i << 3));
			data[i + 7] = (byte) (saveY >> 10 >> (1 - i << 3));
		}
		for (int i = 0; i < 3; i++) {
			data[i + 9] = (byte) (this.gold >> (2 - i << 3));
		}
		// A dead player, or one with negative mp, is saved with full values so a load never begins
		// at 0 hp.
		if (this.hp <= 0) {
			this.hp = this.maxHp;
		}
		if (this.mp < 0) {
			this.mp = this.maxMp;
		}
		for (int i = 0; i < 2; i++) {
			data[i + 12] = (byte) (this.hp >> (1 - i << 3));
			data[i + 14] = (byte) (this.mp >> (1 - i << 3));
			data[i + 16] = (byte) (this.stage.sceneId >> (1 - i << 3));
		}
		data[18] = (byte) GameMenu.firstPotionType;
		data[19] = (byte) GameMenu.secondPotionType;
		data[20] = (byte) GameMenu.firstPotionCount;
		data[21] = (byte) GameMenu.secondPotionCount;
		data[22] = (byte) (ScriptManager.getStage() >> 8);
		data[23] = (byte) ScriptManager.getStage();
		System.arraycopy(ScriptManager.firedIds, 0, data, 24, ScriptManager.firedIds.length);
		int offset = 24 + ScriptManager.firedIds.length;
		System.arraycopy(TaskManager.getInstance().completedBits, 0, data, offset, TaskManager.getInstance().completedBits.length);
		offset += TaskManager.getInstance().completedBits.length;
		final TaskManager questLog = TaskManager.getInstance();
		final byte[] questData;
		(questData = new byte[50])[0] = 49;
		final int size = questLog.tasks.size();
		questData[1] = (byte) size;
		for (int task = 0; task < size; task++) {
			final TaskEntry entry = (TaskEntry) questLog.tasks.elementAt(task);
			questData[task * 12 + 2] = (byte) entry.task.getIndex();
			for (int counter = 0; counter < entry.progress.length; counter++) {
				for (int part = 0; part < 2; part++) {
					questData[task * 12 + counter * entry.progress.length + 3 + part] = (byte) (entry.progress[counter] >> (1 - part << 3));
				}
			}
		}
		System.arraycopy(questData, 0, data, offset, questData.length);
		offset += questData.length;
		System.out.println(new StringBuffer().append("read:").append(offset).toString());
		final byte[] equipData;
		// The equipment bytes written here must be exactly Inventory.equipmentBytesSize long, because
		// loadData skips that fixed amount rather than the written length.
		System.arraycopy(equipData = this.equipmentBag.toBytes(), 0, data, offset, equipData.length);
		offset += equipData.length;
		final byte[] itemData;
		// Exactly compactBytesSize bytes are copied, whatever the returned array holds, so the
		// layout stays fixed.
		System.arraycopy(itemData = this.itemBag.toCompactBytes(), 0, data, offset, Inventory.compactBytesSize);
		offset += Inventory.compactBytesSize;
		// Scenes 0 to 39 keep their place; scene 40's 20 bytes come last, so earlier saves load.
		System.arraycopy(GameWorld.removedIds, 0, data, offset, 800);
		offset += 800;
		System.arraycopy(DialogScreen.openedStages, 0, data, offset, DialogScreen.openedStages.length);
		offset += DialogScreen.openedStages.length;
		System.arraycopy(checkpointReached, 0, data, offset, checkpointReached.length);
		offset += checkpointReached.length;
		System.arraycopy(unlockFlags, 0, data, offset, unlockFlags.length);
		offset += unlockFlags.length;
		System.arraycopy(skillLevels, 0, data, offset, skillLevels.length);
		offset += skillLevels.length;
		System.out.println(offset);
		// Charge is saved in 3 bytes, high byte first.
		for (int i = 0; i < 3; i++) {
			data[offset + i] = (byte) (this.charge >> (2 - i << 3));
		}
		offset += 3;
		System.arraycopy(GameWorld.unlockedScenes, 0, data, offset, GameWorld.unlockedScenes.length);
		System.arraycopy(GameWorld.removedIds, 800, data, offset + GameWorld.unlockedScenes.length, 20);
		return data;
	}

	/**
	 * Reads saveData's layout field for field. maxHp and maxMp are zeroed so the next
	 * recalcStats(false) sets new maxima without scaling the loaded hp and mp.
	 */
	public final void loadData(final byte[] data) {
		ScriptManager.reset();
		TaskManager.getInstance().clearTasks();
		this.itemBag.clear();
		this.equipmentBag.clear();
		this.level = (short) GameScreen2.readBigEndian(data, 1, 1);
		this.exp = GameScreen2.readBigEndian(data, 2, 3);
		GameScene.spawnX = GameScreen2.readBigEndian(data, 5, 2);
		GameScene.spawnY = GameScreen2.readBigEndian(data, 7, 2);
		this.gold = GameScreen2.readBigEndian(data, 9, 3);
		this.hp = GameScreen2.readBigEndian(data, 12, 2);
		this.mp = GameScreen2.readBigEndian(data, 14, 2);
		this.maxMp = 0;
		this.maxHp = 0;
		GameScene.stageNumber = GameScreen2.readBigEndian(data, 16, 2);
		GameMenu.firstPotionType = GameScreen2.readBigEndian(data, 18, 1);
		GameMenu.secondPotionType = GameScreen2.readBigEndian(data, 19, 1);
		GameMenu.firstPotionCount = GameScreen2.readBigEndian(data, 20, 1);
		GameMenu.secondPotionCount = GameScreen2.readBigEndian(data, 21, 1);
		ScriptManager.setStage(GameScreen2.readBigEndian(data, 22, 2));
		System.arraycopy(data, 24, ScriptManager.firedIds, 0, ScriptManager.firedIds.length);
		int offset = 24 + ScriptManager.firedIds.length;
		System.arraycopy(data, offset, TaskManager.getInstance().completedBits, 0, TaskManager.getInstance().completedBits.length);
		offset += TaskManager.getInstance().completedBits.length;
		final int questLength;
		// The length byte is read first, so questData[0] is the task count and each field sits one
		// byte earlier than in saveData's buffer.
		final byte[] questData = new byte[questLength = GameScreen2.readBigEndian(data, offset++, 1)];
		System.arraycopy(data, offset, questData, 0, questData.length);
		final TaskManager questLog = TaskManager.getInstance();
		final byte taskCount = questData[0];
		for (int task = 0; task < taskCount; task++) {
			// Each task definition is loaded from a resource named 9000 plus its saved index.
			final ObjectDef def = (ObjectDef) ResourceManager2.getInstance()
					.loadResource(new StringBuffer().append("/prop/task/").append(9000 + questData[task * 12 + 1]).append(".xtk")
					.toString(), 51, 0);
			final TaskEntry entry = new TaskEntry(def);
			for (int counter = 0; counter < entry.progress.length; counter++) {
				entry.progress[counter] = (short) GameScreen2.readBigEndian(questData, task * 12 + counter * entry.progress.length + 2, 2);
			}
			questLog.tasks.addElement(entry);
		}
		offset += questLength;
		System.out.println(new StringBuffer().append("Write:").append(offset).toString());
		this.equipmentBag.readFromBytes(data, offset);
		// A fixed size is skipped here, so saveData must write exactly that many equipment bytes.
		offset += Inventory.equipmentBytesSize;
		this.itemBag.readFromCompactBytes(data, offset);
		offset += Inventory.compactBytesSize;
		System.arraycopy(data, offset, GameWorld.removedIds, 0, 800);
		offset += 800;
		System.arraycopy(data, offset, DialogScreen.openedStages, 0, DialogScreen.openedStages.length);
		offset += DialogScreen.openedStages.length;
		System.arraycopy(data, offset, checkpointReached, 0, checkpointReached.length);
		offset += checkpointReached.length;
		System.arraycopy(data, offset, unlockFlags, 0, unlockFlags.length);
		offset += unlockFlags.length;
		System.arraycopy(data, offset, skillLevels, 0, skillLevels.length);
		offset += skillLevels.length;
		this.charge = GameScreen2.readBigEndian(data, offset, 3);
		offset += 3;
		System.arraycopy(data, offset, GameWorld.unlockedScenes, 0, GameWorld.unlockedScenes.length);
		System.arraycopy(data, offset + GameWorld.unlockedScenes.length, GameWorld.removedIds, 800, 20);
	}

	private void resetInvulnerability() {
		this.invulnTimer = 0;
		this.hitTimeout = 0;
	}

	private static boolean isFlagSet(final int flag) {
		if ((unlockFlags[flag / 8] & 1 << flag % 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the flag was not set before, so callers can react just once to an
	 * unlock.
	 */
	public static boolean setFlag(final int flag) {
		if (isFlagSet(flag)) {
			return false;
		}
		unlockFlags[flag / 8] |= 1 << flag % 8;
		return true;
	}
}
