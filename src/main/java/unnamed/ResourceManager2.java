/*
 * Keeps a cache of loaded resources keyed by their exact path and loads missing ones on demand.
 * loadByExtension turns a file extension into a type code. loadResource checks the cache, has
 * ResourceFactory2 build an empty resource, loads it from "/res" plus the path, and caches it only
 * if loading succeeds. The static acquire methods add a lock that Resource.release later undoes
 * for children.
 */
package unnamed;

import java.util.Vector;

public final class ResourceManager2 {

	private static ResourceManager2 instance = null;

	// cache for our loaded resources
	private Vector cache = new Vector(500, 50);
	private ResourceFactory2 factory;

	public static ResourceManager2 getInstance() {
		if (instance == null) {
			instance = new ResourceManager2();
			// The factory is set once, when the singleton is first created.
			instance.factory = ResourceFactory2.getInstance();
		}

		return instance;
	}

	/**
	 * Always loads with type 31 and flags 0; the type and flags arguments are not used.
	 */
	public static Resource acquireSpriteSheet(String path, int type, int flags) {
		ResourceManager2 rm = ResourceManager2.getInstance();
		Resource r = rm.loadResource(path, 31, 0);
		r.lock();

		return r;
	}

	public static Resource acquire(String path) {
		ResourceManager2 rm = ResourceManager2.getInstance();
		Resource r = rm.loadByExtension(path);
		// Each acquire adds one lock to a shared cached instance, so two acquires of the same path
		// give refCount 2.
		r.lock();

		return r;
	}

	public final Resource loadByExtension(String path) {
		// The extension starts at the last '.', so "/img/hero.v2.png" gives ".png"; a path without
		// '.' has none and gives type -1.
		int dot = path.lastIndexOf('.');
		String ext = dot < 0 ? "" : path.substring(dot);
		int type;
		if (ext.equals(".png"))
			type = 1;
		else if (ext.equals(".gif"))
			type = 2;
		else if (ext.equals(".bmp"))
			type = 3;
		else if (ext.equals(".jpg") || ext.equals(".jpeg"))
			type = 4;
		else if (ext.equals(".mid"))
			type = 11;
		else if (ext.equals(".wav"))
			type = 12;
		else if (ext.equals(".mp3"))
			type = 13;
		else if (ext.equals(".wmv"))
			type = 14;
		else if (ext.equals(".tlmbin"))
			type = 21;
		else if (ext.equals(".xtn"))
			type = 22;
		else if (ext.equals(".xan"))
			type = 31;
		else if (ext.equals(".xsp"))
			type = 32;
		else if (ext.equals(".xsc"))
			type = 41;
		else if (ext.equals(".xtk"))
			type = 51;
		else if (ext.equals(".xsn"))
			type = 61;
		else if (ext.equals(".xut"))
			type = 71;
		else if (ext.equals(".xgd"))
			type = 72;
		else if (ext.equals(".xeq"))
			type = 73;
		else if (ext.equals(".xoa"))
			type = 74;
		else if (ext.equals(".xmt"))
			type = 75;
		else if (ext.equals(".xsk"))
			type = 76;
		else if (ext.equals(".xnt"))
			type = 77;
		else if (ext.equals(".xtm"))
			type = 78;
		else if (ext.equals(".xst"))
			type = 79;
		else if (ext.equals(".xtp"))
			type = 80;
		else if (ext.equals(".xrs"))
			type = 33;
		else if (ext.equals(".xat"))
			type = 34;
		else if (ext.equals(".xsu"))
			type = 81;
		else if (ext.equals(".xstn"))
			type = 82;
		else {
			// The -1 still goes to loadResource, which returns null unless the custom factory
			// claims the path.
			type = -1;
			System.out.println("can not find the resource type :" + ext);
		}


		return loadResource(path, type, 0);
	}

	public final Resource loadResource(String path, int type, int flags) {

		// see if this resource is in cache..
		Resource r = findCached(path);

		// resource is not in cache, we need to create an empty resource and
		// load it
		// using ResourceFactory2
		if (r == null) {
			r = factory.create(path, type, flags);
			if (r != null) {
				// created but empty; load reads its header, children and data
				try {
					// The "/res" prefix is only for reading the file; the cache key stays the bare
					// path.
					r
							.load("/res" + path);

					// add to cache
					cache.addElement(r);
				} catch (Exception e) {
					// A failed load still returns the new resource uncached, so the next request
					// for this path builds and loads it again.
					System.out
							.println("resource loadData err!! + url : " + path);
					e.printStackTrace();
				}
			}
		}

		return r;
	}

	public final Resource findCached(String path) {

		Resource rtn = null;

		if (cache != null && cache.size() > 0) {
			// A linear scan that returns the first entry whose path equals the argument exactly.
			for (int i = 0; i < cache.size(); i++) {
				rtn = (Resource) cache.elementAt(i);
				if (rtn != null && rtn.path.equals(path)) {

					return rtn;
				}
			}
		} else {
			return null;
		}

		return null;
	}

	public final void removeFromCache(Resource r) {
		if (cache != null && cache.size() > 0) {
			// Removes only the first matching element; the resource's own lock count is untouched.
			cache.removeElement(r);
		}
	}
}
