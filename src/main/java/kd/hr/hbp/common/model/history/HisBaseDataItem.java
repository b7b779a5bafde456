/*
 * An immutable cache key made from an imported basedata item and an effective date. Two keys are
 * equal exactly when both parts are equal, so one reference value at one date maps to one entry.
 */
package kd.hr.hbp.common.model.history;

import java.util.Date;
import java.util.Objects;

import kd.bos.entity.datamodel.BasedataItem;

/**
 * 历史模型导入中基础资料引用的缓存键：导入的基础资料项加上生效日期，
 * 同一基础资料值在同一生效日期下只需查询一次
 *
 */
public class HisBaseDataItem {

    /**
     * 导入的基础资料项
     */
    private final BasedataItem basedataItem;

    /**
     * 生效日期
     */
    private final Date effDate;

    public HisBaseDataItem(BasedataItem basedataItem, Date effDate) {
        this.basedataItem = basedataItem;
        this.effDate = effDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HisBaseDataItem)) {
            return false;
        }
        HisBaseDataItem other = (HisBaseDataItem) obj;
        // Objects.equals tolerates null in either part. Date equality compares milliseconds, so
        // the same day at two different times gives two different keys.
        return Objects.equals(basedataItem, other.basedataItem) && Objects.equals(effDate, other.effDate);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields that equals compares, which keeps the class
        // valid as a HashMap key.
        return Objects.hash(basedataItem, effDate);
    }
}
