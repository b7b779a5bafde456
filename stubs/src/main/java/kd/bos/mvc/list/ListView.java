/*
 * Stand-in for the host platform's API (not the platform): a shown list, desktop or mobile. It is
 * described by the metadata of the bill form it lists, whose "listPlugins" name its plug-ins. When
 * it binds its data it collects the filters: the user's filter-panel conditions and the filters it
 * was opened with, passed to each list plug-in's setFilter (from its grid) with the user's
 * data-permission filters (the data rule) and main-organization filter (the metadata's "mainOrg"
 * field in the user's permitted organizations); then it lists the stored rows that meet them. A lookup list
 * first calls buildBaseDataCoreFilter on the controllers its entity's metadata names under
 * "controllers", from the control whose lookup opened it (or its own grid), and applies their
 * filters too. The user's actions are search (filter-panel conditions), select (rows), the
 * lookup of a filter column, and the form's actions.
 *
 * Its grid is the control billlistap. Each bind also builds the columns the bill metadata lists
 * under "listColumns" (a key: the field's column; {key, items}: an operation column with those
 * buttons), after beforeCreateListColumns, and the data provider, after
 * beforeCreateListDataProvider; then beforePackageData gets the rows and packageData each cell
 * (from its description: a field column's, an operation column's with its buttons, a run-time text column's),
 * whose format value is kept as what the cell shows.
 * More actions: select all, click a link on the focused row, open a row's bill, export to a file,
 * open a node of the group tree.
 * When a plug-in gives its own provider, the list's rows are the provider's page (getData: all rows,
 * until turnPage asks for a page) over the list's filters, and its count the provider's real count.
 * Its filter panel has the columns the metadata's "filterColumns" name ({fieldName, scheme}): on opening,
 * filterContainerInit gets them (a list with a mobile list plug-in is a mobile list: then mobFilterSortInit too), the
 * common ones on base data each offering the base entity's rows its controllers let
 * through from the column; the user searches it (searchFilterPanel) and opens the lookup list of a column
 * (lookUpFilterColumn), each raised to the list plug-ins first; each common column's items are limited by the
 * filters that filterColumnSetFilter adds.
 * A list with a tree beside it: initializeTree goes to its tree-list plug-ins as it opens; once the tree's model has a
 * current node (clickTreeNode), each listing adds the filters buildTreeListFilter gives for it (and, unless cancelled, the
 * host's own: the group field's, for a grouped list's node other than the root). The custom filters of setFilter limit
 * the rows too, and a lookup list offers only the base data its using organizations may use. After each listing the
 * plug-ins get afterBindData from the grid. The user may also click rows (the grid's row-click listeners hear it) and
 * search with the search box (fast filters), and double-click rows (the list plug-ins hear it). Each listing asks the list plug-ins
 * whether custom sums are enabled (setEnableCustomSum). The tree model's refreshNode goes to the tree-list plug-ins.
 */
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasedataController;
import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterField;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.mcontrol.MobCommonDateFilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.metadata.MetadataJson;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListView extends FormView implements ITreeListView {

    private final List<QFilter> panelFilters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;
    private List<IListColumn> showColumns = new ArrayList<>();
    private final TreeListModel treeModel = new TreeListModel(event -> fireTree(p -> p.refreshNode(event)));
    private BillList grid;
    private ListDataProvider provider = new ListDataProvider();
    private final Map<Object, Map<String, Object>> cells = new HashMap<>();
    private List<QFilter> listFilters = new ArrayList<>();
    private int pageStart;
    private int pageSize = Integer.MAX_VALUE;
    private int dataCount;
    private List<FilterColumn> filterColumns = new ArrayList<>();
    private Boolean enableCustomSum;

    @Override
    protected String metadataId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    protected void loadData() {
        model.createNewData();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        fireTree(p -> p.initializeTree(new EventObject(this)));
        boolean mobile = plugins.stream().anyMatch(p -> p instanceof AbstractMobListPlugin);
        List<FilterColumn> scheme = new ArrayList<>();
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, commonFilterColumns(mobile, scheme), scheme);
        fireList(p -> p.filterContainerInit(init));
        MobFilterSortInitArgs mobInit = new MobFilterSortInitArgs(this, init);
        fire(p -> {
            if (p instanceof AbstractMobListPlugin) {
                ((AbstractMobListPlugin) p).mobFilterSortInit(mobInit);
            }
        });
        filterColumns = init.getCommonFilterColumns();
    }

    /**
     * The common filter columns the metadata names, each on base data with the rows of its base entity as items;
     * the filter scheme's columns ("scheme": true) go to scheme.
     */
    private List<FilterColumn> commonFilterColumns(boolean mobile, List<FilterColumn> scheme) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray declared = MetadataJson.get(getEntityId()).getJSONArray("filterColumns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            String fieldName = declared.getJSONObject(i).getString("fieldName");
            DynamicProperty property = (DynamicProperty) entityType.getAllFields().get(fieldName.split("\\.")[0]);
            boolean inScheme = declared.getJSONObject(i).getBooleanValue("scheme");
            if (inScheme && mobile) {
                continue; // a mobile list has no filter scheme
            }
            if (inScheme || property.getBaseEntityId() == null) {
                (inScheme ? scheme : columns).add(plainColumn(fieldName, property, inScheme, mobile));
                continue;
            }
            FilterColumn column = new CommonBaseDataFilterColumn(entityType, new FilterField(property));
            column.setFieldName(fieldName);
            column.setView(this);
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(property.getBaseEntityId());
            parameter.setLookUp(true);
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(column, parameter);
            JSONArray controllers = MetadataJson.get(property.getBaseEntityId()).getJSONArray("controllers");
            for (int j = 0; controllers != null && j < controllers.size(); j++) {
                create(controllers.getString(j), AbstractBasedataController.class).buildBaseDataCoreFilter(event);
            }
            SetFilterEvent columnFilter = new SetFilterEvent(column, new ArrayList<>(), new ArrayList<>(), null);
            fireList(p -> p.filterColumnSetFilter(columnFilter));
            List<QFilter> itemFilters = new ArrayList<>(event.getQfilters());
            itemFilters.addAll(columnFilter.getQFilters());
            itemFilters.addAll(columnFilter.getCustomQFilters());
            for (DynamicObject row : BusinessDataServiceHelper.load(property.getBaseEntityId(), null, itemFilters.toArray(new QFilter[0]))) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(row.getString("name")));
                item.setValue(String.valueOf(row.getPkValue()));
                column.getComboItems().add(item);
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * A column of the filter scheme (in the view "schemefilterview") or a common one on a field that is not base data,
     * of the field's type: "date", "datetime" or "text"; a common one on a date field is a date column (a mobile list's
     * a mobile date column).
     */
    private FilterColumn plainColumn(String fieldName, DynamicProperty property, boolean scheme, boolean mobile) {
        String type = property instanceof DateProp ? "date" : property instanceof DateTimeProp ? "datetime" : "text";
        FilterColumn column = scheme ? new SchemeFilterColumn(entityType, new FilterField(property))
                : "text".equals(type) ? new CommonFilterColumn(entityType, new FilterField(property))
                : mobile ? new MobCommonDateFilterColumn(fieldName) : new CommonDateFilterColumn(fieldName);
        column.setEntityType(entityType);
        column.setFieldName(fieldName);
        column.setType(type);
        column.setCaption(property.getDisplayName());
        column.setParentViewKey(scheme ? "schemefilterview" : null);
        column.setView(this);
        return column;
    }

    /** The common filter columns of the list's filter panel, as filterContainerInit left them. */
    public List<FilterColumn> getCommonFilterColumns() {
        return filterColumns;
    }

    /**
     * The user searches with the filter panel on this field (e.g. "dept.id"), in its common filter or (scheme) a filter
     * scheme, for these values: filterContainerSearchClick sees them first (the common filter's as texts); the list is
     * then searched with the field in the values the filter holds after it (ids as Long), which are returned.
     */
    public List<Object> searchFilterPanel(boolean scheme, String fieldName, Object... values) {
        Map<String, List<Object>> filter = new HashMap<>();
        filter.put("FieldName", new ArrayList<>(Arrays.asList(fieldName)));
        filter.put("Value", Arrays.stream(values).map(String::valueOf).collect(Collectors.toList()));
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put(scheme ? "schemefilter" : "customfilter", new ArrayList<>(Arrays.asList(filter)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues, scheme ? new HashMap<>() : filter);
        fireList(p -> p.filterContainerSearchClick(args));
        List<Object> searched = filter.get("Value").stream().map(v -> fieldName.endsWith(".id") ? (Object) Long.valueOf(v.toString()) : v)
                .collect(Collectors.toCollection(ArrayList::new));
        search(searched.isEmpty() ? new QFilter[0] : new QFilter[]{new QFilter(fieldName, "in", searched)});
        return filter.get("Value");
    }

    @Override
    protected void bindData() {
        ListShowParameter parameter = (ListShowParameter) showParameter;
        List<QFilter> all = new ArrayList<>();
        if (parameter.isLookUp()) {
            Object source = parameter.getLookUpSource() == null ? grid() : parameter.getLookUpSource();
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(source, parameter);
            JSONArray controllers = MetadataJson.get(getEntityId()).getJSONArray("controllers");
            for (int i = 0; controllers != null && i < controllers.size(); i++) {
                create(controllers.getString(i), AbstractBasedataController.class).buildBaseDataCoreFilter(event);
            }
            all.addAll(event.getQfilters());
        }
        long user = RequestContext.get().getCurrUserId();
        QFilter dataRule = PermissionServiceHelper.getDataRule(user, getEntityId());
        List<QFilter> dataPermQFilters = dataRule == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dataRule));
        String mainOrg = MetadataJson.get(getEntityId()).getString("mainOrg");
        List<Long> orgs = PermissionServiceHelper.getPermOrgs(user, getEntityId());
        QFilter mainOrgQFilter = mainOrg == null || orgs == null ? null : new QFilter(mainOrg, "in", orgs);
        List<QFilter> filters = new ArrayList<>(panelFilters);
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        SetFilterEvent event = new SetFilterEvent(grid(), filters, dataPermQFilters, mainOrgQFilter);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        all.addAll(filters);
        all.addAll(dataPermQFilters);
        all.add(mainOrgQFilter);
        all.addAll(event.getCustomQFilters());
        all.addAll(treeFilters());
        List<Long> useOrgs = new ArrayList<>(parameter.getUseOrgIds());
        if (parameter.getUseOrgId() != 0L) {
            useOrgs.add(parameter.getUseOrgId());
        }
        all.add(parameter.isLookUp() && !useOrgs.isEmpty() ? new BaseDataServiceImpl().getBaseDataFilter(getEntityId(), useOrgs, true) : null);
        listFilters = all;
        rows = Arrays.asList(BusinessDataServiceHelper.load(getEntityId(), null, all.toArray(new QFilter[0])));
        packageRows();
        EnableCustomSumEvent sum = new EnableCustomSumEvent(grid());
        fireList(p -> p.setEnableCustomSum(sum));
        enableCustomSum = sum.getEnableCustomSum();
        fire(p -> p.afterBindData(new EventObject(grid())));
    }

    /** The filters of the tree's current node (see the top); none without one. */
    private List<QFilter> treeFilters() {
        Object nodeId = treeModel.getCurrentNodeId();
        if (nodeId == null) {
            return new ArrayList<>();
        }
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
        fireTree(p -> p.buildTreeListFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        boolean root = treeModel.getRoot() != null && String.valueOf(nodeId).equals(treeModel.getRoot().getId());
        if (!event.isCancel() && !root && entityType.getAllFields().get("group") instanceof GroupProp) {
            filters.add(new QFilter("group", "=", nodeId));
        }
        return filters;
    }

    private void fireTree(Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    /** Builds the columns and the provider, then formats every cell of the rows. */
    private void packageRows() {
        List<IListColumn> columns = new ArrayList<>();
        JSONArray declared = MetadataJson.get(getEntityId()).getJSONArray("listColumns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            Object column = declared.get(i);
            columns.add(column instanceof String ? gridColumn((String) column) : new ListOperationColumnDesc(
                    ((JSONObject) column).getString("key"), ((JSONObject) column).getJSONArray("items").toJavaList(String.class)));
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnsArgs));
        showColumns = columns;
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(grid());
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setListFields(columns.stream().filter(c -> c instanceof ListColumn)
                .map(c -> new ListField(c.getListFieldKey())).collect(Collectors.toList()));
        if (providerArgs.getListDataProvider() != null) {
            provider.setQueryBuilder(new QueryBuilder(entityType, listFilters));
            rows = provider.getData(pageStart, pageSize);
            dataCount = provider.getRealCount();
        }
        DynamicObjectCollection pageData = new DynamicObjectCollection(entityType);
        pageData.addAll(rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, pageData);
        fireList(p -> p.beforePackageData(before));
        cells.clear();
        for (DynamicObject row : pageData) {
            Map<String, Object> shown = new HashMap<>();
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                Object value = column instanceof ListOperationColumnDesc ? ((ListOperationColumnDesc) column).createItems()
                        : entityType.getProperty(key.split("\\.")[0]) == null ? null : row.get(key);
                Object source = column instanceof DynamicTextListColumn ? new DynamicTextColumnDesc(key, null)
                        : column instanceof ListColumn ? new ColumnDesc(key, entityType.getProperty(key.split("\\.")[0])) : column;
                PackageDataEvent event = new PackageDataEvent(source, key, row, value);
                fireList(p -> p.packageData(event));
                shown.put(key, event.getFormatValue());
            }
            cells.put(row.getPkValue(), shown);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** A new request: the list's grid, too, drops the old plug-ins from its listeners. */
    @Override
    public void newRequest() {
        grid().removeListeners(plugins);
        super.newRequest();
    }

    private BillList grid() {
        if (grid == null) {
            grid = new BillList(getEntityId());
            grid.setKey("billlistap");
            grid.setView(this);
        }
        return grid;
    }

    /** A declared column of the grid view (gridview), shown, captioned with its field's name. */
    private ListColumn gridColumn(String key) {
        ListColumn column = new ListColumn(key);
        DynamicProperty property = entityType.getProperty(key.split("\\.")[0]);
        column.setCaption(property == null ? null : property.getDisplayName());
        column.setParentViewKey("gridview");
        column.setVisible(63);
        return column;
    }

    /** The form's control of this key; the list's grid is billlistap. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        T control = super.getControl(key);
        return control == null && "billlistap".equals(key) ? (T) grid() : control;
    }

    /** What the cell of the row with this pk shows in the column: its format value after packageData. */
    public Object getCell(Object pk, String columnKey) {
        return cells.get(pk).get(columnKey);
    }

    /** The provider of the list's data, as the last bind created it. */
    public ListDataProvider getListDataProvider() {
        return provider;
    }

    /** The user selects all rows; returns whether the provider loads only their keys. */
    public boolean selectAll() {
        provider.setMaxCount(rows.size());
        select(rows.stream().map(DynamicObject::getPkValue).toArray());
        return provider.selectAllRows();
    }

    /** The user clicks the link in the cell of this field on the focused row. */
    public void clickLink(String fieldName) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(grid(), fieldName);
        fireList(p -> p.billListHyperLinkClick(args));
    }

    /** The user opens the bill of the row with this pk; returns the parameter it is shown with. */
    public BillShowParameter showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(event));
        showForm(parameter);
        return parameter;
    }

    /** The list exports its rows to this file (as the user asked), unless a plug-in cancels it before. */
    public void exportFile(File file) {
        BeforeExportFileEvent before = new BeforeExportFileEvent(this);
        fireList(p -> p.beforeExportFile(before));
        if (before.isCancel()) {
            return;
        }
        ExportFileEvent event = new ExportFileEvent(this, file);
        fireList(p -> p.afterExportFile(event));
    }

    /** The user searches with these filter-panel conditions. */
    public void search(QFilter... conditions) {
        panelFilters.clear();
        panelFilters.addAll(Arrays.asList(conditions));
        bindData();
    }

    /** The user searches with the search box: filterContainerSearchClick sees these fast filters first; the list is then searched with them. */
    public void searchFast(QFilter... filters) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new HashMap<>(), new HashMap<>());
        args.getFastQFilters().addAll(Arrays.asList(filters));
        fireList(p -> p.filterContainerSearchClick(args));
        search(filters);
    }

    /** The user clicks the node of the tree beside the list: it becomes the tree's current node, and the list shows its rows. */
    public void clickTreeNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        bindData();
    }

    /** The user clicks rows (of these primary keys): they become the selection, and the grid's row-click listeners hear it. */
    public void clickRows(Object... pks) {
        select(pks);
        ListRowClickEvent event = new ListRowClickEvent(grid(), selectedRows);
        new ArrayList<>(grid().getListRowClickListeners()).forEach(listener -> listener.listRowClick(event));
    }

    /** The user double-clicks the row of this primary key: it becomes the selection, and the list plug-ins hear it. */
    public void doubleClickRow(Object pk) {
        select(pk);
        ListRowClickEvent event = new ListRowClickEvent(grid(), selectedRows);
        fireList(p -> p.listRowDoubleClick(event));
    }

    /** Whether the list plug-ins enabled custom sums at the last listing (null: none said). */
    public Boolean getEnableCustomSum() {
        return enableCustomSum;
    }

    /** The user selects the rows with these primary keys; each carries its stored bill status (the metadata's "billStatus"). */
    public void select(Object... pks) {
        selectedRows.clear();
        String billStatus = MetadataJson.get(getEntityId()).getString("billStatus");
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject data = billStatus == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            row.setBillStatus(data == null ? null : data.getString(billStatus));
            selectedRows.add(row);
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user puts the cursor on the row with this primary key. */
    public void focusRow(Object pk) {
        focusRowPkId = pk;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    /** The entity whose rows the list shows. */
    public String getEntityTypeId() {
        return getEntityId();
    }

    /** Lists the rows again, with the filters as they are now. */
    public void refresh() {
        bindData();
    }

    /** The user opens the lookup list (F7) of the filter-panel column on this field; returns the list shown. */
    public ListView lookUpFilterColumn(String key) {
        return lookUpFilterColumn(key, "id");
    }

    /**
     * The user opens the lookup list (F7) of the filter panel on this field (a path through base entities, e.g.
     * "dept.parent"): from the common filter's column (refPropKey "id") or a filter scheme's row on the refPropKey
     * property, with these ids chosen. filterContainerBeforeF7Select sees it first; the list opens with the event's
     * custom params (and the panel that opened it), its custom filters, and the ids as it left them selected.
     */
    public ListView lookUpFilterColumn(String key, String refPropKey, Object... selectedIds) {
        String[] path = key.split("\\.");
        DynamicProperty property = (DynamicProperty) entityType.getAllFields().get(path[0]);
        for (int i = 1; i < path.length; i++) {
            property = EntityMetadataCache.getDataEntityType(property.getBaseEntityId()).getProperty(path[i]);
        }
        boolean common = "id".equals(refPropKey);
        FilterColumn column = common ? new CommonBaseDataFilterColumn(entityType, new FilterField(property))
                : new SchemeBaseDataFilterColumn(entityType, new FilterField(property));
        column.setKey(key);
        column.setView(this);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(column, key + "." + refPropKey, property.getBaseEntityId(), refPropKey);
        event.setSelectedIds(selectedIds);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.setLookUp(true);
        parameter.setLookUpSource(column);
        parameter.getCustomParams().putAll(event.getCustomParams());
        parameter.setCustomParam(common ? "isFromCommonFilterColumn" : "isFromSchemeFilterColumn", "true");
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        showForm(parameter);
        ListView lookUp = (ListView) getViewNoPlugin(parameter.getPageId());
        lookUp.select(event.getSelectedIds());
        return lookUp;
    }

    /** The user turns to the page of limit rows from row start. */
    public void turnPage(int start, int limit) {
        pageStart = start;
        pageSize = limit;
        bindData();
    }

    /** How many rows the list has in all, as a plug-in's provider counted them. */
    public int getDataCount() {
        return dataCount;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The tree beside the list: the form's control treeview. */
    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    /** The model of the tree beside the list. */
    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * The user opens a node of the group tree: the group plug-ins refresh it (refreshNode, from the tree's model), then
     * the tree shows under it, as nodes {id, name}, the stored rows of the group entity (that of the list entity's field
     * "group") that meet the tree's filters; returns them, none when the list has no group.
     */
    public List<TreeNode> refreshTreeNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(treeModel, nodeId);
        fire(p -> {
            if (p instanceof kd.bos.form.plugin.TemplateGroupBaseDataPlugin) {
                ((kd.bos.form.plugin.TemplateGroupBaseDataPlugin) p).refreshNode(event);
            }
        });
        List<TreeNode> nodes = new ArrayList<>();
        Object group = entityType.getAllFields().get("group");
        if (group instanceof GroupProp) {
            for (DynamicObject row : BusinessDataServiceHelper.load(((GroupProp) group).getBaseEntityId(), null,
                    treeModel.getTreeFilter().toArray(new QFilter[0]))) {
                nodes.add(new TreeNode(nodeId, String.valueOf(row.getPkValue()), row.getString("name"), false));
            }
        }
        return nodes;
    }

    /** The columns the list shows, as the last bind built them. */
    public List<IListColumn> getShowListColumns() {
        return showColumns;
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public IDataModel getListModel() {
        return getModel();
    }
}
