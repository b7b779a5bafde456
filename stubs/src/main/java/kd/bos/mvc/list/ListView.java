/*
 * Stand-in for the host platform's API (not the platform): a shown list, desktop or mobile. It is
 * described by the metadata of the bill form it lists, whose "listPlugins" name its plug-ins. When
 * it binds its data it collects the filters: the user's filter-panel conditions, passed to each
 * list plug-in's setFilter with the user's data-permission filters (the data rule) and
 * main-organization filter (the metadata's "mainOrg" field in the user's permitted organizations);
 * then it lists the stored rows that meet them and the filters it was opened with. A lookup list
 * first calls buildBaseDataCoreFilter on the controllers its entity's metadata names under
 * "controllers", from the control whose lookup opened it (or its own grid), and applies their
 * filters too. The user's actions are search (filter-panel conditions), select (rows), the
 * lookup of a filter column, and the form's actions.
 */
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterField;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.MetadataJson;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<QFilter> panelFilters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;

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
        all.addAll(parameter.getListFilterParameter().getQFilters());
        long user = RequestContext.get().getCurrUserId();
        QFilter dataRule = PermissionServiceHelper.getDataRule(user, getEntityId());
        List<QFilter> dataPermQFilters = dataRule == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dataRule));
        String mainOrg = MetadataJson.get(getEntityId()).getString("mainOrg");
        List<Long> orgs = PermissionServiceHelper.getPermOrgs(user, getEntityId());
        QFilter mainOrgQFilter = mainOrg == null || orgs == null ? null : new QFilter(mainOrg, "in", orgs);
        List<QFilter> filters = new ArrayList<>(panelFilters);
        SetFilterEvent event = new SetFilterEvent(this, filters, dataPermQFilters, mainOrgQFilter);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        all.addAll(filters);
        all.addAll(dataPermQFilters);
        all.add(mainOrgQFilter);
        rows = Arrays.asList(BusinessDataServiceHelper.load(getEntityId(), null, all.toArray(new QFilter[0])));
    }

    private BillList grid() {
        BillList grid = new BillList(getEntityId());
        grid.setKey("billlistap");
        grid.setView(this);
        return grid;
    }

    /** The list's grid, billlistap, unless the form declares a control of that key. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        T control = super.getControl(key);
        return control == null && "billlistap".equals(key) ? (T) grid() : control;
    }

    /** The user searches with these filter-panel conditions. */
    public void search(QFilter... conditions) {
        panelFilters.clear();
        panelFilters.addAll(Arrays.asList(conditions));
        bindData();
    }

    /** The user selects the rows with these primary keys. */
    public void select(Object... pks) {
        selectedRows.clear();
        Arrays.stream(pks).forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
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
        DynamicProperty property = entityType.getProperty(key);
        FilterColumn column = new FilterColumn(entityType, new FilterField(property));
        column.setKey(key);
        column.setView(this);
        return openLookUp(column, property.getBaseEntityId());
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
