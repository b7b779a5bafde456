/*
 * Stand-in for the host platform's API (not the platform): raised before one imported row becomes data; plug-ins may change the row's source values or cancel it.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeImportDataEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
