/*
 * Maps a numeric resource type to a new, still unloaded Resource subclass for ResourceManager2 to
 * load. An optional CustomResourceFactory, set through setCustomFactory, gets the first chance to
 * claim the path.
 */
package unnamed;

public final class ResourceFactory2 {

	private static ResourceFactory2 instance = null;
	private static CustomResourceFactory customFactory = null;

	/**
	 * Built lazily on the first call, and the same object is returned afterwards.
	 */
	public static ResourceFactory2 getInstance() {
		if (instance == null) {
			instance = new ResourceFactory2();
		}

		return instance;
	}

	public static void setCustomFactory(CustomResourceFactory customFactory) {
		ResourceFactory2.customFactory = customFactory;
	}

	public static Resource create(String path, int type, int flags) {
		
		// A non-null result from the custom factory wins. When that factory returns null, or none
		// is set, the type code decides.
		if (customFactory!=null) {
			Resource resource = customFactory.create(path, type, flags);
			if (resource != null) {
				return resource;
			}
		}

		// Types with no case here reach the final null, such as 2 for a .gif or 41 for a .xsc from
		// loadByExtension.
		switch (type) {
		case 1:
			return new Animation(path, type, flags);
		case 21:
			return new TileMap(path, type, flags);
		case 22:
			return new ImageObject(path, type, flags);
		case 31:
			return new SpriteSheet(path, type, flags);
		case 32:
			return new TileSprite(path, type, flags);
		case 51:
			return new ObjectDef(path, type, flags);
		case 71:
			return new NamedObject(path, type, flags);
		case 73:
			return new Crop(path, type, flags);
		case 74:
			return new Marker(path, type, flags);
		case 75:
			return new Switch(path, type, flags);
		case 76:
			return new Portal(path, type, flags);
		case 78:
			return new Entity(path, type, flags);
		case 79:
			return new Blank(path, type, flags);
		case 80:
			return new Hotspot(path, type, flags);
		}

		// With null, loadResource neither loads nor caches anything.
		return null;
	}
}
