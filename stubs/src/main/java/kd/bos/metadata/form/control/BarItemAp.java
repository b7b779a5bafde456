/*
 * Stand-in for the host platform's API (not the platform): the metadata of a toolbar item.
 */
package kd.bos.metadata.form.control;

public class BarItemAp {
}
