package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A row of the business flow with the rows made from it downstream: the root is a source bill (or
 * one of its rows), its target nodes are the rows of the bills pushed or drawn from it, and their
 * target nodes the rows made from those in turn.
 */
public class BFRowLinkDownNode implements Serializable {
    private static final long serialVersionUID = -2386404658235791532L;

    private BFRowId rowId;
    /**
     * Insertion order is kept, and findAllChildNodes follows it, so the same tree always yields
     * its nodes in the same order.
     */
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode() {
    }

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public void setRowId(BFRowId rowId) {
        this.rowId = rowId;
    }

    /** The live map of the rows made directly from this one, by row id. */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    /** Every row downstream of this one (not this one), each once, nearest first. */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        Set<BFRowId> seen = new LinkedHashSet<>();
        // This row counts as seen from the start, so a path leading back to it does not list it
        // among its own children.
        seen.add(rowId);
        List<BFRowLinkDownNode> level = new ArrayList<>(tNodes.values());
        while (!level.isEmpty()) {
            List<BFRowLinkDownNode> next = new ArrayList<>();
            for (BFRowLinkDownNode node : level) {
                // A row reached twice, through two paths or a cycle, is listed and expanded only
                // the first time, which ends the walk.
                if (seen.add(node.getRowId())) {
                    nodes.add(node);
                    next.addAll(node.getTNodes().values());
                }
            }
            level = next;
        }
        return nodes;
    }

    /**
     * The rows downstream of this one that belong to bills of the given table (a bill's head
     * table id, or the id of one of its tables); rows of the bill sBillId itself, the bill the
     * search starts from, are not counted.
     */
    public List<BFRowLinkDownNode> findTargetNodes(Long tableId, Long sBillId) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (BFRowLinkDownNode node : findAllChildNodes()) {
            BFRowId id = node.getRowId();
            // A null tableId matches nothing, so the result is then empty.
            boolean ofTable = tableId != null && (tableId.equals(id.getMainTableId()) || tableId.equals(id.getTableId()));
            // A row of bill sBillId is left out only when it shares this node's head table.
            // Example: this row's head table 10 and sBillId 5: 10/5/20/7 is skipped, 11/5/20/7 is
            // kept. With a null rowId or sBillId nothing is left out.
            if (ofTable && !(sBillId != null && sBillId.equals(id.getBillId()) && rowId != null
                    && Objects.equals(rowId.getMainTableId(), id.getMainTableId()))) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public String toString() {
        return rowId + " -> " + tNodes.keySet();
    }
}
