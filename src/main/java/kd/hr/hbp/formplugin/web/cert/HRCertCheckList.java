/*
 * Before a list opens, runs the HR certificate check after the standard list pre-open handling.
 */
package kd.hr.hbp.formplugin.web.cert;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;

public final class HRCertCheckList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

        // Lists opened in lookup mode return here and skip the certificate check entirely.
        if (listShowParameter.isLookUp()) {
            return;
        }

        HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);
    }

}
