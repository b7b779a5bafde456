/*
 * Stand-in for the host platform's API (not the platform): what an import's save chain knows of the request: its rows (as sent and as bill rows), options, app, operation, flags and the save that runs it.
 */
package kd.bos.form.impt.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.impt.AbstractSave;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.ImportMonitor;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataContext {

    private List<ImportBillData> importBillDatas = new ArrayList<>();
    private List<Map<String, Object>> sourceDatas = new ArrayList<>();
    private Map<String, Object> options = new HashMap<>();
    private Map<String, Object> requestData = new HashMap<>();
    private ImportMonitor importMonitor = new ImportMonitor();
    private String importType;
    private String keyFields;
    private String appId;
    private String formShowParameterAppId;
    private String operationNumber;
    private String dataConvertOrder;
    private String attDirPath;
    private boolean forUpdateMultiLangFields;
    private boolean firePropChanged;
    private boolean overrideEntry;
    private boolean onlyValidate;
    private List<AttachmentPanelAp> attachmentPanelAps;
    private AbstractSave abstractSave;
    private InitImportDataEventArgs initImportDataEventArgs;

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public List<Map<String, Object>> getSourceDatas() {
        return sourceDatas;
    }

    public void setSourceDatas(List<Map<String, Object>> sourceDatas) {
        this.sourceDatas = sourceDatas;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public Map<String, Object> getRequestData() {
        return requestData;
    }

    public void setRequestData(Map<String, Object> requestData) {
        this.requestData = requestData;
    }

    public ImportMonitor getImportMonitor() {
        return importMonitor;
    }

    public void setImportMonitor(ImportMonitor importMonitor) {
        this.importMonitor = importMonitor;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public boolean isForUpdateMultiLangFields() {
        return forUpdateMultiLangFields;
    }

    public void setForUpdateMultiLangFields(boolean forUpdateMultiLangFields) {
        this.forUpdateMultiLangFields = forUpdateMultiLangFields;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormShowParameterAppId(String formShowParameterAppId) {
        this.formShowParameterAppId = formShowParameterAppId;
    }

    public void setDataConvertOrder(String dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder;
    }

    public void setAttDirPath(String attDirPath) {
        this.attDirPath = attDirPath;
    }

    public void setFirePropChanged(boolean firePropChanged) {
        this.firePropChanged = firePropChanged;
    }

    public void setOverrideEntry(boolean overrideEntry) {
        this.overrideEntry = overrideEntry;
    }

    public void setOnlyValidate(boolean onlyValidate) {
        this.onlyValidate = onlyValidate;
    }

    public void setAttachmentPanelAps(List<AttachmentPanelAp> attachmentPanelAps) {
        this.attachmentPanelAps = attachmentPanelAps;
    }

    /** The save that runs the chain. */
    public void setAbstractSave(AbstractSave abstractSave) {
        this.abstractSave = abstractSave;
    }

    /** The InitImportData event the plug-ins got, with the rows as they left them. */
    public void setInitImportDataEventArgs(InitImportDataEventArgs initImportDataEventArgs) {
        this.initImportDataEventArgs = initImportDataEventArgs;
    }
}
