// Stand-in for the host platform's formula engine: parses formulas with Apache Commons JEXL.
// A dotted variable such as entryentity.qty is one variable.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;

public class FormulaEngine {
    static final JexlEngine ENGINE = new JexlBuilder().cache(512).strict(false).silent(false).create();

    private FormulaEngine() {
    }

    /** Formulas may use <> for "not equal"; JEXL writes it !=. */
    static String toJexl(String formula) {
        return formula.replace("<>", "!=");
    }

    /** Runs formulas; its scripts may call methods of the host's and the module's objects. */
    private static final JexlEngine EXEC_ENGINE = new JexlBuilder().cache(512).strict(false).silent(false)
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.*")).create();
    /** The context variable a function object is put under; a call F(...) runs F's call(...). */
    private static final String UDF_PREFIX = "__udf_";
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("if", "else", "for", "while", "do",
            "function", "var", "let", "const", "return", "new", "size", "empty", "not", "and", "or", "eq", "ne", "lt",
            "gt", "le", "ge", "div", "mod", "true", "false", "null"));

    /** Parses a formula; throws when it is not a valid expression. */
    public static Expr parseFormula(String formula) {
        String jexl = toJexl(formula);
        StringBuilder rewritten = new StringBuilder();
        List<String> calls = new ArrayList<>();
        int i = 0;
        while (i < jexl.length()) {
            char c = jexl.charAt(i);
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < jexl.length() && jexl.charAt(end) != c) {
                    end += jexl.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, jexl.length());
                rewritten.append(jexl, i, end);
                i = end;
            } else if (Character.isJavaIdentifierStart(c)) {
                int end = i + 1;
                while (end < jexl.length() && Character.isJavaIdentifierPart(jexl.charAt(end))) {
                    end++;
                }
                String name = jexl.substring(i, end);
                int next = end;
                while (next < jexl.length() && Character.isWhitespace(jexl.charAt(next))) {
                    next++;
                }
                char before = lastNonSpace(rewritten);
                if (next < jexl.length() && jexl.charAt(next) == '(' && before != '.' && before != ':'
                        && !KEYWORDS.contains(name)) {
                    calls.add(name);
                    rewritten.append(UDF_PREFIX).append(name).append(".call");
                } else {
                    rewritten.append(name);
                }
                i = end;
            } else {
                rewritten.append(c);
                i++;
            }
        }
        return new Expr(formula, EXEC_ENGINE.createScript(rewritten.toString()), calls);
    }

    private static char lastNonSpace(CharSequence s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return s.charAt(i);
            }
        }
        return ' ';
    }

    /** Runs a parsed formula with the variables' values (keys as in the formula, e.g. entryentity.qty) and functions. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values, BOSUDFunction[] funcs) {
        MapContext context = new MapContext();
        if (values != null) {
            values.forEach(context::set);
        }
        if (funcs != null) {
            for (BOSUDFunction func : funcs) {
                if (func != null) {
                    context.set(UDF_PREFIX + func.getName(), func);
                }
            }
        }
        return expr.getScript().execute(context);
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
