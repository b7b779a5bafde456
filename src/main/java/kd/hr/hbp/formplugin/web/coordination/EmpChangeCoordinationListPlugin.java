/*
 * Drives a list page of employee-change coordination bills. It narrows the list with filters kept
 * in the page cache, shows a per-employee count of business records, hides row buttons where they
 * cannot apply, and sends batch edit, batch assignment, confirm-effect, view-detail and
 * retry-generate to modal forms or confirmations. The page cache is the shared channel: keys such
 * as activeTabNumber, billPersonProp, filePersonProp and fileQFilter are only read here, while
 * export, selectAll and personBoIdMap are written in one event and read in a later one.
 * beforePackageData must run before packageData for the count column to fill. Operations that
 * change data end with a refresh, either directly or from the close callback of the form they
 * opened.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.model.VerifBillComparator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 变动档案列表插件
 */
public final class EmpChangeCoordinationListPlugin extends HRDataBaseList implements EmpChangeCoordinationConstants {

    /**
     * Used only to log errors that afterExportFile catches, so a failed export rewrite never
     * reaches the user.
     */
    private static final Log LOG = LogFactory.getLog(EmpChangeCoordinationListPlugin.class);

    /**
     * 员工下业务档案数量
     */
    private final Map<Long, Long> personCountMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 变动历史员工id和当前员工id
     */
    private final Map<Long, Long> personBoIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 账单员工字段属性
     */
    private String billEmployeeIdPropName;

    /**
     * The group column is kept only when the cached activeTabNumber is tab_all; on every other tab
     * it is dropped before the columns are built.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
        String activeTabNumber = getPageCache().get("activeTabNumber");
        args.getListColumns().removeIf(col->HRStringUtils.equals(col.getListFieldKey(),"group")&&!HRStringUtils.equals(activeTabNumber,"tab_all"));
    }

    /**
     * Adds up to three extra conditions to the base filters: the active tab's conditions, the
     * black-list condition and the permission condition. Each one is cached as a serialized string
     * and rebuilt with QFilter.fromSerializedString on every call. A missing or empty key adds
     * nothing.
     */
    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);

        //自定义条件
        String activeTabQFilter = getPageCache().get("activeTabQFilter");
        if (HRStringUtils.isNotEmpty(activeTabQFilter)) {

            // activeTabQFilter holds a JSON array of serialized filter strings, so two strings
            // become two separate entries in the event's filter list.
            List<String> activeTabQFilterList = SerializationUtils.fromJsonStringToList(activeTabQFilter, String.class);
            List<QFilter> qFilters = activeTabQFilterList.stream().map(QFilter::fromSerializedString).collect(Collectors.toList());
            e.getQFilters().addAll(qFilters);
        }

        // 黑名单
        String blackEventStr = getPageCache().get("blackEvent");
        if(!HRStringUtils.isEmpty(blackEventStr)){
            // Unlike the tab conditions, blackEvent holds one serialized filter rather than a
            // list.
            QFilter qFilter = QFilter.fromSerializedString(blackEventStr);
            e.getQFilters().add(qFilter);
        }

        // 权限
        String permQFilterStr = getPageCache().get("permQFilter");
        if (HRStringUtils.isNotEmpty(permQFilterStr)) {
            e.getQFilters().add(QFilter.fromSerializedString(permQFilterStr));
        }
    }

    /**
     * Prepares the record counts for the current page before its cells are formatted. It skips
     * empty pages and exports. For pages over 1000 rows it sets selectAll so packageData skips
     * counts. Otherwise it maps each bill's employee id to that employee's boid, caches that map
     * for hyperlink clicks, and counts matching rows in the coordinated business object, grouped
     * by employee.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);

        DynamicObjectCollection pageData = evt.getPageData();
        final String exportTag = this.getPageCache().get("export");
        if(pageData.isEmpty() || HRStringUtils.isNotEmpty(exportTag)){
            return;
        }
        // 大于1000条时，不查询档案数量
        if(pageData.size()>1000){
            getPageCache().put("selectAll", Boolean.TRUE.toString());
            return;
        }
        // Reset on every normal page so that an earlier large page no longer suppresses the
        // counts.
        getPageCache().put("selectAll", Boolean.FALSE.toString());
        final String billEmployeeIdPropName = getBillEmployeeIdPropName();
        String coordBizObjectNum = null;
        // Ids are read through the configured employee property, "employeev.id" by default. The
        // set removes duplicates when one employee has several bills on the page.
        final Set<Long> empVids = pageData.stream().map(data -> data.getLong(billEmployeeIdPropName)).collect(Collectors.toSet());
        // The business object number comes from the first row that has one, and the whole page is
        // counted against that single object.
        for (final DynamicObject pageDatum : pageData) {
            coordBizObjectNum = pageDatum.getString("coordbizobject.number");
            if(HRStringUtils.isNotEmpty(coordBizObjectNum)){
                break;
            }
        }
        if(empVids.isEmpty() || HRStringUtils.isEmpty(coordBizObjectNum)){
            return;
        }

        // 查询业务账单当前员工id和变动前员工id
        final HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
        // The bill holds the employee id. The boid read here is what business records are keyed by
        // in the count query below, so both values are fetched together.
        final DynamicObjectCollection empDys =
            empHelper.queryOriginalCollection("id, boid", new QFilter[] {new QFilter("id", "in", empVids)});
        // 员工id和当前员工id
        // 此处用了boid属性，如果后期这里变动历史改为使用物理主键，此处需要一同改变
        // 此行代码如果有改动，下行读取personBoIdMap的方法也需要同时改动
        personBoIdMap.clear();
        // The map is keyed by the id stored on the bill, so packageData can turn a row's employee
        // id into the boid used by personCountMap.
        personBoIdMap.putAll(empDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("boid"))));
        // The cached JSON copy is what billListHyperLinkClick reads. JSON object keys are strings,
        // which is why that method looks entries up with String.valueOf.
        getPageCache().put("personBoIdMap", SerializationUtils.toJsonString(personBoIdMap));

        // 查询上面查询到的人员下档案数量
        final Set<Long> empIds = empDys.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper(coordBizObjectNum);
        // With no filePersonProp cached this is "employee.id". The same property is filtered here,
        // selected below and used as the grouping key.
        String peronIdProp = getFileEmployeePropName() + ".id";
        qFilters.add(new QFilter(peronIdProp, "in", empIds));
        // 业务单据如果为历史记录模型档案为当前版本档案
        if (HisModelServiceHelper.isInheritHisModelTemplate(coordBizObjectNum)) {
            qFilters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        // Null when no fileQFilter is cached or when it is malformed, and in both cases nothing is
        // added.
        QFilter fileQueryQFilter = getFileQueryQFilter();
        if (fileQueryQFilter != null) {
            qFilters.add(fileQueryQFilter);
        }
        // Only the employee id column is fetched, because the counting is done in memory.
        final DynamicObjectCollection dys = fileHelper.queryOriginalCollection(peronIdProp, qFilters.toArray(new QFilter[0]));
        personCountMap.clear();
        // Each employee id maps to its number of rows. For example, rows for employees 7, 7 and 9
        // give {7=2, 9=1}. An employee with no records gets no key at all.
        final Map<Long, Long> groupMap = dys.stream().collect(Collectors.groupingBy(obj -> obj.getLong(peronIdProp), Collectors.counting()));
        personCountMap.putAll(groupMap);
    }

    /**
     * Formats two kinds of cell: the emprecords column shows the count prepared in
     * beforePackageData, and the updatedetailopcol buttons are hidden on rows with no change
     * object type. Both are skipped during exports and on pages over 1000 rows.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // 大于1000条或导出时，不展示档案数量
        final String selectAll = getPageCache().get("selectAll");
        final String exportTag = this.getPageCache().get("export");
        if(Boolean.TRUE.toString().equals(selectAll) || HRStringUtils.isNotEmpty(exportTag)){
            return;
        }
        if ("emprecords".equals(evt.getColKey())){
            String billEmployeeIdPropName = getBillEmployeeIdPropName();
            // Two lookups: employee id to boid through personBoIdMap, then boid to count. A row
            // missing from the first map yields a null key. personCountMap never holds a null key,
            // because groupingBy rejects one, so the count falls back to 0.
            final long empVid = evt.getRowData().getLong(billEmployeeIdPropName);
            final Long empId = personBoIdMap.get(empVid);
            final Long count = personCountMap.getOrDefault(empId, 0L);
            // 档案数量为0时，不展示数字0
            if(count != 0){
                evt.setFormatValue(count);
            }
        }
        // 修改后值按钮：当变动字段为空时，不显示修改后值按钮（批量修改中为保存按钮）
        if(evt.getSource() instanceof ListOperationColumnDesc
            && HRStringUtils.equals(evt.getColKey(), "updatedetailopcol")){
            // An empty change-object-type name means the rule param has no change object type, so
            // there are no changed values to show for this row.
            final String chgObjectType = evt.getRowData().getString("coordruleparam.chgobjecttype.name");
            if(HRStringUtils.isEmpty(chgObjectType)){
                // For an operation column the format value is that row's list of button items, so
                // hiding every item affects this row only.
                List<OperationColItem> operationColItems = (List<OperationColItem>)evt.getFormatValue();
                operationColItems.forEach(item->item.setVisible(false));
            }
        }
    }

    /**
     * Installs the provider below so that selecting all rows loads only the fields later steps
     * read.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new EmpChangeCoordinationListProvider());
    }

    /**
     * Trims the list fields when the user selects all rows. It keeps id, every coordbizobject
     * field, the change-object-type name and one employee field. On more than 1000 rows it returns
     * true at once and leaves the field list as it is.
     */
    private class EmpChangeCoordinationListProvider extends ListDataProvider {
        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            final int maxCount = getMaxCount();
            if(maxCount > 1000){
                return true;
            }
            final String billEmployeeIdPropName = getBillEmployeeIdPropName();
            // Drops the last path segment, so "employeev.id" becomes "employeev" and any field
            // under that employee reference can match. getBillEmployeeIdPropName always ends with
            // ".id", so a dot is always found.
            final String billEmployeeIdPropNameNew =
                billEmployeeIdPropName.substring(0, billEmployeeIdPropName.lastIndexOf("."));
            boolean addEmployeeIdProp = false;
            // 全选时只取id、coordbizobject相关、coordruleparam.chgobjecttype.name字段和一个员工字段
            List<ListField> listFieldList = Lists.newArrayListWithExpectedSize(8);
            for (ListField listField : this.getListFields()) {
                String fieldName = listField.getFieldName();
                if(fieldName.equals("id")
                    || fieldName.contains("coordbizobject")
                    || fieldName.equals("coordruleparam.chgobjecttype.name")){
                    listFieldList.add(listField);
                }
                else{
                    // The match is a substring match. Only the first matching field is kept, so
                    // later fields on the same employee are dropped.
                    if(!addEmployeeIdProp && fieldName.contains(billEmployeeIdPropNameNew)){
                        listFieldList.add(listField);
                        addEmployeeIdProp = true;
                    }
                }
            }
            // The narrowed list must be set before delegating, so that the superclass works with
            // the trimmed fields.
            this.setListFields(listFieldList);
            return super.isOnlyPK4SelectedAllRows();
        }
    }

    /**
     * When a permission app id was passed in, it replaces the form's app id, and batchsave later
     * reads the replaced value through getAppId. The batch value, batch edit and confirm-effect
     * buttons are hidden on the tabs tab_1120_s, tab_9990_s and tab_9980_s.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        if (HRStringUtils.isNotEmpty(checkRightAppId)) {
            this.getView().getFormShowParameter().setAppId(checkRightAppId);
        }

        String activeTabNumber = this.getPageCache().get("activeTabNumber");
        boolean showOperateBtn = !(HRStringUtils.equals(activeTabNumber,"tab_1120_s")
            ||HRStringUtils.equals(activeTabNumber,"tab_9990_s")
            ||HRStringUtils.equals(activeTabNumber,"tab_9980_s"));
        this.getView().setVisible(showOperateBtn,"tblbatchvalue","tblbatchedit","tblconfirmeffect");


    }

    /**
     * Replaces the default behaviour of the emprecords link. It opens the business-record list for
     * the focused row's employee, using the same employee, current-version and custom conditions
     * as the count query, so the list shows the rows that were counted. If billEntityNumber is
     * already cached, the click is cancelled and no list is opened here.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 打开人员下业务数据列表，并根据人员过滤
        if(HRStringUtils.equals(args.getFieldName(), "emprecords")){
            args.setCancel(true);
            // 获取选中行的主键值
            final Long focusRowPkId = (Long)((IListView)getView()).getFocusRowPkId();
            // The focused row is re-queried to get its business object number and employee id,
            // because the list row alone is not read here.
            final DynamicObject billEntityNumberDy = queryBillEntityNumber(focusRowPkId);
            String billEntityNumber = getPageCache().get("billEntityNumber");
            if(HRStringUtils.isEmpty(billEntityNumber)){
                billEntityNumber = billEntityNumberDy.getString("coordbizobject.number");
                Long empVid = billEntityNumberDy.getLong(this.getBillEmployeeIdPropName());
                // The bill's employee id is used as it is only when no personBoIdMap has been
                // cached.
                Long empId = empVid;
                String personBoIdMapStr = getPageCache().get("personBoIdMap");
                // 根据变动历史取员工id
                if (HRStringUtils.isNotEmpty(personBoIdMapStr)) {
                    Map<String, Long> personBoIdMap = SerializationUtils.fromJsonString(personBoIdMapStr, Map.class);
                    // Keys are strings after the JSON round trip. If the employee id is absent
                    // from the map, empId becomes null and the filter compares against null.
                    empId = personBoIdMap.get(String.valueOf(empVid));
                }
                ListShowParameter showListForm = ShowFormHelper.createShowListForm(billEntityNumber, true, 0, false);
                // 过滤条件
                showListForm.getListFilterParameter().getQFilters().add(new QFilter(this.getFileEmployeePropName(), "=", empId));
                if (HisModelServiceHelper.isInheritHisModelTemplate(billEntityNumber)) {
                    showListForm.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
                }
                QFilter fileQueryQFilter = getFileQueryQFilter();
                if (fileQueryQFilter != null) {
                    showListForm.getListFilterParameter().getQFilters().add(fileQueryQFilter);
                }
                this.getView().showForm(showListForm);
            }
        }
    }

    /**
     * 打开账单默认浏览态
     * @param e 事件
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Both the bill status and the operation status are set to VIEW before the bill form
        // opens.
        e.getParameter().setBillStatus(BillOperationStatus.VIEW);
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    /**
     * Runs the checks and settings each operation needs before it executes: validation and batch
     * size for batch edit and batch save, a confirmation step for retry, ordering for
     * confirm-effect, and an export flag for selected-field export.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        final String operateKey = op.getOperateKey();
        if(HRStringUtils.equals(operateKey, "batchedit") || HRStringUtils.equals(operateKey, "batchsave")){
            // 一次仅支持修改不超过500条数据
            final List<Long> selectIds =
                ((ListView)this.getView()).getSelectedRows().stream().map(row -> (Long)row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // Cancelling stops the operation, so the batch form is not opened when the selection
            // exceeds 500 rows or fails the status and group checks.
            if (cancelOpenBatchEditPage(selectIds)) {
                args.setCancel(true);
            }

            // 不限制批量操作每批数量
            op.getOption().setVariableValue("batchop_batchsize", "0");
        }
        else if("retrygenerate".equals(operateKey)){
            // The helper always cancels this operation. The real work runs as doretrygenerate,
            // triggered from confirmCallBack once the user answers Yes.
            this.beforeDoByRetryGenerate(args);
        }
        // 对传入的数据按人员分组后排序
        else if(HRStringUtils.equals(operateKey, "confirmeffect")){
            // Reorders the operation's own selected-row list in place, so each batch processes one
            // employee's bills together and in comparator order.
            this.sortSelectedRows(args);
            // 每个批次的数量为20
            op.getOption().setVariableValue("batchop_batchsize", "20");
            // Passes the cached skip flag through to the operation. The same key relaxes the
            // checks in cancelOpenBatchEditPage.
            op.getOption().setVariableValue("effect_skip_validate", this.getPageCache().get("effect_skip_validate"));
        } else if ("exportlistbyselectfields".equals(operateKey)) {
            // beforePackageData and packageData skip record counts while this flag is set, and
            // afterExportFile clears it on every path.
            getPageCache().put("export", "1");
        }
        else if ("doretrygenerate".equals(operateKey)) {
            // 每个批次的数量为20
            op.getOption().setVariableValue("batchop_batchsize", "20");
        }
    }

    /**
     * Opens the follow-up forms after an operation runs: batch edit, view detail and batch
     * assignment. It also shows confirm-effect warnings and refreshes the list after operations
     * that change status directly. Batch edit and batch assignment refresh later, in
     * closedCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final AbstractOperate op = (AbstractOperate)args.getSource();
        final String operateKey = op.getOperateKey();
        // 批量编辑
        if(HRStringUtils.equals(operateKey, "batchedit")){
            FormShowParameter formShowParameter = new FormShowParameter();
            // The form id and caption can be overridden through the page cache. Otherwise the
            // default form and the localized default caption are used.
            String batchEditPageNum = this.getPageCache().get("batchEditPageNum");
            if (HRStringUtils.isEmpty(batchEditPageNum)) {
                batchEditPageNum = "hbp_empcoordbatchedit";
            }
            formShowParameter.setFormId(batchEditPageNum);
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);
            String batchEditPageCaption = this.getPageCache().get("batchEditPageCaption");
            if (HRStringUtils.isEmpty(batchEditPageCaption)) {
                batchEditPageCaption =
                    ResManager.loadKDString("档案批量维护", "EmpChangeCoordinationListPlugin_1", "hrmp-hbp-formplugin");
            }
            formShowParameter.setCaption(batchEditPageCaption);
            // The batch form gets the list's entity id, the selected ids as a JSON array and the
            // permission app id. Its result comes back through the "batchedit" close callback.
            formShowParameter.setCustomParam("entityNumber", ((ListView)this.getView()).getEntityTypeId());
            List<Long> selectIds =
                ((ListView)this.getView()).getSelectedRows().stream().map(row -> (Long)row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            formShowParameter.setCustomParam("selectIds", SerializationUtils.toJsonString(selectIds));
            String permAppId = this.getView().getFormShowParameter().getCheckRightAppId();
            formShowParameter.setCustomParam("permPublishAppId", permAppId);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchedit"));
            this.getView().showForm(formShowParameter);
        }
        // 查看操作明细按钮
        else if(HRStringUtils.equals(operateKey, "viewdetail")){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hbp_empcoordviewdetail");
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);
            // Loads the rule param of the focused row. The caption and parameters below all come
            // from it.
            final DynamicObject coordRuleParam = queryCoordRuleParam((Long)this.getFocusRowPkId());
            final String coordRuleParamEntityId = coordRuleParam.getDataEntityType().getName();
            final DynamicObject chgObject = coordRuleParam.getDynamicObject("chgobjecttype");
            if(chgObject == null){
                // Without a change object type there is no entity to describe, so the detail form
                // is not opened at all.
                throw new KDBizException(ResManager.loadKDString("员工变动协作规则参数的“修改类型”为空，请检查。", "EmpChangeCoordinationListPlugin_4", "hrmp-hbp-formplugin"));
            }
            final String chgObjecTypeEntityNumber = chgObject.getString("number");
            final String chgObjecTypeDisplayName =
                EntityMetadataCache.getDataEntityType(chgObjecTypeEntityNumber).getDisplayName().getLocaleValue();
            final String changeMode = coordRuleParam.getString("chgmode");
            final ComboProp comboProp =
                (ComboProp)coordRuleParam.getDataEntityType().getProperties().get("chgmode");
            comboProp.getComboItems().stream()
                .filter(item -> HRStringUtils.equals(item.getValue(), changeMode))
                .map(item -> item.getName().getLocaleValue())
                .findFirst()
                .ifPresent(name -> formShowParameter.setCaption(chgObjecTypeDisplayName + "-" + name));
            formShowParameter.setCustomParam("coordRuleParamEntityId", coordRuleParamEntityId);
            formShowParameter.setCustomParam("coordRuleParamPk", coordRuleParam.getString("id"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewdetail"));
            this.getView().showForm(formShowParameter);
        }
        // 批量确认生效
        else if(HRStringUtils.equals(operateKey, "confirmeffect")){
            // The confirm-effect operation reports partial problems through custom data under
            // warnMsg, and these are shown as a tip rather than an error.
            if(args.getOperationResult() != null){
                final Map<String, String> customData = args.getOperationResult().getCustomData();
                if(customData != null){
                    final String warnMsg = customData.get("warnMsg");
                    if(HRStringUtils.isNotEmpty(warnMsg)){
                        this.getView().showTipNotification(warnMsg);
                    }
                }
            }
        }
        else if(HRStringUtils.equals(operateKey, "batchsave")){
            FormShowParameter formShowParameter = new FormShowParameter();
            // Unlike batch edit, the batch assignment form id has no default and must be in the
            // page cache.
            formShowParameter.setFormId(this.getPageCache().get("batchSavePageNum"));
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);
            String bizObject =(String)this.getView().getFormShowParameter().getCustomParam("coordbizobject");
            // 查询协作场景
            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
            // The coordinated business object is looked up by the number passed to this list. Its
            // scene, app and coord app feed the custom parameters below.
            final DynamicObject dynamicObject = serviceHelper.loadOne("scene.id,scene.number,scene.bizappid.number,coordapp.number,number", new QFilter("number","=", bizObject));
            formShowParameter.setCustomParam("sceneId", dynamicObject.getLong("scene.id"));
            final ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows();
            // Maps each primary key to its bill number, falling back to the row's number when the
            // bill number is blank.
            Map<Object, String> mapBillNo = Maps.newHashMapWithExpectedSize(selectedRows.size());
            for (final ListSelectedRow row : selectedRows) {
                String billNo = StringUtils.isBlank(row.getBillNo())?row.getNumber():row.getBillNo();
                mapBillNo.put(row.getPrimaryKeyValue(),billNo);
            }
            formShowParameter.setCustomParam("selectIds", SerializationUtils.toJsonString(mapBillNo));
            formShowParameter.setCustomParam("paramKey", this.getView().getFormShowParameter().getCustomParam("paramKey"));
            formShowParameter.setCustomParam("APP", dynamicObject.getString("scene.bizappid.number"));
            // This reads getAppId, which beforeBindData may already have replaced with the
            // permission app id.
            String permAppId = this.getView().getFormShowParameter().getAppId();
            formShowParameter.setCustomParam("permPublishAppId", permAppId);
            formShowParameter.setCustomParam("ENTITY_NUM", ((ListView)this.getView()).getEntityTypeId());
            formShowParameter.setCustomParam("scene", dynamicObject.getString("scene.number"));
            formShowParameter.setCustomParam("COORD_APP", dynamicObject.getString("coordapp.number"));
            formShowParameter.setCustomParam("COORD_BIZ_OBJECT", dynamicObject.getString("number"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchsave"));
            formShowParameter.setCaption(ResManager.loadKDString("批量赋值", "EmpChgCoordBatchSavePlugin_1", "hrmp-hbp-formplugin"));
            this.getView().showForm(formShowParameter);
        }
        // 某几个操作结束后，刷新界面
        if(HRStringUtils.equals(operateKey, "confirmeffect") || HRStringUtils.equals(operateKey, "markprocessed")
            || HRStringUtils.equals(operateKey, "cancelmark") || HRStringUtils.equals(operateKey, "doretrygenerate")){
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * Only a Yes answer to the "retrygenerate" confirmation runs doretrygenerate.
     * beforeDoOperation gives that operation batches of 20, and afterDoOperation refreshes the
     * list after it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        if("retrygenerate".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResultValue())){
            this.getView().invokeOperation("doretrygenerate");
        }
    }

    /**
     * Handles results from the two modal forms. For batchedit, returnData is a map with success,
     * operate and optionally warnMsg. The list is refreshed whenever data came back, even if
     * success is false. For batchsave, only the plain string "success" triggers a refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        final Object returnData = evt.getReturnData();
        // 批量编辑结果
        if(HRStringUtils.equals(actionId, "batchedit") && returnData != null){
            final Boolean success = (Boolean)((Map)returnData).get("success");
            // 保存、生效成功时
            if(success != null && success){
                final String operate = (String)((Map)returnData).get("operate");
                if(HRStringUtils.equals(operate, "save")){
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","EmpChangeCoordinationListPlugin_5", "hrmp-hbp-formplugin"));
                }
                // 生效
                else if(HRStringUtils.equals(operate, "confirmeffect")){
                    // After confirm-effect, a warning replaces the success message, so partial
                    // results are not reported as full success.
                    final String warnMsg = (String)((Map)returnData).get("warnMsg");
                    if(HRStringUtils.isNotEmpty(warnMsg)){
                        this.getView().showTipNotification(warnMsg);
                    }
                    else{
                        this.getView().showSuccessNotification(ResManager.loadKDString("确认生效成功。","EmpChangeCoordinationListPlugin_2", "hrmp-hbp-formplugin"));
                    }
                }
            }
            this.getView().invokeOperation("refresh");
        }
        // 批量赋值结果
        else if (HRStringUtils.equals(actionId, "batchsave") && returnData!= null
            && Objects.equals("success",returnData)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 导出后调整导出文件样式
     * @param e 导出事件
     */
    @Override
    public void afterExportFile(ExportFileEvent e) {
        // Removes the record-count column, the header loaded from key
        // EmpChangeCoordinationListPlugin_8, from the exported workbook and writes the file back.
        // Every path, including a missing file, a missing column or a failure, ends by clearing
        // the export flag so that later pages show counts again.
        super.afterExportFile(e);
        //处理excel表头合并列
        final File file = e.getFile();
        if(file == null){
            getPageCache().put("export",null);
            getPageCache().saveChanges();
            return;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            Workbook wb = new XSSFWorkbook(fis);
            Sheet sheet = wb.getSheetAt(0);
            Row row = sheet.getRow(0);
            short lastCellNum = row.getLastCellNum();
            int removeCellNum = -1;
            // Scans the first header row from the right and stops at the first match, so only one
            // such column is removed.
            for (int i = lastCellNum-1; i >=0 ; i--) {
                Cell cell = row.getCell(i);
                String fieldName = ResManager.loadKDString("员工所有档案","EmpChangeCoordinationListPlugin_8","hrmp-hbp-formplugin");
                if (fieldName.equals(cell.getStringCellValue())) {
                    removeCellNum = i;
                    break;
                }

            }
            if (removeCellNum == -1) {
                wb.close();
                getPageCache().put("export",null);
                getPageCache().saveChanges();
                return;
            }

            //删除数据
            sheet.removeMergedRegion(sheet.getNumMergedRegions() - (lastCellNum - removeCellNum));
            row.removeCell(row.getCell(removeCellNum));
            // The header spans two rows, so the same cell is removed from the second row too.
            row = sheet.getRow(1);
            row.removeCell(row.getCell(removeCellNum));
            //删除后后面的单元格前移
            if (removeCellNum != lastCellNum - 1) {
                sheet.shiftColumns(removeCellNum + 1, lastCellNum - 1, -1);
            }

            //写入文件
            FileOutputStream out = new FileOutputStream(file);
            wb.write(out);
            wb.close();
            out.close();
        } catch (Throwable ex) {
            LOG.error("EmpChangeCoordinationListPlugin_afterExportFile", ex);
        }
        getPageCache().put("export",null);
        getPageCache().saveChanges();
    }

    /**
     * 查询协作业务对象编码及员工字段
     * @param focusRowPkId 主键值
     * @return DynamicObject
     */
    private DynamicObject queryBillEntityNumber(Long focusRowPkId) {
        // Reads the business object number and the bill's employee id from the list's own entity,
        // using the same employee property as beforePackageData.
        final String entityTypeId = ((ListView)this.getView()).getEntityTypeId();
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(entityTypeId);
        final String selectFields = "coordbizobject.number," + this.getBillEmployeeIdPropName();
        return helper.queryOriginalOne(selectFields, focusRowPkId);
    }

    /**
     * 查询协作规则参数
     * @param focusRowPkId 主键值
     * @return DynamicObject
     */
    private DynamicObject queryCoordRuleParam(Long focusRowPkId) {
        // Loads the bill by id and returns its rule param reference with chgmode and
        // chgobjecttype. The caller reads those two values without a further query.
        final String entityTypeId = ((ListView)this.getView()).getEntityTypeId();
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(entityTypeId);
        final DynamicObject row = helper.loadOne("coordruleparam, coordruleparam.chgmode, coordruleparam.chgobjecttype",
            new QFilter[] {new QFilter("id", "=", focusRowPkId)});
        return row.getDynamicObject("coordruleparam");
    }

    /**
     * 批量编辑，判断是否取消打开批量编辑动态表单页面
     * @param selectIds 主键值集合
     * @return 是否取消打开批量编辑动态表单页面
     */
    private boolean cancelOpenBatchEditPage(List<Long> selectIds) {
        // Checked before any query, so oversized selections are refused cheaply.
        if (selectIds.size() > 500) {
            this.getView().showTipNotification(
                ResManager.loadKDString("一次仅支持修改不超过500条数据。", "EmpChangeCoordinationListPlugin_7", "hrmp-hbp-formplugin"));
            return true;
        }

        final String entityTypeId = ((ListView)this.getView()).getEntityTypeId();
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(entityTypeId);
        // Every selected row is checked, and a single failing row flags the whole selection.
        final DynamicObjectCollection selectDataCol =
            helper.queryOriginalCollection("id, dealresult, group", new QFilter[] {new QFilter("id", "in", selectIds)});
        boolean dealResultFail = false;
        boolean groupFail = false;
        for (final DynamicObject dynamicObject : selectDataCol) {
            final String dealResult = dynamicObject.getString("dealresult");
            final String group = dynamicObject.getString("group");
            // 处理结果仅支持“待协作、待处理、异常处理”，其余“处理中、已处理、无需处理”时的数据不支持批量生效。
            if (!(HRStringUtils.equals(dealResult, EmpChgDealResultEnum.TOBE_COORD.getStatus())
                || HRStringUtils.equals(dealResult, EmpChgDealResultEnum.TOBE_PROCESS.getStatus())
                || HRStringUtils.equals(dealResult, EmpChgDealResultEnum.FAIL_PROCESS.getStatus()))) {
                dealResultFail = true;
            }
            // 分类为“信息变更、变动撤回、变动补录”的数据不支持
            if (HRStringUtils.equals(group, EmpChangeGroupEnum.MSG_CHANGE.getGroup())
                || HRStringUtils.equals(group, EmpChangeGroupEnum.CHANGE_BACK.getGroup())
                || HRStringUtils.equals(group, EmpChangeGroupEnum.CHANGE_SUPPLE.getGroup())) {
                groupFail = true;
            }
        }

        // When effect_skip_validate is cached, the group rule is waived and only the deal-result
        // rule applies. Otherwise the combined message comes first, so a user whose selection
        // breaks both rules sees both reasons in one tip.
        String skipValidateGroup = this.getPageCache().get("effect_skip_validate");
        if(HRStringUtils.isEmpty(skipValidateGroup)){
            if (groupFail && dealResultFail) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("如下数据不支持当前操作：\n"
                        + "·分类“信息变更、变动撤回、变动补录”数据。（请自行判断是否需要调整业务数据，调整后，将相关变动记录标记为“已处理”）；\n"
                        + "·变动处理状态为“处理中、已处理、无需处理”的数据。（状态为“处理中”的，请通知审批人前往消息中心完成审批生效）",
                        "EmpChangeCoordinationListPlugin_10", "hrmp-hbp-formplugin"));
                return true;
            }
            if (dealResultFail) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "如下数据不支持当前操作：\n·变动处理状态为“处理中、已处理、无需处理”的数据。（状态为“处理中”的，请通知审批人前往消息中心完成审批生效）",
                    "EmpChangeCoordinationListPlugin_11", "hrmp-hbp-formplugin"));
                return true;
            }
            if (groupFail) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("如下数据不支持当前操作：\n·分类“信息变更、变动撤回、变动补录”数据。（请自行判断是否需要调整业务数据，调整后，将相关变动记录标记为“已处理”）",
                        "EmpChangeCoordinationListPlugin_16", "hrmp-hbp-formplugin"));
                return true;
            }
        }else{
            if (dealResultFail) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "如下数据不支持当前操作：\n·变动处理状态为“处理中、已处理、无需处理”的数据。（状态为“处理中”的，请通知审批人前往消息中心完成审批生效）",
                    "EmpChangeCoordinationListPlugin_11", "hrmp-hbp-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 取业务档案中员工字段属性名称
     * @return 属性名称
     */
    private String getFileEmployeePropName() {
        // The page cache can name a different employee property for business records, and
        // "employee" is used otherwise.
        final String employeeProp = this.getView().getPageCache().get("filePersonProp");
        if (HRStringUtils.isNotBlank(employeeProp)) {
            return employeeProp;
        }
        return "employee";
    }


    /**
     * 取业务账单员工id字段属性名称
     * @return 属性名称
     */
    private String getBillEmployeeIdPropName() {
        // Computed once per plugin instance and kept in the field. For example, a cached
        // billPersonProp of "person" gives "person.id". Later changes to the cache are not seen.
        if (billEmployeeIdPropName == null) {
            final String employeeProp = this.getView().getPageCache().get("billPersonProp");
            if (HRStringUtils.isNotBlank(employeeProp)) {
                billEmployeeIdPropName = employeeProp + ".id";
            }
            else{
                // 默认员工字段为employeev
                billEmployeeIdPropName = "employeev.id";
            }
        }
        return billEmployeeIdPropName;
    }

    /**
     * 取业务档案自定义过滤条件
     * @return QFilter
     */
    private QFilter getFileQueryQFilter() {
        // A cached filter with an empty property or CP is treated as malformed. A tip is shown and
        // null is returned, so callers add no custom condition.
        String qFilterStr = this.getView().getPageCache().get("fileQFilter");
        if (qFilterStr != null) {
            QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
            if (HRStringUtils.isEmpty(qFilter.getProperty()) || HRStringUtils.isEmpty(qFilter.getCP())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("业务档案自定义条件格式错误，请退出页面后重试。",
                                "EmpChangeCoordinationListPlugin_6", "hrmp-hbp-formplugin"));
                return null;
            }
            return qFilter;
        }
        return null;
    }

    /**
     * 重试生成前操作
     * @param args 事件参数
     */
    private void beforeDoByRetryGenerate(BeforeDoOperationEventArgs args) {
        // Counts the selected bills that are not yet completed, and how many of those have dealway
        // "3". It then shows one of four confirmation texts, always cancelling the current
        // operation.
        final ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows();
        final List<Object> idList = Lists.newArrayListWithExpectedSize(selectedRows.size());
        for (final ListSelectedRow selectedRow : selectedRows) {
            idList.add(selectedRow.getPrimaryKeyValue());
        }
        // The bills are loaded from the list's bill form id, which can differ from the entity type
        // id used elsewhere.
        final String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        final DynamicObject[] load =
            serviceHelper.load("dealway,dealresult", new QFilter[] {new QFilter("id", "in", idList)});
        int enableCount = 0;
        int schCount = 0;
        for (final DynamicObject dynamicObject : load) {
            // 处理状态不为“已处理”的数据可重新执行规则
            final String dealResult = dynamicObject.getString("dealresult");
            if (!EmpChgDealResultEnum.COMPLETE_PROCESS.getStatus().equals(dealResult)) {
                enableCount++;
                final String dealWay = dynamicObject.getString("dealway");
                // 处理方式为“3”的数据计为核定单
                if("3".equals(dealWay)){
                    schCount++;
                }
            }
        }

        // When nothing can be retried, only a tip is shown, and with no confirmation,
        // doretrygenerate never runs.
        if (enableCount == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选数据不可重新执行（处理状态＝“已处理”）。", "EmpChangeCoordinationListPlugin_15",
                            "hrmp-hbp-formplugin"));
        } else {
            String tipMsg;
            // The four branches differ in whether any rows use dealway "3" and whether every row
            // can be retried. For example, selecting 5 with 3 retryable, 1 of them with dealway
            // "3", takes the last branch: 5, 3, 1, and 2 not retryable.
            if (schCount == 0 && enableCount == selectedRows.size()) {
                tipMsg = String.format(
                    ResManager.loadKDString("共选择%1$s条数据操作重新执行规则，其中：%2$s条可重新执行，确定继续吗？",
                        "EmpChangeCoordinationListPlugin_13", "hrmp-hbp-formplugin"), selectedRows.size(),
                    enableCount);
            } else if (schCount != 0 && enableCount == selectedRows.size()) {
                tipMsg = String.format(ResManager.loadKDString(
                    "共选择%1$s条数据操作重新执行规则，其中：%2$s条可重新执行（其中%3$s条为核定单，流程中的将被终止，重新按协作规则和处理策略生成），确定继续吗？",
                    "EmpChangeCoordinationListPlugin_14", "hrmp-hbp-formplugin"), selectedRows.size(),
                    enableCount, schCount);
            } else if (schCount == 0) {
                tipMsg = String.format(
                    ResManager.loadKDString("共选择%1$s条数据操作重新执行规则，其中：%2$s条可重新执行，%3$s条不可重新执行（处理状态＝“已处理”），确定继续吗？",
                        "EmpChangeCoordinationListPlugin_12", "hrmp-hbp-formplugin"), selectedRows.size(),
                    enableCount, selectedRows.size() - enableCount);
            } else {
                tipMsg = String.format(
                    ResManager.loadKDString(
                        "共选择%1$s条数据操作重新执行规则，其中：%2$s条可重新执行（其中%3$s条为核定单，流程中的将被终止，重新按协作规则和处理策略生成），"
                            + "%4$s条不可重新执行（处理状态＝“已处理”），确定继续吗？",
                        "EmpChangeCoordinationListPlugin_9", "hrmp-hbp-formplugin"), selectedRows.size(),
                    enableCount, schCount, selectedRows.size() - enableCount);
            }
            this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("retrygenerate"));
        }
        args.setCancel(true);
    }

    /**
     * 对传入的数据按人员分组，组内按VerifBillComparator排序
     * @param args 主界面操作事件参数
     */
    private void sortSelectedRows(BeforeDoOperationEventArgs args){
        // Orders the operation's selected rows so that each employee's bills are consecutive and
        // sorted by VerifBillComparator. The order between employees follows the order in which
        // the bills were loaded.
        final Donothing donothing = (Donothing)args.getSource();
        final ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();
        final List<Object> pkIdList = Lists.newArrayListWithExpectedSize(listSelectedData.size());
        for (final ListSelectedRow listSelectedDatum : listSelectedData) {
            pkIdList.add(listSelectedDatum.getPrimaryKeyValue());
        }
        final String entityTypeId = ((ListView)this.getView()).getEntityTypeId();
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityTypeId);
        final DynamicObject[] load =
            serviceHelper.load(
                "id,coordruleparam.employee.id,coordruleparam.effecttime_z,coordruleparam.eventseq_z,revokedbillid,coordruleparam.flowtype_y",
                new QFilter[] {new QFilter("id", "in", pkIdList)});
        // 取人员下所有选中的业务账单，并分组
        final Map<Long, List<DynamicObject>> billGroups = Maps.newLinkedHashMapWithExpectedSize(listSelectedData.size());
        for (final DynamicObject verifBill : load) {
            long employeeId = verifBill.getLong("coordruleparam.employee.id");
            final List<DynamicObject> billList = billGroups.computeIfAbsent(employeeId, k -> Lists.newArrayList());
            billList.add(verifBill);
        }
        // The list is reused to hold the desired order of primary keys, group by group.
        pkIdList.clear();
        for (final Map.Entry<Long, List<DynamicObject>> entry : billGroups.entrySet()) {
            entry.getValue().sort(new VerifBillComparator());
            for (final DynamicObject dynamicObject : entry.getValue()) {
                pkIdList.add(dynamicObject.getLong("id"));
            }
        }
        // Each row sorts by its key's position in the ordered list. A row whose key was not loaded
        // gets -1 and moves to the front.
        listSelectedData.sort(Comparator.comparingInt(o -> pkIdList.indexOf(o.getPrimaryKeyValue())));
    }

}
