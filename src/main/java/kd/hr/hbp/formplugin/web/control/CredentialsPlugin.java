/*
 * Builds a read-only credential card from parameters supplied by the opening form and a record
 * fetched through a remote HR service, and lets the user open that record in an edit form. Before
 * data binding, setCredentialsCard reads the custom parameters and calls the configured service
 * with the record key. It writes the returned values into labels and passes the expiry date and
 * country to setCountryCode. Clicking the edit button opens the configured edit form modally for
 * the same key. When that form closes, closedCallBack matches the callback id and closes this card
 * as well.
 */
package kd.hr.hbp.formplugin.web.control;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.CredentialsInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * hr 证照卡片插件
 */
public final class CredentialsPlugin extends HRDynamicFormBasePlugin implements ICloseCallBack {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the edit button is registered here, and it is also the only key click acts on.
        this.addClickListeners("editap");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The card is filled before data binding, so every label and the background come from the
        // parameters and the remote record.
        this.setCredentialsCard();
    }

    private void setCredentialsCard(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bgImageKey = (String)formShowParameter.getCustomParam("bgImageKey");
        String credentialsType =  (String)formShowParameter.getCustomParam("credentialsType");
        // Both flags are cast and unboxed to boolean, so the opener must supply countryCodeRight
        // and credentialsToolBar as Boolean values.
        boolean countryCodeRight = (Boolean)formShowParameter.getCustomParam("countryCodeRight");
        String otherInfoName = (String)formShowParameter.getCustomParam("otherInfoName");
        boolean credentialsToolBar = (Boolean)formShowParameter.getCustomParam("credentialsToolBar");
        Long credentialsPK = (Long)formShowParameter.getCustomParam("credentialsPK");
        String credentialsInfoAPP = (String)formShowParameter.getCustomParam("credentialsInfoAPP");
        String credentialsInfoInterface = (String)formShowParameter.getCustomParam("credentialsInfoInterface");
        String credentialsInfoMethod = (String)formShowParameter.getCustomParam("credentialsInfoMethod");
        // 远程调用获取证照信息方法
        CredentialsInfo credentialsInfo = (CredentialsInfo) HRMServiceHelper.invokeHRService(credentialsInfoAPP
                , credentialsInfoInterface, credentialsInfoMethod, new Object[]{credentialsPK});
        // The service is called with the key as its only argument, and its result is read with no
        // null check, so it must return a CredentialsInfo for that key.
        String personName = credentialsInfo.getPersonName();
        String credentialsNo = credentialsInfo.getCredentialsNo();
        String countryCode = credentialsInfo.getCountryCode();
        Date expirationDate = credentialsInfo.getExpirationDate();
        boolean isnofixedterm = credentialsInfo.isIsnofixedterm();
        String otherInfo = credentialsInfo.getOtherInfo();

        // 证照卡片
        if (!credentialsToolBar) {
            // Without a toolbar, the background image goes on the card panel alone and the toolbar
            // panel is hidden. With one, the image is set on the main panel instead and the
            // toolbar stays visible.
            Container cardPanel = this.getControl("cardflexpanelap");
            cardPanel.setBackgroundImg(bgImageKey);
            this.getView().setVisible(false, "toolbarpanelap");
        } else {
            Container allPanel = this.getControl("mainflexpanelap");
            allPanel.setBackgroundImg(bgImageKey);
        }

        // 人员
        Label personNameLbl = this.getControl("personnameap");
        personNameLbl.setText(personName);
        // 证照类型
        Label credentialStypeLbl = this.getControl("credentialstypeap");
        // The type label shows the caller's parameter text, not a field of the fetched record.
        credentialStypeLbl.setText(credentialsType);
        // 证件号
        Label credentialsNoLbl = this.getControl("credentialsnoap");
        credentialsNoLbl.setText(credentialsNo);
        // 卡片有效期、人员国籍
        this.setCountryCode(countryCodeRight, countryCode, expirationDate, isnofixedterm);
        // 附加信息名
        Label otherInfoNameLbl = this.getControl("otherinfonameap");
        // Both halves of the extra line vary: the caption comes from the otherInfoName parameter,
        // and the value comes from the record's otherInfo.
        otherInfoNameLbl.setText(otherInfoName);
        // 附加信息
        Label otherInfoLbl = this.getControl("otherinfoap");
        otherInfoLbl.setText(otherInfo);


    }

    /**
     * An open-ended record shows the localized text for "to date" and ignores expirationDate.
     * Otherwise a set date is printed in the dotted yyyy.MM.dd pattern, and a null date shows the
     * localized "not filled" text. The country value is set only when countryCodeRight is true; if
     * it is false, both the caption and the value controls are hidden.
     */
    private void setCountryCode(boolean countryCodeRight, String countryCode, Date expirationDate
            , boolean isnofixedterm) {
        Label expirationDateLbl = this.getControl("expirationdateap");
        if (isnofixedterm) {
            expirationDateLbl.setText(ResManager.loadKDString("至今", "CredentialsPlugin_0",
                    "hrmp-hbp-formplugin", new Object[0]) );
        } else {
            // 有效期格式化
            String expirationDateStr = expirationDate != null ?
                    HRDateTimeUtils.format(expirationDate, "yyyy.MM.dd") :
                    ResManager.loadKDString("未填写", "CredentialsPlugin_1",
                            "hrmp-hbp-formplugin", new Object[0]);
            expirationDateLbl.setText(expirationDateStr);
        }

        if (countryCodeRight) {
            // 国家地区
            Label countryCodeLbl = this.getControl("countrycodeap");
            countryCodeLbl.setText(countryCode);
        } else {
            // 隐藏国家地区
            this.getView().setVisible(false, "countrycodenameap", "countrycodeap");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "editap":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String credentialsEditForm = (String)formShowParameter.getCustomParam("credentialsEditForm");
                Long credentialsPK = (Long)formShowParameter.getCustomParam("credentialsPK");
                // 添加参数
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId(credentialsEditForm);
                baseShowParameter.setCloseCallBack(new CloseCallBack(this,getView().getEntityId()));
                baseShowParameter.setPkId(credentialsPK);
                baseShowParameter.setStatus(OperationStatus.EDIT);
                baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(baseShowParameter);
                break;
            case "deleteap":
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a callback whose action id equals this card's entity id closes the card, which is
        // the id set when the edit form was opened. After an edit the card is closed, not
        // refreshed.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), this.getView().getEntityId())){
            this.getView().close();
        }
    }
}
