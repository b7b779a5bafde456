/*
 * Stand-in for the host platform's API (not the platform): helpers of lists with a tree of organizations.
 */
package kd.bos.org.utils;

import kd.bos.form.IPageCache;

public class OrgTreeUtils {

    /** The page-cache entry in which such a list keeps the tree node of the row the user last clicked. */
    public static final String LIST_ROW_CLICK_CACHE = "listRowClickNode";

    private OrgTreeUtils() {
    }

    /** Forgets the node of the row last clicked. */
    public static void removeListRowClickCache(IPageCache pageCache) {
        pageCache.remove(LIST_ROW_CLICK_CACHE);
    }
}
