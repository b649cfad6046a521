/*
 * Entity decodes the item-like properties: each recognised id reads one value with the
 * RecordStorage reader of its width and either stores it in a field or drops it, and any other id
 * passes to the EntityDef reader. Crop extends it, and its refineBonus uses level and statKind
 * from here to pick its tier and multiplier. Fields hold their Java defaults, 0 or null, until
 * their property is read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Entity extends EntityDef {

    /**
     * Set by property 2.
     */
    public String description;
    public short level;
    /**
     * Set by property 38; Crop.refineBonus returns 0 for any stat other than this one and picks
     * its per-tier multiplier from it.
     */
    public short statKind;
    /**
     * Set by property 39.
     */
    public short iconIndex;
    /**
     * Set by property 33.
     */
    public short slot;
    /**
     * Set by property 42.
     */
    public int count;
    /**
     * Set by property 41.
     */
    public int price;
    /**
     * Set by property 6.
     */
    public int costA;
    /**
     * Set by property 7.
     */
    public int costB;
    /**
     * Set by property 26.
     */
    public int baseAttack;
    /**
     * Set by properties 27 and 28.
     */
    public int baseHp;
    /**
     * Set by property 28.
     */
    public int baseMp;
    /**
     * Set by property 29.
     */
    public int baseDefense;
    /**
     * Set by property 35.
     */
    public int goldAmount;
    /**
     * Set by property 18, read as a tagged byte.
     */
    public byte category;

    public Entity(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 2:
                description = RecordStorage.readString(dis);
                return;
            case 6:
                costA = RecordStorage.readInt(dis);
                return;
            case 7:
                costB = RecordStorage.readInt(dis);
                return;
            // Ids 9 to 17 and 31 are read as ints only to move the stream past them.
            case 9:
                RecordStorage.readInt(dis);
                return;
            case 10:
                RecordStorage.readInt(dis);
                return;
            case 11:
                RecordStorage.readInt(dis);
                return;
            case 12:
                RecordStorage.readInt(dis);
                return;
            case 13:
                RecordStorage.readInt(dis);
                return;
            case 16:
                RecordStorage.readInt(dis);
                return;
            case 17:
                RecordStorage.readInt(dis);
                return;
            case 18:
                category = RecordStorage.readTaggedByte(dis);
                return;
            case 19:
                RecordStorage.readBoolean(dis);
                return;
            case 20:
                RecordStorage.readBoolean(dis);
                return;
            case 26:
                baseAttack = RecordStorage.readInt(dis);
                return;
            case 27:
                baseHp = RecordStorage.readInt(dis);
                return;
            case 28:
                baseMp = RecordStorage.readInt(dis);
                return;
            case 29:
                baseDefense = RecordStorage.readInt(dis);
                return;
            case 31:
                RecordStorage.readInt(dis);
                return;
            case 33:
                slot = RecordStorage.readShort(dis);
                return;
            case 34:
                // Crop.refineBonus derives its level tier from this value.
                level = RecordStorage.readShort(dis);
                return;
            case 35:
                goldAmount = RecordStorage.readInt(dis);
                return;
            case 38:
                statKind = RecordStorage.readShort(dis);
                return;
            case 39:
                iconIndex = RecordStorage.readShort(dis);
                return;
            case 41:
                price = RecordStorage.readInt(dis);
                return;
            case 42:
                count = RecordStorage.readInt(dis);
                return;
            case 48:
                RecordStorage.readShort(dis);
                return;
            case 51:
                RecordStorage.readShorts(dis);
                return;
            case 52:
                RecordStorage.readBoolean(dis);
                return;
            // Ids not listed, such as 8 or 25, go to the EntityDef reader.
            default:
                super.readProperty(dis, propId);
        }
    }
}
