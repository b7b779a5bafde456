/*
 * Stand-in for the host platform's API (not the platform): groups of operations that lock each other out.
 */
package kd.bos.form.operate;

public final class MutexHelper {

    private MutexHelper() {
    }

    /** The lock group of the entity's operation: the operation itself. */
    public static String getMutexGroupId(String entityId, String operationKey) {
        return operationKey;
    }
}
