/*
 * Runs a data-fix import through the platform's import pipeline. The standard save step is
 * replaced with a DataFixSaveImportDataProcess that reads column ids, URLs, scene id, scene number
 * and batch number from the request. initialize must run first: it parses the request into a
 * MetadataContext, normalises each row's id and builds the process chain. execute then fires the
 * InitImportData event and runs every process in order against the shared metadata and result
 * contexts. The ApiResult left in the result context is what gets returned.
 */
package kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.fileimport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.impt.AbstractSave;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.ImportRequestDataResolve;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.form.impt.process.ImportDataProcess;
import kd.bos.form.impt.process.ImportDataSaveFunction;
import kd.bos.form.impt.process.factory.ImportDataProcessFactory;
import kd.bos.form.impt.process.impl.SaveDataEntityProcess;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 数据修复保存类
 */
public class DataFixImportDataSaveNew extends AbstractSave {
    private static final Log log = LogFactory.getLog(DataFixImportDataSaveNew.class);

    // 导入需要的请求参数
    private ImportRequestDataResolve importRequestDataResolve;
    // 导入所需的元数据上下文
    private MetadataContext metadataContext;
    // 导入所需的结果上下文
    private ResultContext resultContext;

    /**
     * Ordered chain of import steps, built on the first initialize call and then run front to back
     * by executeProcess with the same two contexts.
     */
    private List<ImportDataProcess> importDataProcesses;
    /**
     * Lazy caches for request values: each is filled from requestData on first access and handed
     * to the data-fix process through its getter.
     */
    private Set<String> updateColIdSet;

    private Set<String> allUrlSet;
    private Long sceneId;

    private String sceneNumber;

    private String batchNumber;

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(String formId, Map<String, Object> requestData) {
        // The base class must be initialised first, because requestData, formId and getView() used
        // below come from it.
        super.initialize(formId, requestData);
        importRequestDataResolve = new ImportRequestDataResolve(this.requestData);
        metadataContext = createMetadataContext(requestData);
        resultContext = new ResultContext();
        // The chain is built only when none exists yet, so a repeated initialize replaces the
        // contexts but keeps the existing processes.
        if (importDataProcesses == null) {
            // 用数据修复的保存处理过程替换标准的SaveDataEntityProcess
            ImportDataProcessFactory processFactory = new ImportDataProcessFactory(getView());
            importDataProcesses = processFactory.newInstances();
            // Dropping every SaveDataEntityProcess keeps the standard save out of the chain, so
            // only the data-fix save below persists rows.
            importDataProcesses = importDataProcesses.stream()
                .filter(data -> !(data instanceof SaveDataEntityProcess))
                .collect(Collectors.toList());

            // Appended last, so the data-fix save runs after all the remaining factory processes.
            DataFixSaveImportDataProcess dataFixSaveImportDataProcess = new DataFixSaveImportDataProcess();
            // Method references rather than values are passed, so the process reads each request
            // value only when it asks for it, through the caching getters below.
            dataFixSaveImportDataProcess.setUpdateColIdSet(this::getUpdateColIds);
            dataFixSaveImportDataProcess.setAllUrlSet(this::getAllUrlSet);
            dataFixSaveImportDataProcess.setSceneId(this::getSceneId);
            dataFixSaveImportDataProcess.setSceneNumber(this::getSceneNumber);
            dataFixSaveImportDataProcess.setBatchNumber(this::getBatchNumber);
            importDataProcesses.add(dataFixSaveImportDataProcess);

            // Processes that implement ImportDataSaveFunction get this class's callbacks wired in
            // before init, so they are available when processing starts.
            importDataProcesses.stream()
                    .filter(importDataProcess -> importDataProcess instanceof ImportDataSaveFunction)
                    .forEach(importDataProcess -> initImportDataSaveFunction((ImportDataSaveFunction) importDataProcess));

            // Every process is initialised only after all wiring, including the appended data-fix
            // process.
            importDataProcesses.forEach(importDataProcess -> importDataProcess.init(this.getView(), metadataContext, resultContext));
        }
    }

    public ApiResult execute() {
        // Source rows come from the request, so an empty request short-circuits with a failure
        // result and no process runs.
        if (metadataContext.getSourceDatas().isEmpty()) {
            return ApiResult.fail(
                ResManager.loadKDString("在输入参数字典中，没有找到数据参数data或datas节点", "DataFixImportDataSaveNew_0",
                    "hrmp-hbp-formplugin", new Object[0]));
        }
        IDataModel model = this.getView().getModel();
        // Marks the model as initialised through the web API before the InitImportData event lets
        // plugins see or alter the source rows.
        model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
        this.importEventWhenInit(model);
        // 执行多个处理过程
        this.executeProcess();

        // 返回处理结果
        return this.resultContext.getApiResult();
    }


    /**
     * 执行多个数据处理过程
     */
    private void executeProcess() {
        // The processes share resultContext, so each sees the effects of the ones before it.
        try {
            importDataProcesses.stream().forEach(
                importDataProcess -> importDataProcess.process(this.getView(), metadataContext, resultContext));
        } catch (Throwable e) {
            // Any Throwable stops the remaining processes, since forEach aborts. It replaces the
            // result with an exception result that carries the stack trace only when the system
            // parameter allows it.
            log.warn(e);
            ApiResult ex = ApiResult.ex(e, SystemParamServiceHelper.isShowStackTrace());
            resultContext.setApiResult(ex);
        }
    }

    /**
     * 根据参数构建 元数据上下文
     * 
     * @param requestData
     *            请求参数
     * @return 元数据上下文
     */
    private MetadataContext createMetadataContext(Map<String, Object> requestData) {
        // 原始数据
        List<Map<String, Object>> sourceDatas = importRequestDataResolve.getSourceDatas();
        // 格式类型
        String importType = this.importRequestDataResolve.getImportType();
        // 关键字段
        String keyFields = this.importRequestDataResolve.getKeyFields();
        // 应用ID
        String appId = this.importRequestDataResolve.getAppId();
        // 批量更新多语字段
        boolean forUpdateMultiLangFields = this.importRequestDataResolve.isForUpdateMultiLangFields();
        // 是否触发字段值改变事件
        boolean firePropChanged = this.importRequestDataResolve.isFirePropChanged();
        // 操作编码
        String operationNumber = this.importRequestDataResolve.getOperationNumber(this.getOperationNumber());
        // 附件路径
        String attDirPath = this.importRequestDataResolve.getAttDirPath();
        // 是否覆盖分录
        boolean overrideEntry = this.importRequestDataResolve.isOverrideEntry();
        // 是否仅校验
        boolean onlyValidate = this.importRequestDataResolve.isOnlyValidate();

        // Extra options and the app id for the form show parameter are carried through unchanged
        // for the processes and for createShowParameter.
        Map<String, Object> option = this.importRequestDataResolve.getOptions();
        String formShowParameterAppId = this.importRequestDataResolve.getFormShowParameterAppId();

        // 构造导入数据的数据包装类集合
        List<ImportBillData> importBillDatas = buildImportBillData(sourceDatas);

        // A local context that shadows the field; initialize assigns the returned object to the
        // field.
        MetadataContext metadataContext = new MetadataContext();
        metadataContext.setImportBillDatas(importBillDatas);
        metadataContext.setImportType(importType);
        metadataContext.setKeyFields(keyFields);
        metadataContext.setAppId(appId);
        metadataContext.setForUpdateMultiLangFields(forUpdateMultiLangFields);
        metadataContext.setFirePropChanged(firePropChanged);
        metadataContext.setOperationNumber(operationNumber);
        // dataConvertOrder is an inherited field; the same value is later passed to
        // InitImportDataEventArgs.
        metadataContext.setDataConvertOrder(dataConvertOrder);
        metadataContext.setOverrideEntry(overrideEntry);
        metadataContext.setOnlyValidate(onlyValidate);
        metadataContext.setAttDirPath(attDirPath);
        metadataContext.setAttachmentPanelAps(this.getAttachmentPanelAps());
        metadataContext.setOptions(option);
        metadataContext.setRequestData(requestData);
        metadataContext.setSourceDatas(sourceDatas);
        metadataContext.setFormShowParameterAppId(formShowParameterAppId);
        metadataContext.setImportMonitor(this.importRequestDataResolve.getImportMonitor());
        // Writes a JSON snapshot of the freshly built context into the import monitor log for
        // tracing.
        metadataContext.getImportMonitor().addImportLog(ResManager.loadKDString("metadataContext构造", "DataFixImportDataSaveNew_1", "hrmp-hbp-formplugin", new Object[0]),
            String.format(ResManager.loadKDString("metadataContext内容 ： %s", "ImportDataSaveNew_1", "bos-import", new Object[0]), metadataContext.getImportMonitor().safeToJsonStrng(metadataContext)));
        // Gives the processes a back reference to this save object.
        metadataContext.setAbstractSave(this);

        return metadataContext;
    }

    /**
     * 获取附件面板集合
     * 
     * @return 当前元数据的附件面板集合
     */
    private List<AttachmentPanelAp> getAttachmentPanelAps() {
        // A failure to read attachment panels is logged and turned into null, so the import
        // continues without attachment panel information.
        try {
            return ImpExpAttachmentUtil.getAttachmentPanelAps(formId);
        } catch (Exception e) {// 该方法底层会抛出异常, 需兼容处理
            log.error("[引入附件异常]：初始化MetadataContext时构建附件面板集合异常" + e);
            return null;
        }
    }

    /**
     * 构造导入数据的数据包装类
     * 
     * @param sourceDatas
     *            需导入的数据
     * @return 导入数据的数据包装类集合
     */
    private List<ImportBillData> buildImportBillData(List<Map<String, Object>> sourceDatas) {
        // Each wrapper keeps the row's position in sourceDatas as its index, and tryConvertPkId
        // changes the row map in place before it is wrapped.
        List<ImportBillData> importBillDatasList = new ArrayList<>(sourceDatas.size());
        for (int i = 0; i < sourceDatas.size(); i++) {
            Map<String, Object> dataObject = sourceDatas.get(i);
            tryConvertPkId(dataObject, i);
            importBillDatasList.add(new ImportBillData(i, dataObject));
        }
        return importBillDatasList;
    }

    /**
     * 将数据包中的id转换为主键类型,
     * 为了通过主键类型,判定出操作类型为 更新
     * 
     * @param dataObject
     *            导入的数据包, 包含一行数据的数据
     * @param i
     *            数据行号
     */
    private void tryConvertPkId(Map<String, Object> dataObject, int i) {
        // 将数据在导入数据集合中的行号保留,键为"_dindex_"
        dataObject.put("_dindex_", i);
        // 触发转换id的事件
        ConvertPkEvent e = new ConvertPkEvent(this.getView(), this.getOperationNumber(), dataObject);
        // Plugins handling ConvertPkEvent may supply the primary key directly; without one, the
        // row's own id value is converted.
        fireConvertPkEvent(e);

        Object pkId;
        // Example: with a Long primary key and a row id of "1001", the string is kept under
        // _source_id_ and id becomes 1001L. Blank ids and ids already of the key type are left as
        // they are.
        if (e.getPK() == null) {
            pkId = dataObject.get("id");
            Class<?> propertyType = this.getView().getModel().getDataEntityType().getPrimaryKey().getPropertyType();
            if (StringUtils.isNotBlank(pkId) && ((pkId.getClass() != propertyType))) {
                // 将原始id保存下来
                dataObject.put("_source_id_", pkId);
                pkId = ConvertUtils.convert(pkId, propertyType);
                dataObject.put("id", pkId);
            }
        } else {
            // A plugin-supplied key overwrites the row's id without keeping the old value under
            // _source_id_.
            pkId = e.getPK();
            dataObject.put("id", pkId);
        }
    }

    /**
     * 在模型初始化后, 触发InitImportData事件
     * 
     * @param model
     *            模型
     */
    private void importEventWhenInit(IDataModel model) {
        ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
        // Previous event arguments are cleared before the early return, so a skipped event never
        // leaves stale arguments behind.
        this.clearInitImportDataArgs();
        // The event is skipped when the model offers no event proxy or when the import only
        // updates multi-language fields.
        if (eventProxy == null || metadataContext.isForUpdateMultiLangFields()) {
            return;
        }
        InitImportDataEventArgs eventArgs = new InitImportDataEventArgs(model, metadataContext.getSourceDatas(),
                metadataContext.getOptions(), this.dataConvertOrder);
        // 触发该插件事件前打印参数
        metadataContext.getImportMonitor().addPluginMonitor("before InitImportData",
                metadataContext.getImportMonitor().safeToJsonStrng(eventArgs.getSourceDataList()));
        // Plugins may modify the source row list here; the before and after monitor entries record
        // that difference.
        eventProxy.fireInitImportData(eventArgs);
        // 触发该插件事件后打印参数
        metadataContext.getImportMonitor().addPluginMonitor("after InitImportData",
                metadataContext.getImportMonitor().safeToJsonStrng(eventArgs.getSourceDataList()));
        // The possibly modified arguments are stored both on this object and on the context, for
        // later processes to read.
        this.setInitImportDataEventArgs(eventArgs);
        metadataContext.setInitImportDataEventArgs(eventArgs);
    }

    /**
     * 初始化 前面的处理过程及 其处理过程的关联关系
     * 
     */
    private void initImportDataSaveFunction(ImportDataSaveFunction importDataSaveFunction) {
        // 需要更新的字段
        importDataSaveFunction.setFuncGetNeedUpdateFields(this::getNeedUpdateFields);
        // 获取数据转换器, 该转化器用于将非字典, 如国家, 币别的名称 转换为序列化的引用( 如 "{"country":{"Name":"China"}}" 原: 中国)需要 的功能接口
        importDataSaveFunction.setFuncGetDataConverter(this::getDataConverter);
        // 是否触发AfterImportData事件
        importDataSaveFunction.setFuncIsFireAfterImportData(this::isFireAfterImportData);
        // 合并取消时的提示消息
        importDataSaveFunction.setFuncMergeCancelMessages(this::mergeCancelMessages);
    }

    /**
     * 数据封装到指定的模型中
     * 
     * @param model
     *            指定的模型
     * @param dataObject
     *            封装的数据包, 包含一行数据
     * @param indexOfData
     *            数据包对应的数据行
     * @param initializer
     *            创建对象
     * @return 始终为null
     */
    @Deprecated
    protected OperationResult prepareDataEntity(IDataModel model, Map<String, Object> dataObject, int indexOfData,
                                                Supplier<OperationResult> initializer) {
        // Kept only as a deprecated override point; it always returns null and touches neither the
        // model nor the row.
        return null;
    }

    @Override
    protected FormShowParameter createShowParameter() {
        FormShowParameter showParameter = super.createShowParameter();
        // The app id comes from the request's formShowParameterAppId entry and is null when the
        // request lacks it.
        showParameter.setAppId(this.getFormShowAppId());
        return showParameter;
    }

    /**
     * 在请求参数中获取单据AppId
     * 
     * @return 单据AppId
     */
    private String getFormShowAppId() {
        // A non-String value under this key fails the cast.
        String formShowAppId = (String) this.requestData.get("formShowParameterAppId");
        return formShowAppId;
    }

    /**
     * 获取需要更新的字段名
     * 
     * @return 需要更新的字段名集合
     */
    protected Set<String> getUpdateColIds() {
        String uiKey = "colIds";
        // The result is whatever Set the request holds under "colIds". The new HashSet is
        // overwritten at once, so a missing key yields null, and the lookup repeats on each call.
        if (updateColIdSet == null){
            updateColIdSet = new HashSet<>();
            Set<String> strUpdateFields = (Set)this.requestData.get(uiKey);
            updateColIdSet = strUpdateFields;
        }
        return updateColIdSet;
    }

    protected Set<String> getAllUrlSet(){
        String uiKey = "allUrls";
        // Same lazy pattern for "allUrls": a missing key yields null, and the request is read
        // again on later calls.
        if (allUrlSet == null){
            allUrlSet = new HashSet<>();
            Set<String> urlSet = (Set)this.requestData.get(uiKey);
            allUrlSet = urlSet;
        }
        return allUrlSet;
    }

    protected Long getSceneId(){
        String uiKey = "sceneId";
        // The request value must be a Long for this cast; a null result causes a re-read on every
        // call.
        if (sceneId == null){
            sceneId = (Long) this.requestData.get(uiKey);
        }
        return sceneId;
    }

    protected String getSceneNumber(){
        String uiKey = "sceneNumber";
        // An empty cached value counts as unset, so the request is consulted again until it holds
        // a non-empty scene number.
        if (HRStringUtils.isEmpty(sceneNumber)){
            sceneNumber = (String) this.requestData.get(uiKey);
        }
        return sceneNumber;
    }

    protected String getBatchNumber(){
        String uiKey = "batchNumber";
        // Same re-read-while-empty rule as the scene number, applied to the "batchNumber" request
        // value.
        if (HRStringUtils.isEmpty(batchNumber)){
            batchNumber = (String) this.requestData.get(uiKey);
        }
        return batchNumber;
    }
}
