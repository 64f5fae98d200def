package kd.bos.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.log.LogDetailInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the BOTP logs (entity botp_log): one row per log with its detail as JSON and the detail's
 * class. The database route key the callers pass names where the platform would keep the logs of
 * a bill type; the stand-in host has one database, so every log is kept in the same table.
 */
public class BOTPLogService {
    private static final String ENTITY_LOG = "botp_log";
    private static final String ALGO_KEY = BOTPLogService.class.getName();
    private static final String SELECT = "id, parentid, status, starttime, endtime, optype, sentitynumber, stableid, "
            + "sbillid, sbillno, tentitynumber, ttableid, tbillid, tbillno, detailtype, detail";

    /** The logs with the given ids (ids without a log are left out), in the order of their ids. */
    public BOTPLog[] load(String dbRouteKey, Long[] ids) {
        return query(new QFilter("id", "in", nonNull(ids)));
    }

    /** The logs whose parent is one of the given logs. */
    public BOTPLog[] loadByParentIds(String dbRouteKey, Long[] parentIds) {
        return query(new QFilter("parentid", "in", nonNull(parentIds)));
    }

    /**
     * Deletes write-back logs, and then every row-link log (their parent) that has no log left
     * under it. Their finish logs are kept with the source bills and deleted with delete.
     */
    public void deleteWBLogs(String dbRouteKey, Long[] wbLogIds) {
        List<Long> ids = nonNull(wbLogIds);
        if (ids.isEmpty()) {
            return;
        }
        // The parents must be read before the write-back logs are deleted, because afterwards
        // their parent ids can no longer be loaded.
        Set<Long> parentIds = new HashSet<>();
        for (BOTPLog log : load(dbRouteKey, ids.toArray(new Long[0]))) {
            if (log.getParentId() != null) {
                parentIds.add(log.getParentId());
            }
        }
        // Delete first, then count. Counting before the delete would include the logs being
        // deleted, and no parent would ever be found orphaned.
        delete(dbRouteKey, ids.toArray(new Long[0]));
        List<Long> orphans = new ArrayList<>();
        for (Long parentId : parentIds) {
            // One count query per parent. A parent that still has another child log is kept.
            if (ORM.create().count(ALGO_KEY, ENTITY_LOG, new QFilter[] {new QFilter("parentid", "=", parentId)}) == 0) {
                orphans.add(parentId);
            }
        }
        // With no orphans the list is empty, and delete then issues nothing.
        delete(dbRouteKey, orphans.toArray(new Long[0]));
    }

    /** Deletes the logs with the given ids. */
    public void delete(String dbRouteKey, Long[] ids) {
        List<Long> list = nonNull(ids);
        if (!list.isEmpty()) {
            ORM.create().delete(ENTITY_LOG, new QFilter[] {new QFilter("id", "in", list)});
        }
    }

    /**
     * Saves the logs: a log without an id gets a new one (set on the log), a log with the id of a
     * saved log replaces it. A log without a start time starts now.
     */
    public void save(String dbRouteKey, BOTPLog[] logs) {
        if (logs == null || logs.length == 0) {
            return;
        }
        // Read once and shared by every row of this save.
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_LOG);
        List<DynamicObject> rows = new ArrayList<>(logs.length);
        // One timestamp for the whole call, so logs saved together without a start time share it.
        Date now = new Date();
        for (BOTPLog log : logs) {
            // Null entries are skipped and get no id.
            if (log == null) {
                continue;
            }
            // An id of 0 counts as unsaved, the same as null. The new id is set on the caller's
            // log before the save runs, so it stays on the log even if the save throws.
            if (log.getId() == null || log.getId() == 0L) {
                log.setId(DB.genGlobalLongId());
            }
            if (log.getStartTime() == null) {
                log.setStartTime(now);
            }
            rows.add(toRow(type, log));
        }
        ORM.create().save(rows.toArray(new DynamicObject[0]));
    }

    /** Sets the status of the logs with the given ids; a finished log ("1") gets its end time. */
    public void updateStatus(String dbRouteKey, Long[] ids, String status) {
        // Ids without a log are skipped; no log is made for them. Every column is loaded, so
        // saving back keeps the other fields.
        BOTPLog[] logs = load(dbRouteKey, ids);
        Date now = new Date();
        for (BOTPLog log : logs) {
            log.setStatus(status);
            // Any other status leaves the end time as it was loaded.
            if (BOTPLog.STATUS_FINISHED.equals(status)) {
                log.setEndTime(now);
            }
        }
        save(dbRouteKey, logs);
    }

    private static DynamicObject toRow(MainEntityType type, BOTPLog log) {
        DynamicObject row = new DynamicObject(type);
        // The log's own id goes on the primary key, so the save writes the row with that id.
        type.getPrimaryKey().setValue(row, log.getId());
        row.set("parentid", log.getParentId());
        row.set("status", log.getStatus());
        row.set("starttime", log.getStartTime());
        row.set("endtime", log.getEndTime());
        row.set("optype", log.getOpType());
        row.set("sentitynumber", log.getSentityNumber());
        row.set("stableid", log.getSTableId());
        row.set("sbillid", log.getSBillId());
        row.set("sbillno", log.getSBillNo());
        row.set("tentitynumber", log.getTentityNumber());
        row.set("ttableid", log.getTTableId());
        row.set("tbillid", log.getTBillId());
        row.set("tbillno", log.getTBillNo());
        LogDetailInfo detail = log.getDetailInfo();
        // Without a detail, both detail columns stay empty, and readDetail gives null for this log
        // when it is read back.
        if (detail != null) {
            // The concrete class name is stored so that readDetail can rebuild the same type.
            // Renaming or moving a detail class makes its stored rows fail to load.
            row.set("detailtype", detail.getClass().getName());
            row.set("detail", SerializationUtils.toJsonString(detail));
        }
        return row;
    }

    private static BOTPLog[] query(QFilter filter) {
        List<BOTPLog> logs = new ArrayList<>();
        // Rows come back ordered by id. The try block closes the DataSet even when reading a
        // detail throws.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_LOG, SELECT, new QFilter[] {filter}, "id")) {
            for (Row row : ds) {
                BOTPLog log = new BOTPLog();
                log.setId(row.getLong("id"));
                log.setParentId(row.getLong("parentid"));
                log.setStatus(row.getString("status"));
                log.setStartTime(row.getDate("starttime"));
                log.setEndTime(row.getDate("endtime"));
                log.setOpType(row.getString("optype"));
                log.setSentityNumber(row.getString("sentitynumber"));
                log.setSTableId(row.getLong("stableid"));
                log.setSBillId(row.getLong("sbillid"));
                log.setSBillNo(row.getString("sbillno"));
                log.setTentityNumber(row.getString("tentitynumber"));
                log.setTTableId(row.getLong("ttableid"));
                log.setTBillId(row.getLong("tbillid"));
                log.setTBillNo(row.getString("tbillno"));
                log.setDetailInfo(readDetail(row.getString("detailtype"), row.getString("detail")));
                logs.add(log);
            }
        }
        return logs.toArray(new BOTPLog[0]);
    }

    private static LogDetailInfo readDetail(String className, String json) {
        // A row without a detail class or JSON yields no detail rather than an error.
        if (StringUtils.isBlank(className) || json == null) {
            return null;
        }
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown BOTP log detail: " + className, e);
        }
        // A stored class that is not a LogDetailInfo fails here with its name, instead of with a
        // cast error after the JSON is read.
        if (!LogDetailInfo.class.isAssignableFrom(cls)) {
            throw new IllegalStateException("Not a BOTP log detail: " + className);
        }
        return (LogDetailInfo) SerializationUtils.fromJsonString(json, cls);
    }

    private static List<Long> nonNull(Long[] ids) {
        List<Long> list = new ArrayList<>();
        if (ids != null) {
            // Null and repeated ids are dropped, and first occurrences keep their order: {3, null,
            // 3, 5} gives [3, 5].
            Arrays.stream(ids).filter(Objects::nonNull).distinct().forEach(list::add);
        }
        return list;
    }
}
