/*
 * Collects the outcome of a timeline check in three lists. Callers fill and read them through the
 * getters, since each getter returns the live list. hasError and hasDataChanged only test whether
 * the lists are empty.
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 时间轴处理结果：违反时间段规则的错误信息，以及因本次新增、修订或删除而要调整日期或删除的相邻时间段
 *
 */
public class TimelineHandlerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> errorMsgList = new ArrayList<>(2);

    private final List<DynamicObject> changedDataList = new ArrayList<>(2);

    private final List<DynamicObject> deletedDataList = new ArrayList<>(2);

    public boolean hasError() {
        return !errorMsgList.isEmpty();
    }

    /**
     * 是否有相邻时间段要调整日期或删除
     */
    public boolean hasDataChanged() {
        // True when at least one period is to be adjusted or deleted, whether or not errors were
        // recorded.
        return !changedDataList.isEmpty() || !deletedDataList.isEmpty();
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    /**
     * 要调整日期的时间段（已带调整后的startdate、enddate）
     */
    public List<DynamicObject> getChangedDataList() {
        return changedDataList;
    }

    /**
     * 要删除的时间段（被完全覆盖）
     */
    public List<DynamicObject> getDeletedDataList() {
        return deletedDataList;
    }
}
