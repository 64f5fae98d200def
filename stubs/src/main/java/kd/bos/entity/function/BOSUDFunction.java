// Stand-in for the host platform's interface: a user-defined formula function. A formula calls it
// by its name (the simple class name unless the function says otherwise); each run gets an
// instance bound to the run's expression context.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {
    default String getName() {
        return getClass().getSimpleName();
    }

    BOSUDFunction getInstance(ExpressionContext expContext);

    Object call(Object... args);
}
