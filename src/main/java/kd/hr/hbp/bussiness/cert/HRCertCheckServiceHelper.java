/*
 * Checks, before a form opens, that the tenant is licensed for the application the form belongs
 * to. It works out the form id (a list's bill form, or the form itself) and the application id
 * (from the show parameter or, failing that, the form's cached config). It then asks the license
 * service, and on failure cancels the open event with the service's message.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR许可校验
 *
 */
public final class HRCertCheckServiceHelper {

    private HRCertCheckServiceHelper() {
    }

    /**
     * 校验租户是否有页面所属应用的许可，没有许可时取消打开页面
     *
     * @param formShowParameter 页面参数（列表取其单据）
     * @param args              打开前事件参数
     */
    public static void check(FormShowParameter formShowParameter, PreOpenFormEventArgs args) {
        // A list page is checked against the bill form it lists, not against the list form's own
        // id.
        String formId = formShowParameter instanceof ListShowParameter
                ? ((ListShowParameter) formShowParameter).getBillFormId() : formShowParameter.getFormId();
        String appId = formShowParameter.getAppId();
        // If the show parameter has no app id, the app id is read from the form config. When there
        // is no config it stays null and null is passed to the license check.
        if (HRStringUtils.isEmpty(appId)) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            appId = formConfig == null ? null : formConfig.getAppId();
        }
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(appId, formId);
        // On failure the open is cancelled, and result.getMsg() replaces the %s placeholder in the
        // localized message.
        if (!result.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("许可校验未通过：%s", "HRCertCheckServiceHelper_0",
                    "hrmp-hbp-business", result.getMsg()));
        }
    }
}
