package kd.bos.botp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.constants.ReportStatusEnum;
import kd.bos.orm.ORM;

/**
 * Keeps the headers of the watch reports of conversions (entity botp_convertreport): one row per
 * source bill, rule and conversion task; the report's parts are sent on by their unique key.
 */
public class BOTPCovertReportService {
    /**
     * Table name of the report headers; every header built here is of this entity.
     */
    private static final String ENTITY_REPORT = "botp_convertreport";

    /**
     * No instances: every member is static.
     */
    private BOTPCovertReportService() {
    }

    /** A report header, not saved yet. */
    public static DynamicObject buildConvertWatchReport(Long taskId, Long sBillId, Long ruleId, String sEntityNumber,
            String sBillNo, String reportType, String uniqueKey, ReportStatusEnum status) {
        DynamicObject report = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_REPORT));
        report.set("taskid", taskId);
        report.set("sbillid", sBillId);
        report.set("ruleid", ruleId);
        report.set("sentitynumber", sEntityNumber);
        report.set("sbillno", sBillNo);
        report.set("reporttype", reportType);
        report.set("uniquekey", uniqueKey);
        // The status is stored by its enum constant name, so renaming a ReportStatusEnum constant
        // changes what is written. A null status leaves the field empty.
        report.set("status", status == null ? null : status.name());
        // The create date is taken when the header is built, not when addConvertReport saves it.
        report.set("createdate", new Date());
        return report;
    }

    /** Saves a report header. */
    public static void addConvertReport(DynamicObject report) {
        ORM.create().save(new DynamicObject[] {report});
    }
}
