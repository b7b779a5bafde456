/*
 * Stand-in for the host platform's API (not the platform): a common filter column on a date field; its type
 * is "date" or "datetime".
 */
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {

    public CommonDateFilterColumn() {
    }

    public CommonDateFilterColumn(String fieldName) {
        super(fieldName);
    }
}
