// Stand-in for the host platform's interface: a formula function that can compute its results
// for many rows in one call before the rows are evaluated one by one.
package kd.bos.entity.function;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.formula.ExpressionContext;

public interface IBatchFunction {
    /** The request for the context's current row, or null when the row needs none. */
    BatchFuncRunParam preCall(ExpressionContext expContext);

    /** Computes the results of the requests at once. */
    Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, ExpressionContext expContext);
}
