/*
 * Stand-in for the host platform's API (not the platform): a shown list, desktop or mobile. It is
 * described by the metadata of the bill form it lists, whose "listPlugins" name its plug-ins. When
 * it binds its data it collects the filters (setFilter to each list plug-in) and lists the stored
 * rows that meet them.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {

    private final List<QFilter> filters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();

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
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        rows = Arrays.asList(BusinessDataServiceHelper.load(getEntityId(), null, filters.toArray(new QFilter[0])));
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
