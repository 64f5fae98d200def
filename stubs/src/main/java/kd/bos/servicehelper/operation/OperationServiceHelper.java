// Stand-in for the host platform's class: runs an operation of an entity type (by its key, see
// EntityMetadataCache.getDataEntityOperate) on data entities or on the bills with the given keys:
// the operation service of the operation's type (settings section "operationServices", e.g.
// "save": kd.bos.service.operation.Save) runs it with the registered lifecycle facades (see
// kd.bos.service.operation.EntityOperateService). An operation the type does not have, or whose
// type has no service, fails.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.HostSettings;
import kd.bos.service.operation.EntityOperateService;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return invoke(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        return invoke(operationKey, entityNumber, pkIds, option);
    }

    private static OperationResult invoke(String operationKey, String entityNumber, Object[] dataEntitiesOrPks,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operateMeta = type == null ? null : EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        String serviceClass = operateMeta == null ? null
                : HostSettings.getClassName("operationServices", (String) operateMeta.get("type"));
        if (serviceClass == null) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(String.format("%s has no operation %s that the stand-in host can run.", entityNumber,
                    operationKey));
            return result;
        }
        EntityOperateService service;
        try {
            service = (EntityOperateService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the operation service " + serviceClass, e);
        }
        service.initialize(type, operateMeta, option);
        return service.invokeOperation(dataEntitiesOrPks);
    }
}
