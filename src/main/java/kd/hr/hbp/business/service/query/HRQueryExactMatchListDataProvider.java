/*
 * Turns fuzzy list-search conditions into exact matches. getQFilters rebuilds every filter from
 * the base provider through exact, which copies each condition and recurses into its nested and/or
 * conditions, so the base filters are not changed.
 */
package kd.hr.hbp.business.service.query;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * 列表搜索的精确匹配取数：列表的模糊搜索条件（like "%文本%"、ftlike）改为等于该文本
 *
 */
public class HRQueryExactMatchListDataProvider extends ListDataProvider {

    @Override
    public List<QFilter> getQFilters() {
        return super.getQFilters().stream().map(HRQueryExactMatchListDataProvider::exact).collect(Collectors.toList());
    }

    /**
     * 条件的副本（连同其and/or的条件），模糊搜索条件改为等于
     */
    private static QFilter exact(QFilter filter) {
        String cp = filter.getCP();
        Object value = filter.getValue();
        // Only String values are rewritten. A like condition qualifies only when its value starts
        // and ends with %. Any ftlike condition qualifies.
        if (value instanceof String && ("ftlike".equals(cp) || ("like".equals(cp) && isContains((String) value)))) {
            String text = (String) value;
            cp = "=";
            // Example: like "%abc%" becomes = "abc", while ftlike "abc" becomes = "abc" unchanged.
            // like "abc%" stays a like, because isContains rejects it.
            value = "ftlike".equals(filter.getCP()) ? text : text.substring(1, text.length() - 1);
        }
        QFilter copy = new QFilter(filter.getProperty(), cp, value, filter.isExpressValue());
        // Nested conditions are copied recursively in order, keeping each one's and/or link, so
        // deep conditions are rewritten as well.
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (nest.isAnd()) {
                copy.and(exact(nest.getFilter()));
            } else {
                copy.or(exact(nest.getFilter()));
            }
        }
        return copy;
    }

    private static boolean isContains(String value) {
        // A value of at least two characters is required, so "%%" becomes an empty string and a
        // lone "%" is left as it is.
        return value.length() >= 2 && value.startsWith("%") && value.endsWith("%");
    }
}
