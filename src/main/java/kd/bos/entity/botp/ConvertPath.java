/*
 * Plain holder of seven strings, each with a getter and a setter and nothing else: no value is
 * checked, derived or defaulted, so every field stays null until it is set. Any agreement between
 * bizAppId and the source and target app ids depends on whoever fills the object in.
 */
package kd.bos.entity.botp;

/**
 * A conversion path: a source bill and a target bill that convert rules lead between, with their
 * names and business apps. The path's own app is its target bill's.
 */
public class ConvertPath {
    private String sourceEntityNumber;
    private String sourceEntityName;
    private String targetEntityNumber;
    private String targetEntityName;
    /**
     * Kept apart from sourceBizAppId and targetBizAppId; no code here copies one into another, so
     * each must be set on its own.
     */
    private String bizAppId;
    private String sourceBizAppId;
    private String targetBizAppId;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    /**
     * Like every setter here, stores the value as given, null or blank included.
     */
    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getTargetEntityName() {
        return targetEntityName;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSourceBizAppId() {
        return sourceBizAppId;
    }

    public void setSourceBizAppId(String sourceBizAppId) {
        this.sourceBizAppId = sourceBizAppId;
    }

    public String getTargetBizAppId() {
        return targetBizAppId;
    }

    public void setTargetBizAppId(String targetBizAppId) {
        this.targetBizAppId = targetBizAppId;
    }
}
