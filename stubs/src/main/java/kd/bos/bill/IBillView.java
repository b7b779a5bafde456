/*
 * Stand-in for the host platform's API (not the platform): a shown bill.
 */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
