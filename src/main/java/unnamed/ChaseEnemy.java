/*
 * Runs one enemy that idles until the player comes into horizontal sight, patrols near the
 * player's height, dashes closer and pauses. Kinds 7 and 8 then charge at the player and fly back,
 * while kinds 13 and 14 cast a registered skill and patrol again. onTick advances mainState and
 * its inner state once per tick, while update adds acceleration to velocity and lets updatePhysics
 * cut the step against the floor before moving. takeHit applies damage and starts the hit
 * reaction, which ends in death handling or a flight back to the recorded return point. Most steps
 * are paced by setTimer and isTimerExpired.
 */
package unnamed;

/**
 * Enemy driven by a two-level state machine on mainState and state. Kinds 7 and 8 take one branch
 * set and kinds 13 and 14 another. Any other kind does nothing in onTick.
 */
public final class ChaseEnemy extends Monster {
    /**
     * Top-level state read by onTick. Most code here that changes mainState also resets state, the
     * inner step, to 0, but setAction and stepToward leave state as it is.
     */
    private int mainState;
    /**
     * Set by waitForPlayer when the player first comes within sightRange, and cleared only by
     * spawn or by patrol losing the player.
     */
    private boolean playerSpotted;
    /**
     * Horizontal sight distance. With sightRangeY it forms the wide box that sends patrol into a
     * dash.
     */
    private int sightRange;
    private int sightRangeY;
    /**
     * attackRangeX and attackRangeY form the close box passed to isNear. Being inside it ends a
     * dash and lets patrol pick the wind-up.
     */
    private int attackRangeX;
    private int attackRangeY;
    /**
     * Charge destination, written by aimAtPlayer when a charge starts.
     */
    public int targetX;
    public int targetY;
    /**
     * returnX and returnY are where returnToStart flies back to. They are taken when a charge
     * starts and again on every hit.
     */
    private int returnY;
    private int returnX;
    /**
     * True only for kind 8. It gates contact damage during patrol, pause and dash, but the charge
     * hits the player whatever its value.
     */
    private boolean aggressive;
    private Switch templateDef;
    /**
     * Per-tick speed cap for the charge and the return flight; spawn sets it to 15360.
     */
    public int maxSpeed;
    /**
     * Set on the tick a reacting enemy lands. While it is set, bounceDelay counts down before the
     * bounce.
     */
    private boolean recoiling;
    private int bounceDelay = 2;
    /**
     * Flips each time the patrol timer expires in patrol state 2, so the drift goes +3072 and then
     * -3072 in turn.
     */
    private boolean driftUpNext;
    /**
     * Derived from dir in takeHit. It chooses the side of the damage number and is passed to
     * playEffect.
     */
    private boolean knockedRight;
    /**
     * Shift for the recoverFrames divisor: scale << 10 is 1024 while scale is 1.
     */
    private int scale = 1;
    /**
     * Set by startReaction and cleared once isFinished holds. While it is set, updateState cannot
     * leave the reaction.
     */
    private boolean reactionPending;
    private int waitFrames;
    private int lastVelocityX;
    /**
     * Ticks of grounded sliding left in a reaction, taken from the horizontal speed when state 0
     * of the reaction ends.
     */
    private int recoverFrames;
    /**
     * Set once the reaction motion has settled. Together with recoverFrames at 0 or below, it
     * makes isFinished true.
     */
    private boolean attackDone;
    /**
     * Row index into BattleScene's design table, taken from the hitting projectile's state.
     */
    private int attackId;
    /**
     * Ticks before updateSpeed applies the reaction motion, read from the table's COLUMN_DELAY.
     */
    private int attackDelay;
    /**
     * Tile offsets that isClearOfWalls adds to the centre tile for its four corner checks.
     */
    private int boundsLeft;
    private int boundsRight;
    private int boundsTop;
    private int boundsBottom;

    /**
     * Copies the template reference and draw order. Kind 8 becomes aggressive and kind 7 passive,
     * and kinds 13 and 14 each register one skill here. spawn later registers both ids for every
     * kind.
     */
    public ChaseEnemy(EntityDef def)
    {
        super(def);
        this.templateDef = this.template;
        this.drawOrder = 1;
        switch (this.kind)
        {
            case 8:
                this.aggressive = true;
                break;
            case 7:
                this.aggressive = false;
                break;
            case 13:
                SkillRegistry.getInstance().register(this, 19, 0, false);
                break;
            case 14:
                SkillRegistry.getInstance().register(this, 21, 0, false);
                break;
        }
    }

    /**
     * Never reports contact; onTick runs its own collidesWith checks against the player.
     */
    public final boolean handleContact(Mover p)
    {
        return false;
    }

    /**
     * Sets a per-tick velocity toward (x, y) that moves 4096 on the longer axis. Once that axis is
     * less than 4096 away, it returns true with the enemy stopped, mainState 0 and pose 0. mode is
     * not read.
     */
    @Override
    public final boolean stepToward(int mode, int x, int y)
    {
        int toDx = x - this.posX;
        int toDy = y - this.posY;
        int stepX = 0;
        int stepY = 0;
        int steps;
        // move toward the point in steps of at most 4096 along the longer axis
        if (Math.abs(toDx) > Math.abs(toDy))
        {
            // steps is how many full 4096 moves fit, and the shorter axis is divided by it so both
            // arrive together. For a gap of (10000, 3000), steps is 2 and the velocity is (4096,
            // 1500).
            steps = Math.abs(toDx) / 4096;
            if (steps != 0)
            {
                stepX = 4096 * (toDx / Math.abs(toDx));
                stepY = toDy / steps;
            }
            this.velX = stepX;
            this.velY = stepY;
        }
        else if (Math.abs(toDx) >= Math.abs(toDy) && toDx == 0)
        {
            steps = 0;
        }
        else
        {
            // Also taken when the gaps are equal and non-zero. For (5000, 5000), steps is 1 and
            // the velocity is (5000, 4096).
            steps = Math.abs(toDy) / 4096;
            if (steps != 0)
            {
                stepX = toDx / steps;
                stepY = 4096 * (toDy / Math.abs(toDy));
            }
            this.velX = stepX;
            this.velY = stepY;
        }
        // A gap under 4096 on the longer axis gives steps 0, so the enemy stops rather than
        // stepping 4096 past the point.
        if (steps == 0)
        {
            this.velX = 0;
            this.velY = 0;
            this.mainState = 0;
            this.setAnimation2(0, true);
        }
        if (steps == 0)
        {
            this.velY = 0;
            this.velX = 0;
            return true;
        }
        return false;
    }

    /**
     * Resets the enemy on each spawn. hp and maxHp come from the template's group and mainState
     * becomes 0. Skill ids 19 and 21 are both registered whatever the kind, speed and ranges get
     * fixed values, and a 1-tick timer is started.
     */
    public final void spawn(int flags, int x, int y)
    {
        super.spawn(flags, x, y);

        // Only kind 8 gets drawFlags 1.
        this.drawFlags = (this.kind == 8 ? 1 : 0);
        this.drawOrder = 1;
        // takeHit subtracts from health, not hp; hp and maxHp set here are passed to the popup
        // beside it.
        this.hp = (this.maxHp = this.templateDef.group);
        this.mainState = 0;
        SkillRegistry.getInstance().register(this, 19, 0, false);
        SkillRegistry.getInstance().register(this, 21, 0, false);
        this.accelY = 0;
        this.maxSpeed = 15360;
        // With these values, a player 200000 away horizontally and close vertically is in sight
        // but outside the attack box, so patrol switches to a dash.
        this.sightRange = 245760;
        this.attackRangeX = 153600;
        // Kinds 13 and 14 use a shorter vertical range for the close check (attackRangeY) than
        // for the sight check (sightRangeY). Other kinds use one value for both.
        switch (this.kind)
        {
            default:
                this.sightRangeY = 277504;
                this.attackRangeY = this.sightRangeY;
                break;
            case 13:
            case 14:
                this.sightRangeY = 277504;
                this.attackRangeY = 173440;
                break;
        }
        this.setTimer(1);
        // isClearOfWalls adds these offsets to tile coordinates, so they are taken from the bounds at
        // spawn time.
        this.boundsLeft = this.boxLeft;
        this.boundsRight = this.boxTop;
        this.boundsTop = this.boxRight;
        this.boundsBottom = this.boxBottom;
        // Clearing this makes waitForPlayer wait for the player again after a respawn.
        this.playerSpotted = false;
    }

    /**
     * mainState values used here: 0 approach, 1 patrol, 2 charge or cast, 3 pause before state 2, 4
     * after death, 6 hit reaction, 7 dash, 9 return to start position.
     */
    public final void onTick()
    {
        // Returning before super.onTick means a pause also skips whatever the inherited tick does.
        if (Monster.isPaused())
        {
            return;
        }
        super.onTick();

        // Kinds 7 and 8 charge and may deal contact damage. Kinds 13 and 14 cast a skill instead
        // and never call attackPlayer here.
        switch (this.kind)
        {
            case 8:
            case 7:
                switch (this.mainState)
                {
                    case 0:
                        this.waitForPlayer();
                        break;
                    case 1:
                        this.patrolStep();
                        // Contact damage needs all three: aggressive, the static timer on Mover
                        // expired, and a collision. The hit then stuns for 10 ticks and restarts
                        // that timer at 30.
                        if (this.aggressive && Mover.isGlobalTimerExpired() && this.collidesWith(Mover.getPlayer(), 0))
                        {
                            this.setHitStun(10);
                            this.attackPlayer();
                            Mover.resetGlobalTimer(30);
                        }
                        break;
                    case 2:
                        switch (this.state)
                        {
                            case 0:
                                this.setAnimation2(2, true);
                                // Records the charge start position, which returnToStart (state 9)
                                // returns to. aimAtPlayer is called only to set targetX and targetY.
                                this.returnX = this.posX;
                                this.returnY = this.posY;
                                this.aimAtPlayer();
                                this.state++;
                                break;
                            case 1:
                            {
                                // Closes one eighth of the gap per tick for 8 ticks. For a gap of
                                // (200000, 0), velX is 25000, which exceeds maxSpeed, so velX
                                // becomes 15360 and the timer 200000 / 15360 = 13.
                                this.velX = (this.targetX - this.posX) / 8;
                                this.velY = (this.targetY - this.posY) / 8;
                                int timer = 8;
                                // Only a positive velY is compared here, while velX is compared by
                                // absolute value. In a capped branch the gap exceeds 8 × maxSpeed,
                                // so the timer is at least 8 and the division never sees 0.
                                if (this.velY > this.maxSpeed)
                                {
                                    this.velY = this.maxSpeed;
                                    timer = Math.abs((this.targetY - this.posY) / this.maxSpeed);
                                    this.velX = (this.targetX - this.posX) / timer;
                                }
                                else if (Math.abs(this.velX) > this.maxSpeed)
                                {
                                    if (this.velX > 0)
                                    {
                                        this.velX = this.maxSpeed;
                                    }
                                    else
                                    {
                                        this.velX = -this.maxSpeed;
                                    }
                                    timer = Math.abs((this.targetX - this.posX) / this.maxSpeed);
                                    this.velY = (this.targetY - this.posY) / timer;
                                }
                                // leftward doubles as the facing flag, with true meaning left.
                                // setHorizontalSpeed and setAnimation read it that way.
                                if (this.velX > 0)
                                {
                                    this.leftward = false;
                                }
                                else
                                {
                                    this.leftward = true;
                                }
                                this.setAnimation2(2, true);
                                this.setTimer(timer);
                                this.state++;
                                // Charge contact uses collidesWith mode 1 and ignores aggressive,
                                // so kind 7 also hurts the player here, with a 5-tick stun.
                                if (Mover.isGlobalTimerExpired() && this.collidesWith(Mover.getPlayer(), 1))
                                {
                                    this.setHitStun(5);
                                    this.attackPlayer();
                                    Mover.resetGlobalTimer(30);
                                }
                                break;
                            }
                            case 2:
                                if (Mover.isGlobalTimerExpired() && this.collidesWith(Mover.getPlayer(), 1))
                                {
                                    this.setHitStun(5);
                                    this.attackPlayer();
                                    Mover.resetGlobalTimer(30);
                                }
                                // At the end of the flight the enemy stops vertically, keeps only
                                // the sign of velX at 3072, and waits 15 ticks in state 3.
                                if (this.isTimerExpired())
                                {
                                    this.velY = 0;
                                    this.state++;
                                    this.setAnimation2(1, false);
                                    this.setTimer(15);
                                    this.velX = (this.velX >= 0 ? 3072 : -3072);
                                }
                                break;
                            case 3:
                                this.velY = 0;
                                this.velX = 0;
                                // State 3 zeroes both velocities each tick until its timer
                                // expires, then hands over to returnToStart through mainState 9.
                                if (this.isTimerExpired())
                                {
                                    this.velX = 0;
                                    this.findFloorY(Mover.getPlayer());
                                    this.mainState = 9;
                                    this.state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        this.pauseStep();
                        if (this.aggressive && Mover.isGlobalTimerExpired() && this.collidesWith(Mover.player, 0))
                        {
                            this.setHitStun(5);
                            this.attackPlayer();
                            Mover.resetGlobalTimer(30);
                        }
                        break;
                    case 4:
                        this.finishDeath();
                        break;
                    case 6:
                        this.updateState();
                        break;
                    case 7:
                        this.dashStep();
                        if (this.aggressive && Mover.isGlobalTimerExpired() && this.collidesWith(Mover.player, 0))
                        {
                            this.setHitStun(5);
                            this.attackPlayer();
                            Mover.resetGlobalTimer(30);
                        }
                        break;
                    case 9:
                        this.returnToStart();
                        break;
                    default:
                        break;
                }
                break;
            case 13:
            case 14:
                switch (this.mainState)
                {
                    case 0:
                        this.waitForPlayer();
                        break;
                    case 1:
                        this.patrolStep();
                        break;
                    case 2:
                        switch (this.state)
                        {
                            case 0:
                                // The cast stops horizontal motion and faces the player; the skill
                                // fires on the next tick.
                                this.setAnimation2(2, true);
                                this.velX = 0;
                                this.state++;
                                break;
                            case 1:
                                this.setTimer(10);
                                // Kind 13 fires skill 21 and kind 14 fires 19; spawn registers
                                // both ids for every kind.
                                if (this.kind == 13)
                                {
                                    SkillRegistry.getInstance().useSkill(this, 21, false);
                                }
                                else
                                {
                                    SkillRegistry.getInstance().useSkill(this, 19, false);
                                }
                                this.state++;
                                break;
                            case 2:
                                // After the 10-tick cast timer, the enemy goes straight back to
                                // patrol state 0 without startPatrol, so no new patrol speed or
                                // timer is set here.
                                if (this.isTimerExpired())
                                {
                                    this.setAnimation2(1, true);
                                    this.mainState = 1;
                                    this.state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        this.pauseStep();
                        break;
                    case 4:
                        this.finishDeath();
                        break;
                    case 6:
                        this.updateState();
                        break;
                    case 7:
                        this.dashStep();
                        break;
                    case 9:
                        this.returnToStart();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hit reaction (mainState 6). state 0 waits out attackDelay, then waitFrames. state 1 plays
     * the bounce after landing. Afterwards the enemy either enters the death state or returns to
     * its start.
     */
    public final void updateState()
    {
        switch (this.state)
        {
            case 0:
                // Trace for attackDelay 2: the first tick leaves 1 and holds vertical motion, the
                // second leaves 0 and calls updateSpeed, and the third leaves -1 and starts
                // counting waitFrames down.
                this.attackDelay -= 1;
                if (this.attackDelay < 0)
                {
                    this.waitFrames -= 1;
                    if (this.waitFrames < 0)
                    {
                        this.state = 1;
                        // A design byte of 0 in column 0 gives an airborne enemy an accelY of
                        // 12288; a grounded enemy keeps its accelY.
                        if (!this.grounded && BattleScene.getDesignByte(this.attackId, 0) == 0)
                        {
                            this.accelY = 12288;
                        }
                        this.lastVelocityX = this.velX;
                        // With scale 1 the divisor is 1024, so a leaving velX of 8192 gives 8
                        // recovery ticks, which updatePhysics counts down while grounded.
                        this.recoverFrames = Math.abs(this.lastVelocityX / (this.scale << 10));
                        this.accelX = 0;
                        if (this.grounded)
                        {
                            if (this.kind == 13 || this.kind == 14)
                            {
                                // Kinds 13 and 14 take their end frame from the design table,
                                // using the ground or air column by grounded. Kinds 7 and 8 use
                                // frame 2 or 3 by the parity of attackId.
                                this.setAnimation(BattleScene.getDesignByte(this.attackId, BattleScene.COLUMN_GROUND_END_FRAME), true);
                            }
                            if (this.kind == 8 || this.kind == 7)
                            {
                                this.setAnimation(this.attackId % 2 + 2, true);
                            }
                        }
                        else
                        {
                            if (this.kind == 13 || this.kind == 14)
                            {
                                this.setAnimation(BattleScene.getDesignByte(this.attackId, BattleScene.COLUMN_AIR_END_FRAME), true);
                            }
                            if (this.kind == 8 || this.kind == 7)
                            {
                                this.setAnimation(this.attackId % 2 + 2, true);
                            }
                        }
                    }
                }
                else if (this.attackDelay == 0)
                {
                    // When the delay began at 0 or below, startReaction already called updateSpeed
                    // and the first decrement here drops below 0. So updateSpeed runs exactly once
                    // per reaction.
                    this.updateSpeed(this.attackId);
                }
                else
                {
                    this.accelY = 0;
                    this.velY = 0;
                }

                if (this.kind == 8 || this.kind == 7)
                {
                    this.setAnimation(3, true);
                }
                break;
            case 1:
                if (this.recoiling)
                {
                    // bounceDelay is 2 from the landing, so the bounce starts on the second tick
                    // of state 1.
                    this.bounceDelay -= 1;
                    if (this.bounceDelay <= 0)
                    {
                        if (this.kind != 8 && this.kind != 7)
                        {
                            this.setAnimation(5, true);
                        }
                        else
                        {
                            this.setAnimation(3, true);
                        }
                        this.recoiling = false;

                        // bounce back up with the stored vertical speed
                        this.velY = -this.bounceVelY;
                        this.accelY = 10240;

                        if (Math.abs(this.velY) <= 10240)
                        {
                            this.velY = 0;
                            this.velX = 0;
                            this.accelX = 0;
                            this.landingVelY = 0;
                            this.bounceVelY = 0;

                            if (this.kind != 8 && this.kind != 7)
                            {
                                this.setAnimation(6, true);
                            }
                            else
                            {
                                this.setAnimation(2, true);
                            }

                            // recoverFrames at 0 together with attackDone makes isFinished true on
                            // this same call, and the 3-tick timer then delays the exit.
                            this.recoverFrames = 0;
                            this.attackDone = true;
                            this.setTimer(3);
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (this.isFinished())
        {
            this.reactionPending = false;
        }

        // The reaction ends only after isFinished has cleared reactionPending and the timer has
        // run out. A dead enemy takes the death pose and mainState 4 at once, even before its
        // animation ends.
        if (!this.reactionPending && this.isTimerExpired())
        {
            if (this.health <= 0)
            {
                this.setAnimation2(4, true);
                this.mainState = 4;
            }

            if (this.isAnimDone())
            {
                if (this.grounded)
                {
                    this.prevX = this.posX;
                }
                this.restoreDrawOrder();
                this.dropLoot();
                if (this.health <= 0)
                {
                    this.setAnimation2(4, true);
                    this.mainState = 4;
                    return;
                }
                // A surviving enemy stops horizontally and flies back to returnX and returnY,
                // which takeHit set to where it was hit.
                this.velX = 0;
                this.findFloorY(Mover.getPlayer());
                this.setAnimation2(1, true);
                this.mainState = 9;
                this.state = 0;
            }
        }
    }

    /**
     * updateState calls this each tick of a reaction to decide when to clear reactionPending.
     */
    public final boolean isFinished()
    {
        if (this.recoverFrames <= 0 && this.attackDone)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns to returnX and returnY, using the same one-eighth step and speed cap as the charge.
     */
    private void returnToStart()
    {
        int timer;
        switch (this.state)
        {
            case 0:
                // Same math as the charge: a gap of (-80000, 0) gives velX -10000, which is under
                // the cap, so the flight takes 8 ticks.
                this.velX = (this.returnX - this.posX) / 8;
                this.velY = (this.returnY - this.posY) / 8;
                timer = 8;
                if (this.velY > this.maxSpeed)
                {
                    this.velY = this.maxSpeed;
                    timer = Math.abs((this.returnY - this.posY) / this.maxSpeed);
                    this.velX = (this.returnX - this.posX) / timer;
                }
                else if (Math.abs(this.velX) > this.maxSpeed)
                {
                    if (this.velX >= 0)
                    {
                        this.velX = this.maxSpeed;
                    }
                    else
                    {
                        this.velX = -this.maxSpeed;
                    }
                    timer = Math.abs((this.returnX - this.posX) / this.maxSpeed);
                    this.velY = (this.returnY - this.posY) / timer;
                }
                this.setTimer(timer);
                if (this.velX > 0)
                {
                    this.leftward = false;
                }
                else
                {
                    this.leftward = true;
                }
                this.setAnimation2(1, false);
                ++this.state;
                break;
            case 1:
                if (this.isTimerExpired())
                {
                    // The leftover vertical gap becomes one whole step, so the next update puts
                    // the enemy at returnY unless updatePhysics cuts the step at the floor. velX
                    // keeps its flight value for that tick.
                    this.velY = this.returnY - this.posY;
                    ++this.state;
                }
                break;
            case 2:
                // startPatrol switches to mainState 1 and state 0, which ends the return.
                this.startPatrol();
                break;
            case 3:
                this.velY = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Death state. Waits for the animation and for the blink timer started by setAnimation2(4)
     * before calling addExp.
     */
    private void finishDeath()
    {
        // For kinds 13 and 14, blinkTimer is set to 10 by setAnimation2 pose 4. Experience from
        // calcExp then goes to the player before leaveStage.
        if (this.isAnimDone() && this.blinkTimer <= 0)
        {
            Mover.getPlayer().addExp(this.calcExp());
            this.leaveStage();
        }
    }

    /**
     * Stands idle until the player is within sightRange horizontally. playerSpotted stays true until
     * patrol loses the player, so later returns to state 0 skip this wait.
     */
    private void waitForPlayer()
    {
        switch (this.state)
        {
            case 0:
                this.velX = 0;
                if (!this.playerSpotted)
                {
                    this.setAnimation2(0, true);
                    // Only horizontal distance counts here; the player's height is ignored until
                    // patrol.
                    if (Math.abs(Mover.getPlayer().posX - this.posX) < this.sightRange)
                    {
                        this.playerSpotted = true;
                        this.state++;
                    }
                    break;
                }
                this.state++;
                break;
            case 1:
                // State 1 waits on the current timer, which spawn sets to 1 tick.
                if (this.isTimerExpired())
                {
                    this.startPatrol();
                }
                break;
            default:
                break;
        }
    }

    /**
     * setAnimation2 must run first: it re-faces the enemy toward the player, and
     * setHorizontalSpeed reads that facing for the sign of the 8192 speed.
     */
    private void startPatrol()
    {
        this.setAnimation2(1, true);
        this.mainState = 1;
        this.state = 0;
        this.setHorizontalSpeed(8192);
        this.setTimer(15);
        this.velY = 0;
    }

    /**
     * Closes distance in 8-tick bursts: horizontal speed 15360 when outside attackRangeX, and velY
     * 8192 when outside attackRangeY. Once close, it goes to state 3 and then attacks.
     */
    private void dashStep()
    {
        switch (this.state)
        {
            case 0:
                // Facing the player here makes the 15360 burst in state 1 head toward the player.
                this.setAnimation2(1, true);
                this.velX = 0;
                this.state++;
                break;
            case 1:
            {
                boolean nearX = Math.abs(Mover.getPlayer().posX - this.posX) < this.attackRangeX;
                if (!nearX)
                {
                    this.setHorizontalSpeed(15360);
                }
                // The vertical burst is always +8192. When an axis is already in range, its
                // velocity is left as it was.
                boolean nearY = Math.abs(Mover.getPlayer().posY - this.posY) < this.attackRangeY;
                if (!nearY)
                {
                    this.velY = 8192;
                }
                this.setTimer(8);
                this.state++;
                break;
            }
            default:
                break;
            case 2:
                if (this.isTimerExpired())
                {
                    // After each 8-tick burst the enemy stops vertically. It then either moves on
                    // to the pause in mainState 3 or starts another burst from state 0.
                    if (this.isNear(this.attackRangeX, this.attackRangeY))
                    {
                        this.state = 0;
                        this.velY = 0;
                        this.mainState = 3;
                    }
                    else
                    {
                        this.state = 0;
                        this.velY = 0;
                    }
                }
                break;
        }
    }

    /**
     * The sign comes from the facing flag. leftward means move left.
     */
    private void setHorizontalSpeed(int amount)
    {
        if (this.leftward)
        {
            this.velX = -amount;
        }
        else
        {
            this.velX = amount;
        }
    }

    /**
     * states 0 and 1 hold the vertical position near the player. Because the second check runs
     * last, it wins when both hold. state 2 decides between dash, wind-up, more patrol, or
     * losing the player.
     */
    private void patrolStep()
    {
        switch (this.state)
        {
            case 0:
                if (this.kind != 8 && this.kind != 7)
                {
                    // Kinds 13 and 14 use fixed limits: velY becomes +3072 when the player's posY
                    // exceeds theirs by more than 163840, and -3072 when their own posY passes
                    // 307200.
                    if (Mover.getPlayer().posY - this.posY > 163840)
                    {
                        this.velY = 3072;
                    }
                    if (this.posY > 307200)
                    {
                        this.velY = -3072;
                    }
                }
                else
                {
                    // Kinds 7 and 8 follow the player: velY becomes +3072 when the player's posY
                    // exceeds theirs by more than 122880, and -3072 when their own posY is greater
                    // than the player's.
                    if (Mover.getPlayer().posY - this.posY > 122880)
                    {
                        this.velY = 3072;
                    }
                    if (this.posY > Mover.getPlayer().posY)
                    {
                        this.velY = -3072;
                    }
                }
                if (this.isTimerExpired())
                {
                    this.leftward = !this.leftward;
                    this.setAnimation2(1, true);
                    this.velX = 0;
                    // At the turn the drift direction is random, and the second leg then runs for
                    // 20 ticks.
                    if (RandomUtil.sharedNextInt(100) < 50)
                    {
                        this.velY = 3072;
                    }
                    else
                    {
                        this.velY = -3072;
                    }
                    this.setTimer(20);
                    this.state++;
                }
                break;
            case 1:
                if (this.kind != 8 && this.kind != 7)
                {
                    if (Mover.getPlayer().posY - this.posY > 163840)
                    {
                        this.velY = 3072;
                    }
                    if (this.posY > 307200)
                    {
                        this.velY = -3072;
                    }
                }
                else
                {
                    if (Mover.getPlayer().posY - this.posY > 122880)
                    {
                        this.velY = 3072;
                    }
                    if (this.posY > Mover.getPlayer().posY)
                    {
                        this.velY = -3072;
                    }
                }
                // After the second leg the enemy stops and waits 4 ticks in state 2.
                if (this.isTimerExpired())
                {
                    this.velX = 0;
                    this.velY = 0;
                    this.setTimer(4);
                    this.state++;
                }
                break;
            case 2:
                // This is checked every tick, not only at timer expiry, so a player in sight but
                // outside the close box starts a dash at once.
                if (!this.isNear(this.attackRangeX, this.attackRangeY) && this.isNear(this.sightRange, this.sightRangeY))
                {
                    this.velX = 0;
                    this.velY = 0;
                    this.state = 0;
                    this.mainState = 7;
                }
                if (this.isTimerExpired())
                {
                    // The next leg's speed, 15-tick timer and drift are set before the branch, so
                    // they pace patrol state 0 when state -= 2 sends it back there.
                    this.setHorizontalSpeed(8192);
                    this.setTimer(15);
                    if (!this.driftUpNext)
                    {
                        this.velY = 3072;
                        this.driftUpNext = true;
                    }
                    else
                    {
                        this.velY = -3072;
                        this.driftUpNext = false;
                    }
                    if (this.isNear(this.attackRangeX, this.attackRangeY))
                    {
                        // When close, one outcome of three moves to the wind-up in state 3.
                        // Otherwise the patrol restarts at state 0.
                        if (RandomUtil.sharedNextInt(3) == 1)
                        {
                            this.state++;
                        }
                        else
                        {
                            // From state 2 this gives state 0.
                            this.state -= 2;
                        }
                    }
                    else if (this.isNear(this.sightRange, this.sightRangeY))
                    {
                        this.velX = 0;
                        this.velY = 0;
                        this.state = 0;
                        this.mainState = 7;
                    }
                    else
                    {
                        // The player is out of sight. Clearing playerSpotted makes waitForPlayer wait
                        // for the player again.
                        this.velX = 0;
                        this.velY = 0;
                        this.state = 0;
                        this.playerSpotted = false;
                        this.mainState = 0;
                    }
                }
                break;
            case 3:
                if (this.isTimerExpired())
                {
                    // The wind-up waits out the 15-tick timer set in state 2, then hands over to
                    // pauseStep in mainState 3.
                    this.state = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.mainState = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds still for a random pause, showing frame 5 for kinds 7 and 8 and frame 1 otherwise. It
     * then goes to mainState 2 to charge or cast.
     */
    private void pauseStep()
    {
        switch (this.state)
        {
            case 0:
                if (this.kind == 8 || this.kind == 7)
                {
                    this.setAnimation2(8, true);
                }
                else
                {
                    this.setAnimation2(1, true);
                }
                this.velX = 0;
                // The wait is 5 ticks plus sharedNextInt(10).
                this.setTimer(5 + RandomUtil.sharedNextInt(10));
                this.state++;
                break;
            case 1:
                if (this.isTimerExpired())
                {
                    this.state = 0;
                    this.mainState = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a hit. The current position becomes the return point, and the attacker's state value
     * becomes the attack id for startReaction.
     */
    public final void takeHit(Mover attacker, int damage, int pushX,
        int pushY, int dir)
    {
        this.returnX = this.posX;
        this.returnY = this.posY;
        // attacker must be a Projectile. Any other Mover makes the cast throw ClassCastException
        // after the return point has already been set.
        short reaction = ((Projectile)attacker).state;
        Mover.getPlayer().addComboCount(1);
        Monster.recordKill(((Projectile)attacker).user);
        this.takeDamage(pushY);
        // dir is the attacker's facing; 1 (attacker faces left) clears the flag.
        if (dir == 1)
        {
            this.knockedRight = false;
        }
        else
        {
            this.knockedRight = true;
        }
        int actualDamage = this.calcDamage(damage);
        // The mask clears the sign bit, so the amount subtracted is never negative and a hit never
        // raises health.
        this.health -= actualDamage & Integer.MAX_VALUE;
        if (this.health <= 0)
        {
            this.health = 0;
        }

        // rollKillDrop runs only when onDeathTick reports its first death tick with the enemy
        // clear of walls.
        if (this.onDeathTick())
        {
            this.rollKillDrop();
        }
        this.resetCooldown();
        // A stagger-resistant enemy skips the reaction. Dead, it takes the death pose; alive and
        // close, it resets stun and returns before the damage number and popup. Otherwise it falls
        // through with its state unchanged.
        if (this.resistsStagger())
        {
            if (this.health <= 0)
            {
                this.setAnimation2(4, false);
            }
            else if (this.isNear(this.attackRangeX, this.attackRangeY))
            {
                this.resetStun();
                this.setAnimation2(2, true);
                return;
            }
        }
        else
        {
            this.startReaction(reaction);
        }
        int effectX = 0;
        if (this.knockedRight)
        {
            // The number is drawn 25600 right of posX when knocked right, and at posY - 61440 in
            // both cases.
            effectX = this.posX + 100 * 256;
        }
        else
        {
            effectX = this.posX;
        }
        this.stage.addFloatingNumber(effectX, this.posY - 60 * 1024, actualDamage, 0, !this.knockedRight ? 1 : 0);
        ((GameScreen) this.stage).showPopup(this.templateDef.name, this.level, this.health,
            this.baseHp, this.hp, this.maxHp, this.justDied());
        this.restoreDrawOrder();
    }

    /**
     * Enters mainState 6 from rest: all velocities and accelerations are cleared and the delay is
     * read from the table. updateSpeed runs now only when that delay is 0 or below.
     */
    public final void startReaction(int attackId)
    {
        this.attackDone = false;
        this.attackId = attackId;
        this.mainState = 6;
        this.state = 0;
        this.attackDelay = BattleScene.getDesignByte(attackId, BattleScene.COLUMN_DELAY);
        this.accelY = 0;
        this.velY = 0;
        this.accelX = 0;
        this.velX = 0;

        if (this.attackDelay <= 0)
        {
            this.updateSpeed(attackId);
        }
        this.reactionPending = true;

        // Grounded hits show frame 2 and airborne hits frame 3 until updateState picks the end
        // frame.
        if (this.grounded)
        {
            this.setAnimation(2, true);
        }
        else
        {
            this.setAnimation(3, true);
        }
        this.playEffect(attackId, this.knockedRight);
    }

    public final boolean aimAtPlayer()
    {
        this.targetX = Mover.getPlayer().posX;
        // An airborne player is aimed at through findFloorY for the player rather than the
        // player's current posY. The method always returns true.
        if (!Mover.getPlayer().grounded)
        {
            this.targetY = this.findFloorY(Mover.getPlayer());
        }
        else
        {
            this.targetY = Mover.getPlayer().posY;
        }
        return true;
    }

    /**
     * Changes only mainState; whatever inner state was running is kept.
     */
    public final void setAction(int i)
    {
        this.mainState = i;
    }

    /**
     * Both axes must be strictly inside. With attackRangeX 153600, a horizontal gap of exactly
     * 153600 is not near.
     */
    private boolean isNear(int xRange, int yRange)
    {
        if (Math.abs(Mover.getPlayer().posX - this.posX) < xRange &&
                Math.abs(Mover.getPlayer().posY - this.posY) < yRange)
        {
            return true;
        }
        return false;
    }

    /**
     * Maps a pose to a frame per kind: pose 2 is frame 7 for kinds 13 and 14 and frame 6 for kinds
     * 7 and 8, and pose 8 is frame 5. Pose 3, or a pose with no match for the kind, sets no frame
     * and leaves facing unchanged.
     */
    private void setAnimation2(int pose, boolean facePlayer)
    {
        switch (pose)
        {
            case 0:
                this.setAnimation(0, facePlayer);
                break;
            case 1:
                this.setAnimation(1, facePlayer);
                break;
            case 2:
                if (this.kind == 13 || this.kind == 14)
                {
                    this.setAnimation(7, facePlayer);
                }
                if (this.kind == 8 || this.kind == 7)
                {
                    this.setAnimation(6, facePlayer);
                }
                break;
            default:
                break;

            case 4:
                if (this.kind == 8 || this.kind == 7)
                {
                    this.setAnimation(4, facePlayer);
                }
                else if (this.kind == 13 || this.kind == 14)
                {
                    // This 10 is the blinkTimer that finishDeath waits to reach 0 for kinds 13 and
                    // 14.
                    this.blinkTimer = 10;
                    this.setAnimation(6, facePlayer);
                }
                break;
            case 5:
                if (this.kind == 13 || this.kind == 14)
                {
                    this.setAnimation(0, facePlayer);
                }
                break;
            case 6:
                if (this.kind == 13 || this.kind == 14)
                {
                    this.setAnimation(0, facePlayer);
                }
                break;
            case 7:
                this.setAnimation(1, facePlayer);
                break;
            case 8:
                this.setAnimation(5, facePlayer);
                break;
        }
    }

    protected final void setAnimation(int animation, boolean facePlayer)
    {
        // facePlayer re-faces toward the player, with leftward true when the player is to the left.
        if (facePlayer)
        {
            this.leftward = (Mover.getPlayer().posX < this.posX);
        }
        // facing mirrors leftward, as 1 for left and 0 for right.
        if (this.leftward)
        {
            this.facing = 1;
        }
        else
        {
            this.facing = 0;
        }
        // the high bit selects the mirrored frame
        if (!this.leftward)
        {
            this.setFrame(animation);
        }
        else
        {
            this.setFrame(-2147483648 | animation);
        }
    }

    public final void update()
    {
        if (Monster.isPaused())
        {
            return;
        }
        // updatePhysics must run between setting stepX and stepY and applying them, because it can
        // zero stepY or rewrite stepX.
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.stepX = this.velX;
        this.stepY = this.velY;
        this.updatePhysics();
        // Position changes only by the step that updatePhysics left, and clampToBounds runs after
        // the move.
        this.posX += this.stepX;
        this.posY += this.stepY;
        this.clampToBounds();
    }

    public final void updatePhysics()
    {
        // An x below 0 is pulled back to 0 before the step is applied.
        if (this.posX <= 0)
            this.posX = 0;

        // Outside reaction and death, any step that would reach the floor height is dropped whole,
        // and grounded stays false.
        if (this.mainState != 6 && this.mainState != 4)
        {
            this.snapY = this.findFloorY(this);
            if (this.posY + this.stepY >= this.snapY)
            {
                this.stepY = 0;
            }
            this.grounded = false;
        }
        else
        {
            // In reaction and death, resolveFloor decides landing. On landing vertical motion
            // stops; otherwise snapY is refreshed.
            if (this.resolveFloor())
            {
                this.stopVertical();
            }
            else
            {
                this.snapY = this.findFloorY(this);
            }

            switch (this.mainState)
            {
                case 6:
                    switch (this.state)
                    {
                        case 0:
                            // While waitFrames is 0 or more, the first form of attack motion
                            // applies. Later states apply the second.
                            if (this.waitFrames >= 0)
                            {
                                this.calcSpeed(this.attackId, true);
                            }
                            break;
                        default:
                            // After state 0 the second form of calcSpeed runs each tick. On the
                            // ground recoverFrames counts down; at 1 or below horizontal motion
                            // stops, and once nothing vertical remains attackDone is set.
                            this.calcSpeed(this.attackId, false);
                            if (this.grounded)
                            {
                                this.recoverFrames--;
                                if (this.recoverFrames <= 1)
                                {
                                    this.velX = 0;
                                    this.accelX = 0;
                                    if (this.landingVelY == 0 && this.velY == 0 && !this.recoiling)
                                    {
                                        this.attackDone = true;
                                    }
                                }
                            }
                            break;
                    }
                    // stepX is rewritten from velX after calcSpeed, so update moves by the new
                    // speed, not the one it copied before.
                    this.stepX = this.velX;

                    // landing starts a bounce with four fifths of the stored speed
                    if (this.grounded && !this.wasGrounded)
                    {
                        this.recoiling = true;
                        // For a landing speed of 20480 this stores 16384. bounceDelay 2 is then
                        // counted down by updateState state 1.
                        this.bounceVelY = (this.landingVelY << 2) / 5;
                        this.bounceDelay = 2;
                        this.setAnimation(6, false);
                    }
                    break;
                default:
                    break;
            }

            // Wall hits are checked only in reaction and death.
            if (this.resolveLeftCollision())
            {
                this.onLeftHit();
            }
            if (this.resolveRightCollision())
            {
                this.onRightHit();
            }
        }
    }

    /**
     * Returns false when the centre tile is solid or at least three of the four corner tiles are;
     * two solid corners still count as clear. posX >> 10 divides by 1024, rounding toward negative
     * infinity.
     */
    private boolean isClearOfWalls() {
        int i = this.posX >> 10;
        int j = this.posY >> 10;
        if (this.isTileSolidAt(i, j))
        {
            return false;
        }
        int check = 0;
        check += this.isTileSolidAt(i + this.boundsLeft, j + this.boundsBottom) ? 1 : 0;
        check += this.isTileSolidAt(i + this.boundsLeft, j + this.boundsTop) ? 1 : 0;
        check += this.isTileSolidAt(i + this.boundsRight, j + this.boundsBottom) ? 1 : 0;
        check += this.isTileSolidAt(i + this.boundsRight, j + this.boundsTop) ? 1 : 0;
        if (check >= 3)
        {
            return false;
        }
        return true;
    }

    /**
     * Only a dead enemy that is clear of walls defers to the inherited rule; a live one, or one
     * blocked by walls, returns false.
     */
    public final boolean shouldRetreat()
    {
        if (this.health <= 0)
        {
            if (this.isClearOfWalls())
            {
                return super.shouldRetreat();
            }
            return false;
        }
        return false;
    }

    /**
     * deathTicks counts calls made after death. Effects, loot tier and task progress happen only on
     * the first call. Returns true only while deathTicks is 1 and, if dead, the enemy has support.
     */
    protected final boolean onDeathTick()
    {
        if (this.health <= 0)
        {
            ++this.deathTicks;
            if (this.deathTicks == 1)
            {
                // These run only on the first call after death: charge orbs by drop count, the
                // loot tier from the player's level, quest drops, and one step of task progress
                // for the template type.
                this.spawnChargeOrbs(this.calcDropCount());
                this.deathTier = Monster.levelTier(Mover.getPlayer().level);
                this.rollQuestDrops();

                TaskManager.getInstance().addProgress(this.templateDef.typeId, 1);
            }
            // Not being clear of walls gives false even on the first tick, so takeHit skips
            // rollKillDrop for that hit.
            if (!this.isClearOfWalls())
            {
                return false;
            }
        }
        if (this.deathTicks == 1)
        {
            return true;
        }
        return false;
    }
}
