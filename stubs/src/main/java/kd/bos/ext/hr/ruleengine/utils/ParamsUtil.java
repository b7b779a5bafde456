/*
 * Stand-in for the host platform's API (not the platform): the parameters of rule scenes, as the rule engine's configuration (or a test acting as it) registers them: per scene, its input parameter groups and its output parameter groups, each group a map (number, name, children as JSON). The output groups asked for are those whose number is among the given keys (all when none are given).
 */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class ParamsUtil {

    private static final Map<Long, List<Map<String, String>>> INPUTS = new ConcurrentHashMap<>();
    private static final Map<Long, List<Map<String, String>>> OUTPUTS = new ConcurrentHashMap<>();

    private ParamsUtil() {
    }

    public static void register(Long sceneId, List<Map<String, String>> inputs, List<Map<String, String>> outputs) {
        INPUTS.put(sceneId, inputs);
        OUTPUTS.put(sceneId, outputs);
    }

    public static List<Map<String, String>> getInputParam(Long sceneId) {
        return new ArrayList<>(INPUTS.getOrDefault(sceneId, new ArrayList<>()));
    }

    public static List<Map<String, String>> getOutputParam(Long sceneId, String paramKeys) {
        List<String> keys = paramKeys == null || paramKeys.isEmpty() ? null : Arrays.asList(paramKeys.split(","));
        return OUTPUTS.getOrDefault(sceneId, new ArrayList<>()).stream()
                .filter(group -> keys == null || keys.contains(group.get("number")))
                .collect(Collectors.toList());
    }
}
