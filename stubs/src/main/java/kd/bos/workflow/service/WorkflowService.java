/*
 * Stand-in for the host platform's workflow engine (not the platform): the engine's services.
 */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.ManagementService;

public interface WorkflowService {

    ManagementService getManagementService();
}
