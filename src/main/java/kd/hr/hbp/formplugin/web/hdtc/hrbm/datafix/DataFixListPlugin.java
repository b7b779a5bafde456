/*
 * Turns a standard list page into a data-fix page for the entity named by the list's bill form id,
 * with the fix fields passed in as the comma-separated custom parameters DF_LIST_FIELDS and
 * DF_FIELDS. While columns are built it marks or adds a column for each fix field, and the first
 * time through it replaces the toolbar with fix operations and registers an import template. The
 * scene id from the show parameter goes with imports, batch fixes and task list lookups. After an
 * import or a successful batch fix, a confirm box offers to open the task list in the hrbm app.
 * The page-cache key CREATE_DF_OP records that the one-time toolbar and template setup has run.
 */
package kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil.DfImportTemplateField;
import kd.hr.hbp.common.constants.hdtc.hrbm.datafix.DataFixConstants;
import kd.hr.hbp.common.enums.hdtc.hrbm.datafix.DataFixFormOpEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description 数据修复Plugin
 */
public class DataFixListPlugin extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(DataFixListPlugin.class);
    /**
     * Callback id shared by showQueryTaskListPage and confirmCallBack, so only this confirm box's
     * result can open the task list.
     */
    private static final String SHOW_BATCH_TASK_LIST = "show_batch_task_list";


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The page-cache flag is written only by addBtn, so an empty value means the toolbar and
        // template have not been set up yet for this page.
        String createDfOp = this.getView().getPageCache().get("CREATE_DF_OP");
        // 添加列
        this.addListColumn(args);
        // 更换工具栏只需要添加一次即可,添加listColumn不是
        if(StringUtils.isEmpty(createDfOp)){
            // 添加按钮
            this.addBtn();
            // 添加数据修复模板
            DataFixFormPageDealUtil.checkAndAddDfOp(((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId());
            // Runs after checkAndAddDfOp for the same bill form id, and only on the first build,
            // like addBtn.
            this.addDfImportTemplate();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Import passes the scene id through the operation's variable map; a missing sceneId
        // parameter puts null in the map.
        if (DataFixFormOpEnum.IMPORT_DATA_DF.getOpKey().equals(operateKey)) {
            Map<String, Object> varMap = args.getVarMap();
            Long sceneId = (Long)getView().getFormShowParameter().getCustomParam("sceneId");
            varMap.put("sceneId",sceneId);
        }else if (DataFixFormOpEnum.BATCH_DF.getOpKey().equals(operateKey)){
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With no selected rows the batch page is not opened; otherwise the selected primary
            // keys and the list's entity id go to openBatchModify.
            if (!CollectionUtils.isEmpty(listSelectedData)){
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                this.openBatchModify(primaryKeyValues,((ListShowParameter)getView().getFormShowParameter()).getBillFormId());

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (DataFixFormOpEnum.BATCH_DF.getOpKey().equals(actionId)) {
            Object handleStatusSuccess = closedCallBackEvent.getReturnData();
            // The batch page's return data must be exactly the string "1" for the task-list prompt
            // to appear; any other value, including null, closes quietly.
            if("1".equals(handleStatusSuccess)){
                showQueryTaskListPage();
            }
        }

    }

    /**
     * Gets the batch-fix page's show parameter from the hrbm service for this page and scene, then
     * attaches the selected keys, entity id, DF_FIELDS, sceneId and scene number. The scene number
     * goes out under the key scene_number, not sceneNumber. The close callback uses the BATCH_DF
     * op key as its action id, which is how closedCallBack recognises the page's return.
     */
    private void openBatchModify(Object[] primaryKeyValues,String dataFormId){
        String rootPageId = this.getView().getPageId();
        Long sceneId = (Long)getView().getFormShowParameter().getCustomParam("sceneId");
        String sceneNumber = (String) getView().getFormShowParameter().getCustomParam("sceneNumber");
        // The cast assumes the service returns a FormShowParameter; a null result would fail at
        // the setCustomParam call below.
        FormShowParameter fsp= (FormShowParameter) DispatchServiceHelper.invokeBizService("hdtc","hrbm","IHRBMDataFixService","getBatchDfPageShowParameter",new Object[]{rootPageId,sceneId});
        fsp.setCustomParam("primaryKeys",primaryKeyValues);
        fsp.setCustomParam("dataFormId",dataFormId);
        fsp.setCustomParam("DF_FIELDS", getView().getFormShowParameter().getCustomParam("DF_FIELDS"));
        fsp.setCustomParam("sceneId", sceneId);
        fsp.setCustomParam("scene_number", sceneNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, DataFixFormOpEnum.BATCH_DF.getOpKey());
        fsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(fsp);
    }


    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        super.beforeExportFile(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // viewtask opens the task list only when an operation result exists and is successful;
        // export instead warns about fields left out of the file.
        if (HRStringUtils.equals("viewtask", operateKey) && operationResult != null && operationResult.isSuccess()) {
            this.showBatchTaskList();
        } else if (DataFixFormOpEnum.EXPORT_DF_DATA.getOpKey().equals(operateKey)) {
            //excel文件模板中不支持的字段
            String notSupportImportFieldNameStr = getNotSupportImportFieldNameStr();
            // Warns only when at least one listed fix field is flagged not importable; otherwise
            // the export finishes silently.
            if (StringUtils.isNotEmpty(notSupportImportFieldNameStr)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("本次导出的Excel文件中未包含实体元数据中不支持导入的字段【%s】。", "DataFixListPlugin_7", "hrmp-hbp-formplugin", new Object[0]), notSupportImportFieldNameStr));
            }
        }
    }

    /**
     * Although the list is named supportedFields, it collects the localized names of fix fields
     * whose features are not importable. For example, non-importable fields named A and B give
     * "A,B", and an empty string when every fix field is importable.
     */
    private String getNotSupportImportFieldNameStr(){
        List<String> supportedFields=new ArrayList<>();
        String entityNumber = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        List<EntityItem<?>> entityItems = getEntityItems(entityNumber);
        for(EntityItem<?> entityItem:entityItems){
            boolean importable = ((Field) entityItem).getFeatures().isImportable();
            if (!importable){
                supportedFields.add(entityItem.getName().getLocaleValue());
            }
        }

        // Joining an empty list gives "", which afterDoOperation treats as nothing to report.
        return String.join(",",supportedFields);
    }

    /**
     * Reads the runtime entity metadata for the entity number and keeps only the items whose key
     * appears in DF_LIST_FIELDS, in metadata order. An empty or missing parameter yields an empty
     * list.
     */
    private List<EntityItem<?>> getEntityItems(String number) {
        List<String> supportModifyFieldList=getDfFields("DF_LIST_FIELDS");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> newItemList = entityMetadata.getItems();
        return newItemList.stream().filter(dy-> supportModifyFieldList.contains(dy.getKey())).collect(Collectors.toList());
    }


    /**
     * Import success always leads to the same task-list prompt as a successful batch fix.
     */
    public void afterImportData(ImportDataEventArgs importDataEventArgs) {
        showQueryTaskListPage();
    }

    /**
     * Shows an OK/Cancel confirm box whose two buttons are relabelled through btnNameMaps, Cancel
     * as cancel and Yes as the jump to the task list. The answer arrives in confirmCallBack under
     * the SHOW_BATCH_TASK_LIST id.
     */
    private void showQueryTaskListPage() {
        // 显示提示框
        HashMap<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","DataFixListPlugin_3","hrmp-hbp-formplugin",new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("跳转至任务列表页面","DataFixListPlugin_4","hrmp-hbp-formplugin",new Object[0]));
        String msg =ResManager.loadKDString("数据修复任务已创建成功！您可在“HR业务模型管理>数据修复任务列表”页面查看并跟踪进度。","DataFixListPlugin_5","hrmp-hbp-formplugin",new Object[0]);
        this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
        this.getView().showConfirm(ResManager.loadKDString("操作提示","DataFixListPlugin_6","hrmp-hbp-formplugin",new Object[0]), msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(SHOW_BATCH_TASK_LIST, this), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the Yes result opens the task list; Cancel or closing the box does nothing.
        if (HRStringUtils.equals(callBackId, SHOW_BATCH_TASK_LIST) && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            this.showBatchTaskList();
        }
    }


    /**
     * @description 显示批量任务列表
     */
    private void showBatchTaskList() {
        Long sceneId = (Long)getView().getFormShowParameter().getCustomParam("sceneId");
        LOG.info("DataFixListPlugin afterDoOperation viewtask sceneId:{}", sceneId);
        // Uses the main view's page id, not this list's, as the root page passed to the service.
        String rootPageId = this.getView().getMainView().getPageId();
        ListShowParameter listShowParameter = (ListShowParameter) DispatchServiceHelper.invokeBizService("hdtc", "hrbm", "IHRBMDataFixService", "getDfTaskListShowParameter", new Object[]{rootPageId, sceneId});
        // A null show parameter from the service stops here with a tip, so the hrbm app is never
        // opened.
        if (listShowParameter == null) {
            this.getView().showTipNotification("scene is error");
            return;
        }
        // Opens the hrbm app first so the task list form is shown inside it.
        OpenPageUtils.openAppAndPage("hrbm", null, getAppParamMap(this.getView(), "hrbm"), this.getView());
        this.getView().showForm(listShowParameter);
    }

    /**
     * Builds the parameter map OpenPageUtils needs to open an app: the view, the display name and
     * the home page number. The display name falls back to the app number when the localized name
     * is empty.
     */
    private static Map<String, Object> getAppParamMap(IFormView view, String openAppId) {
        AppInfo app = AppMetadataCache.getAppInfo(openAppId);
        Map<String, Object> paramMap = Maps.newHashMap();
        String appName = HRStringUtils.isNotEmpty(app.getName().getLocaleValue()) ? app.getName().getLocaleValue() : app.getNumber();
        paramMap.put("view", view);
        paramMap.put("appname", appName);
        paramMap.put("appmainnumber", app.getHomeNum());
        return paramMap;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Long sceneId = (Long)getView().getFormShowParameter().getCustomParam("sceneId");
        // Puts the scene id into the import option so the import run knows which scene it belongs
        // to.
        e.getOption().put("sceneId",sceneId);
    }

    /**
     * @description 添加模板
     */
    private void addDfImportTemplate() {
        // Builds the template as a tree of DfImportTemplateField rows linked by parent entry ids,
        // then registers it with DataFixFormPageDealUtil.
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        Map<String, IDataEntityProperty> fieldsMap = mainEntityType.getFields();
        List<DfImportTemplateField> importFieldList = new ArrayList<>();

        //模板实体
        DfImportTemplateField dft1 = getDfImportTemplateField(billFormId, 0);
        // The root row for the entity has parent id 0, which marks it as the top of the tree.
        importFieldList.add(dft1);

        //数据实体
        DfImportTemplateField dft2 = getDfImportTemplateField("billhead", dft1.getfEntryId());
        // The billhead row hangs under the entity row; the id row and every fix field row hang
        // under billhead.
        importFieldList.add(dft2);

        //ID字段
        DfImportTemplateField dft3 = getDfImportTemplateField("id", dft2.getfEntryId());
        // The id row is the only structural row marked as a required, importable field, so each
        // imported row can be matched to an existing record.
        dft3.setfIsField("1");
        dft3.setfIsImport("1");
        dft3.setfMustInput("1");
        importFieldList.add(dft3);

        //设置字段
        List<String> dfFields = getDfFields("DF_LIST_FIELDS");

        //基础资料有组织管控需要添加上创建组织字段
        Boolean isCtrl = BaseDataServiceHelper.checkBaseDataCtrl(billFormId);
        // When the base data is under organization control, createorg is appended to the fix
        // fields. This works because getDfFields returns a mutable ArrayList.
        if(isCtrl){
            dfFields.add("createorg");
        }
        // Fix field keys that are not properties of the entity are skipped, so a bad key in
        // DF_LIST_FIELDS leaves no template row.
        dfFields.forEach(dfField->{
            IDataEntityProperty property = fieldsMap.get(dfField);
            if(property!=null){
                DfImportTemplateField dfImportTemplateField = getDfImportTemplateField(dft2, dfField, property);
                importFieldList.add(dfImportTemplateField);
            }
        });

        LocaleString dfImportTemplateName = ResManager.getLocaleString("数据修复模板", "DataFixListPlugin_1", "hrmp-hbp-formplugin");
        // The template name is the entity's display name followed by the localized template label.
        DataFixFormPageDealUtil.addDfImportTemplate(billFormId,new LocaleString(mainEntityType.getDisplayName().getLocaleValue()+dfImportTemplateName.getLocaleValue()),importFieldList);
    }

    /***
     * 获取基础节点的实体字段
     * @param fFieldKey 实体number
     * @param fParentEntryId 父id
     */
    private DfImportTemplateField getDfImportTemplateField(String fFieldKey, long fParentEntryId) {
        DfImportTemplateField dfImportTemplateField = new DfImportTemplateField();
        // Every row gets a fresh generated id, so a later setup builds a new tree rather than
        // reusing entry ids.
        dfImportTemplateField.setfEntryId(ID.genLongId());
        dfImportTemplateField.setfFieldKey(fFieldKey);
        dfImportTemplateField.setfIsField("0");
        dfImportTemplateField.setfIsImport("0");
        dfImportTemplateField.setfMustInput("0");
        // Structural rows use a single space, not an empty string, for the import and export
        // property.
        dfImportTemplateField.setfImportProp(" ");
        dfImportTemplateField.setfExportProp(" ");
        dfImportTemplateField.setfParentEntryId(fParentEntryId);
        return dfImportTemplateField;
    }

    /**
     * Splits a comma-separated custom parameter into a mutable list; for example "name,number"
     * gives [name, number]. A null or empty parameter gives an empty list, and no trimming is
     * done, so "a, b" keeps " b" with its space.
     */
    private List<String> getDfFields(String key) {
        String dfFieldStr=(String)this.getView().getFormShowParameter().getCustomParam(key);
        if (!StringUtils.isEmpty(dfFieldStr)) {
            String[] dfFields= dfFieldStr.split(",");
            return new ArrayList<>(Arrays.asList(dfFields));
        }
        return new ArrayList<>();
    }

    /**
     * 获取数据修复字段的模板字段，基础资料按编码导入、按名称导出
     */
    private DfImportTemplateField getDfImportTemplateField(DfImportTemplateField dft2, String fieldKey, IDataEntityProperty property) {
        // Each fix field row is required and importable, and its parent is the billhead row passed
        // in as dft2.
        DfImportTemplateField dfImportTemplateField = new DfImportTemplateField();
        dfImportTemplateField.setfEntryId(ID.genLongId());
        dfImportTemplateField.setfFieldKey(fieldKey);
        dfImportTemplateField.setfMustInput("1");
        dfImportTemplateField.setfIsField("1");
        dfImportTemplateField.setfIsImport("1");
        // Base data fields import by number and export by name; all other types get the
        // single-space placeholder like the structural rows.
        if (property instanceof BasedataProp) {
            dfImportTemplateField.setfImportProp("number");
            dfImportTemplateField.setfExportProp("name");
        } else {
            dfImportTemplateField.setfImportProp(" ");
            dfImportTemplateField.setfExportProp(" ");
        }
        dfImportTemplateField.setfParentEntryId(dft2.getfEntryId());
        return dfImportTemplateField;
    }

    /**
     * For each entity item listed in DF_LIST_FIELDS, adds a new column with the fix tip if the
     * list has none for that key, or puts the tip on the existing column. The existing column is
     * assumed to be a ListColumn.
     */
    private void addListColumn(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // Duplicate list field keys keep the first column, so toMap never throws on repeats.
        Map<String, IListColumn> listFieldKeyAndListColumnMap = listColumns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, Function.identity(), (x1, x2) -> {
            return x1;
        }));
        Set<String> listColumnSet = listFieldKeyAndListColumnMap.keySet();
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();

        List<EntityItem<?>> allEntityItems = this.getAllEntityItems(billFormId);
        List<String> dfListFieldList = getDfFields("DF_LIST_FIELDS");

        //添加数据修复列字段
        allEntityItems.forEach(field -> {
            String key = field.getKey();
            if (dfListFieldList.contains(key)) {
                // Checks against the key set built before the loop; a column added here never
                // changes that set.
                if (!listColumnSet.contains(key)) {
                    ListColumn col = this.getListColumn(field);
                    listColumns.add(col);
                } else {
                    ListColumn iListColumn = (ListColumn) listFieldKeyAndListColumnMap.get(key);
                    Tips ctlTips = getColumnTips();
                    iListColumn.setCtlTips(ctlTips);
                }
            }

        });


    }

    /**
     * Reads all entity items from runtime metadata with no filtering, unlike getEntityItems.
     */
    public List<EntityItem<?>> getAllEntityItems(String number) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> newItemList = entityMetadata.getItems();
        return newItemList;
    }

    /**
     * Builds a column whose key, list field key and field name are all the entity item key, with
     * the item's name as caption and the fix tip attached.
     */
    private ListColumn getListColumn(EntityItem<?> entityItem) {
        ListColumn col = new ListColumn();
        col.setCaption(entityItem.getName());
        col.setKey(entityItem.getKey());
        col.setListFieldKey(entityItem.getKey());
        col.setFieldName(entityItem.getKey());
        col.setVisible(63);
        Tips ctlTips = getColumnTips();
        col.setCtlTips(ctlTips);
        return col;
    }

    /**
     * Creates a new Tips object on each call, so each column gets its own instance; title and
     * content are the same localized text.
     */
    private Tips getColumnTips() {
        Tips ctlTips = new Tips();
        ctlTips.setContent(ResManager.getLocaleString("支持数据修复", "DataFixListPlugin_2", "hrmp-hbp-formplugin"));
        ctlTips.setTitle(ResManager.getLocaleString("支持数据修复", "DataFixListPlugin_2", "hrmp-hbp-formplugin"));
        ctlTips.setShowIcon(true);
        ctlTips.setIsConfirm(false);
        ctlTips.setIconClassName("kdfont kdfont-xingxing_shixin");
        return ctlTips;
    }

    /**
     *  添加单据按钮
     */
    private void addBtn() {
        // A list page without the toolbarap control skips the toolbar change and never sets
        // CREATE_DF_OP, so setup is tried again on the next column build.
        Container toolBar = (Container)this.getView().getControl("toolbarap");
        if (toolBar == null) {
            return;
        }
        this.hideOtherBtn(toolBar);
        List<Map<String, Object>> items = this.getControlOpMaps();

        // Inserting at indexes 0, 1 and 2 puts the fix dropdown, batch fix and view task buttons
        // first on the toolbar, in that order.
        for(int index = 0; index < items.size(); ++index) {
            toolBar.insertControls(index, ImmutableList.of(items.get(index)));
        }

        // Set last, after the buttons are inserted, so beforeCreateListColumns skips the toolbar
        // and template setup from then on.
        this.getView().getPageCache().put("CREATE_DF_OP", "CREATE_DF_OP");
    }

    /**
     * Returns three controls: a dropdown holding export data, export details, import data and
     * import details, then the batch fix and view task buttons.
     */
    public List<Map<String, Object>> getControlOpMaps() {
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        BarItemAp dfOp = new BarItemAp();
        dfOp.setKey("df_btn");
        dfOp.setName(ResManager.getLocaleString("修复操作", "DataFixListPlugin_0", "hrmp-hbp-formplugin"));
        List<DropdownItem> dropdownItems = dfOp.getDropdownItems();
        dropdownItems.add(getDropdownItem(DataFixFormOpEnum.EXPORT_DF_DATA));
        dropdownItems.add(getDropdownItem(DataFixFormOpEnum.EXPORT_DETAILS));
        dropdownItems.add(getDropdownItem(DataFixFormOpEnum.IMPORT_DATA_DF));
        dropdownItems.add(getDropdownItem(DataFixFormOpEnum.IMPORT_DETAILS));
        items.add(dfOp.createControl());

        BarItemAp batchDfOp = getBarItemAp(DataFixFormOpEnum.BATCH_DF.getOpKey(), DataFixFormOpEnum.BATCH_DF.getName());
        items.add(batchDfOp.createControl());

        BarItemAp showDfTaskOp = getBarItemAp(DataFixFormOpEnum.VIEW_TASK.getOpKey(), DataFixFormOpEnum.VIEW_TASK.getName());
        items.add(showDfTaskOp.createControl());
        return items;
    }

    /**
     * The dropdown item's key is the enum's button key, which can differ from its operation key.
     */
    private DropdownItem getDropdownItem(DataFixFormOpEnum dataFixFormOpEnum){
        DropdownItem dropdownItem = new DropdownItem();
        dropdownItem.setKey(dataFixFormOpEnum.getBtnKey());
        dropdownItem.setOperationKey(dataFixFormOpEnum.getOpKey());
        dropdownItem.setTitle(dataFixFormOpEnum.getName());
        return dropdownItem;
    }

    /**
     * @description 隐藏其他按钮方法
     */
    private void hideOtherBtn(Container toolBar) {
        List<String> allBtnKeyList = this.getAllListBtnKey();
        //已知的默认按钮保留,不做删除
        allBtnKeyList.removeAll(DataFixConstants.NEED_REMOVE_BTN_LIST);
        // Keys in DataFixConstants.NEED_REMOVE_BTN_LIST were taken out of the list above, so those
        // buttons stay and only the rest are deleted.
        if(allBtnKeyList.size() != 0) {
            String[] keyToStr = allBtnKeyList.toArray(new String[0]);
            toolBar.deleteControls(keyToStr);  //移除其他按钮
        }

    }

    /**
     * Looks in the form's runtime metadata for the first BasedataFormAp, then in its list metadata
     * for the item keyed _toolbar_. It returns the keys of all items whose parent is that toolbar.
     * If either is missing the list stays empty and hideOtherBtn deletes nothing.
     */
    private List<String> getAllListBtnKey() {
        ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getBillFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        List<String> btnList = Lists.newArrayListWithCapacity(10);
        allItems.stream().filter((controlAp) -> {
            return controlAp instanceof BasedataFormAp;
        }).findFirst().ifPresent((listAp) -> {
            List<ControlAp<?>> allListItems = ((BasedataFormAp)listAp).getListMeta().getItems();
            allListItems.stream().filter((controlAp) -> {
                return HRStringUtils.equals(controlAp.getKey(), "_toolbar_");
            }).findFirst().ifPresent((toolBar) -> {
                String toolBarId = toolBar.getId();
                // Only direct children of the toolbar count; items nested deeper have another
                // parent id and are not listed.
                btnList.addAll(allListItems.stream().filter((control) -> {
                    return HRStringUtils.equals(control.getParentId(), toolBarId);
                }).map(AbstractElement::getKey).collect(Collectors.toList()));
            });
        });
        return btnList;
    }

    /**
     * The button's key and operation key are both the op key, so clicking it runs the operation
     * that beforeDoOperation and afterDoOperation match on.
     */
    private BarItemAp getBarItemAp(String opKey, LocaleString opName) {
        BarItemAp btn = new BarItemAp();
        btn.setKey(opKey);
        btn.setName(opName);
        btn.setOperationKey(opKey);
        return btn;
    }
}
