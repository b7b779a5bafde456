/*
 * Hides tab pages the current user has no view permission for, and ties the page's lifetime to its
 * embedded forms. On bind, it reads the form's runtime metadata, finds the top-level "tabap"
 * control, and checks view permission per tab item against the form's check-right app. Every
 * embedded form gets a close callback with action "tab_item_closed", and when that callback fires,
 * this view closes too.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 页签添加权限控制的插件
 */
public final class PermissionTabPlugin extends AbstractFormPlugin implements EmbedFormListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // If the top-level "tabap" control is not a TabAp, the unchecked cast fails here with
        // ClassCastException.
        final TabAp tabAp = findApByPath(formId, MetaCategory.Form, "tabap");
        if (tabAp == null){
            return;
        }
        List<? extends ControlAp<?>> items = tabAp.getItems();
        if (CollectionUtils.isEmpty(items)){
            return;
        }
        for (ControlAp<?> item : items) {
            // Permission is checked with each tab item's key as the permission item, for the
            // current user and the form's check-right app.
            boolean hasPerm = PermissionServiceHelper.hasViewPermission(
                    RequestContext.get().getCurrUserId(),
                    formShowParameter.getCheckRightAppId(), item.getKey());
            if (!hasPerm){
                getView().setVisible(false,item.getKey());
            }
        }
    }

    /**
     * 为内嵌子表单设置关闭回调
     * @param beforeShowEmbedFormEvent 即将打开子表单事件
     */
    @Override
    public void beforeShowEmbedForm(final BeforeShowEmbedFormEvent beforeShowEmbedFormEvent) {
        final FormShowParameter parameter = beforeShowEmbedFormEvent.getShowParameter();
        if (parameter != null) {
            // The action id must match the one tested in closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "tab_item_closed"));
        }
    }

    /**
     * 关闭页面回调，子表单关闭时同时关闭当前页面
     * @param closedCallBackEvent 关闭事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("tab_item_closed")) {
            this.getView().close();
        }
    }

    /**
     * 查找AP配置
     * @param template  模板
     * @param category  类型
     * @param key       关键字
     * @param <T>       泛型T extends ControlAp
     * @return 匹配关键字的控件，找不到时返回 null
     */
    public static <T extends ControlAp> T findApByPath(String template, MetaCategory category, String key) {
        // Resolves the form number to its metadata id, reads the runtime metadata, and returns the
        // first top-level item whose key matches. Controls nested inside containers are not
        // searched.
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(template, category),category);
        List<? extends ControlAp<?>> listControls = formMetadata.getItems();
        for (ControlAp<?> control : listControls) {
            if (control.getKey().equals(key)){
                return (T) control;
            }
        }
        return null;
    }

}
