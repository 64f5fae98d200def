package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * What a push or draw operation hands its dialog (as JSON, custom parameter opparam): the bill it
 * runs on, the bills it may lead to (a push) or come from (a draw) with their rules, the selected
 * rows, the defaults the operation's settings give, and the operation itself.
 */
public class ConvertOpParameter {
    private ConvertOpType opType;
    private String appId;
    private String entityNumber;
    /**
     * bills, customParams and clearEntrys start empty and their getters return the live
     * collections, so callers may add to them directly. A setter replaces the collection and keeps
     * a null as given.
     */
    private List<ConvertBill> bills = new ArrayList<>();
    private ListSelectedRowCollection selectedRows;
    private Map<String, String> customParams = new HashMap<>();
    private String defTargetBill;
    private String defRuleId;
    private String defRuleIdPara;
    /**
     * hasRight and mustSelectRule are false until set.
     */
    private boolean hasRight;
    private boolean mustSelectRule;
    private OpInfo opInfo;
    private String targetBillPageId;
    private String defSourceBill;
    private String srcDefSourceBill;
    private String srcDefRuleId;
    private List<String> clearEntrys = new ArrayList<>();

    public ConvertOpType getOpType() {
        return opType;
    }

    public void setOpType(ConvertOpType opType) {
        this.opType = opType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<ConvertBill> getBills() {
        return bills;
    }

    public void setBills(List<ConvertBill> bills) {
        this.bills = bills;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    public String getDefTargetBill() {
        return defTargetBill;
    }

    public void setDefTargetBill(String defTargetBill) {
        this.defTargetBill = defTargetBill;
    }

    public String getDefRuleId() {
        return defRuleId;
    }

    public void setDefRuleId(String defRuleId) {
        this.defRuleId = defRuleId;
    }

    /** The rule id as the operation's settings give it (defRuleId is "@all" when they give a blank one). */
    public String getDefRuleIdPara() {
        return defRuleIdPara;
    }

    public void setDefRuleIdPara(String defRuleIdPara) {
        this.defRuleIdPara = defRuleIdPara;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isMustSelectRule() {
        return mustSelectRule;
    }

    public void setMustSelectRule(boolean mustSelectRule) {
        this.mustSelectRule = mustSelectRule;
    }

    public OpInfo getOpInfo() {
        return opInfo;
    }

    public void setOpInfo(OpInfo opInfo) {
        this.opInfo = opInfo;
    }

    /** The page of the target bill a draw fills. */
    public String getTargetBillPageId() {
        return targetBillPageId;
    }

    public void setTargetBillPageId(String targetBillPageId) {
        this.targetBillPageId = targetBillPageId;
    }

    public String getDefSourceBill() {
        return defSourceBill;
    }

    public void setDefSourceBill(String defSourceBill) {
        this.defSourceBill = defSourceBill;
    }

    /** The source bill of the draw operation's settings, kept while the user picks another. */
    public String getSrcDefSourceBill() {
        return srcDefSourceBill;
    }

    public void setSrcDefSourceBill(String srcDefSourceBill) {
        this.srcDefSourceBill = srcDefSourceBill;
    }

    public String getSrcDefRuleId() {
        return srcDefRuleId;
    }

    public void setSrcDefRuleId(String srcDefRuleId) {
        this.srcDefRuleId = srcDefRuleId;
    }

    /** The entries of the target bill a draw empties before it fills them. */
    public List<String> getClearEntrys() {
        return clearEntrys;
    }

    public void setClearEntrys(List<String> clearEntrys) {
        this.clearEntrys = clearEntrys;
    }
}
