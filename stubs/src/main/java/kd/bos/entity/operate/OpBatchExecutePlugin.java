/*
 * Stand-in for the host platform's API (not the platform): the base of a progress form's plug-in that runs a batch task: it hears the ticks of the form's progress bar (progressbarap) and runs a task when asked.
 */
package kd.bos.entity.operate;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class OpBatchExecutePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl("progressbarap");
        if (bar != null && this instanceof ProgresssListener) {
            bar.addProgressListener((ProgresssListener) this);
        }
    }

    /** Runs the task; the stand-in runs it at once, to its end. */
    public void executeTask(OpBatchExecuter executer) {
        executer.execute();
    }

    /** The view that opened this form. */
    public IFormView getParentView() {
        return getView().getParentViewNoPlugin();
    }
}
