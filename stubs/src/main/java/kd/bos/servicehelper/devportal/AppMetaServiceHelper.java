/*
 * Stand-in for the host platform's API (not the platform): saves the metadata of apps: the app's bos_devportal_bizapp row goes to the store; the answer says whether it was saved, and why not.
 */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.SaveServiceHelper;

public final class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    public static Map<String, Object> save(DynamicObject app) {
        Map<String, Object> result = new HashMap<>();
        String number = app.getString("number");
        result.put("success", number != null && !number.isEmpty());
        if (number == null || number.isEmpty()) {
            result.put("message", "The app has no number.");
        } else {
            SaveServiceHelper.save(new DynamicObject[]{app});
        }
        return result;
    }
}
