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
     * 搜索方式
     */
    private String searchType;

    public boolean isEntryField() {
        return entryField;
    }

    public void setEntryField(boolean entryField) {
        this.entryField = entryField;
    }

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

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }
}
