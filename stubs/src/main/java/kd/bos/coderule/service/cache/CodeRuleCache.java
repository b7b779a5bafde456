/*
 * Stand-in for the host platform's API (not the platform): the code rules of entities, as the host (or a test acting as it) sets them up; an entity with none has an empty list.
 */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;

public final class CodeRuleCache {

    private static final Map<String, List<CodeRuleInfo>> RULES = new ConcurrentHashMap<>();

    private CodeRuleCache() {
    }

    /** Sets the entity's code rules; null takes them away. */
    public static void setCodeRules(String entityId, List<CodeRuleInfo> rules) {
        if (rules == null) {
            RULES.remove(entityId);
        } else {
            RULES.put(entityId, rules);
        }
    }

    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityId) {
        return new ArrayList<>(RULES.getOrDefault(entityId, new ArrayList<>()));
    }
}
