/*
 * Turns the filters that an opener passed to a workbench list into default values of the list's
 * filter panel, then keeps those same filters from being applied a second time.
 * filterContainerInit reads each QFilter from the list show parameter and fills or adds the
 * matching filter column. It also records the serialized text of every filter in the custom
 * params, once per page, guarded by a page cache marker. setFilter later drops any filter whose
 * text is in that record before the base class builds the query, so the user can change the
 * prefilled values freely. beforeClosed clears a jumpPageFlag marker on the parent page.
 */
package kd.hr.hbp.formplugin.web.workbench.design;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 工作台公共列表插件
 */
public class WbCommonListPlugin extends AbstractListPlugin {

    private static final Log LOG = LogFactory.getLog(WbCommonListPlugin.class);
    /**
     * This key is used twice: as the custom param that holds the serialized filters to drop, and
     * as the page cache key of the once-only marker.
     */
    private static final String FORM_WORKBENCH_FILTERS = "formWorkbench_filters";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        List<String> needRemoveFilters = new ArrayList<>(10);
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            List<String> stringList = new ArrayList<>(10);
            Object value = qFilter.getValue();
            // Collection values such as in-lists become strings, for example ids 1 and 2 give "1"
            // and "2"; any other value leaves the list empty.
            if (value instanceof Collection) {
                stringList = ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.toList());
            }
            FilterColumn filterColumn = args.getFilterColumn(property);
            if (filterColumn != null) {
                if ("schemefilterview".equals(filterColumn.getParentViewKey())) {
                    // 替换高级过滤方案的高级字段
                    String fieldName = filterColumn.getFieldName();
                    // The replacement column keeps the old column's field, entity type and
                    // caption, and carries the passed values as its defaults.
                    CommonFilterColumn newCreateFilter = new CommonFilterColumn(fieldName);
                    newCreateFilter.setEntityType(filterColumn.getEntityType());
                    newCreateFilter.setCaption(filterColumn.getCaption());
                    // A Date is not a Collection, so the list is still empty here; it ends up
                    // holding the start date and, for a nested range, also the end date.
                    if (value instanceof Date) {
                        String type = filterColumn.getType();
                        if ("datetime".equalsIgnoreCase(type)) {
                            // 按字段类型把日期值格式化为字符串
                            formatDateTime(qFilter, DATETIME_FORMATTER, value, stringList);
                        } else {
                            formatDateTime(qFilter, DATE_FORMATTER, value, stringList);
                        }
                    }
                    if (stringList.size() > 1) {
                        // 由于一个字段至多只能有两个值，比如一个日期区间，所以设置一下multi（多选），横向排列
                        if (!(value instanceof Date)) {
                            // 比如日期的，设置多选后，会主动去掉一个控件
                            newCreateFilter.setMulti(true);
                        }
                        newCreateFilter.setDefaultValues(new Object[]{stringList});
                    } else {
                        // One string becomes the default as it is; with none,
                        // String.valueOf(value) is used, so an empty collection shows as "[]".
                        if (stringList.size() == 1) {
                            newCreateFilter.setDefValue(stringList.get(0));
                        } else {
                            newCreateFilter.setDefValue(String.valueOf(value));
                        }
                    }
                    args.addFilterColumn(newCreateFilter);
                } else if (value instanceof Date) {
                    // 日期过滤
                    if ((Object) filterColumn instanceof CommonDateFilterColumn) {
                        CommonDateFilterColumn commonDateFilterColumn = (CommonDateFilterColumn) (Object) filterColumn;
                        // Only CommonDateFilterColumn columns are prefilled; a type other than
                        // date or datetime leaves dateList empty, and that empty list is set as
                        // the defaults.
                        String type = commonDateFilterColumn.getType();
                        List<String> dateList = new ArrayList<>(10);
                        if (HRStringUtils.isNotEmpty(type)) {
                            if ("date".equalsIgnoreCase(type)) {
                                formatDateTime(qFilter, DATE_FORMATTER, value, dateList);
                            } else if ("datetime".equalsIgnoreCase(type)) {
                                formatDateTime(qFilter, DATETIME_FORMATTER, value, dateList);
                            }
                        }
                        // 只选择两个值
                        commonDateFilterColumn.setDefaultValues(new Object[]{dateList});
                    }
                    // 也有可能type为comboedit的日期过滤
                } else if (!stringList.isEmpty()) {
                    // 比如base_multi_f7
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                        // Multi-select is turned on so that every value of the collection shows as
                        // a default.
                        commonFilterColumn.setMulti(true);
                        commonFilterColumn.setDefaultValues(new Object[]{stringList});
                    } else {
                        filterColumn.setDefaultValues(new Object[]{stringList});
                    }
                } else {
                    // 单个值直接设置默认值
                    filterColumn.setDefaultValue(String.valueOf(value));
                }
            }
            // Every filter is recorded, including those with no matching column, so setFilter can
            // drop all of the passed filters.
            needRemoveFilters.add(qFilter.toSerializedString());
        }
        // 把上级参数传过来的过滤去掉，不进行二次过滤，不然会搜索不到数据
        String formWorkbench = this.getView().getPageCache().get(FORM_WORKBENCH_FILTERS);
        if (HRStringUtils.isEmpty(formWorkbench)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Nothing is stored when no filters were passed, and removeOldFilter then returns at
            // once.
            if (customParams != null && !needRemoveFilters.isEmpty()) {
                customParams.put(FORM_WORKBENCH_FILTERS, needRemoveFilters);
            }
            // The show parameter is cached again after its custom params change, because
            // removeOldFilter later reads the list from it.
            this.getView().cacheFormShowParameter();
            // 数据一次缓存，多次setFilter会一直迭代，必须设定一个值，保证只执行一次
            this.getView().getPageCache().put(FORM_WORKBENCH_FILTERS, "onlyOne");
        }
    }

    /**
     * 格式化日期
     */
    private void formatDateTime(QFilter qFilter, DateTimeFormatter formatter, Object value, List<String> dateList) {
        if (value instanceof Date) {
            // The start comes from the filter's own value; an end is taken only from the first
            // nested filter, and only when that value is a Date. So a single-date filter yields
            // one string and a range yields two.
            String startDateStr = formatter.format(toLocalDateTime((Date) value));
            dateList.add(startDateStr);
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (nests != null && !nests.isEmpty()) {
                QFilter filter = nests.get(0).getFilter();
                Object nestValue = filter.getValue();
                if (nestValue instanceof Date) {
                    String endDateStr = formatter.format(toLocalDateTime((Date) nestValue));
                    dateList.add(endDateStr);
                }
            }
        }

    }

    /**
     * Uses the system time zone from KDDateUtils, so the formatted text shows the wall-clock time
     * in that zone; null gives null.
     */
    public LocalDateTime toLocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant()
                .atZone(KDDateUtils.getSysTimeZone().toZoneId())
                .toLocalDateTime();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The passed filters are removed before the base class runs, so the query uses only what
        // is set on the filter panel.
        removeOldFilter(e);
        super.setFilter(e);
        LOG.info("WbCommonListPlugin setFilter", e.getQFilters());
    }

    /**
     * 从上级页面带过来的过滤过滤掉-例如工作任务列表上点击全部转办或审批，由于过滤范围已经带过来了(包含转办)-设置为转办时会找不到数据
     */
    private void removeOldFilter(SetFilterEvent e) {
        List<String> qFilterStr = (List<String>) this.getView().getFormShowParameter().getCustomParam(FORM_WORKBENCH_FILTERS);
        if (qFilterStr == null || qFilterStr.isEmpty()) {
            return;
        }
        // Filters are matched by serialized text, so a filter is dropped only when its serialized
        // form equals that of one passed in.
        e.getQFilters().removeIf(qFilter -> qFilterStr.contains(qFilter.toSerializedString()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        try {
            IFormView parentView = this.getView().getParentViewNoPlugin();
            // The marker is removed only when its value equals the key text itself.
            if (parentView != null && "jumpPageFlag".equals(parentView.getPageCache().get("jumpPageFlag"))) {
                parentView.getPageCache().remove("jumpPageFlag");
            }
        } catch (Exception exception) {
            // Any failure while reading the parent is ignored, so the list still closes.
            return;
        }

    }
}
