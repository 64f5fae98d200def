/*
 * Builds the value of a multi-select basedata target from every source row merged into it.
 * calcMapValue asks the value mode once per row. collectIds walks each value recursively, reducing
 * objects to ids, converting each id with the referenced type, and keeping the non-empty ones in
 * insertion order. calcAndMappingValue then replaces the target collection with one new item per
 * id, each filled through MappingRefValues.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

/**
 * 多选基础资料字段映射：目标值是所选基础资料的集合。
 * The values of every source row merged into the target row are collected (each id once, in row
 * order): a single id, a collection or array of ids, or a collection of rows holding references.
 */
public class MappingMulBasedataField extends MappingField {

    @Override
    public MulBasedataProp getTargetFieldProp() {
        return (MulBasedataProp) super.getTargetFieldProp();
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        // The union mode's value mode is called for each row directly, so the values of all rows
        // are gathered, not only one row's.
        IGetValueMode valueMode = this.unionMode.getValueMode();
        // LinkedHashSet drops duplicates but keeps first-seen order: rows giving 5, then [5, 7],
        // yield [5, 7].
        Set<Object> ids = new LinkedHashSet<>();
        BasedataProp refBaseProp = (BasedataProp) getTargetFieldProp().getRefBaseProp();
        DynamicObjectType refType = refBaseProp.getDynamicComplexPropertyType();
        for (DynamicObject row : rows) {
            collectIds(valueMode.getValue(srcFieldPropMap, row), refBaseProp, refType, ids);
        }
        return new ArrayList<>(ids);
    }

    private static void collectIds(Object value, BasedataProp refBaseProp, DynamicObjectType refType,
            Set<Object> ids) {
        if (value == null) {
            return;
        }
        // Collections and arrays are flattened at any depth by recursion, and null items are
        // skipped.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                collectIds(item, refBaseProp, refType, ids);
            }
            return;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                collectIds(java.lang.reflect.Array.get(value, i), refBaseProp, refType, ids);
            }
            return;
        }
        Object id = value;
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // A row of a multi-select collection holds the reference in fbasedataid.
            if (obj.getDataEntityType().getProperties().containsKey(MulBasedataProp.REF_PROP_NAME)) {
                // The reference may be a loaded object or a bare id; an object is reduced to its
                // primary key.
                id = obj.get(MulBasedataProp.REF_PROP_NAME);
                if (id instanceof DynamicObject) {
                    id = ((DynamicObject) id).getPkValue();
                }
            } else {
                id = obj.getPkValue();
            }
        }
        id = refBaseProp.convertPKValueType(refType, id);
        // Ids that EMPTY_VALUE treats as empty are dropped and add no item.
        if (!IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
            ids.add(id);
        }
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap,
            List<DynamicObject> rows, DynamicObject targetMainObj, BatchRequestManager batchRequestManager) {
        List<?> ids = (List<?>) calcMapValue(srcFieldPropMap, rows);
        MulBasedataProp prop = getTargetFieldProp();
        BasedataProp refBaseProp = (BasedataProp) prop.getRefBaseProp();
        // The existing items are cleared first, so the target holds only the mapped ids, and an
        // empty list leaves it empty.
        DynamicObjectCollection items = (DynamicObjectCollection) prop.getValue(targetMainObj);
        items.clear();
        for (Object id : ids) {
            // Each id gets a fresh item of the collection's item type. Its reference is set to the
            // loaded object when it can be loaded, else to the id.
            DynamicObject item = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            MappingRefValues.setRefValue(refBaseProp, refBaseProp.getDynamicComplexPropertyType(), item, id);
            items.add(item);
        }
    }
}
