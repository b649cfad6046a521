/*
 * Portal walks the same property ids, with the same value widths, as Entity but keeps only
 * targetId. Every other listed value is read and dropped, so the stream still moves past it to the
 * next id. Unknown ids fall through to the EntityDef reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Portal extends EntityDef {

    /**
     * Set by property 38; stays 0 when that property never appears.
     */
    public short targetId;

    public Portal(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 2:
                // Read as a string and dropped; Entity keeps this id as description.
                RecordStorage.readString(dis);
                return;
            case 6:
                RecordStorage.readInt(dis);
                return;
            case 7:
                RecordStorage.readInt(dis);
                return;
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
                // Tagged byte, which Entity keeps as category.
                RecordStorage.readTaggedByte(dis);
                return;
            case 19:
                RecordStorage.readBoolean(dis);
                return;
            case 20:
                RecordStorage.readBoolean(dis);
                return;
            case 26:
                RecordStorage.readInt(dis);
                return;
            case 27:
                RecordStorage.readInt(dis);
                return;
            case 28:
                RecordStorage.readInt(dis);
                return;
            case 29:
                RecordStorage.readInt(dis);
                return;
            case 31:
                RecordStorage.readInt(dis);
                return;
            case 33:
                RecordStorage.readShort(dis);
                return;
            case 34:
                // Short, which Entity stores as level.
                RecordStorage.readShort(dis);
                return;
            case 35:
                // Entity stores this int as goldAmount.
                RecordStorage.readInt(dis);
                return;
            case 38:
                // In Entity, id 38 is statKind; here it is the portal target.
                targetId = RecordStorage.readShort(dis);
                return;
            case 39:
                // Entity stores this short as iconIndex.
                RecordStorage.readShort(dis);
                return;
            case 41:
                RecordStorage.readInt(dis);
                return;
            case 42:
                RecordStorage.readInt(dis);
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
            default:
                // Ids outside this list, such as 8 or 25, go to the EntityDef reader.
                super.readProperty(dis, propId);
        }
    }
}
