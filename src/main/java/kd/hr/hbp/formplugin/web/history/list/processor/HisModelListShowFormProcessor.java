/*
 * Opens the history-model pages from a list view. There are three bill forms in a new main tab:
 * new version, copy version and revise version. There is also a modal version-comparison form. The
 * new and copy builders forward the list's custom params and "boid", and every bill builder tags
 * the target with a hisPage value, lets the common processor add its params and grants rights. The
 * new and copy pages also register close callbacks on the plug-in. The compare form gets its
 * inputs through this view's page cache: the entity number, the boid, the selected ids, and two
 * JSON column lists built from field metadata and from the visible grid columns.
 */
package kd.hr.hbp.formplugin.web.history.list.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelBaseProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCommonProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 列表展示form页面
 */
@SdkInternal
public class HisModelListShowFormProcessor extends HisModelBaseProcessor {

    /**
     * 初始化日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(HisModelListShowFormProcessor.class);

    /**
     * 通用处理器
     */
    private final HisModelCommonProcessor commonProcessor;

    /**
     * The common processor wraps the same plug-in, so both processors work on one view.
     */
    public HisModelListShowFormProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
        this.commonProcessor = new HisModelCommonProcessor(plugIn);
    }

    /**
     * 添加历史版本
     */
    public void showAddHisVersionPage() {
        // 获取列表页面的参数
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();

        // The concrete parameter type depends on the entity number, but the form id comes from the
        // list's bill form id.
        BillShowParameter showParameter = newBillShowParameter(getEntityNumber());
        showParameter.setFormId(parameter.getBillFormId());
        showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        // All list custom params are copied first, so the hisPage and boid calls below overwrite
        // any same-named values.
        showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("hisPage", HisPageEnum.NEW_VERSION_PAGE.getPage());
        showParameter.setCustomParam("boid", getView().getFormShowParameter().getCustomParam("boid"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This runs after the page's own params are set, so any key it writes takes precedence
        // over those above.
        this.commonProcessor.setCustomParams(showParameter);
        showParameter.setHasRight(Boolean.TRUE);
        // The callback key lets the plug-in's close handler tell this page apart from the copy
        // page ("closeForCopyHisVersion").
        showParameter.setCloseCallBack(new CloseCallBack(getPlugIn(), "closeForNewHisVersion"));
        this.getView().showForm(showParameter);
    }

    /**
     * 复制历史版本
     *
     * @param focusRowPkId 选中复制行的主键
     */
    public void showCopyHisVersionPage(Object focusRowPkId) {
        BillShowParameter showParameter = newBillShowParameter(getEntityNumber());
        showParameter.setFormId(getEntityNumber());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("hisPage", HisPageEnum.COPY_VERSION_PAGE.getPage());
        // The page opens in ADDNEW status and gets the source row only through this "id" string
        // param; String.valueOf turns a null pk into "null".
        showParameter.setCustomParam("id", String.valueOf(focusRowPkId));
        showParameter.setCustomParam("boid", getView().getFormShowParameter().getCustomParam("boid"));
        this.commonProcessor.setCustomParams(showParameter);
        showParameter.setHasRight(Boolean.TRUE);
        showParameter.setCloseCallBack(new CloseCallBack(getPlugIn(), "closeForCopyHisVersion"));
        this.getView().showForm(showParameter);
    }

    /**
     * 修订历史版本
     * 此时需判断数据是否已经打开(通过MutexHelper判断)
     *
     * @param focusRowPkId 选中修订行的主键
     */
    public void showHisVersionEditPage(Object focusRowPkId) {
        String billFormId = getEntityNumber();
        String id = String.valueOf(focusRowPkId);
        // Try-with-resources closes the mutex, and a close that throws IOException is caught
        // below.
        try (DataMutex dataMutex = DataMutex.create()) {
            String mutexGroupId = MutexHelper.getMutexGroupId(billFormId, "modify");
            // Reads any lock held on this row in the entity's "modify" mutex group; an empty map
            // means nobody holds it.
            Map<String, String> lockInfo = dataMutex.getLockInfo(id, mutexGroupId, billFormId);
            // When a lock exists, nothing is opened and the user gets no message.
            if (CollectionUtils.isEmpty(lockInfo)) {
                BillShowParameter showParameter = newBillShowParameter(billFormId);
                showParameter.setFormId(billFormId);
                // Unlike the new and copy pages, this one loads the row by pkId in EDIT status and
                // reuses the list's parent page id; list custom params are not copied.
                showParameter.setPkId(focusRowPkId);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setParentPageId(getView().getFormShowParameter().getParentPageId());
                showParameter.setCustomParam("hisPage", HisPageEnum.REVISE_VERSION_PAGE.getPage());
                this.commonProcessor.setCustomParams(showParameter);
                showParameter.setHasRight(Boolean.TRUE);
                this.getView().showForm(showParameter);
            }
        } catch (IOException e) {
            // Failures from creating or closing the mutex are only logged.
            LOGGER.error(e);
        }
    }

    /**
     * 显示变更弹窗
     * @param selectedRowIds 选择id集合
     */
    public void showVersionChangeCompareList(Set<Object> selectedRowIds) {
        //展示页面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_hisversioncompare");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The compare form's inputs go into this list view's page cache, not into
        // formShowParameter.
        getView().getPageCache().put("formId", getEntityNumber());
        // toString() needs a "boid" custom param on the list; without it this line throws
        // NullPointerException.
        getView().getPageCache().put("boid", getView().getFormShowParameter().getCustomParam("boid").toString());
        getView().getPageCache().put("selectedIds", SerializationUtils.toJsonString(selectedRowIds));
        //获取当前历史页面元字段
        List<Map<String, Object>> colMapList = Lists.newArrayListWithCapacity(10);
        //获取比较字段配置
        HisModelEntityConfig hisModelEntityConfig = commonProcessor.getHisModelEntityConfig();
        List<String> compareFields = hisModelEntityConfig.getCompareFields();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityNumber());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // With no configured compare fields, every entity field that has a non-empty alias becomes
        // a candidate, minus the bookkeeping fields removed below.
        if (compareFields == null || compareFields.isEmpty()) {
            allFields.forEach((fieldKey, property) -> {
                if(HRStringUtils.isEmpty(property.getAlias())){
                    return;
                }
                Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(3);
                // Every column gets colseq 0, so the order is whatever order getAllFields iterates
                // in.
                fieldMap.put("colseq", 0);
                fieldMap.put("colname", property.getDisplayName().getLocaleValue());
                fieldMap.put("colflag", fieldKey);
                colMapList.add(fieldMap);
            });
            // These version bookkeeping fields are never offered for comparison.
            List<String> noCompareFields = Stream.of("boid", "entryboid", "iscurrentversion", "firstbsed", "sourcevid", "disabler", "disabledate", "index").collect(Collectors.toList());
            colMapList.removeIf(colMap -> {
                String colFlag = (String) colMap.get("colflag");
                // Besides exact matches, keys starting with "entryboid" or containing "_entryboid"
                // are dropped, e.g. "entryboid1" or "myentry_entryboid".
                return noCompareFields.contains(colFlag) || colFlag.startsWith("entryboid") || colFlag.contains("_entryboid");
            });
        }else {
            //不为null 只显示比较字段
            for(String compareField:compareFields){
                // Configured fields keep their configured order, and fields with an empty alias
                // are skipped the same way as above.
                IDataEntityProperty property = allFields.get(compareField);
                if(HRStringUtils.isEmpty(property.getAlias())){
                    continue;
                }
                Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(3);
                fieldMap.put("colseq", 0);
                fieldMap.put("colname", property.getDisplayName().getLocaleValue());
                fieldMap.put("colflag", compareField);
                colMapList.add(fieldMap);
            }
        }
        //列表中展示的字段
        Map<String, String> hisColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        List<String> notShowColumns = Stream.of("fseq", "index", "boid", "entryboid", "modifytime").collect(Collectors.toList());
        ((ListView) getView()).getShowListColumns().stream().filter(col ->
                HRStringUtils.equals("gridview", col.getParentViewKey())
        ).forEach(col -> {
            // Only "gridview" columns reach here; columns lacking a key or a caption are skipped.
            String listFieldKey = col.getListFieldKey();
            if (listFieldKey == null || col.getCaption() == null) {
                return;
            }
            // Uses the same entryboid exclusion as the compare candidates, plus fseq and
            // modifytime.
            if (notShowColumns.contains(listFieldKey) || listFieldKey.startsWith("entryboid") || listFieldKey.contains("_entryboid")) {
                return;
            }
            hisColMap.put(listFieldKey, col.getCaption().getLocaleValue());
        });
        //保存选择元数据字段和实际使用字段
        getView().getPageCache().put("showListColumnForVersionCompare", SerializationUtils.toJsonString(colMapList));
        getView().getPageCache().put("showListHisColumnForVersionCompare", SerializationUtils.toJsonString(hisColMap));
        // All cache entries are written before the form is shown.
        getView().showForm(formShowParameter);
    }

    /**
     * 创建历史模型表单默认参数
     *
     * @param entityId 实体标识
     * @return 历史模型表单默认参数
     */
    public BillShowParameter newBillShowParameter(String entityId) {
        // With base-data control the result is a plain BillShowParameter, otherwise a
        // BaseShowParameter; callers see both as BillShowParameter.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
        if (isBaseDataCtrl) {
            return new BillShowParameter();
        }
        return new BaseShowParameter();
    }
}
