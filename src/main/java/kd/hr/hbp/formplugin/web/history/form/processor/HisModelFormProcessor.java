/*
 * Drives a history-model bill form from its page kind (getHisPage()) and the "hisPage" custom
 * parameter: it sets the bill status, toggles toolbar buttons and history fields, and opens
 * related pages (revise-version edit, temporary-version edit, change-style chooser, version list).
 * Methods that switch the page kind write "hisPage" into the show parameter and then call
 * cacheFormShowParameter, so later requests on the same page see the new kind.
 * setHisPageAfterLoadData can mark the page as a version page, so it is meant to run before the
 * status and visibility handlers. doChange picks one of three paths from the number of temporary
 * versions.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelFormProcessor extends HisModelBaseProcessor {

    /**
     * log
     */
    private static final Log LOGGER = LogFactory.getLog(HisModelFormProcessor.class);
    /**
     * 公共参数处理器
     */
    private final HisModelCommonProcessor commonProcessor;
    /**
     * 新增页处理器
     */
    private final HisNewVersionPageFieldProcessor newVersionPageFieldProcessor;
    /**
     * 附件处理器
     */
    private final HisModelAttachProcessor attachProcessor;

    /**
     * All three helpers get the same plug-in, so they act on the same view and model as this
     * processor.
     */
    public HisModelFormProcessor(AbstractBasePlugIn plugIn) {
        super(plugIn);
        commonProcessor = new HisModelCommonProcessor(plugIn);
        attachProcessor = new HisModelAttachProcessor(plugIn);
        newVersionPageFieldProcessor = new HisNewVersionPageFieldProcessor(plugIn);
    }

    /**
     * 设置页面参数
     */
    public void setHisPageAfterLoadData() {
        // A page kind that the caller already passed in is kept, and the loaded data never
        // overrides it.
        String hisPage = (String) getView().getFormShowParameter().getCustomParam("hisPage");
        if (!HRStringUtils.isEmpty(hisPage)) {
            return;
        }
        // 版本管理：iscurrentversion=false：按版本进入都是非当前版本页
        Boolean isCurrentVersion = (Boolean) getModel().getValue("iscurrentversion");
        // Only an explicit false marks the page as a version page; a null value leaves "hisPage"
        // unset.
        if (isCurrentVersion != null && !isCurrentVersion) {
            getView().getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_PAGE.getPage());
            // Without caching, the changed custom parameter would be lost on the next request to
            // this page.
            getView().cacheFormShowParameter();
        }
    }

    /**
     * 处理页面状态
     * 1：新增版本页面，带出业务数据的启用、系统预置
     * 2：新增版本页、复制版本页，字段插值
     */
    public void handlePageStatusForNew() {
        // Only the new-version page copies the enable and issyspreset values from the business
        // data; the copy-version page just reruns the field handling below.
        HisPageEnum hisPage = getHisPage();
        if (hisPage == HisPageEnum.NEW_VERSION_PAGE) {
            // 启用 禁用 系统预置
            String selectProp = "";
            if (getModel().getDataEntityType().getProperty("enable") != null) {
                selectProp = "enable";
            }
            if (getModel().getDataEntityType().getProperty("issyspreset") != null) {
                if (HRStringUtils.isNotEmpty(selectProp)) {
                    selectProp = selectProp + ",issyspreset";
                } else {
                    selectProp = "issyspreset";
                }
            }
            if (HRStringUtils.isNotEmpty(selectProp)) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumber());
                // 获取启用状态
                DynamicObject boData = helper.queryOriginalOne(selectProp, getBoId());
                if (getModel().getDataEntityType().getProperty("enable") != null) {
                    getModel().setValue("enable", boData.getString("enable"));
                }
                if (getModel().getDataEntityType().getProperty("issyspreset") != null) {
                    getModel().setValue("issyspreset", boData.get("issyspreset"));
                }
            }
            // 重设字段插值多流程，字段锁定
            newVersionPageFieldProcessor.handleInsertNewDataPageFields(getModel(), getView());
        } else if (hisPage == HisPageEnum.COPY_VERSION_PAGE) {
            // 重设字段插值多流程，字段锁定
            newVersionPageFieldProcessor.handleInsertNewDataPageFields(getModel(), getView());
        }
    }

    /**
     * 处理页面状态
     */
    public void handlePageStatusForEdit() {
        // Only records loaded from the database get a status here; a new, unsaved record keeps the
        // status it opened with.
        if (!getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            return;
        }

        HisPageEnum hisPage = getHisPage();
        // 单据状态字段名
        String statusField = ((BasedataEntityType) getModel().getDataEntityType()).getBillStatus();
        if (hisPage == HisPageEnum.NOT_HIS_PAGE) {
            // 生效的业务数据打开后进入查看状态
            if (commonProcessor.isEffectBo(getModel().getDataEntity())) {
                setViewStatus(statusField);
            }
        } else if (hisPage == HisPageEnum.REVISE_VERSION_PAGE) {
            // 更正页面一直编辑状态
            ((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
            ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        } else if (hisPage == HisPageEnum.VERSION_VIEW_PAGE) {
            // 版本查看页进入查看状态
            setViewStatus(statusField);
        } else {
            // 临时版本不需要看页面
            String dataStatus = (String) getModel().getValue("datastatus");
            if (!HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus())) {
                setViewStatus(statusField);
            }
        }
        // Persists the bill status set above on the show parameter.
        getView().cacheFormShowParameter();
    }

    /**
     * With a bill status field the page is locked as AUDIT unless it is already VIEW; without one
     * it becomes VIEW. For example, an entity whose billStatus is "status" opened in EDIT ends in
     * AUDIT.
     */
    private void setViewStatus(String statusField) {
        if (HRStringUtils.isNotEmpty(statusField)) {
            if (((BillShowParameter) getView().getFormShowParameter()).getBillStatus() != BillOperationStatus.VIEW) {
                ((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);
                ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
            }
        } else {
            ((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.VIEW);
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    /**
     * 处理按钮、字段可见性
     */
    public void handleBtnOrFieldVisible() {
        // Picks one of four button handlers from two tests: whether the record came from the
        // database, and whether this is a history page.
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        HisPageEnum hisPage = getHisPage();
        if (fromDatabase) {
            // old数据
            if (hisPage == HisPageEnum.NOT_HIS_PAGE) {
                handleBoBtnForEdit();
            } else {
                handleHisBtnForEdit(hisPage);
            }
        } else {
            // new数据
            if (hisPage == HisPageEnum.NOT_HIS_PAGE) {
                handleBoBtnForAdd();
            } else {
                handleHisBtnForAdd(hisPage);
            }
        }

        // In the single-flow mode, bsled is shown on the business page only for effective data,
        // and every history version must have a start date.
        if (commonProcessor.getHisModelEntityConfig().getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            // 不断档不重叠（单流程）模式下，结束日期仅对生效数据可见
            if (hisPage == HisPageEnum.NOT_HIS_PAGE) {
                getView().setVisible(commonProcessor.isEffectBo(getModel().getDataEntity()), new String[]{"bsled"});
            }
            // 历史版本开始日期全是必录
            commonProcessor.setStartDateMustInput(true);
        } else {
            // 不断档不重叠（多流程）模式和不断档可重叠 结束日期可见性
            commonProcessor.handleNonLineFieldVisible();
            // The other model types let the common processor decide visibility, then refresh
            // "bsed" so the client shows it.
            getView().updateView("bsed");
        }
    }

    /**
     * old数据处理
     * 主面板按钮可见性
     */
    private void handleBoBtnForEdit() {
        // With audit required, the effective state of the record splits the buttons: effective
        // data gets the change, revise and enable actions, and uneffective data gets new, modify
        // and audit.
        boolean needAudit = commonProcessor.getNeedAudit();
        if (needAudit) {
            // 生效数据展示变更、更正、历史版本信息、禁用、启用
            boolean effectBo = commonProcessor.isEffectBo(getModel().getDataEntity());
            getView().setVisible(effectBo, new String[]{"bar_change", "bar_revise", "bar_hisversioninfo", "bar_disable",
                    "bar_enable"});
            // 隐藏确认变更、更正记录
            getView().setVisible(Boolean.FALSE, new String[]{"bar_confirmchange", "bar_reviselog"});
            // 未生效数据才显示新增、修改、审核
            getView().setVisible(!effectBo, new String[]{"bar_new", "bar_modify", "bar_audit"});
        } else {
            // Without audit, the change actions are always shown and new or modify are hidden;
            // bar_audit is not touched in this branch.
            getView().setVisible(Boolean.TRUE, new String[]{"bar_change", "bar_revise", "bar_hisversioninfo",
                    "bar_disable", "bar_enable"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_confirmchange", "bar_new", "bar_modify",
                    "bar_reviselog"});
        }
        // The business page never shows the history-version or change-description fields, but it
        // does show pagepanel.
        getView().setVisible(Boolean.FALSE, new String[]{"hisversion", "changedescription"});
        getView().setVisible(Boolean.TRUE, new String[]{"pagepanel"});
    }

    /**
     * 历史版本页按钮处理
     */
    private void handleHisBtnForEdit(HisPageEnum hisPage) {
        // 先隐藏全部按钮，再按页面类型显示
        getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_revise", "bar_reviselog", "bar_change",
                "bar_confirmchange", "bar_hisversioninfo", "bar_submit", "bar_audit", "bar_disable", "bar_enable",
                "bar_new", "bar_modify", "bar_saveandnew", "bar_delete", "pagepanel"});
        // 版本页面
        if (hisPage == HisPageEnum.VERSION_PAGE) {
            // 临时版本
            boolean tempVersion = HRStringUtils.equals((String) getModel().getValue("datastatus"),
                    HisModelDataStatusEnum.TEMP.getStatus());
            // A temporary version behaves like a page under change, so it shares the button rules
            // of handleVersionPageBtn.
            if (tempVersion) {
                // 临时版本按版本页处理按钮
                handleVersionPageBtn();
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"bar_reviselog",
                        "changedescription"});
                // Only the presence of the key is tested, so any value hides the field;
                // showHisVersionEditPage puts true.
                if (getView().getFormShowParameter().getCustomParams().containsKey("hideHisVersion")) {
                    // 按参数隐藏历史版本信息
                    getView().setVisible(Boolean.FALSE, new String[]{"hisversion"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{"hisversion"});
                }
                // 非废弃，显示更正按钮
                if (!HisModelDataStatusEnum.DISCARDED.getStatus().equals(getModel().getValue("datastatus"))) {
                    getView().setVisible(Boolean.TRUE, new String[]{"bar_revise"});
                }
                // A saved, non-temporary version is read-only here, so its attachments are locked
                // as well.
                attachProcessor.setEnableAttachment(false);
                // 刷新版本页面可见性按钮
                getView().updateView("hisversion");
                getView().updateView("bsled");
            }
        } else if (hisPage == HisPageEnum.REVISE_VERSION_PAGE) {
            // 显示保存和变更说明
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "changedescription"});
            // A page kind other than VERSION_PAGE or REVISE_VERSION_PAGE keeps every button hidden
            // by the first call.
            if (getView().getFormShowParameter().getCustomParams().containsKey("hideHisVersion")) {
                // 按参数隐藏历史版本信息
                getView().setVisible(Boolean.FALSE, new String[]{"hisversion"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"hisversion"});
            }
        }
    }

    public void handleVersionPageBtn() {
        boolean needAudit = commonProcessor.getNeedAudit();
        if (needAudit) {
            // 需要审核时，仅状态为A的单据显示保存
            String status = (String) getModel().getValue("status");
            // "A" is the value setCurrentPageToChangePage writes, so a freshly opened change page
            // can be saved before it is submitted.
            getView().setVisible(HRStringUtils.equals(status, "A"), new String[]{"bar_save"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_confirmchange"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_confirmchange"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        }
        // On every page kind that uses these buttons, delete, the page panel, history info and
        // submit are hidden, and the change description is shown.
        getView().setVisible(Boolean.FALSE, new String[]{"bar_delete", "pagepanel"});
        getView().setVisible(Boolean.FALSE, new String[]{"hisversion", "bar_submit"});
        getView().setVisible(Boolean.TRUE, new String[]{"changedescription"});
    }

    /**
     * new数据不可见按钮处理
     */
    private void handleBoBtnForAdd() {
        getView().setVisible(Boolean.FALSE, new String[]{"bar_confirmchange", "bar_change", "bar_revise",
                "bar_reviselog", "bar_hisversioninfo", "hisversion",
                "changedescription"});
    }

    /**
     * 变更页、新增版本页、复制版本页按版本页处理按钮
     */
    private void handleHisBtnForAdd(HisPageEnum hisPage) {
        // Other page kinds with new data keep the default buttons.
        if (hisPage == HisPageEnum.CHANGE_PAGE || hisPage == HisPageEnum.NEW_VERSION_PAGE ||
                hisPage == HisPageEnum.COPY_VERSION_PAGE) {
            // 主动变更、新增版本、复制版本的临时版本
            handleVersionPageBtn();
        }
    }

    /**
     * 刷新结束日期、数据状态、来源版本字段
     */
    public void updateHisFieldVal() {
        // 一票否决：不支持历史版本，不处理
        if (commonProcessor.getHisModelEntityConfig().getModelType() == HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION) {
            // The only-one-effective-version type has no history fields to refresh.
            return;
        }
        // Refreshes bsled, datastatus and sourcevid so the client shows their current values.
        getView().updateView("bsled");
        getView().updateView("datastatus");
        getView().updateView("sourcevid");
    }


    /**
     * 显示当前历史版本编辑页
     * 状态：编辑
     */
    public void showHisVersionEditPage(Object pkId, boolean hideHisVersion) {
        // The same show form id serves both to choose the parameter type and as the form to open.
        String billFormId = getShowFormId();
        BillShowParameter showParameter = newBillShowParameter(billFormId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.EDIT);
        // The edit page replaces the current form, and the parent page id is kept so the new page
        // stays under the same parent.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        // 沿用当前页面的父页面
        showParameter.setParentPageId(getView().getFormShowParameter().getParentPageId());
        // The current custom params are copied first, so the hisPage set next overrides any
        // inherited value; REVISE_VERSION_PAGE keeps the page in EDIT in handlePageStatusForEdit.
        showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("hisPage", HisPageEnum.REVISE_VERSION_PAGE.getPage());
        // The flag is added only when it is true, because handleHisBtnForEdit hides the field
        // whenever the key is present.
        if (hideHisVersion) {
            showParameter.setCustomParam("hideHisVersion", true);
        }
        commonProcessor.setCustomParams(showParameter);
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * 执行变更
     */
    public void doChange() {
        // Only the single-flow type looks up temporary versions; for other types the list stays
        // empty and the change opens in the current page.
        List<Long> tempVersionIds = Lists.newArrayListWithCapacity(10);
        if (commonProcessor.getHisModelEntityConfig().getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            // 查询当前业务主体下的临时版本
            tempVersionIds = HisModelCommonDao.getTempVersionIds(getEntityNumber(), getBoId());
        }
        if (!tempVersionIds.isEmpty()) {
            // For example, one temporary version opens it for editing, two or more open the
            // chooser, and none turns this page into the change page.
            if (tempVersionIds.size() == 1) {
                // 有且只有一条临时历史版本进入临时版本页面
                Long tempVersionId = tempVersionIds.get(0);
                showTempVersionEditForm(tempVersionId);
            } else {
                // 大于1，进入选择变更版本页面
                showChooseChangeStyleForm();
            }
        } else {
            // 没有临时版本直接在当前页面展示变更页面
            setCurrentPageToChangePage();
        }
    }

    /**
     * 将当前页面切换为变更页
     * 1. 设置编辑状态和变更页参数
     * 2. 复制附件到当前页
     * 3. 设置可用不可用
     */
    public void setCurrentPageToChangePage() {
        // setDataChanged(false) keeps the programmatic status value from marking the model as
        // edited by the user.
        if (commonProcessor.hasStatusProp()) {
            getModel().setValue("status", "A");
            getModel().setDataChanged(false);
        }
        ((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
        ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        // boid comes from the model, so the change page keeps the business id of the record it was
        // opened on.
        getView().getFormShowParameter().setCustomParam("hisPage", HisPageEnum.CHANGE_PAGE.getPage());
        getView().getFormShowParameter().setCustomParam("boid", getModel().getValue("boid"));
        getView().cacheFormShowParameter();
        handleVersionPageBtn();
        // 附件处理
        attachProcessor.copyAttachmentsToCurrentPage((long) getModel().getValue("id"));
        // 可用不可用
        commonProcessor.setEnable();
    }

    // 进入临时历史版本编辑页面
    public void showTempVersionEditForm(Long tempVersionId) {
        // The parameter type is chosen from the entity number, but the form shown is
        // getShowFormId().
        BillShowParameter showParameter = newBillShowParameter(getEntityNumber());
        // 使用展示表单标识
        showParameter.setFormId(this.getShowFormId());
        // 编辑页
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setHasRight(true);
        // 当前临时版本id
        showParameter.setPkId(tempVersionId);
        // 当前页展示
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        // 传递自定义参数
        showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        // With hisPage VERSION_PAGE and a temporary data status, handleHisBtnForEdit applies the
        // change-page buttons through handleVersionPageBtn.
        showParameter.setCustomParam("boid", getBoId());
        showParameter.setCustomParam("hisPage", HisPageEnum.VERSION_PAGE.getPage());
        commonProcessor.setCustomParams(showParameter);
        // 重新打开页面
        getView().showForm(showParameter);
    }

    /**
     * 打开选择变更方式页面
     */
    private void showChooseChangeStyleForm() {
        // The chooser opens as a modal; the close callback key "hbp_hischangestyle" tells the
        // plug-in's close handler which dialog returned.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hischangestyle");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        // boid is passed as a string here, while other pages get the raw value.
        parameter.setCustomParam("boid", String.valueOf(getBoId()));
        parameter.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        commonProcessor.setCustomParams(parameter);
        // entityId is set after setCustomParams, so this value is the one that remains.
        parameter.setCustomParam("entityId", getEntityNumber());
        parameter.setCloseCallBack(new CloseCallBack(getPlugIn(), "hbp_hischangestyle"));
        getView().showForm(parameter);
    }

    /**
     * 显示历史版本列表页
     */
    public void showHisVersionListPage() {
        // The current record's id serves as boid, and the list is filtered to rows whose boid
        // equals it.
        String entityNumber = getEntityNumber();
        ListShowParameter showParameter = new ListShowParameter();
        DynamicObject dy = getModel().getDataEntity();
        Object id = dy.get("id");
        showParameter.setBillFormId(entityNumber);
        // 版本列表页展示基础列表页
        showParameter.setFormId("bos_list");
        showParameter.setHasRight(true);
        // 版本列表页用主页签展示
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("boid", id);
        showParameter.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        commonProcessor.setCustomParams(showParameter);
        setHisVersionListCaption(showParameter);
        showParameter.setParentPageId(getView().getFormShowParameter().getPageId());
        // 取pagecache生成pageid
        String hisListPageId = getView().getPageCache().get("showHisVersionListPageId");
        if (HRStringUtils.isNotEmpty(hisListPageId)) {
            // 复用已打开的版本列表页
            showParameter.setPageId(hisListPageId);
        } else {
            String pageId = UUID.randomUUID().toString();
            pageId = pageId.replace("-", "");
            getView().getPageCache().put("showHisVersionListPageId", pageId);
            showParameter.setPageId(pageId);
        }
        QFilter qFilter = new QFilter("boid", "=", id);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        // The "hisversioninfo" key lets the plug-in's close handler recognize the return from the
        // version list.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugIn(), "hisversioninfo"));
        getView().showForm(showParameter);
    }

    /**
     * 设置列表标题
     * @param showParameter 列表展示参数
     */
    public void setHisVersionListCaption(ListShowParameter showParameter) {
        BasedataEntityType dataEntityType = (BasedataEntityType) getModel().getDataEntityType();
        String nameProperty = dataEntityType.getNameProperty();
        String numberProperty = dataEntityType.getNumberProperty();
        Object value = null;
        // The title uses the name value first and falls back to the number only when the name
        // value is null; a localized value gives its current-locale text, and with neither the
        // title is "".
        if (HRStringUtils.isNotEmpty(nameProperty)) {
            value = getModel().getValue(nameProperty);
        }
        if (value == null && HRStringUtils.isNotEmpty(numberProperty)) {
            value = getModel().getValue(numberProperty);
        }
        String title = "";
        if (value != null) {
            if (value instanceof ILocaleString) {
                title = ((ILocaleString) value).getLocaleValue();
            } else {
                title = value.toString();
            }
        }

        // For example, a name of "Sales" with the default text gives "Sales历史版本列表".
        showParameter.setCaption(String.format(
                ResManager.loadKDString("%s历史版本列表", "HisModelFormProcessor_1", "hrmp-hbp-formplugin",
                        new Object[0]),
                title));
    }

    /**
     * The returned type follows the current page: a mobile base or mobile bill parameter gets the
     * same mobile type, and otherwise the base data control check picks BillShowParameter when
     * true and BaseShowParameter when false.
     */
    public BillShowParameter newBillShowParameter(String entityId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof MobileBaseShowParameter) {
            return new MobileBaseShowParameter();
        } else if (formShowParameter instanceof MobileBillShowParameter) {
            return new MobileBillShowParameter();
        } else {
            Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
            if (isBaseDataCtrl) {
                return new BillShowParameter();
            }
        }
        return new BaseShowParameter();
    }
}
