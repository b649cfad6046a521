/*
 * Runs a boss enemy as a state machine on three levels: onTick picks a branch by kind, then by
 * action, then by subStep, and calls move helpers such as waitUntilClose, chaseBehavior, windUp,
 * attack and the kind-19 patrol and beam routines. enterAction switches to a new move and sets its
 * animation and, for some moves, a timer. update applies the velocity those moves set. Kinds 19
 * and 21 hover over the floor, and the other kinds go through updatePhysics, whose wall checks
 * call onLeftHit and onRightHit to end charges and walks. takeHit applies damage, rolls drops and
 * sends the boss to its stagger, to action 4 or to the dying action 15. Positions and speeds are
 * in 1/1024-pixel units and are shifted right by 10 when drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A boss whose behaviour is chosen by kind (17, 18, 19, 21 or 23). In onTick, action selects the
 * current move and subStep its sub-step. enterAction sets action and restarts subStep at 0.
 */
public final class BossEnemy extends Monster
        implements Painter {

    /**
     * Points at the same definition as template. Its typeId selects the matching row of nameIds
     * and nameTexts for drops, and its name goes to the health popup.
     */
    private Switch templateDef;
    /**
     * Counts special drops made by dropLoot, which returns early while this is above 0. spawn and
     * resetState clear it, so each life yields at most one such drop.
     */
    private int spawnCount;
    /**
     * Counts hits taken at 0 hp. takeHit uses its parity, and spawn and resetState clear it.
     */
    private int zeroHpHits;

    /**
     * When false, render draws nothing and isInvulnerable is true. Only kind 21 clears it, while
     * it has vanished after skill 14 and while it waits to reappear beside the player.
     */
    private boolean enabled = true;
    /**
     * Blink phase used by render. spawn resets it to 0, so each life starts its blink on the same
     * phase.
     */
    private int frameCounter = 0;

    /**
     * These three ranges are 500, 100 and 50 pixels. isNear compares them only with horizontal
     * distance.
     */
    private static int RANGE_FAR = 512000;
    private static int RANGE_MID = 102400;
    private static int RANGE_NEAR = 51200;

    /**
     * Number of wall rebounds kind 18 has made in its current action-8 charge.
     */
    private int bounces = 0;
    /**
     * Ticks left before countDownToCharge forces action 8. resetTimers refills it, and its value
     * depends on kind and on remaining hp.
     */
    private int chargeTimer;

    /**
     * 6 pixels per tick. setSpeed signs it by mirrorX, and the wall handlers sign it by which wall
     * was struck.
     */
    private static int MOVE_SPEED = 6144;

    /**
     * Wall-contact ticks still allowed in a charge before kinds 17 and 18 react. It goes back to
     * 10 only when it runs out.
     */
    private int countdown = 10;

    /**
     * Cleared when kind 23 starts its action-2 walk, and set by either wall handler.
     */
    private boolean hitWall;
    private int retreatCount = 0;

    /**
     * Static, so every BossEnemy shares these points. Row 0 holds x and row 1 holds y, rebuilt on
     * each entry to kind 21 action 2.
     */
    private static int[][] patrolPoints = new int[2][3];
    /**
     * Player x captured when kind 21 starts its action-1 approach. It is static, so it is shared
     * by every BossEnemy.
     */
    private static int lastTargetX;

    /**
     * While true, render draws the bar beside the sprite. Kind 21 sets it for the strike in action
     * 20 and clears it when the strike animation ends.
     */
    private boolean charging;

    /**
     * drawBar picks the row from part % 2, so the stripes swap colours between alternate animation
     * parts. Column 0 paints the outer stripes and column 1 the middle stripe.
     */
    private static int[][] BAR_COLORS = {
        {13917645, 16747466},
        {16747466, 16760545}
    };
    /**
     * Kind 19's health stage on the previous tick. A difference from healthLevel means the stage
     * has just changed.
     */
    private int lastHealthLevel;
    private int healthLevel;

    /**
     * Four corners of the kind-19 patrol loop, row 0 x and row 1 y. They are static, so all
     * instances share them, and patrolRoute rebuilds them on each entry to action 22.
     */
    private static final int[][] patrolCorners = new int[2][4];

    /**
     * Direction of the next kind-19 patrol loop. false runs from the left corner over to the
     * right, true runs back. Each finished loop flips it.
     */
    private boolean onRight;
    /**
     * Set by spawn so that the first patrol after spawning first glides to corner 0. patrolRoute
     * clears it once that corner is reached.
     */
    private boolean pendingStart;

    /**
     * beamShown controls drawing and beamActive controls movement and hits. They are always set and
     * cleared together.
     */
    private int beamShown = 0;
    private int beamActive = 0;
    /**
     * Head of the beam in fixed-point world units. It moves by beamStep each tick.
     */
    private int beamX;
    private int beamY;
    /**
     * Per-tick beam movement, plus or minus 10 pixels, signed by leftward when fired.
     */
    private int beamStep;
    /**
     * Trailing end of the beam, kept 20 pixels behind the head.
     */
    private int beamEndX;

    /**
     * Destination height for the kind-19 vertical moves in actions 24 and 33.
     */
    private int targetY = 0;
    /**
     * Number of ticks the action-24 descent is spread over.
     */
    private int targetSteps = 21;
    /**
     * In kind 17's action 24 this counts the ticks spent at partIndex 2. Every third one fires
     * skill 22.
     */
    private int attackCounter;
    /**
     * Casts of skill 22 in kind 23's action 20. It is reset after the fourth cast.
     */
    private int summonCount;

    public BossEnemy(EntityDef def) {
        super(def);
        // The same object as template.
        this.templateDef = this.template;
    }

    /**
     * Unlike spawn, this leaves frameCounter and pendingStart untouched. resetTimers runs after
     * super.resetState and reads health and baseHp, so baseHp must be non-zero here.
     */
    public final void resetState() {
        super.resetState();
        this.zeroHpHits = 0;
        this.resetTimers();
        this.registerSkills();
        this.charging = false;
        this.spawnCount = 0;
    }

    public final void spawn(int flags, int x, int y) {
        // Does nothing when the stage has this typeId recorded as removed, so no state is
        // reset either.
        if (!this.stage.isRemoved(this.typeId)) {
            super.spawn(flags, x, y);
            this.resetTimers();
            this.zeroHpHits = 0;
            this.registerSkills();
            this.charging = false;
            this.frameCounter = 0;
            // Makes the first kind-19 patrol of this life start by moving to its opening corner.
            this.pendingStart = true;
            this.spawnCount = 0;
        }
    }

    /**
     * The ids registered here include those later passed to useSkill: 22 for kind 17, 16 and 20
     * for kind 19, 14 for kind 21, and 26 and 22 for kind 23. Kind 18 registers nothing, and
     * re-registration happens on every spawn and reset.
     */
    private void registerSkills() {
        switch (this.kind) {
            case 17:
                SkillRegistry.getInstance().register(this, 22, 0, false);
                break;
            case 19:
                SkillRegistry.getInstance().register(this, 16, 0, false);
                SkillRegistry.getInstance().register(this, 17, 0, false);
                SkillRegistry.getInstance().register(this, 20, 0, false);
                SkillRegistry.getInstance().register(this, 23, 0, false);
                break;
            case 21:
                SkillRegistry.getInstance().register(this, 14, 0, false);
                SkillRegistry.getInstance().register(this, 15, 0, false);
                break;
            case 23:
                SkillRegistry.getInstance().register(this, 26, 0, false);
                SkillRegistry.getInstance().register(this, 27, 0, false);
                SkillRegistry.getInstance().register(this, 22, 0, false);
        }
    }

    /**
     * Finds the row whose nameIds entry equals the template's typeId, and falls back to row 0 when
     * none matches. Column 3 of that row is split on character 65292 and each part is parsed as an
     * int, so a non-numeric part throws NumberFormatException.
     */
    private int[] parseSpawnIds() {
        int index = 0;
        for (int i = 0; i < nameIds.length; i++) {
            if (this.templateDef.typeId == nameIds[i]) {
                index = i;
                break;
            }
        }
        String[] parts = DrawUtil.split(nameTexts[index][3], 65292);
        int[] ids = new int[parts.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt(parts[i]);
        }
        return ids;
    }

    /**
     * takeHit calls this on the tick that justDied reports.
     */
    public final void rollKillDrop() {
        int roll = RandomUtil.sharedNextInt(100);
        // roll is 0..99. 0-35 (36%) drops through calcGoldDrop, 36-65 (30%) drops the listed
        // items, 66-99 (34%) drops nothing and only logs.
        if (roll <= 35) {
            this.spawnGoldDrop(this.calcGoldDrop());
        } else if (roll <= 65) {
            this.spawnItems(this.parseSpawnIds());
        } else {
            System.out.println("什么都不掉！");
        }
    }

    /**
     * Item drops are tried first whenever shouldRetreat holds, even before death. The special drop
     * comes after and needs 0 hp, no earlier special drop in this life, and a roll under the
     * tier's threshold. Example: at tier 2 the threshold is 50, so a roll of 49 drops and a roll
     * of 50 does not.
     */
    public final void dropLoot() {
        if (this.shouldRetreat()) {
            this.spawnItems(this.parseSpawnIds());
        }
        if (this.health > 0) {
            return;
        }
        if (this.spawnCount > 0) {
            return;
        }
        // levelTier maps the player's level to a column: tiers 0 to 3 read nameTexts columns 4 to
        // 7. Any other tier gets threshold 0, which no roll can beat.
        int tier = Monster.levelTier(Mover.getPlayer().level);
        int roll = RandomUtil.sharedNextInt(100);
        int threshold;
        switch (tier) {
            case 0:
                threshold = 10;
                break;
            case 1:
                threshold = 30;
                break;
            case 2:
                threshold = 50;
                break;
            case 3:
                threshold = 75;
                break;
            default:
                threshold = 0;
        }
        if (roll >= threshold) {
            return;
        }
        for (int i = 0; i < nameIds.length; i++) {
            if (this.templateDef.typeId == nameIds[i]) {
                // The special drop uses propPath with second argument 0 and is cast to
                // PartCollector, while spawnItems uses 1 and RoamingItem. The pool entry for this
                // id must therefore be a PartCollector.
                PartCollector drop = 
                        (PartCollector) this.stage.spawnFromPool(
                                hello.PropPath.propPath(
                                        Integer.parseInt(nameTexts[i][tier + 4]), 
                                        0));
                if (drop != null) {
                    drop.setFrame(drop.item.iconIndex);
                    drop.posX = this.posX;
                    drop.posY = this.posY;
                } else {
                    System.out.println("神器掉落出错！！");
                }
                // Counted even when the pool returned null, so a failed drop is not retried in
                // this life.
                this.spawnCount++;
                return;
            }
        }
    }

    /**
     * Each id is fetched from the stage pool and placed on the boss. An id the pool cannot supply
     * is skipped, and the remaining ids still spawn.
     */
    private void spawnItems(int[] ids) {
        if (ids == null) {
            return;
        }

        RoamingItem drop = null;
        for (int i = 0; i < ids.length; i++) {
            drop = (RoamingItem) this.stage.spawnFromPool(
                    hello.PropPath.propPath(ids[i], 1));
            // With several ids, every drop gets the same position, so they start stacked.
            if (drop == null) {
                continue;
            }
            drop.posX = this.posX;
            drop.posY = this.posY;
            drop.setFrame(drop.item.iconIndex);
        }
    }

    /**
     * True while hits must be ignored: the boss is disabled, kind 18 is charging (action 8), or
     * kind 23 is in action 4 or 20. takeHit then skips damage, and render blinks.
     */
    private boolean isInvulnerable() {
        if (!this.enabled) {
            return true;
        }
        if (this.kind == 18) {
            if (this.action == 8) {
                return true;
            }
        } else if (this.kind == 23) {
            if (this.action == 4 || this.action == 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * An invulnerable boss returns before the combo count or any other effect. attacker is cast to
     * Projectile, so every caller must pass one.
     */
    public final void takeHit(Mover attacker, int damage, int pushX, int pushY, int dir) {

        if (this.isInvulnerable()) {
            return;
        }

        Mover.getPlayer().addComboCount(1);
        short reaction = ((Projectile) attacker).state;
        Monster.recordKill(((Projectile) attacker).user);

        this.takeDamage(pushY);

        // dir 1 turns the boss to face right, and any other value turns it left. The damage-number
        // offset below follows this facing.
        if (dir == 1) {
            this.facingLeft = false;
        } else {
            this.facingLeft = true;
        }

        int actualDamage = this.calcDamage(damage);
        // The mask makes the subtracted amount non-negative, so this line can never raise health. For
        // a negative calcDamage result the mask gives a large positive value, not the absolute
        // value.
        this.health -= actualDamage & 0x7fffffff;

        if (this.health <= 0) {
            this.health = 0;
            zeroHpHits++;
            // zeroHpHits rises on every hit taken at 0 hp, so the effects play on every second
            // such hit.
            if ((zeroHpHits & 1) == 0) {
                this.spawnChargeOrbs(2);
            }
        }
        // Checked after health has been clamped to 0, so the drop roll runs on the killing hit.
        if (this.justDied()) {
            this.rollKillDrop();
        }

        // When resistsStagger holds, the boss keeps its current move unless the hit kills it or
        // lands within 50 pixels while grounded.
        this.resetCooldown();
        if (this.resistsStagger()) {
            // Killing blow goes to action 15. A non-fatal hit within 50 pixels while grounded
            // resets the stun and goes to action 4. That branch returns before the damage number,
            // showPopup and restoreDrawOrder.
            if (this.health <= 0) {
                this.enterAction(15, false);
            } else if (this.isNear(RANGE_NEAR) && this.grounded) {
                this.resetStun();
                this.enterAction(4, true);
                return;
            }
        } else {
            // Every kind starts the reaction that the projectile's state names. Kind 21 takes the
            // same path as the others.
            switch (this.kind) {
                case 21:
                    this.startHitReaction(reaction);
                    break;
                default:
                    this.startHitReaction(reaction);
                    break;
            }
        }

        // The damage number appears 25 pixels right when facingLeft is set and 60 pixels above
        // posY. The last argument is 1 only when not flipped.
        int flashX = this.facingLeft ? this.posX + 25600 : this.posX;
        int particleLeft = !this.facingLeft ? 1 : 0;
        this.stage.addFloatingNumber(flashX, this.posY - 61440, actualDamage, 0, particleLeft);
        ((GameScreen) this.stage).showPopup(this.templateDef.name, this.level, this.health, this.baseHp, this.hp, this.maxHp, this.justDied());
        this.restoreDrawOrder();
    }

    /**
     * Returns true on arrival, meaning computeStep found 0 strides left. Kinds other than 19 and
     * 21 also return true on wall contact. Kinds 19 and 21 skip the wall checks, so only arrival
     * ends their moves. Callers poll this every tick and advance their subStep on true.
     */
    private boolean moveToward(int targetX, int targetY, int animation) {
        int distance = this.computeStep(targetX, targetY);

        // Facing follows the sign of velX. leftward is true exactly when moving left, and a zero velX
        // keeps the previous facing.
        if (this.velX > 0) {
            this.facing = 0;
            this.leftward = false;
        } else if (this.velX < 0) {
            this.facing = 1;
            this.leftward = true;
        }

        // A new animation starts only when the previous one has finished, so this does not restart
        // a running animation every tick.
        if (this.isAnimDone()) {
            this.setAnimation(animation, false);
        }

        if (this.kind != 19 && this.kind != 21) {
            if (this.resolveLeftCollision()) {
                return true;
            }
            if (this.resolveRightCollision()) {
                return true;
            }
        }

        if (distance == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same stepping as moveToward, but always with animation 1 and wall checks for every kind.
     * Arriving also switches to action 0.
     */
    public final boolean stepToward(int mode, int x, int y) {
        int distance = this.computeStep(x, y);

        if (this.velX > 0) {
            this.facing = 0;
            this.leftward = false;
        } else if (this.velX < 0) {
            this.facing = 1;
            this.leftward = true;
        }

        if (this.isAnimDone()) {
            this.setAnimation(1, false);
        }

        if (this.resolveLeftCollision()) {
            return true;
        }
        if (this.resolveRightCollision()) {
            return true;
        }
        // A wall contact returns true above without this switch to action 0, so the caller cannot
        // tell contact from arrival but the action differs.
        if (distance == 0) {
            this.enterAction(0, false);
        }
        if (distance == 0) {
            return true;
        }
        return false;
    }

    // Sets the velocity toward the target in strides of 12288 and returns the number of strides left.
    private int computeStep(int targetX, int targetY) {
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;

        int vx = 0;
        int vy = 0;
        int steps = 0;

        // Strides run along the longer axis. Example: dx = 30720 and dy = 12288 give steps = 2, vx
        // = 12288 and vy = 6144. Integer division can leave the target up to one stride short,
        // because an axis under 12288 gives 0 strides, zero velocity and a reported arrival.
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = Math.abs(dx) / 12288;
            if (steps != 0) {
                vx = 12288 * (dx / Math.abs(dx));
                vy = dy / steps;
            }
        } else if (Math.abs(dx) >= Math.abs(dy) && dx == 0) {
            return 0;
        } else {
            steps = Math.abs(dy) / 12288;
            if (steps != 0) {
                vx = dx / steps;
                vy = 12288 * (dy / Math.abs(dy));
            }
        }

        this.velX = vx;
        this.velY = vy;

        return steps;
    }

    public final void render(Graphics g, int cameraX, int cameraY) {
        if (!this.enabled) {
            return;
        }

        // frameCounter advances only while isInvulnerable() holds, and odd values skip drawing. The sprite
        // therefore shows on every other frame.
        if (this.isInvulnerable() && ((++this.frameCounter) & 1) != 0) {
            return;
        }

        super.render(g, cameraX, cameraY);
        // The bar's top-left is 410 pixels left of the boss when mirrorX is set and 50 pixels
        // right of it otherwise. It is 360 pixels wide, so the two placements put it on opposite
        // sides of the sprite. partIndex is passed so that drawBar only draws from part 6 on.
        if (this.charging) {
            if (this.mirrorX) {
                this.drawBar(g, this.posX - 419840, this.posY - 38912, this.partIndex);
            } else {
                this.drawBar(g, this.posX + 51200, this.posY - 37888, this.partIndex);
            }
        }

        // The beam is always drawn at the single height beamY, so the head-to-tail line is
        // horizontal. drawBeam then takes its second branch.
        if (this.beamShown == 1) {
            drawBeam(g, (this.beamX >> 10) - cameraX, (this.beamY >> 10) - cameraY, (this.beamEndX >> 10) - cameraX, (this.beamY >> 10) - cameraY);
        }
    }

    // Draws the beam with a glow that widens across its main direction.
    private static void drawBeam(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // Every line starts at (x1, y1), so the glow is a thin fan that widens toward (x2, y2).
        // The mostly vertical case spreads it in x and the other case in y, up to 4 pixels each
        // way. The first colour is the core line, the outer pair is at 3 to 4 pixels and the inner
        // pair at 1 to 2.
        if (dy > dx) {
            g.setColor(16777215);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(16737024);
            g.drawLine(x1, y1, x2 - 3, y2);
            g.drawLine(x1, y1, x2 + 3, y2);
            g.drawLine(x1, y1, x2 - 4, y2);
            g.drawLine(x1, y1, x2 + 4, y2);
            g.setColor(16755968);
            g.drawLine(x1, y1, x2 - 2, y2);
            g.drawLine(x1, y1, x2 + 2, y2);
            g.drawLine(x1, y1, x2 - 1, y2);
            g.drawLine(x1, y1, x2 + 1, y2);
            return;
        }
        g.setColor(16777215);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(16737024);
        g.drawLine(x1, y1, x2, y2 - 3);
        g.drawLine(x1, y1, x2, y2 + 3);
        g.drawLine(x1, y1, x2, y2 - 4);
        g.drawLine(x1, y1, x2, y2 + 4);
        g.setColor(16755968);
        g.drawLine(x1, y1, x2, y2 - 2);
        g.drawLine(x1, y1, x2, y2 + 2);
        g.drawLine(x1, y1, x2, y2 - 1);
        g.drawLine(x1, y1, x2, y2 + 1);
    }

    public final boolean isBoss() {
        return true;
    }

    public final void onTick() {
        if (!this.stage.isOnScreen(this)) {
            return;
        }
        super.onTick();
        // Kinds 17 and 18 share one action table, and kind 17 adds actions 23 and 24. Kind 19
        // picks a table by health stage. Kinds 21 and 23 have their own move sets.
        switch (this.kind) {
            case 17:
                switch (this.action) {
                    case 0:
                        this.waitUntilClose(RANGE_FAR);
                        break;
                    case 1:
                        this.chaseBehavior2();
                        break;
                    case 2:
                        this.chaseBehavior(RANGE_MID, RANGE_NEAR);
                        break;
                    case 4:
                        this.attack();
                        break;
                    case 6:
                        this.windUp();
                        break;
                    case 8:
                        this.chargeAttack();
                        break;
                    case 10:
                        this.updateState();
                        break;
                    case 15:
                        this.finishDeath();
                        break;
                    case 23:
                        // Kind 17 reaches action 23 after a charge ends at a wall. It waits out
                        // the 15 timer set there and the animation, then starts action 24.
                        if (this.isTimerExpired() && this.isAnimDone()) {
                            this.enterAction(24, false);
                        }
                        break;
                    case 24:
                        // A 45-tick attack, then 15 more ticks, then idle. Skill 22 is aimed at
                        // the player's position at cast time. Example: it fires on the 3rd, 6th
                        // and 9th ticks spent at partIndex 2.
                        switch (this.subStep) {
                            case 0:
                                this.setTimer(45);
                                this.attackCounter = 0;
                                this.subStep = 1;
                                break;
                            case 1:
                                if (this.partIndex == 2) {
                                    this.attackCounter++;
                                    if (this.attackCounter % 3 == 0) {
                                        Projectile skill = SkillRegistry.getInstance().useSkill(this, 22, false);
                                        skill.savedX = Mover.getPlayer().posX;
                                        skill.savedY = Mover.getPlayer().posY;
                                    }
                                }
                                if (this.isTimerExpired()) {
                                    this.setTimer(15);
                                    this.subStep = 2;
                                }
                                break;
                            case 2:
                                if (this.isTimerExpired()) {
                                    this.enterAction(0, true);
                                }
                                break;
                        }
                        // Contact hurts on every tick of action 24, whatever its subStep, with a
                        // hit stun of 7.
                        if (this.collidesWith(Mover.getPlayer(), 1)) {
                            this.setHitStun(7);
                            this.attackPlayer();
                        }
                        break;
                }
                this.countDownToCharge();
                break;
            case 18:
                switch (this.action) {
                    case 0:
                        this.waitUntilClose(RANGE_FAR);
                        break;
                    case 1:
                        this.chaseBehavior2();
                        break;
                    case 2:
                        this.chaseBehavior(RANGE_MID, RANGE_NEAR);
                        break;
                    case 4:
                        this.attack();
                        break;
                    case 6:
                        this.windUp();
                        break;
                    case 8:
                        this.chargeAttack();
                        break;
                    case 10:
                        this.updateState();
                        break;
                    case 15:
                        this.finishDeath();
                        break;
                }
                this.countDownToCharge();
                break;
            case 19:
                // Health stage: 0 from 75% up, 1 from 50% up, 2 below that.
                this.lastHealthLevel = this.healthLevel;
                // Integer percent. Example: with baseHp 400, health 300 gives 75 and stage 0, and
                // health 299 gives 74 and stage 1. Any health of 0 gives stage 2.
                int healthPercent = this.health * 100 / this.baseHp;
                if (healthPercent >= 75) {
                    this.healthLevel = 0;
                } else if (healthPercent >= 50) {
                    this.healthLevel = 1;
                } else {
                    this.healthLevel = 2;
                }

                // A stage change abandons the current move for idle action 0. A beam already in
                // flight keeps moving, because its update below does not depend on the action.
                if (this.lastHealthLevel != this.healthLevel) {
                    this.enterAction(0, true);
                }
                // Stage 0 has no beam actions. Action 15, dying, appears only in stage 2, which is
                // the stage 0 hp always lands in. Kind 19 has no action 1, so waitUntilClose
                // always leads on to closeIn.
                switch (this.healthLevel) {
                    case 0:
                        switch (this.action) {
                            case 0:
                                this.waitUntilClose(RANGE_FAR);
                                break;
                            case 2:
                                this.closeIn();
                                break;
                            case 4:
                                this.castSkill();
                                break;
                            case 6:
                                this.windUp();
                                break;
                            case 10:
                                this.updateState();
                                break;
                            case 22:
                                this.patrolRoute();
                                break;
                        }
                        break;
                    case 1:
                        switch (this.action) {
                            case 0:
                                this.waitUntilClose(RANGE_FAR);
                                break;
                            case 2:
                                this.closeIn();
                                break;
                            case 4:
                                this.castSkill();
                                break;
                            case 6:
                                this.windUp();
                                break;
                            case 10:
                                this.updateState();
                                break;
                            case 20:
                                this.fireBeam();
                                break;
                            case 21:
                                this.waitThenBeam();
                                break;
                            case 22:
                                this.patrolRoute();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.action) {
                            case 0:
                                this.waitUntilClose(RANGE_FAR);
                                break;
                            case 2:
                                this.closeIn();
                                break;
                            case 4:
                                this.castSkill();
                                break;
                            case 6:
                                this.windUp();
                                break;
                            case 10:
                                this.updateState();
                                break;
                            case 15:
                                this.finishDeath();
                                break;
                            case 20:
                                this.fireBeam();
                                break;
                            case 21:
                                this.waitThenBeam();
                                break;
                            // First glides to 20 pixels right of the camera's left edge at the
                            // current height, then straight up to the camera's top. The idle
                            // animation is reapplied on each rising tick.
                            case 23:
                                switch (this.subStep) {
                                    case 0:
                                        if (this.moveToward(this.stage.camera.x + 20480, this.posY, this.frame)) {
                                            this.subStep = 1;
                                        }
                                        break;
                                    case 1:
                                        if (this.moveToward(this.posX, this.stage.camera.y, this.frame)) {
                                            this.subStep = 2;
                                        }
                                        this.setAnimation(0, true);
                                        break;
                                    case 2:
                                        this.enterAction(24, true);
                                        break;
                                }
                                break;
                            case 24:
                                // Starts after the 15 timer from enterAction. The descent to the
                                // player's floor is split into targetSteps equal velocity steps.
                                // Example: 21504 units below gives velY = 1024, one pixel per
                                // tick, with the timer set to 20.
                                switch (this.subStep) {
                                    case 0:
                                        if (this.isTimerExpired()) {
                                            this.targetY = this.findFloorY(Mover.getPlayer());
                                            this.velY = (this.targetY - this.posY) / this.targetSteps;
                                            this.setTimer(this.targetSteps - 1);
                                            this.subStep = 1;
                                        }
                                        break;
                                    case 1:
                                        // While descending, skill 20 is used on each tick the
                                        // animation sits at part 1.
                                        if (this.partIndex == 1) {
                                            SkillRegistry.getInstance().useSkill(this, 20, false);
                                        }
                                        if (this.isTimerExpired()) {
                                            this.subStep = 2;
                                            this.velY = 0;
                                            this.velX = 0;
                                        }
                                        break;
                                    case 2:
                                        this.enterAction(25, true);
                                        break;
                                }
                                break;
                            // Passes straight through to action 26 on the next tick, both with
                            // animation 13.
                            case 25:
                                this.enterAction(26, true);
                                break;
                            case 26:
                                // After the 15 timer, the boss dashes at 16 pixels per tick toward
                                // the camera's left edge when mirrored, or toward 210 pixels right
                                // of it otherwise. The tick count is the distance divided by
                                // 16384. Example: 163840 units to go gives 10 ticks and a timer of
                                // 9.
                                switch (this.subStep) {
                                    case 0:
                                        if (this.isTimerExpired()) {
                                            int ticks;
                                            if (this.mirrorX) {
                                                ticks = -(this.stage.camera.x - this.posX) / 16384;
                                                this.velX = -16384;
                                            } else {
                                                ticks = (this.stage.camera.x + 215040 - this.posX) / 16384;
                                                this.velX = 16384;
                                            }
                                            this.setTimer(ticks - 1);
                                            this.subStep = 1;
                                        }
                                        break;
                                    case 1:
                                        if (this.isTimerExpired()) {
                                            this.subStep = 2;
                                        }
                                        break;
                                    case 2:
                                        this.enterAction(33, true);
                                        break;
                                }
                                break;
                            // After 10 ticks the boss rises to the camera top, using skill 20 on
                            // part-1 ticks. It then sets its target to the player's floor, pauses
                            // 13 ticks and drops down to it. In subStep 2 the && means moveToward
                            // is not called until that pause ends.
                            case 33:
                                switch (this.subStep) {
                                    case 0:
                                        this.setAnimation(12, true);
                                        this.targetY = this.stage.camera.y;
                                        this.setTimer(10);
                                        this.velX = 0;
                                        this.subStep = 1;
                                        break;
                                    case 1:
                                        if (this.isTimerExpired()) {
                                            if (this.partIndex == 1) {
                                                SkillRegistry.getInstance().useSkill(this, 20, false);
                                            }
                                            if (this.moveToward(this.posX, this.targetY, this.frame)) {
                                                this.targetY = this.findFloorY(Mover.getPlayer());
                                                this.setAnimation(0, true);
                                                this.setTimer(13);
                                                this.subStep = 2;
                                            }

                                        }
                                        break;
                                    case 2:
                                        if (this.isTimerExpired() && this.moveToward(this.posX, this.targetY, this.frame)) {
                                            this.enterAction(0, true);
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                }
                if (this.beamActive == 1) {
                    // Advances 10 pixels per tick (beamStep is ±10240). beamEndX is then
                    // recomputed behind the new head, so a beam fired right runs from beamX-20 px
                    // to beamX.
                    this.beamX += this.beamStep;
                    if (this.beamStep < 0) {
                        this.beamEndX = this.beamX + 20480;
                    } else {
                        this.beamEndX = this.beamX - 20480;
                    }

                    // The beam is switched off once it lies wholly outside screen x 0 to 240,
                    // measured from the camera's left edge. The test orders head and tail by
                    // direction so that it works both ways.
                    if (this.beamX > this.beamEndX) {
                        if ((this.beamX >> 10) - (this.stage.camera.x >> 10) < 0 || (this.beamEndX >> 10) - (this.stage.camera.x >> 10) > 240) {
                            this.beamShown = 0;
                            this.beamActive = 0;
                        }
                    } else if ((this.beamEndX >> 10) - (this.stage.camera.x >> 10) < 0 || (this.beamX >> 10) - (this.stage.camera.x >> 10) > 240) {
                        this.beamShown = 0;
                        this.beamActive = 0;
                    }
                    if (this.beamX > this.beamEndX) {
                        // The hit test covers a strip 6 pixels tall that ends at beamY. On contact
                        // the beam is switched off before attackPlayer, so one beam strikes at
                        // most once.
                        if (Mover.getPlayer().overlaps(this.beamEndX >> 10, (this.beamY >> 10) - 6, this.beamX >> 10, this.beamY >> 10)) {
                            this.beamShown = 0;
                            this.beamActive = 0;
                            this.attackPlayer();
                        }
                    } else if (Mover.getPlayer().overlaps(this.beamX >> 10, (this.beamY >> 10) - 6, this.beamEndX >> 10, this.beamY >> 10)) {
                        this.beamShown = 0;
                        this.beamActive = 0;
                        this.attackPlayer();
                    }
                }
                break;
            case 21:
                switch (this.action) {
                    case 0:
                        this.waitUntilClose(RANGE_FAR);
                        break;
                    case 1:
                        // Action 1 starts a horizontal glide to the player x recorded when the
                        // timer ran out, keeping the boss's own height. Arrival leads to action 4.
                        switch (this.subStep) {
                            case 0:
                                if (this.isTimerExpired()) {
                                    this.subStep = 1;
                                    lastTargetX = Mover.getPlayer().posX;
                                }
                                break;
                            case 1:
                                if (this.isTimerExpired() && this.moveToward(lastTargetX, this.posY, 1)) {
                                    this.enterAction(4, false);
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (this.subStep) {
                            case 0:
                                // The route is built on the camera edge on the boss's own side of
                                // the player: the left edge, or 240 pixels right of it. Only the
                                // row-1 height and the point-2 x are read below, so the boss rises
                                // to 100 pixels below the camera top and then crosses to 120
                                // pixels from the edge.
                                if (this.posX < Mover.getPlayer().posX) {
                                    patrolPoints[0][0] = this.stage.camera.x;
                                    patrolPoints[1][0] = this.posY;
                                    patrolPoints[0][1] = this.stage.camera.x;
                                    patrolPoints[1][1] = this.stage.camera.y + 102400;
                                    patrolPoints[0][2] = this.stage.camera.x + 122880;
                                    patrolPoints[1][2] = this.stage.camera.y + 102400;
                                } else {
                                    patrolPoints[0][0] = this.stage.camera.x + 245760;
                                    patrolPoints[1][0] = this.posY;
                                    patrolPoints[0][1] = this.stage.camera.x + 245760;
                                    patrolPoints[1][1] = this.stage.camera.y + 102400;
                                    patrolPoints[0][2] = this.stage.camera.x + 122880;
                                    patrolPoints[1][2] = this.stage.camera.y + 102400;
                                }
                                this.subStep = 1;
                                break;
                            case 1:
                                // Moves straight up or down, because the target keeps the current
                                // posX.
                                if (this.moveToward(this.posX, patrolPoints[1][1], 1)) {
                                    this.subStep = 3;
                                    this.velX = 0;
                                    this.velY = 0;
                                    this.setTimer(10);
                                }
                                break;
                            case 2:
                                // Each pass through here counts one retreat and returns to action 1
                                // with a 10 timer.
                                this.retreatCount++;
                                this.enterAction(1, false);
                                this.setTimer(10);
                                break;
                            case 3:
                                // The 10 timer set on arrival above delays the horizontal leg.
                                if (this.isTimerExpired() && this.moveToward(patrolPoints[0][2], this.posY, 1)) {
                                    this.subStep = 2;
                                    this.velX = 0;
                                    this.velY = 0;
                                    break;
                                }
                                break;
                        }
                        break;
                    case 4:
                        // velX is forced to 0 on every tick of kind 21's action 4, so it attacks
                        // in place. enterAction gave this action animation 8 and a timer of 8.
                        this.velX = 0;
                        switch (this.subStep) {
                            case 0:
                                if (this.isTimerExpired() && this.isAnimDone()) {
                                    SkillRegistry.getInstance().useSkill(this, 14, false);
                                    // The boss is hidden and hit-immune for a 20 timer after skill
                                    // 14, then returns in action 6.
                                    this.enabled = false;
                                    this.subStep = 2;
                                    this.setTimer(20);
                                }
                                break;
                            case 2:
                                if (this.isTimerExpired()) {
                                    this.enabled = true;
                                    this.enterAction(6, false);
                                }
                                break;
                        }
                        break;
                    case 6:
                        this.windUp();
                        break;
                    case 10:
                        this.updateState();
                        break;
                    case 15:
                        this.finishDeath();
                        break;
                    case 20:
                        switch (this.subStep) {
                            case 0:
                                // Until the timer from windUp expires, the hidden boss is placed
                                // each tick 50 pixels on one side of the player, chosen by the
                                // player's facing, at the player's height.
                                if (Mover.getPlayer().facing == 1) {
                                    this.posX = Mover.getPlayer().posX + 51200;
                                } else {
                                    this.posX = Mover.getPlayer().posX - 51200;
                                }
                                this.posY = Mover.getPlayer().posY;
                                // Clamped to at least 20 pixels from the top and left of the map
                                // and at least 40 pixels from its right and bottom. Example: for a
                                // map 480 pixels wide, posX can reach at most 440 << 10.
                                this.posX = Math.max(20480, this.posX);
                                this.posX = Math.min(this.stage.tileMap.getPixelWidth() - 40 << 10, this.posX);
                                this.posY = Math.max(20480, this.posY);
                                this.posY = Math.min(this.stage.tileMap.getPixelHeight() - 40 << 10, this.posY);

                                // When the boss reappears it restarts its animation at part 0, so
                                // the strike that follows plays from its start.
                                if (this.isTimerExpired()) {
                                    this.subStep = 1;
                                    this.enabled = true;
                                    this.setAnimation(this.frame, true);
                                    this.partIndex = 0;
                                }
                                break;
                            case 1:
                                // The strike animation 9 starts with the charge bar shown, and
                                // subStep 3 waits on a timer of 4.
                                if (this.isAnimDone()) {
                                    this.setAnimation(9, false);
                                    this.setTimer(4);
                                    this.charging = true;
                                    this.subStep = 3;
                                }
                                break;
                            case 2:
                                this.enterAction(0, true);
                                break;
                            case 3:
                                if (this.isTimerExpired()) {
                                    if (this.isAnimDone()) {
                                        this.subStep = 2;
                                        this.charging = false;
                                    }
                                    // Contact hurts from part 8 on. Example: with partCount 12 and
                                    // partIndex 9 the stun is 12 - 9 - 2 = 1. The return stops the
                                    // tick right after the hit.
                                    if (this.partIndex >= 8 && this.collidesWith(Mover.getPlayer(), 1)) {
                                        this.setHitStun(this.partCount - this.partIndex - 2);
                                        this.attackPlayer();
                                        return;
                                    }
                                }
                                break;
                        }
                }
                break;
            case 23:
                switch (this.action) {
                    case 0:
                        this.waitUntilClose(RANGE_FAR);
                        break;
                    // Kind 23 walks at MOVE_SPEED in its mirrorX direction until either wall
                    // handler sets hitWall, then winds up toward action 4.
                    case 2:
                        switch (this.subStep) {
                            case 0:
                                this.hitWall = false;
                                this.setSpeed(MOVE_SPEED);
                                this.subStep = 1;
                                break;
                            case 1:
                                // hitWall is set by onLeftHit or onRightHit, so the walk lasts
                                // until the boss reaches a wall.
                                if (this.hitWall) {
                                    this.velX = 0;
                                    this.velY = 0;
                                    this.subStep = 2;
                                }
                                break;
                            case 2:
                                this.enterAction(6, true);
                                break;
                        }
                        break;
                    case 4:
                        this.velX = 0;
                        switch (this.subStep) {
                            case 0:
                                if (this.isTimerExpired() && this.isAnimDone()) {
                                    // Skill 26 fires once after the action-4 timer and animation.
                                    // The 40-tick wait that follows leads to action 21, animation
                                    // 8, then action 20. Actions 4 and 20 are hit-immune for this
                                    // kind.
                                    SkillRegistry.getInstance().useSkill(this, 26, false);
                                    this.subStep = 2;
                                    this.setTimer(40);
                                }
                                break;
                            case 2:
                                if (this.isTimerExpired()) {
                                    this.enterAction(21, false);
                                }
                                break;
                        }
                        break;
                    case 6:
                        this.windUp();
                        break;
                    case 10:
                        this.updateState();
                        break;
                    case 15:
                        this.finishDeath();
                        break;
                    case 20:
                        this.velX = 0;
                        switch (this.subStep) {
                            case 0:
                                // Each cast aims skill 22 at the player's position at that moment.
                                if (this.isTimerExpired() && this.isAnimDone()) {
                                    Projectile skill = SkillRegistry.getInstance().useSkill(this, 22, false);
                                    skill.savedX = Mover.getPlayer().posX;
                                    skill.savedY = Mover.getPlayer().posY;
                                    this.summonCount++;
                                    this.subStep = 1;
                                    this.setTimer(5);
                                }
                                break;
                            // This runs on the next tick and replaces the 5 timer just set.
                            // Between casts the wait is therefore 15. After the fourth cast a 25
                            // wait leads back to the action-2 walk.
                            case 1:
                                if (this.summonCount >= 4) {
                                    this.subStep = 2;
                                    this.setTimer(25);
                                } else {
                                    this.setTimer(15);
                                    this.subStep = 0;
                                }
                                break;
                            case 2:
                                if (this.isTimerExpired()) {
                                    this.summonCount = 0;
                                    this.enterAction(2, false);
                                }
                                break;
                        }
                        break;
                    case 21:
                        if (this.isTimerExpired() && this.isAnimDone()) {
                            this.enterAction(20, true);
                        }
                        break;
                }
                break;
        }
    }

    private void countDownToCharge() {
        switch (this.action) {
            case 8:
            case 10:
            case 15:
                return;
        }
        // Counts down once per onTick outside the charge, launched and dying actions. At zero the
        // boss enters the action-8 charge.
        this.chargeTimer--;
        if (this.chargeTimer > 0) {
            return;
        }
        // Kinds 17 and 18 charge facing the player. Later ticks keep chargeTimer at 0 or below
        // until a wall handler calls resetTimers, because actions 8, 10 and 15 skip the countdown.
        this.enterAction(8, true);
    }

    private void resetTimers() {
        // The charge delay is shorter at or below 30% hp. Example: kind 17 waits 78 instead of 117,
        // other kinds 39 instead of 78. baseHp must be non-zero.
        if (this.health * 100 / this.baseHp <= 30) {
            if (this.kind == 17) {
                this.chargeTimer = 78;
            } else {
                this.chargeTimer = 39;
            }
            this.bounces = 0;
        } else {
            if (this.kind == 17) {
                this.chargeTimer = 117;
            } else {
                this.chargeTimer = 78;
            }
            this.bounces = 0;
        }
    }

    /**
     * Holds the boss still in the idle animation until the player is within range horizontally,
     * then starts action 2.
     */
    private void waitUntilClose(int range) {
        this.setAnimation(0, false);
        this.velX = 0;
        this.velY = 0;
        if (this.isNear(range)) {
            this.enterAction(2, false);
        }
    }

    /**
     * Compares only horizontal distance, and the check is strict: exactly range away does not
     * count as near.
     */
    private boolean isNear(int range) {
        if (Math.abs(Mover.getPlayer().posX - this.posX) < range) {
            return true;
        }
        return false;
    }

    /**
     * subStep 0 falls through into 1 so that walking starts at once. After the 15 timer, a player
     * reported by isNearPlayer and within rangeFar stops the chase for subStep 2, and one beyond
     * rangeFar sends the boss back to idle. Otherwise the walk continues, with the speed reapplied
     * each tick so it follows mirrorX.
     */
    private void chaseBehavior(int rangeFar, int rangeNear) {
        switch (this.subStep) {
            case 0:
                this.setSpeed(MOVE_SPEED);
                this.setTimer(15);
                this.subStep = 1;
            case 1:
                this.setSpeed(MOVE_SPEED);
                if (this.isTimerExpired()) {
                    if (this.kind == 17) {
                        // At or below 30% hp, kind 17 stops chasing and returns to action 0.
                        if (this.health * 100 / this.baseHp <= 30) {
                            this.enterAction(0, true);
                            return;
                        }
                        if (this.isNearPlayer()) {
                            if (this.isNear(rangeFar)) {
                                this.setAnimation(1, true);
                                this.subStep = 2;
                                return;
                            }
                            this.enterAction(0, false);
                            return;
                        }
                    } else if (this.isNearPlayer()) {
                        if (this.isNear(rangeFar)) {
                            this.setAnimation(1, true);
                            this.subStep = 2;
                            return;
                        }
                        this.enterAction(0, false);
                        return;
                    }
                }
                return;
            case 2:
                // No new timer is set when subStep 2 is entered, so this usually acts on the next
                // tick.
                if (!this.isTimerExpired()) {
                    return;
                }
                if (this.isNear(rangeNear)) {
                    this.enterAction(6, false);
                    // For kind 17, enterAction(6) sets a 25 timer, which this 8 replaces.
                    this.setTimer(8);
                } else {
                    this.enterAction(1, false);
                }
        }
    }

    /**
     * subStep 0 waits, stopped, for the timer and animation. Kind 17 has the 10 timer from
     * enterAction(8). The dash then runs at 10 pixels per tick in the mirrorX direction. Only
     * onLeftHit or onRightHit ends it, and contact hurts on every tick of the dash.
     */
    private void chargeAttack() {
        switch (this.subStep) {
            case 0:
                this.velX = 0;
                if (!this.isTimerExpired() || !this.isAnimDone()) {
                    return;
                }

                this.subStep = 1;
                if (this.kind == 17) {
                    this.setAnimation(11, false);
                } else {
                    this.setAnimation(10, false);
                }

                if (this.mirrorX) {
                    this.velX = -10240;
                    return;
                } else {
                    this.velX = 10240;
                    return;
                }
            case 1:
                if (this.collidesWith(Mover.getPlayer(), 1)) {
                    this.attackPlayer();
                }
                break;
        }
    }

    private void chaseBehavior2() {
        switch (this.subStep) {
            case 0:
                this.setSpeed(MOVE_SPEED);
                this.setTimer(10);
                this.subStep = 1;
            case 1:
                this.setSpeed(MOVE_SPEED);
                // Near the player within 50 pixels, the boss stops and attacks after a 2 timer.
                // Beyond 500 pixels it goes back to idle. Between these it keeps walking.
                if (this.isTimerExpired()) {
                    if (this.isNearPlayer() && this.isNear(RANGE_NEAR)) {
                        this.velX = 0;
                        this.setAnimation(0, false);
                        this.setTimer(2);
                        this.subStep = 2;
                    } else if (!this.isNear(RANGE_FAR)) {
                        this.enterAction(0, false);
                    }
                }
                // Combined with the checks below, walking resumes only when the player is strictly
                // in front. With facing 1, mirrorX must be false and the player left of posX. With
                // facing 0, mirrorX must be true and the player to the right.
                boolean shouldAttack = this.facing == 1 ? 
                        Mover.getPlayer().posX <= this.posX : 
                        Mover.getPlayer().posX > this.posX;

                if (shouldAttack && this.isNearPlayer()) {
                    if (this.posX < Mover.getPlayer().posX && this.mirrorX) {
                        shouldAttack = true;
                    } else if (this.posX > Mover.getPlayer().posX && !this.mirrorX) {
                        shouldAttack = true;
                    } else {
                        shouldAttack = false;
                    }
                } else {
                    shouldAttack = false;
                }

                if (shouldAttack) {
                    this.leftward = false;
                    if (this.startX < this.posX) {
                        this.leftward = true;
                    }
                    this.setAnimation(1, false);
                    this.setSpeed(MOVE_SPEED);
                }
                break;
            case 2:
                if (this.isTimerExpired()) {
                    this.enterAction(4, false);
                }
                break;
        }
    }

    private void windUp() {
        this.velX = 0;
        switch (this.kind) {
            // Kind 17 waits for its timer only, which is 25 when entered plainly and 8 when set
            // after a chase or attack.
            case 17:
                if (this.isTimerExpired()) {
                    this.enterAction(4, false);
                }
                this.velY = 0;
                this.velX = 0;
                break;
            case 19:
                if (this.isAnimDone()) {
                    this.enterAction(4, true);
                }
                this.velY = 0;
                this.velX = 0;
                break;
            case 21:
                if (this.isAnimDone()) {
                    // Takes the player's mirrorX as its own facing, vanishes, and teleports next
                    // to the player in action 20.
                    this.leftward = Mover.getPlayer().mirrorX;
                    this.enterAction(20, false);
                    this.setTimer(5);
                    this.enabled = false;
                }
                break;
            // Kinds 18 and 23 need both the timer and the animation to finish.
            default:
                if (this.isTimerExpired()) {
                    if (this.isAnimDone()) {
                        this.enterAction(4, false);
                    }
                }
                break;
        }
    }

    private void attack() {
        switch (this.subStep) {
            case 0:
                this.velX = 0;
                this.velY = 0;
                this.subStep = 1;
            case 1:
                // When the attack animation ends, a player within 50 pixels starts another wind-up
                // with an 8 timer. Otherwise subStep 2 returns the boss to idle on the next tick.
                if (this.isAnimDone()) {
                    if (!this.isNear(RANGE_NEAR)) {
                        this.subStep = 2;
                    } else {
                        this.enterAction(6, false);
                        this.setTimer(8);
                    }
                }
                break;
            case 2:
                this.enterAction(0, false);
                break;
        }
        // Contact is tested on every tick at part 2, in any subStep. The stun is partCount - 4
        // parts.
        if (this.partIndex == 2 && this.collidesWith(Mover.getPlayer(), 1)) {
            this.setHitStun(this.partCount - this.partIndex - 2);
            this.attackPlayer();
        }
    }

    private void finishDeath() {
        if (this.isAnimDone()) {
            // Exp is paid once the death animation ends and blinkTimer (set to 10 in enterAction
            // 15) has run out.
            if (this.blinkTimer <= 0) {
                Mover.player.addExp(this.calcExp());
                this.leaveStage();
            }
        }
    }

    /**
     * mirrorX set means moving left, so the velocity is negative.
     */
    private void setSpeed(int amount) {
        this.velX = this.mirrorX ? -amount : amount;
    }

    public final void enterAction(int newAction, boolean facePlayer) {
        // Re-entering the current action is a no-op. subStep is not reset to 0, and no animation or
        // timer is restarted. Callers that need a restart must pass a different action.
        if (this.action == newAction) {
            return;
        }
        this.action = newAction;
        this.subStep = 0;
        // Only action 0 clears velocity here. Other actions keep the current velX and velY until
        // their own code changes them.
        switch (newAction) {
            case 0:
                this.setAnimation(0, facePlayer);
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                break;
            case 1:
            case 2:
                this.setAnimation(1, facePlayer);
                break;
            case 4:
                if (this.kind == 21) {
                    this.setAnimation(8, facePlayer);
                    this.setTimer(8);
                } else if (this.kind == 17) {
                    this.setAnimation(10, facePlayer);
                } else {
                    this.setAnimation(9, facePlayer);
                }
                break;
            // Action 6 falls through into 7, so both use animation 7. Only kind 17 also gets a 25
            // timer.
            case 6:
                if (this.kind == 17) {
                    this.setTimer(25);
                }
            case 7:
                this.setAnimation(7, facePlayer);
                break;
            case 8:
                if (this.kind == 17) {
                    this.setAnimation(8, facePlayer);
                    this.setTimer(10);
                } else {
                    this.setAnimation(8, facePlayer);
                }
                break;
            case 13:
                this.setAnimation(6, facePlayer);
                break;
            case 14:
                this.setAnimation(9, facePlayer);
                if (this.kind == 3) {
                    this.setAnimation(8, facePlayer);
                }
                break;
            case 20:
                if (this.kind == 23) {
                    this.setAnimation(10, facePlayer);
                } else {
                    this.setAnimation(11, facePlayer);
                }
                break;
            case 21:
                this.setAnimation(8, facePlayer);
                break;
            // Action 24 falls through into 33 and shares animation 12. Kind 17 gets no timer here
            // because its action 24 sets its own 45.
            case 24:
                if (this.kind != 17) {
                    this.setTimer(15);
                }
            case 33:
                this.setAnimation(12, facePlayer);
                break;
            case 25:
                this.setAnimation(13, facePlayer);
                break;
            case 15:
                this.blinkTimer = 10;
                this.setAnimation(6, facePlayer);
                break;
            case 26:
                this.setTimer(15);
                this.setAnimation(13, facePlayer);
                break;
            case 23:
                if (this.kind == 17) {
                    this.setAnimation(9, facePlayer);
                } else {
                    this.setAnimation(0, facePlayer);
                }
                break;
        }
    }

    /**
     * Nothing moves while off screen or paused. The step for this tick comes from velocity after
     * acceleration has been added.
     */
    public final void update() {
        if (!this.stage.isOnScreen(this)) {
            return;
        }
        if (this.isPaused()) {
            return;
        }

        this.velX += this.accelX;
        this.velY += this.accelY;

        this.stepX = this.velX;
        this.stepY = this.velY;

        // A motionless boss whose isFinished holds skips physics and position updates altogether.
        if (this.stepX == 0 && this.stepY == 0 && this.isFinished()) {
            return;
        }

        // Outside the launched action 10, kinds 19 and 21 ignore gravity and walls. The floor only
        // stops a step that would reach or pass it, and they never call the wall handlers. In
        // action 10 they fall and collide like the other kinds.
        switch (this.kind) {
            case 19:
                if (this.action != 10) {
                    this.snapY = this.findFloorY(this);
                    if (this.posY + this.stepY >= this.snapY) {
                        this.stepY = 0;
                    }
                    this.grounded = false;
                    this.accelY = 0;
                } else {
                    this.updatePhysics();
                }
                break;
            case 21:
                if (this.action != 10) {
                    this.snapY = this.findFloorY(this);
                    if (this.posY + this.stepY >= this.snapY) {
                        this.stepY = 0;
                    }
                    this.grounded = false;
                    this.accelY = 0;
                } else {
                    this.updatePhysics();
                }
                break;
            default:
                this.updatePhysics();
                break;
        }

        // The position advances by the step, which collision handling may have cut. onScroll
        // receives the new x in pixels.
        this.posX += this.stepX;
        this.posY += this.stepY;
        this.onScroll(this.posX >> 10);
    }

    /**
     * Landing clears vertical velocity, and otherwise the floor height below is refreshed. Only
     * the launched action 10 gets the knockback handling. The wall checks at the end run for every
     * action and dispatch to onLeftHit and onRightHit.
     */
    public final void updatePhysics() {
        if (this.resolveFloor()) {
            this.velY = 0;
        } else {
            this.snapY = this.findFloorY(this);
        }

        switch (this.action) {
            case 10:
                switch (this.state) {
                    case 0:
                        // State 0 drives the push while pushTimer is non-negative. Other states
                        // keep the reaction moving and, once grounded, count stunTimer down. At 1
                        // or below, horizontal motion stops, and idle is set when neither landing
                        // nor vertical velocity remains.
                        if (this.pushTimer >= 0) {
                            this.calcSpeed(this.reactionRow, true);
                        }
                        break;
                    case 1:
                    default:
                        this.calcSpeed(this.reactionRow, false);
                        if (this.grounded) {
                            this.stunTimer--;
                            if (this.stunTimer <= 1) {
                                this.velX = 0;
                                this.accelX = 0;
                                if (this.landingVelY == 0 && this.velY == 0) {
                                    this.idle = true;
                                }
                            }
                        }
                        break;
                }
                this.stepX = this.velX;
                if (this.grounded && !this.wasGrounded) {
                    this.pendingBounce = true;
                    // On the first grounded tick of a launch, a rebound is queued at 4/5 of
                    // landingVelY. Example: 10240 becomes 8192.
                    this.bounceVelY = this.landingVelY * 4 / 5;
                    this.setAnimation(6, false);
                }
                break;
        }
        if (this.resolveLeftCollision()) {
            this.onLeftHit();
        }
        if (this.resolveRightCollision()) {
            this.onRightHit();
        }

    }

    protected final void onLeftHit() {
        switch (this.kind) {
            case 18:
                // After a left wall, kind 18 faces right. The walking actions 1 and 2 turn back
                // the other way at MOVE_SPEED, and a launched boss just stops horizontally.
                this.leftward = false;
                if (this.action == 8) {
                    // Checked before the decrement, so shakeCamera fires on the second wall-contact
                    // tick after countdown was reset to 10. After ten contact ticks the boss
                    // bounces off at 10 pixels per tick.
                    if (this.countdown == 9) {
                        ((GameScreen) this.stage).shakeCamera(8, 4);
                    }
                    this.countdown--;
                    if (this.countdown <= 0) {
                        this.countdown = 10;
                        this.velX = 10240;
                        bounces++;
                        // bounces is cleared only by resetTimers. After the second bounce the
                        // charge ends and both charge timers are refilled.
                        if (bounces >= 2) {
                            this.enterAction(0, false);
                            this.resetTimers();
                        } else {
                            this.setAnimation(10, false);
                        }
                    }
                } else {
                    // Kind 18 turns back here only in actions 1 and 2. In the launched action 10
                    // it stops horizontally, and other actions leave velocity as it is.
                    if (this.action == 2 || this.action == 1) {
                        this.setAnimation(1, false);
                        this.velX = MOVE_SPEED;
                    } else if (this.action == 10) {
                        this.velX = 0;
                        this.stepX = 0;
                    }
                }
                break;
            case 17:
                // Kind 17 does not bounce. After ten contact ticks it stops and enters the stunned
                // action 23 with a 15 timer.
                if (this.action == 8) {
                    if (this.countdown == 9) {
                        ((GameScreen) this.stage).shakeCamera(8, 4);
                    }

                    this.countdown--;
                    if (this.countdown <= 0) {
                        this.countdown = 10;
                        this.velX = 0;
                        this.enterAction(23, false);
                        this.setTimer(15);
                        this.resetTimers();
                    }
                } else if (this.action == 2 || this.action == 1) {
                    this.setAnimation(1, false);
                    this.velX = MOVE_SPEED;
                } else if (this.action == 10) {
                    this.velX = 0;
                    this.stepX = 0;
                }
                break;
            case 23:
                this.leftward = false;
                if (this.action == 2) {
                    this.setAnimation(1, false);
                    this.velX = MOVE_SPEED;
                } else if (this.action == 10) {
                    this.velX = 0;
                    this.stepX = 0;
                }
                // Any left-wall contact, whatever the action, ends the action-2 walk that onTick
                // kind 23 waits on.
                this.hitWall = true;
                break;
        }
    }

    /**
     * Mirrors onLeftHit with the signs reversed: leftward becomes true, and rebounds and walk
     * reversals use negative velocity.
     */
    protected final void onRightHit() {
        switch (this.kind) {
            case 18:
                this.leftward = true;
                if (this.action == 8) {
                    if (this.countdown == 9) {
                        ((GameScreen) this.stage).shakeCamera(8, 4);
                    }
                    this.countdown--;
                    if (this.countdown <= 0) {
                        this.countdown = 10;
                        this.velX = -10240;
                        bounces++;
                        if (bounces >= 2) {
                            this.enterAction(0, false);
                            this.resetTimers();
                        } else {
                            this.setAnimation(10, false);
                        }
                    }
                } else {
                    if (this.action == 2 || this.action == 1) {
                        this.setAnimation(1, false);
                        this.velX = -MOVE_SPEED;
                    } else if (this.action == 10) {
                        this.velX = 0;
                        this.stepX = 0;
                    }
                }
                break;
            case 17:
                if (this.action == 8) {
                    if (this.countdown == 9) {
                        ((GameScreen) this.stage).shakeCamera(8, 4);
                    }
                    this.countdown--;
                    if (this.countdown <= 0) {
                        this.countdown = 10;
                        this.velX = 0;
                        this.enterAction(23, false);
                        this.setTimer(15);
                        this.resetTimers();
                    }
                } else if (this.action == 2 || this.action == 1) {
                    this.setAnimation(1, false);
                    this.velX = -MOVE_SPEED;
                } else if (this.action == 10) {
                    this.velX = 0;
                    this.stepX = 0;
                }
                break;
            case 23:
                this.leftward = true;
                if (this.action == 2) {
                    this.setAnimation(1, false);
                    this.velX = -MOVE_SPEED;
                } else if (this.action == 10) {
                    this.velX = 0;
                    this.stepX = 0;
                }
                this.hitWall = true;
                break;
        }
    }

    public final void stopVertical() {
        this.velY = 0;
    }

    /**
     * Draws nothing until animation part 6. The bar is a 9-pixel band from 2 pixels above py, with
     * stripes at offsets 0, 4 and 6 in the two colours of the row part % 2 selects. (px -
     * camera.x) is shifted as one value, so the camera is subtracted in fixed-point units.
     */
    private void drawBar(Graphics g, int px, int py, int part) {
        if (part >= 6) {
            g.setColor(15790320);
            g.fillRect(px - this.stage.camera.x >> 10, (py - this.stage.camera.y >> 10) - 2, 360, 9);
            g.setColor(BAR_COLORS[part % 2][0]);
            g.fillRect(px - this.stage.camera.x >> 10, py - this.stage.camera.y >> 10, 360, 1);
            g.fillRect(px - this.stage.camera.x >> 10, (py - this.stage.camera.y >> 10) + 6, 360, 3);
            g.setColor(BAR_COLORS[part % 2][1]);
            g.fillRect(px - this.stage.camera.x >> 10, (py - this.stage.camera.y >> 10) + 4, 360, 1);
        }
    }

    /**
     * subStep 0 only advances. After that, once the timer has expired and the player is within 500
     * pixels, kind 19 winds up, and windUp sends it on to castSkill.
     */
    private void closeIn() {
        switch (this.subStep) {
            case 0:
                this.subStep = 1;
                break;
            case 1:
                if (this.isTimerExpired() && this.isNear(RANGE_FAR)) {
                    this.enterAction(6, true);
                    break;
                }
                break;
        }
    }

    /**
     * Skill 16 is used once, on the first tick of action 4.
     */
    private void castSkill() {
        switch (this.subStep) {
            case 0:
                SkillRegistry.getInstance().useSkill(this, 16, false);
                this.setTimer(20);
                this.subStep = 1;
                break;
            case 1:
                if (this.isTimerExpired()) {
                    // After skill 16 and a 20 timer, stage 0 patrols and later stages go to action
                    // 21 and then fire the beam.
                    if (this.healthLevel == 0) {
                        this.enterAction(22, true);
                    } else {
                        this.enterAction(21, true);
                    }
                }
                break;
        }
    }

    /**
     * Kind 19 holds still through the action-21 animation, then starts the beam in action 20.
     */
    private void waitThenBeam() {
        this.velY = 0;
        this.velX = 0;
        if (this.isAnimDone()) {
            this.enterAction(20, false);
        }
    }

    /**
     * Corners 0 and 3 are 5 pixels above the player's floor, and corners 1 and 2 are 40 pixels
     * below the camera top. They are 20 and 220 pixels from the camera's left edge. With onRight
     * false the loop goes 0, 1, 2, 3 and ends on the right. With onRight true it goes 3, 2, 1, 0.
     * Each loop then returns to action 2.
     */
    private void patrolRoute() {
        switch (this.subStep) {
            case 0:
                patrolCorners[0][0] = this.stage.camera.x + 20480;
                patrolCorners[1][0] = this.findFloorY(Mover.getPlayer()) - 5120;
                patrolCorners[0][1] = this.stage.camera.x + 20480;
                patrolCorners[1][1] = this.stage.camera.y + 40960;
                patrolCorners[0][2] = this.stage.camera.x + 225280;
                patrolCorners[1][2] = this.stage.camera.y + 40960;
                patrolCorners[0][3] = patrolCorners[0][2];
                patrolCorners[1][3] = patrolCorners[1][0];
                this.subStep = 1;
                break;
            case 1:
                // After the first patrol of a life, the boss skips the approach to corner 0 and
                // starts the loop from wherever it stands.
                if (!this.pendingStart) {
                    this.subStep = 3;
                    return;
                }
                if (this.moveToward(patrolCorners[0][0], patrolCorners[1][0], 1)) {
                    this.pendingStart = false;
                    this.subStep = 3;
                }
                break;
            case 2:
                this.enterAction(2, true);
                break;
            case 3:
                if (!this.onRight) {
                    if (this.moveToward(patrolCorners[0][1], patrolCorners[1][1], 1)) {
                        this.subStep = 4;
                    }
                } else {
                    if (this.moveToward(patrolCorners[0][2], patrolCorners[1][2], 1)) {
                        this.subStep = 4;
                    }
                }
                this.setAnimation(0, true);
                break;
            case 4:
                if (!this.onRight) {
                    if (this.moveToward(patrolCorners[0][2], patrolCorners[1][2], 1)) {
                        this.subStep = 5;
                    }
                } else {
                    if (this.moveToward(patrolCorners[0][1], patrolCorners[1][1], 1)) {
                        this.subStep = 5;
                    }
                }
                break;
            case 5:
                if (!this.onRight) {
                    if (this.moveToward(patrolCorners[0][3], patrolCorners[1][3], 1)) {
                        this.subStep = 2;
                        this.onRight = true;
                    }
                } else {
                    if (this.moveToward(patrolCorners[0][0], patrolCorners[1][0], 1)) {
                        this.subStep = 2;
                        this.onRight = false;
                    }
                }
                this.setAnimation(0, true);
                break;
        }
    }

    /**
     * subStep 0 launches the beam, and onTick moves it and tests it against the player every tick.
     * Firing again overwrites any beam still in flight, because one set of beam fields is shared.
     */
    private void fireBeam() {
        switch (this.subStep) {
            case 0:
                if (this.leftward) {
                    // The beam starts 13 pixels in front, on the side leftward points to, at
                    // the frame's top offset (offsetY1) plus 25 pixels below posY.
                    this.beamX = this.posX - 13312;
                    this.beamStep = -10240;
                } else {
                    this.beamX = this.posX + 13312;
                    this.beamStep = 10240;
                }
                this.beamY = this.posY + (this.offsetY1 << 10) + 25600;
                this.beamActive = 1;
                this.beamShown = 1;
                this.subStep = 1;
                break;
            case 1:
                if (this.isAnimDone()) {
                    // Health stages 0 and 1 return to the patrol, stage 2 goes to the screen-edge
                    // sweep at action 23.
                    if (this.healthLevel <= 1) {
                        this.enterAction(22, true);
                    } else {
                        this.enterAction(23, true);
                    }
                }
                break;
        }
    }

}
