package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A formula of a rule, as the formula dialog returns it: the expression in the formula engine's
 * syntax with field keys as variables (e.g. "entryentity.qty * entryentity.price"), a readable
 * description of the expression (exprDesc), the expression with field captions in place of keys
 * or, for a constant, the caption of the chosen value (exprTran), and a free description. For a
 * constant field map the expression holds the constant itself (a base data id or a combo value).
 */
public class CRFormula implements Serializable {
    private static final long serialVersionUID = -3086390627215306815L;

    /**
     * May be null; CRCondition.buildFullFormula treats null as "".
     */
    private String expression;

    private String exprDesc;

    private String exprTran;

    /**
     * Starts as an empty LocaleString rather than null.
     */
    private LocaleString description = new LocaleString();

    public CRFormula() {
    }

    /**
     * Sets only the expression; exprDesc and exprTran stay null.
     */
    public CRFormula(String expression) {
        this.expression = expression;
    }

    @SimplePropertyAttribute
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @SimplePropertyAttribute
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    @SimplePropertyAttribute
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    /**
     * Never null after construction; setDescription(null) makes it null.
     */
    @SimplePropertyAttribute
    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Never returns null; a formula without an expression prints as "".
        return expression == null ? "" : expression;
    }
}
