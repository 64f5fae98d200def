package kd.bos.metadata.botp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * A convert rule as the designer saves it: the rule element and what the designer keeps around
 * it (where the rule comes from when it inherits or extends another rule, who owns it, when it
 * was made and changed). The id and name are the rule element's.
 */
public class ConvertRuleMetadata extends AbstractRuleMetadata {
    private ConvertRuleElement ruleElement = new ConvertRuleElement();
    private String parentId = "";
    private String inheritPath = "";

    public ConvertRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(ConvertRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    /**
     * Ignored in JSON, so the id appears only once, inside ruleElement.
     */
    @JsonIgnore
    public String getId() {
        return ruleElement.getId();
    }

    /**
     * This writes the rule element's id, so setting a new rule element afterwards drops it.
     */
    @JsonIgnore
    public void setId(String id) {
        ruleElement.setId(id);
    }

    /** The rule element's name; one is made if the element has none, so it can be edited. */
    @JsonIgnore
    public LocaleString getName() {
        if (ruleElement.getName() == null) {
            ruleElement.setName(new LocaleString());
        }
        return ruleElement.getName();
    }

    @JsonIgnore
    public void setName(LocaleString name) {
        ruleElement.setName(name);
    }

    /** The rule this one inherits from or extends; blank for a rule of its own. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The ids of the rules above this one, from the top, joined by commas. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /**
     * Takes the header of the rule's design: its id, its place among the rules it inherits or
     * extends, its developer, app and dates (the rest of a rule comes from its design's XML).
     */
    public void convertFromDesignMeta(DesignConvertRuleMeta design) {
        // The id goes into the rule element, the only place it is kept.
        setId(design.getId());
        // Nulls from the design become the values the fields start with ("" and "0"), so a design
        // that lacks them gives the header of a new rule.
        setMasterId(design.getMasterId() == null ? "" : design.getMasterId());
        parentId = design.getParentId() == null ? "" : design.getParentId();
        inheritPath = design.getInheritPath() == null ? "" : design.getInheritPath();
        setDevType(design.getDevType() == null ? "0" : design.getDevType());
        // Isv, app, modifier and dates are taken as they are, null included.
        setIsv(design.getIsv());
        setBizappId(design.getBizappId());
        setCreateDate(design.getCreateDate());
        setModifierId(design.getModifierId());
        setModifyDate(design.getModifyDate());
    }
}
