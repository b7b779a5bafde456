/*
 * Runs the coordination bill list, whose side panel holds one clickable tab container per
 * change-event group plus tab_all, with each tab caption showing a count of outstanding bills.
 * beforeBindData marks tab_all active when no tab is active and calls cacheBlackQFilter. That
 * method hides tabs for events blacklisted for this bill type and caches an exclusion filter.
 * afterBindData then calls updateTabNames, which reads the cached filter back, so the bind order
 * matters. Clicks on tab containers are passed to activeTab.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCoordServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 入离转调任等业务数据协作处理列表插件
 */
public final class EmpChangeCoordinationListTplPlugin extends EmpChgCoordinationListParentPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each tab container gets this plugin as click listener so that click is called for tab
        // selections.
        for (String tabNumber : this.getTabNumbers()) {
            Container tab = this.getControl(tabNumber);
            tab.addClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置全部的tab样式
        String activeTabNumber = this.getActiveTabNumber();
        // With no active tab yet, tab_all receives the active style and is stored as the active
        // tab.
        if (HRStringUtils.isEmpty(activeTabNumber)) {
            Container tabAll = this.getControl("tab_all");
            this.setCustomStyles(tabAll, "eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ICBcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpOyAgXG4gIGJvcmRlci1sZWZ0OiAzcHggc29saWQgJ3RoZW1lQ29sb3InO1xufVxuJCA+IGRpdiBcbnsgIFxuICBjb2xvcjogJ3RoZW1lQ29sb3InO1xufSJ9");
            this.updateActiveTabNumber("tab_all");
        }

        // 缓存黑名单事件过滤条件
        this.cacheBlackQFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 更新tab标题
        this.updateTabNames();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only container sources are treated as tab switches; other click sources are ignored
        // here.
        if (evt.getSource() instanceof Container) {
            Container tab = (Container) evt.getSource();
            String key = tab.getKey();
            this.activeTab(key);
        }
    }

    /**
     * 更新TAB标题数量
     */
    private void updateTabNames() {
        String billFormId = ((IListView) this.getControl("billlistap").getView()).getBillFormId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(billFormId);

        // One group code per tab, skipping tab_all, which has no group of its own.
        List<String> groups = this.getTabNumbers().stream()
                .filter(tabNumber -> !HRStringUtils.equals(tabNumber, "tab_all"))
                .map(this::getGroup)
                .collect(Collectors.toList());
        // Counts cover only the four unfinished results, so completed and not-needed bills never
        // add to a tab's number.
        List<String> dealResults = Stream.of(EmpChgDealResultEnum.TOBE_COORD.getStatus(),
                EmpChgDealResultEnum.TOBE_PROCESS.getStatus(),
                EmpChgDealResultEnum.IN_PROCESS.getStatus(),
                EmpChgDealResultEnum.FAIL_PROCESS.getStatus())
                .collect(Collectors.toList());

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String permAppId = formShowParameter.getCheckRightAppId();

        // 取数据权限过滤条件
        QFilter permQFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                new Object[]{RequestContext.get().getCurrUserId(), permAppId, billFormId, "47150e89000000ac", null});
        // The permission filter is kept in the page cache under permQFilter only when the service
        // returns one.
        if (permQFilter != null) {
            this.getPageCache().put("permQFilter", permQFilter.toSerializedString());
        }

        // 左侧tab查询过滤条件
        QFilter customQFilter = this.getTabNumberQFilter();

        // 单据查询条件
        QFilter[] qFilters;
        // blackEvent is present only if cacheBlackQFilter found blacklist rows during
        // beforeBindData; otherwise no event exclusion is added.
        String blackEventStr = this.getPageCache().get("blackEvent");
        if (!HRStringUtils.isEmpty(blackEventStr)) {
            QFilter blackQFilter = QFilter.fromSerializedString(blackEventStr);
            // 变更事件、处理情况、权限控制组织范围、左侧过滤、黑名单变更事件过滤
            qFilters = new QFilter[]{
                    new QFilter("group", "in", groups),
                    new QFilter("dealresult", "in", dealResults),
                    permQFilter, customQFilter, blackQFilter
            };
        } else {
            qFilters = new QFilter[]{
                    new QFilter("group", "in", groups),
                    new QFilter("dealresult", "in", dealResults),
                    permQFilter, customQFilter
            };
        }

        // 分组统计
        Map<String, Long> countMap = Maps.newHashMapWithExpectedSize(groups.size());
        // The query returns one row per matching bill with only the group field, and counting
        // happens in memory. Each group is seeded with zero so empty tabs show (0). Example: rows
        // a, a, b give a=2, b=1.
        try (DataSet dataSet = helper.queryDataSet("EmpChangeCoordinationListTplPlugin.updateTabNames", "group", qFilters)) {
            for (String group : groups) {
                countMap.put(group, 0L);
            }
            while (dataSet.hasNext()){
                Row next = dataSet.next();
                String group = next.getString("group");
                Long count = countMap.get(group) + 1;
                countMap.put(group, count);
            }
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        ComboProp property = (ComboProp) dataEntityType.getProperty("group");
        // Maps each group code to its localized combo caption for the tab text.
        Map<String, String> groupNameMap = (Map<String, String>) property.getComboItems().stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));

        // 更新文本
        int sum = 0;
        for (String tabNumber : this.getTabNumbers()) {
            if (HRStringUtils.equals(tabNumber, "tab_all")) {
                continue;
            }
            String group = this.getGroup(tabNumber);
            Long count = countMap.getOrDefault(group, 0L);
            // The total is the sum of per-group counts. Example: 2, 1 and 0 make tab_all show 3.
            sum += count;
            // The label key is tabtxt_ plus the group code in upper case, so label keys on the
            // form must follow that pattern.
            String tabTxtNumber = "tabtxt_" + group.toUpperCase();
            Label tabTxtLabel = this.getControl(tabTxtNumber);
            tabTxtLabel.setText(groupNameMap.get(group) + "(" + count + ")");
        }

        Label labAll = this.getControl("tabtxt_all");
        labAll.setText(String.format(
                ResManager.loadKDString("全部待办(%s)", "EmpChangeCoordinationListTplPlugin_1", "hrmp-hbp-formplugin", new Object[0])
                , sum));
    }

    /**
     * 缓存黑名单变更事件的查询条件
     */
    private void cacheBlackQFilter() {
        // Blacklist rows from every bill type are returned; only rows whose verifbilltype number
        // equals this list's bill form id are applied.
        DynamicObject[] dynamicObjects = HRCoordServiceHelper.queryBlackList();
        String billFormId = ((IListView) this.getControl("billlistap").getView()).getBillFormId();

        // 当前单据的黑名单事件
        Set<String> blackEvents = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        // 黑名单事件对应的tab页不显示
        for (DynamicObject dynamicObject : dynamicObjects) {
            String chgEventNum = dynamicObject.getString("chgevent.number");
            String bizObjNum = dynamicObject.getString("verifbilltype.number");
            if (HRStringUtils.equals(bizObjNum, billFormId)) {
                blackEvents.add(chgEventNum);
                // The tab key is tab_ plus the event number in lower case, so the tab key for each
                // event must follow that naming.
                this.getView().setVisible(false, "tab_" + chgEventNum.toLowerCase(Locale.ROOT));
            }
        }
        // 黑名单不为空时才加
        if (!blackEvents.isEmpty()) {
            // 排除黑名单中的变更事件
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgevent");
            // Loads the ids of all change events except the blacklisted numbers; the cached filter
            // keeps bills whose rule-parameter event is in this allowed set, rather than excluding
            // the blacklist directly.
            DynamicObject[] load = helper.load("id",
                    new QFilter[]{new QFilter("number", "not in", blackEvents)});
            // 排除后的变更事件id集合
            Set<Long> eventIds = Arrays.stream(load)
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toSet());
            // 排除后的变更事件过滤条件
            QFilter qFilter = new QFilter("coordruleparam.chgevent_z.id", "in", eventIds);
            // Stored as serialized text so that updateTabNames can rebuild it from the page cache.
            this.getPageCache().put("blackEvent", qFilter.toSerializedString());
        }
    }
}
