/*
 * Backs a form where the user fills in a rule result control (field assignments) and then submits
 * a save that applies them to a set of selected records. On load, the control is set up from the
 * form's custom parameters: scene, parameter keys, target filters, any earlier result JSON, and
 * per-field data permission filters fetched from a remote service. On save, the input is validated
 * and the context is copied into operation variables. If more than 100 records are selected, the
 * save is sent to a modal batch-progress form instead of running here. A page-cache flag set after
 * the save tells the parent, on close, whether anything succeeded.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 变动协同各业务操作提交批量保存表单
 */
@SuppressWarnings("unchecked")
public final class EmpChgCoordBatchSavePlugin extends AbstractFormPlugin implements EmpChangeCoordinationConstants {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initValue();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		// Picking a date only pushes it into the result control as text. The field is then
		// cleared, so the same date can be picked again and still fire a change.
		if ("ruledate".equals(fieldKey)) {
			// 规则测试日期变化不刷新
			Object newDate = e.getChangeSet()[0].getNewValue();
			// 空时不刷新
			if (null == newDate) {
				// Clearing the field below fires this handler again with a null value, and this
				// return ends that second call.
				return;
			}
			if (newDate instanceof Date) {
				// 格式化为文本日期
				// 这里只取规则的返回格式
				String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
				String date = HRDateTimeUtils.format((Date) newDate, dateFormat);
				DefaultResult defaultResult = getResultControl();
				defaultResult.setDate(date);
			}
			this.getModel().setValue("ruledate", null);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		if (HRStringUtils.equals(operateKey, "save")) {
			// A save that the batch-progress form re-invokes after finishing carries
			// batchop_result, so it skips validation and re-packaging here and runs as is.
			String variableValue = op.getOption().getVariableValue("batchop_result", "");
			// 批量执行完成后回调时带有变量（batchop_result），排除这种情况
			if (HRStringUtils.isEmpty(variableValue)) {
				if (validate()) {
					FormShowParameter para = this.getView().getFormShowParameter();
					Map<String, Object> customParams = para.getCustomParams();
					op.getOption().setVariableValue("APP", (String) customParams.get("APP"));
					op.getOption().setVariableValue("ENTITY_NUM", (String) customParams.get("ENTITY_NUM"));
					op.getOption().setVariableValue("sceneId", this.getSceneId().toString());
					op.getOption().setVariableValue("defaultresultjson", getResultControl().getValue());
					// 协同应用等参数
					op.getOption().setVariableValue("COORD_APP", (String) customParams.get("COORD_APP"));
					op.getOption().setVariableValue("scene", (String) customParams.get("scene"));
					op.getOption().setVariableValue("COORD_BIZ_OBJECT", (String) customParams.get("COORD_BIZ_OBJECT"));
					// 选择的条数
					Map<Object, String> mapBillNo =
							SerializationUtils.fromJsonString((String) customParams.get("selectIds"), Map.class);
					// For example, with 150 selected records a ListSelectedRow is built for each
					// one and the batch form takes over. With 100 or fewer, only the key set is
					// passed on as selectIds.
					if (mapBillNo.size() > 100) {
						// pk批量设置
						op.getOption().setVariableValue("batchop_batchsize", "100");
						op.getOption().setVariableValue("isForm", Boolean.TRUE.toString());
						// 创建listselectedrowcollection
						Donothing donothing = (Donothing) args.getSource();

						ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
						for (Map.Entry<Object, String> entry : mapBillNo.entrySet()) {
							ListSelectedRow listSelectedRow = new ListSelectedRow();
							// Keys are parsed as long, so each map key must be a numeric string or
							// number.
							listSelectedRow.setPrimaryKeyValue(Long.parseLong(entry.getKey().toString()));
							listSelectedRow.setBillNo(entry.getValue());
							listSelectedData.add(listSelectedRow);
						}
						donothing.setListSelectedData(listSelectedData);
						// The form opened here copies the operation variables set above. When the
						// batch finishes, it invokes this save again with batchop_result set.
						EmpChgCoordOpBatchExecPlugin.showOpBatchForm(donothing);
						// 取消，避免原有操作校验
						args.setCancel(true);
					} else {
						op.getOption().setVariableValue("selectIds",
								SerializationUtils.toJsonString(mapBillNo.keySet()));
					}

				} else {
					// 取消
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// 保存操作
		if (HRStringUtils.equals(operateKey, "save")) {
			// Partial success still counts as success: if even one key succeeded, the flag is set
			// so the parent refreshes.
			List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
			// 提示
			if (args.getOperationResult().isSuccess()) {
				Map<String, String> customData = args.getOperationResult().getCustomData();
				// 是否允许继续操作
				if (!HRStringUtils.isEmpty(customData.get("warnMsg"))) {
					this.getView().showTipNotification(customData.get("warnMsg"));
				}
			}

			// 成功操作，包括：全部成功，部分成功
			if (args.getOperationResult().isSuccess() || !successPkIds.isEmpty()) {
				this.getView().getPageCache().put("success", Boolean.TRUE.toString());
			} else {
				// 全部失败
				this.getView().getPageCache().put("success", null);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 保存成功时，返回父界面刷新
		String isSuccess = this.getView().getPageCache().get("success");
		// Only a flag set by afterDoOperation returns data to the parent. Closing without a
		// successful save returns nothing.
		if (Boolean.TRUE.toString().equals(isSuccess)) {
			this.getView().returnDataToParent("success");
		}
	}

	/**
	 * 保存时校验表单必填和正确性
	 *
	 * @return 是否校验通过
	 */
	private boolean validate() {
		// An empty value and a value that fails the control's own rule validation both show the
		// same message and cancel the save.
		String value = getResultControl().getValue();
		String errMsg = ResManager.loadKDString("赋值字段存在重复、填写不完整或不正确，请检查。", "EmpChgCoordBatchSavePlugin_0",
				"hrmp-hbp-formplugin", new Object[0]);
		if (HRStringUtils.isEmpty(value)) {
			this.getView().showTipNotification(errMsg);
			return false;
		}
		RuleValidateInfo validate = getResultControl().validate();
		if (!validate.isSuccess()) {
			this.getView().showTipNotification(errMsg);
			return false;
		}
		return true;
	}

	/**
	 * 页面初始化赋值
	 */
	private void initValue() {
		FormShowParameter para = this.getView().getFormShowParameter();
		Map<String, Object> customParams = para.getCustomParams();
		Long sceneId = getSceneId();
		// Marking the model unchanged after loading keeps the values set during initialization
		// from counting as user edits.
		this.getModel().setDataChanged(false);
		initRuleResultControl(sceneId, customParams);
	}

	/**
	 * 初始化规则结果赋值控件
	 *
	 * @param sceneId
	 *            创建场景ID
	 * @param customParams
	 *            参数
	 */
	private void initRuleResultControl(Long sceneId, Map<String, Object> customParams) {
		DefaultResult defaultResult = getResultControl();
		// 规则集获取
		String paramKey = (String) customParams.get("paramKey");
		// getSceneId returns 0 rather than null when the parameter is not a Long, so this branch
		// runs even without a real scene.
		if (sceneId != null) {
			defaultResult.setScene(sceneId.toString());
			// 输出参数中的基础资料编号Map<fieldNumber_paramKey,baseDataNumber>
			Map<String, String> paramKeyBaseDataNumMap = getParamKeyBaseDataNumMap(sceneId, paramKey);
			Map<String, QFilter> propFilter = getPropFilter((String) customParams.get("permPublishAppId"),
					(String) customParams.get("ENTITY_NUM"), paramKeyBaseDataNumMap.keySet());
			if (!propFilter.isEmpty()) {
				// The keys of filterMap are base-data entity numbers, not parameter keys. If two
				// parameter keys map to the same entity, whichever comes later in HashMap order
				// overwrites the earlier one.
				Map<String, String> filterMap = Maps.newHashMapWithExpectedSize(propFilter.size());
				for (Map.Entry<String, QFilter> entry : propFilter.entrySet()) {
					String baseDataNum = paramKeyBaseDataNumMap.get(entry.getKey());
					// Each value is a JSON array that holds the one serialized QFilter for that
					// base data.
					List<String> qFilterStrList = Lists.newArrayList(entry.getValue().toSerializedString());
					filterMap.put(baseDataNum, SerializationUtils.toJsonString(qFilterStrList));
				}
				defaultResult.setFilterMap(filterMap);
			}
		}
		String defaultResultJson = (String) customParams.get("defaultresultjson");
		String targetFilterMapStr = (String) customParams.get("targetFilterMap");
		if (!HRStringUtils.isEmpty(paramKey)) {
			defaultResult.setParamKeys(paramKey);
		}
		if (!HRStringUtils.isEmpty(targetFilterMapStr)) {
			// 添加目标字段过滤条件
			Map<String, String> targetFilterMap = SerializationUtils.fromJsonString(targetFilterMapStr, Map.class);
			defaultResult.setTargetFilterMap(targetFilterMap);
		}
		if (!HRStringUtils.isEmpty(defaultResultJson)) {
			// Any earlier result JSON is applied last, after scene, filters and keys are in place
			// on the control.
			defaultResult.setValueAndUpdateControl(defaultResultJson);
		}
	}

	/**
	 * 获取规则结果赋值控件
	 *
	 * @return 规则结果赋值控件
	 */
	private DefaultResult getResultControl() {
		return this.getControl("defaultresultap");
	}

	private Long getSceneId() {
		Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
		if (sceneId instanceof Long) {
			return (Long) sceneId;
		}
		// A missing scene parameter, or one of another type such as Integer, falls back to 0.
		return 0L;
	}

	/**
	 * 获取输出参数中的基础资料编号
	 * 
	 * @param sceneId
	 * @param paramKeys
	 * @return Map<fieldNumber_paramKey,baseDataNumber>
	 */
	private Map<String, String> getParamKeyBaseDataNumMap(Long sceneId, String paramKeys) {
		List<Map<String, String>> outputParam = ParamsUtil.getOutputParam(sceneId, paramKeys);
		Map<String, String> paramKeyBaseDataNumMap = Maps.newHashMapWithExpectedSize(outputParam.size());

		for (Map<String, String> map : outputParam) {
			String childrenStr = map.get("children");
			if (!HRStringUtils.isEmpty(childrenStr)) {
				List<Map<String, String>> paramMapList = SerializationUtils.fromJsonString(childrenStr, List.class);

				for (Map<String, String> paramMap : paramMapList) {
					String entityNum = paramMap.get("entityNumber");
					String number = paramMap.get("number");
					// 实体标识不为空，并且以.id结尾，那么就认为是外键字段
					if (!HRStringUtils.isEmpty(entityNum) && number.endsWith(".id")) {
						// For example, number "outp.org.id" becomes "outp.org", which gives output
						// "outp", field "org" and key "org_outp". At least one dot must remain
						// before the .id suffix.
						String withoutId = number.substring(0, number.length() - 3);
						String outPutNum = withoutId.substring(0, withoutId.indexOf("."));
						String fieldNum = withoutId.substring(withoutId.lastIndexOf(".") + 1);
						paramKeyBaseDataNumMap.put(fieldNum + "_" + outPutNum, entityNum);
					}
				}
			}
		}
		return paramKeyBaseDataNumMap;
	}

	private Map<String, QFilter> getPropFilter(String app, String entityNumber, Set<String> paramKeyList) {
		Map<String, QFilter> qFilterMap = Maps.newHashMapWithExpectedSize(paramKeyList.size());
		for (String paramKey : paramKeyList) {
			// The remote data permission service is called once for each key, for the current
			// user, app and entity.
			QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
					"getDataRuleForBdProp",
					new Object[] { RequestContext.get().getCurrUserId(), app, entityNumber, paramKey,
							"47150e89000000ac", null });
			// A null result means no rule applies to that field, so the key is left out. If no key
			// has a rule, the map is empty and no filter map is set.
			if (qFilter != null) {
				qFilterMap.put(paramKey, qFilter);
			}
		}
		return qFilterMap;
	}

}
