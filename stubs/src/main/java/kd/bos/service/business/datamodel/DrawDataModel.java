// Stand-in for the host platform's class: the data model the conversion service fills target
// bills in: it creates new bills, or takes an existing bill to draw rows into.
package kd.bos.service.business.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class DrawDataModel extends DynamicFormModelProxy {
    public DrawDataModel(MainEntityType dt) {
        super(dt);
    }

    public DrawDataModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        super(entityNumber, pageId, services);
    }

    /** Makes the bill the model's data entity, to fill its rows. */
    public void draw(DynamicObject dataEntity) {
        setDataEntity(dataEntity);
    }

    /** Removes every entry row that holds no data. */
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }
}
