/*
 * Copies field values from one DynamicObject to another, recursing into row collections.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * HR数据对象工具类
 *
 */
public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * 将源对象的属性值复制到目标对象：只复制目标对象也有的属性，不复制主键；
     * 分录等行集合逐行复制到目标对象的行集合（先清空），行也不带主键
     *
     * @param source 源对象
     * @param target 目标对象
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        // The key name comes from the source type at each level; each recursive call reads the key
        // of its own row type.
        String pkName = source.getDataEntityType().getPrimaryKey().getName();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Skipping the key keeps the target's identity. Skipping properties the target type
            // lacks lets source and target be of entity types that share only some properties.
            if (name.equals(pkName) || target.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Clearing first replaces the existing rows instead of appending to them. Each
                // source row becomes a new row from addNew and is filled by the same copy, so
                // nested collections are copied at every depth.
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, targetRows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
