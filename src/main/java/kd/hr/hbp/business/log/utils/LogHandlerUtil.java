/*
 * Reads the log rows of one log entity that match the given filters and returns one page of them.
 * The page is cut in memory, after the full result has been loaded.
 */
package kd.hr.hbp.business.log.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 日志查询工具（如历史模型修订日志hbp_hismodellog、时间轴日志hbp_timelinelog）
 *
 */
public final class LogHandlerUtil {

    private LogHandlerUtil() {
    }

    /**
     * 按条件查询日志，行按日志写入的先后排列
     *
     * @param logEntity    日志实体
     * @param selectFields 查询字段，逗号分隔
     * @param filters      条件
     * @param limit        最多返回的行数，小于0时不限
     * @param start        跳过的行数
     * @return 只含查询字段的日志行
     */
    public static DynamicObjectCollection queryLog(String logEntity, String selectFields, QFilter[] filters, int limit, int start) {
        // Loads every matching row, with "id" passed as the ordering, before any paging is
        // applied.
        DynamicObjectCollection rows = new HRBaseServiceHelper(logEntity).queryOriginalCollection(selectFields, filters, "id");
        // Keeps the offset within 0..size, so a negative start reads from the first row and a
        // start past the end gives an empty page.
        int from = Math.min(Math.max(start, 0), rows.size());
        // A negative limit takes all remaining rows; otherwise the end is capped at size, e.g. 12
        // rows, start 10 and limit 5 give rows 10 and 11.
        int to = limit < 0 ? rows.size() : Math.min(from + limit, rows.size());
        List<DynamicObject> page = rows.subList(from, to);
        DynamicObjectCollection result = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        result.addAll(page);
        return result;
    }
}
