/*
 * Stand-in for the host platform's API (not the platform): one bill row of an import request: its position in the request and its values.
 */
package kd.bos.form.impt;

import java.util.Map;

public class ImportBillData {

    private final int index;
    private final Map<String, Object> data;

    public ImportBillData(int index, Map<String, Object> data) {
        this.index = index;
        this.data = data;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
