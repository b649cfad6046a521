package unnamed;

import hello.PropPath;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Definition of an object type: property ids 71 to 89 and 96 to 97 are parsed here, and every
 * other id goes to EntityDef.
 */
public final class ObjectDef extends EntityDef {
    private int[] groupIds;
    private int[] otherIds;
    private String label;
    private String spriteName;
    private String altName;
    private short code;
    protected byte kind;
    private short[] animFrames;
    protected short[] spriteIds;
    public short[] extraIds;
    private String[] spriteNames;
    private int widthUnits;
    private int heightUnits;
    private int rank;
    private int level;
    protected short[] fallbackIds;
    private short[] altIds;

    public ObjectDef(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    /**
     * groupIds and otherIds are kept, so isInGroup and isInHitList still work after release.
     */
    public final void release() {
        this.fallbackIds = null;
        this.altIds = null;
        this.spriteIds = null;
        this.extraIds = null;
        this.animFrames = null;
        this.spriteName = null;
        this.altName = null;
        this.label = null;
        this.spriteNames = null;
    }

    protected final void readProperty(DataInputStream stream, int propertyId) throws IOException {
        switch (propertyId) {
            case 71:
                this.groupIds = RecordStorage.readInts(stream);
                return;
            case 72:
                this.otherIds = RecordStorage.readInts(stream);
                return;
            case 73:
                this.code = RecordStorage.readShort(stream);
                return;
            case 74:
                this.label = RecordStorage.readString(stream);
                return;
            case 75:
                this.spriteName = RecordStorage.readString(stream);
                return;
            case 76:
                this.altName = RecordStorage.readString(stream);
                return;
            case 77:
                this.kind = RecordStorage.readTaggedByte(stream);
                return;
            case 78:
                // Properties 78, 79, 84, 88 and 89 are read and dropped so the stream stays
                // aligned on the next property id.
                RecordStorage.readShort(stream);
                return;
            case 79:
                RecordStorage.readShort(stream);
                return;
            case 80:
                this.rank = RecordStorage.readInt(stream);
                return;
            case 81:
                this.level = RecordStorage.readInt(stream);
                return;
            case 82:
                this.fallbackIds = RecordStorage.readShorts(stream);
                return;
            case 83:
                this.altIds = RecordStorage.readShorts(stream);
                return;
            case 84:
                RecordStorage.readShorts(stream);
                return;
            case 85:
                this.animFrames = RecordStorage.readShorts(stream);
                return;
            case 86:
                this.spriteIds = RecordStorage.readShorts(stream);
                return;
            case 87:
                this.extraIds = RecordStorage.readShorts(stream);
                return;
            case 88:
                RecordStorage.readInt(stream);
                return;
            case 89:
                RecordStorage.readBoolean(stream);
                return;
            case 96:
                this.widthUnits = RecordStorage.readInt(stream);
                return;
            case 97:
                this.heightUnits = RecordStorage.readInt(stream);
                return;
        }
        // Ids not matched above fall through to the shared parser, which also skips unknown ones.
        super.readProperty(stream, propertyId);
    }

    public final boolean isWalkable() {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 4:
                return true;
            default:
                return false;

        }
    }

    public final boolean isActive() {
        // A negative code marks the object inactive; zero still counts as active.
        if (this.code >= 0)
            return true;
        else
            return false;
    }

    public final int getCode() {
        // Keeps only the last three decimal digits, e.g. 12345 gives 345; the Java remainder keeps
        // the sign, so -1234 gives -234.
        return this.code % 1000;
    }

    public final String getSpriteName() {
        return this.spriteName;
    }

    public final String getAltName() {
        return this.altName;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getIndex() {
        // Same three-digit reduction as getCode, applied to typeId.
        return this.typeId % 1000;
    }

    public final int getRank() {
        return this.rank;
    }

    public final String getLabel() {
        return this.label;
    }

    public final short[] getAnimFrames() {
        return this.animFrames;
    }

    public final short[] getSpriteIds() {
        return this.spriteIds;
    }

    public final int getKind() {
        return this.kind;
    }

    public final short[] getAltIds() {
        return this.altIds;
    }

    public final short[] getFallbackIds() {
        return this.fallbackIds;
    }

    public final String[] loadSpriteNames() {
        // Built once and cached. Only kinds 0, 1 and 2 build it, and they need spriteIds to have
        // been read; other kinds get null until the cache is set.
        if (this.spriteNames == null && (this.kind == 2 || this.kind == 1 || this.kind == 0)) {
            this.spriteNames = new String[this.spriteIds.length];
            for (int i = 0; i < this.spriteIds.length; i++) {
                // The id range picks the source: below 2000 a dialog NPC (negative shorts land
                // here too), below 3000 an Entity, below 4000 a Switch, otherwise a NamedObject.
                if (this.spriteIds[i] < 2000) {
                    PartCollector npc = TaskManager.getInstance().dialog.getNpc(this.spriteIds[i]);
                    if (npc != null)
                        this.spriteNames[i] = ((EntityDef) npc.ball).name;
                } else if (this.spriteIds[i] < 3000) {
                    try {
                        Entity npcTemplate = (Entity) ResourceManager2.getInstance().acquire(PropPath.propPath(this.spriteIds[i], 1));
                        if (npcTemplate != null)
                            this.spriteNames[i] = npcTemplate.name;
                    } catch (Exception iOException) {
                        // A failed load leaves this entry null and the loop goes on with the next
                        // id.
                        iOException.printStackTrace();
                    }
                } else if (this.spriteIds[i] < 4000) {
                    try {
                        Switch switchTemplate = (Switch) ResourceManager2.getInstance().acquire(PropPath.propPath(this.spriteIds[i], 2));
                        if (switchTemplate != null)
                            this.spriteNames[i] = switchTemplate.name;
                    } catch (Exception iOException) {
                        iOException.printStackTrace();
                    }
                } else
                    try {
                        NamedObject namedObject = (NamedObject) ResourceManager2.getInstance().acquire(PropPath.propPath(this.spriteIds[i], 3));
                        // Only the NamedObject branch writes a placeholder name when nothing is
                        // found; the other branches leave null.
                        if (namedObject != null)
                            this.spriteNames[i] = namedObject.name;
                        else
                            this.spriteNames[i] = "fsd";
                    } catch (Exception iOException) {
                        iOException.printStackTrace();
                    }
            }
        }
        return this.spriteNames;
    }

    public final boolean isInHitList(Creature creature) {
        // A null creature is never in the list. otherIds must have been read (property 71 or 72),
        // or the loop below fails.
        if (creature == null)
            return false;
        for (int i = 0; i < this.otherIds.length; i++)
            if (creature.typeId == this.otherIds[i])
                return true;

        return false;
    }

    public final boolean isInGroup(Creature creature) {
        // Unlike isInHitList there is no null check here, so creature and groupIds must both be
        // non-null.
        for (int i = 0; i < this.groupIds.length; i++) {
            if (creature.typeId == this.groupIds[i])
                return true;
        }
        return false;
    }

    public final int getWidthUnits() {
        return this.widthUnits;
    }

    public final int getHeightUnits() {
        return this.heightUnits;
    }
}
