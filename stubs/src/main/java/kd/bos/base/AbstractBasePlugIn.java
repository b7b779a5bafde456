/*
 * Stand-in for the host platform's API (not the platform): the base of base-data plug-ins.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
