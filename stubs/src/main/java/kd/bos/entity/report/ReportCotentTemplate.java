// Stand-in for the host platform's class: a table of report text; each cell says whether it ends
// its row. setReportCotent/setReportData/setReportItems describe the report part the table
// belongs to; getReportCotent gives that part with the table (null until setReportCotent).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportCotentTemplate {
    private final List<List<String>> headRows = new ArrayList<>();
    private final List<List<String>> rows = new ArrayList<>();
    private List<String> openHead;
    private List<String> openRow;
    private final List<String> cells = new ArrayList<>();
    private ReportCotent reportCotent;

    public void addCellHead(String text, boolean endOfRow) {
        if (openHead == null) {
            openHead = new ArrayList<>();
            headRows.add(openHead);
        }
        openHead.add(text);
        if (endOfRow) {
            openHead = null;
        }
    }

    public void addCell(String text, boolean endOfRow) {
        if (openRow == null) {
            openRow = new ArrayList<>();
            rows.add(openRow);
        }
        openRow.add(text);
        cells.add(text);
        if (endOfRow) {
            openRow = null;
        }
    }

    public void addRowHead2Cols(String c1, String c2) {
        addCellHead(c1, false);
        addCellHead(c2, true);
    }

    public void addRow2Cols(String c1, String c2) {
        addCell(c1, false);
        addCell(c2, true);
    }

    /** Every body cell, row by row. */
    public List<String> getCells() {
        return cells;
    }

    public void setReportCotent(String reportType, String uniqueKey, Integer moudleCount) {
        reportCotent = new ReportCotent();
        reportCotent.setReportType(reportType);
        reportCotent.setUniqueKey(uniqueKey);
        reportCotent.setMoudleCount(moudleCount);
    }

    public void setReportData(String reportTitle) {
        reportCotent.setReportTitle(reportTitle);
    }

    public void setReportItems(String partTitle, Integer order) {
        reportCotent.setPartTitle(partTitle);
        reportCotent.setOrder(order);
    }

    public ReportCotent getReportCotent() {
        if (reportCotent != null) {
            reportCotent.setHeadRows(headRows);
            reportCotent.setRows(rows);
        }
        return reportCotent;
    }

    public void addRow4Cols(String c1, String c2, String c3, String c4) {
        List<String> row = new ArrayList<>();
        row.add(c1);
        row.add(c2);
        row.add(c3);
        row.add(c4);
        rows.add(row);
        cells.addAll(row);
    }
}
