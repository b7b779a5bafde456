/*
 * Stand-in for the host platform's API (not the platform): the object-relational layer: new ids for entities.
 */
package kd.bos.orm;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new id for the entity, different from every other (the store's id sequence). */
    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }
}
