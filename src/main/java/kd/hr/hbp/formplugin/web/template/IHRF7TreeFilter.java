/*
 * Declares a tree F7 list's app and cloud field keys, plus default filter builders. getHRAppFilter
 * restricts the app field to the ids passed in the hr_bizappids page param, or to all HR apps when
 * that param is absent. getCustomFilter adds nothing unless overridden.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR树形F7列表的过滤：列表的应用、云字段，以及列表加载时的基础过滤条件
 */
public interface IHRF7TreeFilter {

    /**
     * 列表的应用字段
     */
    String getBizAppId();

    /**
     * 列表的云字段
     */
    String getCloudId();

    /**
     * 自定义的过滤条件，有时只加该条件；缺省没有，实现类可复写
     *
     * @param listShowParameter 列表参数
     */
    default QFilter getCustomFilter(ListShowParameter listShowParameter) {
        return null;
    }

    /**
     * HR应用过滤：应用字段在HR应用（页面参数hr_bizappids，没有时为全部HR应用，含扩展应用）中；没有应用字段时为null
     *
     * @param listShowParameter 列表参数
     */
    @SuppressWarnings("unchecked")
    default QFilter getHRAppFilter(ListShowParameter listShowParameter) {
        // A null result means no app filter; it is returned when the list has no app field.
        if (HRStringUtils.isEmpty(getBizAppId())) {
            return null;
        }
        String appIds = (String) listShowParameter.getCustomParam("hr_bizappids");
        // The param is read as a JSON array string, e.g. "[\"a\",\"b\"]" gives {a, b}; null or
        // empty falls back to the full HR app list.
        Set<String> hrAppIds = HRStringUtils.isEmpty(appIds) ? HRAppServiceHelper.getAllHRAppIds(false)
                : SerializationUtils.fromJsonString(appIds, Set.class);
        return new QFilter(getBizAppId(), "in", hrAppIds);
    }
}
