/*
 * Removes the first query filter on the "status" property from the list's filters before the list
 * applies them, leaving every other filter in place.
 */
package kd.hr.hbp.formplugin.web.md;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 用于去除列表的“状态”字段过滤器
 */
public final class MDStatusFilterList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {

		List<QFilter> qFilters = setFilterEvent.getQFilters();

		// 是否有需要去除状态过滤器
		boolean isExist = false;
		// 状态过滤器的下标
		int rowI = 0;

		if (qFilters != null && qFilters.size() > 0) {
			for (QFilter f : qFilters) {
				if (f != null && f.getProperty().equals("status")) {
					isExist = true;
					break;
				}
				rowI++;
			}
		}
		// Only the first match is removed; rowI counts every entry, nulls included, so it is that
		// filter's index in the same list.
		if (isExist) {
			setFilterEvent.getQFilters().remove(rowI);
		}
	}
}
