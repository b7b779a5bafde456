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

/**
 * 数据包JSON序列化：字段标识为键，基础资料取主键，分录为行数组
 *
 */
public final class CustomDynamicObjectJsonSerializer {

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
        return JSON.toJSONString(toMap(dynamicObject, ignoreFields));
    }

    private static Map<String, Object> toMap(DynamicObject dynamicObject, Set<String> ignoreFields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreFields != null && ignoreFields.contains(name)) {
                continue;
            }
            Object value = dynamicObject.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, ignoreFields));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            }
            map.put(name, value);
        }
        return map;
    }
}
