/*
 * Stand-in for the host platform's API (not the platform): the caches of the process.
 */
package kd.bos.cache;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final DistributeSessionlessCache distributeSessionlessCache = new DistributeSessionlessCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeSessionlessCache;
    }
}
