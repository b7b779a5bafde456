/*
 * Maps each role constant to the field key a particular form uses for that role, and holds the
 * current base-data id of those fields. The three name-list methods translate fixed subsets of
 * roles through roleFieldNames in a fixed order, so a role missing from the map appears as a null
 * element rather than being skipped. fieldValueMap is handed out live for callers to fill, and
 * getFieldValue reads it back with 0 standing for no value. The two flags are only stored here;
 * the filtering and linkage they control happen in callers.
 */
package kd.hr.hbp.common.odc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 岗位、任职资格相关字段的配置：各角色对应的字段标识，以及字段的当前值（基础资料id，0为空）
 *
 */
public class FieldNameInfo {

    /**
     * These constants are the keys of roleFieldNames; the values are the field identifiers of the
     * form at hand.
     */
    public static final String POSITION = "position";
    public static final String ADMIN_ORG = "adminorg";
    public static final String JOB = "job";
    public static final String JOB_SCM = "jobscm";
    public static final String JOB_SCM_ORG = "jobscmorg";
    public static final String JOB_GRADE_SCM = "jobgradescm";
    public static final String JOB_LEVEL_SCM = "joblevelscm";
    public static final String JOB_GRADE = "jobgrade";
    public static final String JOB_LEVEL = "joblevel";

    /**
     * 角色对应的字段标识
     */
    private final Map<String, String> roleFieldNames;

    /**
     * 任职资格是否跟随组织设计：true按业务组织过滤，false按当前用户的权限过滤
     */
    private final boolean followOrgDesign;

    /**
     * 字段值改变时是否联动
     */
    private final boolean doPropertychange;

    /**
     * 字段的当前值
     */
    private final Map<String, Long> fieldValueMap = new HashMap<>(16);

    /**
     * @param roleFieldNames   角色（本类的常量）对应的字段标识
     * @param followOrgDesign  任职资格是否跟随组织设计
     * @param doPropertychange 字段值改变时是否联动
     */
    public FieldNameInfo(Map<String, String> roleFieldNames, boolean followOrgDesign, boolean doPropertychange) {
        // The role map is kept by reference, so later edits by the caller change what every getter
        // and name list returns.
        this.roleFieldNames = roleFieldNames;
        this.followOrgDesign = followOrgDesign;
        this.doPropertychange = doPropertychange;
    }

    /**
     * 全部字段
     */
    public List<String> getFieldNames() {
        // Nine roles in this fixed order; the result always has nine entries, even when some roles
        // map to null.
        return names(POSITION, ADMIN_ORG, JOB, JOB_SCM, JOB_SCM_ORG, JOB_GRADE_SCM, JOB_LEVEL_SCM, JOB_GRADE, JOB_LEVEL);
    }

    /**
     * 选择前需过滤的字段
     */
    public List<String> getRegisterFieldNames() {
        // The nine roles minus admin org and job scheme org, which leaves seven entries.
        return names(POSITION, JOB, JOB_SCM, JOB_GRADE_SCM, JOB_LEVEL_SCM, JOB_GRADE, JOB_LEVEL);
    }

    /**
     * 值改变时需联动的字段
     */
    public List<String> getPropertyChangedFieldNames() {
        // Also drops the job scheme role, which leaves six entries: position, job, the grade and
        // level scheme roles, and job grade and level.
        return names(POSITION, JOB, JOB_GRADE_SCM, JOB_LEVEL_SCM, JOB_GRADE, JOB_LEVEL);
    }

    private List<String> names(String... roles) {
        // Collectors.toList accepts null elements, so a role absent from the map yields null at
        // its position. For example, a map without JOB_GRADE gives null as the eighth element of
        // getFieldNames.
        return Arrays.stream(roles).map(roleFieldNames::get).collect(Collectors.toList());
    }

    public Map<String, Long> getFieldValueMap() {
        return fieldValueMap;
    }

    /**
     * 字段的当前值，没有时为0
     */
    public long getFieldValue(String fieldName) {
        // A missing key and a key mapped to null both give 0L, which matches the convention that 0
        // means an empty base-data field.
        Long value = fieldValueMap.get(fieldName);
        return value == null ? 0L : value;
    }

    public String getPositionFieldName() {
        return roleFieldNames.get(POSITION);
    }

    public String getAdminOrgFieldName() {
        return roleFieldNames.get(ADMIN_ORG);
    }

    public String getJobFieldName() {
        return roleFieldNames.get(JOB);
    }

    public String getJobScmFieldName() {
        return roleFieldNames.get(JOB_SCM);
    }

    public String getJobScmOrgFieldName() {
        return roleFieldNames.get(JOB_SCM_ORG);
    }

    public String getJobGradeScmFieldName() {
        return roleFieldNames.get(JOB_GRADE_SCM);
    }

    public String getJobLevelScmFieldName() {
        return roleFieldNames.get(JOB_LEVEL_SCM);
    }

    public String getJobGradeFieldName() {
        return roleFieldNames.get(JOB_GRADE);
    }

    public String getJobLevelFieldName() {
        return roleFieldNames.get(JOB_LEVEL);
    }

    public boolean isFollowOrgDesign() {
        return followOrgDesign;
    }

    public boolean isDoPropertychange() {
        return doPropertychange;
    }

    @Override
    public String toString() {
        // Prints the role map, both flags and the current values.
        return "fields=" + roleFieldNames + ", followOrgDesign=" + followOrgDesign + ", doPropertychange="
                + doPropertychange + ", values=" + fieldValueMap;
    }
}
