/*
 * Stand-in for the host platform's API (not the platform): a date filter column of a mobile list; its type is
 * "date" or "datetime".
 */
package kd.bos.filter.mcontrol;

import kd.bos.filter.CommonDateFilterColumn;

public class MobCommonDateFilterColumn extends CommonDateFilterColumn {

    public MobCommonDateFilterColumn() {
    }

    public MobCommonDateFilterColumn(String fieldName) {
        super(fieldName);
    }
}
