/*
 * Stand-in for the host platform's API (not the platform): passes a model's import events to the plug-ins of its view (a model's service): beforeImportData, initImportData, afterImportData, and to bill plug-ins the pk of an imported row (convertPk).
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ModelEventProxy {

    private final List<AbstractFormPlugin> plugins;

    /** The proxy of the view's plug-ins (the view's own list, as its plug-ins change). */
    public ModelEventProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void fireBeforeImportData(BeforeImportDataEventArgs e) {
        new ArrayList<>(plugins).forEach(p -> p.beforeImportData(e));
    }

    public void fireInitImportData(InitImportDataEventArgs e) {
        new ArrayList<>(plugins).forEach(p -> p.initImportData(e));
    }

    public void fireAfterImportData(ImportDataEventArgs e) {
        new ArrayList<>(plugins).forEach(p -> p.afterImportData(e));
    }

    public void fireConvertPk(ConvertPkEvent e) {
        new ArrayList<>(plugins).stream().filter(p -> p instanceof AbstractBillPlugIn)
                .forEach(p -> ((AbstractBillPlugIn) p).convertPk(e));
    }
}
