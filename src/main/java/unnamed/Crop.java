package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Crop entity. A typeId of 1080 or above counts as late game and takes its values from the level
 * table.
 */
public final class Crop extends Entity {

    public boolean unlocked;
    public short harvestDays;
    public short sellPrice;
    public short buyPrice;
    public byte stage;
    public short growDays;

    /**
     * Hides Entity.seasonId. The methods here compare this short field, while property 26 is
     * stored in the inherited int field.
     */
    public short seasonId;

    // Columns of the _DESIGN8 rows; column 0 is the typeId.
    private static final int columnSeason = 1, columnYield = 2, columnBase = 3;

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
                stage = RecordStorage.readTaggedByte(dis);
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

    public final int computeYield(int multiplier, int levelId) {
        // Yield applies only on the crop's own minLevel; every other level gives 0.
        if (levelId != minLevel) return 0;

        // Levels 0-9 give 1 and 10-19 give 2. base truncates toward zero: multiplier 3 gives
        // 299/300 = 0, and 4 gives 1.
        int levelTier = level / 10 + 1;
        int base = (multiplier * 100 - 1) / 300;

        // Late-game crops take their yield from the level table
        if (isLateGame()) {
            for (int i = 0; i < BattleScene.getDesignRows(); i++) {
                if (BattleScene.getDesignShort(i, 0) == typeId &&
                        BattleScene.getDesignShort(i, columnSeason) == seasonId) {
                    return BattleScene.getDesignShort(i, columnYield);
                }
            }
            return 0;
        }

        // Level-based scaling per minLevel
        short perBase = 0;
        switch (minLevel) {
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
        // Example: minLevel 2, level 15 and multiplier 4 give 4*2*24 + 1 = 193.
        return multiplier * levelTier * perBase + base;
    }

    public final boolean isLateGame() {
        return typeId >= 1080;
    }

    public final int getBaseValue() {
        // The first table row matching typeId and seasonId wins; 0 is returned when none matches.
        for (int i = 0; i < BattleScene.getDesignRows(); i++) {
            if (BattleScene.getDesignShort(i, 0) == typeId &&
                    BattleScene.getDesignShort(i, columnSeason) == seasonId) {
                return BattleScene.getDesignShort(i, columnBase);
            }
        }
        return 0;
    }
}
