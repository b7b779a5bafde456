/*
 * Stand-in for the host platform's API (not the platform): raised as a row has been imported (its bill and source values), and to the view an import was started from when it ends (neither).
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObject dataEntity;
    private final transient Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, DynamicObject dataEntity, Map<String, Object> sourceData) {
        super(source);
        this.dataEntity = dataEntity;
        this.sourceData = sourceData;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
