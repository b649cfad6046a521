package unnamed;

public class ItemActor extends Mover
{
    public Entity itemData;
    
    public ItemActor(final EntityDef contact) {
        super(contact);
        // The definition must be an Entity, or this throws.
        this.itemData = (Entity)this.definition;
    }
}
