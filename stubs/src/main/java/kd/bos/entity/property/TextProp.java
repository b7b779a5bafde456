/*
 * Stand-in for the host platform's API (not the platform): a text field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {

    public TextProp(String name, LocaleString displayName) {
        super(name, TEXT, displayName);
    }
}
