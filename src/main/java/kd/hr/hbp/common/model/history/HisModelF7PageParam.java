/*
 * Carries the switches and dates that a multi-version F7 page reads from its custom parameters.
 * The three setters that take a Boolean accept null, so a switch missing from the parameters keeps
 * its documented default. useDefaultDate and showUsed take a primitive instead, so a caller
 * holding a Boolean that may be null has to unbox it first. The effective-date fields, the field
 * type and the other fields are plain holders, and nothing here checks them against each other.
 */
package kd.hr.hbp.common.model.history;

import java.util.Date;

/**
 * 多版本F7页面参数（取自F7的自定义参数）。
 * 未传的开关取缺省值：显示生效日期控件、使用默认生效日期；不显示当前版本编码名称、不显示已禁用数据
 *
 */
public class HisModelF7PageParam {

    /**
     * 是否按业务数据选择（非版本数据）
     */
    private boolean boDataF7;

    /**
     * 是否显示生效日期控件
     */
    private boolean showEffDateControl = true;

    /**
     * 未给出生效日期时是否使用默认生效日期（当天）
     */
    private boolean useDefaultDate = true;

    /**
     * 是否显示当前版本编码、名称
     */
    private boolean showCurrentNumAndName;

    /**
     * 生效日期字段类型：effDate（单生效日期）或effDateRange（生效日期范围）
     */
    private String effDateFieldType;

    /**
     * 生效日期字段
     */
    private String bsedField;

    /**
     * 是否显示已禁用数据
     */
    private boolean showDisableData;

    /**
     * 是否为显示已使用数据的F7
     */
    private boolean showUsed;

    /**
     * 列表搜索方式（见EnumHisF7SearchType）
     */
    private String listFilterType;

    /**
     * 模糊查询范围（见EnumHisFuzzyConfigType）
     */
    private String hisFuzzyConfig;

    /**
     * 生效开始日期
     */
    private Date effDateStart;

    /**
     * 生效结束日期
     */
    private Date effDateEnd;

    /**
     * 生效日期
     */
    private Date effectDate;

    public boolean getBoDataF7() {
        return boDataF7;
    }

    public void setBoDataF7(boolean boDataF7) {
        this.boDataF7 = boDataF7;
    }

    public boolean getShowEffDateControl() {
        return showEffDateControl;
    }

    /**
     * @param showEffDateControl 为null时取缺省值true
     */
    public void setShowEffDateControl(Boolean showEffDateControl) {
        // Only Boolean.FALSE turns the control off: null gives true, Boolean.TRUE gives true and
        // Boolean.FALSE gives false.
        this.showEffDateControl = showEffDateControl == null || showEffDateControl;
    }

    public boolean getUseDefaultDate() {
        return useDefaultDate;
    }

    /**
     * A null cannot reach this primitive parameter, because unboxing a null Boolean at the call
     * site throws NullPointerException before the default of true could apply.
     */
    public void setUseDefaultDate(boolean useDefaultDate) {
        this.useDefaultDate = useDefaultDate;
    }

    public boolean getShowCurrentNumAndName() {
        return showCurrentNumAndName;
    }

    /**
     * @param showCurrentNumAndName 为null时取缺省值false
     */
    public void setShowCurrentNumAndName(Boolean showCurrentNumAndName) {
        // Boolean.TRUE.equals maps both null and FALSE to false without unboxing, so a missing
        // parameter never throws here.
        this.showCurrentNumAndName = Boolean.TRUE.equals(showCurrentNumAndName);
    }

    public String getEffDateFieldType() {
        return effDateFieldType;
    }

    public void setEffDateFieldType(String effDateFieldType) {
        this.effDateFieldType = effDateFieldType;
    }

    public void setBsedField(String bsedField) {
        this.bsedField = bsedField;
    }

    /**
     * Returns the primitive field boxed as Boolean, so the result is never null even though the
     * return type allows null.
     */
    public Boolean getShowDisableData() {
        return showDisableData;
    }

    /**
     * @param showDisableData 为null时取缺省值false
     */
    public void setShowDisableData(Boolean showDisableData) {
        // Same null handling as setShowCurrentNumAndName: only Boolean.TRUE enables showing
        // disabled data.
        this.showDisableData = Boolean.TRUE.equals(showDisableData);
    }

    public boolean getShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setListFilterType(String listFilterType) {
        this.listFilterType = listFilterType;
    }

    public void setHisFuzzyConfig(String hisFuzzyConfig) {
        this.hisFuzzyConfig = hisFuzzyConfig;
    }

    public Date getEffDateStart() {
        return effDateStart;
    }

    /**
     * Stored as given, with no check that the start date comes before effDateEnd.
     */
    public void setEffDateStart(Date effDateStart) {
        this.effDateStart = effDateStart;
    }

    public Date getEffDateEnd() {
        return effDateEnd;
    }

    public void setEffDateEnd(Date effDateEnd) {
        this.effDateEnd = effDateEnd;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
