/*
 * Stand-in for the host platform's API (not the platform): creates the steps of an import's save chain for the view, in their order: the rows become bills (ConvertDataEntityProcess), then the bills are saved (SaveDataEntityProcess).
 */
package kd.bos.form.impt.process.factory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.impt.process.ImportDataProcess;
import kd.bos.form.impt.process.impl.ConvertDataEntityProcess;
import kd.bos.form.impt.process.impl.SaveDataEntityProcess;

public class ImportDataProcessFactory {

    public ImportDataProcessFactory(IFormView view) {
    }

    public List<ImportDataProcess> newInstances() {
        List<ImportDataProcess> processes = new ArrayList<>();
        processes.add(new SaveDataEntityProcess());
        processes.add(new ConvertDataEntityProcess());
        processes.sort(Comparator.comparing(ImportDataProcess::priority));
        return processes;
    }
}
