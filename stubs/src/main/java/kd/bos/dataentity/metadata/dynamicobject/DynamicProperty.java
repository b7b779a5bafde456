/*
 * Stand-in for the host platform's API (not the platform): a typed property of a dynamic object
 * type. The type decides the default value and how a value given to DynamicObject.set is stored:
 * a basedata property set by id takes the referenced object from the entity cache, else loads it from the store.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicProperty implements ISimpleProperty {

    public static final String TEXT = "text";
    public static final String LONG = "long";
    public static final String INTEGER = "integer";
    public static final String DECIMAL = "decimal";
    public static final String DATE = "date";
    public static final String BOOLEAN = "boolean";
    public static final String COMBO = "combo";
    public static final String LOCALE_TEXT = "localetext";
    public static final String BASEDATA = "basedata";
    public static final String MULBASEDATA = "mulbasedata";
    public static final String ENTRY = "entry";

    private final String name;
    private final String type;
    private final LocaleString displayName;
    private String baseEntityId;
    private DynamicObjectType itemType;
    private Map<String, Object> attributes = Collections.emptyMap();
    private DynamicObjectType parent;
    private int ordinal;

    public DynamicProperty(String name, String type, LocaleString displayName) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    /** The value of this property in the object, read directly. */
    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    /** The class of the values it holds. */
    public Class<?> getPropertyType() {
        switch (type) {
            case TEXT:
            case COMBO:
                return String.class;
            case LONG:
                return Long.class;
            case INTEGER:
                return Integer.class;
            case DECIMAL:
                return BigDecimal.class;
            case DATE:
                return Date.class;
            case BOOLEAN:
                return Boolean.class;
            default:
                return Object.class;
        }
    }

    /** The type this property belongs to. */
    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Its position in its type. */
    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setParent(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    /** The column type (java.sql.Types) of the field. */
    public int getDbType() {
        switch (type) {
            case LONG:
            case BASEDATA:
                return java.sql.Types.BIGINT;
            case INTEGER:
                return java.sql.Types.INTEGER;
            case DECIMAL:
                return java.sql.Types.DECIMAL;
            case DATE:
                return java.sql.Types.TIMESTAMP;
            default:
                return java.sql.Types.VARCHAR;
        }
    }

    /** The field's column: the metadata's "alias" (empty for a field with no column), else its name. */
    @Override
    public String getAlias() {
        Object alias = attribute("alias");
        return alias == null ? name : alias.toString();
    }

    public String getType() {
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The row type of an entry property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The settings the metadata gives the field beyond its key, type and name. */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /** The settings the metadata gives the field beyond its key, type and name. */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    protected Object attribute(String name) {
        return attributes.get(name);
    }

    public Object getDefaultValue() {
        switch (type) {
            case TEXT:
            case COMBO:
                return "";
            case LONG:
                return 0L;
            case INTEGER:
                return 0;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            case ENTRY:
                return new DynamicObjectCollection(itemType);
            case MULBASEDATA:
                return new MulBasedataDynamicObjectCollection(itemType);
            case LOCALE_TEXT:
                return new OrmLocaleValue(Collections.emptyMap());
            default:
                return null;
        }
    }

    /** Converts a value given for this property to the type it is stored as. */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        switch (type) {
            case TEXT:
            case COMBO:
                return value.toString();
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case DECIMAL:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case BOOLEAN:
                return value instanceof Boolean ? value
                        : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case DATE:
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case LOCALE_TEXT:
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                return value instanceof LocaleString ? new OrmLocaleValue(((LocaleString) value).toMap())
                        : new OrmLocaleValue(new LocaleString(value.toString()).toMap());
            case BASEDATA:
                return value instanceof DynamicObject ? value
                        : BusinessDataServiceHelper.loadSingleFromCache(value, baseEntityId);
            default:
                return value;
        }
    }
}
