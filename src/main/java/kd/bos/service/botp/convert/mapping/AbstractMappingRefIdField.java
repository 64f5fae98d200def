/*
 * Maps a reference field whose source value is the id of the referenced data. The inherited map
 * computes the value, and the target reference property's convertPKValueType is applied with the
 * referenced type. MappingRefValues then writes the loaded object, or the id alone, into the
 * target row. calcAndMappingValue goes through calcMapValue, so both work with the same converted
 * id.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;

/**
 * 引用字段映射：源值是被引用数据的内码，原样带到目标字段（不按组织转换）
 */
public abstract class AbstractMappingRefIdField extends MappingField {

    @Override
    public BasedataProp getTargetFieldProp() {
        return (BasedataProp) super.getTargetFieldProp();
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        // The type passed here is the referenced data's type taken from the target property, not
        // the source field's type.
        DynamicObjectType refType = getTargetFieldProp().getDynamicComplexPropertyType();
        return getTargetFieldProp().convertPKValueType(refType, value);
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap,
            List<DynamicObject> rows, DynamicObject targetMainObj, BatchRequestManager batchRequestManager) {
        // In setRefValue an empty id clears the target field; otherwise the referenced object is
        // loaded from cache when the type is known, and the bare id is written when it cannot be
        // loaded.
        Object id = calcMapValue(srcFieldPropMap, rows);
        MappingRefValues.setRefValue(getTargetFieldProp(), getTargetFieldProp().getDynamicComplexPropertyType(),
                targetMainObj, id);
    }
}
