package kd.bos.entity.botp.log;

import java.io.Serializable;
import java.util.Date;

/**
 * A BOTP log (entity botp_log): a row-link log of a target bill (TCLogDetailInfo), a write-back
 * log under it (WBLogDetailInfo, parent: the row-link log) or a write-back finish log under that
 * (WFLogDetailInfo, parent: the write-back log). The status is "0" pending, "1" finished, "2"
 * failed.
 */
public class BOTPLog implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The values stored in status; a new log starts as pending.
     */
    public static final String STATUS_PENDING = "0";
    public static final String STATUS_FINISHED = "1";

    /**
     * Wrapper ids, so null means not set; a log saved with a null id gets a new one.
     */
    private Long id;
    private Long parentId;
    private String status = STATUS_PENDING;
    /**
     * Neither time is set by this class; the writer of the log fills them in.
     */
    private Date startTime;
    private Date endTime;
    private String opType;
    private String sentityNumber;
    private Long sTableId;
    private Long sBillId;
    private String sBillNo;
    private String tentityNumber;
    private Long tTableId;
    private Long tBillId;
    private String tBillNo;
    /**
     * The subtype tells what kind of log this is, and with it what parentId points to: nothing for
     * a row-link log, a row-link log for a write-back log, a write-back log for a finish log.
     */
    private LogDetailInfo detailInfo;

    public BOTPLog() {
    }

    /** The log's id; a log saved without one gets a new id. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The id of the log this one belongs to, or null. */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /** The operation that wrote the log (the letters of BFTrackerLog.OPTYPES). */
    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    /** The source bill type. */
    public String getSentityNumber() {
        return sentityNumber;
    }

    public void setSentityNumber(String sentityNumber) {
        this.sentityNumber = sentityNumber;
    }

    /** The source bill's head table id. */
    public Long getSTableId() {
        return sTableId;
    }

    public void setSTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getSBillNo() {
        return sBillNo;
    }

    public void setSBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    /** The target bill type. */
    public String getTentityNumber() {
        return tentityNumber;
    }

    public void setTentityNumber(String tentityNumber) {
        this.tentityNumber = tentityNumber;
    }

    /** The target bill's head table id. */
    public Long getTTableId() {
        return tTableId;
    }

    public void setTTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String getTBillNo() {
        return tBillNo;
    }

    public void setTBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    /** What kind of log it is, with its data. */
    public LogDetailInfo getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(LogDetailInfo detailInfo) {
        this.detailInfo = detailInfo;
    }

    @Override
    public String toString() {
        // For example "BOTPLog[5, parent 3, status 0, WBLogDetailInfo]"; a log without detail
        // shows "-".
        return "BOTPLog[" + id + ", parent " + parentId + ", status " + status + ", "
                + (detailInfo == null ? "-" : detailInfo.getClass().getSimpleName()) + "]";
    }
}
