package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of the business flow with the rows it was made from upstream: its source nodes are the
 * rows of the bills it was pushed or drawn from, and their source nodes the rows those came from
 * in turn.
 */
public class BFRowLinkUpNode implements Serializable {
    private static final long serialVersionUID = 2950497512606148410L;

    private BFRowId rowId;
    /**
     * Insertion order is kept, and findAllSourceNodes follows it, so results come in a stable
     * order.
     */
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode() {
    }

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public void setRowId(BFRowId rowId) {
        this.rowId = rowId;
    }

    /** The live map of the rows this one was made from directly, by row id. */
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    /** Every row upstream of this one (not this one), each once, nearest first. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        Set<BFRowId> seen = new LinkedHashSet<>();
        // This row counts as seen from the start, so a cycle back to it does not list it as its
        // own source.
        seen.add(rowId);
        List<BFRowLinkUpNode> level = new ArrayList<>(sNodes.values());
        while (!level.isEmpty()) {
            List<BFRowLinkUpNode> next = new ArrayList<>();
            for (BFRowLinkUpNode node : level) {
                // Null entries of the map are passed over. A row reached twice is listed and
                // expanded once, which ends the walk on cycles.
                if (node != null && seen.add(node.getRowId())) {
                    nodes.add(node);
                    next.addAll(node.getSNodes().values());
                }
            }
            level = next;
        }
        return nodes;
    }

    /**
     * The rows upstream of this one that belong to bills of the given table (a bill's head table
     * id, or the id of one of its tables), each once, nearest first.
     */
    public List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        // Returns an empty list without walking the tree.
        if (tableId == null) {
            return nodes;
        }
        for (BFRowLinkUpNode node : findAllSourceNodes()) {
            BFRowId id = node.getRowId();
            // A node with a null id is passed over. Either the bill's head table or the row's own
            // table may match.
            if (id != null && (tableId.equals(id.getMainTableId()) || tableId.equals(id.getTableId()))) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public String toString() {
        return rowId + " <- " + sNodes.keySet();
    }
}
