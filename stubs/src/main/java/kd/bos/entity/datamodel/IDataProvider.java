// Stand-in for the host platform's interface: loads a data entity by its key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataProvider {
    DynamicObject loadReferenceData(IDataEntityType type, Object pkValue);
}
