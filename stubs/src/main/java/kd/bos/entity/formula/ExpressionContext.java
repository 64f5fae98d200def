// Stand-in for the host platform's interface: the context a formula and its functions run in;
// it resolves the formula's variables.
package kd.bos.entity.formula;

public interface ExpressionContext {
    /** Sets the value of the variable and returns true, or returns false when the variable is unknown. */
    boolean tryGetValue(String key, OutValue<Object> value);
}
