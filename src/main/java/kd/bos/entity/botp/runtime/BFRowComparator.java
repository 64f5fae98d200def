package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders the links of the business flow by their source rows (head table, bill, table, row), so
 * that the bills a link-up search found come in a stable order.
 */
public class BFRowComparator implements Comparator<BFRow>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each part sorts nulls first, so an id with no head table comes before any id that has one.
     * Long's natural order is numeric.
     */
    private static final Comparator<BFRowId> ROW_ID_ORDER = Comparator
            .comparing(BFRowId::getMainTableId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(BFRowId::getBillId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(BFRowId::getTableId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(BFRowId::getEntryId, Comparator.nullsFirst(Comparator.naturalOrder()));

    @Override
    public int compare(BFRow row1, BFRow row2) {
        // Links sort by source row first, and the row's own id only breaks ties, so the links made
        // from one source row stay together. A null source or id sorts first.
        int bySource = Comparator.nullsFirst(ROW_ID_ORDER).compare(row1.getSId(), row2.getSId());
        return bySource != 0 ? bySource : Comparator.nullsFirst(ROW_ID_ORDER).compare(row1.getId(), row2.getId());
    }

    /**
     * The links of the link-up nodes, all the way up: one row (the node's row, its source row) for
     * each source node of each node, each link once, ordered by source row.
     */
    public static List<BFRow> compareLinkUpNodes(List<BFRowLinkUpNode> nodes) {
        Set<BFRow> rows = new LinkedHashSet<>();
        List<BFRowLinkUpNode> level = new ArrayList<>(nodes);
        // Breadth-first walk upward. A source node is followed only when its link is new to the
        // set, so a cycle or a source reached by two paths ends the walk rather than looping.
        while (!level.isEmpty()) {
            List<BFRowLinkUpNode> next = new ArrayList<>();
            for (BFRowLinkUpNode node : level) {
                for (BFRowLinkUpNode source : node.getSNodes().values()) {
                    if (rows.add(new BFRow(node.getRowId(), source.getRowId()))) {
                        next.add(source);
                    }
                }
            }
            level = next;
        }
        List<BFRow> sorted = new ArrayList<>(rows);
        sorted.sort(new BFRowComparator());
        return sorted;
    }
}
