/*
 * Stand-in for the host platform's API (not the platform): calls to the services of apps, answered by the handlers registered per (app, service, method); "*" stands for any app. A call with no handler fails. The host's own FormService.invokeAction is registered: it queues the action (args: pageId, key, method, params) on the client of that page.
 */
package kd.bos.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public final class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    static {
        register("*", "FormService", "invokeAction", DispatchServiceHelper::invokeAction);
    }

    private DispatchServiceHelper() {
    }

    /** Registers the handler of the method; null takes it away. */
    public static void register(String appId, String service, String method, Function<Object[], Object> handler) {
        if (handler == null) {
            HANDLERS.remove(appId + "/" + service + "/" + method);
        } else {
            HANDLERS.put(appId + "/" + service + "/" + method, handler);
        }
    }

    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... params) {
        Function<Object[], Object> handler = HANDLERS.get(appId + "/" + service + "/" + method);
        if (handler == null) {
            handler = HANDLERS.get("*/" + service + "/" + method);
        }
        if (handler == null) {
            throw new KDBizException("No service " + service + "." + method + " in app " + appId);
        }
        return handler.apply(params);
    }

    /** A call to a service of an app of a cloud; answered as invokeBOSServiceByAppId. */
    public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... params) {
        return invokeBOSServiceByAppId(appId, service, method, params);
    }

    private static Object invokeAction(Object[] params) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin((String) params[0]);
        if (view == null) {
            throw new KDBizException("No page " + params[0]);
        }
        view.getService(IClientViewProxy.class).addAction((String) params[2], params[3]);
        return null;
    }
}
