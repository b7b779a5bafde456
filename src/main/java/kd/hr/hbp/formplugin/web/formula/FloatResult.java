/*
 * Holds one page of floating-label search results: the items found, whether this is the last page,
 * and the index where the next page should start.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 浮动标签检索结果
 */
@ExcludeFromJacocoGeneratedReport
class FloatResult {
    //标签内容
    private final List<SelectItem> items;
    //是否为最后一页
    private final boolean isEnd;

    //下次分页开始索引
    private int nextStart = 0;

	@ExcludeFromJacocoGeneratedReport
	public FloatResult(List<SelectItem> items, boolean isEnd) {
        this.items = items;
        this.isEnd = isEnd;
        // The next start defaults to the number of items returned, so 20 items give 20; null items
        // leave it at 0.
        if(items != null){
        	this.nextStart = items.size();
        }
    }

	@ExcludeFromJacocoGeneratedReport
	public List<SelectItem> getItems() {
        return items;
    }

	@ExcludeFromJacocoGeneratedReport
	public boolean isEnd() {
        return isEnd;
    }

	@ExcludeFromJacocoGeneratedReport
	public int getNextStart() {
		return nextStart;
	}

	@ExcludeFromJacocoGeneratedReport
	public void setNextStart(int nextStart) {
		this.nextStart = nextStart;
	}
}
