/*
 * Lazily creates one shared holder for a public Hashtable on the first getInstance call, then
 * returns that same instance.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceCache {
    public Hashtable cache = new Hashtable();
    private static ResourceCache instance;

    private ResourceCache() {
    }

    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }
}
