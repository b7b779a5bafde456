/*
 * Stand-in for the host platform's API (not the platform): passes a model's events to the plug-ins.
 */
package kd.bos.entity.datamodel.events;

public class ModelEventProxy {
}
