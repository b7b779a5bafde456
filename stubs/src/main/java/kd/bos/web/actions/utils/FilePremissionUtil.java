/*
 * Stand-in for the host platform's API (not the platform): whether the user may act on a panel's attachments: the entity's permission item is granted to the user in the form's app.
 */
package kd.bos.web.actions.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class FilePremissionUtil {

    private FilePremissionUtil() {
    }

    public static boolean hasAttachmentOpPermission(String entity, String permItemId, IFormView view, boolean showTip,
                                                    String attachKey, IClientViewProxy proxy) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), entity, permItemId);
    }
}
