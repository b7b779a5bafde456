/*
 * Stand-in for the host platform's API (not the platform): the platform's plug-in that controls
 * the creating organization of base data. On import, a row that names no creating organization
 * ("createorg") is created by the current user's organization.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BaseDataCreateOrgPlugin extends AbstractFormPlugin {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs evt) {
        evt.getSourceData().putIfAbsent("createorg", RequestContext.get().getOrgId());
    }
}
