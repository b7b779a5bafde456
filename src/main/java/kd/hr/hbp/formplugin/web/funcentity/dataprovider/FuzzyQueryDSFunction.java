/*
 * Filters rows of the function-entity data set as an algo FilterFunction, driven by a list of
 * QFilters. A row is kept only when every top-level filter matches. Each filter's own condition is
 * tested first, then its nested filters are folded in left to right with their AND or OR,
 * recursing into each nest. A condition's value is turned into a lowercase substring and looked
 * for in the row's columns by alias.
 */
package kd.hr.hbp.formplugin.web.funcentity.dataprovider;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 功能实体数据集的模糊查询：属性为"1"的条件值在实体编码、实体名称、应用名称、云名称任一列中出现（不分大小写）即匹配；
 * 嵌套条件按其与/或依次合并，属性为列别名的嵌套条件在该列中模糊匹配。全部条件匹配的行保留。
 *
 */
public class FuzzyQueryDSFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so Java serialization of the function carries the filters but not the row
     * meta.
     */
    private final transient FunctionEntityRowMeta rowMeta;
    private final List<QFilter> qFilters;

    public FuzzyQueryDSFunction(FunctionEntityRowMeta rowMeta, List<QFilter> qFilters) {
        this.rowMeta = rowMeta;
        this.qFilters = qFilters;
    }

    @Override
    public boolean test(Row row) {
        // An empty filter list keeps every row, because allMatch on an empty stream is true.
        return qFilters.stream().allMatch(qFilter -> matches(qFilter, row));
    }

    private boolean matches(QFilter qFilter, Row row) {
        boolean matched = contains(qFilter, row);
        for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
            boolean nestMatched = matches(nest.getFilter(), row);
            // The fold has no precedence: A, then OR B, then AND C evaluates as (A or B) and C.
            matched = nest.isAnd() ? matched && nestMatched : matched || nestMatched;
        }
        return matched;
    }

    private boolean contains(QFilter qFilter, Row row) {
        Object value = qFilter.getOriginValue();
        // "%" wildcards are stripped and the value is lowercased, e.g. "%HR%" becomes "hr"; a null
        // or empty result matches any row.
        String text = value == null ? "" : value.toString().replace("%", "").toLowerCase();
        if (HRStringUtils.isEmpty(text)) {
            return true;
        }
        // Property "1" searches four columns at once; any other property is used directly as a
        // single column alias.
        List<String> columns = "1".equals(qFilter.getProperty())
                ? Arrays.asList(rowMeta.getEntityNumberAlias(), rowMeta.getEntityNameAlias(),
                rowMeta.getAppNameAlias(), rowMeta.getCloudNameAlias())
                : Arrays.asList(qFilter.getProperty());
        return columns.stream().map(row::getString)
                .anyMatch(columnValue -> columnValue != null && columnValue.toLowerCase().contains(text));
    }
}
