/*
 * Stand-in for the host platform's API (not the platform): a property holding one value.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
