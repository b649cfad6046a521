/*
 * Mover that keeps its definition as a Decoration in config and copies that definition's type into
 * kind; the HP, MP, level, area, offset and state fields are declared but not set here, and load
 * only passes through to Mover.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ProgressActor extends Mover
{
    public Decoration config;
    public int maxHp;
    public int maxMp;
    public int level;
    public int areaWidth;
    public int areaHeight;
    public int offsetX;
    public int offsetY;
    protected int subState;
	protected int originY;
    
    public ProgressActor(final EntityDef def) {
        super(def);
        this.config = (Decoration)this.definition;
        this.kind = this.config.type;
    }
    
    public final void load(final DataInputStream dataInputStream, final GameWorld gameWorld) throws IOException {
        super.load(dataInputStream, gameWorld);
    }
}
