package unnamed;

import hello.PropPath;
import javax.microedition.lcdui.Graphics;

public final class Monster2
extends Monster {
    private Switch skin;
    private Monster3 child;

    private Monster2 partner;
    private int mode;
    /**
     * Distances and speeds are fixed point with 1024 units per map unit, as posX >> 10 shows.
     * 307200 is 300 units, 102400 is 100 and 51200 is 50.
     */
    private static int aggroRange = 307200;
    private static int chaseRange = 102400;
    private static int attackRange = 51200;
    /**
     * This is the per-tick horizontal speed, 4096 = 4 units. setSpeed gives it a sign from leftward.
     */
    private static int walkSpeed = 4096;
    /**
     * 204800 is 200 units, 163840 is 160 and 102400 is 100. Only kinds 3, 4, 9, 11 and 12 use
     * these ranges.
     */
    private static int leapRange = 204800;
    private static int pounceRange = 163840;
    private static int strikeRange = 102400;
    private int variant;
    private int spawnCount;

    public Monster2(EntityDef entityDef) {
        super(entityDef);
        this.skin = template;
    }

    public final void resetState() {
        super.resetState();
        this.drawFlags = this.pickDrawFlags();
        // Health comes from the template's group field both here and in spawn, so the two must
        // stay in step.
        this.hp = this.maxHp = this.skin.group;
        this.baseDrawOrder = drawOrder;
        // Effect ids 18, 24 and 25 attached here are the ones triggered in action 7. Changing a
        // kind's id here needs the same change there.
        if (this.kind == 3 || this.kind == 4) {
            SkillRegistry.getInstance().register(this, 18, 0, false);
        }
        if (this.kind == 11) {
            SkillRegistry.getInstance().register(this, 24, 0, false);
        }
        if (this.kind == 12) {
            SkillRegistry.getInstance().register(this, 25, 0, false);
        }
        this.spawnCount = 0;
        // Mode 0 kinds only notice the player on the side they face, while mode 1 kinds notice him
        // on either side (see isPlayerInFront). A kind in neither list keeps its previous mode.
        switch (this.kind) {
            case 1: 
            case 2: 
            case 5: 
            case 6: 
            case 9: 
            case 10: 
            case 15: 
            case 16: 
            case 22: {
                this.mode = 0;
                return;
            }
        }
        switch (this.kind) {
            case 3: 
            case 4: 
            case 7: 
            case 8: 
            case 11: 
            case 12: 
            case 13: 
            case 14: {
                this.mode = 1;
            }
        }
    }

    public final void spawn(int flags, int x, int y) {
        super.spawn(flags, x, y);
        this.drawFlags = this.pickDrawFlags();
        this.hp = this.maxHp = this.skin.group;
        this.baseDrawOrder = drawOrder;
        this.spawnCount = 0;
    }

    public final void onTick() {
        // A paused monster skips both its own AI and super.onTick.
        if (Monster.isPaused()) return;
        super.onTick();
        switch (this.kind) {
            case 1: 
            case 2: 
            case 10: 
            case 15: 
            case 16: 
            case 22: {
                // action is the state set through enterAction, and subStep is the sub-step inside it.
                // enterAction resets subStep to 0.
                switch (this.action) {
                    case 0: {
                        this.waitUntilClose(Monster2.aggroRange);
                        break;
                    }
                    case 1: {
                        // Sub-step 0 breaks into the shared walk code below. Sub-step 2 returns,
                        // skipping that code while the strike wind-up runs.
                        switch (this.subStep) {
                            case 0: {
                                this.setSpeed(Monster2.walkSpeed);
                                this.subStep = 1;
                                break;
                            }
                            case 1: {
                                break;
                            }
                            case 2: {
                                // After the 2-tick wind-up set below, this switches to action 6 and
                                // holds it for 10 ticks.
                                if (this.isTimerExpired()) {
                                    this.enterAction(6, false);
                                    this.setTimer(10);
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                        this.setSpeed(Monster2.walkSpeed);
                        if (this.isTimerExpired()) {
                            // When the player is near, within 50 units and in front, the monster
                            // stops dead and starts the wind-up.
                            if (this.isNearPlayer() && this.isPlayerWithin(Monster2.attackRange) && this.isPlayerInFront()) {
                                this.velX = 0;
                                this.accelX = 0;
                                this.setAnimation(0, false);
                                this.setTimer(2);
                                this.subStep = 2;
                            } else if (!this.isPlayerWithin(Monster2.aggroRange)) {
                                this.enterAction(0, false);
                            }
                        }
                        // A true result means turn around: flipping leftward reverses the sign
                        // setSpeed applies.
                        if (!this.shouldTurn()) break;
                        this.leftward = !this.leftward;
                        this.setAnimation(1, false);
                        this.setSpeed(Monster2.walkSpeed);
                        break;
                    }
                    case 2: {
                        this.chaseAndStrike(Monster2.chaseRange, Monster2.attackRange);
                        break;
                    }
                    case 4: {
                        switch (this.subStep) {
                            // There is no break here, so sub-step 0 falls into 1 and the end of the strike
                            // animation is also checked on the first tick.
                            case 0: {
                                this.velX = 0;
                                this.accelX = 0;
                                this.velY = 0;
                                this.subStep = 1;
                            }
                            case 1: {
                                if (!this.isAnimDone()) break;
                                this.subStep = 2;
                                break;
                            }
                            case 2: {
                                // If the player is still in reach, strike again with a 15-tick
                                // hold. Otherwise the monster may turn round and then resumes
                                // walking.
                                if (this.isNearPlayer() && this.isPlayerWithin(Monster2.attackRange) && this.isPlayerInFront()) {
                                    this.setTimer(15);
                                    this.enterAction(6, false);
                                    break;
                                }
                                this.turnIfBlocked();
                                this.enterAction(1, false);
                            }
                        }
                        if (this.partIndex != 2 || !this.collidesWith(Mover.getPlayer(), 1)) break;
                        this.setHitStun(this.partCount - this.partIndex - 2);
                        this.attackPlayer();
                        break;
                    }
                    case 6: {
                        // The monster stands still through the strike and moves to action 4 when
                        // the timer expires.
                        this.velX = 0;
                        this.accelX = 0;
                        if (!this.isTimerExpired()) break;
                        this.enterAction(4, false);
                        break;
                    }
                    case 10: {
                        this.updateState();
                        break;
                    }
                    case 15: {
                        this.finishDeath();
                    }
                }
                break;
            }
            case 5: 
            case 6: {
                switch (this.action) {
                    case 0: {
                        this.waitUntilClose(Monster2.aggroRange);
                        break;
                    }
                    case 2: {
                        switch (this.subStep) {
                            // There is no break here, so the first tick also runs sub-step 1.
                            case 0: {
                                this.setSpeed(Monster2.walkSpeed);
                                this.subStep = 1;
                            }
                            case 1: {
                                this.setSpeed(Monster2.walkSpeed);
                                if (!this.shouldTurn()) break;
                                // Setting leftward this way makes setSpeed head toward the side where
                                // startX lies.
                                this.leftward = this.startX < this.posX;
                                this.setAnimation(1, false);
                                this.setSpeed(Monster2.walkSpeed);
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        switch (this.subStep) {
                            case 0: {
                                if (!this.isTimerExpired()) break;
                                // The monster flees at 15 units per tick horizontally, in a
                                // direction chosen by the player's facing. updatePhysics skips
                                // wall and floor collision for kinds 5 and 6 in this action.
                                if (Mover.getPlayer().facing == 0) {
                                    this.velX = 15360;
                                } else {
                                    this.velX = -15360;
                                }
                                // The roll is 0..19, and 0..10 gives +15360, so there is an 11 in
                                // 20 chance of positive velY.
                                if (RandomUtil.sharedNextInt(20) <= 10) {
                                    this.velY = 15360;
                                } else {
                                    this.velY = -15360;
                                }
                                // After 50 ticks of flight, leaveStage is called.
                                this.setTimer(50);
                                this.subStep = 1;
                                break;
                            }
                            case 1: {
                                if (!this.isTimerExpired()) break;
                                this.leaveStage();
                            }
                        }
                        break;
                    }
                    case 10: {
                        this.updateState();
                        break;
                    }
                    case 15: {
                        this.finishDeath();
                    }
                }
                break;
            }
            case 3: 
            case 4: 
            case 9: 
            case 11: 
            case 12: {
                switch (this.action) {
                    case 0: {
                        this.waitUntilClose(Monster2.leapRange);
                        break;
                    }
                    case 1: {
                        // With the player near and in front, the monster leaps once he is within
                        // 160 units and the timer allows. Otherwise it switches to chase action 2.
                        if (this.isNearPlayer() && this.isPlayerInFront()) {
                            if (this.isPlayerWithin(Monster2.pounceRange) && this.isTimerExpired()) {
                                this.velX = 0;
                                this.setTimer(8);
                                this.enterAction(14, false);
                                break;
                            }
                        } else {
                            this.enterAction(2, false);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.chaseAndStrike(Monster2.pounceRange, Monster2.strikeRange);
                        break;
                    }
                    case 7: {
                        // partIndex 1 is when the effect fires and kind 9 releases its child.
                        // Other phases wait for the animation to end.
                        if (this.partIndex == 1) {
                            if (this.kind == 3 || this.kind == 4) {
                                SkillRegistry.getInstance().useSkill(this, 18, false);
                            }
                            if (this.kind == 11) {
                                SkillRegistry.getInstance().useSkill(this, 24, false);
                            }
                            if (this.kind == 12) {
                                SkillRegistry.getInstance().useSkill(this, 25, false);
                            }
                            if (this.kind == 9) {
                                // spawnFromPool may return null. In that case no child appears and
                                // the attack carries on.
                                this.child = (Monster3)this.stage.spawnFromPool(PropPath.propPath(3020, 2));
                                if (this.child != null) {
                                    // The child starts 21 units above and 10 units ahead on the
                                    // facing side, then moves 10 units per tick.
                                    this.child.posY = this.posY - 21504;
                                    this.child.flying = true;
                                    this.child.drawOrder = 1;
                                    this.child.initialized = true;
                                    this.child.steered = 0;
                                    this.child.subStep = 0;
                                    this.child.anchorX = this.posX - 10240;
                                    if (this.facing == 1) {
                                        // -2147483638 is Integer.MIN_VALUE + 10, which is action
                                        // 10 with the sign bit set. It is used when facing is 1,
                                        // and plain action 10 is used otherwise.
                                        this.child.setFrame(-2147483638);
                                        this.child.posX = this.posX - 10240;
                                        this.child.anchorX = this.posX - 10240;
                                        this.child.velX = -10240;
                                        break;
                                    }
                                    this.child.setFrame(10);
                                    this.child.posX = this.posX + 10240;
                                    this.child.anchorX = this.posX + 10240;
                                    this.child.velX = 10240;
                                }
                            }
                            break;
                        }
                        if (this.isFinished()) {
                            // While the player stays in reach, chain another leap with a 30-tick
                            // hold; otherwise walk again.
                            if (this.isPlayerWithin(Monster2.pounceRange) && this.isNearPlayer() && this.isPlayerInFront()) {
                                this.setTimer(30);
                                this.enterAction(14, false);
                                break;
                            }
                            this.setSpeed(Monster2.walkSpeed);
                            this.enterAction(1, false);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        this.updateState();
                        break;
                    }
                    case 14: {
                        // The monster is stationary during the leap hold and may turn round via
                        // turnIfBlocked. It moves to action 7 when the timer expires.
                        this.turnIfBlocked();
                        this.velX = 0;
                        this.accelX = 0;
                        if (!this.isTimerExpired()) break;
                        this.enterAction(7, false);
                        break;
                    }
                    case 15: {
                        this.finishDeath();
                    }
                }
                break;
            }
        }
    }

    /**
     * This is the idle state: the monster holds still and switches to chase action 2 once the
     * player is horizontally inside range.
     */
    private void waitUntilClose(int range) {
        this.setAnimation(0, false);
        this.velY = 0;
        this.velX = 0;
        if (this.isPlayerWithin(range)) {
            this.enterAction(2, false);
        }
    }

    /**
     * range1 starts the attack sub-step. After the timer, range2 decides between a striking action
     * and a return to action 1.
     */
    private void chaseAndStrike(int range1, int range2) {
        switch (this.subStep) {
            // There is no break here, so 0 falls into 1 and the 2-tick delay and range test start
            // on the same tick.
            case 0: {
                this.setSpeed(Monster2.walkSpeed);
                this.setTimer(2);
                this.subStep = 1;
            }
            case 1: {
                this.setSpeed(Monster2.walkSpeed);
                if (this.isTimerExpired() && this.isNearPlayer() && this.isPlayerWithin(range1) && this.isPlayerInFront()) {
                    this.setAnimation(1, false);
                    this.subStep = 2;
                }
                if (!this.shouldTurn()) break;
                this.leftward = !this.leftward;
                this.setAnimation(1, false);
                this.setSpeed(Monster2.walkSpeed);
                break;
            }
            case 2: {
                if (!this.isTimerExpired()) break;
                if (this.isPlayerWithin(range2)) {
                    // Kinds 1, 15, 16 and 22 go to action 6 with 16 ticks. Kinds 9, 3, 4, 11 and 12
                    // go to action 14 with 10 ticks.
                    if (this.kind == 1 || this.kind == 15 || this.kind == 22 || this.kind == 16) {
                        this.enterAction(6, false);
                        this.setTimer(16);
                    }
                    if (this.kind == 9) {
                        this.setTimer(10);
                        this.enterAction(14, false);
                    }
                    // Only kinds 3, 4, 11 and 12 reach the lines below; every other kind leaves
                    // here.
                    if (this.kind != 3) {
                        if (this.kind != 4) {
                            if (this.kind != 11) {
                                if (this.kind != 12) break;
                            }
                        }
                    }
                    this.setTimer(10);
                    this.enterAction(14, false);
                    return;
                }
                this.enterAction(1, false);
            }
        }
    }

    // True when the path ahead is free of solid tiles, or when the player is behind during an attack.
    private boolean shouldTurn() {
        if (this.grounded) {
            int pathClear;
            int tileHeight = this.stage.getTileMap().tileHeight;
            // The probe sits two tile heights ahead in the direction of velX, and a velX of 0
            // probes to the right. For example, a tileHeight of 16 moves the probe 32 units.
            int leftX = (this.posX >> 10) + this.offsetX1;
            int rightX = (this.posX >> 10) + this.offsetX2;
            if (this.velX < 0) {
                leftX -= tileHeight << 1;
                rightX -= tileHeight << 1;
            } else {
                leftX += tileHeight << 1;
                rightX += tileHeight << 1;
            }
            // Using posY + velY places the probe at the next tick's height.
            int feetY = (this.posY + this.velY >> 10) + this.offsetY2;
            int col = leftX;
            // The loop steps across the hitbox width one tileHeight at a time. It reaches rightX
            // exactly only when rightX falls on that grid.
            while (true) {
                if (col > rightX) {
                    pathClear = 1;
                    break;
                }
                int tileId = this.stage.getTileMap().queryLayers(col, feetY);
                if (this.isSolidTile(tileId)) {
                    pathClear = 0;
                    break;
                }
                col += tileHeight;
            }
            if (pathClear != 0) {
                return true;
            }
        }
        if (this.isPlayerInFront()) {
            if (!this.isNearPlayer()) {
                return false;
            }
            // Only in attack actions 6 and 14 does this report a turn, when the player is behind
            // the side given by facingLeft.
            if (this.action == 14 || this.action == 6) {
                if (this.posX < Mover.getPlayer().posX && this.facingLeft) {
                    return true;
                }
                if (this.posX > Mover.getPlayer().posX && !this.facingLeft) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This turns the monster around and halts it when shouldTurn reports true. setSpeed(0) gives velX
     * 0 whatever leftward is.
     */
    private void turnIfBlocked() {
        if (this.shouldTurn()) {
            this.leftward = !this.leftward;
            this.setAnimation(0, false);
            this.setSpeed(0);
        }
    }

    private void finishDeath() {
        // This waits for the animation to end and for the blink timer set by enterAction(15) to run out.
        if (this.isFinished() && this.blinkTimer <= 0) {
            Mover.player.addExp(this.calcExp());
            // The position is captured before leaveStage, so kind 6's partner appears where this
            // monster stood at that moment.
            int x = this.posX;
            int y = this.posY;
            if (this.kind == 6) {
                this.leaveStage();
                this.partner = (Monster2)this.stage.spawnFromPool(PropPath.propPath(3003, 2));
                if (this.partner != null) {
                    this.partner.posX = x;
                    this.partner.posY = y;
                    // action is set directly, bypassing enterAction, so no idle animation is started
                    // here.
                    this.partner.action = 0;
                }
            } else {
                this.leaveStage();
            }
        }
    }

    public final void update() {
        if (Monster.isPaused()) return;
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.stepX = this.velX;
        this.stepY = this.velY;
        // A monster with no motion that isFinished skips physics and clampToBounds entirely.
        if (this.stepX == 0 && this.stepY == 0 && this.isFinished()) {
            return;
        }
        this.updatePhysics();
        this.posX += this.stepX;
        this.posY += this.stepY;
        // Kind 22 reports its position in map units through onScroll instead of clampToBounds.
        if (this.kind == 22) {
            this.onScroll(this.posX >> 10);
        } else {
            this.clampToBounds();
        }
    }

    public final void updatePhysics() {
        // Kinds 5 and 6 in flight action 8 skip floor and wall collision and only refresh snapY.
        if (this.kind != 5 && this.kind != 6 || this.action != 8) {
            if (this.resolveFloor()) {
                this.velY = 0;
            } else {
                this.snapY = this.findFloorY(this);
            }
            switch (this.action) {
                case 10: {
                    switch (this.state) {
                        case 0: {
                            // In state 0 the target speed is recalculated only while pushTimer is
                            // not negative.
                            if (this.pushTimer >= 0) {
                                this.calcSpeed(this.reactionRow, true);
                            }
                            break;
                        }
                        default: {
                            this.calcSpeed(this.reactionRow, false);
                            if (this.grounded) {
                                // Knockback ends after stunTimer drops to 1 while grounded.
                                // Marking it idle also needs landingVelY and velY to be 0.
                                --this.stunTimer;
                                if (this.stunTimer <= 1) {
                                    this.velX = 0;
                                    this.accelX = 0;
                                    if (this.landingVelY == 0 && this.velY == 0) {
                                        this.idle = true;
                                    }
                                }
                            }
                        }
                    }
                    // The knockback velX overrides the step computed in update.
                    this.stepX = this.velX;
                    if (this.grounded && !this.wasGrounded) {
                        this.pendingBounce = true;
                        // Landing from knockback keeps four fifths of landingVelY as bounceVelY,
                        // truncated. For example, a landingVelY of 10 gives 8.
                        this.bounceVelY = (this.landingVelY << 2) / 5;
                        this.setAnimation(6, false);
                    }
                }
            }
            if (this.resolveLeftCollision()) {
                this.onLeftHit();
            }
            if (this.resolveRightCollision()) {
                this.onRightHit();
            }
            return;
        }
        this.snapY = this.findFloorY(this);
    }

    protected final void onLeftHit() {
        // A wall on the left sets leftward false so setSpeed heads right. onRightHit mirrors this.
        this.leftward = false;
        if (this.action == 2 || this.action == 1) {
            this.setAnimation(1, false);
            this.velX = Monster2.walkSpeed;
        } else if (this.action == 10) {
            this.velX = 0;
            this.stepX = 0;
        }
    }

    protected final void onRightHit() {
        this.leftward = true;
        if (this.action == 2 || this.action == 1) {
            this.setAnimation(1, false);
            this.velX = -Monster2.walkSpeed;
        } else if (this.action == 10) {
            this.velX = 0;
            this.stepX = 0;
        }
    }

    public final void stopVertical() {
        this.velY = 0;
    }

    /**
     * Kinds 4 and 12 draw with flags 1, and all other kinds with 0.
     */
    private int pickDrawFlags() {
        int flags = 0;
        if (this.kind == 12) {
            flags = 1;
        }
        if (this.kind == 4) {
            flags = 1;
        }
        return flags;
    }

    public final void render(Graphics g, int camX, int camY) {
        super.render(g, camX, camY);
    }

    private void halt() {
        this.velX = 0;
        this.velY = 0;
        this.action = 0;
        this.action = 0;
    }

    public final void takeHit(Mover attacker, int damage, int pushX, int guardDamage, int dir) {
        // Hits during death action 15 are ignored.
        if (this.action == 15) return;
        Mover.getPlayer().addComboCount(1);
        short lastState = ((Projectile)attacker).state;
        Monster.recordKill(((Projectile)attacker).user);
        this.takeDamage(guardDamage);
        // Kinds 5 and 6 take no health damage here and go straight into knockback action 10, state
        // 0.
        if (this.kind == 5 || this.kind == 6) {
            this.action = 10;
            this.state = 0;
            return;
        }
        if (dir == 1) {
            this.facingLeft = false;
        } else {
            this.facingLeft = true;
        }
        int dmg = this.calcDamage(damage);
        // Masking the sign bit keeps the health subtraction non-negative; for example, -2147483548
        // gives 100. dmg itself goes unmasked to addFloatingNumber.
        int dealt = dmg & Integer.MAX_VALUE;
        this.health -= dealt;
        if (this.health <= 0) {
            this.health = 0;
        }
        boolean wasDead = this.onDeathTick();
        if (wasDead) {
            this.rollKillDrop();
        }
        this.resetCooldown();
        if (!this.resistsStagger()) {
            this.startHitReaction(lastState);
        } else if (this.health <= 0) {
            this.enterAction(15, false);
        } else if (this.kind != 5 && this.kind != 6 && this.isPlayerWithin(Monster2.attackRange) && this.grounded) {
            this.resetStun();
            if (this.kind != 9) {
                if (this.kind != 3 && this.kind != 4) {
                    if (this.kind != 11) {
                        if (this.kind != 12) {
                            this.enterAction(4, true);
                            return;
                        }
                    }
                }
            }
            this.enterAction(7, true);
            return;
        }
        // The number is drawn 60 units above the monster, shifted 25 units when the hit comes from
        // the left side.
        int showX = this.facingLeft ? this.posX + 25600 : this.posX;
        this.stage.addFloatingNumber(showX, this.posY - 61440, dmg, 0, this.facingLeft ? 0 : 1);
        ((GameScreen)this.stage).showPopup(this.skin.name, this.level, this.health, this.baseHp, this.hp, this.maxHp, this.justDied());
    }

    public final boolean isBoss() {
        return false;
    }

    // Moves toward (cx, cy) along the dominant axis; returns true once the point is reached.
    public final boolean stepToward(int mode, int cx, int cy) {
        int len;
        int dx = cx - this.posX;
        int dy = cy - this.posY;
        // For example, dx 40960 and dy 10240 give len 10, velX 4096 and velY 1024.
        if (Math.abs(dx) > Math.abs(dy)) {
            len = Math.abs(dx) / Monster2.walkSpeed;
            int vx = 0;
            int vy = 0;
            if (len != 0) {
                vx = Monster2.walkSpeed * (dx / Math.abs(dx));
                vy = dy / len;
            }
            this.velX = vx;
            this.velY = vy;
        } else if (Math.abs(dx) >= Math.abs(dy) && dx == 0) {
            len = 0;
        } else {
            len = Math.abs(dy) / Monster2.walkSpeed;
            int vx = 0;
            int vy = 0;
            if (len != 0) {
                vx = dx / len;
                vy = Monster2.walkSpeed * (dy / Math.abs(dy));
            }
            this.velX = vx;
            this.velY = vy;
        }
        // Within one step of the target the monster stops, returns to action 0 via halt and
        // reports arrival.
        if (len == 0) {
            this.halt();
        }
        if (len == 0) {
            this.velY = 0;
            this.velX = 0;
            return true;
        }
        return false;
    }

    public final boolean interactWith(Mover attacker) {
        return false;
    }

    private boolean isPlayerWithin(int distance) {
        // This measures horizontal distance only, with a strict comparison, so vertical offset
        // never matters.
        if (Math.abs(Mover.getPlayer().posX - this.posX) < distance) {
            return true;
        }
        return false;
    }

    public final void enterAction(int action, boolean facePlayer) {
        // Re-entering the current action does nothing, so repeated calls do not reset the sub-step.
        if (this.action == action) return;
        this.action = action;
        this.subStep = 0;
        switch (action) {
            case 0: {
                this.setAnimation(0, facePlayer);
                this.halt();
                break;
            }
            case 1: {
                this.setAnimation(1, facePlayer);
                break;
            }
            case 2: {
                this.setAnimation(1, facePlayer);
                break;
            }
            case 15: {
                if (this.kind != 5 && this.kind != 6) {
                    this.blinkTimer = 10;
                    this.setAnimation(6, facePlayer);
                    break;
                }
                this.setAnimation(3, true);
                break;
            }
            case 13: {
                this.setAnimation(6, facePlayer);
                break;
            }
            case 6: {
                // variant is 0 or 1. It picks animation 9 or 10 here, and for kinds 2 and 10 action
                // 4 reuses the value from the last action 6 to pick 7 or 8.
                this.variant = RandomUtil.sharedNextInt(100) % 2;
                if (this.kind != 1 && this.kind != 15 && this.kind != 16 && this.kind != 22) {
                    this.setAnimation(9 + this.variant, facePlayer);
                    break;
                }
                this.setAnimation(8, facePlayer);
                break;
            }
            case 4: {
                if (this.kind == 1 || this.kind == 15 || this.kind == 16 || this.kind == 22) {
                    this.setAnimation(7, facePlayer);
                }
                if (this.kind == 10 || this.kind == 2) {
                    this.setAnimation(7 + this.variant, facePlayer);
                }
                if (this.kind != 9) break;
                this.setAnimation(7, facePlayer);
                break;
            }
            case 7: {
                this.setAnimation(7, facePlayer);
                break;
            }
            case 8: {
                this.setAnimation(2, facePlayer);
                break;
            }
            case 14: {
                // Kinds 3, 4, 11 and 12 override this with animation 8.
                this.setAnimation(9, facePlayer);
                if (this.kind != 3) {
                    if (this.kind != 4) {
                        if (this.kind != 11) {
                            if (this.kind != 12) break;
                        }
                    }
                }
                this.setAnimation(8, facePlayer);
                break;
            }
        }
    }

    /**
     * A true leftward moves the monster left with negative velX; false moves it right.
     */
    private void setSpeed(int v) {
        this.velX = this.leftward ? -v : v;
    }

    private boolean isPlayerInFront() {
        // In mode 0 with facing 1, a player at or left of posX counts as in front. With any other
        // facing, only a player strictly right of posX counts.
        if (this.mode == 0) {
            if (this.facing == 1) {
                if (Mover.getPlayer().posX <= this.posX) {
                    return true;
                }
            } else if (Mover.getPlayer().posX > this.posX) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public final void clearMotion() {
        this.halt();
    }

    private int[] parseIdTable() {
        int index = 0;
        int i = 0;
        // This looks up the template's row. With no match, index stays 0 and the first row is
        // used.
        while (i < Monster.nameIds.length) {
            if (this.skin.typeId == Monster.nameIds[i]) {
                index = i;
                break;
            }
            ++i;
        }
        // Column 3 holds ids separated by char 65292. Integer.parseInt throws on any non-numeric
        // piece, including an empty one.
        String[] parts = DrawUtil.split(Monster.nameTexts[index][3], 65292);
        int[] ids = new int[parts.length];
        int j = 0;
        while (j < ids.length) {
            ids[j] = Integer.parseInt(parts[j]);
            ++j;
        }
        return ids;
    }

    public final void rollKillDrop() {
        if (this.kind == 22) {
            // The roll is 0..99: 0..35 (36%) drops nothing, 36..65 (30%) spawns the id table and
            // 66..99 (34%) only logs.
            int decision = RandomUtil.sharedNextInt(100);
            if (decision <= 35) return;
            if (decision <= 65) {
                int[] ids = this.parseIdTable();
                this.spawnObjects(ids);
            } else {
                System.out.println("\u4ec0\u4e48\u90fd\u4e0d\u6389\uff01");
            }
        } else {
            super.rollKillDrop();
        }
    }

    public final void dropLoot() {
        if (this.kind == 22) {
            if (this.shouldRetreat()) {
                int[] ids = this.parseIdTable();
                this.spawnObjects(ids);
            }
            if (this.health > 0) return;
            // A dead kind 22 drops at most once per life, because spawnCount resets in resetState
            // and spawn.
            if (this.spawnCount > 0) return;
            int tier = Monster.levelTier(Mover.getPlayer().level);
            int chance = 0;
            int roll = RandomUtil.sharedNextInt(100);
            // The drop chance by tier is 10, 30, 50 or 75 percent. Any other tier leaves chance at
            // 0 and never drops.
            switch (tier) {
                case 0: {
                    chance = 10;
                    break;
                }
                case 1: {
                    chance = 30;
                    break;
                }
                case 2: {
                    chance = 50;
                    break;
                }
                case 3: {
                    chance = 75;
                    break;
                }
            }
            if (roll >= chance) return;
            int i = 0;
            while (i < Monster.nameIds.length) {
                if (this.skin.typeId == Monster.nameIds[i]) {
                    // Column tier + 4 holds the drop id for that tier.
                    int id = Integer.parseInt(Monster.nameTexts[i][tier + 4]);
                    PartCollector p = (PartCollector)this.stage.spawnFromPool(PropPath.propPath(id, 0));
                    if (p != null) {
                        p.setFrame(p.item.iconIndex);
                        p.posX = this.posX;
                        p.posY = this.posY;
                    } else {
                        System.out.println("\u795e\u5668\u6389\u843d\u51fa\u9519\uff01\uff01");
                    }
                    // The count rises even when the pool returned null, so a failed spawn is never
                    // retried.
                    ++this.spawnCount;
                    return;
                }
                ++i;
            }
        } else {
            super.dropLoot();
        }
    }

    private void spawnObjects(int[] ids) {
        // A null table spawns nothing, and null pool results are skipped.
        if (ids == null) {
            return;
        }
        RoamingItem item = null;
        int i = 0;
        while (i < ids.length) {
            item = (RoamingItem)this.stage.spawnFromPool(PropPath.propPath(ids[i], 1));
            if (item != null) {
                item.posX = this.posX;
                item.posY = this.posY;
                item.setFrame(item.item.iconIndex);
            }
            ++i;
        }
    }
}
