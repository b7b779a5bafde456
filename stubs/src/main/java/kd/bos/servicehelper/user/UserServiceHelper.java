/*
 * Stand-in for the host platform's API (not the platform): the platform's users, the rows of bos_user.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The current user's row. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /** The avatar (picture) of each user that has a row, by user id. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean thumbnail) {
        Map<Long, String> avatars = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            if (user != null) {
                avatars.put(userId, user.getString("picturefield"));
            }
        }
        return avatars;
    }
}
