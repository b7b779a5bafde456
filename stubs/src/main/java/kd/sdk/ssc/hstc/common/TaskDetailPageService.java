/*
 * Stand-in for the task-center SDK's API (another product's, not available here): the task-detail
 * page's service. A page whose task is still pending (custom param "ifPending") is updated in
 * place by refreshing it; otherwise it is closed. Closing the page does not ask about unsaved
 * changes.
 */
package kd.sdk.ssc.hstc.common;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.sdk.ssc.hstc.util.ObjectUtils;

public final class TaskDetailPageService {

    private static final TaskDetailPageService INSTANCE = new TaskDetailPageService();

    private TaskDetailPageService() {
    }

    public static TaskDetailPageService getInstance() {
        return INSTANCE;
    }

    public boolean ifUpdateCurrentView(IFormView view) {
        return ObjectUtils.getBooleanValOfObject(view.getFormShowParameter().getCustomParam("ifPending"));
    }

    public void updateCurrentView(IFormView view) {
        view.invokeOperation("refresh");
    }

    public void closeCurrentView(IFormView view) {
        view.close();
    }

    public void beforeClosed(IFormView view, BeforeClosedEvent e) {
        e.setCheckDataChange(false);
    }
}
