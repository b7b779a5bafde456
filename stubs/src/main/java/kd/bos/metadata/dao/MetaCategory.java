/*
 * Stand-in for the host platform's API (not the platform): the kinds of metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
