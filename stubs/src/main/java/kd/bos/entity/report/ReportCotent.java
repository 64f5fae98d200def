// Stand-in for the host platform's class: one part of a watch report (push or write-back report)
// as it is queued for saving: its report, part title and order, and its table of text.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportCotent {
    private String reportType;
    private String uniqueKey;
    private Integer moudleCount;
    private String reportTitle;
    private String partTitle;
    private Integer order;
    private List<List<String>> headRows = new ArrayList<>();
    private List<List<String>> rows = new ArrayList<>();

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setMoudleCount(Integer moudleCount) {
        this.moudleCount = moudleCount;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setHeadRows(List<List<String>> headRows) {
        this.headRows = headRows;
    }

    public void setRows(List<List<String>> rows) {
        this.rows = rows;
    }
}
