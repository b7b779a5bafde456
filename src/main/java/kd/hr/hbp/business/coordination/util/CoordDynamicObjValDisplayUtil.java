/*
 * Turns one field value of a data object into display text. The form of the text is chosen by the
 * runtime type of the value and, for drop-down fields, by the field's property metadata. Reference
 * values go through baseDataText, and null text from any branch ends as an empty string.
 */
package kd.hr.hbp.business.coordination.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 协作变动数据的展示文本
 *
 */
public final class CoordDynamicObjValDisplayUtil {

    private CoordDynamicObjValDisplayUtil() {
    }

    /**
     * 字段值的展示文本：基础资料取名称（无名称取编码），多选基础资料取各名称以逗号连接，下拉取选项名称，多语言取当前语言的值，
     * 日期为yyyy-MM-dd，数字去掉末尾的0，布尔为是/否；空值为空串
     *
     * @param obj       数据
     * @param fieldName 字段标识
     * @return 展示文本
     */
    public static String getDynamicObjectValueForString(DynamicObject obj, String fieldName) {
        Object value = obj.get(fieldName);
        DynamicProperty property = obj.getDynamicObjectType().getProperty(fieldName);
        String text;
        // The branch order matters: reference and multi-select values are checked before the combo
        // property, and the combo check comes before the value-type checks, so a drop-down value
        // is never shown raw.
        if (value instanceof DynamicObject) {
            text = baseDataText((DynamicObject) value);
        } else if (value instanceof DynamicObjectCollection) {
            // Rows of a multi-select collection hold the referenced data in fbasedataid; a row
            // without it adds an empty part, so two rows with one missing show as "Name,".
            text = ((DynamicObjectCollection) value).stream()
                    .map(row -> row.get("fbasedataid") instanceof DynamicObject ? baseDataText(row.getDynamicObject("fbasedataid")) : "")
                    .collect(Collectors.joining(","));
        } else if (property instanceof ComboProp) {
            // A drop-down value that matches none of the items gives an empty string.
            text = ((ComboProp) property).getComboItems().stream().filter(item -> item.getValue().equals(value))
                    .map(item -> item.getName().getLocaleValue()).findFirst().orElse("");
        } else if (value instanceof ILocaleString) {
            text = ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof Date) {
            text = HRDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        } else if (value instanceof BigDecimal) {
            // stripTrailingZeros with toPlainString turns 12.500 into "12.5", and 100.00 into
            // "100" instead of "1E+2".
            text = ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Boolean) {
            text = (Boolean) value ? ResManager.loadKDString("是", "CoordDynamicObjValDisplayUtil_0", "hrmp-hbp-business")
                    : ResManager.loadKDString("否", "CoordDynamicObjValDisplayUtil_1", "hrmp-hbp-business");
        } else {
            text = value == null ? "" : value.toString();
        }
        return text == null ? "" : text;
    }

    private static String baseDataText(DynamicObject baseData) {
        for (String field : new String[]{"name", "number"}) {
            // The property check keeps data loaded without name or number from failing; an empty
            // name falls through to number, and if both are empty the primary key is used as the
            // text.
            if (baseData.getDynamicObjectType().getProperty(field) != null && baseData.get(field) != null) {
                String text = baseData.getString(field);
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return String.valueOf(baseData.getPkValue());
    }
}
