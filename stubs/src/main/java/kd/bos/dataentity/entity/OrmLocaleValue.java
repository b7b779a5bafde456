/*
 * Stand-in for the host platform's API (not the platform): the value of a multi-language text field.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }
}
