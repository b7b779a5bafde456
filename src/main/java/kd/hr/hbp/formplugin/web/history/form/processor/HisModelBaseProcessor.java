/*
 * Base class shared by the history-mode processors. It holds the form plugin they act on and reads
 * view, model, entity and show parameters through it. Every accessor goes through the current
 * plugin at call time, so setPlugIn redirects all later calls.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史模式处理器基类。
 */
@SdkInternal
public class HisModelBaseProcessor implements HisModelConstants {

	private AbstractFormPlugin plugIn;
	public static final String HIS_LIST_PAGE_ID_KEY = "showHisVersionListPageId";

	public HisModelBaseProcessor(AbstractFormPlugin plugIn) {
		this.plugIn = plugIn;
	}

	/**
	 * 获取历史业务页面位置类型
	 */
	public HisPageEnum getHisPage() {
		// A missing or empty hisPage custom parameter means the form was not opened in history
		// mode.
		String hisPage = (String) this.getView().getFormShowParameter().getCustomParam("hisPage");
		if (HRStringUtils.isEmpty(hisPage)) {
			// 非历史模式
			return HisPageEnum.NOT_HIS_PAGE;
		}
		return HisPageEnum.getEnum(hisPage);
	}

	public IFormView getView() {
		return plugIn.getView();
	}

	public IDataModel getModel() {
		return plugIn.getView().getModel();
	}

	public AbstractFormPlugin getPlugIn() {
		return plugIn;
	}

	public void setPlugIn(AbstractFormPlugin plugIn) {
		this.plugIn = plugIn;
	}

	public String getEntityNumber() {
		IFormView view = this.getView();
		// A list view reports its entity type id directly; a form takes the name of its model's
		// entity type.
		if (view instanceof IListView) {
			return((ListView) view).getEntityTypeId();
		}
		return this.getModel().getDataEntityType().getName();
	}

	public String getShowFormId() {
		IFormView view = this.getView();
		if (view instanceof IListView) {
			return ((ListView) view).getBillFormId();
		}
		return this.getView().getFormShowParameter().getFormId();
	}

	/**
	 * boid may arrive as a Long, an Integer or a non-empty String, so "1001" becomes 1001L. An
	 * absent parameter falls back to the model's boid field. Any other value, such as an empty
	 * string, gives 0.
	 */
	public Long getBoId() {
		Object boIdObj = this.getView().getFormShowParameter().getCustomParam("boid");
		if (boIdObj instanceof Long) {
			return (Long)boIdObj;
		}
		if (boIdObj instanceof Integer) {
			return Long.valueOf(((Integer) boIdObj).intValue());
		}
		if (boIdObj instanceof String && HRStringUtils.isNotEmpty((String) boIdObj)) {
			return Long.valueOf((String) boIdObj);
		}
		if (boIdObj == null) {
			// 未传入boid参数时，取模型中的boid
			return (Long) this.getModel().getValue("boid");
		}
		return 0L;
	}
}
