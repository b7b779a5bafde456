/*
 * Drives the F7 selection list opened from a time-sliced filter panel, where the user switches
 * between business-data style and version-data style. The VERSION_DATA_FILTER model field is
 * seeded in beforeBindData. The layout in afterBindData, the extra columns in
 * beforeCreateListColumns and the filter builder chosen in setFilter all follow the processor's
 * version check. Changing the field in propertyChanged records the choice in the parent page
 * cache, resets the date range and clears every selection. In version style, beforePackageData
 * fills currentDataMap and packageData consumes it for the same rows. Every handler does nothing
 * unless HisModelF7Processor reports that the time-slice F7 template is in use.
 */
package kd.hr.hbp.formplugin.web.history.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelF7Processor;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelFilterPanelF7Processor;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间切片实体过滤面板的F7列表插件
 *
 */
@SdkInternal
public final class HisModelFilterPanelF7ListPlugin extends HRDataBaseList implements HisModelConstants {

    /**
     * Model field holding the chosen style: true means version data, false or null means business
     * data.
     */
    public static final String VERSION_DATA_FILTER = "versiondatafilter";
    /**
     * Container for the effective-date range; it is visible only in version style.
     */
    public static final String F7_EFFDATE_RANGE = "f7effectdaterange";
    /**
     * Custom parameter naming the parent field; the style choice is written to the parent page
     * cache only when it is present.
     */
    public static final String FIELD_NAME = "fieldName";
    /**
     * Serves both as a model field key and as a page-cache key; a cached string "null" forces the
     * start to be empty.
     */
    public static final String F7_EFFDATE_START = "f7effdatestart";
    /**
     * Same double role as the start key, for the range end.
     */
    public static final String F7_EFFDATE_END = "f7effdateend";

    // region  f7

    private final HisModelF7Processor f7Processor = new HisModelF7Processor(this);
    /**
     * Both processors are built with this plugin, so they read the same view, model and show
     * parameters as the handlers here.
     */
    private final HisModelFilterPanelF7Processor filterPanelF7Processor = new HisModelFilterPanelF7Processor(this);
    // 当前版本,在查询和模板绑定时使用
    private Map<Object, DynamicObject> currentDataMap = Maps.newHashMapWithExpectedSize(16);


    // endregion

    // region  field F7方法

    /**
     * 在绑定数据前设置数据样式
     *
     * @param e 事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 启用时间切片模板的逻辑
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }

        if(filterPanelF7Processor.isHisFieldF7()){
            // Only history-field F7s get the style seeded from the processor; other F7s keep the
            // field's default value.
            this.getModel().setValue(VERSION_DATA_FILTER, filterPanelF7Processor.isVersionF7Filter());
        }

    }


    /**
     * 绑定数据后根据数据样式设置字段的可见性
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without the template, the base-class binding is left untouched.
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }

        // F7UI
        if(filterPanelF7Processor.isHisFieldF7()) {
            // 业务数据 or 版本数据
            if(filterPanelF7Processor.isVersionF7Filter()) {
                // 版本数据，显示特殊F7字段
                showDateField(true);
            } else {
                // 业务数据，隐藏特殊处理字段
                this.getView().setVisible(Boolean.FALSE, F7_EFFDATE_RANGE);
            }

            // In the F7 UI the separate effective-date panel is hidden and the style tip is shown,
            // whatever the style.
            this.getView().setVisible(Boolean.FALSE, "effectdate_flex");
            this.getView().setVisible(Boolean.TRUE, "filterstyletip");
        }
        // 非F7UI
        else {
            // 隐藏数据样式提示和选择面板
            this.getView().setVisible(Boolean.FALSE, "filterstyletip", "filterstyleflexap");
        }
    }

    /**
     * 在列表打包数据前查询当前版本的编号和名称
     *
     * @param evt 事件
     */
    @Override
    public void beforePackageData(final BeforePackageDataEvent evt) {
        // Leaves currentDataMap unchanged unless the template is in use and version style is
        // active.
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }

        // 版本F7，查询当前值
        if(filterPanelF7Processor.isVersionF7Filter()) {
            // The whole map is replaced, not merged, for the rows about to be packaged.
            // packageData reads it next, so the two events must run in this order for the same
            // page.
            this.currentDataMap = f7Processor.queryCurrentNumberAndName(evt);
        }
    }

    /**
     * 在列表打包数据时设置当前版本的编号和名称
     *
     * @param e 事件
     */
    @Override
    public void packageData(final PackageDataEvent e) {
        super.packageData(e);
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }

        // 版本F7，填充当前值
        if(filterPanelF7Processor.isVersionF7Filter()) {
            // Uses the map filled in beforePackageData; in business style it is never read.
            f7Processor.setCurrentNumberAndCurrentName(e, this.currentDataMap);
        }
    }


    /**
     * 在创建列表前，根据数据样式创建列
     *
     * @param args 事件
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!f7Processor.isUseHisF7Tpl()) {
            // Without the template the base columns stay as they are; in version style the
            // processor adds version columns, and in business style the showallversion operation
            // column is added.
            return;
        }
        // F7UI
        if(filterPanelF7Processor.isHisFieldF7()) {
            // 业务数据 or 版本数据
            if(filterPanelF7Processor.isVersionF7Filter()) {
                // 版本数据，显示特殊F7字段
                f7Processor.createVersionF7Column(args, true);
            } else {
                // 业务数据，增加查看所有版本的操作列
                createBusF7ListColumn(args);
            }
        }
    }


    /**
     * 根据数据样式设置列表的过滤条件
     *
     * @param event 事件
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }

        // The event's own filter list goes to a builder that returns nothing, so any filter it
        // adds lands in this list next to those from super.setFilter.
        List<QFilter> qFilters = event.getQFilters();
        // F7UI
        if(filterPanelF7Processor.isHisFieldF7()) {
            if(filterPanelF7Processor.isVersionF7Filter()) {
                // 版本数据
                filterPanelF7Processor.buildVerFilter(qFilters);
            } else {
                // 业务数据
                filterPanelF7Processor.buildBusFilter(qFilters);
            }
        }
    }

    /**
     * 数据样式变化时，记录所选样式并清空当前选中内容
     *
     * @param propertyChangedArgs 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String fieldKey = propertyChangedArgs.getProperty().getName();
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        ChangeData changeData = changeSet[0];

        // Only the style field triggers the reset below; any other field change ends here.
        if(!HRStringUtils.equals(fieldKey, VERSION_DATA_FILTER)) {
            return;
        }

        // A null new value counts as business style. For example, unchecking gives false and
        // stores "boDataFilter".
        boolean filterStyle = changeData.getNewValue() != null && (boolean) changeData.getNewValue();
        String filterStyleStr = filterStyle ? "versionFilter" : "boDataFilter";
        // The cache key joins the field name with the origin view, so the filter grid and the
        // scheme filter each keep their own style for the same field. If neither origin parameter
        // is set, nothing is stored.
        if (customParams.containsKey(FIELD_NAME)) {
            // 将所选样式记录到父页面缓存
            String fieldName = (String) customParams.get(FIELD_NAME);
            // The parent is found through the parent page id in this form's show parameters, and
            // only its page cache is written.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (customParams.containsKey("fromFilterGridView")) {
                parentView.getPageCache().put(fieldName + "_fromFilterGridView", filterStyleStr);
            } else if (customParams.containsKey("fromSchemeFilterView")) {
                parentView.getPageCache().put(fieldName + "_fromSchemeFilterView", filterStyleStr);
            }
        }

        // 历史数据样式选择
        showDateField(false);

        // 取消当前选中全部记录
        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");
        // Both the selected-items panel and the list selection are cleared, so no rows picked
        // under the previous style stay chosen after the switch.
        f7SelectedList.removeAllItems();

        // 取消当前页面列表具体选中内容
        BillList billList = (BillList) this.getControl("billlistap");
        billList.clearSelection();

        // Refreshes the billlistap control after its selection was cleared.
        this.getView().updateView("billlistap");

    }

    /**
     * 操作监听
     *
     * @param args the args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!f7Processor.isUseHisF7Tpl()) {
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // This key is the one given to the operation column in createBusF7ListColumn, so this
        // branch serves business-style rows.
        if(HRStringUtils.equals(operateKey, "showallversion")){
            // 查询所有版本
            ListSelectedRow row = args.getListSelectedData().get(0);
            Object primaryKey = row.getPrimaryKeyValue();
            String billFormId = ((ListView) this.getView()).getBillFormId();// 单据标识
            FormShowParameter showParameter = new FormShowParameter();
            // Opens the version form modally and passes the bill form id and the row's primary key
            // as custom parameters.
            showParameter.setFormId("hbp_showallversion");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("查看所有版本", "HisModelFilterPanelF7ListPlugin_1", "hrmp-hbp-formplugin"));
            showParameter.setCustomParam("billFormId", billFormId);
            showParameter.setCustomParam("primaryKey", primaryKey);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 业务数据样式，创建操作列：[查看所有版本]
     *
     * @param args 事件
     */
    private void createBusF7ListColumn(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        ListOperationColumn colOperate = new ListOperationColumn();
        List<OperationColItem> items = Lists.newArrayListWithCapacity(16);

        // 查询所有版本
        OperationColItem operationColItem = new OperationColItem();
        operationColItem.setOperationName(new LocaleString(ResManager.loadKDString("查看所有版本", "HisModelF7TplListService_8", "hrmp-hbp-formplugin")));
        // This key must match the one checked in beforeDoOperation, or clicking the item opens
        // nothing.
        operationColItem.setOperationKey("showallversion");
        operationColItem.setVisible(true);
        items.add(operationColItem);

        colOperate.setOperationColItems(items);
        colOperate.setVisible(63);
        colOperate.setCaption(new LocaleString(ResManager.loadKDString("操作","HisModelFilterPanelF7ListPlugin_2","hrmp-hbp-formplugin")));
        colOperate.setKey("hisoperation");
        // Sequence 2 sets where the column sits among the list columns; the key hisoperation
        // identifies it.
        colOperate.setSeq(2);
        ((List) columnList).add(colOperate);
    }


    /**
     * 根据数据样式 是版本数据
     * 是--》显示有效期间区间
     * 否--》隐藏有效日期区间
     */
    private void showDateField(boolean updateView) {
        // Values already in the model are kept, empty ones default to today's local midnight, and
        // page-cache entries then override both.
        if (filterPanelF7Processor.isVersionF7Filter()) {
            this.getView().setVisible(Boolean.TRUE, F7_EFFDATE_RANGE);
            Date effDateStart = (Date) this.getModel().getValue(F7_EFFDATE_START);
            Date effDateEnd = (Date) this.getModel().getValue(F7_EFFDATE_END);
            if (effDateStart == null) {
                long current = System.currentTimeMillis();
                // Cuts the current instant down to local midnight using the raw offset, which
                // ignores daylight saving. With an offset of 8 hours (28,800,000 ms) and a local
                // time of 10:00, the remainder is 10 hours, and subtracting it gives 00:00 local
                // that day.
                long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
                effDateStart = new Date(dayTime);
            }
            if (effDateEnd == null) {
                long current = System.currentTimeMillis();
                // Same midnight calculation, so an empty end also defaults to today.
                long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
                effDateEnd = new Date(dayTime);
            }
            // A cached string overrides the model value and the default. The literal "null" clears
            // the start, any other string is parsed with DateUtils.stringToDate, and a missing
            // entry keeps the value chosen above.
            String effDateStartCache = this.getView().getPageCache().get(F7_EFFDATE_START);
            if (HRStringUtils.equals(effDateStartCache, "null")) {
                effDateStart = null;
            } else if (effDateStartCache != null) {
                effDateStart = DateUtils.stringToDate(effDateStartCache);
            }
            // Same cache rules apply to the end date.
            String effDateEndCache = this.getView().getPageCache().get(F7_EFFDATE_END);
            if (HRStringUtils.equals(effDateEndCache, "null")) {
                effDateEnd = null;
            } else if (effDateEndCache != null) {
                effDateEnd = DateUtils.stringToDate(effDateEndCache);
            }

            // Both ends are written back even when unchanged, so the model always holds the
            // resolved range.
            this.getModel().setValue(F7_EFFDATE_START, effDateStart);
            this.getModel().setValue(F7_EFFDATE_END, effDateEnd);

            // afterBindData passes true and propertyChanged passes false, so only the bind-time
            // path refreshes the range container itself.
            if(updateView) {
                this.getView().updateView(F7_EFFDATE_RANGE);
            }
        } else {
            // In business style the range stays hidden, and the model dates are neither defaulted
            // nor changed.
            this.getView().setVisible(Boolean.FALSE, F7_EFFDATE_RANGE);
        }
    }
}
