package kd.bos.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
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
    /** Option variable: "true" reads only the links of the rows asked for, not those further up. */
    public static final String OPTION_ONLY_DIRT_LINK = "botp_track_only_dirt_link";

    /** The head table ids of the tables met, by table id (0 for a table without a definition). */
    private final Map<Long, Long> mainTableIds = new HashMap<>();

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
        // A root's row id uses the head table id with the bill id as its row, so the root stands
        // for the whole bill.
        Long mainTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        Set<BFRowId> seen = new HashSet<>();
        // The nodes whose downstream rows are read next, by bill type and bill id.
        Map<String, Map<Long, List<BFRowLinkDownNode>>> frontier = new LinkedHashMap<>();
        for (Long billId : billIds) {
            // Null and repeated bill ids are skipped, and roots keep the order of the first
            // occurrences.
            if (billId == null || roots.containsKey(billId)) {
                continue;
            }
            BFRowLinkDownNode root = new BFRowLinkDownNode(new BFRowId(mainTableId, billId, mainTableId, billId));
            roots.put(billId, root);
            // Marked as seen so that a flow leading back to a source bill does not expand it
            // again.
            seen.add(root.getRowId());
            List<BFRowLinkDownNode> nodes = new ArrayList<>();
            nodes.add(root);
            // Grouped by bill type, so each round runs one query per link entry of each target
            // type.
            frontier.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).put(billId, nodes);
        }
        // Ends when a round reaches no new row. Because seen only grows, a flow that leads back
        // also ends.
        while (!frontier.isEmpty()) {
            Map<String, Map<Long, List<BFRowLinkDownNode>>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Long, List<BFRowLinkDownNode>>> sources : frontier.entrySet()) {
                loadTargetNodes(sources.getKey(), sources.getValue(), seen, next);
            }
            // Only the first round. Its target nodes are linked but not expanded.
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
        // Every table of the source type, so link rows naming the head or any entry match.
        for (TableDefine define : ConvertMetaServiceHelper.loadTableDefines(srcEntityNumber)) {
            srcTableIds.add(define.getTableId());
        }
        for (String tgtEntityNumber : ConvertMetaServiceHelper.loadTargetEntityNumbers(srcEntityNumber)) {
            MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            // Target types without metadata or without a link set contribute nothing.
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
                // A blank parent key or the entity number itself means the link entry is on the
                // head, so the target row id is the bill id.
                boolean onHead = StringUtils.isBlank(entryKey) || entryKey.equals(tgtEntityNumber);
                Long tgtTableId = ConvertMetaServiceHelper.loadTableDefine(tgtEntityNumber, onHead ? tgtEntityNumber : entryKey)
                        .getTableId();
                String select = "id, " + (onHead ? "id" : entryKey + ".id") + " as tentryid, "
                        + lk + "." + lk + "_stableid as stableid, "
                        + lk + "." + lk + "_sbillid as sbillid, "
                        + lk + "." + lk + "_sid as sid";
                // Only link rows pointing to the bills in this round and to tables of their type.
                QFilter[] filters = {new QFilter(lk + "." + lk + "_sbillid", "in", srcNodes.keySet()),
                        new QFilter(lk + "." + lk + "_stableid", "in", srcTableIds)};
                try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, tgtEntityNumber, select, filters)) {
                    for (Row row : ds) {
                        BFRowId tgtRowId = new BFRowId(tgtMainTableId, row.getLong("id"), tgtTableId, row.getLong("tentryid"));
                        BFRowLinkDownNode parent = findParent(srcNodes.get(row.getLong("sbillid")), row.getLong("stableid"),
                                row.getLong("sid"));
                        // The same target row under the same parent is added once, even when
                        // several link rows name it.
                        if (parent == null || parent.getTNodes().containsKey(tgtRowId)) {
                            continue;
                        }
                        BFRowLinkDownNode node = new BFRowLinkDownNode(tgtRowId);
                        parent.getTNodes().put(tgtRowId, node);
                        // A row reached twice (a flow that leads back) is linked but not followed again.
                        if (seen.add(tgtRowId)) {
                            // Nodes are kept in query order per bill, and findParent falls back to
                            // the first of them.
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
            // For a root, the table id is the head table and the row id is the bill id, so a head
            // link naming the bill matches the root.
            if (Objects.equals(node.getRowId().getTableId(), sTableId)
                    && Objects.equals(node.getRowId().getEntryId(), sId)) {
                return node;
            }
        }
        // For a root bill the list holds only the root. Further down, an unmatched link hangs
        // under the bill's first reached row.
        return billNodes.get(0);
    }

    /**
     * The links of the rows of the given bills to their source rows, and on up the flow the links
     * of those source rows to theirs, each once (see the five-argument form).
     */
    public List<BFRow> loadSourceRowIds(String entityNumber, String entityKey, Long[] billIds) {
        return loadSourceRowIds(entityNumber, entityKey, billIds, null, null);
    }

    /**
     * The links of the given rows to the source rows they were made from, as their bills' link
     * rows record them, and on up the flow the links of those source rows to theirs, each once:
     * entityKey is the key of the entry whose rows are asked for, blank (or the entity number, the
     * head) for every row of the bills; entryIds the ids of those rows, null or empty for every
     * row of the entry. With the option variable botp_track_only_dirt_link "true" only the
     * links of the rows asked for are read. Each link is a BFRow: the row (id) and its source row
     * (sId), both with their bill's head table id, bill id, table id and row id.
     */
    public List<BFRow> loadSourceRowIds(String entityNumber, String entityKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        List<BFRow> links = new ArrayList<>();
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return links;
        }
        // Read only when an option is given. A missing variable counts as "false", and
        // Boolean.parseBoolean takes only "true" in any case as true.
        boolean onlyDirt = option != null && Boolean.parseBoolean(option.getVariableValue(OPTION_ONLY_DIRT_LINK, "false"));
        // Links already returned are skipped, and rows already followed are not asked for again.
        Set<BFRow> seenLinks = new HashSet<>();
        Set<BFRowId> seenRows = new HashSet<>();
        List<RowsRequest> requests = new ArrayList<>();
        // The head row of a bill stands for the whole bill: every row of it is asked for.
        boolean wholeBills = StringUtils.isBlank(entityKey) || entityKey.equals(entityNumber);
        // For whole bills, entryIds are ignored. For an entry, null or empty entryIds mean every
        // row of it.
        requests.add(new RowsRequest(entityNumber, wholeBills ? null : entityKey, Arrays.asList(billIds),
                wholeBills || entryIds == null || entryIds.length == 0 ? null : Arrays.asList(entryIds)));
        // Each round reads the sources of the previous round's source rows. seenRows ensures a
        // flow that leads back ends. With onlyDirt no next request is made, so there is a single
        // round.
        while (!requests.isEmpty()) {
            // Keyed by bill type and entry, so the rows of one entry are read in one request per
            // round.
            Map<String, RowsRequest> next = new LinkedHashMap<>();
            for (RowsRequest request : requests) {
                for (BFRow link : readSourceLinks(request)) {
                    if (!seenLinks.add(link)) {
                        continue;
                    }
                    links.add(link);
                    BFRowId sId = link.getSId();
                    // A source row is followed up once, however many rows were made from it.
                    if (!onlyDirt && seenRows.add(sId)) {
                        addRequest(next, sId);
                    }
                }
            }
            requests = new ArrayList<>(next.values());
        }
        return links;
    }

    /**
     * The links of rows made directly from the given rows (entityKey and entryIds as in
     * loadSourceRowIds), read from the link rows of the bills the source bill's convert rules
     * lead to: each BFRow is a target row (id) and the given row it was made from (sId).
     */
    public List<BFRow> loadTargetRowIds(String entityNumber, String entityKey, Long[] billIds, Long[] entryIds) {
        // Drops links found twice through overlapping link entries while keeping query order.
        Set<BFRow> links = new LinkedHashSet<>();
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(links);
        }
        List<Long> srcTableIds = new ArrayList<>();
        // A whole bill matches links to any of its tables; an entry matches only links to its own
        // table.
        if (StringUtils.isBlank(entityKey) || entityKey.equals(entityNumber)) {
            for (TableDefine define : ConvertMetaServiceHelper.loadTableDefines(entityNumber)) {
                srcTableIds.add(define.getTableId());
            }
        } else {
            srcTableIds.add(ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey).getTableId());
        }
        Long srcMainTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        for (String tgtEntityNumber : ConvertMetaServiceHelper.loadTargetEntityNumbers(entityNumber)) {
            MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            if (tgtType == null || linkSet == null) {
                continue;
            }
            Long tgtMainTableId = ConvertMetaServiceHelper.loadTableDefine(tgtEntityNumber, tgtEntityNumber).getTableId();
            for (LinkSetItemElement item : linkSet.getItems()) {
                String lk = item.getLinkEntityKey();
                if (!tgtType.getAllEntities().containsKey(lk)) {
                    continue;
                }
                String rowKey = rowEntityKey(tgtEntityNumber, item);
                boolean onHead = rowKey.equals(tgtEntityNumber);
                Long tgtTableId = ConvertMetaServiceHelper.loadTableDefine(tgtEntityNumber, rowKey).getTableId();
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter(lk + "." + lk + "_sbillid", "in", billIds));
                filters.add(new QFilter(lk + "." + lk + "_stableid", "in", srcTableIds));
                // Without entryIds, every row of the chosen tables counts.
                if (entryIds != null && entryIds.length > 0) {
                    filters.add(new QFilter(lk + "." + lk + "_sid", "in", entryIds));
                }
                try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, tgtEntityNumber, linkSelect(lk, onHead ? "id" : rowKey + ".id"),
                        filters.toArray(new QFilter[0]))) {
                    for (Row row : ds) {
                        BFRowId id = new BFRowId(tgtMainTableId, row.getLong("id"), tgtTableId, row.getLong("rowid"));
                        // Every source table in the filter belongs to the given type, so its head
                        // table id fits every link.
                        BFRowId sId = new BFRowId(srcMainTableId, row.getLong("sbillid"), row.getLong("stableid"), row.getLong("sid"));
                        links.add(new BFRow(id, sId));
                    }
                }
            }
        }
        return new ArrayList<>(links);
    }

    /** The links that the link rows of the requested rows hold (rows without a source are left out). */
    private List<BFRow> readSourceLinks(RowsRequest request) {
        List<BFRow> links = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(request.entityNumber);
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(request.entityNumber);
        if (type == null || linkSet == null) {
            return links;
        }
        Long mainTableId = ConvertMetaServiceHelper.loadTableDefine(request.entityNumber, request.entityNumber).getTableId();
        for (LinkSetItemElement item : linkSet.getItems()) {
            String lk = item.getLinkEntityKey();
            if (!type.getAllEntities().containsKey(lk)) {
                continue;
            }
            String rowKey = rowEntityKey(request.entityNumber, item);
            boolean onHead = rowKey.equals(request.entityNumber);
            // A request for one entry reads only the link entry over that entry. A null key reads
            // them all.
            if (request.entityKey != null && !request.entityKey.equals(rowKey)) {
                continue;
            }
            Long tableId = ConvertMetaServiceHelper.loadTableDefine(request.entityNumber, rowKey).getTableId();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", request.billIds));
            // Head links take no row filter, because their row is the bill itself.
            if (!onHead && request.entryIds != null) {
                filters.add(new QFilter(rowKey + ".id", "in", request.entryIds));
            }
            try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, request.entityNumber, linkSelect(lk, onHead ? "id" : rowKey + ".id"),
                    filters.toArray(new QFilter[0]))) {
                for (Row row : ds) {
                    Long sTableId = row.getLong("stableid");
                    Long sBillId = row.getLong("sbillid");
                    // The source can be of any bill type, so its head table id is found through
                    // the source table id.
                    Long sMainTableId = loadMainTableId(sTableId);
                    // Rows without a source bill, or whose source table has no definition, were
                    // not made from another row and are left out.
                    if (sBillId == null || sMainTableId == null) {
                        continue;
                    }
                    BFRowId id = new BFRowId(mainTableId, row.getLong("id"), tableId, row.getLong("rowid"));
                    BFRowId sId = new BFRowId(sMainTableId, sBillId, sTableId, row.getLong("sid"));
                    links.add(new BFRow(id, sId));
                }
            }
        }
        return links;
    }

    /** Asks for the source row's links next: the row of its entry, or its whole bill for a head row. */
    private void addRequest(Map<String, RowsRequest> next, BFRowId sId) {
        // A source row whose table has no definition is not followed further.
        TableDefine table = ConvertMetaServiceHelper.loadTableDefine(sId.getTableId());
        if (table == null) {
            return;
        }
        boolean onHead = table.getEntityKey().equals(table.getEntityNumber());
        // Head and entry requests of one type stay apart: the key is "type|" for the head and
        // "type|entry" for an entry.
        String key = table.getEntityNumber() + "|" + (onHead ? "" : table.getEntityKey());
        RowsRequest request = next.computeIfAbsent(key, k -> new RowsRequest(table.getEntityNumber(),
                onHead ? null : table.getEntityKey(), new ArrayList<>(), onHead ? null : new ArrayList<>()));
        if (!request.billIds.contains(sId.getBillId())) {
            request.billIds.add(sId.getBillId());
        }
        // Head requests have null entryIds, so only bill ids are collected for them.
        if (request.entryIds != null && sId.getEntryId() != null && !request.entryIds.contains(sId.getEntryId())) {
            request.entryIds.add(sId.getEntryId());
        }
    }

    /** The head table id of the bill the table belongs to, or null for a table without a definition. */
    private Long loadMainTableId(Long tableId) {
        if (tableId == null) {
            return null;
        }
        // computeIfAbsent stores no null, so a missing definition is cached as 0. A table id of 0
        // therefore reads as missing.
        Long mainTableId = mainTableIds.computeIfAbsent(tableId, id -> {
            TableDefine table = ConvertMetaServiceHelper.loadTableDefine(id);
            return table == null ? 0L
                    : ConvertMetaServiceHelper.loadTableDefine(table.getEntityNumber(), table.getEntityNumber()).getTableId();
        });
        return mainTableId == 0L ? null : mainTableId;
    }

    /** The key of the entity whose rows a link entry links: its entry, or the entity number for the head. */
    private static String rowEntityKey(String entityNumber, LinkSetItemElement item) {
        String parentKey = item.getParentEntityKey();
        // A blank parent key means the link entry is on the head.
        return StringUtils.isBlank(parentKey) ? entityNumber : parentKey;
    }

    private static String linkSelect(String lk, String rowIdPath) {
        // For head links the row path is "id", so id and rowid are equal.
        return "id, " + rowIdPath + " as rowid, "
                + lk + "." + lk + "_stableid as stableid, "
                + lk + "." + lk + "_sbillid as sbillid, "
                + lk + "." + lk + "_sid as sid";
    }

    /** The rows of one entity of a bill type whose links are read. */
    private static final class RowsRequest {
        private final String entityNumber;
        /** The entry (or the entity number for the head); null for every row of the bills. */
        private final String entityKey;
        private final List<Long> billIds;
        /** The rows of the entry; null for every row. */
        private final List<Long> entryIds;

        RowsRequest(String entityNumber, String entityKey, List<Long> billIds, List<Long> entryIds) {
            this.entityNumber = entityNumber;
            this.entityKey = entityKey;
            this.billIds = billIds;
            this.entryIds = entryIds;
        }
    }
}
