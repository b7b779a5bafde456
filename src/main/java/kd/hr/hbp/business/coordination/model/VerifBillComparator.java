/*
 * Compares bill objects by the effective time and event sequence read through the coordruleparam
 * reference. compareValue gives both keys a null-last order, and the revoke link settles any
 * remaining tie.
 */
package kd.hr.hbp.business.coordination.model;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同一员工的协作单据的处理顺序：按生效时间，再按事件序号先后；同一时间同一序号时，撤销单排在被它撤销的单据之后。
 * 没有值的排在有值的之后。
 *
 */
public class VerifBillComparator implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject bill1, DynamicObject bill2) {
        int result = compareValue(bill1.get("coordruleparam.effecttime_z"), bill2.get("coordruleparam.effecttime_z"));
        if (result == 0) {
            result = compareValue(bill1.get("coordruleparam.eventseq_z"), bill2.get("coordruleparam.eventseq_z"));
        }
        if (result == 0) {
            // A revokedbillid of 0 means the bill revokes nothing. Example: bill A with id 5 and
            // bill B with revokedbillid 5, at the same time and sequence, give compare(A, B) = -1,
            // so A is processed first.
            if (bill2.getLong("revokedbillid") != 0L && bill2.getLong("revokedbillid") == bill1.getLong("id")) {
                result = -1;
            } else if (bill1.getLong("revokedbillid") != 0L && bill1.getLong("revokedbillid") == bill2.getLong("id")) {
                result = 1;
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValue(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            return value1 == null ? (value2 == null ? 0 : 1) : -1;
        }
        // Non-null values must be comparable with each other, such as two Dates, or compareTo
        // throws ClassCastException.
        return ((Comparable) value1).compareTo(value2);
    }
}
