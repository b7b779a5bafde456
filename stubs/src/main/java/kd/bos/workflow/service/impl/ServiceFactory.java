/*
 * Stand-in for the host platform's workflow engine (not the platform): hands out the engine's one
 * WorkflowService.
 */
package kd.bos.workflow.service.impl;

import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.service.WorkflowService;

public final class ServiceFactory {

    private static final ManagementService MANAGEMENT_SERVICE = new ManagementService();
    private static final WorkflowService WORKFLOW_SERVICE = () -> MANAGEMENT_SERVICE;

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        return type == WorkflowService.class ? WORKFLOW_SERVICE : null;
    }
}
