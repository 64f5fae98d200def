package kd.bos.metadata.botp;

import java.util.Date;

import kd.bos.metadata.DesignMeta;

/**
 * A convert rule as its design is kept: who and what it belongs to (its place among the rules it
 * inherits or extends, its developer and app, its dates), and in dataXml only what the rule holds
 * that its parent rule does not (or a blank rule, when it has no parent); see
 * ConvertRuleTemplate. The source and target bill are the rule's, kept in the header too, so that
 * the rule's file tells them without its parent.
 */
public class DesignConvertRuleMeta extends DesignMeta {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    /**
     * Same defaults as ConvertRuleMetadata's header.
     */
    private String masterId = "";
    private String parentId = "";
    private String inheritPath = "";
    private String devType = "0";
    private String isv;
    private Date createDate;
    private String modifierId;
    private Date modifyDate;
    /**
     * Compact XML from ConvertRuleTemplate.buildDiffXml. getMetadata reads it back only against
     * the same parent.
     */
    private String dataXml;

    /** The design of the rule: its header, and its difference from the parent as XML. */
    public static DesignConvertRuleMeta create(ConvertRuleMetadata rule, ConvertRuleMetadata parent) {
        DesignConvertRuleMeta design = new DesignConvertRuleMeta();
        // The rule must have a rule element; the id, source bill and target bill are read from it.
        design.setId(rule.getId());
        design.sourceEntityNumber = rule.getRuleElement().getSourceEntityNumber();
        design.targetEntityNumber = rule.getRuleElement().getTargetEntityNumber();
        // The dates are the rule's own Date objects, not copies. The header values are also in the
        // rule's JSON, so dataXml repeats any that differ from the parent.
        design.masterId = rule.getMasterId();
        design.parentId = rule.getParentId();
        design.inheritPath = rule.getInheritPath();
        design.devType = rule.getDevType();
        design.isv = rule.getIsv();
        // The app id is DesignMeta's property, set through its setter.
        design.setBizappId(rule.getBizappId());
        design.createDate = rule.getCreateDate();
        design.modifierId = rule.getModifierId();
        design.modifyDate = rule.getModifyDate();
        // Not pretty, so the XML is stored on one line. A null parent means the difference from a
        // blank rule.
        design.dataXml = new ConvertRuleTemplate().buildDiffXml(rule, parent, false);
        return design;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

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

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
