package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;

/**
 * 辅助资料字段映射：源值是辅助资料的内码，原样带到目标字段（辅助资料不按组织隔离）
 */
public class MappingAssistantField extends MappingField {

    @Override
    public AssistantProp getTargetFieldProp() {
        return (AssistantProp) super.getTargetFieldProp();
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        DynamicObjectType refType = getTargetFieldProp().getDynamicComplexPropertyType();
        return getTargetFieldProp().convertPKValueType(refType, value);
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap,
            List<DynamicObject> rows, DynamicObject targetMainObj, BatchRequestManager batchRequestManager) {
        Object id = calcMapValue(srcFieldPropMap, rows);
        MappingRefValues.setRefValue(getTargetFieldProp(), getTargetFieldProp().getDynamicComplexPropertyType(),
                targetMainObj, id);
    }
}
