// Stand-in for the host platform's class: one request of a batch formula function (the function's
// name and the arguments it will be called with).
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.Objects;

public class BatchFuncRunParam {
    private final String funcName;
    private final Object[] args;

    public BatchFuncRunParam(String funcName, Object... args) {
        this.funcName = funcName;
        this.args = args == null ? new Object[0] : args;
    }

    public String getFuncName() {
        return funcName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BatchFuncRunParam)) {
            return false;
        }
        BatchFuncRunParam other = (BatchFuncRunParam) o;
        return Objects.equals(funcName, other.funcName) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(funcName, Arrays.hashCode(args));
    }
}
