/*
 * Adapts the structure-project processor to team trees, in which a project may rely on another
 * structure project. The project ID set holds the project and the project it relies on, without
 * unset zero IDs, and it fills the two placeholders of the history SQL condition. When a relied-on
 * project exists, the root org is read from that project, which is loaded once and kept in
 * relyOnStructProject. Because isProjectTeamTree returns true here, the selector is hidden and the
 * default first project is 1020 unless a subclass overrides it.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;

@ExcludeFromJacocoGeneratedReport
public class OrgTeamSpProcessor extends DefaultStructProjectProcessor {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamSpProcessor.class);

    public StringBuilder getHisSubWhereStructProjectSql() {
        // There are always two placeholders; getStructProjectSqlParamList supplies exactly two
        // values for sets of zero, one or two IDs.
        return new StringBuilder(" AND B.fstructprojectid in (?,?) ");
    }

    public List<Object> getStructProjectSqlParamList(){
        List<Object> result = new ArrayList<>();
        Set<Long> structProjectIdSet = getStructProjectIdSet();
        switch (structProjectIdSet.size()){
            case 0:
                // getStructProjectIdSet never contains 0, so this case means no project is set,
                // and 0 fills both placeholders.
                result.add(0L);
                result.add(0L);
                break;
            case 1:
                // 只有一个结构项目时两个参数都取该ID
                Long singleId = structProjectIdSet.iterator().next();
                result.add(singleId);
                result.add(singleId);
                break;
            case 2:
                // HashSet order is arbitrary, but an IN list does not depend on order.
                result.addAll(structProjectIdSet);
                break;
            // Here the result stays empty; getStructProjectIdSet in this class adds at most two
            // IDs, so a larger set could only come from an override.
            default:
                //这个方法不应该到这个分支
                LOGGER.info(String.format("setStructProjectSqlParam with more than 2 param: %s", structProjectIdSet));
        }
        return result;
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        DynamicObject structProject = getStructProject();
        Set<Long> structProjectSet = new HashSet<>();
        if (structProject != null) {
            long structProjectId = structProject.getLong("id");
            structProjectSet.add(structProjectId);
            // An unset relied-on reference reads as 0 and is removed below; for example, project 5
            // relying on 7 gives {5, 7}, and project 5 with no relied-on project gives {5}.
            long relyOnStructProjectId = structProject.getLong("relyonstructproject.id");
            structProjectSet.add(relyOnStructProjectId);
            //去除未设置的结构项目ID
            structProjectSet.removeIf(id -> id == 0L);
        }
        return structProjectSet;
    }

    @Override
    public long getDefaultFirstStructProjectId() {
        if(isProjectTeamTree()) {
            return 1020L;
        }
        return super.getDefaultFirstStructProjectId();
    }


    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        return null;
    }

    @Override
    protected boolean isStructProjectVisible() {
        if(isProjectTeamTree()) {
            return false;
        }
        return super.isStructProjectVisible();
    }

    /**
     * 是否项目小组树
     * @return boolean
     */
    protected boolean isProjectTeamTree() {
        // A subclass that returns false gets the superclass visibility and default first project
        // back.
        return true;
    }


    @Override
    public long getStructProjectRootOrgId(){
        if(hasRelyOnStructProject()){
            DynamicObject relyOnStructProject = getRelyOnStructProject();
            return relyOnStructProject.getLong("rootorg.id");
        }
        return super.getStructProjectRootOrgId();
    }

    private boolean hasRelyOnStructProject() {
        long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
        return relyOnStructProjectId!=0;
    }

    /**
     * This is assigned only while it is null, so the first load is kept for the life of this
     * processor instance.
     */
    private DynamicObject relyOnStructProject;
    private DynamicObject getRelyOnStructProject(){
        if(relyOnStructProject == null) {
            long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
            HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");
            relyOnStructProject = structProjectHelper.loadSingle(relyOnStructProjectId);
        }
        return relyOnStructProject;
    }

    @Override
    protected long getOtClassify() {
        return TreeTemplateConstants.OT_CLASS_PRO;
    }
}
