package kd.bos.metadata.botp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * A write-back rule as the designer saves it: the rule element and what the designer keeps around
 * it (the rule it extends, who owns it, its app, when it was made and changed). The id is the rule
 * element's.
 */
public class WriteBackRuleMetadata extends AbstractRuleMetadata {
    private WriteBackRuleElement ruleElement = new WriteBackRuleElement();

    public WriteBackRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(WriteBackRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    /**
     * Read-only and left out of JSON; the id is set on the rule element, as CreateBlankRule does.
     */
    @JsonIgnore
    public String getId() {
        return ruleElement.getId();
    }
}
