// Stand-in for the host platform's class: runs the standard operations of an entity: "save"
// (see SaveServiceHelper.saveOperate) and "delete" (the bills with the given keys, with their
// rows). Another operation key is not known to the stand-in host and fails.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        if ("save".equals(operationKey)) {
            return SaveServiceHelper.saveOperate(entityNumber, dataEntities, option);
        }
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return executeOperate(operationKey, entityNumber, pks, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"delete".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage(String.format("The operation %s of %s is not supported by the stand-in host.", operationKey,
                    entityNumber));
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String pkName = type.getPrimaryKey().getName();
        QFilter filter = new QFilter(pkName, "in", Arrays.asList(pkIds));
        List<Object> found = new ArrayList<>();
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("OperationServiceHelper.delete", entityNumber, pkName, new QFilter[] {filter})) {
            for (Row row : ds) {
                found.add(row.get(0));
            }
        }
        orm.delete(entityNumber, new QFilter[] {filter});
        result.setSuccessPkIds(found);
        result.setSuccess(found.size() == pkIds.length);
        return result;
    }
}
