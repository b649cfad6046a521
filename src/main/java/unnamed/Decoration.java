/*
 * Decoration definitions decode their tagged properties in readProperty, keeping four placement
 * fields and consuming the rest. Each listed id reads one value with the RecordStorage reader of
 * its width, so even a dropped value moves the stream past its bytes before the next id is read.
 * Ids outside the list go to the EntityDef reader. The class is abstract, and SimpleDecoration and
 * Switch both override readProperty and call back into this one for the ids they do not handle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Decoration extends EntityDef {

    /**
     * Set by property 39, read as a short; stays 0 if that property never appears.
     */
    public short offsetX;
    /**
     * Set by property 56, read as a short.
     */
    public short offsetY;
    /**
     * Set by property 35, read as an int.
     */
    public int width;
    /**
     * Set by property 98 as a whole short array; null until that property is read.
     */
    public short[] frameIndices;

    public Decoration(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    /**
     * Keeps offsets, width and frame indices, and reads the remaining ids only to skip their
     * bytes. Ids mean different things here than in Entity: 35 is width rather than goldAmount, 39 is
     * offsetX rather than iconIndex, and 56 is offsetY.
     */
    protected void readProperty(DataInputStream dis, int propId) throws IOException {
        switch (propId) {
            case 6:
                RecordStorage.readInt(dis); // discarded
                return;
            case 7:
                RecordStorage.readInt(dis); // discarded
                return;
            case 8:
                RecordStorage.readTaggedByte(dis); // discarded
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
            case 22:
                RecordStorage.readInt(dis);
                return;
            case 25:
                RecordStorage.readTaggedByte(dis); // discarded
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
            case 34:
                RecordStorage.readShort(dis);
                return;
            case 35:
                width = RecordStorage.readInt(dis);
                return;
            case 37:
                RecordStorage.readShorts(dis);
                return;
            case 39:
                offsetX = RecordStorage.readShort(dis);
                return;
            case 40:
                RecordStorage.readShort(dis);
                return;
            case 46:
                RecordStorage.readInt(dis);
                return;
            case 48:
                RecordStorage.readShort(dis);
                return;
            case 55:
                RecordStorage.readShort(dis); // discarded
                return;
            case 56:
                offsetY = RecordStorage.readShort(dis);
                return;
            case 98:
                frameIndices = RecordStorage.readShorts(dis);
                return;
            default:
                // Ids not listed above, including 2, 18 and 38 that Entity keeps as fields, go to
                // the EntityDef reader.
                super.readProperty(dis, propId);
        }
    }
}
