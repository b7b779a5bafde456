/*
 * Stand-in for the host platform's API (not the platform): the properties of an entity type, in order, also found by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    /** The property of this name, or null. */
    public DynamicProperty get(String name) {
        return (DynamicProperty) stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The properties holding one value each (not entries). */
    public List<ISimpleProperty> getSimpleProperties(boolean includeAll) {
        return stream().filter(p -> !(p instanceof ICollectionProperty)).map(p -> (ISimpleProperty) p).collect(Collectors.toList());
    }

    /** The properties holding rows (entries). */
    public List<ICollectionProperty> getCollectionProperties(boolean includeAll) {
        return stream().filter(p -> p instanceof ICollectionProperty).map(p -> (ICollectionProperty) p)
                .collect(Collectors.toList());
    }
}
