/*
 * Collects everything the link and write-back steps of one operation produce, so it can be saved
 * later. This covers link rows and write-back snapshots to insert or delete, bill-level link
 * records, the source bills that were written back, report content and logs. Every collection
 * starts empty with the object and is returned directly by its getter, so callers fill the live
 * lists and maps instead of replacing them. Source bills sit in an insertion-ordered map keyed by
 * WriteBackContext.buildSrcBillInfoKey(), so write-backs that read the same fields of one source
 * type share one entry.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.SaveBotpLinkLog;

/**
 * 一次操作中关联与反写的结果：要写入、删除的关联记录和反写快照，被反写的源单，关联与反写日志
 */
public class BFTrackerResult {

    /** 被反写的源单，按 WriteBackContext.buildSrcBillInfoKey() */
    private Map<String, SourceBillInfo> srcBillInfos = new LinkedHashMap<>();

    private BFTrackerLog trackerLog = new BFTrackerLog();

    /** 要生成反写报告的目标单：单据id -> 报告内容 */
    private Map<String, Map<String, ReportCotentTemplate>> writeBackReportMap = new LinkedHashMap<>();

    /**
     * Deleted entry links are held both as ids and as whole objects, in separate lists that
     * callers fill independently.
     */
    private List<DynamicObject> newEntryTrackers = new ArrayList<>();
    private List<Long> delEntryTrackerIds = new ArrayList<>();
    private List<DynamicObject> delEntryTrackers = new ArrayList<>();

    /**
     * New snapshots are held as objects and deleted ones only as ids.
     */
    private List<DynamicObject> newWBSnaps = new ArrayList<>();
    private List<Long> delWBSnapIds = new ArrayList<>();

    private List<BillTracker> newBillTrackers = new ArrayList<>();
    private List<Long> delBillTrackerIds = new ArrayList<>();
    private List<BillTracker> delBillTrackers = new ArrayList<>();

    /**
     * Public and mutable, unlike the other members, so callers use this link log directly with no
     * getter.
     */
    public SaveBotpLinkLog saveBotpLinkLog = new SaveBotpLinkLog();

    public Map<String, SourceBillInfo> getSrcBillInfos() {
        return srcBillInfos;
    }

    public BFTrackerLog getTrackerLog() {
        return trackerLog;
    }

    public Map<String, Map<String, ReportCotentTemplate>> getWriteBackReportMap() {
        return writeBackReportMap;
    }

    /** 新增的行关联记录（追溯表） */
    public List<DynamicObject> getNewEntryTrackers() {
        return newEntryTrackers;
    }

    /** 删除的行关联记录id */
    public List<Long> getDelEntryTrackerIds() {
        return delEntryTrackerIds;
    }

    /** 删除的行关联记录（写关联删除日志用） */
    public List<DynamicObject> getDelEntryTrackers() {
        return delEntryTrackers;
    }

    /** 新增的反写快照 */
    public List<DynamicObject> getNewWBSnaps() {
        return newWBSnaps;
    }

    /** 删除的反写快照id */
    public List<Long> getDelWBSnapIds() {
        return delWBSnapIds;
    }

    /** 新增的单据关联记录 */
    public List<BillTracker> getNewBillTrackers() {
        return newBillTrackers;
    }

    /** 删除的单据关联记录id */
    public List<Long> getDelBillTrackerIds() {
        return delBillTrackerIds;
    }

    /** 删除的单据关联记录 */
    public List<BillTracker> getDelBillTrackers() {
        return delBillTrackers;
    }
}
