package kd.bos.servicehelper.botp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.linkquery.LinkLkPo;
import kd.bos.entity.botp.linkquery.LinkTrackerPo;
import kd.bos.entity.botp.linkquery.QueryLkLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkPo;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;
import kd.bos.entity.botp.linkquery.QueryWriteBackSnapPo;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Reads the module's link tables for the link diagnostics: the row links of a target bill type
 * (its link tracker table, trackerTable of its link set), their write-back snapshots (its wbSnapTable),
 * its link entry rows, and the bill links (botp_billtracker). Ids come and go as text; a column
 * without a value reads as "".
 */
public class QueryLinkServiceHelper {
    /** The row link columns of a bill without row links. */
    private static final String NO_LINK = "NULL FID, NULL FSTABLEID, NULL FSBILLID, NULL FSID, NULL FTTABLEID, NULL FTBILLID, NULL FTID";

    private QueryLinkServiceHelper() {
    }

    /** The number of rows queryTcLink gives for the arguments, all pages together. */
    public static Integer queryTcLinkCount(QueryTcLinkArgs args) {
        // tcLinkSql wraps the whole union in a subquery with no LIMIT, so the count covers all
        // pages. A null builder counts as 0.
        SqlBuilder sql = tcLinkSql(args, "SELECT COUNT(*) FROM (");
        return sql == null ? 0 : DB.query(DBRoute.main, sql.append(") q"), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * The row links between the source and target bills with the given numbers (a list left empty
     * does not filter) in the chosen tables (source and target entity, or all tables of the bills),
     * each with its source and target bill (blank when deleted); then each bill asked for that has
     * no row link, alone. Ordered by source and target bill number; the page of pageIndex (from 1)
     * when pageIndex and pageRows are given.
     */
    public static List<QueryTcLinkPo> queryTcLink(QueryTcLinkArgs args) {
        SqlBuilder sql = tcLinkSql(args, "SELECT * FROM (");
        if (sql == null) {
            return new ArrayList<>();
        }
        // FID comes last so that rows sharing both bill numbers keep a stable order from page to
        // page.
        sql.append(") q ORDER BY SBILLNO, TBILLNO, FID");
        if (args.getPageIndex() != null && args.getPageRows() != null) {
            // pageIndex counts from 1. For example, pageIndex 3 with pageRows 20 gives LIMIT 20
            // OFFSET 40.
            sql.append(" LIMIT ? OFFSET ?", args.getPageRows(), (args.getPageIndex() - 1) * args.getPageRows());
        }
        return query(sql, rs -> {
            QueryTcLinkPo link = new QueryTcLinkPo();
            link.setFid(text(rs, "FID"));
            link.setFstableid(text(rs, "FSTABLEID"));
            link.setFsbillid(text(rs, "FSBILLID"));
            link.setFsid(text(rs, "FSID"));
            link.setFttableid(text(rs, "FTTABLEID"));
            link.setFtbillid(text(rs, "FTBILLID"));
            link.setFtid(text(rs, "FTID"));
            link.setSourceFid(text(rs, "SFID"));
            link.setSourceBillNo(text(rs, "SBILLNO"));
            link.setTargetFid(text(rs, "TFID"));
            link.setTargetBillNo(text(rs, "TBILLNO"));
            return link;
        });
    }

    private static SqlBuilder tcLinkSql(QueryTcLinkArgs args, String select) {
        BillTable source = BillTable.of(args.getSourceNumber());
        BillTable target = BillTable.of(args.getTargetNumber());
        // If either side is not a bill type, nothing is queried: the count gives 0 and the list is
        // empty.
        if (source == null || target == null) {
            return null;
        }
        // Choosing an entity can create its table id, because loadTableDefine inserts one the
        // first time a table is asked for.
        List<Long> sTables = tableIds(args.getSourceNumber(), args.getSourceEntity());
        List<Long> tTables = tableIds(args.getTargetNumber(), args.getTargetEntity());
        List<String> sBillNos = args.getSourceBillnos() == null ? new ArrayList<>() : args.getSourceBillnos();
        List<String> tBillNos = args.getTargetBillnos() == null ? new ArrayList<>() : args.getTargetBillnos();
        // The link set is the target's, because the row links live in the target type's tracker
        // table.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        SqlBuilder sql = new SqlBuilder().append(select);
        // Holds the separator for the next SELECT. Staying empty means no SELECT was added.
        String union = "";
        if (linkSet != null) {
            String tc = linkSet.getTrackerTable();
            sql.append("SELECT tc.FId, tc.FSTableId, tc.FSBillId, tc.FSId, tc.FTTableId, tc.FTBillId, tc.FTId, ")
                    .append("s." + source.pk + " SFID, s." + source.billNo + " SBILLNO, t." + target.pk + " TFID, t."
                            + target.billNo + " TBILLNO FROM " + tc + " tc")
                    .append(" LEFT JOIN " + source.table + " s ON s." + source.pk + " = tc.FSBillId")
                    .append(" LEFT JOIN " + target.table + " t ON t." + target.pk + " = tc.FTBillId WHERE")
                    .appendIn("tc.FSTableId", sTables.toArray()).append(" AND").appendIn("tc.FTTableId", tTables.toArray());
            if (!sBillNos.isEmpty()) {
                // Bill numbers are turned into bill ids through the head table.
                sql.append(" AND tc.FSBillId IN (SELECT " + source.pk + " FROM " + source.table + " WHERE")
                        .appendIn(source.billNo, sBillNos.toArray()).append(")");
            }
            if (!tBillNos.isEmpty()) {
                sql.append(" AND tc.FTBillId IN (SELECT " + target.pk + " FROM " + target.table + " WHERE")
                        .appendIn(target.billNo, tBillNos.toArray()).append(")");
            }
            union = " UNION ALL ";
        }
        // The unlinked rows fill the link columns and the other side with NULL. That keeps all
        // three SELECTs at 11 columns for UNION ALL.
        if (!sBillNos.isEmpty()) {
            sql.append(union + "SELECT " + NO_LINK + ", " + source.pk + " SFID, " + source.billNo
                    + " SBILLNO, NULL TFID, NULL TBILLNO FROM " + source.table + " b WHERE").appendIn(source.billNo, sBillNos.toArray());
            // With no link set, every bill asked for is listed as unlinked.
            unlinked(sql, linkSet, "FSBillId", source.pk, "FSTableId", sTables);
            union = " UNION ALL ";
        }
        if (!tBillNos.isEmpty()) {
            sql.append(union + "SELECT " + NO_LINK + ", NULL SFID, NULL SBILLNO, " + target.pk + " TFID, " + target.billNo
                    + " TBILLNO FROM " + target.table + " b WHERE").appendIn(target.billNo, tBillNos.toArray());
            unlinked(sql, linkSet, "FTBillId", target.pk, "FTTableId", tTables);
            union = " UNION ALL ";
        }
        // No link set and no bill numbers gives nothing to query.
        return union.isEmpty() ? null : sql;
    }

    /** Keeps the bills (alias b) that no row link of the chosen tables names. */
    private static void unlinked(SqlBuilder sql, LinkSetElement linkSet, String billColumn, String pk, String tableColumn,
            List<Long> tables) {
        if (linkSet != null) {
            // Only links in the chosen tables count: a bill linked only through other tables still
            // shows as unlinked.
            sql.append(" AND NOT EXISTS (SELECT 1 FROM " + linkSet.getTrackerTable() + " tc WHERE tc." + billColumn
                    + " = b." + pk + " AND").appendIn("tc." + tableColumn, tables.toArray()).append(")");
        }
    }

    /**
     * The table ids of a bill type's table: of the entity (an entry's key, or the bill's number
     * for the head) when one is chosen, else of all its tables that links were made for.
     */
    private static List<Long> tableIds(String entityNumber, String entityKey) {
        List<Long> ids = new ArrayList<>();
        if (StringUtils.isNotBlank(entityKey)) {
            ids.add(ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey).getTableId());
        } else {
            ConvertMetaServiceHelper.loadTableDefines(entityNumber).forEach(table -> ids.add(table.getTableId()));
        }
        return ids;
    }

    /**
     * The bill links (botp_billtracker) to bills of the target type, from the source bills and to
     * the target bills with the given ids (a list left empty does not filter; both empty give none).
     */
    public static List<LinkTrackerPo> queryTrackerLink(QueryTrackerLinkArgs args) {
        // When both lists are empty nothing is queried, so the table is never read without a bill
        // filter.
        if (orEmpty(args.getSourceBillIds()).isEmpty() && orEmpty(args.getTargetBillIds()).isEmpty()) {
            return new ArrayList<>();
        }
        String table = EntityMetadataCache.getDataEntityType("botp_billtracker").getAlias();
        SqlBuilder sql = new SqlBuilder().append("SELECT FId, FSTableId, FSBillId, FTTableId, FTBillId, FCreateTime FROM "
                + table + " WHERE 1 = 1");
        // The head's table id: for the head, the entity key is the bill's number. A blank target
        // number gives null and drops this filter.
        TableDefine targetTable = ConvertMetaServiceHelper.loadTableDefine(args.getTargetNumber(), args.getTargetNumber());
        if (targetTable != null) {
            sql.append(" AND FTTableId = ?", targetTable.getTableId());
        }
        andIn(sql, "FSBillId", args.getSourceBillIds());
        andIn(sql, "FTBillId", args.getTargetBillIds());
        return query(sql.append(" ORDER BY FId"), rs -> {
            LinkTrackerPo link = new LinkTrackerPo();
            link.setFid(text(rs, "FID"));
            link.setFstableid(text(rs, "FSTABLEID"));
            link.setFsbillid(text(rs, "FSBILLID"));
            link.setFttableid(text(rs, "FTTABLEID"));
            link.setFtbillid(text(rs, "FTBILLID"));
            link.setFcreatetime(text(rs, "FCREATETIME"));
            return link;
        });
    }

    /** The bill links of queryTrackerLink by "source bill id,target bill id"; the value is the link's id. */
    public static Map<String, String> queryTrackerLinkMap(QueryTrackerLinkArgs args) {
        Map<String, String> map = new HashMap<>();
        for (LinkTrackerPo link : queryTrackerLink(args)) {
            // Key example: "100,200". For a repeated pair, the link with the higher FId wins,
            // since rows come in FId order.
            map.put(link.getFsbillid() + "," + link.getFtbillid(), link.getFid());
        }
        return map;
    }

    /**
     * The write-back snapshots of the target type's row links: those of the row links with the
     * given ids (fids), and those of the source bills with the given ids (of their source rows
     * sids, when given); of the source type's tables when sourceNumber is given. Each with the
     * write-back rule version it was written by (the rule, its versions and its data).
     */
    public static List<QueryWriteBackSnapPo> queryWbSnp(QueryWbSnapArgs args) {
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        // && binds tighter than ||: nothing is queried when there is no link set, or when both
        // fids and sbillids are empty.
        if (linkSet == null || orEmpty(args.getFids()).isEmpty() && orEmpty(args.getSbillids()).isEmpty()) {
            return new ArrayList<>();
        }
        String ruleVerTable = EntityMetadataCache.getDataEntityType("botp_writebackrulever").getAlias();
        SqlBuilder sql = new SqlBuilder().append("SELECT wb.FEntryId, wb.FId, wb.FSeq, wb.FRuleVerId, wb.FRuleItemId, "
                + "wb.FOperate, wb.FSTableId, wb.FSId, wb.FSBillId, wb.FWriteValue, v.FRuleId, v.FData FROM "
                + linkSet.getWbSnapTable() + " wb LEFT JOIN " + ruleVerTable + " v ON v.FId = wb.FRuleVerId WHERE (")
                .appendIn("wb.FId", longs(orEmpty(args.getFids()))).append(" OR (").appendIn("wb.FSBillId", longs(orEmpty(args.getSbillids())));
        andIn(sql, "wb.FSId", args.getSids());
        sql.append("))");
        if (StringUtils.isNotBlank(args.getSourceNumber())) {
            // A null entity key takes every table id of the source type.
            sql.append(" AND").appendIn("wb.FSTableId", tableIds(args.getSourceNumber(), null).toArray());
        }
        return query(sql.append(" ORDER BY wb.FId, wb.FSeq"), rs -> {
            QueryWriteBackSnapPo snap = new QueryWriteBackSnapPo();
            snap.setFentryid(text(rs, "FENTRYID"));
            snap.setFid(text(rs, "FID"));
            snap.setFseq(text(rs, "FSEQ"));
            snap.setFruleverid(text(rs, "FRULEVERID"));
            snap.setFruleitemid(text(rs, "FRULEITEMID"));
            snap.setFoperate(text(rs, "FOPERATE"));
            snap.setFstableid(text(rs, "FSTABLEID"));
            snap.setFsid(text(rs, "FSID"));
            snap.setFsbillid(text(rs, "FSBILLID"));
            // For example, 12.500 becomes "12.5" and 100.00 becomes "100" (plain, not 1E+2).
            snap.setFwritevalue(rs.getBigDecimal("FWRITEVALUE").stripTrailingZeros().toPlainString());
            snap.setFruleid(text(rs, "FRULEID"));
            snap.setFdata(text(rs, "FDATA"));
            // FData is null when the LEFT JOIN found no rule version. The version fields are then
            // left unset.
            if (rs.getString("FDATA") != null) {
                WriteBackRuleElement rule = SerializationUtils.fromJsonString(rs.getString("FDATA"), WriteBackRuleElement.class);
                snap.setForiversion(String.valueOf(rule.getOriVersion()));
                snap.setFextversion(String.valueOf(rule.getExtVersion()));
            }
            return snap;
        });
    }

    /** The write-back snapshots of queryWbSnp by row link id and by source bill id; the value is the snapshot's id. */
    public static Map<String, String> queryWbSnapMap(QueryWbSnapArgs args) {
        Map<String, String> map = new HashMap<>();
        for (QueryWriteBackSnapPo snap : queryWbSnp(args)) {
            // Both ids share one map. Rows come by FId, FSeq, so for each link the highest FSeq's
            // entry id is kept.
            map.put(snap.getFid(), snap.getFentryid());
            map.put(snap.getFsbillid(), snap.getFentryid());
        }
        return map;
    }

    /**
     * The link entry rows of the target type's entry targetEntity (of the target rows tIds, from
     * the source bills sbillIds and source rows sIds: each list left empty does not filter, all
     * empty give none). A link row's fid is its target row's id, its fpkid its own.
     */
    public static List<LinkLkPo> queryLkLink(QueryLkLinkArgs args) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        // The first item whose parent entity is the chosen target entry is used.
        LinkSetItemElement item = linkSet == null ? null : linkSet.getItems().stream()
                .filter(i -> i.getParentEntityKey().equals(args.getTargetEntity())).findFirst().orElse(null);
        // Nothing is queried when there is no such item, or when all three lists are empty.
        if (item == null || orEmpty(args.getSbillIds()).isEmpty() && orEmpty(args.getsIds()).isEmpty()
                && orEmpty(args.gettIds()).isEmpty()) {
            return new ArrayList<>();
        }
        EntityType link = type.getAllEntities().get(item.getLinkEntityKey());
        // The link rows hold their parent entry's key column, and that column gives each row's
        // target row id.
        String entryPk = type.getAllEntities().get(item.getParentEntityKey()).getPrimaryKey().getAlias();
        String linkPk = link.getPrimaryKey().getAlias();
        SqlBuilder sql = new SqlBuilder().append("SELECT " + entryPk + " TID, " + linkPk + " LINKID, FSeq, FSTableId, FSBillId, FSId FROM "
                + link.getAlias() + " WHERE 1 = 1");
        andIn(sql, "FSBillId", args.getSbillIds());
        andIn(sql, "FSId", args.getsIds());
        andIn(sql, entryPk, args.gettIds());
        return query(sql.append(" ORDER BY " + entryPk + ", FSeq"), rs -> {
            LinkLkPo lk = new LinkLkPo();
            lk.setFid(text(rs, "TID"));
            lk.setFpkid(text(rs, "LINKID"));
            lk.setFseq(text(rs, "FSEQ"));
            lk.setFstableid(text(rs, "FSTABLEID"));
            lk.setFsbillid(text(rs, "FSBILLID"));
            lk.setFsid(text(rs, "FSID"));
            return lk;
        });
    }

    /** The link entry rows of queryLkLink by "source bill id,source row id,target row id"; the value is the link row's id. */
    public static Map<String, String> queryLkLinkMap(QueryLkLinkArgs args) {
        Map<String, String> map = new HashMap<>();
        for (LinkLkPo link : queryLkLink(args)) {
            // Key example: "100,200,300". Later rows overwrite earlier ones with the same key.
            map.put(link.getFsbillid() + "," + link.getFsid() + "," + link.getFid(), link.getFpkid());
        }
        return map;
    }

    /** Runs the query; each row of its result is read into one item. */
    private static <T> List<T> query(SqlBuilder sql, RowReader<T> reader) {
        // Rows are read inside the callback, while the result set is still open.
        return DB.query(DBRoute.main, sql, rs -> {
            List<T> items = new ArrayList<>();
            while (rs.next()) {
                items.add(reader.read(rs));
            }
            return items;
        });
    }

    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /** Appends " AND column IN (ids)" when there are ids. */
    private static void andIn(SqlBuilder sql, String column, List<String> ids) {
        if (!orEmpty(ids).isEmpty()) {
            sql.append(" AND").appendIn(column, longs(ids));
        }
    }

    private static List<String> orEmpty(List<String> list) {
        return list == null ? new ArrayList<>() : list;
    }

    private static Object[] longs(List<String> ids) {
        // Blank ids are dropped and the rest trimmed, so " 12 " becomes 12. A non-numeric id
        // throws NumberFormatException.
        return ids.stream().filter(StringUtils::isNotBlank).map(id -> Long.valueOf(id.trim())).toArray();
    }

    private static String text(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        // A SQL NULL reads as "".
        return value == null ? "" : value.toString();
    }

    /** The head table of a bill type: its name, key column and bill number column. */
    private static final class BillTable {
        private String table;
        private String pk;
        private String billNo;

        static BillTable of(String entityNumber) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            // Only bill types have a bill number column; any other type gives null.
            if (!(type instanceof BillEntityType)) {
                return null;
            }
            BillTable bill = new BillTable();
            bill.table = type.getAlias();
            bill.pk = type.getPrimaryKey().getAlias();
            bill.billNo = type.getProperties().get(((BillEntityType) type).getBillNo()).getAlias();
            return bill;
        }
    }
}
