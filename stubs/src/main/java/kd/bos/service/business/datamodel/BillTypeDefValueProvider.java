// Stand-in for the host platform's class: the default values of a bill type: the bill type
// field takes the bill type.
package kd.bos.service.business.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.property.BillTypeProp;

public class BillTypeDefValueProvider implements IDefValueProvider {
    private final Long billTypeId;

    public BillTypeDefValueProvider(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    @Override
    public Object getDefValue(IDataEntityProperty prop) {
        return prop instanceof BillTypeProp ? billTypeId : null;
    }
}
