/*
 * Base list plugin for coordination change lists that are split into clickable tabs. The tab
 * numbers and the currently active tab are kept in the page cache as strings. activeTab moves the
 * highlight style from the old tab to the clicked one, records the new active tab, and rebuilds
 * the group filter. The filter is derived from the tab number and stored in the page cache as
 * serialized QFilters before the bill list is refreshed.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 联动变动列表-父页面插件
 *
 */
public class EmpChgCoordinationListParentPlugin extends HRDataBaseList implements EmpChangeCoordinationConstants {
    /**
     * The tab list is cached as a JSON array under this key.
     */
    private final static String CACHE_KEY_TAB_NUMBERS = "tabNumbers";
    private final static String CACHE_KEY_TAB_QFILTER = "tabQFilter";
    // 默认标签
    private final List<String> defaultTabNumbers =
            Stream.of("tab_all", "tab_1010_s", "tab_1090_s", "tab_1020_s", "tab_1070_s",
                            "tab_1030_s", "tab_1050_s", "tab_1160_s", "tab_1120_s", "tab_9990_s", "tab_9980_s")
                    .collect(Collectors.toList());
    /**
     * 获取标签，如果缓存中没有，则获取默认标签
     *
     * @return 标签
     */
    protected List<String> getTabNumbers() {
        // On first use the defaults are written to the cache, so later calls read the same list
        // back from JSON.
        final String tabNumbers = getPageCache().get(CACHE_KEY_TAB_NUMBERS);
        if (HRStringUtils.isEmpty(tabNumbers)) {
            this.setTabNumbers(defaultTabNumbers);
            return defaultTabNumbers;
        }
        return SerializationUtils.fromJsonString(tabNumbers, List.class);
    }

    /**
     * 设置标签，将标签缓存到页面的pageCache中
     *
     * @param tabNumbers 标签
     */
    protected void setTabNumbers(final List<String> tabNumbers) {
        getPageCache().put(CACHE_KEY_TAB_NUMBERS, SerializationUtils.toJsonString(tabNumbers));
    }

    protected String getTabNumberForAll() {
        return "tab_all";
    }

    /**
     * 根据传入参数追加过滤条件。
     *
     * @return 过滤条件，未传入参数时返回 null
     */
    protected QFilter getTabNumberQFilter() {
        // Returns a filter on coordbizobject.number only when the opener passed a non-empty
        // coordbizobject parameter.
        String bizObject = (String) this.getView().getFormShowParameter().getCustomParam("coordbizobject");
        if (HRStringUtils.isEmpty(bizObject)) {
            return null;
        }
        return new QFilter("coordbizobject.number", "=", bizObject);
    }

    /**
     * 单击标签执行的方法。
     *
     * @param tabNumber 标签编号
     */
    protected void activeTab(final String tabNumber) {
        // Does nothing when the tab is not in the cached tab list or is already active, so a
        // repeated click neither restyles nor refreshes.
        Container tab = (Container)this.getControl(tabNumber);
        String activeTabNumber = getActiveTabNumber();
        List<String> tabNumbers = this.getTabNumbers();
        if (tabNumbers.contains(tabNumber)) {
            if (!HRStringUtils.equals(activeTabNumber, tabNumber)) {
                if (HRStringUtils.isNotEmpty(activeTabNumber)) {
                    Container activeTab = (Container) getControl(activeTabNumber);
                    // Clearing the style on the previously active tab keeps only one tab
                    // highlighted.
                    this.setCustomStyles(activeTab, "");
                }

                // A fixed encoded style value applied to mark the clicked tab as active.
                String styles = "eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ICBcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpOyAgXG4gIGJvcmRlci1sZWZ0OiAzcHggc29saWQgJ3RoZW1lQ29sb3InO1xufVxuJCA+IGRpdiBcbnsgIFxuICBjb2xvcjogJ3RoZW1lQ29sb3InO1xufSJ9";
                this.setCustomStyles(tab,styles);

                // The active tab is recorded before filtering, so it is already updated when the
                // list refreshes.
                updateActiveTabNumber(tabNumber);
                filterBillListData(tabNumber);
            }
        }
    }

    /**
     * Sets the style on the control, then pushes the control's client config to the view. The
     * "items" and "gr" entries are removed from that config first, so they are not part of the
     * update.
     */
    protected void setCustomStyles(final Control control, final String customStyles) {
        control.setCustomeStyles(customStyles);
        Map<String, Object> config = control.createClientConfig();
        config.remove("items");
        config.remove("gr");
        this.getView().updateControlMetadata(control.getKey(), config);
    }

    /**
     * 记录当前选中的tab
     *
     * @param activeTabNumber 当前tab编码
     */
    protected void updateActiveTabNumber(final String activeTabNumber) {
        this.getPageCache().put("activeTabNumber", activeTabNumber);
    }

    /**
     * 获取当前选中tab的编码
     *
     * @return 当前tab编码
     */
    protected String getActiveTabNumber() {
        return this.getPageCache().get("activeTabNumber");
    }

    /**
     * 根据标签过滤BillList数据。
     *
     * @param clickTabNumber 标签编号
     */
    protected void filterBillListData(final String clickTabNumber) {
        // tab_all contributes no filter, so its cached list is empty; every other tab filters
        // "group" by getGroup's result.
        final List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        final BillList billList = this.getControl("billlistap");
        final String group = this.getGroup(clickTabNumber);

        if (!HRStringUtils.equals(clickTabNumber, "tab_all")) {
            final QFilter qFilter = new QFilter("group", "=", group);
            qFilters.add(qFilter);
        }

        final List<String> serializedQFilters = qFilters.stream()
                .map(QFilter::toSerializedString).collect(Collectors.toList());

        // The filters are cached as a JSON list of serialized QFilter strings under
        // activeTabQFilter.
        this.getPageCache().put("activeTabQFilter", SerializationUtils.toJsonString(serializedQFilters));

        billList.refreshData();
        // The selection is cleared after the refresh, so rows picked under the previous tab do not
        // stay selected.
        billList.clearSelection();
    }

    /**
     * 根据点击的标签过滤的group
     * 根据规则去掉标签名称的字符"tab_",并将剩余字符转换为大写
     * 例如：tab_1010_s => 1010_S
     *
     * @param tabNumber 标签编号
     * @return 标签所属组
     */
    protected String getGroup(final String tabNumber) {
        // tab_all gives "ALL", which filterBillListData never uses as a filter. A tab number
        // shorter than four characters throws StringIndexOutOfBoundsException.
        return tabNumber.substring(4).toUpperCase();
    }

}
