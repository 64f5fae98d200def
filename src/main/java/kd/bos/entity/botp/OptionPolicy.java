/*
 * Holds a rule's advanced options and checks them. check first reports the options that the
 * factory settings require. It then checks the order of the report period. When base-data checking
 * is on, it finally looks up each key from getMulComboBaseEnables on the target bill type. The
 * field list is stored as one comma-separated string and parsed again on each call, so
 * mulComboBaseEnableStr is the only state behind it.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * The advanced options of a rule: pushMutex locks the source bills while they are converted;
 * pushOneTime refuses a push of rows that already have target rows; checkBaseEnable makes the
 * conversion check that base data copied into the target fields listed in mulComboBaseEnableStr
 * (field keys separated by commas) is enabled; createReport records a conversion report between
 * reportStartTime and reportEndTime (no limit where one is null); convertSnapshot keeps a
 * snapshot of each conversion; onlyReadBillTable "true" reads the source bills from their own
 * tables only.
 */
public class OptionPolicy implements Serializable {
    private static final long serialVersionUID = 2236398416287290419L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * Starts true, like the default-value annotation on its getter, so a new policy locks source
     * bills unless this is turned off.
     */
    private boolean pushMutex = true;

    private boolean pushOneTime;

    private boolean checkBaseEnable;

    /**
     * Raw text; read it through getMulComboBaseEnables, which trims the keys and drops blanks and
     * duplicates.
     */
    private String mulComboBaseEnableStr;

    private boolean createReport;

    private Date reportStartTime;

    private Date reportEndTime;

    private boolean convertSnapshot;

    /**
     * Kept as text rather than boolean, so an unset value (null) is distinct from "false".
     */
    private String onlyReadBillTable;

    public OptionPolicy() {
    }

    @SimplePropertyAttribute
    @DefaultValueAttribute("true")
    public boolean isPushMutex() {
        return pushMutex;
    }

    public void setPushMutex(boolean pushMutex) {
        this.pushMutex = pushMutex;
    }

    @SimplePropertyAttribute
    public boolean isPushOneTime() {
        return pushOneTime;
    }

    public void setPushOneTime(boolean pushOneTime) {
        this.pushOneTime = pushOneTime;
    }

    @SimplePropertyAttribute
    public boolean isCheckBaseEnable() {
        return checkBaseEnable;
    }

    public void setCheckBaseEnable(boolean checkBaseEnable) {
        this.checkBaseEnable = checkBaseEnable;
    }

    @SimplePropertyAttribute
    public String getMulComboBaseEnableStr() {
        return mulComboBaseEnableStr;
    }

    public void setMulComboBaseEnableStr(String mulComboBaseEnableStr) {
        this.mulComboBaseEnableStr = mulComboBaseEnableStr;
    }

    /**
     * The field keys of mulComboBaseEnableStr, without blanks, in their order (",a,b," gives
     * [a, b]). A new set on every call.
     */
    @JsonIgnore
    public Set<String> getMulComboBaseEnables() {
        // LinkedHashSet keeps the first-seen order and drops duplicates: "a, b,a" gives [a, b].
        Set<String> keys = new LinkedHashSet<>();
        if (mulComboBaseEnableStr != null) {
            // An empty string splits into one empty part, which is skipped, so empty text gives an
            // empty set.
            for (String key : mulComboBaseEnableStr.split(",")) {
                if (StringUtils.isNotBlank(key)) {
                    // Trimmed only after the blank test, so " a " and "a" become the same key.
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }

    @SimplePropertyAttribute
    public boolean isCreateReport() {
        return createReport;
    }

    public void setCreateReport(boolean createReport) {
        this.createReport = createReport;
    }

    @SimplePropertyAttribute
    public Date getReportStartTime() {
        return reportStartTime;
    }

    public void setReportStartTime(Date reportStartTime) {
        this.reportStartTime = reportStartTime;
    }

    @SimplePropertyAttribute
    public Date getReportEndTime() {
        return reportEndTime;
    }

    public void setReportEndTime(Date reportEndTime) {
        this.reportEndTime = reportEndTime;
    }

    @SimplePropertyAttribute
    public boolean isConvertSnapshot() {
        return convertSnapshot;
    }

    public void setConvertSnapshot(boolean convertSnapshot) {
        this.convertSnapshot = convertSnapshot;
    }

    @SimplePropertyAttribute
    public String getOnlyReadBillTable() {
        return onlyReadBillTable;
    }

    public void setOnlyReadBillTable(String onlyReadBillTable) {
        this.onlyReadBillTable = onlyReadBillTable;
    }

    /**
     * Checks the report period, that the fields whose base data is checked exist on the target
     * bill, and the options that the factory settings require.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        // One child point under parentPoint collects all of this policy's messages.
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("高级选项", "OptionPolicy_0", BOS_ENTITY_CORE));

        // The keys come from the ADVANCED_OPTION element; the list is empty when no factory
        // settings exist for it.
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.ADVANCED_OPTION)) {
            switch (key) {
            // Switch options use the must-enable message, while the two report times use the
            // must-input message when they are null.
            case "pushmutex":
                if (!pushMutex) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustEnableMessage(
                            ResManager.loadKDString("单据转换时启用网控", "OptionPolicy_1", BOS_ENTITY_CORE)));
                }
                break;
            case "pushonetime":
                if (!pushOneTime) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustEnableMessage(
                            ResManager.loadKDString("不允许重复下推", "OptionPolicy_2", BOS_ENTITY_CORE)));
                }
                break;
            case "createreport":
                if (!createReport) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustEnableMessage(
                            ResManager.loadKDString("生成报告", "OptionPolicy_3", BOS_ENTITY_CORE)));
                }
                break;
            case "reportstarttime":
                // Required on its own, so a missing start time is reported even when createReport
                // is off.
                if (reportStartTime == null) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("报告开始时间", "OptionPolicy_4", BOS_ENTITY_CORE)));
                }
                break;
            case "reportendtime":
                if (reportEndTime == null) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("报告结束时间", "OptionPolicy_5", BOS_ENTITY_CORE)));
                }
                break;
            default:
                break;
            }
        }

        // The order is checked only when reporting is on and both ends are set. Equal times pass
        // because after is strict; a start at 10:00 with an end at 9:00 fails.
        if (createReport && reportStartTime != null && reportEndTime != null && reportStartTime.after(reportEndTime)) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString(
                    "报告开始时间不能晚于报告结束时间", "OptionPolicy_6", BOS_ENTITY_CORE));
        }

        // With checkBaseEnable off the list is not checked at all, even if it names fields that no
        // longer exist.
        if (checkBaseEnable) {
            for (String key : getMulComboBaseEnables()) {
                // Looked up on the target bill, the bill whose fields receive the base data; each
                // key is reported at most once, since the set has no duplicates.
                if (PolicyCheckHelper.findField(tgtMainType, key) == null) {
                    checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                            "检查启用状态的基础资料字段[%s]，在目标单上已不存在", "OptionPolicy_7", BOS_ENTITY_CORE), key));
                }
            }
        }
    }
}
