/*
 * Stand-in for the host platform's API (not the platform): reads the parts of an import request:
 * the rows ("datas", or one row "data"), the app ("appid", "formShowParameterAppId"), the monitor
 * ("importMonitor") and the options ("option"): importtype, KeyFields, callOperationNumber (the
 * operation that saves the rows), and the flags forUpdateMultiLangFields, firePropChanged,
 * overrideEntry, onlyValidate and the attachments' folder attDirPath.
 */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportRequestDataResolve {

    private final Map<String, Object> requestData;

    public ImportRequestDataResolve(Map<String, Object> requestData) {
        this.requestData = requestData;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getSourceDatas() {
        Object datas = requestData.get("datas");
        if (datas instanceof List) {
            return (List<Map<String, Object>>) datas;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (requestData.get("data") instanceof Map) {
            rows.add((Map<String, Object>) requestData.get("data"));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getOptions() {
        Object option = requestData.get("option");
        return option instanceof Map ? (Map<String, Object>) option : new HashMap<>();
    }

    public String getImportType() {
        return (String) getOptions().get("importtype");
    }

    public String getKeyFields() {
        return (String) getOptions().get("KeyFields");
    }

    public String getAppId() {
        return (String) requestData.get("appid");
    }

    public String getFormShowParameterAppId() {
        return (String) requestData.get("formShowParameterAppId");
    }

    /** The operation the options name, else the one given. */
    public String getOperationNumber(String defaultNumber) {
        Object number = getOptions().get("callOperationNumber");
        return number == null || number.toString().isEmpty() ? defaultNumber : number.toString();
    }

    public boolean isForUpdateMultiLangFields() {
        return flag("forUpdateMultiLangFields");
    }

    public boolean isFirePropChanged() {
        return flag("firePropChanged");
    }

    public boolean isOverrideEntry() {
        return flag("overrideEntry");
    }

    public boolean isOnlyValidate() {
        return flag("onlyValidate");
    }

    public String getAttDirPath() {
        return (String) getOptions().get("attDirPath");
    }

    /** The request's monitor, or a new one. */
    public ImportMonitor getImportMonitor() {
        Object monitor = requestData.get("importMonitor");
        return monitor instanceof ImportMonitor ? (ImportMonitor) monitor : new ImportMonitor();
    }

    private boolean flag(String option) {
        return "true".equals(String.valueOf(getOptions().get(option)));
    }
}
