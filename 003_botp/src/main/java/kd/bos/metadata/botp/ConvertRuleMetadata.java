package kd.bos.metadata.botp;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * A convert rule as the designer saves it: the rule element and what the designer keeps around
 * it (where the rule comes from when it inherits or extends another rule, who owns it, when it
 * was made and changed). The id and name are the rule element's.
 */
public class ConvertRuleMetadata {
    private ConvertRuleElement ruleElement = new ConvertRuleElement();
    private String masterId = "";
    private String parentId = "";
    private String inheritPath = "";
    private String devType = "0";
    private String isv;
    private String bizappId;
    private Date createDate;
    private String modifierId;
    private Date modifyDate;

    public ConvertRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(ConvertRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    @JsonIgnore
    public String getId() {
        return ruleElement.getId();
    }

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

    /** The rule this one extends (dev type "2"); blank for other rules. */
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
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

    /** "0" a rule of its own, "1" inherited from its parent, "2" an extension of its master. */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    /**
     * Takes the header of the rule's design: its id, its place among the rules it inherits or
     * extends, its developer, app and dates (the rest of a rule comes from its design's XML).
     */
    public void convertFromDesignMeta(DesignConvertRuleMeta design) {
        setId(design.getId());
        masterId = design.getMasterId() == null ? "" : design.getMasterId();
        parentId = design.getParentId() == null ? "" : design.getParentId();
        inheritPath = design.getInheritPath() == null ? "" : design.getInheritPath();
        devType = design.getDevType() == null ? "0" : design.getDevType();
        isv = design.getIsv();
        bizappId = design.getBizappId();
        createDate = design.getCreateDate();
        modifierId = design.getModifierId();
        modifyDate = design.getModifyDate();
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
