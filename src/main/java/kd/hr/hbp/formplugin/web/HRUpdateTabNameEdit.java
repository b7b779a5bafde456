/*
 * Renames the tab that holds this form in the application's main view. The tab shows the entity's
 * display name plus the record's name or, failing that, its number. It then pushes the change to
 * the main view. The work is skipped when there is no main view or no app id.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * update tab name of form.
 */
@ExcludeFromJacocoGeneratedReport
public final class HRUpdateTabNameEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);

        // Both values are needed because the parent view is looked up in the session under the key
        // appId + parentPageId.
        if (getView().getMainView() != null && getView().getFormShowParameter().getAppId() != null) {
            // 应用ID
            final String appId = getView().getFormShowParameter().getAppId();
            // 主界面的页面ID
            final String parentPageId = getView().getMainView().getPageId();
            // 获取应用主界面视图
            final IFormView parentView =
                    SessionManager.getCurrent().getViewNoPlugin(appId + parentPageId);
            // _submaintab_为主界面中的页签控件
            final Tab tabViewControl = parentView.getControl("_submaintab_");

            final MainEntityType entityType = EntityMetadataCache.getDataEntityType(getView().getEntityId());
            String tabName = entityType.getDisplayName().getLocaleValue();
            // The casts assume the entity is basedata; another entity type would throw
            // ClassCastException here.
            String nameProperty = ((BasedataEntityType) entityType).getNameProperty();
            String numberProperty = ((BasedataEntityType) entityType).getNumberProperty();
            String tabNameVal = "";
            // The name property takes priority, and the number is used only when no name property
            // is defined.
            if (!HRStringUtils.isEmpty(nameProperty)) {
                tabNameVal = getModel().getDataEntity().getString(nameProperty);
            } else if (!HRStringUtils.isEmpty(numberProperty)) {
                tabNameVal = getModel().getDataEntity().getString(numberProperty);
            }

            if (HRStringUtils.isNotEmpty(tabNameVal)) {
                // For example, display name "Position" and number "P001" give the tab title
                // "Position - P001"; with an empty value only "Position" is shown.
                tabName += " - " + tabNameVal;
            }

            // 按当前页面的pageId更新页签名称
            tabViewControl.updateTabName(getView().getPageId(), tabName);


            // 将页签名称的更新发送到主界面
            getView().sendFormAction(parentView);
        }
    }
}
