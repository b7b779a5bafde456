/*
 * Stand-in for the host platform's API (not the platform): the style of one list cell: its field, row and text colour;
 * setStyles takes what was set into the cell's styles.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class CellStyle {

    private String fieldKey;
    private int row;
    private String foreColor;
    private Map<String, Object> styles = new HashMap<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** Takes the style set so far (the text colour) into the cell's styles. */
    public void setStyles() {
        styles = new HashMap<>();
        if (foreColor != null) {
            styles.put("foreColor", foreColor);
        }
    }

    public Map<String, Object> getStyles() {
        return styles;
    }
}
