/*
 * Stand-in for the host platform's API (not the platform): what a bill is opened with on a mobile device.
 */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
