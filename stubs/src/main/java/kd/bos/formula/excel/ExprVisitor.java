// Stand-in for the host platform's interface: visits the parts of a parsed formula.
package kd.bos.formula.excel;

public interface ExprVisitor {
    /** Called once for each function call in the formula. */
    void visitFunction(String name);
}
