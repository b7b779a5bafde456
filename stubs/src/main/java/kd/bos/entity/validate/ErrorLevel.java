/*
 * Stand-in for the host platform's API (not the platform): how serious a validation message is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
