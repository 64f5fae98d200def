package kd.bos.metadata.botp;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * A write-back rule as the designer saves it: the rule element and what the designer keeps around
 * it (the rule it extends, who owns it, its app, when it was made and changed). The id is the rule
 * element's.
 */
public class WriteBackRuleMetadata {
    private WriteBackRuleElement ruleElement = new WriteBackRuleElement();
    private String masterId = "";
    private String devType = "0";
    private String isv;
    private String bizappId;
    private Date createDate;
    private String modifierId;
    private Date modifyDate;

    public WriteBackRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(WriteBackRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    @JsonIgnore
    public String getId() {
        return ruleElement.getId();
    }

    /** The rule this one extends (dev type "2"); blank for other rules. */
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /** "0" a rule of its own, "2" an extension of its master. */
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

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
