/*
 * Hotspot reads properties 90 to 93 as ints and drops them, so the stream moves past each value;
 * it keeps no field of its own, and every other id goes to the EntityDef reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Hotspot extends EntityDef {

    public Hotspot(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 90:
                RecordStorage.readInt(dis);
                return;
            case 91:
                RecordStorage.readInt(dis);
                return;
            case 92:
                RecordStorage.readInt(dis);
                return;
            case 93:
                RecordStorage.readInt(dis);
                return;
            default:
                super.readProperty(dis, propId);
        }
    }
}
