package kd.bos.metadata.botp;

import java.util.Date;

/**
 * What the designer keeps around a rule it saves, a convert or a write-back rule: the rule it
 * extends, its developer and app, when it was made and changed.
 */
public abstract class AbstractRuleMetadata {
    /**
     * Blank, not null, like the value convertFromDesignMeta writes for a design without a master,
     * so a new rule and a rule read from such a design agree.
     */
    private String masterId = "";
    /**
     * "0" is also what convertFromDesignMeta writes when a design has no dev type.
     */
    private String devType = "0";
    private String isv;
    private String bizappId;
    /**
     * Null on a rule made with new; CreateBlankRule sets it.
     */
    private Date createDate;
    private String modifierId;
    private Date modifyDate;

    /** The rule this one extends (dev type "2"); blank for other rules. */
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /**
     * "0" a rule of its own, "1" inherited from its parent (a convert rule), "2" an extension of
     * its master.
     */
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
