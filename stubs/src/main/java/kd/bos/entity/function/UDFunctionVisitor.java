// Stand-in for the host platform's class: collects the names of the functions a formula calls.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.ExprVisitor;

public class UDFunctionVisitor implements ExprVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void visitFunction(String name) {
        funcNames.add(name);
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
