/*
 * Holds the org team class ids (1010, 1020, 1030), the length of a first-level structure code plus
 * its separator, and a page cache key for structure project ids.
 */
package kd.hr.hbp.common.constants.org;

/**
 * 组织树模板常量
 *
 */
public final class TreeTemplateConstants {

    /**
     * 组织团队分类：行政组织
     */
    public static final long OT_CLASS_ADMIN = 1010L;

    /**
     * 组织团队分类：项目团队
     */
    public static final long OT_CLASS_PRO = 1020L;

    /**
     * 组织团队分类：工作小组
     */
    public static final long OT_CLASS_WORK_GROUP = 1030L;

    /**
     * 一级结构编码（12位）加分隔符“!”的长度
     */
    public static final int LONG_NUMBER_AND_SPLIT_LENGTH = 13;

    /**
     * 页面缓存：组织树所用的结构方案ID（JSON数组）
     */
    public static final String CACHE_STRUCT_PROJECT_IDS = "struct_project_ids";

    /**
     * The private constructor stops instantiation; only the constants are used.
     */
    private TreeTemplateConstants() {
    }
}
