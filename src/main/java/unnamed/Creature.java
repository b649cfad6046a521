/*
 * A creature built on Mover whose definition must also be a NamedObject, which supplies the title
 * and description that computeTier checks. load reads the Mover record first, which sets stage,
 * then uses stage to register effect scripts and collect task definitions into taskDefs. attach
 * and update both end by calling refresh, an empty hook here that subclasses can fill.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Creature extends Mover {
    /**
     * Same object as the definition given to the constructor; the cast throws ClassCastException
     * when that definition is not a NamedObject.
     */
    public NamedObject template;
    public Vector taskDefs;
    public int iconFrameSet;

    public Creature(EntityDef definition) {
        super(definition);
        this.template = (NamedObject) definition;
        this.taskDefs = new Vector();
    }

    public final void attach(GameWorld gameWorld) {
        super.attach(gameWorld);
        this.refresh();
    }

    /**
     * The first matching rule wins. level limits which rules apply: 0 allows all three, 1 skips
     * the start check, 2 allows only the description rule, and above 2 the result is always 0. Tiers
     * 0, 1 and 2 map to 1, 4 and 3.
     */
    public final int computeTier(int level) {
        int tier = 3;

        // canStart is evaluated before level is compared, so it runs on every call, even when
        // level rules the start check out.
        if (TaskManager.getInstance().canStart(this) && level <= 0) {
            tier = 0;
        } else if (this.template.title != null && level <= 1) {
            tier = 1;
        } else if (this.hasDescription() && level <= 2) {
            tier = 2;
        }

        switch (tier) {
            case 0:
                return 1;
            case 1:
                return 4;
            case 2:
                return 3;
            case 3:
            default:
                return 0;
        }
    }

    public boolean hasDescription() {
        if (this.template.description != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void load(DataInputStream stream, GameWorld gameWorld) throws IOException {
        super.load(stream, gameWorld);
        byte effectCount;
        // Each effect record is a type byte then five shorts: left, top, width, height and script
        // id. A zero or negative count reads none.
        if ((effectCount = stream.readByte()) > 0) {
            for (int i = 0; i < effectCount; i++) {
                byte type = stream.readByte();
                short left = stream.readShort();
                short top = stream.readShort();
                short width = stream.readShort();
                short height = stream.readShort();
                short scriptId = stream.readShort();
                this.stage.loadScript(scriptId, type, left, top, width, height);
            }
        }
        byte objectCount = stream.readByte();
        for (int j = 0; j < objectCount; j++) {
            short typeId = stream.readShort();
            // The byte after each task id is read only to keep the stream aligned and is not used.
            stream.readByte();
            ObjectDef objectDef;
            // Ids that getTask cannot resolve are dropped, so taskDefs may end up with fewer
            // entries than objectCount.
            if ((objectDef = this.stage.getTask(typeId)) != null) {
                this.taskDefs.addElement(objectDef);
            }
        }

    }

    public final void update() {
        super.update();
        this.refresh();
    }

    public void refresh() {

    }
}
