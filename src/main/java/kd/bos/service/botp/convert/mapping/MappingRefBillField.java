/*
 * Maps a field that refers to a bill without writing it at once. calcMapValue reduces the source
 * value to an id. calcAndMappingValue queues a request with the target property, the row and that
 * id in the batch manager's ref bill batch, which sets the value later.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.batchrequest.RefBillFieldSetValueRequest;

/**
 * 引用单据字段映射：源值是被引用单据的内码；单据在引用单据阶段批量加载后写入
 */
public class MappingRefBillField extends MappingField {

    @Override
    public RefBillProp getTargetFieldProp() {
        return (RefBillProp) super.getTargetFieldProp();
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        // A source value that is a loaded object gives its primary key; ids pass through
        // unchanged, null included.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap,
            List<DynamicObject> rows, DynamicObject targetMainObj, BatchRequestManager batchRequestManager) {
        Object id = calcMapValue(srcFieldPropMap, rows);
        RefBillFieldSetValueRequest request = new RefBillFieldSetValueRequest();
        request.setTargetFieldProp(getTargetFieldProp());
        request.setActiveRow(targetMainObj);
        request.setRefId(id);
        // batchRequestManager and its ref bill batch must not be null here, since the request is
        // always added to them.
        batchRequestManager.getBatchRefBill().getRequests().add(request);
    }
}
