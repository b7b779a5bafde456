/*
 * Popup holding a show-disabled flag and an optional search date for an org tree list. On creation
 * its fields are filled from the opener's custom params; the btnok click writes them into the
 * parent page cache and closes the popup. Changes are detected against the params the popup was
 * opened with. Only a change clears the parent's root and struct long-number caches and sets
 * treeConditionChanged. The date is handled only when the form's entity has a searchdate property,
 * so the plugin works with or without that field.
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;

/**
 * 组织树过滤条件浮窗（hbp_orgtreefiter、hbp_treequerycriteria）：
 * 打开时显示组织树列表传入的“显示禁用”和查询日期，确定时写回组织树列表的页面缓存并关闭
 */
public class OrgTreeFilterFormPlugin extends AbstractFormPlugin {

    private static final String CHK_SHOW_DISABLE = "chkshowdisable";
    private static final String SEARCH_DATE = "searchdate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing param parses as false.
        getModel().setValue(CHK_SHOW_DISABLE, Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE)));
        if (hasSearchDate()) {
            getModel().setValue(SEARCH_DATE, getView().getFormShowParameter().getCustomParam(SEARCH_DATE));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            writeConditionToParent();
            // The values are written before closing, because writing reads this view's model and
            // parent page id.
            getView().close();
        }
    }

    /**
     * 将过滤条件写入组织树列表的页面缓存，条件变化时清除其根节点和结构长编码缓存并标记树需重建
     */
    private void writeConditionToParent() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IPageCache parentPageCache = getView().getViewNoPlugin(parentPageId).getPageCache();
        boolean showDisable = (Boolean) getModel().getValue(CHK_SHOW_DISABLE);
        // The comparison is against the opening params, not against the parent cache's current
        // value.
        boolean changed = showDisable != Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE));
        parentPageCache.put(CHK_SHOW_DISABLE, String.valueOf(showDisable));
        if (hasSearchDate()) {
            LocalDate searchDate = toLocalDate((Date) getModel().getValue(SEARCH_DATE));
            // Dates are compared by calendar day in the system default zone, so a change of time
            // within the same day counts as unchanged.
            changed |= !Objects.equals(searchDate, toLocalDate(getView().getFormShowParameter().getCustomParam(SEARCH_DATE)));
            // The date is stored as the JSON string of a LocalDate; a cleared date stores null.
            parentPageCache.put(SEARCH_DATE, searchDate == null ? null : JSON.toJSONString(searchDate));
        }
        // When nothing changed, the parent's tree caches stay as they are and no rebuild is
        // flagged.
        if (changed) {
            TreeTemplateHelper.removeRootAndStructLongNumberCache(parentPageCache);
            parentPageCache.put("treeConditionChanged", "true");
        }
    }

    private boolean hasSearchDate() {
        return getModel().getDataEntityType().getProperty(SEARCH_DATE) != null;
    }

    private static LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
