/*
 * Stand-in for the host platform's API (not the platform): a property that holds one value, such as a primary key.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
