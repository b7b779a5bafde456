/*
 * Fills a read-only contact card from custom parameters given by the opening form. The background
 * image, name, relation and mobile number are copied into the card panel and its labels before
 * data binding. Each value is shown exactly as passed, including null, and the plugin registers no
 * click handling.
 */
package kd.hr.hbp.formplugin.web.control;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class ContactsPlugin extends HRDynamicFormBasePlugin implements ICloseCallBack {

    private static final String CARDFLEXPANELAP = "cardflexpanelap";

    private static final String NAMEAP = "nameap";

    private static final String RELATIONCODEAP = "relationap";

    private static final String PHONEAP = "phoneap";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        setContactsCard();
    }

    private void setContactsCard() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //联系人卡片背景图片
        String bgImageKey = (String) formShowParameter.getCustomParam("contactsBGImageKey");
        Container contactsCardPanel = this.getControl(CARDFLEXPANELAP);
        contactsCardPanel.setBackgroundImg(bgImageKey);

        //姓名
        String contactsName = (String) formShowParameter.getCustomParam("contactsName");
        Label nameLbl = this.getControl(NAMEAP);
        nameLbl.setText(contactsName);

        //关系
        String contactsRelation = (String) formShowParameter.getCustomParam("contactsRelation");
        // The relation label's key is relationap, held in the RELATIONCODEAP constant.
        Label relationapLbl = this.getControl(RELATIONCODEAP);
        relationapLbl.setText(contactsRelation);

        //手机号码
        String contactsTelephone = (String) formShowParameter.getCustomParam("contactsTelephone");
        Label phoneLbl = this.getControl(PHONEAP);
        phoneLbl.setText(contactsTelephone);
    }
}
