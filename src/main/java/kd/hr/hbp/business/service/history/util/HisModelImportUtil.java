/*
 * Builds the per-user suffix for import cache keys from the current request context, so different
 * users' imports keep separate cache entries.
 */
package kd.hr.hbp.business.service.history.util;

import kd.bos.context.RequestContext;

/**
 * 历史模型导入工具
 *
 */
public final class HisModelImportUtil {

    private HisModelImportUtil() {
    }

    /**
     * 导入缓存键的后缀：导入人（当前用户id），一次导入中不变
     */
    public static String getImportCacheKeySuffix() {
        // Needs an active request context; two imports by the same user get the same suffix.
        return String.valueOf(RequestContext.get().getCurrUserId());
    }
}
