/*
 * Keeps the number field of a history-mode form set to the current version's number, and reports
 * to the operation whether the user changed it. setNumberField runs on the change, new-version and
 * copy-version pages. It reads the saved number of the record identified by getBoId and writes it
 * into the model without leaving it marked as a business change. It also caches that number when
 * the code rule is not modifiable. setNumberToOpParam later passes the cached number and a changed
 * flag as operation variables.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelCodeRuleProcessor extends HisModelBaseProcessor {


	public HisModelCodeRuleProcessor(AbstractFormPlugin plugIn) {
		super(plugIn);
	}

	public void setNumberField() {
		HisPageEnum hisPage = getHisPage();
		if (hisPage == HisPageEnum.CHANGE_PAGE || hisPage == HisPageEnum.NEW_VERSION_PAGE
				|| hisPage == HisPageEnum.COPY_VERSION_PAGE) {
			String entityId = getModel().getDataEntityType().getName();
			// 获取单据对应编码规则
			List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(entityId);
			// Entities without a code rule keep whatever number the model loaded.
			if (allCodeRule == null || allCodeRule.isEmpty()) {
				return;
			}
			// 获取编码字段的属性名
			String codeField = ((BasedataEntityType) getModel().getDataEntityType()).getNumberProperty();
			// 获取当前版本的编码
			long boId = getBoId();
			HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
			DynamicObject currentBo = helper.queryOriginalOne(codeField, new QFilter("id", "=", boId));
			String currentNumber = currentBo.getString(codeField);

			// Only the first code rule is consulted. A null modifiable flag is treated the same as
			// not modifiable.
			Boolean isModifiable = allCodeRule.get(0).getIsModifiable();
			// 编码规则不可修改（或未设置）时，记录当前版本编码
			if (isModifiable == null || !allCodeRule.get(0).getIsModifiable()) {
				getView().getPageCache().put("hisCurrentNumberCode", currentNumber);
			}

			// 设置编码字段值
			if (StringUtils.isNotEmpty(codeField)) {
				// setValue marks the field as changed. Clearing its biz-changed flag below means
				// the check in setNumberToOpParam only sees edits the user makes afterwards.
				getModel().setValue(codeField, currentNumber);
				// 加载单据数据后，重置编码属性的脏数据
				getModel().getDataEntity().getDataEntityState().GetDirtyProperties().stream()
						.filter(prop -> HRStringUtils.equals(prop.getName(), codeField)).findFirst()
						.ifPresent(prop -> {
							getModel().getDataEntity().getDataEntityState().setBizChanged(prop.getOrdinal(), false);
						});
			}
		}
	}

	public void setNumberToOpParam(OperateOption option) {
		HisPageEnum hisPage = getHisPage();
		if (hisPage == HisPageEnum.CHANGE_PAGE || hisPage == HisPageEnum.NEW_VERSION_PAGE
				|| hisPage == HisPageEnum.COPY_VERSION_PAGE) {
			// 添加编码是否变更的标识
			// 获取pagecache中的编码字段值
			String currentNumberCode = getView().getPageCache().get("hisCurrentNumberCode");
			// 获取编码字段的属性名
			BasedataEntityType dataEntityType = (BasedataEntityType) getModel().getDataEntityType();
			String numberField = dataEntityType.getBillNo();
			if (StringUtils.isNotEmpty(numberField)) {
				// 如果不为空，说明单据可以设置了编码规则
				// 优先使用缓存的当前版本编码，否则取模型中的编码值
				if (HRStringUtils.isNotEmpty(currentNumberCode)) {
					option.setVariableValue("hisCurrentNumberCode", currentNumberCode);
				} else {
					option.setVariableValue("hisCurrentNumberCode", String.valueOf(getModel().getValue(numberField)));
				}
			}
			// The flag is true only when the bill-number property is among the entity's
			// biz-changed properties, and it is sent as "true" or "false".
			boolean numberFieldChanged = false;
			Iterable<IDataEntityProperty> bizChangedProperties = getModel().getDataEntity().getDataEntityState()
					.getBizChangedProperties();
			for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
				if (HRStringUtils.equals(bizChangedProperty.getName(), numberField)) {
					numberFieldChanged = true;
					break;
				}
			}
			option.setVariableValue("hisCurrentNumberCodeIsChanged", String.valueOf(numberFieldChanged));

		}
	}


}
