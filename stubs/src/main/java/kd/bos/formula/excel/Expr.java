// Stand-in for the host platform's class: a parsed formula (FormulaEngine.parseFormula), held as a
// JEXL script. Function calls F(...) are found in the text outside string literals and run as
// calls of the function objects given at execution.
package kd.bos.formula.excel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlScript;

public class Expr {
    private final String formula;
    private final JexlScript script;
    private final List<String> functionCalls;

    public Expr(String formula, JexlScript script, List<String> functionCalls) {
        this.formula = formula;
        this.script = script;
        this.functionCalls = functionCalls;
    }

    public String getFormula() {
        return formula;
    }

    public JexlScript getScript() {
        return script;
    }

    public Set<String> getFunctionNames() {
        return new LinkedHashSet<>(functionCalls);
    }

    public void accept(ExprVisitor visitor) {
        for (String name : functionCalls) {
            visitor.visitFunction(name);
        }
    }

    @Override
    public String toString() {
        return formula;
    }
}
