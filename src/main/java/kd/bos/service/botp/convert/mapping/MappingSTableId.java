/*
 * Link record field that writes one fixed table id, given at construction, into every link row
 * whatever the source rows hold. The union mode is set to a constant value so the field is built
 * like other maps. Still, calcMapValue and calcAndMappingValue return or write the stored id
 * directly, and batchPreCall always returns false.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.unionmode.GetFirstValue;
import kd.bos.service.botp.convert.unionmode.IUnionMode;

/**
 * 关联记录的源表内码：每一行都是源单关联主实体的表定义内码
 */
public class MappingSTableId extends MappingField implements IMappingLinkField {

    private final Long tableId;

    /**
     * A null tableId is stored as is and written as null.
     */
    public MappingSTableId(DynamicProperty fieldProp, Long tableId) {
        this.tableId = tableId;
        setTargetFieldProp(fieldProp);
        IUnionMode firstValue = new GetFirstValue();
        firstValue.setValueMode(new GetConstValue(tableId));
        this.unionMode = firstValue;
        this.joinSourceEntityKeys = "billhead|";
    }

    public Long getTableId() {
        return tableId;
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows) {
        return tableId;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
        // The id is written with setValueFast into the active link row; fldProperties and
        // sourceRows are not read.
        this.targetFieldProp.setValueFast(activeRow, tableId);
    }

    @Override
    public synchronized boolean batchPreCall(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
        return false;
    }
}
