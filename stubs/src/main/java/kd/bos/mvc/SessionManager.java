/*
 * Stand-in for the host platform's API (not the platform): the views open in the session, by page id and also by app id + page id.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The stand-in serves every thread as a request thread, so there is nothing to mark. */
    public void setRequestThread(boolean requestThread) {
    }

    /** The view of the page; the stand-in's views always carry their plug-ins. */
    public IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
        String appId = view.getFormShowParameter().getAppId();
        if (appId != null) {
            views.put(appId + view.getPageId(), view);
        }
    }

    public void remove(IFormView view) {
        views.values().removeIf(v -> v == view);
    }
}
