// Stand-in for the host platform's class: reads the parameters of a bill type (its bill parameter
// form) as a data entity with one property per parameter set (SystemParamServiceHelper).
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
        DynamicObjectType type = new DynamicObjectType(entityNumber + "_param");
        values.forEach((key, value) -> type.registerSimpleProperty(key, value.getClass(), null));
        DynamicObject parameter = new DynamicObject(type);
        values.forEach(parameter::set);
        return parameter;
    }
}
