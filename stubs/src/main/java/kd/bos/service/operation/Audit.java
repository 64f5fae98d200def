// Stand-in for the host platform's class: the audit operation: a submitted bill gets the status
// C (audited).
package kd.bos.service.operation;

import java.util.Arrays;
import java.util.List;

public class Audit extends EntityOperateService {
    @Override
    protected String getDefaultBillStatus() {
        return "C";
    }

    @Override
    protected List<String> getAllowedBillStatus() {
        return Arrays.asList("B");
    }
}
