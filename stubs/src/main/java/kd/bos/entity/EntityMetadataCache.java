/*
 * Stand-in for the host platform's API (not the platform): entity types built from the JSON
 * metadata. "entityType" is "bill" (with "billStatus"), "basedata" (with "nameProperty" and
 * "numberProperty"), "query" (see QueryEntityType) or absent; "fields" lists {key, type, name, baseEntityId, other settings}, and a
 * field of type "entry" lists its own "fields". Types basedata, mulbasedata and the HR types
 * adminorg, muladminorg, position and mulposition, and text, integer, decimal, amount, date, datetime,
 * boolean, org, mainorg, combo, billstatus, entry, subentry, hisbasedata, group (the group field of a
 * grouped base-data entity), localetext, long and time give the platform's property classes.
 * "bizAppNumber", "controlFunction" and "permissionItems" answer the other lookups.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.entity.property.AdminOrgFieldProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulAdminOrgFieldProp;
import kd.bos.ext.hr.entity.property.MulPositionFieldProp;
import kd.bos.ext.hr.entity.property.PositionFieldProp;
import kd.bos.metadata.MetadataJson;

/**
 * Builds each entity type once from its JSON metadata and keeps it in a concurrent map by entity
 * id, while the other lookups read the metadata again on every call. build chooses the type class
 * from "entityType" and then hands the "fields" array to addFields, which makes a property per
 * field through newProperty (an unknown type becomes a plain FieldProp). Each entry property gets
 * its own row type: a SubEntryType when its owner is already an entry, otherwise an EntryType. Its
 * fields are filled recursively before the row type is registered on the main type, so nested
 * entries also appear in getAllEntities.
 */
public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType type = TYPES.get(entityId);
        if (type == null) {
            type = build(entityId, MetadataJson.get(entityId));
            TYPES.put(entityId, type);
        }
        return type;
    }

    /** The app of this id or number, or null when there is none. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        return AppMetadataCache.getAppInfo(appIdOrNumber);
    }

    public static String getBizAppNumber(String entityId) {
        return MetadataJson.get(entityId).getString("bizAppNumber");
    }

    public static PermissionControlType getPermissionControlType(String entityId) {
        return new PermissionControlType(MetadataJson.get(entityId).getBooleanValue("controlFunction"));
    }

    public static Set<String> getPermissionItems(String entityId) {
        JSONArray items = MetadataJson.get(entityId).getJSONArray("permissionItems");
        return items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(items.toJavaList(String.class));
    }

    private static MainEntityType build(String id, JSONObject json) {
        MainEntityType type;
        if ("bill".equals(json.getString("entityType"))) {
            type = new BillEntityType(id, json.getString("billStatus"));
        } else if ("basedata".equals(json.getString("entityType"))) {
            type = new BasedataEntityType(id, json.getString("nameProperty"), json.getString("numberProperty"));
        } else if ("query".equals(json.getString("entityType"))) {
            type = new QueryEntityType(id);
        } else {
            type = new MainEntityType(id);
        }
        type.setDisplayName(text(json.getString("name")));
        addFields(type, type, json.getJSONArray("fields"));
        return type;
    }

    private static void addFields(MainEntityType main, EntityType owner, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = newProperty(field);
            property.setBaseEntityId(field.getString("baseEntityId"));
            property.setAttributes(field);
            if (property instanceof EntryProp) {
                EntityType entry = owner instanceof EntryType ? new SubEntryType(property.getName()) : new EntryType(property.getName());
                entry.setParent(owner);
                entry.setDisplayName(property.getDisplayName());
                addFields(main, entry, field.getJSONArray("fields"));
                property.setItemType(entry);
                main.addEntity(entry);
            }
            owner.addProperty(property);
        }
    }

    private static DynamicProperty newProperty(JSONObject field) {
        String key = field.getString("key");
        LocaleString name = text(field.getString("name"));
        String base = field.getString("baseEntityId");
        switch (field.getString("type")) {
            case "basedata":
                return new BasedataProp(key, name);
            case "mulbasedata":
                return new MulBasedataProp(key, name, base);
            case "adminorg":
                return new AdminOrgFieldProp(key, name);
            case "muladminorg":
                return new MulAdminOrgFieldProp(key, name, base);
            case "position":
                return new PositionFieldProp(key, name);
            case "mulposition":
                return new MulPositionFieldProp(key, name, base);
            case DynamicProperty.TEXT:
                return new TextProp(key, name);
            case DynamicProperty.INTEGER:
                return new IntegerProp(key, name);
            case DynamicProperty.DECIMAL:
                return new DecimalProp(key, name);
            case "amount":
                return new AmountProp(key, name);
            case DynamicProperty.DATE:
                return new DateProp(key, name);
            case "datetime":
                return new DateTimeProp(key, name);
            case DynamicProperty.BOOLEAN:
                return new BooleanProp(key, name);
            case "org":
                return new OrgProp(key, name);
            case "mainorg":
                return new MainOrgProp(key, name);
            case "billstatus":
                return new BillStatusProp(key, name);
            case DynamicProperty.LONG:
                return new LongProp(key, name);
            case "time":
                return new TimeProp(key, name);
            case DynamicProperty.COMBO:
                return new ComboProp(key, name);
            case DynamicProperty.ENTRY:
                return new EntryProp(key, name);
            case "subentry":
                return new SubEntryProp(key, name);
            case "hisbasedata":
                return new HisModelBasedataProp(key, name);
            case "group":
                return new GroupProp(key, name);
            case DynamicProperty.LOCALE_TEXT:
                return new MuliLangTextProp(key, name);
            default:
                return new FieldProp(key, field.getString("type"), name);
        }
    }

    private static LocaleString text(String value) {
        return value == null ? null : new LocaleString(value);
    }

    /** The operation of the entity's metadata ({type, name, parameter}), or an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entityId, String operateKey) {
        JSONObject operations = MetadataJson.get(entityId).getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operateKey);
        return operation == null ? new java.util.HashMap<>() : (Map<String, Object>) (Map<?, ?>) operation;
    }
}
