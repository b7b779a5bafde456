/*
 * Checks the effective date entered on a history-model form before it is saved. Both the add and
 * the change save paths run the same check, and that check acts only on the change page. There it
 * compares the form's bsed value with the start date stored for the current business object, which
 * `HisModelCommonDao` looks up by entity number and BO id. A failed check shows a tip notification
 * with the stored date and returns false.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 校验处理器
 *
 */
@SdkInternal
public class HisModelValidateProcessor extends HisModelBaseProcessor {

    public HisModelValidateProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    /**
     * 新增保存校验
     * @return true 校验通过 false 校验未通过
     */
    public boolean validateForSave() {
        return validateFirstStartDate();
    }

    /**
     * 变更保存校验
     * @return true 校验通过 false 校验未通过
     */
    public boolean validateForChange() {
        return validateFirstStartDate();
    }

    /**
     * 校验变更生效日期不早于当前数据的生效日期
     * @return true 校验通过 false 校验未通过
     */
    public boolean validateFirstStartDate() {
        // 仅处理变更页面
        if (getHisPage() != HisPageEnum.CHANGE_PAGE) {
            // Add pages and other pages always pass, so validateForSave blocks nothing outside the
            // change page.
            return true;
        }

        // 从页面模型获取生效日期
        Date startDate = (Date)getModel().getValue("bsed");

        // 获取不到则不校验
        if (startDate == null) {
            return true;
        }

        // 查询当前数据的生效日期
        Date boStartDate = HisModelCommonDao.queryBoStartDate(getEntityNumber(), getBoId());
        // Dates are compared by millisecond value, so a bsed equal to the stored date passes. A
        // bsed even one millisecond earlier fails.
        if (startDate.getTime() < boStartDate.getTime()) {
            // 提示用户变更生效日期应晚于或等于当前生效日期
            getView().showTipNotification(String.format(ResManager.loadKDString("变更生效日期应晚于或等于当前生效日期：%s。",
                    "HisModelValidateProcessor_1", "hrmp-hbp-formplugin"), HRDateTimeUtils.formatDate(boStartDate)));
            return false;
        }
        return true;
    }
}
