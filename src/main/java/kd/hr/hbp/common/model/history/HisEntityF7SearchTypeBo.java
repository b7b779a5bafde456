/*
 * Describes, for one list entity, whether it is a multi-entity query list and its main entity,
 * together with the per-field search settings of its history-model basedata fields.
 */
package kd.hr.hbp.common.model.history;

import java.util.List;

/**
 * 实体各历史模型基础资料字段的列表搜索方式，以JSON存在列表页面缓存searchTypeBo中
 *
 */
public class HisEntityF7SearchTypeBo {

    /**
     * 列表实体标识
     */
    private String entityNumber;

    /**
     * 列表实体的表单元数据id
     */
    private String entityId;

    /**
     * 是否多实体查询列表（查询实体）
     */
    private boolean multiEntity;

    /**
     * 多实体查询列表的主实体标识，未设置时为null
     */
    private String mainEntity;

    /**
     * 各字段的搜索方式
     */
    private List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isMultiEntity() {
        return multiEntity;
    }

    public void setMultiEntity(boolean multiEntity) {
        this.multiEntity = multiEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    /**
     * The list has no default and is null until set.
     */
    public List<HisFieldF7SearchTypeBo> getHisFieldF7SearchTypeBoList() {
        return hisFieldF7SearchTypeBoList;
    }

    public void setHisFieldF7SearchTypeBoList(List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList) {
        this.hisFieldF7SearchTypeBoList = hisFieldF7SearchTypeBoList;
    }
}
