/*
 * Holds the one option a history-model operation reads from its JSON parameter, the disable date;
 * it stays null when not set.
 */
package kd.hr.hbp.common.model.history.param;

import java.util.Date;

/**
 * 历史模型操作参数，以JSON放在操作选项hisOpParam中传给操作
 *
 */
public class HisModelOPParam {

    /**
     * 停用日期
     */
    private Date disableDate;

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }
}
