/*
 * Edit-form plugin for history-model business data that guards its control organization and
 * control strategy. After binding, it locks both fields on change, copy-version and
 * temporary-version pages, and fills them from custom params on the new-version page. Before
 * toolbar clicks, it blocks revise and change unless the creating org matches the using org.
 * Before change or version-info operations, it saves the org id and strategy into the
 * "hisModelCustomParams" page cache. They are saved under the same hisParam keys that
 * afterBindData reads.
 */
package kd.hr.hbp.formplugin.web.history.form;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCommonProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>公共业务单据编辑界面插件</p>
 *
 */
@SdkInternal
public final class HisModelBuFormPlugin extends HRDataBaseEdit implements HisModelConstants {
	private static final String HIS_PARAM_CREATE_ORG = "hisParam_createOrg";
	private static final String HIS_PARAM_CTRL_STRATEGY = "hisParam_ctrlStrategy";
	private static final String CREATEORG = "createorg";
	private static final String USEORGID = "useorgId";
	
	/**
	 * Built with this plugin and the source of the current hisPage and the page's custom params.
	 */
	private final HisModelCommonProcessor commonProcessor = new HisModelCommonProcessor(this);
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		HisPageEnum hisPage = commonProcessor.getHisPage();
		String dataStatus = (String) getModel().getValue("datastatus");
		// 业务控制组织以及控制策略禁止修改
		if (hisPage == HisPageEnum.CHANGE_PAGE || hisPage == HisPageEnum.COPY_VERSION_PAGE
				|| (hisPage == HisPageEnum.VERSION_PAGE && HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus()))) {
			getView().setEnable(Boolean.FALSE, new String[] {CREATEORG, "ctrlstrategy"});
		}
		
		if (hisPage == HisPageEnum.NEW_VERSION_PAGE) {
            //获取返回的参数，设置页面控制组织和控制策略
    		Map<String, Object> customParams = commonProcessor.getCustomParams();
    		String createOrgId = (String) customParams.get(HIS_PARAM_CREATE_ORG);
    		String ctrlStrategy = (String) customParams.get(HIS_PARAM_CTRL_STRATEGY);
    		// The stored org id is a string and must parse as a long. The strategy is set even
    		// when it is null.
    		if (createOrgId != null) {
    			getModel().setValue(CREATEORG, Long.valueOf(createOrgId));
    		}
    		getModel().setValue("ctrlstrategy", ctrlStrategy);
    		getView().setEnable(Boolean.FALSE, new String[] {CREATEORG, "ctrlstrategy"});
        }
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Lower-cased, so the keys compared below match regardless of case.
		String operationKey = evt.getOperationKey().toLowerCase();
		// An explicit useorgId param takes priority. The useorg field is used only when that param
		// is absent.
		String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
		DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
		// Without a creating org, no check runs and the click is never cancelled.
		if (null == createOrg) {
			return;
		}
		if (null == useOrgID && null != this.getView().getModel().getValue("useorg")) {
			useOrgID = ((DynamicObject) this.getView().getModel().getValue("useorg")).getPkValue().toString();
		}
		String createOrgId = String.valueOf(createOrg.getPkValue());
		// Version info only records both org ids in the page cache and skips the ownership checks.
		if (HRStringUtils.equals(operationKey, "hisversioninfo")) {
			setParams(useOrgID, createOrgId);
			return;
		}
		
		// When no using org is known, useOrgID is null, the comparison is false, and the operation
		// is blocked.
		if (HRStringUtils.equals("revise", operationKey)&&!createOrgId.equals(useOrgID)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许修订非本组织创建的数据。", "HisModelBuFormPlugin_1", "hrmp-hbp-formplugin"));
			evt.setCancel(true);
		}
		
		if (HRStringUtils.equals("change", operationKey) && !createOrgId.equals(useOrgID)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许变更非本组织创建的数据。", "HisModelBuFormPlugin_2", "hrmp-hbp-formplugin"));
			evt.setCancel(true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		switch (operateKey) {
			case "change":
			case "hisversioninfo":
				// Existing cached params are loaded first, so the org and strategy are merged into
				// them rather than replacing them.
				String customParamStr = this.getPageCache().get("hisModelCustomParams");
				Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
				if (HRStringUtils.isNotEmpty(customParamStr)) {
					customParams = (Map) SerializationUtils.fromJsonString(customParamStr, Map.class);
				}
				DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
				String strategy = (String) this.getModel().getValue("ctrlstrategy");
				if (createOrg != null) {
					customParams.put(HIS_PARAM_CREATE_ORG, createOrg.getString("id"));
				}
				if (HRStringUtils.isNotEmpty(strategy)) {
					customParams.put(HIS_PARAM_CTRL_STRATEGY, strategy);
				}
				// The cache entry is written only when the map holds something. A missing org and
				// an empty strategy leave the cache untouched.
				if (!customParams.isEmpty()) {
					this.getView().getPageCache().put("hisModelCustomParams", SerializationUtils.toJsonString(customParams));
				}
			break;
			default:
			break;
		}
	}
	
	/**
	 * Overwrites just the useorgId and createorg keys inside the same cached map, keeping its
	 * other entries. A new map is started if none is cached.
	 */
	private void setParams(String useOrgID, String createOrgId) {
		HRPageCache pageCache = new HRPageCache(this.getPageCache());
		Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("hisModelCustomParams", Map.class);
		if (customParamMap == null) {
            customParamMap = Maps.newHashMapWithExpectedSize(16);
        }
		customParamMap.put(USEORGID, useOrgID);
		customParamMap.put(CREATEORG, createOrgId);
		pageCache.put("hisModelCustomParams", customParamMap);
	}
}
