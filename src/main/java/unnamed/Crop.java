package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Equipment entity. A typeId of 1080 or above counts as late game and takes its values from the
 * level table.
 */
public final class Crop extends Entity {

    public boolean equipped;
    public short bonusMp;
    public short bonusDefense;
    public short bonusHp;
    public byte equipSlot;
    public short bonusAttack;

    /**
     * The refine level the forge raises; the methods here compare it with column 1 of the
     * _DESIGN8 rows.
     */
    public short refineLevel;

    // Columns of the _DESIGN8 rows; column 0 is the typeId.
    private static final int columnRefine = 1, columnBonus = 2, columnBase = 3;

    public Crop(String name, int typeId, int subType) {
        super(name, typeId, subType);
    }

    /**
     * Cases without a field still read the value, so the stream stays aligned with the next
     * property.
     */
    public final void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 8:
                RecordStorage.readTaggedByte(dis);
                return;
            case 21:
                RecordStorage.readBoolean(dis);
                return;
            case 49:
                equipSlot = RecordStorage.readTaggedByte(dis);
                return;
            case 55:
                RecordStorage.readShort(dis);
                return;
            case 56:
                RecordStorage.readShort(dis);
                return;
            case 69:
                RecordStorage.readShorts(dis);
                return;
            case 70:
                RecordStorage.readBytes(dis);
                return;
            default:
                super.readProperty(dis, propId);
        }
    }

    public final int refineBonus(int refine, int stat) {
        // The bonus applies only to the item's own stat, statKind; every other stat gives 0.
        if (stat != statKind) return 0;

        // Levels 0-9 give 1 and 10-19 give 2. base truncates toward zero: refine 3 gives
        // 299/300 = 0, and 4 gives 1.
        int levelTier = level / 10 + 1;
        int base = (refine * 100 - 1) / 300;

        // Late-game items take their bonus from the level table
        if (isLateGame()) {
            for (int i = 0; i < BattleScene.getDesignRows(); i++) {
                if (BattleScene.getDesignShort(i, 0) == typeId &&
                        BattleScene.getDesignShort(i, columnRefine) == refineLevel) {
                    return BattleScene.getDesignShort(i, columnBonus);
                }
            }
            return 0;
        }

        // Level-based scaling per statKind
        short perBase = 0;
        switch (statKind) {
            case 1:
                perBase = 6;
                break;
            case 3:
                perBase = 12;
                break;
            case 4:
                perBase = 3;
                break;
            case 2:
                perBase = 24;
                break;
            default:
                return 0;
        }
        // Example: statKind 2, level 15 and refine 4 give 4*2*24 + 1 = 193.
        return refine * levelTier * perBase + base;
    }

    public final boolean isLateGame() {
        return typeId >= 1080;
    }

    public final int getBaseValue() {
        // The first table row matching typeId and refineLevel wins; 0 is returned when none matches.
        for (int i = 0; i < BattleScene.getDesignRows(); i++) {
            if (BattleScene.getDesignShort(i, 0) == typeId &&
                    BattleScene.getDesignShort(i, columnRefine) == refineLevel) {
                return BattleScene.getDesignShort(i, columnBase);
            }
        }
        return 0;
    }
}
