/*
 * A dropped equipment pickup that falls, lands and goes into the player's equipment bag on touch.
 * Construction, spawn and resetState clear its four bonus stats, and applyLevelConfig then rolls
 * none to three of them from the static designTable row chosen by the item's level, so
 * loadDesignTable must run before any spawn or reset. update moves it with gravity until
 * resolveFloor reports landing, which sets action 2. In actions 1 and 2, update and onTick call
 * collectItem, which hands the shared Crop to the bag and removes this actor. fromStage marks
 * instances placed by the stage so their pickup is recorded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PartCollector extends Mover
{
    /**
     * The same object as definition, so rolled bonuses and cleared flags change that definition.
     */
    public Crop item;
    /**
     * One row per level band with nine ints: columns 1 and 2 bound defense, 3 and 4 attack, 5 and
     * 6 HP, 7 and 8 MP; column 0 is not read in this class.
     */
    private static int[][] designTable;
    /**
     * Set by spawn and cleared by resetState; it decides whether a pickup is recorded on the
     * stage.
     */
    private boolean fromStage;
    /**
     * These four flags track which bonus slots rollParts has filled, in slot order attack,
     * defense, HP, MP.
     */
    private boolean hasAttackBonus;
    private boolean hasDefenseBonus;
    private boolean hasHpBonus;
    private boolean hasMpBonus;
    
    public PartCollector(final EntityDef def) {
        super(def);
        // item is the same object as definition, so every stat written below lands on that
        // definition.
        this.item = (Crop)this.definition;
        this.item.refineLevel = 0;
        this.item.bonusAttack = 0;
        this.item.bonusHp = 0;
        this.item.bonusDefense = 0;
        this.item.bonusMp = 0;
        this.item.equipped = false;
    }
    
    public final void load(final DataInputStream dataInputStream, final GameWorld gameWorld) throws IOException {
        super.load(dataInputStream, gameWorld);
    }
    
    public static boolean loadDesignTable() throws IOException {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN7.xdb"));
        // The row count is one unsigned byte, so it ranges from 0 to 255: a stored byte of -1
        // gives 255 rows, each followed by nine ints read in order.
        PartCollector.designTable = new int[dataInputStream.readByte() & 0xFF][9];
        for (int i = 0; i < PartCollector.designTable.length; ++i) {
            for (int j = 0; j < 9; ++j) {
                PartCollector.designTable[i][j] = dataInputStream.readInt();
            }
        }
        dataInputStream.close();
        // Always true on return; read failures leave as IOException instead.
        return true;
    }
    
    @Override
    public final void resetState() {
        // A reset clears fromStage, rerolls the bonuses and launches the pickup upward at 25600,
        // which is 25 pixels per frame in 10-bit fixed point.
        super.resetState();
        this.fromStage = false;
        this.resetParts();
        this.applyLevelConfig();
        this.action = 0;
        this.velX = 0;
        this.velY = -25600;
    }
    
    @Override
    public final void spawn(final int flags, final int x, final int y) {
        if (!this.stage.isRemoved(this.typeId)) {
            super.spawn(flags, x, y);
            this.resetParts();
            this.applyLevelConfig();
        }
        // Set even when spawning is skipped; collectItem records the slot only while this is
        // true.
        this.fromStage = true;
    }
    
    @Override
    public final void onTick() {
        switch (this.action) {
            // The first tick moves to action 1; after that update does the falling and the contact
            // checks.
            case 0: {
                this.action = 1;
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // frameCount decides the sign in pairs of two frames: counts 0 and 1 set -2048,
                // counts 2 and 3 set 2048.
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
    
    @Override
    public final void update() {
        // Acceleration goes into velocity before the step is taken, so an accelY set while falling
        // counts from the next frame.
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.stepX = this.velX;
        this.stepY = this.velY;
        // Case 1 falls through into 0 and then default, so a falling pickup still checks contact,
        // gravity runs for actions 0 and 1, and every action moves. stepX/stepY were taken before
        // this switch, so velocity set here applies next frame.
        switch (this.action) {
            case 1: {
                this.collectItem(this.item);
            }
            case 0: {
                // Rising: a ceiling hit stops upward motion, otherwise each frame adds 3072 on top
                // of accelY to slow the climb.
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
            default: {
                this.posX += this.stepX;
                this.posY += this.stepY;
            }
        }
    }
    
    private void collectItem(final Crop crop) {
        // Nothing happens unless this touches the player; refineLevel and equipped are cleared
        // before addEntry sees the crop.
        if (this.collidesWith(Mover.getPlayer(), 0)) {
            crop.equipped = false;
            crop.refineLevel = 0;
            // When addEntry refuses the crop, text 25 is shown and the pickup stays to be retried
            // on the next contact.
            if (Mover.getPlayer().equipmentBag.addEntry(crop)) {
                int textColor = 0;
                int outlineColor = 0;
                // Categories outside 1 to 4 leave both colours at 0.
                switch (crop.category) {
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
                // Text entry 22 is prefixed to the crop's name.
                this.stage.showText(GameScene.textTable[22] + crop.name, 20, outlineColor, textColor);
                Mover.getPlayer().startPickupEffect();
                // Only stage-placed pickups are recorded, which makes spawn skip them later.
                if (this.fromStage) {
                    this.stage.recordRemoved(this.typeId);
                }
                this.leaveStage();
            }
            else {
                this.stage.showText(GameScene.textTable[25], 20, 0, 16777215);
            }
        }
    }
    
    private void applyLevelConfig() {
        int row = 0;
        // Levels 1, 10, 20, 30 and 40 map to rows 0 to 4; any other level uses row 0, so a level
        // of 15 rolls from the first row.
        switch (this.item.level) {
            case 1: {
                row = 0;
                break;
            }
            case 10: {
                row = 1;
                break;
            }
            case 20: {
                row = 2;
                break;
            }
            case 30: {
                row = 3;
                break;
            }
            case 40: {
                row = 4;
                break;
            }
            default: {
                row = 0;
                break;
            }
        }
        // Category 2 rolls one bonus, 3 rolls two and 4 rolls three; category 1 and unknown
        // categories roll none.
        switch (this.item.category) {
            case 1: {
                return;
            }
            case 2: {
                this.rollParts(1, row);
                return;
            }
            case 3: {
                this.rollParts(2, row);
                return;
            }
            case 4: {
                this.rollParts(3, row);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * refineLevel and equipped are not touched here.
     */
    private void resetParts() {
        this.hasAttackBonus = false;
        this.hasDefenseBonus = false;
        this.hasHpBonus = false;
        this.hasMpBonus = false;
        this.item.bonusHp = 0;
        this.item.bonusAttack = 0;
        this.item.bonusDefense = 0;
        this.item.bonusMp = 0;
    }
    
    /**
     * Rolls count distinct parts from row. count must not exceed 4: with all four flags set the probe
     * loop never ends.
     */
    private void rollParts(final int count, final int row) {
        for (int i = 0; i < count; ++i) {
            int partIndex = RandomUtil.sharedNextInt(4);
            // advance to the next part slot that is still free
            for (; this.hasPart(partIndex); partIndex %= 4) {
                ++partIndex;
                if (!this.hasPart(partIndex % 4)) {
                    partIndex %= 4;
                    break;
                }
            }
            switch (partIndex) {
                case 0: {
                    // Each slot draws from its own pair of columns; the result is cut to a short
                    // and a negative value is flipped to positive.
                    this.item.bonusAttack = (short)RandomUtil.nextRange(PartCollector.designTable[row][3], PartCollector.designTable[row][4]);
                    if (this.item.bonusAttack < 0) {
                        this.item.bonusAttack = (short)(-this.item.bonusAttack);
                    }
                    this.hasAttackBonus = true;
                    break;
                }
                case 1: {
                    this.item.bonusDefense = (short)RandomUtil.nextRange(PartCollector.designTable[row][1], PartCollector.designTable[row][2]);
                    if (this.item.bonusDefense < 0) {
                        this.item.bonusDefense = (short)(-this.item.bonusDefense);
                    }
                    this.hasDefenseBonus = true;
                    break;
                }
                case 2: {
                    this.item.bonusHp = (short)RandomUtil.nextRange(PartCollector.designTable[row][5], PartCollector.designTable[row][6]);
                    if (this.item.bonusHp < 0) {
                        this.item.bonusHp = (short)(-this.item.bonusHp);
                    }
                    this.hasHpBonus = true;
                    break;
                }
                case 3: {
                    this.item.bonusMp = (short)RandomUtil.nextRange(PartCollector.designTable[row][7], PartCollector.designTable[row][8]);
                    if (this.item.bonusMp < 0) {
                        this.item.bonusMp = (short)(-this.item.bonusMp);
                    }
                    this.hasMpBonus = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // equipped is cleared again once all rolls are done.
        this.item.equipped = false;
    }
    
    private boolean hasPart(final int part) {
        switch (part) {
            case 0: {
                return this.hasAttackBonus;
            }
            case 1: {
                return this.hasDefenseBonus;
            }
            case 2: {
                return this.hasHpBonus;
            }
            case 3: {
                return this.hasMpBonus;
            }
            default: {
                // Indexes outside 0 to 3 count as free.
                return false;
            }
        }
    }
}
