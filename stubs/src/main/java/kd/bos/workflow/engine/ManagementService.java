/*
 * Stand-in for the host platform's workflow engine (not the platform): the dynamic approval
 * schemes of process definitions and their models (JSON), as the host (or a test acting as it)
 * adds (or removes) them.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

public class ManagementService {

    private final Map<Long, List<DynamicConfigSchemeEntity>> schemes = new ConcurrentHashMap<>();
    private final Map<Long, String> models = new ConcurrentHashMap<>();

    public void addDynamicConfigScheme(Long procDefId, Long schemeId, String modelJson) {
        schemes.computeIfAbsent(procDefId, k -> new ArrayList<>()).add(new DynamicConfigSchemeEntity(schemeId));
        models.put(schemeId, modelJson);
    }

    public void removeDynamicConfigSchemes(Long procDefId) {
        schemes.remove(procDefId);
    }

    public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByProcDefId(Long procDefId, boolean withModel) {
        return new ArrayList<>(schemes.getOrDefault(procDefId, new ArrayList<>()));
    }

    public String getDynamicConfigSchemeModelString(Long schemeId) {
        return models.get(schemeId);
    }
}
