/*
 * Lazily created singleton that holds one ResourceFactory and forwards createMover to it. It
 * returns null until setFactory supplies a non-null factory.
 */
package unnamed;

public final class ResourceManager {
   private static ResourceManager instance = null;
   private ResourceFactory factory;

   private ResourceManager() {
   }

   public static ResourceManager getInstance() {
      if(instance == null) {
         instance = new ResourceManager();
      }

      return instance;
   }

   public final void setFactory(ResourceFactory factory) {
      this.factory = factory;
   }

   public final Mover createMover(EntityDef def) {
      return this.factory != null ? this.factory.createMover(def) : null;
   }
}
