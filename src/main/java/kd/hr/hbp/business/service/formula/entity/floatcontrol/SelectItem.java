/*
 * One selectable value of a calculation item, built from a base data row or from a dropdown entry.
 * Both factory methods go through newSelectItem, which sets showKey to name(value) or just value.
 * Unknown JSON properties are ignored on read.
 */
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 浮层选项：计算元素的一个可选值
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 标识：基础资料为数据的id，枚举为下拉值 */
    private String id;

    /** 值：基础资料为编码字段的值，枚举为下拉值 */
    private String value;

    /** 名称：基础资料为显示字段的值，枚举为下拉项名称 */
    private String name;

    /** 显示文本：名称(值)，名称为空或与值相同时为值 */
    private String showKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowKey() {
        return showKey;
    }

    public void setShowKey(String showKey) {
        this.showKey = showKey;
    }

    /**
     * 基础资料数据转为选项：取值字段“编码字段,显示字段”分别为值与名称，只有一个字段时名称同值
     *
     * @param calItem 计算元素
     * @param row     数据行，含id与取值字段
     * @return 选项
     */
    public static SelectItem getSelectItemByBaseData(CalItem calItem, DynamicObject row) {
        // "number,name" gives the value from number and the name from name, with spaces trimmed; a
        // single field makes name equal value, so showKey is just the value. Fields past the
        // second are ignored.
        String[] fields = calItem.getPropertyField().split(",");
        String value = row.getString(fields[0].trim());
        String name = fields.length > 1 ? row.getString(fields[1].trim()) : value;
        return newSelectItem(row.getString("id"), value, name);
    }

    /**
     * 下拉项转为选项
     *
     * @param calItem 计算元素
     * @param item    下拉项
     * @return 选项
     */
    public static SelectItem getSelectItemByValueMapItem(CalItem calItem, ValueMapItem item) {
        // Dropdown entries use their value as both id and value; a missing name leaves showKey as
        // the value.
        String name = item.getName() == null ? null : item.getName().getLocaleValue();
        return newSelectItem(item.getValue(), item.getValue(), name);
    }

    private static SelectItem newSelectItem(String id, String value, String name) {
        SelectItem selectItem = new SelectItem();
        selectItem.setId(id);
        selectItem.setValue(value);
        selectItem.setName(name);
        // Name "Male" with value "1" gives "Male(1)"; name "1" with value "1", or an empty name,
        // gives "1".
        if (HRStringUtils.isEmpty(name) || HRStringUtils.equals(name, value)) {
            selectItem.setShowKey(value);
        } else {
            selectItem.setShowKey(name + "(" + value + ")");
        }
        return selectItem;
    }
}
