/*
 * Stand-in for the host platform's API (not the platform): closes a form from the server side, as the client would.
 */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;

public final class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    public static void closeClientForm(IFormView view) {
        view.close();
    }
}
