/*
 * Base edit plugin for HR base-data forms. It lets subclasses set a field without marking the form
 * dirty, and it cancels operations when the current user has no data permission on the loaded
 * record.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkPlugin;

/**
 * HR基础资料界面插件基类
 *
 */
@SdkPlugin(name = "人力云基础资料界面基类")
public class HRDataBaseEdit extends HRCoreBaseBillEdit {

    /**
     * 给模型字段赋值，不把赋值视为用户的数据变动
     *
     * @param key   字段标识
     * @param value 字段值
     */
    protected void setModelVal(String key, Object value) {
        // The dirty flag is saved before setValue and restored afterwards, so a value set by code
        // does not by itself make the form report unsaved changes. A change the user made earlier
        // stays flagged.
        boolean changed = this.getModel().getDataChanged();
        this.getModel().setValue(key, value);
        this.getModel().setDataChanged(changed);
    }

    /**
     * 操作前校验当前用户对当前数据的数据权限，无权限时取消操作；子类重写为空方法即不校验数据权限。
     */
    @Override
    public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
        if (!PermissionServiceHelper.hasDataPermission(RequestContext.get().getCurrUserId(),
                this.getModel().getDataEntity())) {
            // Both the message and the cancel flag are set on the same args object, so the
            // operation is cancelled together with this message.
            args.setCancelMessage(ResManager.loadKDString("无该数据的数据权限。", "HRDataBaseEdit_0", "hrmp-hbp-formplugin"));
            args.setCancel(true);
        }
    }
}
