/*
 * Stand-in for the host platform's API (not the platform): what a base-data form is opened with.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
