package kd.bos.service.botp.convert;

/**
 * A selected source bill and the convert rule that took it (blank while no rule's run condition
 * has matched the bill yet).
 */
public class BillAndRule {

    private Object billId;

    private String ruleId;

    private String ruleName;

    /**
     * The rule id and name stay null until their setters are called; the bill id never changes.
     */
    public BillAndRule(Object billId) {
        this.billId = billId;
    }

    public Object getBillId() {
        return billId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
