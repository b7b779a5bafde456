/*
 * Refuses to open a bill unless at least one HR feature field supplied by a subclass is shown.
 * After data binding it looks up the control for each key from getHRFields and throws a business
 * exception when every one is missing or invisible.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;

public class AbstractHRFieldValidateBillPlugin extends HRCoreBaseBillEdit {

    protected Set<String> getHRFields() {
        // The default set is empty, which turns the check off; a null set from an override also
        // turns it off.
        return Sets.newHashSetWithExpectedSize(16);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.checkHRField();
    }

    /**
     * 卡片打开时，表单中需要至少有一个可见的HR特征字段，否则抛错。
     */
    private void checkHRField() {
        Set<String> hrFields = this.getHRFields();
        if (hrFields == null || hrFields.isEmpty()) {
            return;
        }
        boolean hasVisibleHRField = false;
        for (String hrField : hrFields) {
            Control control = this.getControl(hrField);
            if (control != null && !control.isInvisible()) {
                hasVisibleHRField = true;
                break;
            }
        }
        if (!hasVisibleHRField) {
            throw new KDBizException(ResManager.loadKDString("缺少HR特征字段。", "AbstractHRFieldValidateBillPlugin_1",
                    "hrmp-hbp-formplugin", new Object[0]));
        }
    }
}
