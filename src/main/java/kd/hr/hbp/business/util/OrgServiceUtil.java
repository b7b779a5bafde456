/*
 * Finds the root organisation id of the administrative structure project by querying
 * haos_structproject for id TreeTemplateConstants.OT_CLASS_ADMIN, giving 0 when no record exists.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;

/**
 * 组织服务工具
 *
 */
public final class OrgServiceUtil {

    private OrgServiceUtil() {
    }

    /**
     * 行政组织树的根组织ID：行政组织结构方案（预置方案1010）的根组织，未初始化时为0
     */
    public static Long getAdminRootOrgId() {
        DynamicObject structProject = new HRBaseServiceHelper("haos_structproject").queryOne("rootorg",
                new QFilter[]{new QFilter("id", "=", TreeTemplateConstants.OT_CLASS_ADMIN)});
        return structProject == null ? 0L : structProject.getLong("rootorg.id");
    }
}
