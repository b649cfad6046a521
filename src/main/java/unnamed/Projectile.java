package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Mover {
	
	public short state;
	private short phase;
	private short bombsDropped;
	public Mover user;
	private boolean started;
	private boolean moving;
	private Projectile chained;
	public boolean busy;
	private int spawnType;
	private int primarySpawn;
	private int altSpawn;
	/**
	 * A saved x position: where the projectile appears or ended, or the player's x as a bomb
	 * target, by state.
	 */
	public int savedX;
	/**
	 * The y position saved with savedX.
	 */
	public int savedY;
	/**
	 * x velocity kept by state 12 and negated for the flight back.
	 */
	private int returnVelX;
	/**
	 * y velocity kept by state 12 and negated for the flight back.
	 */
	private int returnVelY;
	/**
	 * The user's original facing (left or right).
	 */
	private int savedFacing;
	private Projectile subSkill = null;
	private int level;
	private Portal skillDef;
	/**
	 * Attack skill data table [id][].
	 */
	private static short[][] stats;
	public boolean useLookup;
	/**
	 * x and y velocities of the shards.
	 */
	private final static int[][] shardVelocities;
	private static String[] names;
	private static String[] labels;
	private boolean hitLanded = false;
	private static final byte[] walkable = new byte[] { 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 0, 1 };
	
	/**
	 * Valid only for states 0–13, the length of walkable. States 7, 10 and 12 are not passable.
	 */
	public final boolean isPassable() {
		return walkable[state] == 1;
	}
	
	public final boolean advance() {
		switch (state) {
			case 0:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						busy = true;
						setUserFrame(7, user);
						phase = 1;
						break;
						
					case 1:
						if (user.isAnimDone()) {
							if (user.kind == 0) {
								((BattleScene) user).setHold(6);
							}
							busy = false;
							phase = 2;
						}
						break;
				}
				break;
				
			case 1:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						busy = true;
						setUserFrame(8, user);
						phase = 1;
						break;
					case 1:
						if (user.isAnimDone()) {
							if (user.kind == 0) {
								((BattleScene) user).setHold(6);
							}
							busy = false;
							phase = 2;
						}
						break;
				}
				break;
				
			case 2:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						busy = true;
						setUserFrame(9, user);
						phase = 1;
						break;
						
					case 1:
						if (user.isAnimDone()) {
							if (user.kind == 0) {
								((BattleScene) user).setHold(6);
							}
							busy = false;
							phase = 2;
						}
						break;
				}
				break;
			
			case 3:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						busy = true;
						setUserFrame(10, user);
						phase = 1;
						break;
					
					case 1:
						if (user.isAnimDone()) {
							posX = 0;
							posY = 0;
							busy = false;
							phase = 2;
						}
						break;
				}
				break;
				
			case 4:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						busy = true;
						setUserFrame(25, user);
						phase = 1;
						break;
						
					case 1:
						if (user.isAnimDone()) {
							setUserFrame(11, user);	
							phase = 2;
						}
						break;
						
					case 2:
						if (user.partIndex == 2 && user.kind == 0) {
							((BattleScene) user).setHold(25);
						}
						if (user.partIndex == 5 && user.kind == 0) {
							((GameScreen) stage).shakeCamera(4, 2);
						}
						if (user.isAnimDone()) {
							BattleScene.clearStreakTimer();
							((BattleScene) user).resetStreak();
							posX = 0;
							posY = 0;
							busy = false;
						}
						break;
				}
				break;
				
			// Phase stays 1 after busy clears. Setting velX to 0 every tick keeps the user still
			// until its animation ends.
			case 5:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						setUserFrame(12, user);
						busy = true;
						user.velX = 0;
						phase = 1;
						break;
					case 1:
						user.velX = 0;
						if (!user.isAnimDone()) {
							break;
						}
						busy = false;
						break;
					case 2:
						busy = false;
						break;
				}
				break;
				
			// The user is hidden with physics flagged for 9 ticks. When 3 ticks remain, this
			// projectile appears 20480 above where the user was.
			case 6:
				switch (phase) {
					case 0:
					{
						BattleScene.playSound(43);
						SkillRegistry.getInstance().getDefaultSkill(user).placeAt(0, 2, user.posX, user.posY);
						savedX = user.posX;
						savedY = user.posY - 20480;
						setOwnFrame(3);
						
						if (user.facing == 1) {
							user.velX = 8192;
						} else {
							user.velX = -8192;
						}
						this.busy = true;
						setTimer(9);
						((BattleScene) user).setDrawn(false);
						
						((BattleScene) user).pausePhysics(true);
						phase = 1;
						break;
					}
					case 1:
						if (getTimer() == 3) {
							setOwnFrame(3);
							started = true;
							posX = savedX;
							posY = savedY;
						}
						if (isTimerExpired()) {
							user.velX = 0;
							SkillRegistry.getInstance().getDefaultSkill(user).placeAt(0, 2, user.posX, user.posY);
							setTimer(3);
							phase = 2;
						}
						break;
						
					case 2:
						if (getTimer() == 2) {
							((BattleScene) user).setDrawn(true);
							((BattleScene) user).resumePhysics();
							((BattleScene) user).setAnim(0, user.facing);
						}
						if (isTimerExpired()) {
							busy = false;
							((BattleScene) user).setDrawn(true);
							((BattleScene) user).resumePhysics();
						}
						break;
				}
				break;
				
			case 8:
				switch (phase) {
					case 0:
						BattleScene.playSound(43);
						setUserFrame(17, user);
						busy = true;
						user.velX = 0;
						user.velY = 0;
						setOwnFrame(6);
						setTimer(13);
						phase = 1;
						break;
					case 1:
						if (user.facing == 1) {
							posX = user.posX - 55296;
						} else {
							posX = user.posX + 55296;
						}
						posY = user.posY - 14336;
						if (user.isAnimDone()) {
							// The user's partIndex is held at partCount - 1 so it stays on its last frame while
							// this projectile plays.
							user.partIndex = user.partCount - 1;
						}
						if (isTimerExpired()) {
							setOwnFrame(7);
							phase = 2;
						}
						break;
					
					case 2:
						if (user.isAnimDone()) {
							user.partIndex = user.partCount - 1;
						}
						if (isAnimDone()) {
							busy = false;
						}
						break;
				}
				break;
				
			// The phase order is 0, 1, 3, 2. Phase 3 sets phase 2 after dropping the three shots.
			case 9:
				switch (phase) {
					case 0:
						BattleScene.playSound(43);
						setUserFrame(18, user);
						busy = true;
						user.velX = 0;
						user.velY = 0;
						stage.lockView();
						((BattleScene) user).disableInput();
						((BattleScene) user).pausePhysics(true);
						setTimer(10);
						phase = 1;
						break;
					case 1:
						if (user.isAnimDone()) {
							user.partIndex = user.partCount - 1;
						}
						if (user.partIndex == user.partCount - 3) {
							int facingLeft = user.facing == 1 ? 1 : 0;
							
							Mover middleShot = SkillRegistry.getInstance().useSkill(user, 10, false);
							middleShot.velX = -16384;
							middleShot.velY = 0;
							if (facingLeft != 0) {
								middleShot.velX = -16384;
								middleShot.posX = stage.camera.x + 256000;
								// -2147483638 is 10 | 0x80000000, which is frame 10 with the top
								// bit set, the same mark setUserFrame uses for facing == 1. The shot
								// enters from the camera's far side and moves with negative velX.
								middleShot.setFrame(-2147483638);
							} else {
								middleShot.velX = 16384;
								middleShot.posX = stage.camera.x - 10240;
								middleShot.setFrame(10);
							}
							middleShot.posY = user.posY - 20480;
							
							Mover upperShot = SkillRegistry.getInstance().useSkill(user, 10, false);
							upperShot.velY = 0;
							if (facingLeft != 0) {
								upperShot.velX = -16384;
								upperShot.posX = stage.camera.x + 256000;
								upperShot.setFrame(-2147483638);
							} else {
								upperShot.velX = 16384;
								upperShot.posX = stage.camera.x - 10240;
								upperShot.setFrame(10);
							}
							upperShot.posY = user.posY - 96256;
							
							Mover lowerShot = SkillRegistry.getInstance().useSkill(user, 10, false);
							lowerShot.velY = 0;
							if (facingLeft != 0) {
								lowerShot.velX = -16384;
								lowerShot.posX = stage.camera.x + 256000;
								lowerShot.setFrame(-2147483638);
							} else {
								lowerShot.velX = 16384;
								lowerShot.posX = stage.camera.x - 10240;
								lowerShot.setFrame(10);
							}
							// Subtracting -55296 adds 55296, so this shot sits on the other side
							// of the user's posY from upperShot.
							lowerShot.posY = user.posY - -55296;
						}
						if (isTimerExpired()) {
							setTimer(20);
							phase = 3;
						}
						break;
						
					case 2:
						((BattleScene) user).enableInput();
						if (user.isAnimDone()) {
							user.partIndex = user.partCount - 1;
						}
						if (isAnimDone()) {
							busy = false;
						}
						break;
					case 3:
					{
						if (user.isAnimDone()) {
							stage.unlockView();
							user.partIndex = user.partCount - 1;
						}
						if (isTimerExpired()) {
							Mover rightDrop = SkillRegistry.getInstance().useSkill(user, 10, false);
							rightDrop.velY = 16384;
							rightDrop.velX = 0;
							// 1073741833 is 9 | 0x40000000, which is frame 9 with bit 30 set. The
							// three drops start at camera.y, at camera.x + 34816, + 122880 and +
							// 223232.
							rightDrop.setFrame(1073741833);
							rightDrop.posX = stage.camera.x + 223232;
							rightDrop.posY = stage.camera.y;
							
							Mover leftDrop = SkillRegistry.getInstance().useSkill(user, 10, false);
							leftDrop.velY = 16384;
							leftDrop.velX = 0;
							leftDrop.setFrame(1073741833);
							leftDrop.posX = stage.camera.x + 34816;
							leftDrop.posY = stage.camera.y;
							
							Mover centerDrop = SkillRegistry.getInstance().useSkill(user, 10, false);
							centerDrop.velY = 16384;
							centerDrop.velX = 0;
							centerDrop.setFrame(1073741833);
							centerDrop.posX = stage.camera.x + 122880;
							centerDrop.posY = stage.camera.y;
							
							setOwnFrame(7);
							((BattleScene) user).resumePhysics();
							
							phase = 2;
						}
						break;
					}
				}
				break;
				
			case 11:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						setUserFrame(16, user);
						busy = true;
						this.user.velX = 0;
						if (this.user.facing == 1) {
							posX = this.user.posX + 44032;
							posY = this.user.posY - 22528;
						} else {
							posX = this.user.posX - 44032;
							posY = this.user.posY - 22528;
						}
						((BattleScene) user).disableInput();
						((BattleScene) user).pausePhysics(true);
						setOwnFrame(8);
						phase = 1;
						break;
					case 1:
					{
						if (user.partIndex == 5 || user.partIndex == 6) {
							if (user.facing == 1) {
								posX = user.posX + 36864;
								posY = user.posY - 19456;
							} else {
								posX = user.posX - 36864;
								posY = user.posY - 19456;
							}
							if (user.partIndex == 6) {
								SkillRegistry.getInstance().getDefaultSkill(user).placeAt(0, 2, posX, posY + 10240);
							}
						}
						int shots;
						// The shard count indexes shardVelocities, which has four rows. Since the loop
						// runs shots + 1 times, shots must be 3 or less. fastMode gives 3, which
						// makes four shards.
						if (((BattleScene) user).fastMode) {
							shots = 3;
						} else {
							shots = BattleScene.getSkillLevel(11);
						}
						if (user.partIndex >= 6) {
							for (int i = 0; i < shots + 1; i++) {
								Mover shard = SkillRegistry.getInstance().useSkill(user, 12, false);
								if (user.facing == 1) {
									// Shard 3 starts on the user's posX. The other shards start 30720
									// ahead on the side the user faces.
									if (i == 3) {
										shard.posX = user.posX;
									} else {
										shard.posX = user.posX - 30720;
									}
									shard.velX = -shardVelocities[i][0];
								} else {
									if (i == 3) {
										shard.posX = user.posX;
									} else {
										shard.posX = user.posX + 30720;
									}
									shard.velX = shardVelocities[i][0];
								}
								shard.velY = -shardVelocities[i][1];
								shard.posY = user.posY - 19456;
								
								// Phase moves to 2 only after at least one shard was spawned. If
								// the loop does not run, the state waits in phase 1.
								phase = 2;
							}
						}
					}
					break;
					
					case 2:
						if (isAnimDone()) {
							((BattleScene) user).resumePhysics();
							((BattleScene) user).enableInput();
							busy = false;
						}
						break;
				}
				break;
				
			// The phase order is 0, 1, 3, 4, 5, 2. Phases 3–5 each run one sub-skill (0 to 3 in
			// turn) to completion. Phase 2 runs the last one, then restores the user's saved posX, posY
			// and facing.
			case 13:
				switch (phase) {
					case 0:
						BattleScene.playSound(29);
						((BattleScene) user).pausePhysics(true);
						((BattleScene) user).disableInput();
						setUserFrame(19, user);
						// Monster.pause here is undone in phase 1 once the user's partIndex reaches partCount - 1.
						// Moving that check would leave monsters paused.
						Monster.pause();
						((BattleScene) user).setDrawn(false);
						stage.lockView();
						busy = true;
						phase = 1;
						break;
					
					case 1:
						if (user.partIndex == user.partCount - 1) {
							Monster.resume();
						}
						if (user.isAnimDone()) {
							savedX = user.posX;
							savedY = user.posY;
							posX = -102400;
							posY = -102400;
							savedFacing = user.facing;
							
							subSkill = SkillRegistry.getInstance().useSkill(user, 0, false);
							if (user.facing == 1) {
								// Each jump moves the user 102400 toward where it faced and flips
								// facing. The result is clamped between camera.x + 10240 and camera.x +
								// 235520.
								user.posX = Math.max(user.posX - 102400, stage.camera.x + 10240);
								user.facing = 0;
							} else {
								
								user.posX = Math.min(user.posX + 102400, stage.camera.x + 235520);
								user.facing = 1;
							}
							phase = 3;
						}
						break;
						
					case 2:
						if (subSkill != null) {
							if (subSkill.advance()) {
								user.posX = savedX;
								user.posY = savedY;
								user.facing = savedFacing;
								busy = false;
								
								stage.unlockView();
								stage.setHitPause(2);
								((BattleScene) user).restoreState();
								((BattleScene) user).clearHold();
								
								((BattleScene) user).setDrawn(true);
								((BattleScene) user).resumePhysics();
								((BattleScene) user).enableInput();
							}
						}
						break;
						
					case 3:
						if (subSkill != null) {
							if (subSkill.advance()) {
								subSkill = null;
								if (user.facing == 1) {
									user.posX = Math.max(user.posX - 102400, stage.camera.x + 10240);
									user.facing = 0;
								} else {
									user.posX = Math.min(user.posX + 102400, stage.camera.x + 235520);
									user.facing = 1;
								}
								subSkill = SkillRegistry.getInstance().useSkill(user, 1, false);
								stage.setHitPause(2);
								phase = 4;
							}
						}
						break;
						
					case 4:
						if (subSkill != null) {
							if (subSkill.advance()) {
								subSkill = null;
								if (user.facing == 1) {
									user.posX = Math.max(user.posX - 102400, stage.camera.x + 10240);
									user.facing = 0;
								} else {
									user.posX = Math.min(user.posX + 102400, stage.camera.x + 235520);
									user.facing = 1;
								}
								subSkill = SkillRegistry.getInstance().useSkill(user, 2, false);
								stage.setHitPause(2);
								phase = 5;
							}
						}
						break;
						
					case 5:
						if (subSkill != null) {
							if (subSkill.advance()) {
								subSkill = null;
								if (user.facing == 1) {
									user.posX = Math.max(user.posX - 102400, stage.camera.x + 10240);
									user.facing = 0;
								} else {
									user.posX = Math.min(user.posX + 102400, stage.camera.x + 235520);
									user.facing = 1;
								}
								subSkill = SkillRegistry.getInstance().useSkill(user, 3, false);
								stage.setHitPause(2);
								phase = 2;
							}
						}
						break;
				}
				
				break;
		}
		// a repeated attack key starts a chained skill
		if (chained == null) {
			boolean spawn = false;
			switch (state) {
				case 0:
				case 1:
				case 2:
					if (KeyQueue.getInstance().getKeyState() == 16) {
						spawnType = primarySpawn;
						spawn = true;
					} else {
						KeyQueue.getInstance().clearKeyState();
					}
					break;
				
				case 3:
					if (KeyQueue.getInstance().getKeyState() == 16) {
						// In state 3 the first chain uses primarySpawn and sets chainedOnce. Every
						// later one uses altSpawn until chainedOnce is cleared elsewhere.
						if (((BattleScene) user).chainedOnce) {
							spawnType = altSpawn;
						} else {
							spawnType = primarySpawn;
						}
						((BattleScene) user).chainedOnce = true;
						spawn = true;
					} else {
						KeyQueue.getInstance().clearKeyState();
					}
					break;
			}
			
			if (spawn) {
				chained = SkillRegistry.getInstance().useSkill(user, spawnType, false);
			}
		}
		// Once this part is no longer busy, completion is passed on to the chained skill. This
		// returns true only when the chain reports done.
		if (!busy && chained != null) {
			boolean done = chained.advance();
			if (done) {
				leaveStage();
			}
			return done;
		}
		if (!busy) {
			leaveStage();
		}
		return !busy;
	}
	
	/**
	 * The spawn types and animation come from the design bytes of newState. This always returns false.
	 */
	public final boolean setSkill(int newState, Mover user, int level) {
		this.level = level;
		this.user = user;
		state = (short) newState;
		primarySpawn = BattleScene.getDesignByte(newState, BattleScene.COLUMN_SPAWN);
		altSpawn = BattleScene.getDesignByte(newState, BattleScene.COLUMN_ALT_SPAWN);
		spawnType = primarySpawn;
		setAnimation(BattleScene.getDesignByte(newState, BattleScene.COLUMN_ANIMATION));
		return false;
	}
	
	/**
	 * definition must be a Portal, or the cast throws.
	 */
	public Projectile(EntityDef def) {
		super(def);
		skillDef = (Portal) definition;
	}
	
	/**
	 * posX and posY go back to -102400, the same values state 13 uses. snapY is also re-applied by update
	 * after each super.update.
	 */
	public final void resetState() {
		super.resetState();
		posX = -102400;
		posY = -102400;
		snapY = 1024000;
		velX = 0;
		velY = 0;
		savedX = 0;
		savedY = 0;
		returnVelX = 0;
		returnVelY = 0;
		savedFacing = 0;
		subSkill = null;
		hitLanded = false;
		phase = 0;
		chained = null;
		busy = false;
		spawnType = 0;
		started = false;
		moving = false;
		bombsDropped = 0;
		drawOrder = 2;
	
	}
	
	/**
	 * The record count is one unsigned byte, 0–255. Each record is read in this order: short, UTF
	 * name, five shorts, UTF label, short. Reordering the reads would shift every field.
	 */
	public final static boolean loadData() throws IOException {
		DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN1.xdb"));
		int count = dataInputStream.readByte() & 255;
		names = new String[count];
		stats = new short[count][7];
		labels = new String[count];
		for (int id = 0; id < count; id++) {
			stats[id][0] = dataInputStream.readShort();
			names[id] = dataInputStream.readUTF();
			stats[id][1] = dataInputStream.readShort();
			stats[id][2] = dataInputStream.readShort();
			stats[id][3] = dataInputStream.readShort();
			stats[id][4] = dataInputStream.readShort();
			stats[id][5] = dataInputStream.readShort();
			labels[id] = dataInputStream.readUTF();
			stats[id][6] = dataInputStream.readShort();
		}
		dataInputStream.close();
		return true;
	}
	
	/**
	 * Arrays are null until loadData runs. id must be below the loaded count and index below 7.
	 */
	public final static short getStat(int id, int index) {
		return stats[id][index];
	}
	
	public final static String getName(int id) {
		return names[id];
	}
	
	public final static String getLabel(int id) {
		return labels[id];
	}
	
	/**
	 * This runs states whose sequence this method drives; advance drives the others. States 14, 16
	 * and 20 spawn their effects and end in the same tick.
	 */
	public final void onTick() {
		switch (state) {
			case 7:
				switch (phase) {
					case 0:
					{
						BattleScene.playSound(43);
						setUserFrame(13, user);
						user.velX = 0;
						((BattleScene) user).disableInput();
						started = true;
						this.busy = true;
						phase = 1;
						break;
					}
					
					// State 7's phase order is 0, 1, 3, 4, 5, 2. During phase 4 this projectile
					// holds focus, then hands it back to the user.
					case 1:
						if (user.partIndex == user.partCount - 2) {
							SkillRegistry.getInstance().getDefaultSkill(user).placeAt(0, 2, user.posX, user.posY);
						}
						if (user.isAnimDone()) {
							setUserFrame(14, user);
							if (user.facing == 1) {
								user.posX = user.posX - 5120;
							} else {
								user.posX = user.posX + 5120;
							}
							
							((BattleScene) user).pausePhysics(true);
							phase = 3;
						}
						break;
						
					// Physics and drawing come back only when the remaining timer reads 50, the
					// value phase 5 sets.
					case 2:
						if (getTimer() == 50) {
							((BattleScene) user).resumePhysics();
							
							((BattleScene) user).setDrawn(true);
						}
						if (isTimerExpired()) {
							busy = false;
							leaveStage();
						}
						break;
					
					case 3:
						
						if (user.isAnimDone()) {
							user.partIndex = user.partCount - 1;
						}
						
						if (isTimerExpired() && user.isAnimDone()) {
							stage.setFocus(this);
							setOwnFrame(15);
							posX = user.posX;
							posY = user.posY;
							if (user.facing == 1) {
								velX = -16384;
							} else {
								velX = 16384;
							}
							phase = 4;
							setTimer(4);
						}
						break;
					
					case 4:
						user.partIndex = user.partCount - 1;
						if (isTimerExpired()) {
							stage.setFocus(user);
							savedX = posX;
							savedY = posY;
							phase = 5;
							setTimer(1);
							SkillRegistry.getInstance().getDefaultSkill(user).placeAt(0, 2, user.facing == 1 ? user.posX - 10240 : user.posX + 10240, user.posY);
							started = false;
							moving = true;
						}
						break;
					
					case 5:
						user.partIndex = user.partCount - 1;
						// On the last timer tick the user is moved to where this projectile ended,
						// and the user is hidden until phase 2 shows it again.
						if (getTimer() == 1) {
							user.posX = savedX;
							user.posY = savedY;
							velY = 0;
							((BattleScene) user).setDrawn(false);
						}
						if (isTimerExpired()) {
							stage.setFocus(user);
							((BattleScene) user).enableInput();
							((BattleScene) user).setAnim(0, user.facing);
							phase = 2;
							setTimer(50);
							
							SkillRegistry.getInstance().getDefaultSkill(user).placeAt(0, 2, user.posX, user.posY);
						}
						break;
				}
				break;
			
			case 10:
				switch (phase) {
					case 0:
						setTimer(50);
						busy = true;
						moving = true;
						phase = 1;
						break;
					
					case 1:
						if (isTimerExpired()) {
							busy = false;
							leaveStage();
						}
						break;
				}
				break;
			
			case 12:
				switch (phase) {
					case 0:
						setTimer(7);
						moving = true;
						busy = true;
						setOwnFrame(8);
						phase = 1;
						break;
					
					// It keeps moving until the timer expires or the next step would leave the
					// window camera.x..+245760 by camera.y..+327680. It then stops for 5 ticks and
					// flies back with negated velocity.
					case 1:
						// keeps moving while it stays inside the screen
						if (!isTimerExpired()) {
							if (posX + velX < stage.camera.x + 245760 && posX + velX > stage.camera.x) {
								if (posY + velY > stage.camera.y && posY + velY < stage.camera.y + 327680) {
									break;
								}
							}
						}
						setTimer(5);
						returnVelX = velX;
						returnVelY = velY;
						velY = 0;
						velX = 0;
						phase = 3;
						break;
					
					case 2:
						moveTowardPlayer(Mover.homingSpeed);
						
						// Homing ends after 50 ticks, or earlier when within 30720 of the user on
						// both axes.
						if (isTimerExpired() || Math.abs(posX - user.posX) <= 30720 && Math.abs(posY - user.posY) <= 30720) {
							busy = false;
							leaveStage();
						}
						break;
					
					case 3:
						if (isTimerExpired()) {
							velX = -returnVelX;
							velY = -returnVelY;
							setTimer(50);
							phase = 2;
						}
						break;
				}
				break;
			
			case 14:
				switch (phase) {
					case 0:
					{
						Mover upLeft = SkillRegistry.getInstance().useSkill(user, 15, false);
						if (upLeft != null) {
							upLeft.posX = user.posX - 27648;
							upLeft.posY = user.posY - 39936;
							upLeft.velX = -10240;
							upLeft.velY = 0;
						}
						Mover upRight = SkillRegistry.getInstance().useSkill(user, 15, false);
						if (upRight != null) {
							upRight.posX = user.posX + 27648;
							upRight.posY = user.posY - 29696;
							upRight.velX = 10240;
							upRight.velY = 0;
						}
						Mover downRight = SkillRegistry.getInstance().useSkill(user, 15, false);
						if (downRight != null) {
							downRight.posX = user.posX + 27648;
							downRight.posY = user.posY - 6144;
							downRight.velX = 6144;
							downRight.velY = 6144;
						}
						
						Mover downLeft = SkillRegistry.getInstance().useSkill(user, 15, false);
						if (downLeft != null) {
							downLeft.posX = user.posX - 27648;
							downLeft.posY = user.posY - 6144;
							downLeft.velX = -6144;
							downLeft.velY = 6144;
						}
						
						Mover down = SkillRegistry.getInstance().useSkill(user, 15, false);
						if (down != null) {
							down.posX = user.posX;
							down.posY = user.posY + 16384;
							down.velY = 10240;
							down.velX = 0;
						}
						leaveStage();
					}
				}
				break;
			
			case 15:
			case 23:
				switch (phase) {
					case 0:
						started = true;
						busy = true;
						setTimer(20);
						setOwnFrame(6);
						if (velX > 0) {
							setFrame(frame);
						} else if (velX < 0) {
							setFrame(frame | 0x80000000);
						}
						phase = 1;
						break;
					
					case 1:
						if (isTimerExpired()) {
							busy = false;
							leaveStage();
						}
						break;
				}
				break;
			
			case 16:
				switch (phase) {
					case 0:
					{
						for (int i = 0; i < 4; i++) {
							Mover drop = SkillRegistry.getInstance().useSkill(user, 17, false);
							drop.posX = 30720 + stage.camera.x + (i * 61440);
							drop.posY = stage.camera.y;
							drop.velY = 12288;
						}
						leaveStage();
						break;
					}
				}
				break;
			
			case 17:
				switch (phase) {
					case 0:
						started = true;
						busy = true;
						setOwnFrame(7);
						setTimer(3);
						phase = 1;
						break;
					
					case 1:
						if (isTimerExpired()) {
							// The projectile stops only once resolveFloor reports contact, then
							// lingers for 4 ticks.
							if (resolveFloor()) {
								velX = 0;
								velY = 0;
								phase = 2;
								setTimer(4);
							}
						}
						break;
					
					case 2:
						if (isTimerExpired()) {
							leaveStage();
						}
						break;
				}
				break;
			
			case 18:
			case 24:
			case 25:
				switch (phase) {
					case 0:
						if (user.mirrorX) {
							posX = user.posX - 10240;
							velX = -10240;
						} else {
							posX = user.posX + 10240;
							velX = 10240;
						}
						posY = user.posY - 37888;
						velY = 0;
						setTimer(30);
						started = true;
						busy = true;
						if (state == 18) {
							setOwnFrame(0);
						} else if (state == 24) {
							setOwnFrame(3);
						} else {
							setOwnFrame(4);
						}
						phase = 1;
						break;
					
					case 1:
						if (isTimerExpired()) {
							busy = false;
							leaveStage();
						}
						break;
				}
				
				break;
			
			case 19:
			case 21:
				switch (phase) {
					case 0:
					{
						posX = user.posX;
						posY = user.posY;
						((ChaseEnemy) user).aimAtPlayer();
						// Velocities are set so the target point is reached in 8 ticks. For
						// example, a distance of 8000 gives 1000 per tick. If that passes
						// maxSpeed, the capped axis sets the step count. With maxSpeed 500 the
						// count becomes 16 steps, and the other axis is divided by 16.
						velX = (((ChaseEnemy) user).targetX - posX) / 8;
						velY = (((ChaseEnemy) user).targetY - posY) / 8;
						int steps = 8;
						// past the speed cap the step count is recomputed
						if (Math.abs(velY) > ((ChaseEnemy) user).maxSpeed) {
							if (velY > 0) {
								velY = ((ChaseEnemy) user).maxSpeed;
							} else {
								velY = -((ChaseEnemy) user).maxSpeed;
							}
							steps = Math.abs((((ChaseEnemy) user).targetY - posY) / ((ChaseEnemy) user).maxSpeed);
							velX = (((ChaseEnemy) user).targetX - posX) / steps;
						} else if (Math.abs(velX) > ((ChaseEnemy) user).maxSpeed) {
							if (velX > 0) {
								velX = ((ChaseEnemy) user).maxSpeed;
							} else {
								velX = -((ChaseEnemy) user).maxSpeed;
							}
							steps = Math.abs((((ChaseEnemy) user).targetX - posX) / ((ChaseEnemy) user).maxSpeed);
							velY = (((ChaseEnemy) user).targetY - posY) / steps;
						}
						if (velX > 0) {
							// leftward is switched by the sign of velX, so leftward or still movement
							// sets it and rightward does not.
							leftward = false;
						} else {
							leftward = true;
						}
						setTimer(steps);
						started = true;
						busy = true;
						if (state == 21) {
							setOwnFrame(1);
						} else {
							setOwnFrame(2);
						}
						phase = 1;
						break;
					}
					
					case 1:
						if (isTimerExpired()) {
							phase = 2;
							setTimer(10);
						}
						break;
					
					case 2:
						if (isTimerExpired()) {
							leaveStage();
						}
						break;
				}
				break;
			
			case 20:
			{
				Mover wave = SkillRegistry.getInstance().useSkill(user, 23, false);
				
				wave.posY = user.posY;
				if (user.mirrorX) {
					wave.posX = user.posX - 49152;
					wave.velX = -10240;
				} else {
					wave.posX = user.posX + 49152;
					wave.velX = 10240;
				}
				wave.velY = 0;
				leaveStage();
				break;
			}
			
			case 22:
				switch (phase) {
					case 0:
						setOwnFrame(8);
						started = true;
						busy = true;
						if (user.mirrorX) {
							if (user.kind == 23) {
								posX = user.posX + 28672;
								posY = user.posY - 92160;
							} else {
								posX = user.posX + 59392;
								posY = user.posY - 65536;
							}
						} else if (user.kind == 23) {
							posX = user.posX - 28672;
							posY = user.posY - 92160;
						} else {
							posX = user.posX - 59392;
							posY = user.posY - 65536;
						}
						moveTowardPlayer(8192);
						setTimer(50);
						phase = 1;
						break;
					
					case 1:
						// It homes only during the first ticks after the 50-tick timer was set,
						// while the timer is still 48 or more.
						if (getTimer() >= 48) {
							moveTowardPlayer(8192);
						}
						if (isTimerExpired()) {
							leaveStage();
						}
						break;
				}
				break;
			
			case 26:
			{
				switch (phase) {
					case 0:
						savedX = Mover.getPlayer().posX;
						savedY = Mover.getPlayer().posY;
						busy = true;
						phase = 1;
						if (bombsDropped == 0) {
							setTimer(5);
						}
						break;
					
					// Three bombs are dropped, one per cycle. After the first cycle, the 10-tick
					// timer set at the drop replaces the 5-tick start delay. The player's posX is
					// re-read one tick before each drop, so the bomb falls where the player
					// currently is.
					case 1:
						if (bombsDropped < 3) {
							if (getTimer() == 1) {
								savedX = Mover.getPlayer().posX;
								savedY = Mover.getPlayer().posY;
							}
							if (isTimerExpired()) {
								Mover bomb = SkillRegistry.getInstance().useSkill(user, 27, false);
								bomb.posX = savedX;
								// Bombs start 20480 above camera.y and fall with velY 8192.
								bomb.posY = stage.camera.y - 20480;
								bomb.velX = 0;
								bomb.velY = 8192;
								setTimer(10);
								bombsDropped++;
								phase = 0;
							}
						} else {
							busy = false;
							leaveStage();
						}
						break;
				}
				break;
			}
			
			case 27:
				switch (phase) {
					case 0:
						started = true;
						busy = true;
						setOwnFrame(5);
						if (velX > 0) {
							setFrame(frame);
						} else if (velX < 0) {
							setFrame(frame | 0x80000000);
						}
						phase = 1;
						break;
					
					case 1:
						if (resolveFloor()) {
							velX = 0;
							velY = 0;
							setTimer(10);
							phase = 2;
						}
						break;
					
					case 2:
						if (isTimerExpired()) {
							busy = false;
							leaveStage();
						}
						break;
				}
				break;
		}
	}
	
	/**
	 * Drawing happens only while busy or when skillDef.targetId is 2. In the targetId 2 case, the
	 * projectile ends itself once its animation is done.
	 */
	public final void render(Graphics graphics, int cameraX, int cameraY) {
		if (busy || skillDef.targetId == 2) {
			super.render(graphics, cameraX, cameraY);
		}
		if (skillDef.targetId == 2) {
			if (isAnimDone()) {
				leaveStage();
			}
		}
	}
	
	/**
	 * Nothing moves or hits while idle or when targetId is 2. started uses the superclass update,
	 * while moving only adds velX and velY to posX and posY.
	 */
	public final void update() {
		if (!busy || skillDef.targetId == 2) {
			return;
		}
		
		if (started) {
			super.update();
			snapY = 1024000;
		} else if (moving) {
			posX += velX;
			posY += velY;
		}
		boolean hit = false;
		
		if (user instanceof BattleScene) {
			BattleScene scene = (BattleScene) user;
			int power = scene.attack;
			int skillLevel = BattleScene.getSkillLevel(state);
			short percent;
			switch (state) {
				case 4:
					percent = -2;
					break;
				
				case 6:
					percent = 0;
					break;
				
				case 7:
					// The stats row is a per-state base plus skillLevel. Column
					// 4 is the percent and column 5 the effect. For example, state 7 with skillLevel
					// 2 reads stats[6][4]. base + skillLevel must be below the record count read by
					// loadData.
					percent = stats[4 + skillLevel][4];
					break;
				
				case 8:
					percent = stats[8 + skillLevel][4];
					break;

				case 10:
					percent = stats[20 + skillLevel][4];
					break;

				case 12:
					percent = stats[12 + skillLevel][4];
					break;
				
				case 13:
					percent = 0;
					break;
				
				default:
					percent = -1;
			}
			
			skillLevel = BattleScene.getSkillLevel(state);
			
			short effect;
			switch (state) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					effect = 10;
					break;
				
				case 6:
					effect = 0;
					break;
				
				case 7:
					effect = stats[4 + skillLevel][5];
					break;
				
				case 8:
					effect = stats[8 + skillLevel][5];
					break;
				
				case 10:
					effect = stats[20 + skillLevel][5];
					break;

				case 12:
					effect = stats[12 + skillLevel][5];
					break;
				
				case 13:
					effect = 0;
					break;
				
				default:
					effect = -1;
			}
			
			int damage;
			// A percent of 0 or below means the user's full power is used. For example, power 80
			// with percent 150 gives 80 * 150 / 100 = 120. Power * percent must fit in an int.
			if (percent > 0) {
				damage = power * percent / 100;
			} else {
				damage = power;
				// State 4 sets bit 30 on the damage. Power must stay below 0x40000000, or the flag
				// and the value overlap.
				if (state == 4) {
					damage |= 0x40000000;
				}
			}
			
			// whether the table asks for a direct collision test for the user's kind
			boolean directCheck = false;
			// registeredSkills[state] is read as pairs of (kind, hitMode), so its length must be
			// even. Only the first pair whose kind matches user.kind counts. If no pair matches,
			// directCheck stays false.
			if (useLookup) {
				int length = SkillRegistry.getInstance().registeredSkills[state].length;
				for (int i = 0; i < length; i += 2) {
					if (SkillRegistry.getInstance().registeredSkills[state][i] == user.kind) {
						directCheck = SkillRegistry.getInstance().registeredSkills[state][i + 1] == 0;
						break;
					}
				}
			}
			
			// A table entry of 0 for the user's kind makes this projectile run its own collision
			// and hit-frame test. Otherwise the user decides through Painter.hits. Monster3
			// actors are never hit here.
			for (int i = 0; i < stage.visibleCount; i++) {
				Mover actor;
				if ((actor = stage.visibleActors[i]) != null) {
					if (actor != this && actor != user) {
						if (actor instanceof Monster && !(actor instanceof Monster3)) {
							if (directCheck) {
								if (actor.offsetX2 != actor.offsetX1 && actor.offsetY1 != actor.offsetY2) {
									if (collidesWith(actor, 1)) {
										if (isHitFrame(partIndex)) {
											hitLanded = true;
											((Painter) actor).takeHit(this, damage, 0, effect, user.facing);
											hit = true;
										}
									}
								}
							} else if (((Painter) user).hits(actor)) {
								((Painter) actor).takeHit(this, damage, 0, effect, user.facing);
								hit = true;
							}
						}
					}
				}
			}
			
			// In the basic states 0–4, a pass with no hit clears the pending input and the streak
			// whenever the player allows it at the user's current partIndex.
			if (Mover.getPlayer().isAttackFrame(user.partIndex) && !hit && state < 5) {
				BattleScene.clearStreakTimer();
				Mover.getPlayer().resetStreak();
				return;
			}
			return;
		}
		// When the user is not a BattleScene, the only thing tested is contact with the
		// player. A hit calls attackPlayer on the Monster user.
		if (collidesWith(Mover.getPlayer(), 1)) {
			if (isHitFrame(partIndex)) {
				((Monster) user).attackPlayer();
			}
		}
	}
	
	public final void onIdle() {
		return;
	}
	
	/**
	 * This decides on which frames partIndex a hit may land, per state. With hitLanded set, states 17–27
	 * allow only one hit.
	 */
	private boolean isHitFrame(int part) {
		switch (state) {
			case 22:
			case 23:
				if (part == 1 && !hitLanded) {
					return true;
				}
				return false;
			
			// State 5 hits on partIndex 2, on even partIndex from 4 to 8, and on multiples of 4 from 10 up, so 2,
			// 4, 6, 8, 12, 16 and so on. partIndex 3 and odd partIndex falls through to false.
			case 5:
				if (part == 2) {
					return true;
				}
				if (part > 3 && part < 10) {
					if (part % 2 == 0) {
						return true;
					}
					return false;
				} else if (part >= 10) {
					if (part % 4 == 0) {
						return true;
					}
					return false;
				}
				break;

			case 17:
			case 18:
			case 19:
			case 21:
			case 24:
			case 25:
			case 27:
				if (part == 0 && !hitLanded) {
					return true;
				}
				return false;
			
			case 8:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 10:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 12:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 0:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 1:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 2:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 3:
				if (part == 1) {
					return true;
				}
				return false;
			
			case 4:
				if (part == 0) {
					return true;
				}
				return false;
			
			case 15:
				if (part == 2) {
					return true;
				}
				return false;
			
			case 7:
				if (part == 2) {
					return true;
				}
				return false;
			
			default:
				return false;
		}
		return false;
	}
	
	/**
	 * These are the states whose sequences take over the user: 6, 8, 9 and 13.
	 */
	public static boolean isSpecialState(int state) {
		return state == 6 || state == 8 || state == 13 || state == 9;
	}
	
	/**
	 * Only the basic states 0–4 may switch, and never to the same state.
	 */
	public final boolean canSwitchTo(int state) {
		if (state == this.state) {
			return false;
		}
		if (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4) {
			return true;
		}
		return false;
	}
	
	/**
	 * Every node of the chain is ended and its BattleScene user gets back what the states' own ends
	 * give back: input, physics and drawing, and for 9 and 13 the view. Without this, a dropped
	 * state such as 9, 11 or 13 leaves the user frozen.
	 */
	public final void cancelChain() {
		Projectile node = this;
		do {
			node.leaveStage();
			node.busy = false;
			if (node.user instanceof BattleScene) {
				((BattleScene) node.user).enableInput();
				((BattleScene) node.user).resumePhysics();
				((BattleScene) node.user).setDrawn(true);
				if (node.state == 9 || node.state == 13) {
					node.stage.unlockView();
				}
			}
			node = node.chained;
		} while (node != null);
	}
	
	/**
	 * The frame goes to this.user, but the top-bit mark comes from the parameter's facing. Callers
	 * pass this.user, so both agree.
	 */
	private void setUserFrame(int act, Mover target) {
		this.user.setFrame(act | (target.facing == 1 ? Integer.MIN_VALUE : 0));
	}
	
	private void setOwnFrame(int act) {
		setFrame(act | (user.facing == 1 ? Integer.MIN_VALUE : 0));
	}
	
	/**
	 * This maps a state and counter to a stats row. State 4 gives -2 and unlisted states give -1,
	 * so callers must check for negative results before indexing.
	 */
	public final static int getStatRow(int state, int counter) {
		switch (state) {
			case 4:
				return -2;
			
			case 6:
				return counter;
			
			case 9:
				return counter + 20;
			
			case 8:
				return counter + 8;
			
			case 7:
				return counter + 4;
			
			case 13:
				return counter + 16;
			
			case 11:
			case 12:
				return counter + 12;
			
			default:
				return -1;
		}
	}
	
	static {
		// These are four velocity pairs fanned from (20480, 0) to (0, 20480). Each has a length of
		// about 20480; for example, 17408² + 10240² ≈ 20196².
		shardVelocities = new int[][] {
				{
						20480, 0
				},
				{
						17408, 10240
				},
				{
						10240, 17408
				},
				{
						0, 20480
				} };
	}
	
	/**
	 * In state 27 only tiles 1, 3 and 6 count as solid.
	 */
	protected final boolean isSolidTile(int tileId) {
		if (state == 27) {
			if (tileId == 1 || tileId == 3 || tileId == 6) {
				return true;
			}
			return false;
		}
		return super.isSolidTile(tileId);
	}
}
