/*
 * Stand-in for the host platform's API (not the platform): the entity type of a bill, which names
 * its bill status field.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billStatus;

    public BillEntityType(String name, String billStatus) {
        super(name);
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
