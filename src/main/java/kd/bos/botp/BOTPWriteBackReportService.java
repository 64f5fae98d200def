package kd.bos.botp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.constants.ReportStatusEnum;
import kd.bos.orm.ORM;

/**
 * Keeps the headers of the watch reports of write-backs (entity botp_writebackreport): one row
 * per target bill and write-back task; the report's parts are sent on by their unique key.
 */
public class BOTPWriteBackReportService {
    private static final String ENTITY_REPORT = "botp_writebackreport";

    /**
     * No instances: every member is static.
     */
    private BOTPWriteBackReportService() {
    }

    /** A report header of a target bill, not saved yet. */
    public static DynamicObject buildWriteBackWatchReport(long taskId, Long billId, String entityNumber, String billNo,
            String reportType, String uniqueKey, ReportStatusEnum status) {
        DynamicObject report = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_REPORT));
        // taskId is a primitive long, so a caller passing a null Long fails on unboxing before any
        // header is built.
        report.set("taskid", taskId);
        report.set("billid", billId);
        report.set("entitynumber", entityNumber);
        report.set("billno", billNo);
        report.set("reporttype", reportType);
        report.set("uniquekey", uniqueKey);
        // The status is stored by its enum constant name; a null status leaves the field empty.
        report.set("status", status == null ? null : status.name());
        // The create date is taken when the header is built, not when addWriteBackReport saves it.
        report.set("createdate", new Date());
        return report;
    }

    /** Saves a report header. */
    public static void addWriteBackReport(DynamicObject report) {
        ORM.create().save(new DynamicObject[] {report});
    }
}
