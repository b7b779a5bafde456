/*
 * Holds one unmodifiable list of two toolbar button keys for the data-fix list page. Calling add
 * or remove on it throws UnsupportedOperationException.
 */
package kd.hr.hbp.common.constants.hdtc.hrbm.datafix;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 数据修复常量
 *
 */
public final class DataFixConstants {

    /**
     * 数据修复列表页面保留的平台默认按钮（刷新、退出），工具栏的其他按钮被移除
     */
    public static final List<String> NEED_REMOVE_BTN_LIST =
            Collections.unmodifiableList(Arrays.asList("tblrefresh", "tblclose"));

    private DataFixConstants() {
    }
}
