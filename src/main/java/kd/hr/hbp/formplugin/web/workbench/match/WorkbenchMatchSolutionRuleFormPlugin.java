/*
 * Works out which workbench solutions apply to the form being opened, before its data is bound, by
 * calling matchSolutionIds on IWorkbenchMatchService in the hrmp cloud's hrobs app. The request
 * map carries the form id, the parent form id, whether the view is mobile and, if given,
 * ext_RuleEngineParams. The returned id list is stored in the solutionIds custom parameter.
 */
package kd.hr.hbp.formplugin.web.workbench.match;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class WorkbenchMatchSolutionRuleFormPlugin extends AbstractFormPlugin {
	private static final Log LOG  = LogFactory.getLog(WorkbenchMatchSolutionRuleFormPlugin.class);
	private static final String CLOUD_HRMP = "hrmp";
	private static final String APP_HROBS = "hrobs";
	private static final String I_WORKBENCH_MATCH_SERVICE = "IWorkbenchMatchService";
	private static final String MATCH_SOLUTION_IDS = "matchSolutionIds";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> params = new HashMap<>(4);
		params.put("formId", formShowParameter.getFormId());
		params.put("parentFormId", formShowParameter.getParentFormId());
		params.put("isMobile", this.getView() instanceof IMobileView);
		Map<String, Object>  extParams = (Map<String, Object>)formShowParameter.getCustomParam("ext_RuleEngineParams");
		if (extParams != null) {
			params.put("ext_RuleEngineParams", extParams);
		}
		// 匹配
		List<Long> solutionIds = (List<Long>)DispatchServiceHelper.invokeBizService(CLOUD_HRMP, APP_HROBS,
				I_WORKBENCH_MATCH_SERVICE, MATCH_SOLUTION_IDS, new Object[] {params});
		// 返回的方案放到参数中
		formShowParameter.setCustomParam("solutionIds", solutionIds);
		// Caching the show parameter keeps solutionIds for later requests on this page.
		this.getView().cacheFormShowParameter();
	}
}
