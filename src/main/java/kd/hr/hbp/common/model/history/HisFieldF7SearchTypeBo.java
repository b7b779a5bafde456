/*
 * Describes how one history-model basedata field on a list is searched: where the field sits
 * (header or entry), the basedata entity it refers to, whether it belongs to a multi-entity query
 * or its main entity, its basedata type, and its search mode.
 */
package kd.hr.hbp.common.model.history;

/**
 * 一个历史模型基础资料字段的列表搜索方式（见EnumHisF7SearchType）
 *
 */
public class HisFieldF7SearchTypeBo {

    /**
     * 是否分录字段
     */
    private boolean entryField;

    /**
     * 字段全名，分录字段带分录标识前缀，如entry1.org
     */
    private String fullFieldName;

    /**
     * 分录标识，表头字段为空
     */
    private String entryNumber;

    /**
     * 字段标识（不带前缀）
     */
    private String fieldName;

    /**
     * 字段引用的基础资料实体标识
     */
    private String refEntity;

    /**
     * 是否多实体查询列表的字段
     */
    private boolean multiEntity;

    /**
     * 是否多实体查询列表主实体的字段
     */
    private boolean multiMainEntity;

    /**
     * 基础资料类型：bd（业务数据）或bdversion（版本数据）
     */
    private String selData;

    /**
     * 搜索方式
     */
    private String searchType;

    /**
     * 是否历史版本字段（基础资料类型为bdversion）
     */
    private boolean hisVersionField;

    public boolean isEntryField() {
        return entryField;
    }

    public void setEntryField(boolean entryField) {
        this.entryField = entryField;
    }

    /**
     * For example, header field org has fullFieldName "org", an empty entryNumber and entryField
     * false. The same field in entry1 has "entry1.org", entryNumber "entry1", fieldName "org" and
     * entryField true.
     */
    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    /**
     * Holds a search mode string such as EnumHisF7SearchType.BY_BO.getType() ("by_bo") or
     * BY_VERSION.getType() ("by_version").
     */
    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public void setMultiEntity(boolean multiEntity) {
        this.multiEntity = multiEntity;
    }

    public void setMultiMainEntity(boolean multiMainEntity) {
        this.multiMainEntity = multiMainEntity;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }

    /**
     * Set separately from selData, so the two values are kept in step only by whoever fills the
     * bean.
     */
    public boolean isHisVersionField() {
        return hisVersionField;
    }

    public void setHisVersionField(boolean hisVersionField) {
        this.hisVersionField = hisVersionField;
    }
}
