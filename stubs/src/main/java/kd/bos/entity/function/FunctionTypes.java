// Stand-in for the host platform's class: the formula functions available, by name: the common
// functions are the ones the settings' "formulaFunctions" section names ({"<name>": "<class>"}).
package kd.bos.entity.function;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.service.HostSettings;

public class FunctionTypes {
    private final Map<String, String> functionClasses = new LinkedHashMap<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        HostSettings.get("formulaFunctions").forEach((name, className) -> types.functionClasses.put(name, className.asText()));
        return types;
    }

    /** Function name to class name. */
    public Map<String, String> getFunctionClasses() {
        return Collections.unmodifiableMap(functionClasses);
    }
}
