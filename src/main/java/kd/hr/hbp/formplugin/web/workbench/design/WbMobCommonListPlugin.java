/*
 * Turns the filters passed into a mobile list into preset values on its mobile filter columns, and
 * drops those filters from the list the first time the page sets up. For each QFilter,
 * mobFilterSortInit finds the filter column with the same property. Date columns get formatted
 * start and end strings from formatDateTime; other columns get a single value or a multi-select
 * list. A page cache flag makes sure the filters are removed and the show parameter re-cached only
 * once per page, even if this init runs again.
 */
package kd.hr.hbp.formplugin.web.workbench.design;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.mcontrol.MobCommonDateFilterColumn;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class WbMobCommonListPlugin extends AbstractMobListPlugin {

	private static final String FORM_WORKBENCH_FILTERS = "formWorkbench_filters";

	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	
	
	@Override
	public void mobFilterSortInit(MobFilterSortInitArgs args) {
		super.mobFilterSortInit(args);
		ListShowParameter formShowParameter= (ListShowParameter) this.getView().getFormShowParameter();
		List<QFilter>  qFilters = formShowParameter.getListFilterParameter().getQFilters();
		List<QFilter> needRemoveFilters = new ArrayList<>(10);
		// Every filter is queued for removal, whether or not a matching column exists, so the
		// first pass takes all the original conditions out of the list.
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			List<String> stringList = new ArrayList<>(10);
			Object value = qFilter.getValue();
			if (value instanceof Collection) {
				// A collection value such as [1, 2] becomes ["1", "2"], which later makes a
				// non-date column multi-select.
				stringList = ((Collection<?>)value).stream().map(String::valueOf).collect(Collectors.toList());
			} else if (value instanceof Date) {
				// mobile 是用的localDateTime
				stringList.add(DATE_FORMATTER.format(toLocalDateTime((Date) value)));
			} else if (null != value) {
				stringList.add(value.toString());
			}
			// mobile fliterColumn
			FilterColumn filterColumn = args.getMobFilterSortInitEvent().getFilterColumn(property);
			if (filterColumn != null) {
				if (filterColumn instanceof MobCommonDateFilterColumn) {
					// date or datetime
					MobCommonDateFilterColumn commonFilterColumn  = ((MobCommonDateFilterColumn) filterColumn);
					String type = commonFilterColumn.getType();
					List<String> dateList = new ArrayList<>(10);
					// The column type picks the pattern: date keeps only yyyy-MM-dd, and datetime
					// adds the time of day. Any other or empty type leaves dateList empty, so the
					// column gets an empty list as its default.
					if (HRStringUtils.isNotEmpty(type)) {
						if ("date".equalsIgnoreCase(type)) {
							// 处理date
							formatDateTime(qFilter, DATE_FORMATTER, value, dateList);
						} else if ("datetime".equalsIgnoreCase(type)) {
							// 处理datetime
							formatDateTime(qFilter, DATETIME_FORMATTER, value, dateList);
						}
					}
					// 设置当前filter中的date列表
					commonFilterColumn.setDefaultValues(new Object[] {dateList});
				} else {
					CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
					if (stringList.size() > 1) {
						commonFilterColumn.setMulti(true);
						commonFilterColumn.setDefaultValues(new Object[] {stringList});
					} else if (stringList.size() == 1) {
						commonFilterColumn.setDefaultValue(stringList.get(0));
					} else {
						// Reached when value is null or an empty collection, so the default
						// becomes the text form of value, for example "null" or "[]".
						commonFilterColumn.setDefaultValue(String.valueOf(value));
					}
				}
			}
			needRemoveFilters.add(qFilter);
		}
		// 只在首次初始化时移除已转为默认值的过滤条件，通过cache标记
		String formWorkbench = this.getView().getPageCache().get(FORM_WORKBENCH_FILTERS);
		// An empty flag marks the first init for this page; removing the filters and caching the
		// show parameter keep the change for later requests.
		if (HRStringUtils.isEmpty(formWorkbench)) {
			formShowParameter.getListFilterParameter().getQFilters().removeAll(needRemoveFilters);
			this.getView().cacheFormShowParameter();
			// 标记一次
			this.getView().getPageCache().put(FORM_WORKBENCH_FILTERS, "onlyOne");
		}
	}
	
	public void formatDateTime(QFilter qFilter, DateTimeFormatter formatter,
			Object value, List<String> dateList) {
		// Only Date values are handled. dateList gets the start from value and, when the first
		// nested filter also holds a Date, the end from it, so it ends with zero, one or two
		// strings in that order.
		if (value instanceof Date) {
			String startDateStr = formatter.format(toLocalDateTime((Date) value));
			// 取list 如果有就set了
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
	 * 转换成localDateTime
	 */
	public LocalDateTime toLocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // The instant is read in the system time zone from KDDateUtils before it is formatted.
        return date.toInstant()
				.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDateTime();
    }
}
