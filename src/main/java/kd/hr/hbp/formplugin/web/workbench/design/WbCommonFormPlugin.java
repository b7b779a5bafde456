/*
 * Before a workbench form opens, makes the app named by the gbs_wb_apply_app custom param the app
 * whose rights are checked, and always sets hraiaShowAppId to hraia.
 */
package kd.hr.hbp.formplugin.web.workbench.design;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 工作台公共表单插件
 */
public class WbCommonFormPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(WbCommonFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        FormShowParameter formShowParameter = eventArgs.getFormShowParameter();
        String appId = (String) formShowParameter.getCustomParam("gbs_wb_apply_app");
        if (HRStringUtils.isNotEmpty(appId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            // The custom param holds an app id, and checkRightAppId receives that app's number;
            // nothing changes when the id is empty or unknown, or when the app has no number.
            if (null != appInfo && appInfo.getNumber() != null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("WbCommonFormPlugin.preOpenForm：appId:{}，appNumber:{}", appId, appInfo.getNumber());
                }
                // 将应用的编码设置为权限校验的应用
                eventArgs.getFormShowParameter().setCustomParam("checkRightAppId", appInfo.getNumber());
            }
        }
        eventArgs.getFormShowParameter().setCustomParam("hraiaShowAppId", "hraia");
    }

}
