/*
 * Stand-in for the host platform's API (not the platform): permissions, answered from tables that
 * the host (or a test acting as it) fills: the super users, and per user and entity a data rule
 * that the records the user may handle meet. With no rule, every record is permitted.
 */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {

    private static final Set<Long> SUPER_USERS = new HashSet<>();
    private static final Map<String, QFilter> DATA_RULES = new HashMap<>();

    private PermissionServiceHelper() {
    }

    public static void setSuperUser(long userId, boolean superUser) {
        if (superUser) {
            SUPER_USERS.add(userId);
        } else {
            SUPER_USERS.remove(userId);
        }
    }

    public static void setDataRule(long userId, String entity, QFilter rule) {
        DATA_RULES.put(userId + "|" + entity, rule);
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }

    public static boolean hasDataPermission(long userId, DynamicObject data) {
        QFilter rule = DATA_RULES.get(userId + "|" + data.getDataEntityType().getName());
        return rule == null || rule.test(data);
    }
}
