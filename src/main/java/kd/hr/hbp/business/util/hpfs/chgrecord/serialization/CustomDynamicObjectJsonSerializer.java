/*
 * Turns a DynamicObject and its entry rows into a JSON object keyed by property name, and rebuilds
 * an object of a given entity type from that JSON. toMap walks the entity type's declared
 * properties recursively: each entry collection becomes a list of row maps, each referenced object
 * becomes its primary key, and each LocaleString becomes the single string from getLocaleValue().
 * parseDynamicObjectJson creates an empty object of the named type and hands the parsed map to
 * fromMap. fromMap reverses the mapping: it appends one new entry row per list element and reloads
 * basedata from the database by the stored key.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据包JSON序列化：字段标识为键，基础资料取主键，分录为行数组
 *
 */
@SuppressWarnings("unchecked")
public final class CustomDynamicObjectJsonSerializer {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private CustomDynamicObjectJsonSerializer() {
    }

    /**
     * 把数据包（含分录）序列化为JSON
     *
     * @param dynamicObject 数据包
     * @param ignoreFields  不序列化的字段，可为null
     * @return JSON
     */
    public static String convertDynamicObjectToJson(DynamicObject dynamicObject, Set<String> ignoreFields) {
        // A LinkedHashMap is passed to fastjson, so keys come out in the order the properties are
        // declared on the entity type.
        return JSON.toJSONString(toMap(dynamicObject, ignoreFields));
    }

    private static Map<String, Object> toMap(DynamicObject dynamicObject, Set<String> ignoreFields) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The loop runs over the declared properties rather than over the stored values, so the
        // map gets a key for each property that is not ignored, even one whose value is null.
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Ignored names are checked by bare property name at every level, because the same set
            // is passed into the recursive call for entry rows. For example, ignoring "id" drops
            // both the header id and the id of every row.
            if (ignoreFields != null && ignoreFields.contains(name)) {
                continue;
            }
            Object value = dynamicObject.get(name);
            // An entry collection becomes a list with one map per row, each built by the same
            // method.
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, ignoreFields));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                // Only the primary key of a referenced object is written, so a nested basedata
                // object becomes a scalar in the JSON; fromMap loads it again by that key.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * 把convertDynamicObjectToJson输出的JSON还原为数据包（含分录）：基础资料按主键取数，分录按行还原
     *
     * @param chgrecord             变动记录
     * @param json                  JSON，为空时返回null
     * @param objectTypeEntityNumber 数据包的实体标识
     * @return 数据包
     */
    public static DynamicObject parseDynamicObjectJson(DynamicObject chgrecord, String json, String objectTypeEntityNumber) {
        // A null, empty or whitespace-only string gives null and no object is created.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // The object is built from the metadata cache's type for objectTypeEntityNumber, so the
        // JSON keys must match that entity's property names.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(objectTypeEntityNumber));
        fromMap(dynamicObject, JSON.parseObject(json));
        return dynamicObject;
    }

    private static void fromMap(DynamicObject dynamicObject, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A JSON key that this entity type does not declare is skipped rather than set, so
            // extra keys do no harm.
            if (dynamicObject.getDynamicObjectType().getProperty(entry.getKey()) == null) {
                continue;
            }
            // A JSON array is read as entry rows. Each element must be a map, and addNew appends
            // it after any rows the collection already holds.
            if (entry.getValue() instanceof List) {
                DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(entry.getKey());
                for (Object row : (List<?>) entry.getValue()) {
                    fromMap(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (entry.getValue() != null
                    && dynamicObject.getDynamicObjectType().getProperty(entry.getKey()) instanceof BasedataProp) {
                // A non-null value on a basedata property is taken as a primary key. loadSingle
                // fetches the full referenced object from the property's base entity, so the
                // rebuilt object holds current data, not the data as it was serialized.
                BasedataProp basedataProp = (BasedataProp) dynamicObject.getDynamicObjectType().getProperty(entry.getKey());
                dynamicObject.set(entry.getKey(),
                        BusinessDataServiceHelper.loadSingle(entry.getValue(), basedataProp.getBaseEntityId()));
            } else {
                // Every other value, including null, is set exactly as fastjson parsed it, with no
                // type conversion here.
                dynamicObject.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
