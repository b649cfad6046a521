/*
 * Marker consumes a fixed set of property ids without keeping any value: most are read as ints, 34
 * as a short and 37 as a short array, the same widths Decoration uses for these ids. Any other id
 * goes to the EntityDef reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Marker extends EntityDef {

    public Marker(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 6:
                RecordStorage.readInt(dis);
                return;
            case 7:
                RecordStorage.readInt(dis);
                return;
            case 12:
                RecordStorage.readInt(dis);
                return;
            case 13:
                RecordStorage.readInt(dis);
                return;
            case 22:
                RecordStorage.readInt(dis);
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
            // Read as a short, as in Entity, where this id becomes level.
            case 34:
                RecordStorage.readShort(dis);
                return;
            case 35:
                RecordStorage.readInt(dis);
                return;
            // The whole short array is read in one call.
            case 37:
                RecordStorage.readShorts(dis);
                return;
            // Ids 8 and 25, which Decoration reads as tagged bytes, are not listed here and go to
            // EntityDef.
            default:
                super.readProperty(dis, propId);
        }
    }
}
