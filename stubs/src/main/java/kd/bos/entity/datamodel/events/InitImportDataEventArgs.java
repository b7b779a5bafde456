/*
 * Stand-in for the host platform's API (not the platform): raised before an import saves its rows: the source rows (which plug-ins may change), the import's options and the order base-data values are found by.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<Map<String, Object>> sourceDataList;
    private final transient Map<String, Object> option;
    private final String dataConvertOrder;

    public InitImportDataEventArgs(Object model, List<Map<String, Object>> sourceDataList, Map<String, Object> option,
                                   String dataConvertOrder) {
        super(model);
        this.sourceDataList = sourceDataList;
        this.option = option;
        this.dataConvertOrder = dataConvertOrder;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public String getDataConvertOrder() {
        return dataConvertOrder;
    }
}
