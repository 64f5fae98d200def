// Stand-in for the host platform's class: fills the referenced objects (basedata) of loaded data
// entities.
package kd.bos.orm.datamanager;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CachedLoadReferenceObjectManager {
    private final IDataEntityType type;

    public CachedLoadReferenceObjectManager(IDataEntityType type, boolean onlyDbProperty) {
        this.type = type;
    }

    public void Load(Object[] dataEntities) {
        BusinessDataReader.loadRefence(dataEntities, type);
    }
}
