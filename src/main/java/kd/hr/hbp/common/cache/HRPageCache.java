/*
 * Wraps a form's IPageCache so that objects are stored as JSON strings and read back into a given
 * class. It can be built from the page cache itself or from a view, whose page cache it takes.
 */
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * HR页面缓存：对象以JSON存入页面缓存
 *
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * 页面的页面缓存
     */
    public HRPageCache(IFormView view) {
        this(view.getPageCache());
    }

    /**
     * 以JSON存入对象，null移除该键
     */
    public void put(String key, Object value) {
        // A null value is passed to pageCache.put unchanged instead of being serialized.
        pageCache.put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }

    /**
     * 读出JSON存入的对象，没有时返回null
     */
    public <T> T get(String key, Class<T> clazz) {
        String value = pageCache.get(key);
        // An empty string is treated like a missing key and gives null, so it is never handed to
        // the JSON parser.
        return value == null || value.isEmpty() ? null : SerializationUtils.fromJsonString(value, clazz);
    }
}
