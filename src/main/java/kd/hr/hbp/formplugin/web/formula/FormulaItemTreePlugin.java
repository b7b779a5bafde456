/*
 * Drives the formula editor's item tree. Clicking a child node opens a floating panel listing the
 * values that calculation item can take, double-clicking a node inserts a reference to it into the
 * formula editor, and the search box filters the tree by name. Tree nodes and calculation items
 * are read from the formula page cache, which must already be filled before these handlers run.
 * Panel values come either from a base-data query or from an enum field's combo items, paged 20 at
 * a time, and are pushed to the float control. Scroll and search requests from that control return
 * through customEvent, which loads the requested page and pushes it again.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public final class FormulaItemTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String ITEMTREEVIEW = "itemtreeview";

    private static final String SEARCHAP = "searchap";

    private static final String FORMULAEDITOR = "formulaeditor";

    /**
     * Key of the custom control that shows the value panel; events raised by that control arrive
     * in customEvent under this same key.
     */
    private static final String FLOAT = "float";

    /**
     * Event names sent by the float control: one asks for the next page of the current list, the
     * other for a first page filtered by a search string.
     */
    private static final String APPEND_LOAD_DATA = "appendLoadData";

    private static final String SEARCH_LIST_ITEM = "searchListItem";

    @Override
    public void registerListener(EventObject e) {
        // Listeners must be attached here, or tree clicks and search-box enters never reach this
        // plugin's handlers.
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    // 不需测试
	@ExcludeFromJacocoGeneratedReport
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();
        // Root nodes have no parent and never get a value panel; returning here leaves the panel's
        // current visibility as it was.
        if (HRStringUtils.isEmpty(parentId)) {
            return;
        }
        // A fresh click always asks for the first page, starting at offset 0, with no search
        // filter.
        FloatResult floatResult = getItemValue(nodeId, 0, null);
        // The panel is hidden when the node is not a base-data or enum item, or when it has no
        // values to offer.
        if (floatResult == null || HRObjectUtils.isEmpty(floatResult.getItems())) {
            this.getView().setVisible(Boolean.FALSE, new String[] { FLOAT });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { FLOAT });
            showFloat(floatResult, nodeId, false, false);
        }
    }

	@ExcludeFromJacocoGeneratedReport
    private FloatResult getItemValue(String nodeId, int start, String searchValue) {
        // Null when no cached item is mapped to this node id, so such nodes fall through to the
        // null return.
        CalItem calItem = getCalItemByNodeId(nodeId);
        if (Objects.nonNull(calItem)) {
            // Both branches need the entity number and property field, since the query and the
            // combo lookup are built from them; items missing either get no panel.
            if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber())
                    && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
                // 基础资料
                return getBaseDataFloatList(calItem, start, searchValue);
            } else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber())
                    && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
                return getEnumItemFloatList(calItem, start, searchValue);
            }
        }
        return null;
    }

    private CalItem getCalItemByNodeId(String nodeId) {
        // Map keyed by tree node id, read from the page cache again on every call.
        Map<String, CalItem> calItemMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(this.getView(),
                "formula_cal_item_node_id_cache_key", CalItem.class);
        return calItemMap.get(nodeId);
    }

	@ExcludeFromJacocoGeneratedReport
    private void showFloat(FloatResult floatResult, String nodeId, boolean isAppend, boolean isSearchInit) {
        CustomControl floatControl = this.getView().getControl(FLOAT);
        Map<String, Object> data = new HashMap<>();
        // nextStart is the offset the control must send back to get the following page.
        data.put("listItem", floatResult.getItems());
        data.put("treeDom", "itemlistflex");
        data.put("nodeId", nodeId);
        data.put("nextStart", floatResult.getNextStart());
        // The two flags are only added when true; otherwise they are absent rather than set to
        // "false".
        if (isAppend) {
            data.put("isAppend", "true");
        }
        if (isSearchInit) {
            data.put("isSearchInit", "true");
        }
        data.put("isEnd", String.valueOf(floatResult.isEnd()));
        // The timestamp gives every push a distinct value, even when the items are the same as
        // last time.
        data.put("date", String.valueOf(new Date().getTime()));
        floatControl.setData(data);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();
        // In view status nothing is inserted into the editor.
        if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
            // 查看状态不允许操作
            return;
        }
        // Full cached list of tree nodes; the first node whose id matches the clicked id is used.
        List<TreeNodeItem> treeNodeItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(),
                "formula_cal_item_tree_node_cache_key", TreeNodeItem.class);
        if (!HRStringUtils.isEmpty(nodeId)) {
            Optional<TreeNodeItem> first = treeNodeItems.stream().filter(treeNodeItem -> nodeId.equals(treeNodeItem.getId())).findFirst();
            if (first.isPresent()) {
                TreeNodeItem nodeItem = first.get();
                // Child nodes can always be inserted; a root node only when its data type is
                // ARRAY_DYNAMIC or DYNAMIC_OBJECT.
                if (!HRStringUtils.isEmpty(parentId) || nodeItem.getDataType() == DataTypeEnum.ARRAY_DYNAMIC
                        || nodeItem.getDataType() == DataTypeEnum.DYNAMIC_OBJECT) {
                    CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
                    Map<String, String> data = new HashMap<>();
                    // The name is trimmed before formatting: category "A" and name " Base "
                    // produce "A[Base]".
                    String itemPrefix = nodeItem.getItemCategory() + "[%s]";
                    data.put("method", "insertValue");
                    data.put("value", String.format(itemPrefix, nodeItem.getName().trim()));
                    data.put("date", String.valueOf(new Date().getTime()));
                    formulaEditor.setData(data);
                }
            }
        }
    }

	@ExcludeFromJacocoGeneratedReport
    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        List<TreeNodeItem> treeNodeItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(),
                "formula_cal_item_tree_node_cache_key", TreeNodeItem.class);
        List<TreeNodeItem> findNodeItems;
        if (HRStringUtils.isNotEmpty(searchText)) {
            // Case-sensitive substring match on the node name; nodes with an empty name never
            // match.
            findNodeItems = treeNodeItems.stream().filter(treeNodeItem -> HRStringUtils.isNotEmpty(treeNodeItem.getName()) && treeNodeItem.getName().contains(searchText))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(findNodeItems)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已完成搜索,没有找到搜索项。", "FormulaItemTreePlugin_8", "hrmp-hbp-formplugin",
                                new Object[0]));
                return;
            }
            // Ancestors of each match are added so that matched nodes still hang under their
            // parents when the tree is rebuilt.
            findNodeItems.addAll(FormulaTreeNodeUtils.getAllParentTreeNodeItem(findNodeItems, treeNodeItems));
        } else {
            // An empty search text restores the full cached tree.
            findNodeItems = treeNodeItems;
        }
        // The tree is cleared and refilled only when the loader returns a list; otherwise it stays
        // as it was.
        FormulaTreeNodeUtils.loadTreeNodeItemList(findNodeItems).ifPresent(nodeList -> {
            TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
            treeView.deleteAllNodes();
            treeView.addNodes(nodeList);
        });
    }

	@ExcludeFromJacocoGeneratedReport
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        // Every float event, paging events included, is forwarded to the formula editor with the
        // event name as the method and the raw args as the value, unless the form is in view
        // status.
        if (HRStringUtils.equals(key, FLOAT) && !FormulaViewServiceHelper.isViewStatus(this.getView())) {
            CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
            Map<String, String> data = new HashMap<>();
            data.put("method", name);
            data.put("value", args);
            if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
                data.put("method", "readOnly");
                data.put("readOnly", "true");
            }
            data.put("date", String.valueOf(new Date().getTime()));
            formulaEditor.setData(data);
        }
        // Paging events additionally reload the value list; they need a JSON args string with
        // start, nodeId, searchValue and isAppend.
        if (HRStringUtils.equals(key, FLOAT) && (HRStringUtils.equals(name, APPEND_LOAD_DATA) || HRStringUtils.equals(name, SEARCH_LIST_ITEM)) && HRStringUtils.isNotEmpty(args)) {
            JSONObject param = JSONObject.parseObject(args);
            // fastjson's getIntValue yields 0 when start is missing, so a request without it loads
            // the first page.
            int start = param.getIntValue("start");
            String nodeId = param.getString("nodeId");
            String searchValue = param.getString("searchValue");
            boolean isAppend = HRStringUtils.equals("true", param.getString("isAppend"));
            FloatResult floatResult = getItemValue(nodeId, start, searchValue);
            // Items that are not base data or enum produce no result, and no panel update is sent.
            if (floatResult == null) {
                return;
            }
            int offset = 0;
            if (floatResult.getItems() != null) {
                offset = floatResult.getItems().size();
            }
            boolean isSearchInit = HRStringUtils.equals(SEARCH_LIST_ITEM, name);
            // The next offset is the requested start plus the items actually returned: start 20
            // with 20 items gives 40, and start 40 with a final 7 items gives 47.
            floatResult.setNextStart(start + offset);
            showFloat(floatResult, nodeId, isAppend, isSearchInit);
        }
    }

    /**
     * 加载公式项基础资料浮层数据
     * 因基础资料成员使用数据较多，每次查询值显示20条，滚动到底部自动触发查询额外数据
     *
     * @param calItem     公式计算项
     * @param start       加载起始位置
     * @param searchValue 过滤的搜索字符串
     * @return 浮层基础资料列表
     */
	@ExcludeFromJacocoGeneratedReport
    private FloatResult getBaseDataFloatList(CalItem calItem, int start, String searchValue) {
        String entityNumber = calItem.getEntityNumber();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(entityNumber);
        // 浮层选项数据
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        // Filters preset on the calculation item; null means none were configured.
        QFilter[] qFilters = calItem.getqFilters();
        DynamicProperty enable = dataEntityType.getProperty("enable");
        // 不存在过滤项时,默认取启用状态为启用的数据
        if (Objects.isNull(qFilters)) {
            if (enable != null) {
                qFilterList.add(new QFilter("enable", "=", "1"));
            }
        } else {
            // A preset filter is kept only when the first segment of its property path exists on
            // the entity: "org.number" is checked as "org". Filters with an empty property are
            // dropped.
            for (QFilter filter : qFilters) {
                if (!HRStringUtils.isEmpty(filter.getProperty())) {
                    String property = filter.getProperty().split("\\.")[0];
                    DynamicProperty dynamicProperty = dataEntityType.getProperty(property);
                    if (Objects.nonNull(dynamicProperty)) {
                        qFilterList.add(filter);
                    }
                }
            }
            // If every preset filter was dropped, fall back to the same enable filter as above.
            if (qFilterList.isEmpty() && enable != null) {
                qFilterList.add(new QFilter("enable", "=", "1"));
            }
        }
        String propertyField = calItem.getPropertyField();
        // The search text is matched with like against each comma-separated display field, joined
        // with or: fields "name,number" give name like the text or number like the text, added
        // alongside the other filters.
        if (HRStringUtils.isNotEmpty(searchValue)) {
            String[] fields = propertyField.split(",");
            QFilter firstFilter = null;
            for (String field : fields) {
                QFilter likeFilter = QFilter.like(field, searchValue);
                if (firstFilter == null) {
                    firstFilter = likeFilter;
                } else {
                    firstFilter.or(likeFilter);
                }
            }
            if (firstFilter != null) {
                qFilterList.add(firstFilter);
            }
        }
        // 不返回分页结果,单次查询返回总数,内存进行分页
        DynamicObject[] baseDataArray = queryHelper.queryOriginalArray("id," + propertyField,
                qFilterList.toArray(new QFilter[0]), calItem.getOrders());
        List<SelectItem> selectItems = Lists.newArrayListWithExpectedSize(baseDataArray.length);
        // No rows gives an empty page that is already marked as the end.
        if (baseDataArray.length == 0) {
            return new FloatResult(selectItems, true);
        }
        // 有多个相同的值不能选取,前面的优先
        Set<String> showKeySet = Sets.newHashSetWithExpectedSize(baseDataArray.length);
        for (DynamicObject baseData : baseDataArray) {
            SelectItem selectItem = SelectItem.getSelectItemByBaseData(calItem, baseData);
            // 选项值重复不展示到浮层供选择
            if (!showKeySet.contains(selectItem.getShowKey())) {
                showKeySet.add(selectItem.getShowKey());
                selectItems.add(selectItem);
            }
        }
        // One page of 20 from the deduplicated list. With 45 unique items, start 20 returns 20
        // items and 40 ≠ 45, so isEnd is false; start 40 returns 5 items and 45 = 45, so isEnd is
        // true.
        List<SelectItem> result = selectItems.stream().skip(start).limit(20).collect(Collectors.toList());
        boolean isEnd = (start + result.size()) == selectItems.size();
        return new FloatResult(result, isEnd);
    }

    /**
     * 加载枚举字段成员数据
     * 每次查询只显示20条，滚动到底部自动触发查询额外数据。
     */
	@ExcludeFromJacocoGeneratedReport
    private FloatResult getEnumItemFloatList(CalItem calItem, int start, String searchValue) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        // The property field is looked up by name on the item's entity; only a combo property has
        // enum values.
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            // A combo without items returns null, which callers treat as no panel.
            if (comboItems == null) {
                return null;
            }
            if (HRStringUtils.isNotEmpty(searchValue)) {
                // Search matches the localized display name of each option by substring.
                comboItems = comboItems.stream().filter(item -> item.getName().getLocaleValue().contains(searchValue)).collect(Collectors.toList());
            }
            // The page is sliced before mapping, so only the shown options are converted to select
            // items.
            List<SelectItem> selectItems = comboItems.stream().skip(start).limit(20).map(item -> SelectItem.getSelectItemByValueMapItem(calItem, item))
                    .collect(Collectors.toList());
            // isEnd is computed against the filtered option count, exactly as in the base-data
            // case.
            boolean isEnd = (start + selectItems.size()) == comboItems.size();
            return new FloatResult(selectItems, isEnd);
        } else {
            // A non-combo property raises a business exception naming the field and the entity.
            throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", calItem.getPropertyField(), calItem.getEntityNumber()));
        }
    }

}
