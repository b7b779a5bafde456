/*
 * Converts objects to JSON text, and JSON object text to a Map<String, String>, using Jackson.
 */
package kd.hr.hbp.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * HR JSON工具类
 *
 */
public final class HRJSONUtils {

    /**
     * One mapper is created once and reused for every call instead of being built per call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HRJSONUtils() {
    }

    /**
     * 对象转为JSON字符串
     */
    public static String toString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    /**
     * JSON对象字符串转为键值均为字符串的Map
     */
    public static Map<String, String> convertJSONObjectToMap(String json) throws IOException {
        // The anonymous TypeReference keeps the generic Map<String, String> type at runtime. A
        // value that is a nested object or array cannot bind to String and fails with an
        // IOException subclass.
        return MAPPER.readValue(json, new TypeReference<Map<String, String>>() {
        });
    }
}
