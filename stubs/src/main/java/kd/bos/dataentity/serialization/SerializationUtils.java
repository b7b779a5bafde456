/*
 * Stand-in for the host platform's API (not the platform): JSON serialization.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
