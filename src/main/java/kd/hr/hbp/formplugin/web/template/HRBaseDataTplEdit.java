/*
 * Keeps a base-data bill's status field, bill status, toolbar buttons and window title consistent
 * as the form opens, loads, runs operations and closes. Whether the form needs audit comes from
 * HRBaseDataConfigUtil.getStatus and is cached in params for the life of the plugin instance. When
 * audit is off, the status field is forced to "A" after editing operations and to "C" on close,
 * and the submit and audit buttons are hidden. Titles are built in preOpenForm from the stored
 * name, and set directly after save, submit and new. After delete and paging, two page-cache flags
 * defer the title to the next afterBindData, which consumes them.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.HRBaseDataUtils;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * HR基础资料模板单据编辑插件
 */
@SdkPlugin(name = "HR基础资料模板表单插件")
public class HRBaseDataTplEdit extends HRDataBaseEdit {

    /**
     * Page-cache key written after a successful delete request; afterBindData reads it, removes it
     * and rebuilds the title once the next record is bound.
     */
    public static final String SET_TITTLE_AFTER_DELETE = "setTittleAfterDelete";
    /**
     * Page-cache key written in beforeDoOperation for first, previous, next and last, and consumed
     * by afterBindData the same way as the delete flag.
     */
    public static final String SET_TITTLE_AFTER_CHANGE_PAGE = "setTittleAfterChangePage";
    
    private static final Log LOGGER = LogFactory.getLog(HRBaseDataTplEdit.class);
    /**
     * Audit configuration of the current form, loaded lazily by isNeedAudit and reused afterwards;
     * only its "auditcheck" entry is read.
     */
    private Map<String, Object> params;
    
    @Override
    public void afterBindData(EventObject e) {
        LOGGER.info("HRBaseDataTplEdit afterBindData start:");
        super.afterBindData(e);
        // setBillStatus must run before setButtonStatus, because setButtonStatus reads the bill
        // status that setBillStatus writes onto the BillShowParameter.
        setBillStatus();
        setButtonStatus();
        // 删除、翻页后需要设置标题
        if (HRStringUtils.equals(this.getPageCache().get(SET_TITTLE_AFTER_DELETE), Boolean.TRUE.toString())
                || HRStringUtils.equals(this.getPageCache().get(SET_TITTLE_AFTER_CHANGE_PAGE), "true")) {
            // Both flags are cleared together, so one bind consumes them and later binds without a
            // delete or page change leave the title alone.
            getPageCache().remove(SET_TITTLE_AFTER_DELETE);
            getPageCache().remove(SET_TITTLE_AFTER_CHANGE_PAGE);
            // The title is rebuilt only when name holds a non-empty localized string; with caption
            // "Position" and name "Manager" the "%1$s-%2$s" pattern yields "Position-Manager".
            Object objName = this.getView().getModel().getValue("name");
            if (objName == null) {
                return;
            }
            if (!(objName instanceof ILocaleString)) {
                return;
            }
            // 设置标题
            LocaleString caption = getView().getFormShowParameter().getFormConfig().getCaption();
            ILocaleString name = (ILocaleString)objName;
            if (HRStringUtils.isNotEmpty(name.toString())) {
                String tittle =
                    String.format(ResManager.loadKDString("%1$s-%2$s", "HRBaseDataTplEdit_1", "hrmp-hbp-formplugin", new Object[0]), caption, name);
                getView().setFormTitle(new LocaleString(tittle));
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On reload the bill status is recomputed, but the toolbar buttons are not touched here.
        setBillStatus();
    }
    
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // The form is expected to define "status" as a bill-status field. Without audit, its
        // default becomes "C", so imported rows that carry no status get that value.
        IDataEntityProperty property = this.getModel().getProperty("status");
        BillStatusProp billStatusProp = (BillStatusProp)property;
        String formId = this.getView().getModel().getDataEntityType().getName();
        boolean needAudit = isNeedAudit(formId);
        if (!needAudit) {
            billStatusProp.setDefValue("C");
        }
    }

    /**
     * 判断是否需要审核
     * @param formId
     * @return Boolean
     */
    private boolean isNeedAudit(String formId) {
        // A fetch happens when nothing is cached or an empty map was cached, so an empty
        // configuration is fetched again on every call.
        if (Objects.isNull(params) || params.size() == 0) {
            params = HRBaseDataConfigUtil.getStatus(formId);
        }
        // The configuration must hold a Boolean under "auditcheck"; a missing entry would throw
        // when unboxed to boolean.
        return (Boolean)params.get("auditcheck");
    }

    /**
     * 在单据操作之前事件方法。
     * @param args 单据操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the paging keys set a flag here; the title itself is produced after the new record
        // has been bound.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "first":
            case "previous":
            case "next":
            case "last":
                // 翻页需要设置标题
                this.getPageCache().put(SET_TITTLE_AFTER_CHANGE_PAGE, "true");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String formId = this.getView().getModel().getDataEntityType().getName();
        boolean audit = isNeedAudit(formId);
        // Same visibility rule as setButtonStatus for the enable and disable buttons: hidden while
        // the bill is in EDIT and audit is required, shown otherwise. This cast assumes the form
        // was opened with a BillShowParameter.
        if (((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus().equals(BillOperationStatus.EDIT)
            && audit) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_disable", "bar_enable"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_disable", "bar_enable"});
        }
        // 设置表单标题
        setFormTitleAfterDoOperation(formId, afterDoOperationEventArgs);
        LOGGER.info("HRBaseDataTplEdit afterDoOperationEventArgs audit:" + audit);
        // Without audit, and for common-type data only: successful modify, save and paging reset
        // status to "A" and clear the dirty flag, so the forced value does not prompt a save.
        // Refresh does the same without checking the operation result.
        if (!audit) {
            if(isCommonType()) {
                if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "modify")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "save")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "next")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "first")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "previous")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "last")) {
                    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                    LOGGER.info("HRBaseDataTplEdit operationResult:" + operationResult.isSuccess());
                    if (operationResult.isSuccess()) {
                        this.getModel().setValue("status", "A");
                        this.getModel().setDataChanged(false);
                    }
                } else if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "refresh")) {
                    this.getModel().setValue("status", "A");
                    this.getModel().setDataChanged(false);
                }
            }
        }
    }

    /**
     * 操作之后设置标题
     * @param formId
     * @param args
     */
    private void setFormTitleAfterDoOperation(String formId, AfterDoOperationEventArgs args) {
        // Forms whose entity inherits from any entry of HRBaseConstants.templateDlg are dialog
        // bills, and their title is never changed here.
        List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(formId);
        List<String> templateDlgList = Arrays.stream(HRBaseConstants.templateDlg).collect(Collectors.toList());
        for (String templateDlgStr : templateDlgList) {
            if (parentEntity.contains(templateDlgStr)) {
                // 对话框单据
                return;
            }
        }
        MetadataReader metadataReader = new MetadataReader();
        // Forms whose number has no entity metadata id are left with their existing title.
        String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
        if (HRStringUtils.isEmpty(formIdStr)) {
            return;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // History-model pages can opt out of title control through this check.
        if (HRBaseDataUtils.skipControlPageLabelForHis(showParameter)){
            return;
        }
        // 单据名称
        LocaleString caption = showParameter.getFormConfig().getCaption();
        switch (args.getOperateKey()) {
            case "save":
            case "submit":
                // After save or submit the title is set only when the operation result exists and
                // succeeded, using the same caption-name pattern as afterBindData.
                if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                    // 未操作成功不处理
                    return;
                }
                Object objName = this.getView().getModel().getValue("name");
                if (objName == null) {
                    // 单据名称为空，不处理
                    return;
                }
                if (!(objName instanceof ILocaleString)) {
                    // 单据名称不是文本，则不处理
                    return;
                }
                ILocaleString name = (ILocaleString)objName;
                // 单据名称不为空，则设置标题
                if (HRStringUtils.isNotEmpty(name.toString())) {
                    String tittle = String
                        .format(ResManager.loadKDString("%1$s-%2$s", "HRBaseDataTplEdit_1", "hrmp-hbp-formplugin", new Object[0]), caption, name);
                    getView().setFormTitle(new LocaleString(tittle));
                }
                break;
            case "delete":
                // 删除后需要设置标题
                this.getPageCache().put(SET_TITTLE_AFTER_DELETE, "true");
                break;
            case "new":
                // New bills get the localized HRBaseDataTplEdit_0 pattern filled with the caption
                // only, since no name exists yet.
                String tittle = String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin", new Object[0]), caption);
                getView().setFormTitle(new LocaleString(tittle));
                break;
            default:
                break;
        }
    }
    
    // 非历史模型，或当前版本的暂存（或无状态）数据
	private boolean isCommonType() {
		// Entities that do not inherit the history-model template always count as common type.
		if (!HisModelServiceHelper.isInheritHisModelTemplate(this.getModel().getDataEntity().getDataEntityType().getName())) {
			return true;
		}
		
		// History-model data counts only when it is the current version and its data status is
		// TEMP or empty. For example, current version with TEMP gives true, and current version
		// with any other status gives false. A null iscurrentversion would throw when unboxed.
		Boolean isCurrentVersion = (Boolean) this.getModel().getValue("iscurrentversion");
		String dataStatus = (String) this.getModel().getValue("datastatus");
		
		return isCurrentVersion && (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus())
				|| HRStringUtils.isEmpty(dataStatus));
	}

    /**
     * 设置按钮状态
     * 
     * @return void
     */
    private void setButtonStatus() {
        String formId = this.getView().getModel().getDataEntityType().getName();
        // With audit, submit, unsubmit, audit and unaudit are shown, and enable and disable are
        // hidden only in EDIT. Without audit, the four audit buttons are hidden and enable and
        // disable are left as they are.
        if (isNeedAudit(formId)) {
            if (((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus().equals(BillOperationStatus.EDIT)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_disable", "bar_enable"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {"bar_disable", "bar_enable"});
            }
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit"});
        }
    }
    
    @KSMethod
    private void setBillStatus() {
        String formId = this.getView().getModel().getDataEntityType().getName();
        // A caller can force view mode by passing the VIEW status value, as a string, under this
        // custom parameter. That, or a form status of VIEW, sets VIEW and returns before the
        // status default and bill status mapping below.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("bill@#$status");
        if (HRStringUtils.equals(customParam,String.valueOf(BillOperationStatus.VIEW.getValue()))) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            return;
        } else if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            return;
        }
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            // For a new form, status is set to "A" and then its biz-changed bit is cleared. This
            // way the programmatic write alone does not mark the bill as modified. The loop stops
            // at the status property.
            this.getModel().setValue("status", "A");
            List<IDataEntityProperty> iDataEntityProperties = this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
            for (IDataEntityProperty property : iDataEntityProperties) {
                if (!HRStringUtils.equals(property.getName(),"status")) {
                    continue;
                }
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                break;
            }
        }
        IDataEntityProperty property = this.getModel().getProperty("status");
        if (property != null) {
            LOGGER.info("HRBaseDataTplEdit getStatus:" + this.getView().getFormShowParameter().getStatus());
            LOGGER.info("HRBaseDataTplEdit getValue:" + this.getModel().getValue("status"));
            BillStatusProp billStatusProp = (BillStatusProp)property;
            // From here on, the status property's default value is "A" for this form.
            billStatusProp.setDefValue("A");
            boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // Data not loaded from the database is treated as a new bill. It returns before the
            // audit mapping and before the show parameter is cached.
            if (!bFromDb) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                return;
            }
            // Loaded data with audit maps status "B" to SUBMIT, "C" to AUDIT and anything else to
            // EDIT; without audit it is always EDIT. Both the view and the show parameter are
            // updated, because afterDoOperation and setButtonStatus read the latter.
            if (isNeedAudit(formId)) {
                String value = (String) this.getModel().getValue("status");
                if ("B".equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.SUBMIT);
                    
                } else if ("C".equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);
                } else {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
                }
            } else {
                LOGGER.info("HRBaseDataTplEdit getAudit false:");
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
            }
            // Re-caches the show parameter so the bill status written onto it above is kept for
            // this page.
            this.getView().cacheFormShowParameter();
        }
    }
    
    /**
     * 单据打开前赋值标题
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    	// The certificate check runs before any title logic, even for forms that later skip title
    	// control.
    	HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);

        FormShowParameter showParameter = e.getFormShowParameter();
        // Pages flagged by skipControlPageLabel keep the caption they were opened with.
        if (HRBaseDataUtils.skipControlPageLabel(showParameter)){
            return;
        }
        String formId = showParameter.getFormId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
        MetadataReader metadataReader = new MetadataReader();
        String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
        if (HRStringUtils.isEmpty(formIdStr)) {
            return;
        }
        DynamicObject dynamicObject;
        LOGGER.info("HRBaseDataTplEdit handleUE formId:" + formId);
        // Titles are set only for bill show parameters with a non-empty form id, and
        // dialog-template descendants are skipped as in setFormTitleAfterDoOperation.
        if (HRStringUtils.isNotEmpty(formId) && showParameter instanceof BillShowParameter) {
            List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(formId);
            List<String> templateDlgList = Arrays.stream(HRBaseConstants.templateDlg).collect(Collectors.toList());
            for (String templateDlgStr : templateDlgList) {
                if (parentEntity.contains(templateDlgStr)) {
                    // 对话框单据
                    return;
                }
            }
            // 单据名称
            LocaleString caption = showParameter.getFormConfig().getCaption();
            // New bills get the caption-only "new" pattern without any query.
            if (showParameter.getStatus() == OperationStatus.ADDNEW) {// 单据状态为新增
                String tittle = String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin", new Object[0]), caption);
                showParameter.setCaption(tittle);
            } else {
                List<String> templateTplList = Arrays.stream(HRBaseConstants.templateTpl).collect(Collectors.toList());
                // Other bills look up the stored name by primary key. When there is no pkId or no
                // matching row, the caption is left unchanged.
                Object pkId = ((BillShowParameter)showParameter).getPkId();
                if (Objects.isNull(pkId)) {
                    return;
                }
                dynamicObject = null;
                // pkId 可能是 String 或数值类型
                if (pkId instanceof String) {
                    String idStr = (String)pkId;
                    // A String pkId must be a decimal number, because Long.parseLong throws
                    // otherwise; this parse sits outside the try block below.
                    long id = Long.parseLong(idStr);
                    DynamicObject[] names = hrBaseServiceHelper.query("name", new QFilter[] {new QFilter("id", "=", id)});
                    if (names.length > 0) {
                        dynamicObject = names[0];
                    }
                } else {
                    DynamicObject[] names = hrBaseServiceHelper.query("name", new QFilter[] {new QFilter("id", "=", pkId)});
                    if (names.length > 0) {
                        dynamicObject = names[0];
                    }
                }
                if (dynamicObject == null) {
                    return;
                }
                // A name-based caption is set only when an ancestor of the entity is listed in
                // HRBaseConstants.templateTpl. The loop stops after the first non-empty name is
                // applied, and an exception while reading the name is logged before the next entry
                // is tried. For example, name "Manager" gives "caption-Manager".
                for (String templateTplStr : templateTplList) {
                    if (parentEntity.contains(templateTplStr)) {
                        // 单据名称
                        try {
                            String name = dynamicObject.getString("name");
                            LOGGER.debug("HRBaseDataTplEdit handleUE tittle:" + name);
                            if (HRStringUtils.isNotEmpty(name)) {
                                String tittle =
                                    String.format(ResManager.loadKDString("%1$s-%2$s", "HRBaseDataTplEdit_1", "hrmp-hbp-formplugin", new Object[0]), caption, name);
                                showParameter.setCaption(tittle);
                                break;
                            }
                        } catch (Exception exception) {
                            LOGGER.error("HRBaseDataTplEdit handleUE:" + exception);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String formId = this.getView().getModel().getDataEntityType().getName();
        // Without audit, closing sets status to "C" and clears its biz-changed bit, so this write
        // by itself does not count as an unsaved change. The method returns at the first status
        // property found.
        if (!isNeedAudit(formId)) {
            this.getModel().setValue("status", "C");
            List<IDataEntityProperty> iDataEntityProperties = this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
            for (IDataEntityProperty property : iDataEntityProperties) {
                if (!HRStringUtils.equals(property.getName(),"status")) {
                    continue;
                }
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                return;
            }
        }
    }
}
