/*
 * Handles the non-mobile activity bill template page. It registers click listeners for every key
 * in the inherited operation list, and for the hstc show way it hides the title panel and locks
 * the attachment panel unless the task is pending. Listed operations get relaxed permission when
 * the form is opened with the ignore-permission flag. After a successful listed operation other
 * than consent, it loads the bill by key, looks up its activity instance, and hands both to the
 * parent's doOperation.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ActivityBillTplPlugin extends ActivityTplParentPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers one click listener per key in the operation list, passed as separate
		// keys.
		addClickListeners(operation.toArray(new String[0]));
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		FormShowParameter fsp = args.getFormShowParameter();

		if (Boolean.parseBoolean(this.isIgnorePermission(fsp))) {
			fsp.setCustomParam("FormOperate_SkipAllOpCheckRight", Boolean.TRUE);
			fsp.setCustomParam("SOURCE", "WF");
		}
	}

	@Override
	public void beforeBindData(EventObject eventObject) {

		// Unlike the mobile page, this does not call super.beforeBindData, and an unsaved bill
		// skips all panel changes.
		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		if (pkValue == null || pkValue == 0L) {
			return;
		}
		DynamicObject activityIns = (DynamicObject) this.getModel().getValue("activityins");
		// hstc 打开方式：隐藏标题面板，任务非待处理时附件面板不可编辑
		boolean showWay = "hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"));
		if (showWay) {
			this.getView().setVisible(Boolean.FALSE, "titlepanelflex");
			// With no activity instance the status is null, which matches neither "20" nor "10",
			// so the attachment panel is disabled as well.
			Object status = activityIns == null ? null : activityIns.get("taskstatus");
			if (!"20".equals(status) && !"10".equals(status)) {
				this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
			}
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		// Only keys in the operation list are relaxed, and only when isIgnorePermission reads as
		// true.
		if (Boolean.parseBoolean(this.isIgnorePermission(this.getView().getFormShowParameter())) && this.operation.contains(op.getOperateKey())) {
			this.handleIgnorePermission(op.getOption());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// 操作列表 不包含 则退出
		if (!this.operation.contains(operateKey)) {
			return;
		}

		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		// Listed operations on an unsaved bill stop here with a data-not-found tip.
		if (pkValue == null || pkValue == 0L) {
			getView().showTipNotification(ResManager.loadKDString("数据不存在", "ActivityBillTplPlugin_4", "hrmp-hbp-formplugin", new Object[0]));
			return;
		}
		// 同意操作不在此处理
		if ("consent".equals(operateKey)) {
			return;
		}
		String name = getModel().getDataEntityType().getName();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
		// 获取单据
		DynamicObject billDy = serviceHelper.loadSingle(pkValue);
		long activityInsId = billDy.getLong("activityins.id");

		DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
		// The viewflowpicture key is allowed through even without an instance, so doOperation can
		// receive a null activityInsItem for that key only.
		if (activityInsItem == null && !"viewflowpicture".equals(operateKey)) {
			getView().showTipNotification(ResManager.loadKDString("活动任务实例不存在。", "ActivityBillTplPlugin_5", "hrmp-hbp-formplugin", new Object[0]));
			return;
		}
		super.doOperation(operateKey, activityInsId, activityInsItem, getView(), billDy);

	}


}
