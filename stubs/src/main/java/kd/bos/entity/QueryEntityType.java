/*
 * Stand-in for the host platform's API (not the platform): the entity type of a query (a view joining entities).
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }
}
