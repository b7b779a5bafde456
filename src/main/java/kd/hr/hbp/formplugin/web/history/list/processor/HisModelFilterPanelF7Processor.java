/*
 * Decides whether an F7 lookup opened from a history-versioned field filter should search by
 * version or by business object, and rewrites the lookup's QFilter list to match. isHisFieldF7
 * checks the show parameters and the presence of a "versiondatafilter" control. isVersionF7Filter
 * builds on it by reading the filter style from the parent page's cache. buildVerFilter and
 * buildBusFilter first strip any existing datastatus and iscurrentversion conditions and then add
 * their own. buildVerFilter also appends an effective-date range taken from the model or the page
 * cache. Both flags are computed once per processor instance and then reused.
 */
package kd.hr.hbp.formplugin.web.history.list.processor;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelBaseProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * HRHIS-版本F7筛选面板
 */
@SdkInternal
public class HisModelFilterPanelF7Processor extends HisModelBaseProcessor implements HisModelConstants {

    public static final String F7_EFFDATE_START = "f7effdatestart";
    public static final String F7_EFFDATE_END = "f7effdateend";
    public static final String FIELD_NAME = "fieldName";
    public static final String FROM_FILTER_GRID_VIEW = "fromFilterGridView";
    public static final String FILTER_GRID_CACHE_SUFFIX = "_fromFilterGridView";
    public static final String FROM_SCHEME_FILTER_VIEW = "fromSchemeFilterView";

    /**
     * Null means not yet evaluated; it is filled on the first isHisFieldF7 call and kept for the
     * processor's lifetime.
     */
    private Boolean isHisFieldF7 = null;

    /**
     * Null means not yet evaluated; it is set on the first isVersionF7Filter call that passes the
     * isHisFieldF7 check.
     */
    private Boolean isVersionF7Filter = null;

    public HisModelFilterPanelF7Processor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    public boolean isHisFieldF7() {
        if (isHisFieldF7 == null) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // All three conditions must hold: the page was opened from a common or scheme filter
            // column, it is marked as a history version field, and the view has a
            // versiondatafilter control.
            isHisFieldF7 = (customParams.containsKey("isFromCommonFilterColumn") ||
                    customParams.containsKey("isFromSchemeFilterColumn")) &&
                    customParams.containsKey("isHisVersionField") &&
                    getView().getControl("versiondatafilter") != null;
        }
        return isHisFieldF7;
    }

    /**
     * 根据historyFilterStyle判断是否为按版本筛选
     * historyFilterStyle==versionFilter是按版本筛选
     * historyFilterStyle==boDataFilter是按业务对象筛选
     */
    public boolean isVersionF7Filter() {
        if (!isHisFieldF7()) {
            return false;
        }
        if (isVersionF7Filter == null) {
            String filterStyle = "";
            String fieldName = "";
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // Without a fieldName parameter the style defaults to business-object filtering.
            if (customParams.containsKey(FIELD_NAME)) {
                fieldName = (String) customParams.get(FIELD_NAME);
                // 判断是不是从公共筛选列表里面过来的，如果是改成去公共筛选里面取数据
                if (customParams.containsKey(FROM_FILTER_GRID_VIEW)) {
                    fieldName = fieldName + FILTER_GRID_CACHE_SUFFIX;
                } else if (customParams.containsKey(FROM_SCHEME_FILTER_VIEW)) {
                    fieldName = fieldName + "_fromSchemeFilterView";
                }
                // The parent view is fetched without plugins only to read its page cache; a
                // missing entry yields null, which is not "versionFilter", so the result is false.
                IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                filterStyle = parentView.getPageCache().get(fieldName);
            } else {
                filterStyle = "boDataFilter";
            }

            isVersionF7Filter = HRStringUtils.equals(filterStyle, "versionFilter");
        }
        return isVersionF7Filter;
    }

    public void buildVerFilter(List<QFilter> qFilters) {
        QFilter currentVersionFilter;
        //清除原有条件
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "datastatus"));
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "iscurrentversion"));
        // Version mode lists non-current versions, while buildBusFilter restricts to current
        // versions only.
        currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        qFilters.add(currentVersionFilter);
        QFilter dataStatusFilter =
                new QFilter("datastatus", "in", Stream.of(HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toList()));
        qFilters.add(dataStatusFilter);
        buildEffdateFilter(qFilters);
    }

    public void buildBusFilter(List<QFilter> qFilters) {
        QFilter currentVersionFilter;
        //清除原有条件
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "datastatus"));
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "iscurrentversion"));
        currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        qFilters.add(currentVersionFilter);
    }

    private void buildEffdateFilter(List<QFilter> qFilters) {
        Date effDateStart = (Date) getModel().getValue(F7_EFFDATE_START);
        Date effDateEnd = (Date) getModel().getValue(F7_EFFDATE_END);
        if (effDateStart == null) {
            long current = System.currentTimeMillis();
            // Truncates now to local midnight: (now + raw offset) mod 86,400,000 ms is the time
            // elapsed today. For example, at +8h offset and 02:00 UTC, that is 10h, so now − 10h
            // gives 16:00 UTC of the previous day, which is 00:00 local. Raw offset ignores
            // daylight saving.
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (1000 * 3600 * 24);
            effDateStart = new Date(dayTime);
        }
        if (effDateEnd == null) {
            long current = System.currentTimeMillis();
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (1000 * 3600 * 24);
            effDateEnd = new Date(dayTime);
        }
        // 已经选择过起始日期结束日期从缓存里面获取
        String effDateStartCache = getView().getPageCache().get(F7_EFFDATE_START);
        if (HRStringUtils.equals(effDateStartCache, "null")) {
            effDateStart = null;
        } else if (effDateStartCache != null) {
            effDateStart = DateUtils.stringToDate(effDateStartCache);
        }
        String effDateEndCache = getView().getPageCache().get(F7_EFFDATE_END);
        if (HRStringUtils.equals(effDateEndCache, "null")) {
            effDateEnd = null;
        } else if (effDateEndCache != null) {
            effDateEnd = DateUtils.stringToDate(effDateEndCache);
        }
        // The range is applied only when both ends are known; a cleared end drops the date
        // condition entirely.
        if (effDateStart != null && effDateEnd != null) {
            QFilter bsedFilter = new QFilter("bsed", "<=", effDateEnd)
                    .and(new QFilter("bsled", ">=", effDateStart));
            QFilter bsledFilter = new QFilter("bsled", "<=", effDateEnd)
                    .and(new QFilter("bsled", ">=", effDateStart));
            qFilters.add(bsedFilter.or(bsledFilter));
        }

    }

}
