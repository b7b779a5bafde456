/*
 * Stand-in for the host platform's API (not the platform): a field of an entity as a form handles it.
 */
package kd.bos.entity.property;

public interface IFieldHandle {

    /** Whether a copy of a record takes the field's value. */
    boolean isCopyable();
}
