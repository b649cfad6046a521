/*
 * SimpleDecoration adds no fields and hands every property id straight to the Decoration reader,
 * so it decodes exactly as Decoration does.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SimpleDecoration extends Decoration {

    public SimpleDecoration(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void readProperty(DataInputStream dis, int propId) throws IOException {
        super.readProperty(dis, propId);
    }
}
