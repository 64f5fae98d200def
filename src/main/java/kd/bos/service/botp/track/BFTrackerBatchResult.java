/*
 * Carries one batch's outcome and the data its steps put in one after another. That data is the
 * current links and last-saved snapshot per bill, their differences, the upstream links of source
 * rows, and the write-back items to run. Each collection starts empty, so a getter returns a
 * non-null value unless a setter stored null. BFTrackerLog.addWriteBackLogs reads the sheets,
 * snapshot and items from it.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.service.botp.track.bizentity.WRule;

/**
 * 一个批次的结果：各步骤依次放入的中间数据，以及批次是否成功
 */
public class BFTrackerBatchResult {

    /**
     * success starts false, so a batch counts as failed until setSuccess(true) is called.
     */
    private boolean success;
    private Throwable exception;

    /** 本批目标单的当前关联（按单据） */
    private Sheets sheets = new Sheets();
    /** 本批目标单上次保存的关联快照（按单据） */
    private Sheets snapshot = new Sheets();
    /** 当前关联与快照的差异 */
    private AED<Row> aedRows = new AED<>();
    /** 源单行的上游关联 */
    private Map<RowId, BFRowLinkUpNode> rowLinkUpNodes = new HashMap<>();
    /** 合并了快照的反写项：本批要执行的反写 */
    private List<WRule> wRules = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Sheets getSheets() {
        return sheets;
    }

    public void setSheets(Sheets sheets) {
        this.sheets = sheets;
    }

    public Sheets getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Sheets snapshot) {
        this.snapshot = snapshot;
    }

    public AED<Row> getAEDRows() {
        return aedRows;
    }

    public void setAEDRows(AED<Row> aedRows) {
        this.aedRows = aedRows;
    }

    public Map<RowId, BFRowLinkUpNode> getRowLinkUpNodes() {
        return rowLinkUpNodes;
    }

    public void setRowLinkUpNodes(Map<RowId, BFRowLinkUpNode> rowLinkUpNodes) {
        this.rowLinkUpNodes = rowLinkUpNodes;
    }

    public List<WRule> getWRules() {
        return wRules;
    }

    public void setWRules(List<WRule> wRules) {
        this.wRules = wRules;
    }

    /**
     * Drops the batch's rows and sheets once every action ran; only the outcome is kept.
     */
    public void clearMemory() {
        // Each collection is replaced with a new empty one rather than cleared, so a list or map a
        // caller still holds keeps its contents. Success and exception are left untouched.
        this.sheets = new Sheets();
        this.snapshot = new Sheets();
        this.aedRows = new AED<>();
        this.rowLinkUpNodes = new HashMap<>();
        this.wRules = new ArrayList<>();
    }
}
