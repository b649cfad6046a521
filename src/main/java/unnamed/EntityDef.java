/*
 * Abstract definition filled from a property stream: parseData reads a count, then for each entry
 * a short property id whose value readProperty consumes. Subclasses override readProperty for
 * their own ids and pass the rest here, so each case must consume exactly its value's bytes or
 * every later property is read out of place. release unlocks the animation sprite sheets before
 * the base release runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class EntityDef extends Resource {
    public int typeId;
    public String name;
    public SpriteSheet[] animations;

    public EntityDef(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void parseData(DataInputStream stream) throws IOException {
        // The count is a signed byte, so a stored value above 127 reads as negative and no
        // properties are parsed.
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            short propertyId = stream.readShort();
            this.readProperty(stream, propertyId);
        }
    }

    protected void readProperty(DataInputStream stream, int propertyId) throws IOException {
        switch (propertyId) {
            case 0:
                this.typeId = RecordStorage.readInt(stream);
                return;
            case 1:
                this.name = RecordStorage.readString(stream);
                return;
            case 2:
                RecordStorage.readString(stream);
                return;
            case 32:
                byte marker = stream.readByte();
                // Any marker other than 0x19 skips the animation list and leaves animations as
                // they were.
                if (marker == 0x19) {
                    int animCount = stream.readShort();
                    this.animations = new SpriteSheet[animCount];
                    if (animCount != 0) {
                        for (int i = 0; i < animCount; i++) {
                            // Each sprite sheet is named by a UTF string read from the stream.
                            this.animations[i] = (SpriteSheet) ResourceManager2.getInstance().acquireSpriteSheet(stream.readUTF(), 31, 0);
                        }
                    } else {
                        System.out.println("miss anim");
                    }
                }
                break;
            case 38:
                this.type = RecordStorage.readShort(stream);
                return;
            case 94:
                byte nextByte = stream.readByte();
                if (nextByte == 0x7f) {
                    // A 0x7f marker starts a nested property block, parsed into this same
                    // definition.
                    this.parseData(stream);
                }
                break;
            default:
                // Unknown ids carry a size byte, which lets readValue skip the value and keep the
                // stream aligned.
                byte propertySize = stream.readByte();
                System.out.println(new StringBuffer().append("miss property:").append(propertyId).toString());
                RecordStorage.readValue(stream, propertySize);
                break;
        }
    }

    public void release() {
        if (this.animations != null) {
            for (int i = 0; i < this.animations.length; i++) {
                this.animations[i].unlock();
                // A sheet is released and its slot cleared only once no lock remains; sheets still
                // locked elsewhere stay in the array.
                if (!this.animations[i].isLocked()) {
                    this.animations[i].release();
                    this.animations[i] = null;
                }
            }

        }
        super.release();
    }
}
