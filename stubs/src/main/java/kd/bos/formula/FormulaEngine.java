// Stand-in for the host platform's formula engine: parses formulas with Apache Commons JEXL.
// A dotted variable such as entryentity.qty is one variable.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;

public class FormulaEngine {
    static final JexlEngine ENGINE = new JexlBuilder().cache(512).strict(false).silent(false).create();

    private FormulaEngine() {
    }

    /** Formulas may use <> for "not equal"; JEXL writes it !=. */
    static String toJexl(String formula) {
        return formula.replace("<>", "!=");
    }

    public static String[] extractVariables(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return new String[0];
        }
        Set<String> names = new LinkedHashSet<>();
        for (List<String> var : ENGINE.createScript(toJexl(formula)).getVariables()) {
            names.add(String.join(".", var));
        }
        return names.toArray(new String[0]);
    }
}
