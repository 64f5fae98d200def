// Stand-in for the host platform's class: the save operation. It checks the must-input fields,
// refuses audited bills, sets the bill status A (saved) and writes the bills (replacing their
// stored rows; new bills and rows get keys).
package kd.bos.service.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class Save extends EntityOperateService {
    @Override
    protected String getDefaultBillStatus() {
        return "A";
    }

    @Override
    protected List<String> getAllowedBillStatus() {
        return Arrays.asList("", "Z", "A", "B");
    }

    @Override
    protected boolean isCheckMustInput() {
        return true;
    }

    @Override
    protected void executeOperate(DynamicObject[] objs) {
        ORM.create().save(objs);
    }
}
