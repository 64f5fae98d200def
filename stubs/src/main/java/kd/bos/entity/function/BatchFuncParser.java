// Stand-in for the host platform's class: collects the requests of the batch functions
// (IBatchFunction) an expression calls, and runs them in one call per function.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.ExpressionContext;

public class BatchFuncParser {
    public Set<BatchFuncRunParam> preCall(BOSExpression expression, ExpressionContext expContext, FunctionManage funcLib) {
        Set<BatchFuncRunParam> params = new LinkedHashSet<>();
        for (String name : expression.getFuncs()) {
            BOSUDFunction func = funcLib.getFuncMap().get(name);
            if (func == null) {
                continue;
            }
            BOSUDFunction instance = func.getInstance(expContext);
            if (instance instanceof IBatchFunction) {
                BatchFuncRunParam param = ((IBatchFunction) instance).preCall(expContext);
                if (param != null) {
                    params.add(param);
                }
            }
        }
        return params;
    }

    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, ExpressionContext expContext,
            FunctionManage funcLib) {
        Map<String, Set<BatchFuncRunParam>> byFunc = new HashMap<>();
        for (BatchFuncRunParam param : params) {
            byFunc.computeIfAbsent(param.getFuncName(), k -> new LinkedHashSet<>()).add(param);
        }
        Map<BatchFuncRunParam, Object> results = new HashMap<>();
        byFunc.forEach((name, funcParams) -> {
            BOSUDFunction func = funcLib.getFuncMap().get(name);
            BOSUDFunction instance = func == null ? null : func.getInstance(expContext);
            if (instance instanceof IBatchFunction) {
                results.putAll(((IBatchFunction) instance).batchCall(funcParams, expContext));
            }
        });
        return results;
    }
}
