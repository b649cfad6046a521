/*
 * Returns a SimpleDecoration for a path ending in "/prop/self/7000.xut", and null for any other
 * path, including a null path.
 */
package unnamed;

public class CustomResourceFactory {

	public Resource create(String path, int type, int flags) {
		
		//get extension, if the path has one
		int dot = path == null ? -1 : path.lastIndexOf('.');
		String ext = dot < 0 ? null : path.substring(dot);
		Resource resource = null;
		if (path != null) {
			if (path.endsWith("/prop/self/7000.xut"))
			{ 
				resource = new SimpleDecoration(path, type, flags);
			}
		}
		// A null result lets ResourceFactory2.create fall back to its type switch.
		return resource;
	}

}
