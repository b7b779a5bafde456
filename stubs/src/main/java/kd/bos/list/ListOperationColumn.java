/*
 * Stand-in for the host platform's API (not the platform): a list column of row buttons.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends ListColumn {

    private List<OperationColItem> operationColItems = new ArrayList<>();
    private int seq;

    /** The column's field key is its key. */
    @Override
    public String getListFieldKey() {
        return getKey();
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
