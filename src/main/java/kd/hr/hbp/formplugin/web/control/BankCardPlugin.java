/*
 * Renders a bank card from custom parameters passed by the opening form and lets the user open an
 * editor for that card. Before binding, it sets the card panel background, the toolbar visibility,
 * and the bank name, deposit bank, holder and card number labels. Clicking the edit control opens
 * the form named in bankCardEditForm. That form opens as a modal, in edit status, on the
 * bankCardPK record. Its close callback points back to this plugin and is tagged with this view's
 * entity id.
 */
package kd.hr.hbp.formplugin.web.control;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class BankCardPlugin extends HRDynamicFormBasePlugin implements ICloseCallBack {

    private static final String EDITAP = "editap";

    private static final String BANKNAMEAP = "banknameap";

    private static final String BANKDEPOSITAP = "bankdepositap";

    private static final String USERNAMEAP = "usernameap";

    private static final String BANKCARDNUMAP = "bankcardnumap";

    private static final String CARDFLEXPANELAP = "cardflexpanelap";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners(EDITAP);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        setBankCard();
    }

    private void setBankCard() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //银行卡背景图片
        String bgImageKey = (String) formShowParameter.getCustomParam("bankCardBGImageKey");
        Container cardPanel = this.getControl(CARDFLEXPANELAP);
        cardPanel.setBackgroundImg(bgImageKey);

        //工具栏
        Boolean bankCardToolBar = (Boolean) formShowParameter.getCustomParam("bankCardToolBar");
        // The toolbar is shown or hidden only when bankCardToolBar was passed; a missing parameter
        // leaves the designed visibility unchanged.
        if (null != bankCardToolBar) {
            this.getView().setVisible(bankCardToolBar, "toolbar");
        }

        //银行名称
        String bankName = (String) formShowParameter.getCustomParam("bankName");
        setLabelText(BANKNAMEAP, bankName);

        //开户行
        String bankDeposit = (String) formShowParameter.getCustomParam("bankDeposit");
        setLabelText(BANKDEPOSITAP, bankDeposit);

        //持卡人
        String username = (String) formShowParameter.getCustomParam("username");
        setLabelText(USERNAMEAP, username);

        //银行卡号
        String bankCardNum = (String) formShowParameter.getCustomParam("bankCardNum");
        setLabelText(BANKCARDNUMAP, bankCardNum);
    }

    /**
     * Shared by all four labels; each text is set exactly as passed, including null.
     */
    private void setLabelText(String labelAp, String text) {
        Label bankNameLbl = this.getControl(labelAp);
        bankNameLbl.setText(text);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case EDITAP:
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String bankCardEditForm = (String) formShowParameter.getCustomParam("bankCardEditForm");
                // The primary key must have been passed as a Long, because it is cast directly.
                Long bankCardPK = (Long) formShowParameter.getCustomParam("bankCardPK");
                //点击编辑按钮时，弹出银行卡编辑页面
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId(bankCardEditForm);
                // The callback's action id is this view's entity id.
                baseShowParameter.setCloseCallBack(new CloseCallBack(this, getView().getEntityId()));
                baseShowParameter.setPkId(bankCardPK);
                baseShowParameter.setStatus(OperationStatus.EDIT);
                baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                this.getView().showForm(baseShowParameter);
                break;
            // Clicks on deleteap, or on any other key, do nothing here. Only editap is registered
            // for clicks.
            case "deleteap":
            default:
                break;
        }

    }
}
