package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The conversion report of one source bill: the rule it went through, the messages that failed the
 * whole bill, and the rows (link rows and rows of depended entries) that failed. Rows are collected
 * by row id while converting and copied to the lists by copyReportToList.
 */
public class SourceBillReport {
    /**
     * The id is either the bill's primary key or its number. getRowInfo prints this id when billNo
     * is null or empty.
     */
    private Object billId;
    private String billNo;
    private String ruleId;
    private String ruleName;
    private boolean success = true;
    private List<String> failMessages = new ArrayList<>();
    private List<SourceRowReport> linkEntityRowReports = new ArrayList<>();
    private List<SourceRowReport> dependEntityRowReports = new ArrayList<>();
    /**
     * Failed link rows are collected here by row id and are not serialized. They reach the
     * serialized form only after copyReportToList moves them into linkEntityRowReports. The
     * LinkedHashMap keeps rows in the order their ids first failed.
     */
    @JsonIgnore
    private final Map<Object, SourceRowReport> linkRowReportMap = new LinkedHashMap<>();

    public SourceBillReport() {
    }

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    /** False when the whole bill failed. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    public List<SourceRowReport> getDependEntityRowReports() {
        return dependEntityRowReports;
    }

    /** Fails the whole bill with a message. */
    public void addFailMessage(String message) {
        // The bill counts as failed even when the message is a duplicate.
        success = false;
        if (!failMessages.contains(message)) {
            failMessages.add(message);
        }
    }

    /** Records a failed link row; a later message for the same row is added to the first. */
    @JsonIgnore
    public void addLinkEntityRowReport(Object rowId, SourceRowReport rowReport) {
        // Only the first report object for a row id is kept. A later report contributes only its
        // message text. For example, "A" and then "B" give "A; B". A further "A" leaves it
        // unchanged, because the check is a substring test on the merged text.
        SourceRowReport old = linkRowReportMap.get(rowId);
        if (old == null) {
            linkRowReportMap.put(rowId, rowReport);
        } else if (!old.getFailMessage().contains(rowReport.getFailMessage())) {
            old.setFailMessage(old.getFailMessage() + "; " + rowReport.getFailMessage());
        }
    }

    /** Moves the row reports collected by row id into the report lists. */
    public void copyReportToList() {
        // The map is cleared after the copy, so a second call adds only rows that failed since the
        // first call.
        linkEntityRowReports.addAll(linkRowReportMap.values());
        linkRowReportMap.clear();
    }

    /** True when neither the bill nor any of its rows failed. */
    @JsonIgnore
    public boolean isFullSuccess() {
        // The map is checked as well, so the answer holds before and after copyReportToList.
        return success && failMessages.isEmpty() && linkEntityRowReports.isEmpty() && linkRowReportMap.isEmpty()
                && dependEntityRowReports.isEmpty();
    }

    @JsonIgnore
    public String getRowInfo() {
        return billNo == null || billNo.isEmpty() ? String.valueOf(billId) : billNo;
    }

    /** The bill's messages and its failed rows, in one line. */
    public String buildSummary() {
        // Bill messages come first, then link rows, then depended-entry rows. Rows still held in
        // the map are not included until copyReportToList runs.
        List<String> parts = new ArrayList<>(failMessages);
        for (SourceRowReport row : linkEntityRowReports) {
            parts.add(row.getRowInfo(this) + ": " + row.getFailMessage());
        }
        for (SourceRowReport row : dependEntityRowReports) {
            parts.add(row.getRowInfo(this) + ": " + row.getFailMessage());
        }
        // For example, bill message "X" and link row 2 of PO-001 with "Y" give "X; PO-001 #2: Y".
        return String.join("; ", parts);
    }

    /** The bill and, when it failed, its summary (the text the push's messages and logs show). */
    @Override
    public String toString() {
        String summary = buildSummary();
        // An empty summary gives only the bill, with no trailing colon.
        return summary.isEmpty() ? getRowInfo() : getRowInfo() + ": " + summary;
    }
}
