/*
 * Holds one pending reference-bill write: the target field, the target row and the id that
 * BatchRefBillFieldSetValue loads and writes.
 */
package kd.bos.service.botp.convert.batchrequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.RefBillProp;

/**
 * 引用单据字段赋值请求：一个目标行的引用单据字段与被引用单据的内码
 */
public class RefBillFieldSetValueRequest {

    private RefBillProp targetFieldProp;

    private DynamicObject activeRow;

    private Object refId;

    public RefBillProp getTargetFieldProp() {
        return targetFieldProp;
    }

    public void setTargetFieldProp(RefBillProp targetFieldProp) {
        this.targetFieldProp = targetFieldProp;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public Object getRefId() {
        return refId;
    }

    public void setRefId(Object refId) {
        // During batchDo the batch replaces this value with the id converted to the referenced
        // bill's key type.
        this.refId = refId;
    }
}
