package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Writes a reference (basedata, flex data, assistant data) into a target row: the referenced
 * object when it can be loaded, otherwise the id alone; an empty id clears the field.
 */
final class MappingRefValues {

    private MappingRefValues() {
    }

    static void setRefValue(DynamicProperty refProp, DynamicObjectType refType, DynamicObject row, Object id) {
        // An empty id clears the field, with no lookup.
        if (IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
            refProp.setValueFast(row, null);
            return;
        }
        DynamicObject refObj = null;
        // Without a reference type nothing can be loaded, so the id alone is kept.
        if (refType != null) {
            refObj = BusinessDataServiceHelper.loadSingleFromCache(id, refType);
        }
        // When the cache does not find the object, the raw id is written, and the field still
        // holds the reference.
        refProp.setValueFast(row, refObj == null ? id : refObj);
    }
}
