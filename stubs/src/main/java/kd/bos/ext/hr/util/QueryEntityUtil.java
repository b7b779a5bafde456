/*
 * Stand-in for the host platform's API (not the platform): the fields of an HR query entity.
 */
package kd.bos.ext.hr.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;

public class QueryEntityUtil {

    private QueryEntityUtil() {
    }

    /** The names of the query entity's fields (those of its metadata). */
    public static List<String> getFieldNames(String entityId) {
        return new ArrayList<>(EntityMetadataCache.getDataEntityType(entityId).getFields().keySet());
    }
}
