/*
 * Stand-in for the host platform's API (not the platform): map helpers.
 */
package kd.bos.entity.plugin.support.util;

import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
