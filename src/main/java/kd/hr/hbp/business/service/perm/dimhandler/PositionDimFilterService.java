/*
 * Widens the admin-org conditions of a position list so that standard positions, which have no
 * admin org, also match through their applicable orgs. Each matching filter is changed in place
 * with an extra OR branch, and all other filters are left as they are.
 */
package kd.hr.hbp.business.service.perm.dimhandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 岗位维度过滤：标准岗没有行政组织，按适用组织匹配
 *
 */
public final class PositionDimFilterService {

    /**
     * 岗位的行政组织字段
     */
    private static final String ADMINORG = "adminorg";

    private PositionDimFilterService() {
    }

    /**
     * 改写岗位列表的行政组织过滤：原条件或（标准岗且适用组织在指定组织内）
     *
     * @param qFilters          列表过滤条件，原地改写
     * @param applicableOrgIds  标准岗适用组织；为空时取原条件的行政组织
     * @param dataPermParams    数据权限参数（含hr_dataperm_app_id），可为null；改写不依赖它
     */
    public static void dealQFilter(List<QFilter> qFilters, List<Long> applicableOrgIds, Map<String, Object> dataPermParams) {
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            // Matches the adminorg field itself and any sub-path such as adminorg.id; every other
            // condition is skipped.
            if (!ADMINORG.equals(property) && !property.startsWith(ADMINORG + ".")) {
                continue;
            }
            // Example: a filter adminorg in (10, 20) with no applicableOrgIds also matches
            // standard positions whose applicable org is 10 or 20. When applicableOrgIds is given,
            // it replaces those ids in the new branch.
            Object orgIds = applicableOrgIds == null || applicableOrgIds.isEmpty() ? orgIdsOf(qFilter) : applicableOrgIds;
            qFilter.or(new QFilter("isstandardpos", "=", "1")
                    .and(new QFilter("applicableorgentity.fbasedataid_id", "in", orgIds)));
        }
    }

    private static Object orgIdsOf(QFilter qFilter) {
        Object value = qFilter.getValue();
        if (value instanceof Collection || value instanceof Object[]) {
            return value;
        }
        // A single value such as adminorg = 10 is wrapped in a list, so the in-condition always
        // gets a collection.
        List<Object> orgIds = new ArrayList<>(1);
        orgIds.add(value);
        return orgIds;
    }
}
