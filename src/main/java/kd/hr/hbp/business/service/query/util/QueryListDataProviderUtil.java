/*
 * Supplies a list data provider that reads a query entity through QueryServiceHelper. getData
 * loads every row matching the list filters plus any configured join conditions, then cuts out the
 * requested page in memory. getRealCount runs the same query selecting only id. The KsqlConfig can
 * add fields to the select and extra conditions, and may be null.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR查询实体列表的取数
 *
 */
public final class QueryListDataProviderUtil {

    private QueryListDataProviderUtil() {
    }

    /**
     * 查询实体列表的取数：按列表字段（及配置的额外字段）查询查询实体，配置的关联条件一并作为条件
     *
     * @param view       列表页面
     * @param ksqlConfig 取数配置，可为null
     * @param entityId   查询实体标识
     */
    public static ListDataProvider listDataProvider(IFormView view, KsqlConfig ksqlConfig, String entityId) {
        // Only the entity and the config are passed into the provider.
        return new HRQueryListDataProvider(entityId, ksqlConfig);
    }

    /**
     * 查询实体列表的取数
     */
    private static final class HRQueryListDataProvider extends ListDataProvider {

        private final String entityId;

        private final KsqlConfig ksqlConfig;

        private HRQueryListDataProvider(String entityId, KsqlConfig ksqlConfig) {
            this.entityId = entityId;
            this.ksqlConfig = ksqlConfig;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Run with the requested window before the filters and list fields are read below.
            initContext(start, limit);
            DynamicObjectCollection rows = query(selectFields());
            DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType());
            // Paging happens in memory. Example: 95 matching rows with start 20 and limit 10 give
            // rows 20 to 29, and the data count is 95.
            rows.stream().skip(start).limit(limit).forEach(page::add);
            getQueryResult().setDataCount(rows.size());
            getQueryResult().setCollection(page);
            return page;
        }

        @Override
        public int getRealCount() {
            // The count loads every matching row with only its id and takes the size.
            return query("id").size();
        }

        private DynamicObjectCollection query(String selectFields) {
            List<QFilter> filters = new ArrayList<>(getQFilters());
            // 关联条件：内连接时等同于对关联实体字段的过滤
            if (ksqlConfig != null && ksqlConfig.getJoinOnRelationMap() != null) {
                // Join conditions are added as ordinary where-conditions; all lists in the map are
                // merged together.
                ksqlConfig.getJoinOnRelationMap().values().forEach(filters::addAll);
            }
            return QueryServiceHelper.query(entityId, selectFields, filters.toArray(new QFilter[0]));
        }

        /**
         * 查询字段：主键、列表字段、配置的额外字段
         */
        private String selectFields() {
            Set<String> fields = new LinkedHashSet<>();
            // A LinkedHashSet keeps key fields first, then list fields, then custom fields, and
            // drops duplicates such as a custom field that is already in the list.
            getKeyFields().forEach(field -> fields.add(field.getFieldName()));
            getListFields().stream().map(ListField::getFieldName).forEach(fields::add);
            if (ksqlConfig != null && HRStringUtils.isNotEmpty(ksqlConfig.getCustomSelectedFields())) {
                // Example: " name, ,code" adds name and code and skips the blank entry.
                for (String field : ksqlConfig.getCustomSelectedFields().split(",")) {
                    if (HRStringUtils.isNotEmpty(field.trim())) {
                        fields.add(field.trim());
                    }
                }
            }
            return String.join(",", fields);
        }
    }
}
