/*
 * Dialog in which the user chooses how to change a history record: create a new version, or modify
 * one of its existing temporary versions. afterCreateNewData loads the temporary versions for the
 * entityId and boid custom params into the versionentry grid. The radio group shows or hides that
 * grid. A hyperlink in a row opens that version in a modal view page. On confirm, the dialog
 * returns to its parent either the plain string "1" or a map holding style "2" and the chosen
 * temporary version id.
 */
package kd.hr.hbp.formplugin.web.history.form;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.service.history.dao.HisModelCommonDao;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/* 选择变更方式插件*/
@SdkInternal
public final class HisChooseChangeStylePlugin extends AbstractFormPlugin implements HyperLinkClickListener, HisModelConstants {

    /**
     * The grid key is shared by registerListener, the visibility toggle and confirm.
     */
    private static final String VERSION_ENTRY = "versionentry";
    /**
     * Hidden row field holding each temporary version's id. hyperLinkClick and confirm read it
     * back by row index.
     */
    private static final String VERSION_ENTRY_ID = "entryid";
    private static final String CHANGE_STYLE = "radiogroupfield";
    /**
     * Radio values of the change-style field. "1" is also the exact value sent back to the parent
     * for a new version.
     */
    private static final String STYLE_NEW_VERSION = "1";
    private static final String STYLE_MODIFY_TEMP_VERSION = "2";

    private static final String OP_CONFIRM = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Assumes the versionentry control is an EntryGrid, so the cast would fail otherwise.
        EntryGrid entry = (EntryGrid) this.getView().getControl(VERSION_ENTRY);
        entry.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        // Both values come from the custom params of whoever opened this dialog.
        Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid");
        DynamicObjectCollection tempVersions = HisModelCommonDao.queryAllTempVersions(entityId, boId);
        DynamicObjectCollection versionEntry = getModel().getDataEntity().getDynamicObjectCollection(VERSION_ENTRY);
        // The grid only grows, never shrinks. With 3 temporary versions and 1 existing row, 2 rows
        // are created. If there are already more rows than versions, the extra rows stay.
        int createRowCount = tempVersions.size() - versionEntry.getRowCount();
        if (createRowCount > 0) {
            getModel().batchCreateNewEntryRow(VERSION_ENTRY, createRowCount);
        }

        // 用表格对象获取数据，填充到分录
        for (int i = 0; i < tempVersions.size(); i++) {
            // Row i is filled from temporary version i, keeping grid order equal to the query
            // order.
            getModel().setValue(VERSION_ENTRY_ID, tempVersions.get(i).get("id"), i);
            getModel().setValue("number", tempVersions.get(i).get("number"), i);
            getModel().setValue("name", tempVersions.get(i).get("name"), i);
            getModel().setValue("bsed", tempVersions.get(i).get("bsed"), i);
            getModel().setValue("bsled", tempVersions.get(i).get("bsled"), i);
            getModel().setValue("modifier", tempVersions.get(i).get("modifier"), i);
            getModel().setValue("modifytime", tempVersions.get(i).get("modifytime"), i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        if (HRStringUtils.equals(CHANGE_STYLE, key)) {
            // Only the first entry of the change set is read for the new style value.
            String style = (String) args.getChangeSet()[0].getNewValue();
            if (HRStringUtils.equals(style, STYLE_NEW_VERSION)) {
                // 选择变更方式为新建版本时隐藏临时版本分录
                this.getView().setVisible(Boolean.FALSE, new String[]{VERSION_ENTRY});
            } else {
                // 选择变更方式为修改临时版本时显示临时版本分录
                this.getView().setVisible(Boolean.TRUE, new String[]{VERSION_ENTRY});
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        // The cast unboxes to long, so the row's entryid must be non-null.
        long pkId = (Long) this.getModel().getValue(VERSION_ENTRY_ID, rowIndex);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        // Uses BillShowParameter when checkBaseDataCtrl is true and BaseShowParameter otherwise.
        BillShowParameter showParameter = newBillShowParameter(entityId);
        showParameter.setFormId(entityId);
        showParameter.setHasRight(true);
        showParameter.setPkId(pkId);
        setModalStyle(showParameter);

        // The opener's params are copied first and hisPage is set after them. The view-page value
        // therefore wins over any hisPage that was passed in.
        showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("hisPage", HisPageEnum.VERSION_VIEW_PAGE.getPage());
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    private void setModalStyle(FormShowParameter parameter) {
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        // Sizes the modal to 90% of the window in both directions.
        cssValue.setWidth("90%");
        cssValue.setHeight("90%");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
    }

    private BillShowParameter newBillShowParameter(String entityId) {
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
        if (isBaseDataCtrl) {
            return new BillShowParameter();
        }
        return new BaseShowParameter();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_CONFIRM)) {
            // Only "1" returns the plain string. Any other value, including null, goes to the
            // temporary-version path.
            String changeStyle = (String) this.getModel().getValue(CHANGE_STYLE);
            if (HRStringUtils.equals(changeStyle, STYLE_NEW_VERSION)) {
                this.getView().returnDataToParent(STYLE_NEW_VERSION);
            } else {
                EntryGrid entry = (EntryGrid) this.getView().getControl(VERSION_ENTRY);
                int[] selectedRows = entry.getEntryState().getSelectedRows();
                // At least one selected row is required. Otherwise the user gets a tip and the
                // confirm operation is cancelled.
                if (selectedRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "HisChooseChangeStylePlugin_01", "hrmp-hbp-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
                // 选择变更方式为临时版本时，选择带有所选临时版本id的参数返回
                map.put(CHANGE_STYLE, STYLE_MODIFY_TEMP_VERSION);
                // The id returned comes from the first of the selected rows checked above.
                map.put("tempVersionId", this.getModel().getValue(VERSION_ENTRY_ID, selectedRows[0]));
                this.getView().returnDataToParent(map);
            }
        }
    }
}
