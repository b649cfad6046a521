/*
 * Task definition read through the EntityDef property stream: readProperty fills the givers,
 * submitting NPCs, texts, prerequisite, kind, required and reward items and the accept and
 * complete stages. TaskManager-facing code reads them through the getters, and isOfferedBy and
 * isSubmitNpc match a Creature's type id against the giver and submitter lists.
 * loadRequiredItemNames resolves the required item ids to display names on first use and caches
 * them in requiredItemNames.
 */
package unnamed;

import hello.PropPath;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Definition of a task: property ids 71 to 89 and 96 to 97 are parsed here, and every
 * other id goes to EntityDef.
 */
public final class ObjectDef extends EntityDef {
    private int[] giverIds;
    private int[] submitNpcIds;
    private String description;
    private String acceptText;
    private String submitText;
    /**
     * Stored as a short; getPrerequisite keeps only the last three decimal digits.
     */
    private short prerequisite;
    /**
     * Task kind read as a tagged byte; it controls announcesCompletion and whether
     * loadRequiredItemNames builds names.
     */
    protected byte kind;
    private short[] locationStageIds;
    protected short[] requiredItemIds;
    public short[] requiredCounts;
    private String[] requiredItemNames;
    /**
     * Stage ids for accepting and completing the task; both stay 0 when properties 96 and 97 are
     * absent.
     */
    private int acceptStage;
    private int completeStage;
    private int rewardMoney;
    private int rewardExp;
    protected short[] rewardItemIds;
    private short[] rewardCounts;

    public ObjectDef(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    /**
     * giverIds and submitNpcIds are kept, so isOfferedBy and isSubmitNpc still work after release.
     */
    public final void release() {
        this.rewardItemIds = null;
        this.rewardCounts = null;
        this.requiredItemIds = null;
        this.requiredCounts = null;
        this.locationStageIds = null;
        this.acceptText = null;
        this.submitText = null;
        this.description = null;
        this.requiredItemNames = null;
    }

    protected final void readProperty(DataInputStream stream, int propertyId) throws IOException {
        switch (propertyId) {
            case 71:
                this.giverIds = RecordStorage.readInts(stream);
                return;
            case 72:
                this.submitNpcIds = RecordStorage.readInts(stream);
                return;
            case 73:
                this.prerequisite = RecordStorage.readShort(stream);
                return;
            case 74:
                this.description = RecordStorage.readString(stream);
                return;
            case 75:
                this.acceptText = RecordStorage.readString(stream);
                return;
            case 76:
                this.submitText = RecordStorage.readString(stream);
                return;
            case 77:
                this.kind = RecordStorage.readTaggedByte(stream);
                return;
            case 78:
                // Properties 78, 79, 84, 88 and 89 are read and discarded only to keep the stream
                // aligned.
                RecordStorage.readShort(stream);
                return;
            case 79:
                RecordStorage.readShort(stream);
                return;
            case 80:
                this.rewardMoney = RecordStorage.readInt(stream);
                return;
            case 81:
                this.rewardExp = RecordStorage.readInt(stream);
                return;
            case 82:
                this.rewardItemIds = RecordStorage.readShorts(stream);
                return;
            case 83:
                this.rewardCounts = RecordStorage.readShorts(stream);
                return;
            case 84:
                RecordStorage.readShorts(stream);
                return;
            case 85:
                this.locationStageIds = RecordStorage.readShorts(stream);
                return;
            case 86:
                this.requiredItemIds = RecordStorage.readShorts(stream);
                return;
            case 87:
                this.requiredCounts = RecordStorage.readShorts(stream);
                return;
            case 88:
                RecordStorage.readInt(stream);
                return;
            case 89:
                RecordStorage.readBoolean(stream);
                return;
            case 96:
                this.acceptStage = RecordStorage.readInt(stream);
                return;
            case 97:
                this.completeStage = RecordStorage.readInt(stream);
                return;
        }
        // Ids outside this switch, such as the name, type and animations, are handled by
        // EntityDef.
        super.readProperty(stream, propertyId);
    }

    public final boolean announcesCompletion() {
        // Kinds 0, 1, 2 and 4 announce completion; kind 3 and every other value do not.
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

    public final boolean hasPrerequisite() {
        // A negative prerequisite means there is none; zero still names task 0.
        if (this.prerequisite >= 0)
            return true;
        else
            return false;
    }

    public final int getPrerequisite() {
        // A prerequisite of 2015 gives 15. A negative value stays negative, but hasPrerequisite
        // already reports none for it.
        return this.prerequisite % 1000;
    }

    public final String getAcceptText() {
        return this.acceptText;
    }

    public final String getSubmitText() {
        return this.submitText;
    }

    /**
     * Rewards and stages default to 0, and texts and arrays to null, when their property is
     * missing from the stream.
     */
    public final int getRewardExp() {
        return this.rewardExp;
    }

    public final int getIndex() {
        // Same three-digit reduction as getPrerequisite, applied to typeId.
        return this.typeId % 1000;
    }

    public final int getRewardMoney() {
        return this.rewardMoney;
    }

    public final String getDescription() {
        return this.description;
    }

    public final short[] getLocationStageIds() {
        return this.locationStageIds;
    }

    public final short[] getRequiredItemIds() {
        return this.requiredItemIds;
    }

    public final int getKind() {
        return this.kind;
    }

    public final short[] getRewardCounts() {
        return this.rewardCounts;
    }

    public final short[] getRewardItemIds() {
        return this.rewardItemIds;
    }

    public final String[] loadRequiredItemNames() {
        // Built once and cached. Only kinds 0, 1 and 2 build it, and they need requiredItemIds to have
        // been read; other kinds get null until the cache is set.
        if (this.requiredItemNames == null && (this.kind == 2 || this.kind == 1 || this.kind == 0)) {
            // The array length follows requiredItemIds, so it lines up index by index with the ids
            // and requiredCounts.
            this.requiredItemNames = new String[this.requiredItemIds.length];
            for (int i = 0; i < this.requiredItemIds.length; i++) {
                // The id range picks the source: below 2000 an equipment drop (negative shorts land
                // here too), below 3000 an Entity, below 4000 a Switch, otherwise a NamedObject.
                if (this.requiredItemIds[i] < 2000) {
                    // If no drop is produced the slot stays null.
                    PartCollector drop = TaskManager.getInstance().world.spawnEquipmentDrop(this.requiredItemIds[i]);
                    if (drop != null)
                        this.requiredItemNames[i] = drop.item.name;
                } else if (this.requiredItemIds[i] < 3000) {
                    try {
                        // A failed lookup prints its stack trace and leaves the slot null; the
                        // loop goes on with the next id.
                        Entity entity = (Entity) ResourceManager2.getInstance().acquire(PropPath.propPath(this.requiredItemIds[i], 1));
                        if (entity != null)
                            this.requiredItemNames[i] = entity.name;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (this.requiredItemIds[i] < 4000) {
                    try {
                        Switch switchTemplate = (Switch) ResourceManager2.getInstance().acquire(PropPath.propPath(this.requiredItemIds[i], 2));
                        if (switchTemplate != null)
                            this.requiredItemNames[i] = switchTemplate.name;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    try {
                        NamedObject namedObject = (NamedObject) ResourceManager2.getInstance().acquire(PropPath.propPath(this.requiredItemIds[i], 3));
                        if (namedObject != null)
                            this.requiredItemNames[i] = namedObject.name;
                        else
                            this.requiredItemNames[i] = "fsd";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
        // The cached array is returned as is, so any null slots left by failed lookups remain on
        // later calls.
        return this.requiredItemNames;
    }

    public final boolean isSubmitNpc(Creature creature) {
        // A null creature is never in the list. submitNpcIds must have been read (property 72),
        // or the loop below fails.
        if (creature == null)
            return false;
        // Matches on the type id the creature read in Mover.load; repeated ids in the list make no
        // difference.
        for (int i = 0; i < this.submitNpcIds.length; i++)
            if (creature.typeId == this.submitNpcIds[i])
                return true;

        return false;
    }

    public final boolean isOfferedBy(Creature creature) {
        // Unlike isSubmitNpc there is no null check here, so creature and giverIds must both be
        // non-null.
        for (int i = 0; i < this.giverIds.length; i++) {
            if (creature.typeId == this.giverIds[i])
                return true;
        }
        return false;
    }

    public final int getAcceptStage() {
        // Returned as read from the stream, with no check against the current stage.
        return this.acceptStage;
    }

    public final int getCompleteStage() {
        return this.completeStage;
    }
}
