/*
 * Asks for confirmation before a workbench design form closes when it was opened with preview set
 * to false, and returns the pageSetId custom parameter to the parent once the user chooses to
 * exit. beforeClosed cancels the close and shows the dialog. confirmCallBack records the choice in
 * the page cache and then closes the form, and the cached result lets that close go through.
 */
package kd.hr.hbp.formplugin.web.workbench.design;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class WorkbenchFormPlugin extends AbstractFormPlugin implements ICloseCallBack {
	private static final Log LOG  = LogFactory.getLog(WorkbenchFormPlugin.class);
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Object preview = getView().getFormShowParameter().getCustomParam("preview");
		// The preview parameter must be a Boolean when present; if it is missing, the prompt is
		// skipped.
		if (null != preview && !((boolean)preview) &&
				null == this.getPageCache().get("change_back_confirm_result")) {
			e.setCancel(true);
			showChangeTips();
		}
		// A jumpPageFlag entry blocks exactly one close and is then cleared.
		if ("jumpPageFlag".equals(getPageCache().get("jumpPageFlag"))) {
			e.setCancel(true);
			getPageCache().remove("jumpPageFlag");
		}
	}

	/**
	 * 显示修改提示框
	 */
	private void showChangeTips() {
		Map<Integer, String> btnNameMaps = new HashMap<>(2);
		// Only two buttons are relabelled: Cancel returns to editing and does nothing else, while
		// Yes exits.
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), 
				ResManager.loadKDString("返回编辑", "WorkbenchFormPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("直接退出", "WorkbenchFormPlugin_3", "hrmp-hbp-formplugin", new Object[0]));
		String msg = ResManager.loadKDString("请确认是否已保存？", "WorkbenchFormPlugin_4", "hrmp-hbp-formplugin", new Object[0]);
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
		getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if ("change_back_confirm".equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
			// This is cached before close, so the beforeClosed run for this close finds a result
			// and does not prompt again.
			this.getPageCache().put("change_back_confirm_result", "yes");
			Object pageSetId = getView().getFormShowParameter().getCustomParam("pageSetId");
			getView().returnDataToParent(pageSetId);
			getView().close();
		}
	}
}
