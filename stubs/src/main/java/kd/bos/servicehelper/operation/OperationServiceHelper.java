/*
 * Stand-in for the host platform's API (not the platform): runs an entity's operation outside a
 * form. The work of an operation is the handler registered for (entity, operation key), as the
 * entity's operation plug-ins would do it ("*" stands for any entity); an operation with no
 * handler fails, as one the entity does not have. Given primary keys, the objects are loaded from
 * the store first.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {

    /** The work of one operation on the given objects. */
    public interface Operation {

        OperationResult execute(DynamicObject[] objects, OperateOption option);
    }

    private static final Map<String, Operation> OPERATIONS = new ConcurrentHashMap<>();

    private OperationServiceHelper() {
    }

    /** Registers the work of the operation; null takes it away. */
    public static void register(String entity, String operateKey, Operation operation) {
        if (operation == null) {
            OPERATIONS.remove(entity + "/" + operateKey);
        } else {
            OPERATIONS.put(entity + "/" + operateKey, operation);
        }
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects,
                                                 OperateOption option) {
        Operation operation = OPERATIONS.getOrDefault(entity + "/" + operateKey, OPERATIONS.get("*/" + operateKey));
        if (operation == null) {
            OperationResult result = new OperationResult();
            result.setMessage("No operation " + operateKey + " on entity " + entity);
            return result;
        }
        return operation.execute(objects, option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] objects = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            objects[i] = BusinessDataServiceHelper.loadSingle(pks[i], entity);
        }
        return executeOperate(operateKey, entity, objects, option);
    }
}
