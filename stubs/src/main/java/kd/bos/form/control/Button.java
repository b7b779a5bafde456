/*
 * Stand-in for the host platform's API (not the platform): a button.
 */
package kd.bos.form.control;

public class Button extends Control {
}
