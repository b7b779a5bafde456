/*
 * Stand-in for the host platform's API (not the platform): how a list column sorts.
 */
package kd.bos.entity.filter;

public enum SortType {
    ASC,
    DESC,
    NotOrder
}
