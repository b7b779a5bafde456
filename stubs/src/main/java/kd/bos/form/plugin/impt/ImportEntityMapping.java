/*
 * Stand-in for the host platform's API (not the platform): how the columns of an import file map to fields: the columns of the file's sheet, by field key, each with its header.
 */
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {

    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    /** The columns, from the headers of the sheet by field key. */
    public ImportEntityMapping(Map<String, String> headers) {
        headers.forEach((key, header) -> cols.put(key, new ColInfo(header)));
    }

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** A column of the file. */
    public static class ColInfo {

        private final String displayName;

        public ColInfo(String displayName) {
            this.displayName = displayName;
        }

        /** The column's header. */
        public String getDisplayName() {
            return displayName;
        }
    }
}
