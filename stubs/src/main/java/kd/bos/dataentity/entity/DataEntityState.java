/*
 * Stand-in for the host platform's API (not the platform): the change state of one data entity.
 * Dirty properties are those set since the dirty flag was last cleared; business-changed
 * properties are those whose value differs from the value held when the entity was last marked
 * unchanged (after it was loaded or shown). A row added to an entry after that is push-changed.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObject owner;
    private final transient Set<IDataEntityProperty> dirty = new LinkedHashSet<>();
    private final Map<String, Object> unchanged = new HashMap<>();
    private boolean fromDatabase;
    private boolean pushChanged;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void markDirty(IDataEntityProperty property) {
        dirty.add(property);
    }

    public void setDirty(boolean value) {
        if (!value) {
            dirty.clear();
        }
    }

    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return new ArrayList<>(dirty);
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> changed = new ArrayList<>();
        for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
            if (!(owner.get(property.getName()) instanceof DynamicObjectCollection)
                    && !Objects.equals(unchanged.get(property.getName()), owner.get(property.getName()))) {
                changed.add(property);
            }
        }
        return changed;
    }

    /** Takes the current values, and the rows of the entries, as the unchanged state. */
    public void markUnchanged() {
        pushChanged = false;
        for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
            Object value = owner.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> row.getDataEntityState().markUnchanged());
            } else {
                unchanged.put(property.getName(), value);
            }
        }
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks the property of this ordinal changed by the user or not, against the unchanged state. */
    public void setBizChanged(int ordinal, boolean changed) {
        IDataEntityProperty property = owner.getDataEntityType().getProperties().get(ordinal);
        if (!changed) {
            unchanged.put(property.getName(), owner.get(property.getName()));
        } else {
            unchanged.remove(property.getName());
        }
    }

    /** Marks every property of the object changed by the user (true) or not. */
    public void setBizChanged(boolean changed) {
        for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
            setBizChanged(property.getOrdinal(), changed);
        }
    }

    /** Marks the properties whose ordinals are the set bits of the flags changed by the user. */
    public void setBizChangeFlags(long[] flags) {
        for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
            int ordinal = property.getOrdinal();
            boolean set = ordinal / 64 < flags.length && (flags[ordinal / 64] & (1L << (ordinal % 64))) != 0;
            if (set) {
                setBizChanged(ordinal, true);
            }
        }
    }
}
