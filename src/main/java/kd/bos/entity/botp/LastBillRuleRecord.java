package kd.bos.entity.botp;

/**
 * The bill and rule a user last chose in the push or draw dialog of a bill type (kept by
 * LastBillRuleService, entity botp_lastbillrule): for a push the target bill, for a draw the
 * source bill.
 */
public class LastBillRuleRecord {
    private Object id;
    /**
     * Together with entityNumber and opType, this identifies one record. These three are set only
     * by the constructor.
     */
    private long userId;
    private String entityNumber;
    private String opType;
    private String bill;
    private String rule;

    /**
     * id, bill and rule start null, and only those three can change later.
     */
    public LastBillRuleRecord(long userId, String entityNumber, String opType) {
        this.userId = userId;
        this.entityNumber = entityNumber;
        this.opType = opType;
    }

    /** The stored record's key, null when it is not stored yet. */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** "push" or "draw". */
    public String getOpType() {
        return opType;
    }

    public String getBill() {
        return bill;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
