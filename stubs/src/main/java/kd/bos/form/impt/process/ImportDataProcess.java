/*
 * Stand-in for the host platform's API (not the platform): a step of an import's save chain: initialized, then run, with the chain's view and contexts.
 */
package kd.bos.form.impt.process;

import kd.bos.form.IFormView;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;

public interface ImportDataProcess {

    ImportDataProcessPriority priority();

    void init(IFormView view, MetadataContext metadataContext, ResultContext resultContext);

    void process(IFormView view, MetadataContext metadataContext, ResultContext resultContext);
}
