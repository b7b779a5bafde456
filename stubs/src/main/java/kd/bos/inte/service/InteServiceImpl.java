/*
 * Stand-in for the host platform's API (not the platform): the users' formats (date format and the like), as the host (or a test acting as it) sets them; a user with none set has an empty format.
 */
package kd.bos.inte.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InteServiceImpl {

    private static final Map<Long, Map<String, Object>> FORMATS = new ConcurrentHashMap<>();

    public static void setUserFormat(long userId, Map<String, Object> format) {
        FORMATS.put(userId, format);
    }

    public Map<String, Object> getUserFormat(long userId) {
        return new HashMap<>(FORMATS.getOrDefault(userId, new HashMap<>()));
    }
}
