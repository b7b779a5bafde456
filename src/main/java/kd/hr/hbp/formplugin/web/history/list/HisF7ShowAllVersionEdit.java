/*
 * Shows, in a list, every non-current version of one business record. On initialize, the bill list
 * is bound to the form id passed in the custom params, and the plugin registers itself for column
 * creation and filter setting. Four columns are dropped and hyperlinks disabled, the query is
 * limited to rows with the given boid that are not the current version, and after each data bind
 * the client is told to hide the selection checkbox.
 */
package kd.hr.hbp.formplugin.web.history.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 列表展示指定数据的所有非当前版本
 */
@SdkInternal
public final class HisF7ShowAllVersionEdit extends AbstractFormPlugin
    implements HisModelConstants, CreateListColumnsListener, SetFilterListener {

    /**
     * Key of the grid whose client metadata is updated after binding.
     */
    public static final String GRID_VIEW = "gridview";
    private final HisModelListProcessor listProcessor = new HisModelListProcessor(this);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String billFormId = (String)customParams.get("billFormId");
        // The listeners are registered here so they are in place before the list builds its
        // columns and its query filter.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.setBillFormId(billFormId);
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // The removal acts on the list passed in by the event, so the columns are gone before the
        // list is shown.
        List<IListColumn> columns = args.getListColumns();
        Set<String> keySet = Stream
            .of("issyspreset", "firstbsed", "status", "hisoperation")
            .collect(Collectors.toSet());
        columns.removeIf(column -> keySet.contains(column.getListFieldKey()));
        // 去掉列表中所有的可超链接
        for (IListColumn column : columns) {
            // With hyperlinks off, a row cannot be opened from this list.
            column.setHyperlink(false);
        }
    }

    /**
     * Runs after every data bind, so the checkbox setting is sent again each time.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateControlMeta();
    }

    private void updateControlMeta() {
        // The action payload is the list [gridview, {selcheckbox: false}].
        Map<String, Object> clientConfig = new HashMap<>(1);
        clientConfig.put("selcheckbox", false);
        List<Object> list = new ArrayList<>(2);
        list.add(GRID_VIEW);
        list.add(clientConfig);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass "primaryKey" as a Long; another numeric type fails the cast.
        Long primaryKey = (Long)customParams.get("primaryKey");
        QFilter qFilter = buildFilter(primaryKey);
        // The filter is added to the custom filters, which the list applies alongside its own.
        evt.getCustomQFilters().add(qFilter);
    }

    // 同一业务数据下的非当前版本
    private QFilter buildFilter(Long primaryKey) {
        QFilter qFilter = new QFilter("boid", "=", primaryKey);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        // The result selects versions that share one boid and have iscurrentversion false, so the
        // current version never appears.
        qFilter.and(currentVersionFilter);
        return qFilter;
    }

}
