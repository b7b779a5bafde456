/*
 * Stand-in for the host platform's API (not the platform): opens apps and their pages: the page
 * given, else the app's home page (the params' appmainnumber), is shown from the view in the app,
 * with the app's name (appname) as its caption.
 */
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class OpenPageUtils {

    private OpenPageUtils() {
    }

    public static void openAppAndPage(String appId, String pageFormId, Map<String, Object> params, IFormView view) {
        String formId = pageFormId != null ? pageFormId : (String) params.get("appmainnumber");
        if (formId == null) {
            throw new KDBizException("App " + appId + " has no home page");
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        parameter.setCaption((String) params.get("appname"));
        view.showForm(parameter);
    }
}
