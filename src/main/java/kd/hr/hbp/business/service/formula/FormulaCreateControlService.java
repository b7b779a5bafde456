/*
 * Builds the dynamic model and view pieces of a formula simulation form from calc items.
 * dynCreateFieldProp registers each item on a main entity type, either as a plain field or, for
 * object and array types, as an entry property plus its row type. dyCreateFieldApEdit then creates
 * the matching control and looks the property up in the view's model under the same key, so the
 * property must be registered before the control is created. Both derive the key the same way: the
 * lowercase unique code, with "entry" appended for scalar arrays. dynCreateControlBatch lists the
 * same items as plain id/name/type maps.
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 公式模拟页面的动态字段与控件：每个计算元素一个字段，标识为唯一编码的小写；
 * 简单类型数组为分录“唯一编码+entry”（一列，标识为唯一编码），动态对象与动态对象数组为分录“唯一编码”（列为其下级元素的字段）
 *
 */
public final class FormulaCreateControlService {

    private static final String ENTRY_SUFFIX = "entry";

    private FormulaCreateControlService() {
    }

    /**
     * 模拟页面数据准备区的控件元数据
     */
    public static Object dynCreateControlBatch(List<CalItem> calItems, Map<String, List<CalItem>> childCalItems) {
        List<Map<String, Object>> items = new ArrayList<>(calItems.size());
        for (CalItem calItem : calItems) {
            // ARRAY_OBJECT items are left out of the list; every other type, entries included, is
            // listed under its control key.
            if (DataTypeEnum.ARRAY_OBJECT == calItem.getDataType()) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            // The id is the control key, so a scalar array with unique code "Score" is listed as
            // "scoreentry".
            item.put("id", controlKey(calItem));
            item.put("name", calItem.getName());
            item.put("type", calItem.getDataType().name());
            items.add(item);
        }
        return items;
    }

    /**
     * 计算元素的控件：数组与动态对象为分录表格，基础资料为基础资料控件，其余为字段控件
     */
    public static Control dyCreateFieldApEdit(CalItem calItem, Map<String, List<CalItem>> childCalItems, IFormView view) {
        String key = controlKey(calItem);
        Control control;
        if (isEntry(calItem.getDataType())) {
            EntryGrid grid = new EntryGrid();
            // The cast holds when dynCreateFieldProp has already registered this item, because it
            // stores an EntryProp under the same key for every entry type.
            grid.setRowType(((EntryProp) view.getModel().getProperty(key)).getItemType());
            control = grid;
        } else {
            // BASE items get a base-data edit; all other non-entry types get a plain field edit
            // bound to the model property.
            FieldEdit edit = DataTypeEnum.BASE == calItem.getDataType() ? new BasedataEdit() : new FieldEdit();
            edit.setProperty(view.getModel().getProperty(key));
            control = edit;
        }
        control.setKey(key);
        control.setView(view);
        return control;
    }

    /**
     * 简单类型数组的元素类型，其余类型不变
     */
    public static DataTypeEnum convertDataType(DataTypeEnum dataType) {
        // Maps each scalar array type to its element type. The rest of the class treats a result
        // that differs from the input as the mark of a scalar array.
        switch (dataType) {
            case ARRAY_STRING:
                return DataTypeEnum.TEXT;
            case ARRAY_INT:
                return DataTypeEnum.INT;
            case ARRAY_NUM:
                return DataTypeEnum.NUM;
            case ARRAY_BOOLEAN:
                return DataTypeEnum.BOOLEAN;
            case ARRAY_DATE:
                return DataTypeEnum.DATE;
            default:
                return dataType;
        }
    }

    /**
     * 在实体类型上注册计算元素的字段（数组与动态对象为分录）
     */
    public static void dynCreateFieldProp(MainEntityType mainType, CalItem calItem, Map<String, List<CalItem>> childCalItems) {
        String key = calItem.getUniqueCode().toLowerCase();
        if (!isEntry(calItem.getDataType())) {
            mainType.addProperty(fieldProp(key, calItem));
            return;
        }
        // A scalar array gets a one-column entry, while an object or object array gets one column
        // per child item.
        boolean scalarArray = convertDataType(calItem.getDataType()) != calItem.getDataType();
        String entryKey = scalarArray ? key + ENTRY_SUFFIX : key;
        EntryType rowType = new EntryType(entryKey);
        // E.g. unique code "Score" of type ARRAY_INT gives entry "scoreentry", whose rows hold one
        // IntegerProp column "score". The element is a temporary item carrying only the code, the
        // name and the element type.
        if (scalarArray) {
            CalItem element = new CalItem();
            element.setUniqueCode(calItem.getUniqueCode());
            element.setName(calItem.getName());
            element.setDataType(convertDataType(calItem.getDataType()));
            rowType.addProperty(fieldProp(key, element));
        } else {
            // Children are looked up by the parent's id, and a missing list gives an empty row
            // type. Children that are themselves entries are skipped, so only one level becomes
            // columns, each keyed by the lowercase field number.
            for (CalItem child : childCalItems.getOrDefault(calItem.getId(), Collections.emptyList())) {
                if (!isEntry(child.getDataType())) {
                    rowType.addProperty(fieldProp(child.getFieldNum().toLowerCase(), child));
                }
            }
        }
        // The entry property is added as a field, and its row type is also registered as an entity
        // of the main type.
        EntryProp entry = new EntryProp(entryKey, new LocaleString(calItem.getName()));
        entry.setItemType(rowType);
        mainType.addProperty(entry);
        mainType.addEntity(rowType);
    }

    private static String controlKey(CalItem calItem) {
        String key = calItem.getUniqueCode().toLowerCase();
        // isEntry is already true for every scalar array, so the suffix depends only on the
        // convertDataType test.
        return isEntry(calItem.getDataType()) && convertDataType(calItem.getDataType()) != calItem.getDataType()
                ? key + ENTRY_SUFFIX : key;
    }

    private static boolean isEntry(DataTypeEnum dataType) {
        // Entry types are DYNAMIC_OBJECT, ARRAY_DYNAMIC and the five scalar array types.
        return dataType == DataTypeEnum.DYNAMIC_OBJECT || dataType == DataTypeEnum.ARRAY_DYNAMIC
                || convertDataType(dataType) != dataType;
    }

    private static DynamicProperty fieldProp(String key, CalItem calItem) {
        LocaleString name = new LocaleString(calItem.getName());
        // TEXT and any type not listed become text fields; BASE also takes the referenced base
        // entity from the item's entity number.
        switch (calItem.getDataType()) {
            case INT:
                return new IntegerProp(key, name);
            case NUM:
                return new DecimalProp(key, name);
            case MONEY:
                return new AmountProp(key, name);
            case DATE:
                return new DateProp(key, name);
            case DATETIME:
                return new DateTimeProp(key, name);
            case BOOLEAN:
                return new BooleanProp(key, name);
            case BASE:
                BasedataProp basedataProp = new BasedataProp(key, name);
                basedataProp.setBaseEntityId(calItem.getEntityNumber());
                return basedataProp;
            default:
                return new TextProp(key, name);
        }
    }
}
