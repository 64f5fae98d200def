package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOpRule;

/**
 * A bill a push or draw can lead to (or come from), with the rules the user may pick for it. A
 * third-party bill (thirdPush) is pushed from a source bill of its own, given by the caller of the
 * push, instead of the bill the push started from.
 */
public class ConvertBill {
    /**
     * Neither equals nor hashCode is overridden, so two bills with the same number are different
     * keys.
     */
    private String entityNumber;
    private String entityName;
    private List<ConvertOpRule> rules = new ArrayList<>();
    private boolean thirdPush;
    private String sourceEntityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<ConvertOpRule> getRules() {
        return rules;
    }

    public void setRules(List<ConvertOpRule> rules) {
        // Stored as given, not copied, and null is not replaced, unlike the list setters of the
        // rule classes.
        this.rules = rules;
    }

    public boolean getThirdPush() {
        return thirdPush;
    }

    public void setThirdPush(boolean thirdPush) {
        this.thirdPush = thirdPush;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }
}
