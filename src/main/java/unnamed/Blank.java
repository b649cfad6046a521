/*
 * Gives an entity definition whose property reader accepts any id and reads nothing from the
 * stream.
 */
package unnamed;

import java.io.DataInputStream;

public final class Blank extends EntityDef {

    public Blank(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) {
        // Ignores every property.
    }
}
