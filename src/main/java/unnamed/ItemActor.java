/*
 * Mover whose definition is also kept as an Entity in itemData for its subclasses.
 */
package unnamed;

public class ItemActor extends Mover
{
    public Entity itemData;
    
    public ItemActor(final EntityDef def) {
        super(def);
        this.itemData = (Entity)this.definition;
    }
}
