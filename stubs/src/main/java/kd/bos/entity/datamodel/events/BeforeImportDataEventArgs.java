/*
 * Stand-in for the host platform's API (not the platform): raised before one imported row becomes data, or before an import starts (no row); plug-ins may change the row's source values or the import's options, or cancel it.
 */
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeImportDataEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> sourceData;
    private final transient Map<String, Object> option;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        this(source, sourceData, new HashMap<>());
    }

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    /** The import's options. */
    public Map<String, Object> getOption() {
        return option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
