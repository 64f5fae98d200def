// Stand-in for the host platform's class: the unaudit operation: an audited bill goes back to the
// status A (saved).
package kd.bos.service.operation;

import java.util.Arrays;
import java.util.List;

public class UnAudit extends EntityOperateService {
    @Override
    protected String getDefaultBillStatus() {
        return "A";
    }

    @Override
    protected List<String> getAllowedBillStatus() {
        return Arrays.asList("C");
    }
}
