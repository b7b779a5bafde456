/*
 * Lists eight page kinds, each tied to its hisPage parameter value. getEnum maps a raw parameter
 * value back to a constant.
 */
package kd.hr.hbp.common.constants.history;

import java.util.Arrays;

/**
 * 历史模型页面类型，页面值即自定义参数hisPage的取值
 *
 */
public enum HisPageEnum {

    /**
     * 非历史页面（业务数据页面）
     */
    NOT_HIS_PAGE("notHisPage"),

    /**
     * 变更页面
     */
    CHANGE_PAGE("changePage"),

    /**
     * 复制版本页面
     */
    COPY_VERSION_PAGE("copyVersionPage"),

    /**
     * 版本页面
     */
    VERSION_PAGE("versionPage"),

    /**
     * 新增版本页面
     */
    NEW_VERSION_PAGE("newVersionPage"),

    /**
     * 修订版本页面
     */
    REVISE_VERSION_PAGE("reviseVersionPage"),

    /**
     * 查看版本页面
     */
    VERSION_VIEW_PAGE("versionViewPage"),

    /**
     * 版本列表页面
     */
    VERSION_LIST_PAGE("versionListPage");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }

    /**
     * 按页面值取页面类型，未知的页面值为非历史页面
     */
    public static HisPageEnum getEnum(String page) {
        // The match is exact and case-sensitive. For example, "changePage" gives CHANGE_PAGE,
        // while "ChangePage", null or any unknown value gives NOT_HIS_PAGE.
        return Arrays.stream(values()).filter(value -> value.page.equals(page)).findFirst().orElse(NOT_HIS_PAGE);
    }
}
