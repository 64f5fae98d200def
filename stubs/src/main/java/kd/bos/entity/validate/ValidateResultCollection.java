// Stand-in for the host platform's class: the results of a validation's checks, by check key.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateResultCollection {
    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        validateErrors.put(key, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
