package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Header fields come from load(); the child arrays stay null until load reads at least one child.
 */
public abstract class Resource {

	public String path;
	public int type, subtype;
	public int fileLength;
	public String[] childPaths = null;
	public int[] childTypes = null;
	public int[] childFlags = null;

	private int refCount;

	public Resource(String path, int type, int subtype) {
		this.path = path;
		this.type = type;
		this.subtype = subtype;

		refCount = 0;
	}

	public final void load(String path) throws IOException {

		DataInputStream d = GameScreen2
				.openDataStream(path, -1);

		try {
			// Layout: file length, type, an unused int, a short child count, then path, type and flags per
			// child; parseData reads the rest.
			this.fileLength = d.readInt();
			// On a mismatch the child table is skipped and parseData starts right after the type
			// field.
			if (d.readInt() != type)
				System.out.println("type does not match!");
			else {
				// header value, not used
				d.readInt();

				// read children
				short childCount = d.readShort();
				if (childCount > 0) {
					childPaths = new String[childCount];
					childTypes = new int[childCount];
					childFlags = new int[childCount];
					for (int i = 0; i < childCount; i++) {
						childPaths[i] = d.readUTF();
						childTypes[i] = d.readInt();
						childFlags[i] = d.readInt();
					}
				}
			}

			// header and children loaded..
			parseData(d);
		} finally {
			// A scene goes on reading its actors from the stream after load, and
			// GameWorld.readActors closes it.
			if (!(this instanceof GameWorld))
				d.close();
		}
	}

	protected abstract void parseData(DataInputStream d) throws IOException;

	public final Resource loadChild(int idx) {

		ResourceManager2 rm = ResourceManager2.getInstance();
		Resource r = null;

		// try loading, if NULL then problem!

		r = rm.loadResource(childPaths[idx], childTypes[idx], childFlags[idx]);
		// Each call adds a reference, so each needs a matching unlock.
		r.lock();
		return r;
	}

	public final void loadAllChildren() {

		// A file that lists no children, or whose type did not match, leaves childPaths null.
		for (int i = 0; childPaths != null && i < childPaths.length; i++)
			loadChild(i);
	}

	public void release() {

		ResourceManager2 rm = ResourceManager2.getInstance();
		if (childPaths != null) {
			Resource r = null;

			for (int i = 0; i < childPaths.length; i++) {
				// Uncached children are skipped; a child left with no references is released
				// recursively.
				if ((r = rm.findCached(childPaths[i])) != null) {
					r.unlock();
					// check if we need to unload this resource..
					if (!r.isLocked())
						r.release();
				}
			}
		}
		rm.removeFromCache(this);
		// Cleared so a repeated release does not unlock the children again.
		childPaths = null;
		childTypes = null;
		childFlags = null;
	}

	public final boolean isLocked() {

		if (refCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void lock() {

		refCount++;
	}

	public final void unlock() {

		refCount--;
	}
}
