/*
 * Keeps an include-subordinates flag in step between this form and the page that opened it. When
 * data is bound, the includesub field is set from the opener's custom parameter of the same name.
 * Whenever the user changes that field, the new value is written as a string into the opener's
 * page cache under the same key, where the opener can read it back.
 */
package kd.hr.hbp.formplugin.web.report;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

public final class AdminOrgTreeList extends AbstractFormPlugin {
    public static String INCLUDE_SUB = "includesub";
    public static String BTN_INCLUDE_SUB = "iscontainlower";

    /**
     * override method of beforeBindData
     *
     * @param e 事件参数
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Boolean.parseBoolean returns false for a missing parameter or for any text except a
        // case-insensitive "true", so the field starts as false unless the opener passed true.
        String includeSub = (String) getView().getFormShowParameter().getCustomParam(INCLUDE_SUB);
        // 初始化标识
        getModel().setValue(INCLUDE_SUB, Boolean.parseBoolean(includeSub));
    }

    /**
     * 属性值变更事件。
     *
     * @param changedArgs 数据变化事件参数对象
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String fieldKey = changedArgs.getProperty().getName(); // 属性标识
        if (INCLUDE_SUB.equals(fieldKey)) {
            ChangeData[] changeSet = changedArgs.getChangeSet();
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            // 获取上一页id
            FormShowParameter parentPage = getView().getFormShowParameter();
            String parentPageId = parentPage.getParentPageId();
            // 获取上一个页面缓存
            IPageCache viewNoPlugin = getView().getViewNoPlugin(parentPageId).getPageCache();
            // 将包含下级标识写入上一个页面缓存
            viewNoPlugin.put(INCLUDE_SUB, newValue.toString());
        }
    }
}
