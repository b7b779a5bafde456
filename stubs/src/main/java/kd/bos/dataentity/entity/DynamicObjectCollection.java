/*
 * Stand-in for the host platform's API (not the platform): the rows of an entry, a List.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private transient Object parent;

    /** Rows of no declared type. */
    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this(type);
        this.parent = parent;
    }

    /** The object the rows belong to, when given. */
    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds and returns a new row of this entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
