/*
 * Describes the item that a formula's result is written to, adding a length, a scale, a
 * sectioned-calculation flag and a source field to the tree-node data. Two static helpers work on
 * it. checkValueIsNull rejects an item missing a required attribute. getDyByResultItem copies the
 * item into a DynamicObject of a given type, skipping any property that type lacks.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 结果项：公式计算结果写入的项目
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    /** 数据长度 */
    private int dataLength;

    /** 精度 */
    private int scale;

    /** 是否分段计算项 */
    private boolean calProportionItem;

    /** 取值字段 */
    private String propertyField;

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isCalProportionItem() {
        return calProportionItem;
    }

    public void setCalProportionItem(boolean calProportionItem) {
        this.calProportionItem = calProportionItem;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    /**
     * 校验结果项的必填属性：标识、唯一编码、名称、分类、数据类型，有为空的抛出业务异常
     *
     * @param resultItem  结果项
     * @param displayName 结果项字段的显示名，用于提示
     */
    public static void checkValueIsNull(ResultItem resultItem, String displayName) {
        // The checks run in a fixed order and stop at the first empty attribute, so the message
        // names only one attribute; an item with neither id nor name reports only the id label.
        String emptyAttribute = null;
        if (HRStringUtils.isEmpty(resultItem.getId())) {
            emptyAttribute = ResManager.loadKDString("标识", "ResultItem_1", "hrmp-hbp-business");
        } else if (HRStringUtils.isEmpty(resultItem.getUniqueCode())) {
            emptyAttribute = ResManager.loadKDString("唯一编码", "ResultItem_2", "hrmp-hbp-business");
        } else if (HRStringUtils.isEmpty(resultItem.getName())) {
            emptyAttribute = ResManager.loadKDString("名称", "ResultItem_3", "hrmp-hbp-business");
        } else if (HRStringUtils.isEmpty(resultItem.getItemCategory())) {
            emptyAttribute = ResManager.loadKDString("分类", "ResultItem_4", "hrmp-hbp-business");
        } else if (Objects.isNull(resultItem.getDataType())) {
            emptyAttribute = ResManager.loadKDString("数据类型", "ResultItem_5", "hrmp-hbp-business");
        }
        if (emptyAttribute != null) {
            // The format puts the caller's display name first and the localized attribute label
            // second, so the message reads as that attribute of that field being empty.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%1$s的%2$s不能为空。", "ResultItem_0", "hrmp-hbp-business"), displayName, emptyAttribute));
        }
    }

    /**
     * 结果项转为给定类型的数据（编码取唯一编码），类型中没有的字段不设置
     *
     * @param resultItem 结果项
     * @param type       数据类型（结果项基础资料的类型）
     * @return 数据，状态为已从数据库加载
     */
    public static DynamicObject getDyByResultItem(ResultItem resultItem, DynamicObjectType type) {
        // Each property is written only when the target type declares it, so the same method
        // serves types with different field sets.
        DynamicObject data = new DynamicObject(type);
        setIfExists(data, "id", resultItem.getId());
        setIfExists(data, "name", resultItem.getName());
        setIfExists(data, "itemcategory", resultItem.getItemCategory());
        // number and uniquecode both receive the unique code; the item has no separate number.
        setIfExists(data, "number", resultItem.getUniqueCode());
        setIfExists(data, "uniquecode", resultItem.getUniqueCode());
        // The data type is stored as the enum constant name, or null when it is unset.
        setIfExists(data, "datatype", resultItem.getDataType() == null ? null : resultItem.getDataType().name());
        setIfExists(data, "datalength", resultItem.getDataLength());
        setIfExists(data, "scale", resultItem.getScale());
        // The boolean flag becomes the text 1 or 0.
        setIfExists(data, "issubsectionitem", resultItem.isCalProportionItem() ? "1" : "0");
        setIfExists(data, "entitynumber", resultItem.getEntityNumber());
        setIfExists(data, "propertyfield", resultItem.getPropertyField());
        // Runs after all values are set; the returned object's state is flagged as already loaded
        // from the database, not newly created.
        data.getDataEntityState().setFromDatabase(true);
        return data;
    }

    private static void setIfExists(DynamicObject data, String property, Object value) {
        // A null result from getProperty means the type has no such property, and the value is
        // then skipped silently instead of failing.
        if (data.getDynamicObjectType().getProperty(property) != null) {
            data.set(property, value);
        }
    }
}
