/*
 * Stand-in for the host platform's workflow API (not the platform): a dynamic approval scheme of a process definition.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class DynamicConfigSchemeEntity {

    private final Long id;

    public DynamicConfigSchemeEntity(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
