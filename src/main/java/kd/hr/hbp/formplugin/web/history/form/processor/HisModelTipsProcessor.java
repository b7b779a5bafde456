/*
 * Decides, before a save or change operation runs, whether to hold it behind a confirmation
 * dialog. beforeChangeTip routes by model type: the only-one-effective-version type warns that
 * disabled data will be enabled again, and the other types list the computed version changes. Both
 * paths honour a one-shot "skipChangeTips" page-cache flag, which is removed as soon as it is
 * read. A true return means a confirm dialog is open with a ConfirmCallBackListener keyed by the
 * operation name, so the plug-in's confirm callback receives the user's answer.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.core.HisModelVersionChangeCalService;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.history.HisModelVersionChangeBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelTipsProcessor extends HisModelBaseProcessor {

    /**
     * 通用配置
     */
    private final HisModelCommonProcessor commonProcessor;

    public HisModelTipsProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
        // Reads the history model configuration through the same plug-in.
        commonProcessor = new HisModelCommonProcessor(plugIn);
    }

    /**
     * 返回true表示已弹出确认提示
     */
    public boolean beforeChangeTip(String operation, OperateOption option) {
        if (commonProcessor.getHisModelEntityConfig().getModelType() == HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION) {
            return hisNoneLineBeforeChangeTip(operation);
        } else {
            return hisLineBeforeChangeTip(operation, option);
        }
    }

    /**
     * 不断档操作保存前弹出提示
     */
    private boolean hisLineBeforeChangeTip(String operation, OperateOption option) {
        // 为不断档，则校验变更提示配置，启用变更提示时才执行后续逻辑
        if (!commonProcessor.getHisModelEntityConfig().isEnableChangeConfirm()) {
            // No tip is shown when the entity's change confirmation is disabled.
            return Boolean.FALSE;
        }
        // 跳过一次变更提示
        String skipChangeTips = this.getView().getPageCache().get("skipChangeTips");
        if (HRStringUtils.equals(skipChangeTips, "true")) {
            // 标记只生效一次
            this.getView().getPageCache().remove("skipChangeTips");
            return Boolean.FALSE;
        }
        // 是否需要变更提示
        String ignoreWarn = option.getVariableValue("ignorewarn", String.valueOf(Boolean.FALSE));
        if (HRStringUtils.equals(ignoreWarn, "true")) {
            return Boolean.FALSE;
        }
        // 复制当前数据用于计算版本变更
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumber());
        // The change calculation runs on the copy from hisCopy rather than on the form's live data
        // entity.
        DynamicObject copyDy = HisModelGeneralService.getInstance().hisCopy(getModel().getDataEntity(), helper);
        // 计算版本变更
        HisModelVersionChangeBo hisModelVersionChangeBo = HisModelVersionChangeCalService.getInstance().calVersionChange(copyDy);
        if (hisModelVersionChangeBo.hasChanged()) {
            // 组装提示信息
            String changeTips = HisModelVersionChangeCalService.getInstance().getChangeTips(hisModelVersionChangeBo);
            // A change with empty tip text shows no dialog and lets the operation proceed.
            if (HRStringUtils.isNotEmpty(changeTips)) {
                this.getView().showConfirm(ResManager.loadKDString("请确认是否继续？", "HisModelTipsProcessor_4",
                                "hrmp-hbp-formplugin", new Object[0]), changeTips,
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                        new ConfirmCallBackListener(operation, getPlugIn()));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 即时生效操作弹出提示
     */
    private boolean hisNoneLineBeforeChangeTip(String operation) {
        // 非历史页或没有启用属性不处理
        if (getHisPage() == HisPageEnum.NOT_HIS_PAGE || !commonProcessor.hasEnableProp()) {
            return Boolean.FALSE;
        }
        String skipChangeTips = this.getView().getPageCache().get("skipChangeTips");
        if (HRStringUtils.equals(skipChangeTips, "true")) {
            // 标记只生效一次
            this.getView().getPageCache().remove("skipChangeTips");
            return Boolean.FALSE;
        }
        // The enable value is read from the stored business data, not the form; only "0" triggers
        // the tip, and any other value, including null, lets the operation pass.
        String enable = HisModelCommonDao.queryBoEnable(getEntityNumber(), getBoId());
        // 数据为禁用状态时提示
        if (HRStringUtils.equals(enable, "0")) {
            String tips;
            // The message wording depends on the operation: "save" gets the save text, and every
            // other operation gets the confirm-change text.
            if (HRStringUtils.equals(operation, "save")) {
                tips = ResManager.loadKDString("保存后，此数据将被置为“可用”状态。确定执行此操作吗？", "HisModelTipsProcessor_2",
                        "hrmp-hbp-formplugin", new Object[0]);
            } else {
                tips = ResManager.loadKDString("确认变更后，此数据将被置为“可用”状态。确定执行此操作吗？", "HisModelTipsProcessor_3",
                        "hrmp-hbp-formplugin", new Object[0]);
            }
            this.getView().showConfirm(tips,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(operation, getPlugIn()));
            return Boolean.TRUE;

        }
        return Boolean.FALSE;
    }
}
