package kd.hr.hbp.business.service.history.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史模型通用工具
 *
 */
public final class HisModelCommonUtil {

    private HisModelCommonUtil() {
    }

    /**
     * 取数据的单据状态status，实体没有status属性时返回null
     */
    public static String safeGetStatus(DynamicObject dataEntity) {
        if (dataEntity.getDataEntityType().getProperty("status") == null) {
            return null;
        }
        return dataEntity.getString("status");
    }
}
