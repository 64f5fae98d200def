package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The arguments every conversion service call shares: the source and target bills, the rule, the
 * calling app and operation, the background task ids and the custom parameters that plugins read.
 */
public abstract class AbstractConvertServiceArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String appId;
    private OpInfo opInfo;
    /** The id of this conversion's task, given when the arguments are made (the progress cache's key). */
    private String taskId = UUID.randomUUID().toString().replace("-", "");
    private String jobTaskId;
    /**
     * Starts empty and has no setter, so it is never null.
     */
    private Map<String, String> customParams = new HashMap<>();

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

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OpInfo getOpInfo() {
        return opInfo;
    }

    public void setOpInfo(OpInfo opInfo) {
        this.opInfo = opInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        // Replaces the random id with no check, so a null or duplicate id is kept as given.
        this.taskId = taskId;
    }

    public String getJobTaskId() {
        return jobTaskId;
    }

    public void setJobTaskId(String jobTaskId) {
        this.jobTaskId = jobTaskId;
    }

    /** The live map: parameters added here reach the plugins through the convert context. */
    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, String value) {
        // A repeated key replaces the earlier value. HashMap also accepts a null key or value.
        customParams.put(key, value);
    }
}
