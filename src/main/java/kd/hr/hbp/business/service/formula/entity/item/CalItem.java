/*
 * A formula item with what the picker and the formula need: its value type, the fields giving its
 * selectable values, its place under a parent object or entry, and the preset filter and sort
 * order. qFilters is kept out of JSON by both fastjson and Jackson annotations. serializedFilters
 * instead converts each QFilter to and from its serialized string, so a JSON round trip rebuilds
 * the filters. Unknown JSON properties are ignored on read.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 计算元素：公式中可引用的取数项
 * <p>
 * 基础资料与枚举类型的计算元素可在浮层中选取值；动态对象与分录下的字段记录其上级的编码、名称与类型。
 * 预置过滤条件在JSON中以序列化文本（serializedFilters）传递。
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    /** 取值类型 */
    private CalItemTypeEnum itemType;

    /** 取值字段：基础资料为“编码字段,显示字段”，枚举为下拉字段 */
    private String propertyField;

    /** 字段标识 */
    private String fieldNum;

    /** 上级的数据类型 */
    private DataTypeEnum parentDataType;

    /** 上级的唯一编码 */
    private String parentUniqueCode;

    /** 上级的名称 */
    private String parentName;

    /** 字段在上级实体中的序号 */
    private String arrIndex;

    /** 浮层取值的预置过滤条件，为空时只取启用的数据 */
    private QFilter[] qFilters;

    /** 浮层取值的排序 */
    private String orders;

    public CalItemTypeEnum getItemType() {
        return itemType;
    }

    public void setItemType(CalItemTypeEnum itemType) {
        this.itemType = itemType;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public DataTypeEnum getParentDataType() {
        return parentDataType;
    }

    public void setParentDataType(DataTypeEnum parentDataType) {
        this.parentDataType = parentDataType;
    }

    public String getParentUniqueCode() {
        return parentUniqueCode;
    }

    public void setParentUniqueCode(String parentUniqueCode) {
        this.parentUniqueCode = parentUniqueCode;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getArrIndex() {
        return arrIndex;
    }

    public void setArrIndex(String arrIndex) {
        this.arrIndex = arrIndex;
    }

    /**
     * Hidden from fastjson serialization and from Jackson, so the QFilter objects themselves never
     * reach JSON.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public QFilter[] getqFilters() {
        return qFilters;
    }

    /**
     * Hidden from fastjson deserialization and from Jackson; JSON fills the filters only through
     * setSerializedFilters.
     */
    @JSONField(deserialize = false)
    @JsonIgnore
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * 预置过滤条件的序列化文本，供JSON传递
     */
    public List<String> getSerializedFilters() {
        // Null stays null rather than an empty list, and setSerializedFilters maps null back to
        // null, so no filters and an empty filter array survive a round trip as distinct values.
        if (qFilters == null) {
            return null;
        }
        // Strings keep the order of the array, so the setter rebuilds the same sequence.
        List<String> filters = new ArrayList<>(qFilters.length);
        for (QFilter qFilter : qFilters) {
            filters.add(qFilter.toSerializedString());
        }
        return filters;
    }

    public void setSerializedFilters(List<String> serializedFilters) {
        if (serializedFilters == null) {
            this.qFilters = null;
            return;
        }
        QFilter[] filters = new QFilter[serializedFilters.size()];
        for (int i = 0; i < filters.length; i++) {
            // Each string is parsed in order into the slot of the same index.
            filters[i] = QFilter.fromSerializedString(serializedFilters.get(i));
        }
        this.qFilters = filters;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }
}
