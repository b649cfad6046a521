/*
 * NamedObject keeps a short id and two strings from properties 58, 59 and 60, reads 61 as a short
 * and drops it, and passes every other id to the EntityDef reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NamedObject extends EntityDef {

    /**
     * Stays 0 when property 58 is absent.
     */
    public short id;
    /**
     * Null until property 59 is read.
     */
    public String title;
    public String description;

    public NamedObject(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 58:
                id = RecordStorage.readShort(dis);
                return;
            case 59:
                title = RecordStorage.readString(dis);
                return;
            case 60:
                description = RecordStorage.readString(dis);
                return;
            case 61:
                RecordStorage.readShort(dis);
                return;
            default:
                super.readProperty(dis, propId);
        }
    }
}
