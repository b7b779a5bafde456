/*
 * Stores structure-project ids on a form's show parameter under a key built from a fixed prefix
 * and the property key, then re-caches the show parameter.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.form.IFormView;

/**
 * 数据权限自定义参数工具：把结构方案等权限参数放到页面参数上，供数据权限使用
 *
 */
public final class PermCustomParamUtil {

    /**
     * 按属性指定结构方案的数据权限参数前缀
     */
    private static final String STRUCT_PROJECT_PROP_PREFIX = "hr_dataperm_structprojectid_prop_";

    private PermCustomParamUtil() {
    }

    /**
     * 设置属性propKey的结构方案ID，覆盖页面上原有的该属性结构方案参数；属性为空时不设置
     */
    public static void setStructProjectParam(IFormView view, String propKey, Collection<Long> structProjectIds) {
        // An empty collection is not skipped and is stored as an empty list; only a null
        // collection or an empty key returns early.
        if (HRStringUtils.isEmpty(propKey) || structProjectIds == null) {
            return;
        }
        // The ids are copied into a new ArrayList, so later changes to the caller's collection do
        // not reach the stored parameter. An existing value under the same key is overwritten.
        view.getFormShowParameter().setCustomParam(STRUCT_PROJECT_PROP_PREFIX + propKey, new ArrayList<>(structProjectIds));
        // The custom parameter was set on the object getFormShowParameter returned, and this call
        // caches that changed parameter.
        view.cacheFormShowParameter();
    }
}
