/*
 * Stand-in for the host platform's API (not the platform): one bill row of an import batch: its data and where it started in the file.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.entityMapping = entityMapping;
    }

    /** The row's values by field key (a base-data value as a map of id, number, name or importprop). */
    public JSONObject getData() {
        return data;
    }

    /** The row of the file the bill starts on. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The columns of the file's sheet. */
    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
