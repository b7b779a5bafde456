/*
 * Stand-in for the host platform's API (not the platform): a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** The value of this property in the object. */
    Object getValue(DynamicObject dataEntity);

    int getOrdinal();

    String getAlias();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
