/*
 * Shows a formula read-only in the preview editor control, taking the expression and its keys from
 * the form's custom parameters "content" and "keys" before data binding.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class FormulaShowPreviewPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String formulaExp = (String) this.getView().getFormShowParameter().getCustomParam("content");
        // With no content, nothing is sent and the editor stays empty.
        if (HRStringUtils.isEmpty(formulaExp)) {
            return;
        }
        // The keys map is passed through as it arrives and may be null.
        Map<String, Object> keys = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("keys");
        initEditor(formulaExp, keys);
    }

    private void initEditor(String formulaExp, Map<String, Object> keys) {
        CustomControl showEditor = this.getView().getControl("formulapreview");
        Map<String, Object> data = new HashMap<>();
        data.put("key", keys);
        data.put("method", "setValue");
        data.put("value", formulaExp);
        data.put("date", String.valueOf(new Date().getTime()));
        // Read-only is always set, so the preview can never edit the formula.
        data.put("readOnly", "true");
        showEditor.setData(data);
    }

}
