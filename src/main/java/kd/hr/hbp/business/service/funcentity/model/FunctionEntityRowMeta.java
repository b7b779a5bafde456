/*
 * Holds the column aliases of a dataset of clouds, apps and function entities; each field is
 * annotated with the entity properties it corresponds to. Both lookup methods read the annotations
 * and the current field values by reflection on every call. Only fields with both an annotation
 * and a non-null alias take part, so a setter call changes what the lookups return at once.
 */
package kd.hr.hbp.business.service.funcentity.model;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.business.service.funcentity.annotation.EntityFieldProperty;

/**
 * 功能实体行元数据：云、应用、实体数据集各列的别名，及每列对应的功能实体属性
 *
 */
public class FunctionEntityRowMeta {

    /**
     * Alias of the column for the property bizcloud; like every annotated field, it is left out of
     * the lookups while null.
     */
    @EntityFieldProperty("bizcloud")
    private String cloudIdAlias;

    @EntityFieldProperty("bizcloud.name")
    private String cloudNameAlias;

    @EntityFieldProperty("cloudindex")
    private String cloudIndexAlias;

    @EntityFieldProperty("bizappid")
    private String appIdAlias;

    @EntityFieldProperty("bizappid.name")
    private String appNameAlias;

    @EntityFieldProperty("industryname")
    private String appIndustryNameAlias;

    @EntityFieldProperty("id")
    private String entityIdAlias;

    @EntityFieldProperty("number")
    private String entityNumberAlias;

    @EntityFieldProperty("name")
    private String entityNameAlias;

    /**
     * 列别名 → 功能实体属性（未设别名的列不在其中）
     *
     * @return 列别名与属性的映射
     */
    public Map<String, String[]> getFieldNameToEntityFieldPropertyMap() {
        Map<String, String[]> map = new LinkedHashMap<>(16);
        // Declared fields without the annotation are skipped. If two fields hold the same alias,
        // the later one processed replaces the earlier entry. For example, appIdAlias "app" gives
        // the entry "app" → ["bizappid"].
        for (Field field : FunctionEntityRowMeta.class.getDeclaredFields()) {
            EntityFieldProperty property = field.getAnnotation(EntityFieldProperty.class);
            Object alias = aliasOf(field);
            if (property != null && alias != null) {
                map.put(String.valueOf(alias), property.value());
            }
        }
        return map;
    }

    /**
     * 功能实体属性 → 列别名
     *
     * @param entityFieldProperty 功能实体属性
     * @return 列别名，无对应列时为null
     */
    public String getEntityFieldPropertyToRowFieldName(String entityFieldProperty) {
        // Returns the alias of the first entry whose property array contains the name; for example
        // "bizappid" gives "app" when appIdAlias is "app". Matching is exact, so "bizappid.name"
        // does not match the bizappid column.
        for (Map.Entry<String, String[]> entry : getFieldNameToEntityFieldPropertyMap().entrySet()) {
            for (String property : entry.getValue()) {
                if (property.equals(entityFieldProperty)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private Object aliasOf(Field field) {
        try {
            // Reads the field on this instance, and an access failure is rethrown as
            // IllegalStateException.
            return field.get(this);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public String getCloudIdAlias() {
        return cloudIdAlias;
    }

    public void setCloudIdAlias(String cloudIdAlias) {
        this.cloudIdAlias = cloudIdAlias;
    }

    public String getCloudNameAlias() {
        return cloudNameAlias;
    }

    public void setCloudNameAlias(String cloudNameAlias) {
        this.cloudNameAlias = cloudNameAlias;
    }

    public String getCloudIndexAlias() {
        return cloudIndexAlias;
    }

    public void setCloudIndexAlias(String cloudIndexAlias) {
        this.cloudIndexAlias = cloudIndexAlias;
    }

    public String getAppIdAlias() {
        return appIdAlias;
    }

    public void setAppIdAlias(String appIdAlias) {
        this.appIdAlias = appIdAlias;
    }

    public String getAppNameAlias() {
        return appNameAlias;
    }

    public void setAppNameAlias(String appNameAlias) {
        this.appNameAlias = appNameAlias;
    }

    public String getAppIndustryNameAlias() {
        return appIndustryNameAlias;
    }

    public void setAppIndustryNameAlias(String appIndustryNameAlias) {
        this.appIndustryNameAlias = appIndustryNameAlias;
    }

    public String getEntityIdAlias() {
        return entityIdAlias;
    }

    public void setEntityIdAlias(String entityIdAlias) {
        this.entityIdAlias = entityIdAlias;
    }

    public String getEntityNumberAlias() {
        return entityNumberAlias;
    }

    public void setEntityNumberAlias(String entityNumberAlias) {
        this.entityNumberAlias = entityNumberAlias;
    }

    public String getEntityNameAlias() {
        return entityNameAlias;
    }

    public void setEntityNameAlias(String entityNameAlias) {
        this.entityNameAlias = entityNameAlias;
    }
}
