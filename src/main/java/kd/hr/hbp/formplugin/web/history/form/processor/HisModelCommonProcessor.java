/*
 * Holds shared history-mode form behaviour. init caches, as strings in the page cache, the
 * entity's audit setting, its default enable status and whether status and enable fields exist.
 * The getters parse these back, with fixed defaults when the cache is empty, so init must run
 * first for them to return real values. The class also decides whether a loaded version is the
 * effective one and hides or requires the effective-date fields according to the history model
 * type. It resets the hisPage parameter after a history operation and passes serialized custom
 * parameters on to forms it opens.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.form.HisModelReviseLogPlugin;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史模式通用处理器
 */
@SdkInternal
public class HisModelCommonProcessor extends HisModelBaseProcessor {

	// 历史模式配置缓存
	private HisModelEntityConfig hisModelEntityConfig = null;

	public HisModelCommonProcessor(AbstractFormPlugin plugIn) {
		super(plugIn);
	}

	public void init() {
		Map<String, Object> status = HRBaseDataConfigUtil.getStatus(this.getEntityNumber());
		boolean needAudit = (boolean) status.get("auditcheck");
		String enableStatus = (String) status.get("enablestatus");
		// 暂存审核状态配置
		this.getView().getPageCache().put("needAudit", String.valueOf(needAudit));
		// 暂存撤销时状态
		this.getView().getPageCache().put("enableDefault", String.valueOf(enableStatus));

		// Whether the status and enable fields exist is stored as "true" or "false", so isEffectBo
		// and setEnable can check it from the cache.
		IDataEntityProperty statusProp = this.getModel().getDataEntityType().getAllFields().get("status");
		// 暂存状态字段
		this.getView().getPageCache().put("hasStatusProp", String.valueOf(statusProp != null));
		IDataEntityProperty enableProp = this.getModel().getDataEntityType().getAllFields().get("enable");
		// 暂存有效性
		this.getView().getPageCache().put("hasEnableProp", String.valueOf(enableProp != null));

		// PC端设置抽屉
		if (!isMobilePage()) {
			// The slide-out bill is set only on PC; pages shown with MobileBillShowParameter skip
			// it.
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			HisModelReviseLogPlugin.setSlideBill(proxy);
		}

		HisModelEntityConfig hisModelEntityConfig = this.getHisModelEntityConfig();
		// Entities that allow only one effective version hide the date fields. Every other model
		// type makes the start date bsed required.
		if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION) {
			// 隐藏非线性字段
			this.handleNonLineFieldVisible();
		} else {
			setStartDateMustInput(true);
		}
	}

	/**
	 * 隐藏非线性字段
	 */
	public void handleNonLineFieldVisible() {
		this.getView().setVisible(false, new String[]{"firstbsed", "bsed", "bsled"});
	}

	public void setStartDateMustInput(boolean mustInput) {
		DateEdit startDateEdit = (DateEdit) this.getView().getControl("bsed");
		// A form without a bsed control is left as is.
		if (startDateEdit != null) {
			startDateEdit.setMustInput(mustInput);
		}
	}

	/**
	 * 判断当前版本是不是生效版本
	 */
	public boolean isEffectBo(DynamicObject boDy) {
		boolean result = false;
		// A version not loaded from the database is never effective.
		if (!boDy.getDataEntityState().getFromDatabase()) {
			// 新增版本，不是生效版本
			return false;
		}

		// With both fields present, a version is effective when status is C and enable is not 10.
		// If either field is missing, any version loaded from the database counts as effective.
		if (this.hasStatusProp() && this.hasEnableProp()) {
			String status = boDy.getString("status");
			String enable = boDy.getString("enable");
			// 需要status、enable
			if ("C".equals(status) && !"10".equals(enable)) {
				// status == C enable非无效
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	public HisModelEntityConfig getHisModelEntityConfig() {
		// Looked up on first use and kept in the field, so later calls on the same processor do
		// not query again.
		if (this.hisModelEntityConfig == null) {
			this.hisModelEntityConfig = HisModelCommonService.getInstance().getEntityConfigWithException(
					this.getEntityNumber());
		}
		return this.hisModelEntityConfig;
	}

	/**
	 * 单据是否需要审核。
	 */
	public boolean getNeedAudit() {
		// 单据是否需要审核。
		String needAudit = this.getView().getPageCache().get("needAudit");
		// An empty cache, for example before init ran, means no audit is needed.
		if (HRStringUtils.isEmpty(needAudit)) {
			return false;
		}
		return Boolean.parseBoolean(needAudit);
	}

	/**
	 * 获取历史版本生效时，自定义撤销时版本状态
	 */
	public String getEnableDefault() {
		// 获取历史版本生效时，自定义撤销时版本状态
		String enableDefault = this.getView().getPageCache().get("enableDefault");
		// Falls back to "1" when nothing was cached.
		if (HRStringUtils.isEmpty(enableDefault)) {
			return "1";
		}
		return enableDefault;
	}

	public boolean hasStatusProp() {
		String hasStatusProp = this.getView().getPageCache().get("hasStatusProp");
		if (HRStringUtils.isEmpty(hasStatusProp)) {
			return false;
		}
		return Boolean.parseBoolean(hasStatusProp);
	}

	public boolean hasEnableProp() {
		String hasEnableProp = this.getView().getPageCache().get("hasEnableProp");
		if (HRStringUtils.isEmpty(hasEnableProp)) {
			return false;
		}
		return Boolean.parseBoolean(hasEnableProp);
	}

	public void resetHisPageForHisOp() {
		// 历史操作后重置hisPage：变更页面调整为非历史模式，其余调整为生效版本页面
		HisPageEnum hisPage = getHisPage();
		// The change page returns to normal mode, while the new-version and copy-version pages
		// become the version page. The show parameter is cached again after the change.
		if (hisPage != HisPageEnum.NOT_HIS_PAGE) {
			if (hisPage == HisPageEnum.CHANGE_PAGE) {
				this.getView().getFormShowParameter().setCustomParam("hisPage", HisPageEnum.NOT_HIS_PAGE.getPage());
			} else {
				// 新增版本和复制版本，修订后，都是生效版本页面
				this.getView().getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_PAGE.getPage());
			}
			this.getView().cacheFormShowParameter();
		}
	}

	/**
	 * 将缓存的历史模式自定义参数传递给打开的页面
	 */
	public void setCustomParams(FormShowParameter showParameter) {
		// Copies the cached string unchanged, so the opened form receives the same JSON that
		// getCustomParams parses on its side.
		String customParamsStr = this.getView().getPageCache().get("hisModelCustomParams");
		if (HRStringUtils.isEmpty(customParamsStr)) {
			return;
		}
		showParameter.getCustomParams().put("hisModelCustomParams", customParamsStr);
	}

	public Map<String, Object> getCustomParams() {
		Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
		// Reads the parameter that setCustomParams places on a form's show parameters. When it is
		// missing, the result is an empty map.
		String customParamsStr = (String) this.getView().getFormShowParameter().getCustomParam("hisModelCustomParams");
		if (HRStringUtils.isEmpty(customParamsStr)) {
			return customParams;
		}
		return (Map<String, Object>) SerializationUtils.fromJsonString(customParamsStr, Map.class);
	}

	public boolean isMobilePage() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 只兼容这一种 MobileBill 都能用
		return formShowParameter instanceof MobileBillShowParameter;
	}

	/**
	 * 变更、新增版本或复制版本页面，将有效性设置为有效
	 */
	public void setEnable() {
		HisPageEnum hisPage = getHisPage();
		if (hisPage == HisPageEnum.CHANGE_PAGE || hisPage == HisPageEnum.NEW_VERSION_PAGE
				|| hisPage == HisPageEnum.COPY_VERSION_PAGE) {
			// Setting enable to 1 and then clearing its biz-changed flag makes the value count as
			// loaded data rather than a user edit.
			if (hasEnableProp()) {
				// 有效性
				this.getModel().setValue("enable", "1");
				// 加载单据数据后，重置有效性属性的脏数据
				this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties().stream()
						.filter(prop -> HRStringUtils.equals(prop.getName(), "enable")).findFirst()
						.ifPresent(prop -> {
							this.getModel().getDataEntity().getDataEntityState().setBizChanged(prop.getOrdinal(), false);
						});
			}
		}
	}

}
