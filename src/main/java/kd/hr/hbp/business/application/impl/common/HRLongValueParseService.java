package kd.hr.hbp.business.application.impl.common;

import java.util.Map;

/**
 * 长整型取值服务：把自定义参数等处传来的Long、Integer或数字文本取为Long
 *
 */
public final class HRLongValueParseService {

    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    private HRLongValueParseService() {
    }

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    /**
     * 取Map中某键的长整型值
     *
     * @param map 如页面的自定义参数
     * @param key 键
     * @return 数值（Long、Integer等）或数字文本的长整型值；没有该键、值为空或空文本时返回null
     */
    public Long getLongValueFromMap(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(value.toString().trim());
    }
}
