package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The orgs a push may create its target bills in: whether the target bill has a main org at all,
 * whether the caller should let the user choose one, and the orgs to choose from.
 */
public class GetTargetOptionalOrgsResult {
    /**
     * Defaults to true, so a result counts as a success unless a caller sets it to false.
     */
    private boolean success = true;
    private String message;
    private boolean hasMainOrg;
    private boolean showTargetOrgCombo;
    /**
     * Starts as an empty list, so callers can add ids without a null check.
     */
    private List<Long> orgIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isHasMainOrg() {
        return hasMainOrg;
    }

    public void setHasMainOrg(boolean hasMainOrg) {
        this.hasMainOrg = hasMainOrg;
    }

    public boolean isShowTargetOrgCombo() {
        return showTargetOrgCombo;
    }

    public void setShowTargetOrgCombo(boolean showTargetOrgCombo) {
        this.showTargetOrgCombo = showTargetOrgCombo;
    }

    /** The live list of the optional org ids. */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
