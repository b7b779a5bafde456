/*
 * Stand-in for the host platform's API (not the platform): what base data is opened with on a mobile device.
 */
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

public class MobileBaseShowParameter extends MobileBillShowParameter {
}
