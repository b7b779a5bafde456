/*
 * When an edit form is about to open, runs the HR certificate check after the base edit form's own
 * pre-open handling, passing it the show parameter and the event args.
 */
package kd.hr.hbp.formplugin.web.cert;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class HRCertCheckEdit extends HRDataBaseEdit {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);
    }

}
