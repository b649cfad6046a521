/*
 * Switch extends Decoration with a group number from property 95. Ids 30 and 47 are read and
 * dropped, and every other id goes to the Decoration reader, which keeps offsets, width and frame
 * indices.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Switch extends Decoration {
    public short group;

    public Switch(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 30:
                RecordStorage.readBoolean(dis);
                return;
            case 47:
                RecordStorage.readInt(dis);
                return;
            case 95:
                group = RecordStorage.readShort(dis);
                return;
            default:
                super.readProperty(dis, propId);
        }
    }
}
