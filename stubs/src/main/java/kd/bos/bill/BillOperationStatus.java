/*
 * Stand-in for the host platform's API (not the platform): the status a bill is shown in; the first three match OperationStatus.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), SUBMIT(3), AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
