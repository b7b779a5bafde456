/*
 * Joins strings with a separator and drops null elements; for example ["a", null, "b"] joined with
 * "," gives "a,b", and a null or empty collection gives "".
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 公式列表工具
 *
 */
public final class FormulaListUtils {

    private FormulaListUtils() {
    }

    /**
     * 以分隔符连接，跳过null元素
     *
     * @param values    值，为null时视为空
     * @param separator 分隔符
     * @return 连接结果，没有值时为空串
     */
    public static String join(Collection<String> values, String separator) {
        if (values == null) {
            return "";
        }
        return values.stream().filter(Objects::nonNull).collect(Collectors.joining(separator));
    }
}
