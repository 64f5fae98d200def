package kd.bos.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Reads the business flow from the link rows of the bills: a target bill's link entry holds, for
 * each of its rows, the table id, bill id and row id of the source row it was made from. The
 * target bills of a source bill are looked for among the bills its convert rules lead to.
 */
public class BusinessFlowDataService {
    private static final String ALGO_KEY = BusinessFlowDataService.class.getName();

    /**
     * The rows made downstream from each source bill, by bill id (a bill without any has a root
     * node without target nodes). With onlyDirtTarget only the bills made directly from the source
     * bills are read, else the whole flow below them.
     */
    public Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        Map<Long, BFRowLinkDownNode> roots = new LinkedHashMap<>();
        if (billIds == null || billIds.length == 0) {
            return roots;
        }
        Long mainTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        Set<BFRowId> seen = new HashSet<>();
        // The nodes whose downstream rows are read next, by bill type and bill id.
        Map<String, Map<Long, List<BFRowLinkDownNode>>> frontier = new LinkedHashMap<>();
        for (Long billId : billIds) {
            if (billId == null || roots.containsKey(billId)) {
                continue;
            }
            BFRowLinkDownNode root = new BFRowLinkDownNode(new BFRowId(mainTableId, billId, mainTableId, billId));
            roots.put(billId, root);
            seen.add(root.getRowId());
            List<BFRowLinkDownNode> nodes = new ArrayList<>();
            nodes.add(root);
            frontier.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).put(billId, nodes);
        }
        while (!frontier.isEmpty()) {
            Map<String, Map<Long, List<BFRowLinkDownNode>>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Long, List<BFRowLinkDownNode>>> sources : frontier.entrySet()) {
                loadTargetNodes(sources.getKey(), sources.getValue(), seen, next);
            }
            if (onlyDirtTarget) {
                break;
            }
            frontier = next;
        }
        return roots;
    }

    private void loadTargetNodes(String srcEntityNumber, Map<Long, List<BFRowLinkDownNode>> srcNodes, Set<BFRowId> seen,
            Map<String, Map<Long, List<BFRowLinkDownNode>>> next) {
        List<Long> srcTableIds = new ArrayList<>();
        for (TableDefine define : ConvertMetaServiceHelper.loadTableDefines(srcEntityNumber)) {
            srcTableIds.add(define.getTableId());
        }
        for (String tgtEntityNumber : ConvertMetaServiceHelper.loadTargetEntityNumbers(srcEntityNumber)) {
            MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            if (tgtType == null || linkSet == null) {
                continue;
            }
            Long tgtMainTableId = ConvertMetaServiceHelper.loadTableDefine(tgtEntityNumber, tgtEntityNumber).getTableId();
            for (LinkSetItemElement item : linkSet.getItems()) {
                String lk = item.getLinkEntityKey();
                String entryKey = item.getParentEntityKey();
                if (!tgtType.getAllEntities().containsKey(lk)) {
                    continue;
                }
                boolean onHead = entryKey == null || entryKey.equals(tgtEntityNumber);
                Long tgtTableId = ConvertMetaServiceHelper.loadTableDefine(tgtEntityNumber, onHead ? tgtEntityNumber : entryKey)
                        .getTableId();
                String select = "id, " + (onHead ? "id" : entryKey + ".id") + " as tentryid, "
                        + lk + "." + lk + "_stableid as stableid, "
                        + lk + "." + lk + "_sbillid as sbillid, "
                        + lk + "." + lk + "_sid as sid";
                QFilter[] filters = {new QFilter(lk + "." + lk + "_sbillid", "in", srcNodes.keySet()),
                        new QFilter(lk + "." + lk + "_stableid", "in", srcTableIds)};
                try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, tgtEntityNumber, select, filters)) {
                    for (Row row : ds) {
                        BFRowId tgtRowId = new BFRowId(tgtMainTableId, row.getLong("id"), tgtTableId, row.getLong("tentryid"));
                        BFRowLinkDownNode parent = findParent(srcNodes.get(row.getLong("sbillid")), row.getLong("stableid"),
                                row.getLong("sid"));
                        if (parent == null || parent.getTNodes().containsKey(tgtRowId)) {
                            continue;
                        }
                        BFRowLinkDownNode node = new BFRowLinkDownNode(tgtRowId);
                        parent.getTNodes().put(tgtRowId, node);
                        // A row reached twice (a flow that leads back) is linked but not followed again.
                        if (seen.add(tgtRowId)) {
                            next.computeIfAbsent(tgtEntityNumber, k -> new LinkedHashMap<>())
                                    .computeIfAbsent(tgtRowId.getBillId(), k -> new ArrayList<>()).add(node);
                        }
                    }
                }
            }
        }
    }

    /**
     * The node a link row hangs under: the node of the source row it names, else the first node of
     * its source bill (the bill's root, or for a bill further down one of its rows).
     */
    private static BFRowLinkDownNode findParent(List<BFRowLinkDownNode> billNodes, Long sTableId, Long sId) {
        if (billNodes == null || billNodes.isEmpty()) {
            return null;
        }
        for (BFRowLinkDownNode node : billNodes) {
            if (Objects.equals(node.getRowId().getTableId(), sTableId)
                    && Objects.equals(node.getRowId().getEntryId(), sId)) {
                return node;
            }
        }
        return billNodes.get(0);
    }
}
