/*
 * Stand-in for the host platform's API (not the platform): a field that refers to base data.
 */
package kd.bos.entity.property;

public interface IBasedataField {

    String getBaseEntityId();
}
