/*
 * Stand-in for the host platform's API (not the platform): permissions, answered from tables that
 * the host (or a test acting as it) fills: the super users; per user and entity a data rule that
 * the records the user may handle meet (with no rule, every record is permitted) and the
 * organizations the user may see (with none set, no limit); and the permission items granted per
 * user, app and entity.
 */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {

    private static final Set<Long> SUPER_USERS = new HashSet<>();
    private static final Map<String, QFilter> DATA_RULES = new HashMap<>();
    private static final Map<String, List<Long>> PERM_ORGS = new HashMap<>();
    private static final Set<String> GRANTED = new HashSet<>();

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

    public static void setPermOrgs(long userId, String entity, List<Long> orgIds) {
        PERM_ORGS.put(userId + "|" + entity, orgIds);
    }

    public static void grant(long userId, String appId, String entity, String permItemId, boolean granted) {
        if (granted) {
            GRANTED.add(userId + "|" + appId + "|" + entity + "|" + permItemId);
        } else {
            GRANTED.remove(userId + "|" + appId + "|" + entity + "|" + permItemId);
        }
    }

    /** The user's data rule on the entity, or null when there is none. */
    public static QFilter getDataRule(long userId, String entity) {
        return DATA_RULES.get(userId + "|" + entity);
    }

    /** The organizations the user may see on the entity, or null when there is no limit. */
    public static List<Long> getPermOrgs(long userId, String entity) {
        return PERM_ORGS.get(userId + "|" + entity);
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return GRANTED.contains(userId + "|" + appId + "|" + entity + "|" + permItemId);
    }

    /** Whether the user may view the entity (or page) in the app: the view item (47150e89000000ac) is granted. */
    public static boolean hasViewPermission(long userId, String appId, String entity) {
        return checkPermission(userId, appId, entity, "47150e89000000ac");
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }

    public static boolean hasDataPermission(long userId, DynamicObject data) {
        QFilter rule = DATA_RULES.get(userId + "|" + data.getDataEntityType().getName());
        return rule == null || rule.test(data);
    }
}
