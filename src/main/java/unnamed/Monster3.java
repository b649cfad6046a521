package unnamed;

import hello.PropPath;
import javax.microedition.lcdui.Graphics;

/**
 * In states 0 and 1 this entity spawns a second Monster3 as its partner and steers it each tick.
 * Collisions of the partner still call attackPlayer on this entity.
 */
public final class Monster3 extends Monster {

    public int                  steered;
    private int                 side;
    boolean                     initialized     = false;
    private Monster3            partner;
    public int                  anchorX;
    boolean                     flying;

    public Monster3(EntityDef def) {
        super(def);
        // subStep serves as the step counter of cycleAnim, cycling through 0, 1, 2.
        subStep       = 0;
        flying      = false;
        drawOrder         = 3;
        anchorX     = 0;
    }

    @Override
    public final void resetState() {
        super.resetState();
    }

    @Override
    public final void onTick() {

        switch (frame)
        {
            case 0:
                // The partner is spawned once; initialized is set at the end of the tick.
                if (!initialized)
                {
                    // The cast requires spawnFromPool to return a Monster3 for propPath(3020, 2).
                    // If it returns null, initialized stays false and the spawn is retried on the
                    // next tick, as in state 1.
                    partner         = (Monster3) stage.spawnFromPool(PropPath.propPath(3020, 2));
                    if (partner == null)
                    {
                        break;
                    }

                    partner.flying  = true;
                    // Placed 10240 to the right, which is 10 units in the x >> 10 grid that
                    // update() uses.
                    partner.posX    = this.posX + 10240;
                    partner.posY    = this.posY;
                    partner.velY = 0;
                    partner.steered = 1;

                    if (this.mirrorX)
                    {
                        this.side       = 1;
                        // Frame 10 with the high bit set, the mirrored form cycleAnim also uses.
                        // Side 1 marks a mirrored owner and later sends the partner left.
                        partner.setFrame(-2147483638);
                    }
                    else
                    {
                        this.side       = 0;
                        partner.setFrame(10);
                    }
                }

                // velY and steered are forced every tick, so the partner moves only
                // horizontally.
                this.partner.velY = 0;
                this.partner.steered = 1;

                // While partIndex is within 0 to 20, the partner is shown and travels 13312 per
                // update. Outside that window it is hidden and parked 18000 ahead and 2048 above,
                // ready for the next run.
                if (this.partIndex >= 0 && this.partIndex <= 20)
                {
                    this.partner.visible = true;

                    if (this.side == 1)
                    {
                        this.partner.velX = -13312;
                    }
                    else
                    {
                        this.partner.velX = 13312;
                    }
                }
                else
                {
                    this.partner.visible = false;

                    if (this.side == 1)
                    {
                        this.partner.posX = this.posX - 18000;
                        this.partner.posY = this.posY - 2048;
                        this.partner.setFrame(-2147483638);
                    }
                    else
                    {
                        this.partner.posX = this.posX + 18000;
                        this.partner.posY = this.posY - 2048;
                        this.partner.setFrame(10);
                    }
                }

                // Hidden once it is more than 307200 away horizontally (300 units of x >> 10). It
                // keeps moving.
                if (Math.abs(this.partner.posX - this.posX) > 307200)
                {
                    this.partner.visible = false;
                }

                if (this.partner.collidesWith(this.getPlayer(), 1))
                {
                    // Tag 5 goes on this entity, not on the partner.
                    this.setHitStun(5);
                    this.attackPlayer();
                }

                initialized = true;
                break;
            case 1:
                // If spawnFromPool returns null, initialized stays false and the spawn is retried on
                // the next tick.
                if (!initialized)
                {
                    partner = (Monster3) stage.spawnFromPool(PropPath.propPath(3020, 2));

                    if (partner != null)
                    {
                        partner.flying  = true;
                        partner.posY    = this.posY + 10240;
                        partner.posX    = this.posX;
                        partner.velX = 0;

                        if (this.mirrorY)
                        {
                            // Frame 11 with bit 30 set, chosen when mirrorY is set. Side 2 later
                            // sends the partner up.
                            partner.setFrame(1073741835);
                            this.side       = 2;
                        }
                        else
                        {
                            this.side       = 3;
                            partner.setFrame(11);
                        }
                    }
                }

                if (partner != null)
                {
                    this.partner.velX = 0;

                    if (this.partIndex >= 0 && this.partIndex <= 20)
                    {
                        this.partner.visible = true;
                        this.partner.velY = 18000;

                        if (this.side == 2)
                        {
                            this.partner.velY = -13312;
                        }
                        else
                        {
                            this.partner.velY = 13312;
                        }
                    }
                    else
                    {
                        this.partner.visible = false;

                        if (this.side == 2)
                        {
                            this.partner.posY = this.posY - 18000;
                            this.partner.posX = this.posX;
                        }
                        else
                        {
                            this.partner.posY = this.posY + 18000;
                            this.partner.posX = this.posX;
                        }
                    }

                    // The partner travels vertically, so the vertical gap is checked here, with
                    // a limit of 409600.
                    if (Math.abs(this.partner.posY - this.posY) > 409600)
                    {
                        this.partner.visible = false;
                    }

                    if (this.partner.collidesWith(this.getPlayer(), 1))
                    {
                        // Unlike state 0, the hit stun goes on the partner and is its frame span.
                        this.partner.setHitStun(this.partner.partCount - this.partner.partIndex);
                        this.attackPlayer();
                    }

                    initialized = true;
                    return;
                }

                break;
            case 2:
            case 3:
            case 4:
                // side is taken from mirrorX once and reused by cycleAnim for mirroring. States 5
                // to 7 never set it, so they mirror only if an earlier state did.
                if (!initialized) {
                if (this.mirrorX) {
                this.side = 1;
                } else {
                this.side = 0;
                }
                }

                initialized = true;
                cycleAnim(2);
                break;
            case 5:
            case 6:
            case 7:
                cycleAnim(5);
                break;
            case 8:
                // Collisions count only while partIndex is between 12 and 20.
                if (this.partIndex >= 12 && this.partIndex <= 20)
                {
                    if (this.collidesWith(this.getPlayer(), 1))
                    {
                        this.setHitStun(5);
                        this.attackPlayer();
                    }
                }

                break;
            case 10:
                // Acts only when steered is 0; partners spawned in state 0 get steered = 1 on
                // every tick. Moving more than 307200 from anchorX calls leaveStage.
                if(this.steered == 0) {

                    if (Math.abs(this.posX - this.anchorX) > 307200) {
                        this.leaveStage();
                    }

                    if (this.collidesWith(this.getPlayer(), 1)) {
                        this.setHitStun(5);
                        this.attackPlayer();
                    }
                }

                break;
            default:
                break;
        }
    }

    // Steps through three frames starting at animFrameBase; the high bit marks a mirrored frame
    private void cycleAnim(int animFrameBase) {

        // Hold times are 11, 19, then 9 before showing base, base + 1 and base + 2; the step after
        // base + 2 returns to base. Example: base 2 on side 1 sets 2 | -2147483648.
        switch (this.subStep) {
            case 0:
                if (this.isTimerExpired()) {
                    this.setTimer(11);
                    if (this.side == 1)
                    {
                        this.setFrame(animFrameBase | -2147483648);
                    }
                    else
                    {
                        this.setFrame(animFrameBase);
                    }

                    this.subStep = 1;
                }

                break;
            case 1:
                if (this.isTimerExpired())
                {
                    this.setTimer(19);

                    if (this.side == 1)
                    {
                        this.setFrame(animFrameBase + 1 | -2147483648);
                    }
                    else
                    {
                        this.setFrame(animFrameBase + 1);
                    }

                    this.subStep = 2;
                }

                break;
            case 2:
                if (this.isTimerExpired())
                {
                    this.setTimer(9);

                    if (this.side == 1)
                    {
                        this.setFrame(animFrameBase + 2 | -2147483648);
                    }
                    else
                    {
                        this.setFrame(animFrameBase + 2);
                    }

                    this.subStep = 0;
                }

                break;
        }

        // Collision is checked on every call, not only when the frame changes.
        if (this.collidesWith(this.getPlayer(), 1))
        {
            this.setHitStun(this.partCount - this.partIndex - 2);
            this.attackPlayer();
        }
    }

    @Override
    public final void render(Graphics g, int camX, int camY)
    {
        super.render(g, camX, camY);
    }

    @Override
    public final void update() {

        int tileX;
        int tileY;

        // In state 9 the region is re-registered on every update so it follows the position, and
        // leaveStage removes it. x >> 10 converts the position into the grid units addRegion
        // takes.
        if (this.frame == 9) {
            tileX = (this.posX >> 10);
            tileY = (this.posY >> 10);
            TileLayer.addRegion(this.typeId, tileX + this.boxLeft, tileX + this.boxRight, tileY + this.boxTop, tileY + this.boxBottom);
        }

        // Only flying entities integrate motion here: acceleration into velocity, then velocity
        // into position.
        if (!this.flying) return;

        this.velX += this.accelX;
        this.velY += this.accelY;
        this.stepX = this.velX;
        this.stepY = this.velY;
        this.posX += this.stepX;
        this.posY += this.stepY;
    }

    @Override
    public final void leaveStage()
    {
        super.leaveStage();

        if (this.frame == 9) {
        TileLayer.removeRegion(this.typeId);
        }
    }
    
    // Moves the player toward the target in steps of 4096 along the longer axis
    @Override
    public final boolean stepToward(int mode, int targetX, int targetY) {

        int loopCount;

        int distanceX   = targetX - this.posX;
        int distanceY   = targetY - this.posY;
        int velX        = 0;
        int velY        = 0;

        if (Math.abs(distanceX) > Math.abs(distanceY)) {

            // Example: a distance of 20480 by 8192 gives loopCount 5 and steps of 4096 and 1638.
            loopCount = Math.abs(distanceX) / 4096;
            if (loopCount != 0) {
                velX = 4096 * (distanceX / Math.abs(distanceX));
                velY = distanceY / loopCount;
            }

        } else if (!(Math.abs(distanceX) >= Math.abs(distanceY) && distanceX == 0)) {

            loopCount = Math.abs(distanceY) / 4096;
            if (loopCount != 0) {
                velX = distanceX / loopCount;
                velY = 4096 * (distanceY / Math.abs(distanceY));
            }

            this.getPlayer().pausePhysics(false);

        } else {
            // Already at the target
            this.getPlayer().resumePhysics();
            this.velX = this.velY = 0;
            return true;
        }

        this.velX = velX;
        this.velY = velY;
        this.getPlayer().posX += this.velX;
        this.getPlayer().posY += this.velY;

        // loopCount 0 means less than 4096 remains on the longer axis. velX and velY then stayed
        // 0, so the player does not move and true is returned.
        if (loopCount == 0) {
            this.velX = this.velY = 0;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void spawn(int flags, int x, int y)
    {
        super.spawn(flags, x, y);

        // Only state 9 moves through update(). Partners set flying themselves after spawning.
        if (this.frame == 9) {
        this.flying = true;
        } else {
        this.flying = false;
        }
    }
}
