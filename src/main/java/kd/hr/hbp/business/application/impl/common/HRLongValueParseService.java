/*
 * Converts loosely typed values, such as entries of a custom-parameter map or an id list read from
 * JSON, into Long through one shared stateless instance. The map and list methods both hand each
 * value to parseLong, so all three methods follow the same rules.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.List;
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
        return parseLong(map == null ? null : map.get(key));
    }

    /**
     * 取长整型值
     *
     * @param value 数值（Long、Integer等）或数字文本（如下拉项的值）
     * @return 长整型值；值为空或空文本时返回null
     */
    public Long parseLong(Object value) {
        // Any Number is narrowed with longValue, so fractions are dropped: a Double 3.9 or a
        // BigDecimal 3.9 both give 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // Text is trimmed first, so " 42 " gives 42; text that is not a whole decimal number, such
        // as "1.5" or "abc", makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(value.toString().trim());
    }

    /**
     * 逐个取长整型值（见parseLong），如JSON中读出的id列表（小数值为Integer，大数值为Long）
     *
     * @param values 数值或数字文本的列表
     * @return 长整型值的列表，列表为null时返回空列表
     */
    public List<Long> parseLongForList(List<Object> values) {
        List<Long> result = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            for (Object value : values) {
                // Null or blank elements are kept as null entries, so the result has the same size
                // and order as the input.
                result.add(parseLong(value));
            }
        }
        return result;
    }
}
