// Stand-in for the host platform's class: saves bills through the stand-in ORM. The save
// operation checks the must-input fields (of the head and of every entry row) and saves the
// bills that pass; save alone writes without checks.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Writes the bills (new bills and rows get keys); returns the saved bills. */
    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            List<String> missing = new ArrayList<>();
            checkMustInput(bill, missing);
            if (missing.isEmpty()) {
                valid.add(bill);
                continue;
            }
            for (String field : missing) {
                OperateErrorInfo error = new OperateErrorInfo("save.mustinput", ErrorLevel.Error, bill.getPkValue());
                error.setMessage(String.format("\"%s\" must be entered.", field));
                result.addErrorInfo(error);
            }
        }
        if (!valid.isEmpty()) {
            DynamicObject[] toSave = valid.toArray(new DynamicObject[0]);
            if (option != null && Boolean.parseBoolean(option.getVariableValue("bos_save_appendentryrows", "false"))) {
                addStoredEntryRows(toSave);
            }
            for (Object pk : ORM.create().save(toSave)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(valid.size() == dataEntities.length);
        if (!result.isSuccess()) {
            result.setMessage(String.format("%d of %d bills failed the save checks.", dataEntities.length - valid.size(),
                    dataEntities.length));
        }
        return result;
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

    private static void checkMustInput(DynamicObject row, List<String> missing) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                for (DynamicObject child : (DynamicObjectCollection) prop.getValue(row)) {
                    checkMustInput(child, missing);
                }
                continue;
            }
            boolean mustInput = prop instanceof FieldProp ? ((FieldProp) prop).isMustInput()
                    : prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput();
            if (mustInput && ((IValidatorHanlder) prop).getValueComparator().compareValue(prop.getValue(row))) {
                String name = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
                if (!missing.contains(name)) {
                    missing.add(name);
                }
            }
        }
    }
}
