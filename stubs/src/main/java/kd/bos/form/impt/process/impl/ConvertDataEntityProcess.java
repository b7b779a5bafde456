/*
 * Stand-in for the host platform's API (not the platform): the step of an import that makes the
 * rows bills. A row whose id is a stored bill updates the fields of that bill the import changes
 * (the save's need-update fields; all of the row's when it names none); any other row makes a new
 * bill, with a new id when it has none. Each value goes through the save's converter; keys that are
 * no field of the entity are left out. A row whose values fail gets their messages, merged, as its
 * failed result; a converted row's bill and pk go to the result context, and the form's plug-ins
 * get afterImportData for it when the save says so.
 */
package kd.bos.form.impt.process.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.form.impt.process.ImportDataSaveFunction;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertDataEntityProcess extends AbstractImportDataProcess implements ImportDataSaveFunction {

    private Supplier<Set<String>> needUpdateFields;
    private Supplier<BiFunction<DynamicProperty, Object, Object>> dataConverter;
    private BooleanSupplier fireAfterImportData;
    private Function<List<String>, String> mergeMessages;

    @Override
    public ImportDataProcessPriority priority() {
        return ImportDataProcessPriority.CONVERT_DATA_ENTITY;
    }

    @Override
    public void doProcess() {
        MainEntityType type = formView.getModel().getDataEntityType();
        BiFunction<DynamicProperty, Object, Object> converter = dataConverter.get();
        ModelEventProxy events = formView.getModel().getService(ModelEventProxy.class);
        for (ImportBillData row : metadataContext.getImportBillDatas()) {
            Object id = row.getData().get("id");
            DynamicObject stored = StringUtils.isBlank(id) ? null : BusinessDataServiceHelper.loadSingle(id, type.getName());
            Set<String> updated = stored == null ? null : needUpdateFields.get();
            DynamicObject bill = stored == null ? new DynamicObject(type) : stored;
            List<String> messages = new ArrayList<>();
            for (Map.Entry<String, Object> value : row.getData().entrySet()) {
                DynamicProperty property = type.getProperty(value.getKey());
                if (property == null || updated != null && !updated.contains(value.getKey())) {
                    continue;
                }
                try {
                    bill.set(value.getKey(), converter.apply(property, value.getValue()));
                } catch (RuntimeException e) {
                    messages.add(String.format("%s: %s", property.getDisplayName(), e.getMessage()));
                }
            }
            if (bill.getLong("id") == 0L) {
                bill.set("id", ID.genLongId());
            }
            SingleBillResult result = new SingleBillResult(row.getIndex(), bill.getPkValue());
            result.setSuccess(messages.isEmpty());
            if (messages.isEmpty()) {
                resultContext.getBillObjs().add(bill);
                resultContext.getPkIds().add(String.valueOf(bill.getPkValue()));
                if (events != null && fireAfterImportData.getAsBoolean()) {
                    events.fireAfterImportData(new ImportDataEventArgs(formView.getModel(), bill, row.getData()));
                }
            } else {
                result.setMessage(mergeMessages.apply(messages));
            }
            resultContext.getSingleBillResult().add(result);
        }
    }

    @Override
    public void setFuncGetNeedUpdateFields(Supplier<Set<String>> func) {
        this.needUpdateFields = func;
    }

    @Override
    public void setFuncGetDataConverter(Supplier<BiFunction<DynamicProperty, Object, Object>> func) {
        this.dataConverter = func;
    }

    @Override
    public void setFuncIsFireAfterImportData(BooleanSupplier func) {
        this.fireAfterImportData = func;
    }

    @Override
    public void setFuncMergeCancelMessages(Function<List<String>, String> func) {
        this.mergeMessages = func;
    }
}
