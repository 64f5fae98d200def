// Stand-in for the host platform's class: the draft (temporary save) operation: like save, but
// without the must-input check.
package kd.bos.service.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class Draft extends EntityOperateService {
    @Override
    protected String getDefaultBillStatus() {
        return "A";
    }

    @Override
    protected List<String> getAllowedBillStatus() {
        return Arrays.asList("", "Z", "A");
    }

    @Override
    protected void executeOperate(DynamicObject[] objs) {
        ORM.create().save(objs);
    }
}
