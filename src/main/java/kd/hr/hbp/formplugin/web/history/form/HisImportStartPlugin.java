/*
 * Import start dialog for history-model data. When key fields are set, it requires an update
 * strategy before running the standard import start. Afterwards it stores the chosen update type
 * in the "hbp" app cache, keyed by entity and current user.
 */
package kd.hr.hbp.formplugin.web.history.form;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisImportStartPlugin extends ImportStartPlugin {
    @Override
    public void click(EventObject evt) {
        String keyFields = (String) this.getModel().getValue("keyfields");
        String updateType = (String) this.getModel().getValue("updatetype");
        // Key fields without an update type stop the click here, before any import starts or
        // anything is cached.
        if (HRStringUtils.isNotEmpty(keyFields) && HRStringUtils.isEmpty(updateType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择更新策略", "HisImportStartPlugin_2", "hrmp-hbp-formplugin"));
            return;
        }

        // The cache entry is written only after the standard handling returns. When no key fields
        // were chosen, an empty update type is cached too.
        super.click(evt);
        // 导入策略保存到缓存
        IHRAppCache appCache = HRAppCache.get("hbp");
        String entityId = (String)this.getView().getFormShowParameter().getCustomParams().get("BillFormId");
        // For example, entity "abc" and user 42 give HRHisModelImport_abc_42_UpdateType.
        String cacheKey = String.format("HRHisModelImport_%s_%s_UpdateType", entityId, RequestContext.get().getCurrUserId());
        appCache.put(cacheKey, updateType);

    }

}
