/*
 * Adds a tab strip to a list form and filters the list by the selected tab. When control metadata
 * loads, createTab builds the tab from the subclass's pages and stores the first page key as the
 * "defTab" custom parameter on the show parameter. registerListener attaches this plugin to the
 * tab control. Each selection calls tabFilterChanged and then the "refresh" operation. setFilter
 * puts the current tab's value into an equality filter on the field named by tabFilterKey.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * Subclasses supply the pages through getTabPage, the filtered field through tabFilterKey, and the
 * mapping from tab key to filter value through tabFilterValue.
 */
public abstract class AbstractTabListPlugin extends HRDataBaseList implements TabSelectListener {
    /** 标签页组件标识 **/
    public static final String TAB_AP = "tabap";
    /**
     * Default style code returned by tableStyleType and passed to TabAp.setTabStyle.
     */
    public static final int TAB_STYLE_MINI = 3;

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs event) {
        super.loadCustomControlMetas(event);
        // createTab writes "defTab" into this show parameter, which is what currentTab falls back
        // to later.
        TabAp tab = createTab((FormShowParameter)event.getSource());
        event.getItems().add(tab.createControl());
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // getControl can return null if the form has no control under this key, so the listener is
        // only added when the control exists.
        Tab step1Tab = this.getControl(tabControlKey());
        if (step1Tab!=null) {
            step1Tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        tabFilterChanged(tabSelectEvent);
        // The subclass hook runs before the refresh, so any state it changes is in place when the
        // list is queried again.
        getView().invokeOperation("refresh");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        /**
         * 需要动态调整过滤条件：
         * tabFilterValue 方法用于返回Tab页面值作为过滤条件
         * tabFilterKey 方法用于指定过滤条件字段
         *###################
         * 另外，如果Tab切换还需要处理一些业务逻辑，则可以在{@link AbstractTabListPlugin#tabFilterChanged(TabSelectEvent)} 中处理.
         *###################
         * 同时别忘了，标签页需要在前端进行显示，我们提供如下方法创建标签页
         * {@link AbstractTabListPlugin#createTab(FormShowParameter)} 如果希望自行处理，则可以子类在创建时直接覆盖本方法即可
         * ##################
         */
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        boolean exist = false;
        String tabFilterKey = tabFilterKey();
        // currentTab uses the selected tab, or "defTab" when nothing is selected; with no pages
        // this can be null, and tabFilterValue then receives null.
        Object tabKey = tabFilterValue(currentTab());
        // Null entries are skipped and only the first filter on the same property is changed,
        // keeping its operator. Example: filters [status = A], tabFilterKey "status", tab value B
        // gives [status = B] and adds nothing.
        for (QFilter qFilter : qFilters) {
            if (qFilter != null && qFilter.getProperty().equals(tabFilterKey)) {
                qFilter.__setValue(tabKey);
                exist = true;
                break;
            }
        }
        if (!exist) {
            // No filter on this field yet, so an equality filter with the tab value is appended.
            qFilters.add(new QFilter(tabFilterKey, "=",tabKey));
        }
    }
    /**
     * 获取当前标签页
     *
     * @return  标签页key
     */
    protected String currentTab() {
        Tab tab = this.getControl(tabControlKey());
        if (tab == null) {
            // Without the tab control the default page key from createTab is used.
            return (String) getView().getFormShowParameter().getCustomParam("defTab");
        }
        String currentTab = tab.getCurrentTab();
        if (StringUtils.isEmpty(currentTab)) {
            // 未选中标签页时取默认标签页
            currentTab = (String) getView().getFormShowParameter().getCustomParam("defTab");
        }
        return currentTab;
    }

    /**
     * 创建TAB页
     *
     * @param source 父界面参数
     * @return tabap
     */
    protected TabAp createTab(FormShowParameter source) {
        // Flex and slide settings below only shape the layout; the key must equal tabControlKey so
        // registerListener and currentTab find this control.
        TabAp tab = new TabAp();
        tab.setKey(tabControlKey());
        tab.setTabStyle(tableStyleType());
        tab.setGrow(0);
        tab.setShrink(1);
        tab.setCanSlide(true);
        // Fixed custom style string; keep it unchanged unless the tab styling itself is reworked.
        tab.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJC5fMzBkNGlTS2EsLl8yMEM3NVlzdywuXzN4MU5nU3VOIHtcbiAgYm9yZGVyOiAnbm9uZSchaW1wb3J0YW50O1xuICBib3JkZXItdG9wOidub25lJyFpbXBvcnRhbnQ7XG4gIGJvcmRlci1ib3R0b206J25vbmUnIWltcG9ydGFudDtcbiAgYmFja2dyb3VuZDogJyNmZmZmZmYnIWltcG9ydGFudDtcbiAgYmFja2dyb3VuZC1jb2xvcjogJyNmZmZmZmYnIWltcG9ydGFudDtcbn1cblxuJC5fMXlnUjl6SlAsLl8zd3pQNk14QSwuXzE3N0JLOGFpIHtcbiAgYm9yZGVyOiAnbm9uZSchaW1wb3J0YW50O1xuICBib3JkZXItdG9wOidub25lJyFpbXBvcnRhbnQ7XG4gIGJvcmRlci1ib3R0b206J25vbmUnIWltcG9ydGFudDtcbiAgYmFja2dyb3VuZDogJyNmZmZmZmYnIWltcG9ydGFudDtcbiAgYmFja2dyb3VuZC1jb2xvcjogJyNmZmZmZmYnIWltcG9ydGFudDtcbn0ifQ==");

        TabPageAp[] tabPageAp = getTabPage(source);
        // A null or empty page array leaves the tab hidden and "defTab" unset.
        if (ArrayUtils.isEmpty(tabPageAp)) {
            // 如果没有使用标签界面，则认为不会使用
            tab.setHidden(true);
            tab.setVisible("audit");
        } else {
            for (TabPageAp page : tabPageAp) {
                tab.getItems().add(page);
            }
            // 在此记录一份默认的tab 用于调整界面中使用
            source.setCustomParam("defTab", tabPageAp[0].getKey());
        }
        return tab;
    }

    /**
     * 标签页Tab 控件配置
     *
     * @return Tab控件标识
     */
    protected String tabControlKey() {
        return TAB_AP;
    }

    /**
     * 标签页样式设置: 如果确有其他需求，可重写本方法.
     *
     * @return 样式
     */
    protected int tableStyleType() {
        return TAB_STYLE_MINI;
    }

    /**
     * 过滤值,返回过滤值
     *
     * @param currentTab 当前Tab页
     * @return 过滤条件
     */
    protected abstract Object tabFilterValue(String currentTab);

    /**
     * 过滤字段: 返回用于过滤的字段
     *
     * @return key
     */
    protected abstract String tabFilterKey();

    /**
     * 获取所有Tab页面列表
     *
     * @param source 父界面参数
     * @return 页面
     */
    protected abstract TabPageAp[] getTabPage(FormShowParameter source);
    /**
     * Tab切换处理逻辑, 如果不需要处理，则可无视
     */
    protected void tabFilterChanged(TabSelectEvent tabSelectEvent) {
    }
}
