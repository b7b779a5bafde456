/*
 * Stand-in for the host platform's API (not the platform): a tip shown with a control: title, content and icon.
 */
package kd.bos.entity;

public class Tips {
}
