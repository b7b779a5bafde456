/*
 * Adds a disable-date step to the disable operation through a two-pass cycle. On the first pass,
 * showSetDisableDatePage decides from the record or the list selection whether a date is needed.
 * If so, it cancels the operation and opens a modal date dialog. closeCallBack caches the chosen
 * date in the page cache and invokes disable again. On that second pass the cached date is
 * consumed and passed to the operation as a serialized HisModelOPParam. queryEnables supplies the
 * enable value per id for the list case.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.param.HisModelOPParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 停用处理器
 *
 */
@SdkInternal
public class HisModelDisableProcessor extends HisModelBaseProcessor{
    private static final Log LOGGER = LogFactory.getLog(HisModelDisableProcessor.class);
    private final HisModelCommonProcessor commonProcessor;
    /**
     * Action id that ties the dialog's close callback back to closeCallBack.
     */
    private static final String CLOSE_FOR_SET_DISABLE_DATE = "setDisableDate";

    public HisModelDisableProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
        this.commonProcessor = new HisModelCommonProcessor(plugIn);
    }

    /**
     * 设置停用日期页面
     */
    public void showSetDisableDatePage(BeforeDoOperationEventArgs args){
        HisModelEntityConfig hisModelEntityConfig = commonProcessor.getHisModelEntityConfig();
        // Models of type ONLY_ONE_EFFECT_VERSION, or configs that disallow a disable date, skip
        // this step and disable runs with no date.
        if(hisModelEntityConfig.getModelType() == HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION || !hisModelEntityConfig.isAllowSetDisableDate()){
            return;
        }
        // 从缓存中获取日期
        String disableDate = getView().getPageCache().get("hisSetDisableDate");
        // The cached date is removed at once, so it serves one disable run only; a later disable
        // starts again from the dialog.
        getView().getPageCache().remove("hisSetDisableDate");
        if(HRStringUtils.isNotEmpty(disableDate)){
            // 选择了日期
            AbstractOperate op = (AbstractOperate)args.getSource();
            HisModelOPParam hisModelOPParam = new HisModelOPParam();
            // A date that fails to parse is only logged, and the parameter is then serialized
            // without a disable date.
            try {
                hisModelOPParam.setDisableDate(HRDateTimeUtils.parseDate(disableDate));
            } catch (ParseException e) {
                LOGGER.error(e);
            }
            // The parameter travels on the operation option under hisOpParam, and returning
            // without cancelling lets disable go ahead.
            op.getOption().setVariableValue("hisOpParam", SerializationUtils.toJsonString(hisModelOPParam));
            return;
        }
        // 1. 获取需要停用的记录，如果都已经停用，则不需要弹框，否则弹框回调
        boolean showTips = false;
        // No list selection means a single-record form. The dialog opens only when status is C and
        // enable is not 10; otherwise disable proceeds without it.
        if (args.getListSelectedData().isEmpty()) {
            String status = HisModelCommonUtil.safeGetStatus(this.getModel().getDataEntity());
            String enable = (String)this.getView().getModel().getValue("enable");
            if (!HRStringUtils.equals(status, "C")
                ||HRStringUtils.equals(enable,"10")
            ){
               return;
            }
        } else {
            String entityNumber = ((BillList)getView().getControl("billlistap")).getListModel().getDataEntityType().getName();
            boolean needAudit = HRBaseDataConfigUtil.getAudit(entityNumber);
            Set<Object> pks = (Set)args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // Enable values are looked up by primary key; ids missing from the result map to null,
            // which never equals 10.
            Map<Object, String> enableMap = this.queryEnables(entityNumber, pks);
            boolean notOpen;
            // With audit, a row qualifies for the dialog only if its status is C and its enable is
            // not 10. Without audit, any row whose enable is not 10 qualifies. If no row
            // qualifies, disable proceeds with no dialog.
            if (needAudit) {
                notOpen = args.getListSelectedData().stream().noneMatch((data) -> {
                    return "C".equals(data.getBillStatus())
                            && !"10".equals(enableMap.get(data.getPrimaryKeyValue()));
                });
            } else {
                notOpen = args.getListSelectedData().stream().allMatch((data) -> {
                    return "10".equals(enableMap.get(data.getPrimaryKeyValue()));
                });
            }
            if (notOpen) {
                return;
            }
            // showTips is true when at least one selected row would not qualify. For example,
            // three rows with one already at enable 10 give true. The flag is handed to the
            // dialog.
            if (needAudit) {
                showTips = args.getListSelectedData().stream().anyMatch((data) -> {
                    return !"C".equals(data.getBillStatus())
                            || "10".equals(enableMap.get(data.getPrimaryKeyValue()));
                });
            } else {
                showTips = args.getListSelectedData().stream().anyMatch((data) -> {
                    return "10".equals(enableMap.get(data.getPrimaryKeyValue()));
                });
            }
        }
        // 需要展示时，先取消掉停用，展示弹框
        args.setCancel(true);
        // The operation has just been cancelled. The modal hbp_hissetdisabledate dialog opens, and
        // its close goes to the plug-in under CLOSE_FOR_SET_DISABLE_DATE.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_hissetdisabledate");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(style);
        formShowParameter.setCustomParam("showTips",showTips);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPlugIn(), CLOSE_FOR_SET_DISABLE_DATE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置停用日期的回调
     * @param actionId 回调标识
     * @param returnDate 日期
     */
    public void closeCallBack(String actionId, Object returnDate){
        // Other callbacks are ignored, and a null return (dialog closed without a date) ends here
        // without disabling.
        if(!actionId.equals(CLOSE_FOR_SET_DISABLE_DATE)){
            return ;
        }
        if(returnDate == null){
            return;
        }
        // The date is cached as yyyy-MM-dd before disable is invoked again, which re-enters
        // showSetDisableDatePage and takes the cached-date branch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.getView().getPageCache().put("hisSetDisableDate",sdf.format(returnDate));
        this.getView().invokeOperation("disable");
    }
    public Map<Object, String> queryEnables(String entityId, Set<Object> pkIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        // One query with an "in" filter over all ids; the result maps each found id to its enable
        // string.
        QFilter[] qFilters = new QFilter[]{new QFilter ("id", "in", pkIds)};
        Map<Object, String> enableMap = Maps.newHashMapWithExpectedSize(pkIds.size());
        DataSet dataSet = helper.queryDataSet("HisModelDisableProcessor.queryAllTempVersions", "id, enable", qFilters);
        // The finally block closes the DataSet on every path. If reading failed, a close error is
        // added as suppressed to the original error instead of replacing it.
        Throwable primaryError = null;
        try {
            for (Row row : dataSet) {
                Object pk = row.get("id");
                String enable = row.getString("enable");
                enableMap.put(pk, enable);
            }
        }catch (Throwable e) {
            primaryError = e;
            throw e;
        }finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }
        return enableMap;
    }

}
