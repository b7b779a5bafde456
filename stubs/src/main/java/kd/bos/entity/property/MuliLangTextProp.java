/*
 * Stand-in for the host platform's API (not the platform): a text field with one value per language.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, LocaleString displayName) {
        super(name, LOCALE_TEXT, displayName);
    }
}
