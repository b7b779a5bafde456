/*
 * Stand-in for the host platform's API (not the platform): a property holding a collection of rows.
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
