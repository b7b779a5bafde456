/*
 * Stand-in for the host platform's API (not the platform): a text with one value per language.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
