// Stand-in for the host platform's class: a table of report text; each cell says whether it ends
// its row.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportCotentTemplate {
    private final List<List<String>> headRows = new ArrayList<>();
    private final List<List<String>> rows = new ArrayList<>();
    private List<String> openHead;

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

    public void addRow4Cols(String c1, String c2, String c3, String c4) {
        List<String> row = new ArrayList<>();
        row.add(c1);
        row.add(c2);
        row.add(c3);
        row.add(c4);
        rows.add(row);
    }

    public List<List<String>> getHeadRows() {
        return headRows;
    }

    public List<List<String>> getRows() {
        return rows;
    }
}
