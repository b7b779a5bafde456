/*
 * Adapts the structure-project processor to a single administrative structure project. Both the
 * history SQL condition and the project ID set use only that one project's ID. The project
 * selector follows the struct_project_visible parameter when the caller passes one. Without it,
 * the selector is shown only when a non-system-preset structure project with the admin
 * classification exists. The classify filter and the default first project both use the fixed ID
 * 1010.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class AdminOrgSpProcessor extends DefaultStructProjectProcessor {

    public StringBuilder getHisSubWhereStructProjectSql() {
        // The one placeholder is filled by the single value from getStructProjectSqlParamList, so
        // the two methods must change together.
        return new StringBuilder("  AND B.fstructprojectid = ?  ");
    }

    public List<Object> getStructProjectSqlParamList(){
        List<Object> result = new ArrayList<>();
        result.add(getStructProject().getLong("id"));
        return result;
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        DynamicObject structProject = getStructProject();
        Set<Long> structProjectSet = new HashSet<>();
        if (structProject != null) {
            long structProjectId = structProject.getLong("id");
            structProjectSet.add(structProjectId);
        }
        return structProjectSet;
    }

    @Override
    protected boolean isStructProjectVisible() {
        //取前端传参
        String customParam = Objects.toString(getView().getFormShowParameter().getCustomParam("struct_project_visible"), null);
        // A missing or empty parameter means the caller made no choice, so visibility falls back
        // to the database check.
        if (HRStringUtils.isEmpty(customParam)) {
            //初始化时设置
            return existNonSystemAdminStructProject();
        }
        return getBooleanCustomParam("struct_project_visible",false);
    }

    private boolean existNonSystemAdminStructProject() {
        HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");
        // Both enable values 1 and 0 are accepted, so only the preset flag and the classification
        // narrow the query.
        QFilter enableFilter = new QFilter("enable", "in", new String[]{"1", "0"});
        QFilter nonSysPreset = new QFilter("issyspreset", "=", '0');
        QFilter adminClassifyFilter = new QFilter("otclassify", "=", TreeTemplateConstants.OT_CLASS_ADMIN);
        DynamicObject[] structProjects = structProjectHelper.query("id", new QFilter[]{enableFilter, nonSysPreset, adminClassifyFilter});
        // Only IDs are loaded, and a single matching row is enough to show the selector.
        return structProjects.length > 0;
    }

    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        return new QFilter("otclassify.id", "=", TreeTemplateConstants.OT_CLASS_ADMIN);
    }

    @Override
    public long getDefaultFirstStructProjectId() {
        return 1010L;
    }
}
