/*
 * Replaces the list's data provider with a FormulaCalItemDataProvider built on the parent page's
 * view, so the rows shown come from that provider.
 */
package kd.hr.hbp.formplugin.web.formula;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.formula.dataprovider.FormulaCalItemDataProvider;

/**
 * 计算结果项列表插件
 */
@ExcludeFromJacocoGeneratedReport
public final class FormulaCalItemList extends HRDataBaseList {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The parent view is fetched without its plugins, using the parent page id this list was
		// opened with.
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		args.setListDataProvider(new FormulaCalItemDataProvider(this.getView().getViewNoPlugin(parentPageId)));
	}

}
