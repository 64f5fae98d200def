// Stand-in for the host platform's class: the submit operation: a saved (or new) bill that
// passes the must-input check gets the status B (submitted) and is written.
package kd.bos.service.operation;

import java.util.Arrays;
import java.util.List;

public class Submit extends EntityOperateService {
    @Override
    protected String getDefaultBillStatus() {
        return "B";
    }

    @Override
    protected List<String> getAllowedBillStatus() {
        return Arrays.asList("", "Z", "A");
    }

    @Override
    protected boolean isCheckMustInput() {
        return true;
    }
}
