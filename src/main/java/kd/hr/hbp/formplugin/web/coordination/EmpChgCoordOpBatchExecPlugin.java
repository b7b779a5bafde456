/*
 * Runs an entity operation in batches behind a modal progress form, then sends the result back to
 * the view that started it. The static entry point packs the operation's entity, key, selected
 * rows, variables and batch size into the progress form's custom parameters. The instance getters
 * read those parameters back. On each progress tick the plugin either starts a
 * CoordOpBatchExecutor under a new task id kept in the page cache, or polls that task's status. On
 * completion it invokes the same operation on the parent view with the batch result added, so the
 * parent's handler can tell it apart from a fresh request.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.OpBatchExecutePlugin;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.list.ListView;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.coordination.task.CoordOpBatchExecutor;

/**
 * @desc 基本保存高级单据操作插件
 */
public final class EmpChgCoordOpBatchExecPlugin extends OpBatchExecutePlugin implements ProgresssListener {

	/**
	 * 页面跳转
	 * 
	 * @param op
	 *            动态对象操作
	 */
	public static void showOpBatchForm(final DefaultEntityOperate op) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hbp_coordbatchexec");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Every parameter put here is read back by a matching getter on the progress form:
		// entitynumber, opkey, pkids, listselectedrows, operateoption and batchsize.
		showParameter.getCustomParams().put("entitynumber", op.getEntityId());
		showParameter.getCustomParams().put("opkey", op.getOperateKey());
		showParameter.getCustomParams().put("pkids", EmpChgCoordOpBatchExecPlugin.getOperateIds(op).toArray());
		showParameter.getCustomParams().put("listselectedrows",
			SerializationUtils.toJsonString(op.getListSelectedData()));
		showParameter.getCustomParams().put("operateoption", op.getOption().getVariables());
		showParameter.getCustomParams().put("batchsize", getBatchSize(op));
		showParameter.getCustomParams().put("permissionentityid", op.getPermissionEntityId());
		showParameter.getCustomParams().put("opname", String.valueOf(op.getOperateName()));
		// 获取传过来参数
		if (op.getOption() != null) {
			String appId = op.getOption().getVariableValue("batchop_pkbatchsetting", "");
			// A non-blank batchop_pkbatchsetting variable is forwarded as a parameter of its own,
			// in addition to the full variable map.
			if (StringUtils.isNotBlank(appId)) {
				showParameter.getCustomParams().put("batchop_pkbatchsetting", appId);
			}
		}
		// 默认：在列表界面才允许后台运行
		if (op.getView() instanceof ListView) {
			showParameter.getCustomParams().put("enablerunbackground",
				op.getOption().getVariableValue("enablerunbackground", "true"));
		}
		String appId = op.getView().getFormShowParameter().getServiceAppId();
		// An app id is set on the new form only if the calling form has a service app other than
		// "bos".
		if (StringUtils.isNotBlank(appId) && !StringUtils.equalsIgnoreCase("bos", appId)) {
			showParameter.setAppId(appId);
		}
		op.getView().showForm(showParameter);
	}

	@Override
	public void onProgress(final ProgressEvent event) {
		// 如果任务不存在
		String taskId = this.getTaskId();
		// The first tick has no task id in the page cache yet. It starts the task and stores the
		// id, and every later tick polls it.
		if (StringUtils.isBlank(taskId)) {
			// 生成任务id，设置任务对象，执行
			taskId = DBServiceHelper.genStringId();
			CoordOpBatchExecutor executor = new CoordOpBatchExecutor(taskId, this.getEntityNumber(), this.getOpKey(),
				this.getPKIds(), this.getOption(), this.getBatchSize());
			executor.setListSelectedRows(this.getListSelectedRows());
			this.executeTask(executor);
			this.setTaskId(taskId);
		}
		// 执行任务，获取任务状态，更新任务进度
		else {
			boolean completed = OpBatchExecuter.isCompleted(taskId);
			boolean finished = OpBatchExecuter.isFinished(taskId);
			boolean isInteraction = OpBatchExecuter.isInteraction(taskId);
			boolean isError = OpBatchExecuter.isError(taskId);
			ProgressBar bar = this.getControl("progressbarap");
			boolean startAsyncMonitorTask =
				Boolean.parseBoolean(this.getPageCache().get("startAsyncMonitorTask"));
			// While the startAsyncMonitorTask cache flag is true, ticks return without checking
			// status or moving the bar.
			if (startAsyncMonitorTask) {
				return;
			}
			// Statuses are checked in a fixed order: completed, then error, then interaction, then
			// finished, then plain progress.
			if (completed) {
				// 完成
				this.complete();
				bar.stop();
			} else {
				if (isError) {
					IFormView parentView = this.getParentView();
					String errorMessage = OpBatchExecuter.getErrorMessage(taskId);
					// The error goes to the parent view. sendFormAction delivers that view's
					// queued actions with this response, before this form closes.
					parentView.showErrMessage(errorMessage, "");
					this.getView().sendFormAction(parentView);
					this.getView().close();
					bar.stop();
				} else {
					if (isInteraction) {
						// The finished and interaction flags are reset before the task resumes, so
						// the next tick does not treat the task as done or ask for interaction
						// again.
						OpBatchExecuter.setFinished(taskId, false);
						OpBatchExecuter.setInteraction(taskId, false);
						this.interaction();
					} else {
						if (finished) {
							this.getView().close();
							bar.stop();
						} else {
							// 进行中
							int progress = OpBatchExecuter.getProgress(taskId);
							String tip = OpBatchExecuter.getProgressTip(taskId);
							// For example, if the task reports 100 but is not yet completed, the
							// bar shows 99. Only the completed branch closes the form.
							if (progress >= 100) {
								// 未完成前进度最大显示99%
								progress = 99;
							}
							event.setProgress(progress);
							if (StringUtils.isNotBlank(tip)) {
								this.setProgressTip(tip);
							}
						}
					}
				}
			}
		}
	}

	private OperateOption getOption() {
		// A fresh option is rebuilt from the custom parameters on every call. Variables added by a
		// caller, such as batchop_result, apply only to that one option object.
		OperateOption option = OperateOption.create();
		Map<String, String> vars = this.getView().getFormShowParameter().getCustomParam("operateoption");
		if (vars != null) {
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
		}
		option.setVariableValue("permissionentityid", (String) this.getView().getFormShowParameter()
			.getCustomParam("permissionentityid"));
		return option;
	}

	private String getTaskId() {
		return this.getPageCache().get("taskid");
	}

	/**
	 * 执行结束
	 */
	private void complete() {
		String taskId = this.getTaskId();
		String result = OpBatchExecuter.getOperationResult(taskId);
		// If the result is blank, the form just closes and the operation is not invoked again on
		// the parent.
		if (StringUtils.isNotBlank(result)) {
			OperateOption option = this.getOption();
			option.setVariableValue("batchop_result", result);
			option.setVariableValue("batchop_completed", String.valueOf(true));
			IFormView parentView = this.getParentView();
			// Re-invoking the original operation key with batchop_result set lets the parent's
			// beforeDoOperation skip its own validation and batch re-routing.
			parentView.invokeOperation(this.getOpKey(), option);
			this.getView().sendFormAction(parentView);
		}
		this.getView().close();
	}

	/**
	 * 交互，提交后继续operate
	 */
	private void interaction() {
		// The interaction is always answered with Yes, so no prompt is shown to the user.
		this.continueExecute(MessageBoxResult.Yes.toString());
	}

	private String getOpKey() {
		return (String)this.getView().getFormShowParameter().getCustomParam("opkey");
	}

	/**
	 * 继续执行
	 * 
	 * @param interactionResult
	 *            交互选择结果
	 */
	private void continueExecute(final String interactionResult) {
		String taskId = this.getTaskId();
		// The task resumes under the same task id, with the interaction answer passed in the
		// sponsor variable of a copied option.
		OpBatchExecuter executor = new CoordOpBatchExecutor(taskId, this.getEntityNumber(), this.getOpKey(),
			this.getPKIds(), this.getOption(), this.getBatchSize());
		executor.setListSelectedRows(this.getListSelectedRows());
		OperateOption option = this.getOption().copy();
		option.setVariableValue("sponsor", interactionResult);
		executor.setInteractionOption(option);
		this.executeTask(executor);
	}

	private ListSelectedRowCollection getListSelectedRows() {
		String listSelectedRowsJson =
			(String)this.getView().getFormShowParameter().getCustomParam("listselectedrows");
		return StringUtils.isBlank(listSelectedRowsJson) ? new ListSelectedRowCollection()
			: SerializationUtils.fromJsonString(listSelectedRowsJson, ListSelectedRowCollection.class);
	}

	private String getEntityNumber() {
		return (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
	}

	private Set<Object> getPKIds() {
		List<Object> ids = (List)this.getView().getFormShowParameter().getCustomParam("pkids");
		Set<Object> set = Sets.newLinkedHashSetWithExpectedSize(16);
		for (final Object id : ids) {
			// An id that comes back as an Integer is widened to Long, so the set holds Long values
			// for those keys. A LinkedHashSet keeps the selection order and drops duplicates.
			if (id instanceof Integer) {
				set.add(((Integer)id).longValue());
			} else {
				set.add(id);
			}
		}
		return set;
	}

	private void setProgressTip(final String tip) {
		Label lblTip = this.getControl("lblprogress");
		lblTip.setText(tip);
	}

	/**
	 * 设置任务id
	 * 
	 * @param taskId
	 *            任务id
	 */
	private void setTaskId(final String taskId) {
		this.getPageCache().put("taskid", taskId);
	}

	private int getBatchSize() {
		// Unboxing fails if batchsize is missing. showOpBatchForm always sets it.
		return (Integer)this.getView().getFormShowParameter().getCustomParam("batchsize");
	}

	@SuppressWarnings("deprecation")
	private static Set<Object> getOperateIds(final DefaultEntityOperate op) {
		Set<Object> ids =
			Sets.newLinkedHashSetWithExpectedSize(op.getListSelectedData().size());
		ListSelectedRowCollection listSelectedRowCollection = op.getListSelectedData();
		for (final ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
			ids.add(listSelectedRowValue.getPrimaryKeyValue());
		}
		return ids;
	}

	private static int getBatchSize(final DefaultEntityOperate op) {
		// The batchop_batchsize variable, set to "100" by the batch-save form, takes priority.
		// Next comes the bill's opbatchcount parameter when it exists and is not null, and 100 is
		// the default.
		String variableValue = op.getOption().getVariableValue("batchop_batchsize", null);
		if (StringUtils.isNotBlank(variableValue)) {
			return Integer.parseInt(variableValue);
		}
		DynamicObject billParamObj = ParameterReader.getBillParameter(op.getEntityId());
		return billParamObj == null ? 100
			: billParamObj.getDataEntityType().getProperties().containsKey("opbatchcount")
				&& (billParamObj.get("opbatchcount") != null) ? ((Integer)billParamObj.get("opbatchcount"))
					: 100;
	}
}
