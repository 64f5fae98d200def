// Stand-in for the host platform's class: a function library, one function object per name (the
// object formulas get their run instances from).
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class FunctionManage {
    private final Map<String, BOSUDFunction> funcMap = new LinkedHashMap<>();

    private FunctionManage() {
    }

    /** The library of the common functions. */
    public static FunctionManage get() {
        return get(FunctionTypes.getCommonFuncs());
    }

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage lib = new FunctionManage();
        types.getFunctionClasses().forEach((name, className) -> lib.funcMap.put(name, TypesContainer.createInstance(className)));
        return lib;
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
