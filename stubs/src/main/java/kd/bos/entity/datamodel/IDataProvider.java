// Stand-in for the host platform's interface: loads data entities by their keys.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataProvider {
    DynamicObject loadReferenceData(DynamicObjectType type, Object pkValue);

    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pkValues);
}
