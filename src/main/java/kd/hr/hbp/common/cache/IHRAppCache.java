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
}
