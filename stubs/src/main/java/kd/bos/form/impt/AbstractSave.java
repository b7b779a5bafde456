/*
 * Stand-in for the host platform's API (not the platform): the save step of an import: saves the
 * rows of a request through a chain of processes (ImportDataProcessFactory: the rows become bills,
 * then the entity's operation saves them) on a view of the entity's form (new data), and answers
 * with the chain's result: a row per request row ({dindex, id, success, ...}). Before the chain,
 * each row's pk may be given by the plug-ins (ConvertPkEvent) and the plug-ins get the rows
 * (InitImportData), unless the import only updates multi-language fields. A base-data value given
 * as a map ({id}, {number}, {name}, or {importprop: the key to use}) finds its row by the keys in the
 * order dataConvertOrder names; a text date is read in its field's format.
 */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.form.impt.process.ImportDataProcess;
import kd.bos.form.impt.process.ImportDataSaveFunction;
import kd.bos.form.impt.process.factory.ImportDataProcessFactory;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public abstract class AbstractSave extends AbstractOperateWebApi {

    /** The keys by which a base-data value finds its row, in order. */
    protected String dataConvertOrder = "id,number,name";
    private IFormView view;
    private InitImportDataEventArgs initImportDataEventArgs;

    @Override
    public void initialize(String formId, Map<String, Object> requestData) {
        super.initialize(formId, requestData);
        view = null;
    }

    /** The view of the entity's form the rows are imported through, opened on first use. */
    public IFormView getView() {
        if (view == null) {
            view = FormView.open(createShowParameter());
        }
        return view;
    }

    protected FormShowParameter createShowParameter() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        return parameter;
    }

    @Override
    public ApiResult execute() {
        ImportRequestDataResolve request = new ImportRequestDataResolve(requestData);
        List<Map<String, Object>> rows = request.getSourceDatas();
        if (rows.isEmpty()) {
            return ApiResult.fail("No rows in the request (data or datas)");
        }
        MetadataContext metadataContext = new MetadataContext();
        metadataContext.setSourceDatas(rows);
        metadataContext.setOptions(request.getOptions());
        metadataContext.setRequestData(requestData);
        metadataContext.setOperationNumber(request.getOperationNumber(getOperationNumber()));
        metadataContext.setForUpdateMultiLangFields(request.isForUpdateMultiLangFields());
        metadataContext.setImportMonitor(request.getImportMonitor());
        metadataContext.setAbstractSave(this);
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ConvertPkEvent convertPk = new ConvertPkEvent(getView(), getOperationNumber(), rows.get(i));
            fireConvertPkEvent(convertPk);
            if (convertPk.getPK() != null) {
                rows.get(i).put("id", convertPk.getPK());
            }
            bills.add(new ImportBillData(i, rows.get(i)));
        }
        metadataContext.setImportBillDatas(bills);
        clearInitImportDataArgs();
        ModelEventProxy events = getView().getModel().getService(ModelEventProxy.class);
        if (events != null && !request.isForUpdateMultiLangFields()) {
            InitImportDataEventArgs init = new InitImportDataEventArgs(getView().getModel(), rows, request.getOptions(), dataConvertOrder);
            events.fireInitImportData(init);
            setInitImportDataEventArgs(init);
            metadataContext.setInitImportDataEventArgs(init);
        }
        ResultContext resultContext = new ResultContext();
        List<ImportDataProcess> processes = new ImportDataProcessFactory(getView()).newInstances();
        for (ImportDataProcess process : processes) {
            if (process instanceof ImportDataSaveFunction) {
                ((ImportDataSaveFunction) process).setFuncGetNeedUpdateFields(this::getNeedUpdateFields);
                ((ImportDataSaveFunction) process).setFuncGetDataConverter(this::getDataConverter);
                ((ImportDataSaveFunction) process).setFuncIsFireAfterImportData(this::isFireAfterImportData);
                ((ImportDataSaveFunction) process).setFuncMergeCancelMessages(this::mergeCancelMessages);
            }
            process.init(getView(), metadataContext, resultContext);
        }
        try {
            processes.forEach(process -> process.process(getView(), metadataContext, resultContext));
        } catch (RuntimeException e) {
            resultContext.setApiResult(ApiResult.ex(e, SystemParamServiceHelper.isShowStackTrace()));
        }
        return resultContext.getApiResult();
    }

    /** Gives the event to the plug-ins of the view, which may set the row's pk. */
    protected void fireConvertPkEvent(ConvertPkEvent e) {
        ModelEventProxy events = getView().getModel().getService(ModelEventProxy.class);
        if (events != null) {
            events.fireConvertPk(e);
        }
    }

    protected void clearInitImportDataArgs() {
        initImportDataEventArgs = null;
    }

    protected void setInitImportDataEventArgs(InitImportDataEventArgs args) {
        initImportDataEventArgs = args;
    }

    /** The InitImportData event the plug-ins got last, or null. */
    protected InitImportDataEventArgs getInitImportDataEventArgs() {
        return initImportDataEventArgs;
    }

    /** The fields an update of a stored bill changes: the request's columns (colIds), or all when it names none. */
    @SuppressWarnings("unchecked")
    protected Set<String> getNeedUpdateFields() {
        Object cols = requestData.get("colIds");
        return cols instanceof Iterable ? toSet((Iterable<String>) cols) : null;
    }

    /** Turns a row's value into the value of the field; see the head of the file. */
    @SuppressWarnings("unchecked")
    protected BiFunction<DynamicProperty, Object, Object> getDataConverter() {
        return (property, value) -> {
            if (value instanceof Map && property instanceof BasedataProp) {
                Map<String, Object> ref = (Map<String, Object>) value;
                String[] keys = ref.get("importprop") != null ? new String[]{(String) ref.get("importprop")} : dataConvertOrder.split(",");
                for (String key : keys) {
                    if (ref.get(key) != null) {
                        DynamicObject[] found = BusinessDataServiceHelper.load(property.getBaseEntityId(), null,
                                new QFilter[]{new QFilter(key, "=", ref.get(key))});
                        if (found.length == 0) {
                            throw new KDBizException(String.format("No %s with %s %s", property.getBaseEntityId(), key, ref.get(key)));
                        }
                        return found[0];
                    }
                }
                return null;
            }
            if (value instanceof Map && property instanceof MuliLangTextProp) {
                return LocaleString.fromMap((Map<String, String>) value);
            }
            if (value instanceof String && property instanceof DateTimeProp && !((String) value).isEmpty()) {
                try {
                    return ((DateTimeProp) property).getDateFormat().parse((String) value);
                } catch (java.text.ParseException e) {
                    throw new KDBizException(String.format("%s is no date", value));
                }
            }
            return value;
        };
    }

    /** Whether each imported row raises afterImportData: not when the import only updates multi-language fields. */
    protected boolean isFireAfterImportData() {
        return !new ImportRequestDataResolve(requestData).isForUpdateMultiLangFields();
    }

    /** The messages about one row, one a line. */
    protected String mergeCancelMessages(List<String> messages) {
        return String.join("\n", messages);
    }

    private static Set<String> toSet(Iterable<String> values) {
        Set<String> set = new HashSet<>();
        values.forEach(set::add);
        return set;
    }
}
