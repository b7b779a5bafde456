/*
 * Handles timelines where periods must not overlap. add and modify share cut, which deletes
 * periods the new one covers and trims those it partly overlaps. In the no-interruption mode, cut
 * also makes the neighbours touch the new period. delete adjusts only in that mode. Changed
 * periods are the dataList objects themselves, modified in place and recorded once by setDate.
 * dataList must be sorted by startdate, since cut takes the last earlier period as prev and the
 * first later one as next.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 不可重叠时间轴的处理器（日期按天，首尾含）。
 * 新增、修订：被新时间段完全覆盖的时间段删除；部分重叠的切割，开始早于新时间段的结束于新时间段开始的前一天，
 * 其余的开始于新时间段结束的后一天。不可中断模式下，新时间段前后相邻的时间段再与之首尾相接。
 * 删除：不可中断模式下，前一段的enddate调整为后一段startdate的前一天，没有后一段时为被删除数据的enddate。
 *
 */
public class NoOverlapTimelineHandler implements ITimelineHandler {

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    /**
     * Used only to look up display names for error messages.
     */
    private final String entityNumber;

    /**
     * Decides whether gaps are closed as well, which happens only for NOINTERRUPTION_NOOVERLAP.
     */
    private final TimelineModelTypeEnum modelType;

    public NoOverlapTimelineHandler(String entityNumber, TimelineModelTypeEnum modelType) {
        this.entityNumber = entityNumber;
        this.modelType = modelType;
    }

    @Override
    public TimelineHandlerResult add(DynamicObject newData, List<DynamicObject> dataList, boolean validate) {
        return cut(newData, dataList, validate);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject changedData, List<DynamicObject> dataList, boolean validate) {
        return cut(changedData, dataList, validate);
    }

    @Override
    public TimelineHandlerResult delete(long id, List<DynamicObject> dataList, boolean validate) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        int index = 0;
        // Linear search by id; index equals the size when the id is not in the list.
        while (index < dataList.size() && dataList.get(index).getLong("id") != id) {
            index++;
        }
        // Nothing changes when gaps are allowed, when the deleted period is first and has no
        // predecessor, or when the id was not found.
        if (modelType != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP || index == 0 || index == dataList.size()) {
            return result;
        }
        // Example: with Jan 1–31, Feb 1–28 and Mar 1–31, deleting February makes January end Feb
        // 28, the day before Mar 1. Deleting March, the last period, makes February end Mar 31,
        // March's own end date.
        Date prevEnd = index + 1 < dataList.size()
                ? HRDateTimeUtils.addDay(dataList.get(index + 1).getDate(START_DATE), -1L)
                : dataList.get(index).getDate(END_DATE);
        setDate(result, dataList.get(index - 1), END_DATE, prevEnd);
        return result;
    }

    /**
     * 切割与新时间段重叠的其他时间段（按id排除数据本身）
     */
    private TimelineHandlerResult cut(DynamicObject data, List<DynamicObject> dataList, boolean validate) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        Date start = data.getDate(START_DATE);
        Date end = data.getDate(END_DATE);
        // Invalid dates produce an error only when validate is true; otherwise an empty result is
        // returned and nothing is changed.
        if (start == null || end == null || start.after(end)) {
            if (validate) {
                result.getErrorMsgList().add(getRuleErrorMsg(start, end));
            }
            return result;
        }
        DynamicObject prev = null;
        DynamicObject next = null;
        for (DynamicObject period : dataList) {
            // Skips the data's own entry, such as the stored copy of a period being modified, so
            // it is not cut against itself.
            if (period.getLong("id") == data.getLong("id")) {
                continue;
            }
            Date periodStart = period.getDate(START_DATE);
            Date periodEnd = period.getDate(END_DATE);
            // Inclusive containment: a period lying wholly within start–end is deleted.
            if (!periodStart.before(start) && !periodEnd.after(end)) {
                result.getDeletedDataList().add(period);
            } else if (periodStart.before(start)) {
                prev = period;
                if (!periodEnd.before(start)) {
                    setDate(result, period, END_DATE, HRDateTimeUtils.addDay(start, -1L));
                }
            } else if (next == null) {
                next = period;
                if (!periodStart.after(end)) {
                    setDate(result, period, START_DATE, HRDateTimeUtils.addDay(end, 1L));
                }
            }
        }
        // 不可中断：前一段结束于新时间段开始的前一天，后一段开始于新时间段结束的后一天
        if (modelType == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            // Closes gaps as well. Example: prev Jan 1–31 and a new start of Feb 10 give prev an
            // end of Feb 9, though it did not overlap.
            if (prev != null) {
                setDate(result, prev, END_DATE, HRDateTimeUtils.addDay(start, -1L));
            }
            if (next != null) {
                setDate(result, next, START_DATE, HRDateTimeUtils.addDay(end, 1L));
            }
        }
        return result;
    }

    private String getRuleErrorMsg(Date start, Date end) {
        Map<String, String> names = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(
                EntityMetadataCache.getDataEntityType(entityNumber));
        if (start == null || end == null) {
            return String.format(ResManager.loadKDString("%s不能为空。", "NoOverlapTimelineHandler_0",
                    "hrmp-hbp-business"), names.get(start == null ? START_DATE : END_DATE));
        }
        return String.format(ResManager.loadKDString("%1$s不能晚于%2$s。", "NoOverlapTimelineHandler_1",
                "hrmp-hbp-business"), names.get(START_DATE), names.get(END_DATE));
    }

    /**
     * 日期有变化时改写时间段并记入结果
     */
    private void setDate(TimelineHandlerResult result, DynamicObject period, String key, Date date) {
        // An unchanged date records nothing, so the result lists only real changes.
        if (date.equals(period.getDate(key))) {
            return;
        }
        period.set(key, date);
        // The contains check keeps a period listed once when both the trimming and the gap-closing
        // step set it.
        if (!result.getChangedDataList().contains(period)) {
            result.getChangedDataList().add(period);
        }
    }
}
