// Stand-in for the host platform's class: the context a validation formula runs in: the row, the
// validation it is part of, and local variables its functions share over the validation.
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.RowDataModel;

public class ValidateExpressionContext extends BOSExpressionContext {
    private final ValidateContext validateContext;
    private final Map<String, Object> localVars = new HashMap<>();

    public ValidateExpressionContext(RowDataModel rowDataModel, ValidateContext validateContext) {
        super(rowDataModel);
        this.validateContext = validateContext;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public Map<String, Object> getLoaclVars() {
        return localVars;
    }
}
