/*
 * Holds the metadata for one part of a watch report: the content template, the task and source
 * bill identifiers, the report and part titles, the part's position and the total part count, and
 * flags for saving and queueing. It has no behaviour beyond field access, so callers decide which
 * values to fill and how they are combined.
 */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.entity.report.ReportCotentTemplate;

public class WatchReportManager {
    /**
     * The template whose content this part carries, set by the two-argument constructor or its
     * setter.
     */
    private ReportCotentTemplate reportCotentTemplate;
    private Long taskId;
    /**
     * Typed as Object, so the source bill id can be any key type and readers must cast it.
     */
    private Object sBillId;
    private String sBillno;
    private String sEntityNumber;
    /**
     * 功能唯一key
     */
    private String convertId;
    /**
     * 报告部分数量
     */
    private Integer moudleCount;

    /**
     * 报告模型名称
     */
    private String reportTitle;

    /**
     * 报告模型的功能说明
     */
    private String partTitle;

    /**
     * 报告内容行数排序
     */
    private Integer order;

    /**
     * 是否实时提交
     */
    private Boolean isAutoSave;

    /**
     * 报告标题模板Map
     */
    private Map<String,Object> reportCotentTemplateMap;

    /**
     * Boxed like isAutoSave, so it stays null until set, and unboxing an unset value throws a
     * NullPointerException.
     */
    private Boolean isPutQueue;

    /**
     * Leaves every field null, so values must come through the setters.
     */
    public WatchReportManager(){

    }

    /**
     * Sets only the template and the part title; every other field stays null.
     */
    public WatchReportManager(ReportCotentTemplate reportCotentTemplate,String partTitle){
        this.reportCotentTemplate=reportCotentTemplate;
        this.partTitle=partTitle;
    }

    public Map<String, Object> getReportCotentTemplateMap() {
        return reportCotentTemplateMap;
    }

    public void setReportCotentTemplateMap(Map<String, Object> reportCotentTemplateMap) {
        this.reportCotentTemplateMap = reportCotentTemplateMap;
    }

    /**
     * Returns null rather than false when the flag was never set.
     */
    public Boolean getPutQueue() {
        return isPutQueue;
    }

    public void setPutQueue(Boolean putQueue) {
        isPutQueue = putQueue;
    }

    public ReportCotentTemplate getReportCotentTemplate() {
        return reportCotentTemplate;
    }

    public void setReportCotentTemplate(ReportCotentTemplate reportCotentTemplate) {
        this.reportCotentTemplate = reportCotentTemplate;
    }

    public String getConvertId() {
        return convertId;
    }

    public void setConvertId(String convertId) {
        this.convertId = convertId;
    }

    /**
     * Counts the report's parts, not the rows within this part.
     */
    public Integer getMoudleCount() {
        return moudleCount;
    }

    public void setMoudleCount(Integer moudleCount) {
        this.moudleCount = moudleCount;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getPartTitle() {
        return partTitle;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Object getsBillId() {
        return sBillId;
    }

    public void setsBillId(Object sBillId) {
        this.sBillId = sBillId;
    }

    public String getsEntityNumber() {
        return sEntityNumber;
    }

    public void setsEntityNumber(String sEntityNumber) {
        this.sEntityNumber = sEntityNumber;
    }

    public String getsBillno() {
        return sBillno;
    }

    public void setsBillno(String sBillno) {
        this.sBillno = sBillno;
    }

    public Boolean getAutoSave() {
        return isAutoSave;
    }

    public void setAutoSave(Boolean autoSave) {
        isAutoSave = autoSave;
    }
}
