/*
 * Stand-in for the host platform's API (not the platform): the property that holds the values of a row in each language.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty(String name, LocaleString displayName) {
        super(name, LOCALE_TEXT, displayName);
    }
}
