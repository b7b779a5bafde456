/*
 * Stand-in for the host platform's API (not the platform): the parameters of bills, as the host (or a test acting as it) sets them; a bill with none set has none.
 */
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class ParameterReader {

    private static final Map<String, DynamicObject> PARAMETERS = new ConcurrentHashMap<>();

    private ParameterReader() {
    }

    public static void setBillParameter(String entityId, DynamicObject parameter) {
        PARAMETERS.put(entityId, parameter);
    }

    public static DynamicObject getBillParameter(String entityId) {
        return PARAMETERS.get(entityId);
    }
}
