/*
 * Eager singleton that wraps QueryServiceHelper.query for query entities. It takes the entity name
 * from the QueryEntityType and normalises the sort argument before querying.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR查询实体（多实体关联的查询）取数
 *
 */
public final class HRQueryEntityHelper {

    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    private HRQueryEntityHelper() {
    }

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 查询查询实体的数据，每行只含查询字段，字段名即查询时的写法
     *
     * @param queryEntityType 查询实体
     * @param selectFields    查询字段
     * @param filters         条件
     * @param orderBy         排序，为空时不排序
     */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String selectFields,
            QFilter[] filters, String orderBy) {
        // A null or empty orderBy becomes null, so the query applies no sort instead of receiving
        // an empty order clause.
        return QueryServiceHelper.query(queryEntityType.getName(), selectFields, filters,
                HRStringUtils.isEmpty(orderBy) ? null : orderBy);
    }
}
