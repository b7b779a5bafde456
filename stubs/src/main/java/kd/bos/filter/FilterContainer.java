/*
 * Stand-in for the host platform's API (not the platform): the filter panel of a list, a control (its lookups open
 * with it as the control that asked).
 */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
}
