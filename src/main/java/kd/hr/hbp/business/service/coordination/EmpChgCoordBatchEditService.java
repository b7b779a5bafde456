/*
 * Builds bill objects for a batch save or operation. It loads the selected bills and copies edited
 * grid values onto them, matching grid rows to bills by id.
 */
package kd.hr.hbp.business.service.coordination;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工变动协作批量编辑服务
 *
 */
public final class EmpChgCoordBatchEditService {

    private EmpChgCoordBatchEditService() {
    }

    /**
     * 构建要保存或执行操作的数据：加载所选单据，把表格中同一单据（行id即单据id）可编辑字段的值写入。
     * 可编辑字段为查询字段中除默认字段外、单据与表格都有的字段。
     *
     * @param selectIds          单据id
     * @param entityNumber       单据实体
     * @param entryRows          表格行
     * @param queryFields        查询字段
     * @param defaultQueryFields 默认字段（只读）
     * @return 单据数据
     */
    public static DynamicObject[] getOperateData(List<Long> selectIds, String entityNumber, DynamicObjectCollection entryRows,
                                                 List<String> queryFields, List<String> defaultQueryFields) {
        // Only the query fields are loaded, and only bills whose id is in selectIds come back;
        // grid rows with no loaded bill are ignored.
        DynamicObject[] bills = new HRBaseServiceHelper(entityNumber).load(String.join(",", queryFields),
                new QFilter[]{new QFilter("id", "in", selectIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : entryRows) {
                // Every row is compared with every bill; if several rows carry the same id, the
                // values of the last one win.
                if (row.getLong("id") != bill.getLong("id")) {
                    continue;
                }
                for (String field : queryFields) {
                    // Read-only default fields are skipped, and a field missing from either the
                    // bill type or the row type is neither read nor set.
                    if (!defaultQueryFields.contains(field) && bill.getDynamicObjectType().getProperty(field) != null
                            && row.getDynamicObjectType().getProperty(field) != null) {
                        bill.set(field, row.get(field));
                    }
                }
            }
        }
        return bills;
    }
}
