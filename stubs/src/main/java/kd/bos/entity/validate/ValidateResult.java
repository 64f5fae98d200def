// Stand-in for the host platform's class: the result of one check of a validation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private boolean success = true;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /** The messages of the check's errors, one a line; null when it found none. */
    public String getMessage() {
        return allErrorInfo.isEmpty() ? null
                : String.join("\n", allErrorInfo.stream().map(OperateErrorInfo::getMessage).toArray(String[]::new));
    }
}
