// Stand-in for the host platform's class: an expression text with the variables and functions it
// uses (parsed by FormulaEngine).
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /** The names of the functions the expression calls. */
    public Set<String> getFuncs() {
        if (expression == null || expression.trim().isEmpty()) {
            return new LinkedHashSet<>();
        }
        return FormulaEngine.parseFormula(expression).getFunctionNames();
    }

    @Override
    public String toString() {
        return expression;
    }
}
