/*
 * Stand-in for the host platform's API (not the platform): a text with one value per language.
 * Its JSON form is an object of language to value.
 */
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

@JSONType(serializer = LocaleString.JsonForm.class, deserializer = LocaleString.JsonForm.class)
public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    protected LocaleString(Map<String, String> values) {
        this.values.putAll(values);
    }

    /** The value in the current language, else the first value there is. */
    @Override
    public String getLocaleValue() {
        String value = values.get(RequestContext.get().getLang().name());
        return value != null || values.isEmpty() ? value : values.values().iterator().next();
    }

    public void setLocaleValue(String value) {
        values.put(RequestContext.get().getLang().name(), value);
    }

    /** A text with the values of the map, language to value. */
    public static LocaleString fromMap(Map<String, String> map) {
        return new LocaleString(map);
    }

    /** This text's values, language to value. */
    public Map<String, String> toMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && values.equals(((LocaleString) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }

    /** Writes and reads a text as its JSON form. */
    public static final class JsonForm implements ObjectSerializer, ObjectDeserializer {

        @Override
        public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
            serializer.write(((LocaleString) object).toMap());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Map<String, String> values = parser.parseObject(new TypeReference<Map<String, String>>() { }.getType());
            return values == null ? null : (T) fromMap(values);
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
