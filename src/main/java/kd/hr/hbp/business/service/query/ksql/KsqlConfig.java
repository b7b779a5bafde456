/*
 * Plain holder for the settings of an HR multi-entity query. Either field may be null, and
 * QueryListDataProviderUtil checks both before using them.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * HR多实体查询的取数配置：关联实体的关联条件、额外查询的字段
 *
 */
public class KsqlConfig {

    /**
     * 关联实体（查询中的写法）对应的关联条件
     */
    private Map<String, List<QFilter>> joinOnRelationMap;

    /**
     * 额外查询的字段，逗号分隔
     */
    private String customSelectedFields;

    /**
     * Returns the stored map itself. The list provider merges every list in it into its
     * where-conditions.
     */
    public Map<String, List<QFilter>> getJoinOnRelationMap() {
        return joinOnRelationMap;
    }

    public void setJoinOnRelationMap(Map<String, List<QFilter>> joinOnRelationMap) {
        this.joinOnRelationMap = joinOnRelationMap;
    }

    public String getCustomSelectedFields() {
        return customSelectedFields;
    }

    /**
     * Comma-separated; blank entries and surrounding spaces are dropped where the field list is
     * built.
     */
    public void setCustomSelectedFields(String customSelectedFields) {
        this.customSelectedFields = customSelectedFields;
    }
}
