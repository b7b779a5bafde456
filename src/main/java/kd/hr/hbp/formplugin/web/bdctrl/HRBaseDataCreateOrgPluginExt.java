/*
 * Extends the base-data create-org plugin and passes import handling straight to the parent, so
 * its behaviour matches the parent plugin.
 */
package kd.hr.hbp.formplugin.web.bdctrl;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataCreateOrgPlugin;

public final class HRBaseDataCreateOrgPluginExt extends BaseDataCreateOrgPlugin {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs evt) {
        super.beforeImportData(evt);
    }
}
