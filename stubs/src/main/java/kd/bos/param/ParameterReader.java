// Stand-in for the host platform's class: reads parameters. A bill type's parameters (see
// SystemParamServiceHelper) come as a data entity with one property per parameter that is set.
package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterReader {
    private ParameterReader() {
    }

    public static DynamicObject getBillParameter(String entityNumber) {
        Map<String, Object> values = SystemParamServiceHelper.loadBillParameterObjectFromCache(entityNumber);
        DynamicObjectType type = new DynamicObjectType("bos_billparameter");
        for (Map.Entry<String, Object> value : values.entrySet()) {
            type.registerSimpleProperty(value.getKey(), value.getValue().getClass(), null);
        }
        DynamicObject params = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            params.set(value.getKey(), value.getValue());
        }
        return params;
    }
}
