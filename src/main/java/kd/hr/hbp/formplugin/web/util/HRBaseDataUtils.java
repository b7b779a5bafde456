/*
 * Reads two flags from a form's custom parameters that tell HR base-data pages to leave the page
 * title alone. One applies on opening and the other after history-model operations.
 */
package kd.hr.hbp.formplugin.web.util;

import kd.bos.form.FormShowParameter;

/**
 * HR基础资料页面工具类
 *
 */
public final class HRBaseDataUtils {

    /**
     * 自定义参数：为true（或"true"）时页面保留打开时的标题，模板插件不控制标题
     */
    public static final String SKIP_CONTROL_PAGE_LABEL = "skipControlPageLabel";

    /**
     * 自定义参数：为true（或"true"）时历史模型页面操作后不控制标题
     */
    public static final String SKIP_CONTROL_PAGE_LABEL_FOR_HIS = "skipControlPageLabelForHis";

    private HRBaseDataUtils() {
    }

    /**
     * 打开页面时是否不控制标题
     */
    public static boolean skipControlPageLabel(FormShowParameter showParameter) {
        return isTrue(showParameter.getCustomParam(SKIP_CONTROL_PAGE_LABEL));
    }

    /**
     * 历史模型页面操作后是否不控制标题
     */
    public static boolean skipControlPageLabelForHis(FormShowParameter showParameter) {
        return isTrue(showParameter.getCustomParam(SKIP_CONTROL_PAGE_LABEL_FOR_HIS));
    }

    private static boolean isTrue(Object value) {
        // Only a Boolean true or the exact lowercase string "true" counts as set. Null, false,
        // "TRUE" and any other value give false.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }
}
