/*
 * Stand-in for the host platform's API (not the platform): the users' formats (date format and the like) and time zones, as the host (or a test acting as it) sets them; a user with none set has an empty format and the platform's time zone.
 */
package kd.bos.inte.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.inte.api.IInteService;
import kd.bos.service.KDDateUtils;

public class InteServiceImpl implements IInteService {

    private static final Map<Long, Map<String, Object>> FORMATS = new ConcurrentHashMap<>();
    private static final Map<Long, String> TIME_ZONES = new ConcurrentHashMap<>();

    public static void setUserFormat(long userId, Map<String, Object> format) {
        FORMATS.put(userId, format);
    }

    /** Sets the user's time zone by its id (e.g. "Asia/Shanghai"); null takes it back. */
    public static void setUserTimezone(long userId, String zoneId) {
        if (zoneId == null) {
            TIME_ZONES.remove(userId);
        } else {
            TIME_ZONES.put(userId, zoneId);
        }
    }

    public Map<String, Object> getUserFormat(long userId) {
        return new HashMap<>(FORMATS.getOrDefault(userId, new HashMap<>()));
    }

    @Override
    public DynamicObject getUserTimezone(long userId) {
        DynamicObject timeZone = new DynamicObject(EntityMetadataCache.getDataEntityType("inte_timezone"));
        timeZone.set("number", TIME_ZONES.getOrDefault(userId, KDDateUtils.getSysTimeZone().getID()));
        return timeZone;
    }
}
