/*
 * Stand-in for the host platform's API (not the platform): the functions of the save that a step
 * of its chain calls back: the fields an update changes, the converter of source values, whether
 * each imported row raises afterImportData, and how the messages about one row merge into one.
 */
package kd.bos.form.impt.process;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface ImportDataSaveFunction {

    void setFuncGetNeedUpdateFields(Supplier<Set<String>> func);

    void setFuncGetDataConverter(Supplier<BiFunction<DynamicProperty, Object, Object>> func);

    void setFuncIsFireAfterImportData(BooleanSupplier func);

    void setFuncMergeCancelMessages(Function<List<String>, String> func);
}
