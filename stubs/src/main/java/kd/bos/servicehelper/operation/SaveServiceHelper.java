// Stand-in for the host platform's class: saves bills through the stand-in ORM; save alone writes
// without checks, saveOperate runs the save operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Writes the bills (new bills and rows get keys); returns the saved bills. */
    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
        return dataEntities;
    }

    /**
     * Writes data entities of the type (the type's tables: a type re-aliased by the caller writes to
     * its own tables), replacing their stored rows; returns them.
     */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        ORM.create().save(objs);
        return dataEntities;
    }

    /** The save operation (with its checks and the registered lifecycle facades) of the bills. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        if (option != null && Boolean.parseBoolean(option.getVariableValue("bos_save_appendentryrows", "false"))) {
            addStoredEntryRows(dataEntities);
        }
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }

    /**
     * Option bos_save_appendentryrows: a bill that is stored already keeps its stored entry rows,
     * and the rows it carries are added after them (a bill saved in parts, one batch of rows at a
     * time).
     */
    private static void addStoredEntryRows(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0) || "".equals(pk)) {
                continue;
            }
            DynamicObject[] stored = ORM.create().load(new Object[] {pk}, bill.getDynamicObjectType());
            if (stored == null || stored.length == 0 || stored[0] == null) {
                continue;
            }
            for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
                if (!(prop instanceof DynamicCollectionProperty)) {
                    continue;
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(bill);
                DynamicObjectCollection storedRows = (DynamicObjectCollection) prop.getValue(stored[0]);
                if (rows == null || storedRows == null || storedRows.isEmpty()) {
                    continue;
                }
                List<DynamicObject> newRows = new ArrayList<>(rows);
                rows.clear();
                rows.addAll(storedRows);
                rows.addAll(newRows);
            }
        }
    }
}
