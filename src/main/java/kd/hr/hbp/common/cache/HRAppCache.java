/*
 * Implements IHRAppCache on the platform's distributed sessionless cache. Each key is prefixed
 * with the application name, and each value is stored as a JSON string by SerializationUtils and
 * read back into the requested class. The only state is appName: get(appName) creates a new
 * instance on every call, and every method fetches the cache from CacheFactory again.
 */
package kd.hr.hbp.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * HR应用级缓存：存于平台的会话无关缓存，键前加应用标识（如hbp_key），值为对象的JSON
 *
 */
public final class HRAppCache implements IHRAppCache {

    private final String appName;

    private HRAppCache(String appName) {
        this.appName = appName;
    }

    /**
     * 应用的缓存
     *
     * @param appName 应用标识
     */
    public static IHRAppCache get(String appName) {
        return new HRAppCache(appName);
    }

    @Override
    public void put(String key, Object value) {
        // A null value removes the prefixed key instead of storing anything, so a later get
        // returns null.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        if (value == null) {
            cache.remove(cacheKey(key));
        } else {
            cache.put(cacheKey(key), SerializationUtils.toJsonString(value));
        }
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        Object value = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(cacheKey(key));
        // Values are cast to String because put only ever stores JSON text. A missing key gives
        // null instead of an attempt to parse.
        return value == null ? null : SerializationUtils.fromJsonString((String) value, clazz);
    }

    @Override
    public void remove(String key) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove(cacheKey(key));
    }

    private String cacheKey(String key) {
        // For example, appName "hbp" and key "key" give "hbp_key", so the same key used by two
        // applications maps to two separate entries.
        return appName + "_" + key;
    }
}
