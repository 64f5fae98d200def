package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Answers questions about the links of bills, read from the link rows of the bills
 * (BusinessFlowDataService): whether a bill or row was pushed on, which bills a bill was made
 * from or into, and the rows upstream of a bill's rows.
 */
public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** Whether rows of other bills were made from the bill. */
    public static boolean isPush(String entityNumber, Long billId) {
        // A null bill id answers false without querying the links.
        return billId != null
                && !new BusinessFlowDataService().loadTargetRowIds(entityNumber, null, new Long[] {billId}, null).isEmpty();
    }

    /** Whether rows of other bills were made from the row of the bill's entry (entryKey). */
    public static boolean isPush(String entityNumber, String entryKey, Long billId, Long entryId) {
        return billId != null && entryId != null && !new BusinessFlowDataService()
                .loadTargetRowIds(entityNumber, entryKey, new Long[] {billId}, new Long[] {entryId}).isEmpty();
    }

    /**
     * The bills made directly from each of the bills, by bill id (a bill without any maps to an
     * empty list): each BFRow is a target bill (id: its head row) and the source bill (sId: its
     * head row), once per pair.
     */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> targets = new LinkedHashMap<>();
        if (billIds == null) {
            return targets;
        }
        // Every bill gets a key up front, so one without targets maps to an empty list and the map
        // keeps the order of billIds; a duplicate id keeps one key.
        for (Long billId : billIds) {
            targets.put(billId, new ArrayList<>());
        }
        for (BFRow link : new BusinessFlowDataService().loadTargetRowIds(entityNumber, null, billIds, null)) {
            // Both rows are cut down to head rows, so links from several entry rows of the same
            // two bills become equal BFRows and the contains check keeps one.
            BFRow bills = new BFRow(headRow(link.getId()), headRow(link.getSId()));
            // computeIfAbsent still takes a source bill id that was not asked for.
            List<BFRow> list = targets.computeIfAbsent(link.getSId().getBillId(), k -> new ArrayList<>());
            if (!list.contains(bills)) {
                list.add(bills);
            }
        }
        return targets;
    }

    /** The bills the bills were made from directly: their ids by bill type (empty when none). */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        Map<Long, String> entityNumbers = new HashMap<>();
        for (BFRow link : new BusinessFlowDataService().loadSourceRowIds(entityNumber, null, billIds, null, onlyDirt(true))) {
            BFRowId sId = link.getSId();
            // Each table definition is loaded once per main table id. A null result is not stored
            // by computeIfAbsent, so a table without a definition is looked up again on every
            // link, and its links are dropped.
            String sEntityNumber = entityNumbers.computeIfAbsent(sId.getMainTableId(), id -> {
                TableDefine table = ConvertMetaServiceHelper.loadTableDefine(id);
                return table == null ? null : table.getEntityNumber();
            });
            if (sEntityNumber != null) {
                sources.computeIfAbsent(sEntityNumber, k -> new HashSet<>()).add(sId.getBillId());
            }
        }
        return sources;
    }

    /**
     * The given rows of the bills' entry (entryKey; every row when entryIds is empty) with the rows
     * upstream of them, as far up as the flow goes (only the direct sources when the option's
     * variable botp_track_only_dirt_link is "true"); a row without sources is left out.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        if (billIds == null || billIds.length == 0) {
            return new ArrayList<>();
        }
        List<BFRow> links = new BusinessFlowDataService().loadSourceRowIds(entityNumber, entryKey, billIds, entryIds, option);
        Map<BFRowId, BFRowLinkUpNode> nodes = buildNodes(links);
        // The entity's own table definition must exist; a null here throws.
        Long mainTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        HashSet<Long> bills = new HashSet<>(Arrays.asList(billIds));
        List<BFRowLinkUpNode> roots = new ArrayList<>();
        for (BFRow link : links) {
            BFRowId id = link.getId();
            BFRowLinkUpNode node = nodes.get(id);
            // Only rows of the given bills in this entity's table become roots, each once;
            // upstream rows are reached only through source nodes.
            if (mainTableId.equals(id.getMainTableId()) && bills.contains(id.getBillId()) && !roots.contains(node)) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * A node of each bill (its head row, by bill id) whose source nodes are the rows its rows were
     * made from, with the rows upstream of those (only the direct sources when onlyDirtSource).
     */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        Map<Long, BFRowLinkUpNode> roots = new LinkedHashMap<>();
        if (billIds == null || billIds.length == 0) {
            return roots;
        }
        Long mainTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        for (Long billId : billIds) {
            // Every bill gets a root, even one without sources: its head row, with the main table
            // and bill id standing as entry table and entry id.
            roots.put(billId, new BFRowLinkUpNode(new BFRowId(mainTableId, billId, mainTableId, billId)));
        }
        List<BFRow> links = new BusinessFlowDataService().loadSourceRowIds(entityNumber, null, billIds, null,
                onlyDirt(onlyDirtSource));
        Map<BFRowId, BFRowLinkUpNode> nodes = buildNodes(links);
        for (BFRow link : links) {
            BFRowId id = link.getId();
            // Only links whose target row is in this entity's table attach, and entry rows attach
            // to their bill's head node.
            BFRowLinkUpNode root = mainTableId.equals(id.getMainTableId()) ? roots.get(id.getBillId()) : null;
            if (root != null) {
                // The source node is the shared one from buildNodes, so its own upstream chain
                // comes with it; keying by sId keeps one entry per source row.
                root.getSNodes().put(link.getSId(), nodes.get(link.getSId()));
            }
        }
        return roots;
    }

    /** A node of every row of the links, each row's source nodes being the rows of its links. */
    private static Map<BFRowId, BFRowLinkUpNode> buildNodes(List<BFRow> links) {
        Map<BFRowId, BFRowLinkUpNode> nodes = new HashMap<>();
        for (BFRow link : links) {
            // One node per row id, so a row met in several links is a single node and chains join
            // across levels.
            BFRowLinkUpNode node = nodes.computeIfAbsent(link.getId(), BFRowLinkUpNode::new);
            BFRowLinkUpNode sNode = nodes.computeIfAbsent(link.getSId(), BFRowLinkUpNode::new);
            node.getSNodes().put(link.getSId(), sNode);
        }
        return nodes;
    }

    private static BFRowId headRow(BFRowId rowId) {
        return new BFRowId(rowId.getMainTableId(), rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
    }

    private static OperateOption onlyDirt(boolean onlyDirt) {
        OperateOption option = OperateOption.create();
        // The option holds the flag as the string "true" or "false".
        option.setVariableValue(BusinessFlowDataService.OPTION_ONLY_DIRT_LINK, String.valueOf(onlyDirt));
        return option;
    }
}
