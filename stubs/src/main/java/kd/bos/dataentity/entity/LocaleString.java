/*
 * Stand-in for the host platform's API (not the platform): a text with one value per language.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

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
}
