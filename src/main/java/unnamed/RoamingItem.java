/*
 * A dropped item with two behaviours chosen by item.typeId. A 2016 item gets its cooldown, charge
 * and a random velocity from launch, then onTick runs: wait in action 0, an optional swing around
 * a nearby point in action 1, homing in action 2, and riding along with the player in action 3
 * until its animation ends, when it leaves and passes its charge to addCharge. Every other type is
 * launched upward by resetState, falls and lands in update, and on contact collectItem adds gold
 * for type 2015 or places the item in the player's item bag. updatePhysics is skipped for 2016,
 * and render overlays an image chosen by variant.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Item of type 2016 waits, swings and homes onto the player; every other type drops and is
 * picked up as PartCollector is.
 */
public final class RoamingItem extends ItemActor
{
    /**
     * The same object as itemData.
     */
    public Entity item;
    /**
     * Gold granted by a 2015 pickup; resetState reloads it from the item.
     */
    public int goldAmount;
    /**
     * Radius in whole pixels, shifted into fixed point where the swing origin is placed.
     */
    private int swingRadius;
    /**
     * Angle added per swing tick; with 10 and the end at 45 the swing lasts five ticks, stopping
     * at 50.
     */
    private int swingSpeed;
    private int swingAngle;
    private boolean playerLeft;
    private boolean swingUp;
    /**
     * Stored by launch and passed to addCharge when a 2016 item finishes.
     */
    private int chargeAmount;
    private int swingOriginX;
    private int swingOriginY;
    /**
     * Player position minus this position at contact, used by action 3.
     */
    private int playerDx;
    private int playerDy;
    /**
     * 0 and 1 choose the overlay image; other values draw none.
     */
    public int variant;
    /**
     * Ticks spent in action 0 before a 2016 item picks its path.
     */
    private static int cooldownFrames = 15;
    
    public RoamingItem(final EntityDef def) {
        super(def);
        this.swingRadius = 50;
        this.swingSpeed = 10;
        this.item = this.itemData;
    }
    
    @Override
    public final void spawn(final int flags, final int x, final int y) {
        if (!this.stage.isRemoved(this.typeId)) {
            super.spawn(flags, x, y);
        }
    }
    
    @Override
    public final void load(final DataInputStream dataInputStream, final GameWorld gameWorld) throws IOException {
        super.load(dataInputStream, gameWorld);
    }
    
    /**
     * Speeds are fixed point with 10 fractional bits: 4 << 10 = 4096, which is 4 pixels per frame.
     * The amount is passed to addCharge once the item finishes.
     */
    public final void launch(final int chargeAmount) {
        this.action = 0;
        this.extra = RoamingItem.cooldownFrames;
        this.chargeAmount = chargeAmount;
        // The speeds set here are what the item moves by during the cooldown in action 0.
        this.velX = RandomUtil.nextRange(4, 5) << 10;
        this.velY = RandomUtil.nextRange(4, 5) << 10;
    }
    
    /**
     * Also stores the side in playerLeft, which the swing in action 1 reads.
     */
    private boolean isPlayerLeft() {
        final int x = Mover.getPlayer().posX;
        if (x < this.posX) {
            this.playerLeft = true;
            return true;
        }
        this.playerLeft = false;
        return false;
    }
    
    @Override
    public final void onTick() {
        if (this.item.typeId == 2016) {
            switch (this.action) {
                case 0: {
                    // With extra at 15, the checks see 15 down to 1 as false, and the choice of
                    // path is made on the sixteenth tick, when extra is 0.
                    if (this.extra-- <= 0) {
                        boolean headingToPlayer = false;
                        // Already heading toward the player's side goes straight to homing;
                        // otherwise it swings first.
                        if (this.isPlayerLeft()) {
                            if (this.velX < 0) {
                                headingToPlayer = true;
                            }
                        }
                        else if (this.velX > 0) {
                            headingToPlayer = true;
                        }
                        if (headingToPlayer) {
                            this.action = 2;
                        }
                        else {
                            this.action = 1;
                            if (this.isPlayerLeft()) {
                                // The origin is placed swingRadius pixels (shifted into fixed
                                // point) toward the player.
                                this.swingOriginX = this.posX - (this.swingRadius << 10);
                            }
                            else {
                                this.swingOriginX = this.posX + (this.swingRadius << 10);
                            }
                            if (this.velY < 0) {
                                this.swingUp = true;
                            }
                            else {
                                this.swingUp = false;
                            }
                            this.swingOriginY = this.posY;
                            this.swingAngle = 0;
                        }
                    }
                    return;
                }
                case 1: {
                    this.swingAngle += this.swingSpeed;
                    if (this.playerLeft) {
                        // The origin was placed toward the player, so the sign flips with the side
                        // to keep the item on a circle around that origin.
                        this.posX = this.swingOriginX + this.swingRadius * TrigTable.cos(this.swingAngle);
                    }
                    else {
                        this.posX = this.swingOriginX - this.swingRadius * TrigTable.cos(this.swingAngle);
                    }
                    if (this.swingUp) {
                        this.posY = this.swingOriginY - this.swingRadius * TrigTable.sin(this.swingAngle);
                    }
                    else {
                        this.posY = this.swingOriginY + this.swingRadius * TrigTable.sin(this.swingAngle);
                    }
                    // Homing starts in the same tick the swing ends.
                    if (this.swingAngle >= 45) {
                        this.action = 2;
                        this.moveTowardPlayer(Mover.homingSpeed);
                    }
                    return;
                }
                case 2: {
                    this.moveTowardPlayer(Mover.homingSpeed);
                    // Contact stops all motion and switches to riding in action 3.
                    if (this.collidesWith(Mover.getPlayer(), 0)) {
                        this.action = 3;
                        // Keeps the offset at contact so action 3 can ride along with the player.
                        this.playerDx = Mover.getPlayer().posX - this.posX;
                        this.playerDy = Mover.getPlayer().posY - this.posY;
                        this.velX = 0;
                        this.velY = 0;
                    }
                    return;
                }
                case 3: {
                    this.posX = Mover.getPlayer().posX - this.playerDx;
                    this.posY = Mover.getPlayer().posY + (Mover.getPlayer().offsetY1 / 2 >> 10) - this.playerDy;
                    // The item leaves the stage before the charge is given.
                    if (this.isAnimDone()) {
                        this.leaveStage();
                        Mover.getPlayer().addCharge(this.chargeAmount);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            // Same drop, land and bob steps as PartCollector, with contact handled by this class's
            // collectItem.
            switch (this.action) {
                case 0: {
                    this.action = 1;
                    return;
                }
                case 1: {
                    return;
                }
                case 2: {
                    if (GameCanvas.getInstance().frameCount % 4 < 2) {
                        this.velY = -2048;
                    }
                    else {
                        this.velY = 2048;
                    }
                    this.collectItem(this.item);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public final void resetState() {
        super.resetState();
        // goldAmount is reloaded from the item on every reset; the 2015 branch of collectItem adds it
        // and shows it.
        this.goldAmount = this.item.goldAmount;
        this.action = 0;
        this.velX = 0;
        // The upward start is 25600, which is 25 pixels per frame in 10-bit fixed point.
        this.velY = -25600;
    }
    
    @Override
    public final void update() {
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.stepX = this.velX;
        this.stepY = this.velY;
        // 2016 items skip gravity and landing but still move by their velocity below.
        if (this.item.typeId != 2016) {
            switch (this.action) {
                // Case 1 falls into 0 with no default branch; action 2 and higher skip the switch
                // and only take the step below.
                case 1: {
                    this.collectItem(this.item);
                }
                case 0: {
                    if (this.velY < 0) {
                        if (this.resolveCeiling()) {
                            this.velY = 0;
                        }
                        else {
                            this.velY += 3072;
                        }
                    }
                    else if (this.resolveFloor()) {
                        this.action = 2;
                        this.velY = 0;
                        this.velX = 0;
                    }
                    else {
                        this.accelY = 2048;
                    }
                }
            }
        }
        this.posX += this.stepX;
        this.posY += this.stepY;
    }
    
    @Override
    public final void updatePhysics() {
        // A 2016 item skips Mover's physics, so its path comes only from onTick and update.
        if (this.item.typeId != 2016) {
            super.updatePhysics();
        }
    }
    
    @Override
    public final void render(final Graphics graphics, final int cameraX, final int cameraY) {
        super.render(graphics, cameraX, cameraY);
        if (this.item.typeId == 2016) {
            if (this.variant == 0) {
                // The image is drawn 9 pixels left of and 17 pixels above the item's position in
                // camera space.
                graphics.drawImage(GameScreen.images[0], (this.posX >> 10) - cameraX - 3 - 6, (this.posY >> 10) - cameraY - 11 - 6, 0);
            }
            else if (this.variant == 1) {
                graphics.drawImage(GameScreen.images[1], (this.posX >> 10) - cameraX - 3 - 6, (this.posY >> 10) - cameraY - 11 - 6, 0);
            }
        }
    }
    
    private void collectItem(final Entity entity) {
        int textColor = 0;
        int outlineColor = 0;
        if (this.collidesWith(Mover.getPlayer(), 0)) {
            // Type 2015 is gold: it never uses the bag and is always recorded and removed on
            // contact.
            if (entity.typeId == 2015) {
                Mover.getPlayer().addGold(this.goldAmount);
                this.stage.showText(GameScene.textTable[26] + this.goldAmount, 20, 0, 16777215);
                Mover.getPlayer().startPickupEffect();
                this.stage.recordRemoved(this.typeId);
                this.leaveStage();
            }
            else if (Mover.getPlayer().itemBag.addEntry(entity)) {
                switch (entity.category) {
                    case 1: {
                        textColor = 16248265;
                        outlineColor = 82715;
                        break;
                    }
                    case 2: {
                        textColor = 64776;
                        outlineColor = 82715;
                        break;
                    }
                    case 3: {
                        textColor = 3842047;
                        outlineColor = 468613;
                        break;
                    }
                    case 4: {
                        textColor = 16728575;
                        outlineColor = 6752104;
                        break;
                    }
                }
                this.stage.showText(GameScene.textTable[22] + entity.name, 20, outlineColor, textColor);
                // The item leaves the stage before the potion slots are filled and before its
                // removal is recorded; recording here does not depend on how it was spawned.
                this.leaveStage();
                // Types 2000 to 2003 fill each empty potion slot with (typeId & 1) + 1: 2001 gives
                // 2 and 2002 gives 1, and if both slots are empty both take the same value.
                if (entity.typeId >= 2000 && entity.typeId <= 2003) {
                    if (GameMenu.firstPotionType == 0) {
                        GameMenu.firstPotionType = (entity.typeId & 0x1) + 1;
                    }
                    if (GameMenu.secondPotionType == 0) {
                        GameMenu.secondPotionType = (entity.typeId & 0x1) + 1;
                    }
                }
                Mover.getPlayer().startPickupEffect();
                this.stage.recordRemoved(this.typeId);
            }
            else {
                // When the bag refuses the item, text 25 is shown and the item stays for the next
                // contact.
                this.stage.showText(GameScene.textTable[25], 20, 0, 16777215);
            }
        }
    }
}
