// Stand-in for the host platform's class: the data model of a form's page, over a data entity of
// the form's entity type; referenced objects are read from the database.
package kd.bos.mvc.form;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {
    public FormDataModel(MainEntityType dt) {
        super(dt);
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
        return BusinessDataReader.loadSingle(pkValue, dt);
    }

    @Override
    public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataEntityType) {
        BusinessDataReader.loadRefence(dataEntitys, dataEntityType);
    }

    @Override
    public Object getPKValue() {
        return getDataEntity() == null ? null : getDataEntity().getPkValue();
    }

    @Override
    public void push(Object dataEntity) {
        createNewData(dataEntity);
    }
}
