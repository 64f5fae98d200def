package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * The arguments of a push: the selected source rows, the rules to use (one rule id, or several),
 * whether the pushed target bills are saved at once, and the options of the push dialog.
 */
public class PushArgs extends AbstractConvertServiceArgs {
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    /**
     * Starts as an empty list rather than null.
     */
    private List<String> ruleIds = new ArrayList<>();
    private boolean hasRight;
    private boolean autoSave;
    private boolean buildConvReport;
    /**
     * Defaults to true. The other flags default to false.
     */
    private boolean showReport = true;
    /**
     * Boxed Long, so null means no org was given, and 0 is a different value.
     */
    private Long defOrgId;
    private Long currentOrgId;

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The rules to use besides the single rule id; empty means every rule of the bill pair. */
    public List<String> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<String> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public boolean isShowReport() {
        return showReport;
    }

    public void setShowReport(boolean showReport) {
        this.showReport = showReport;
    }

    public Long getDefOrgId() {
        return defOrgId;
    }

    public void setDefOrgId(Long defOrgId) {
        this.defOrgId = defOrgId;
    }

    public Long getCurrentOrgId() {
        return currentOrgId;
    }

    public void setCurrentOrgId(Long currentOrgId) {
        this.currentOrgId = currentOrgId;
    }
}
