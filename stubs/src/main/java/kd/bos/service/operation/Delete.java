// Stand-in for the host platform's class: the delete operation: removes saved bills (not
// submitted or audited ones) with all their rows.
package kd.bos.service.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class Delete extends EntityOperateService {
    @Override
    protected List<String> getAllowedBillStatus() {
        return Arrays.asList("", "Z", "A");
    }

    @Override
    protected void executeOperate(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        ORM.create().delete(billEntityType, pks);
    }
}
