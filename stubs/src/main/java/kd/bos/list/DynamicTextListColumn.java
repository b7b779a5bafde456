/*
 * Stand-in for the host platform's API (not the platform): a list column added at run time whose text comes from a format expression over the row.
 */
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {

    private String formatExpression;
    private int seq;
    private String textAlign;

    @Override
    public String getListFieldKey() {
        return getKey();
    }

    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
