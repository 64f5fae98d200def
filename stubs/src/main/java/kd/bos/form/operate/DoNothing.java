// Stand-in for the host platform's class: a form operation that does nothing of its own (its page's
// plugins act on it in afterDoOperation); it always succeeds.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class DoNothing extends DefaultDynamicFormOperate {
    @Override
    protected OperationResult invokeOperation() {
        return new OperationResult();
    }
}
