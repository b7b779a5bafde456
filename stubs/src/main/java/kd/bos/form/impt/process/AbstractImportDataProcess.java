/*
 * Stand-in for the host platform's API (not the platform): a step of an import's save chain; running it takes the chain's view and contexts, then does its work (doProcess).
 */
package kd.bos.form.impt.process;

import kd.bos.form.IFormView;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractImportDataProcess implements ImportDataProcess {

    protected final Log log = LogFactory.getLog(getClass());
    protected IFormView formView;
    protected MetadataContext metadataContext;
    protected ResultContext resultContext;

    @Override
    public void init(IFormView view, MetadataContext metadataContext, ResultContext resultContext) {
        this.formView = view;
        this.metadataContext = metadataContext;
        this.resultContext = resultContext;
    }

    @Override
    public void process(IFormView view, MetadataContext metadataContext, ResultContext resultContext) {
        init(view, metadataContext, resultContext);
        doProcess();
    }

    public abstract void doProcess();
}
