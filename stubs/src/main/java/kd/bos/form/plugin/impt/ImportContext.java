/*
 * Stand-in for the host platform's API (not the platform): the context of an import: the entity,
 * the options the user chose (importtype, KeyFields, ...), the import's page (the view it was
 * started from, opened from the entity's list), its files by url, each with the rows read from it
 * (its data queue, the rows not yet saved) and its log, and the import's monitor. The stand-in reads
 * a file whole when it is added, so its resolving is then complete.
 * run(plug-in) is the host's import task: the list that opened the page gets beforeImportData with
 * the options, the plug-in gets this context (setContext) and imports (importData), and the list
 * gets afterImportData.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.impt.ImportMonitor;
import kd.bos.mvc.form.FormView;

public class ImportContext {

    private final String billFormId;
    private final FormView view;
    private final Map<String, Object> option = new HashMap<>();
    private final Map<String, Queue<ImportBillData>> dataQueues = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final ImportMonitor importMonitor = new ImportMonitor();

    /** An import into the entity from the page (may be null), with the options chosen. */
    public ImportContext(String billFormId, FormView view, Map<String, Object> options) {
        this.billFormId = billFormId;
        this.view = view;
        if (options != null) {
            option.putAll(options);
        }
    }

    /** Adds a file, with the rows read from it. */
    public void addFile(String url, List<ImportBillData> rows) {
        dataQueues.put(url, new LinkedList<>(rows));
        loggers.put(url, new ImportLogger());
    }

    /** The host's import task with the plug-in; see the head of the file. */
    public void run(BatchImportPlugin plugin) throws Throwable {
        IFormView opener = view == null ? null : view.getParentViewNoPlugin();
        ModelEventProxy events = opener == null ? null : opener.getModel().getService(ModelEventProxy.class);
        if (events != null) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(opener, null, option);
            events.fireBeforeImportData(before);
            if (before.isCancel()) {
                return;
            }
        }
        plugin.setContext(RequestContext.get(), this, new ArrayList<>()).importData();
        if (events != null) {
            events.fireAfterImportData(new ImportDataEventArgs(opener, null, null));
        }
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The app whose rights the import checks: the page's, else the entity's. */
    public String getCheckRightAppId() {
        FormShowParameter parameter = view == null ? null : view.getFormShowParameter();
        if (parameter == null) {
            return EntityMetadataCache.getDataEntityType(billFormId).getAppId();
        }
        return parameter.getCheckRightAppId() != null ? parameter.getCheckRightAppId() : parameter.getAppId();
    }

    /** The app the page was shown in. */
    public String getFormShowParameterAppId() {
        return view == null ? null : view.getFormShowParameter().getAppId();
    }

    public Set<String> getAllUrls() {
        return dataQueues.keySet();
    }

    /** Whether the file has been read: the stand-in reads a file whole when it is added. */
    public boolean isResolveComplete(String url) {
        return dataQueues.containsKey(url);
    }

    /** The rows of the file not yet taken for saving. */
    public Queue<ImportBillData> getDataQueue(String url) {
        return dataQueues.get(url);
    }

    /** The log of the file. */
    public ImportLogger getLogger(String url) {
        return loggers.get(url);
    }

    public ImportMonitor getImportMonitor() {
        return importMonitor;
    }

    /** The operation that saves the imported rows: the entity's save. */
    public String getOpSaveKey() {
        return "save";
    }
}
