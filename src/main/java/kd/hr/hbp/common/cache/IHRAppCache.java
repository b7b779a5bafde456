package kd.hr.hbp.common.cache;

/**
 * HR应用级缓存（跨页面、跨会话）
 *
 */
public interface IHRAppCache {

    /**
     * 以JSON存入对象，null移除该键
     */
    void put(String key, Object value);

    /**
     * 读出JSON存入的对象，没有时返回null
     */
    <T> T get(String key, Class<T> clazz);

    /**
     * 移除该键
     */
    void remove(String key);
}
