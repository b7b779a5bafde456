/*
 * Stand-in for the host platform's API (not the platform): what an import knows of the entity and the request.
 */
package kd.bos.form.impt.context;

public class MetadataContext {
}
