/*
 * Stand-in for the host platform's API (not the platform): a time-of-day field.
 */
package kd.bos.entity.property;

public class TimeProp {
}
