/*
 * Decides whether an entity's writeback report window is open and, for up to ten tracked bills,
 * saves a report header and queues one content part per template. getIsCreateReport loads the
 * entity's bill parameters through setParams and runs the inherited window check against a map
 * shared by all instances. During tracking, addBillIntoReportMap registers bill ids with empty
 * values. createReport then merges rule-level and bill-level templates, drops empty ones, saves a
 * header with status D and queues the parts numbered from 1.
 */
package kd.bos.service.botp.convert.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.botp.BOTPWriteBackReportService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.constants.ReportStatusEnum;
import kd.bos.entity.botp.constants.ReportTypeEnum;
import kd.bos.entity.report.ReportCotent;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerBatchResult;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.report.local.QueueProducer;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 反写下游单据关联监控
 *
 */
public class WritebackReport extends ReportRecordAbstract {
    /**
     * 映射关系Map，key:实体编码_租户编码，value:保存时间
     */
    public static HashMap<String,Long> bfReportRecordMap=new HashMap<>();
    /**
     * Logs failures, which each static entry point catches instead of throwing.
     */
    private static final Log log = LogFactory.getLog(WritebackReport.class);
    private static final String BOS_MSERVICE_BOTP ="bos-mservice-botp" ;


    @Override
    public void setParams(Object object) {
        // The parameter is the target entity number and is cast to String.
        String entityNumber=(String)object;
        // Points the inherited map at the static one, so records outlive the short-lived instance
        // that getIsCreateReport creates.
        this.recordMap=bfReportRecordMap;
        Map<String, Object> billParameters = SystemParamServiceHelper.loadBillParameterObjectFromCache(entityNumber);
        this.key=getRecordKey(entityNumber);
        // A missing flag counts as false; missing dates become null, which makes the base check
        // drop the record.
        this.isCreateReport=(Boolean)billParameters.getOrDefault("writebackreport",false);
        this.startDate=(Date)billParameters.getOrDefault("reportstarttime",null);
        this.endDate=(Date)billParameters.getOrDefault("reportendtime",null);
    }

    public static boolean getIsCreateReport(String entityNumber){
        WritebackReport writebackReport =new WritebackReport();
        // Each call builds a fresh instance, so the only state kept between calls is the static
        // record map.
        return writebackReport.isCreateReport(ReportTypeEnum.writeback,entityNumber);
    }

    public static void addBillIntoReportMap(DynamicObject obj, BFTrackerResult trackerResult) {
        try{
            // Skips bills without a key and stops at ten entries, so an eleventh bill is never
            // reported.
            if (obj.getPkValue()==null||
                    trackerResult==null||
                    trackerResult.getWriteBackReportMap()==null||
                    trackerResult.getWriteBackReportMap().size()>=10){
                return;
            }

            // The null value is a placeholder that createReport fills with that bill's merged
            // templates.
            trackerResult.getWriteBackReportMap().put(obj.getPkValue().toString(),null);
        }catch (Exception e){
            log.error(e);
        }
    }

    /**
     * 生成反写报告
     */
    public static void createReport(BFTrackerContext trackerContext,LinkItemContext linkItemContext,BFTrackerResult trackerResult,BFTrackerBatchResult batchResult){
        try{
            // Nothing is built unless the tracking context asked for a report.
            if (!trackerContext.getCreateReport()){
                return;
            }
            //获取数据
            String entityNumber=trackerContext.getTargetMainType().getName();

            // Bill numbers are loaded once, only when absent, and getBillNo reads them later for
            // the header.
            if (trackerResult.getTrackerLog().allBillNos==null || trackerResult.getTrackerLog().allBillNos.size()==0) {
                trackerResult.getTrackerLog().allBillNos = trackerResult.getTrackerLog().batchLoadBillNos(linkItemContext, batchResult.getSnapshot(),
                        batchResult.getSheets());
            }

            //插件生成的报告内容-Map<billid,Map<String,ReportCotentTemplate>>
            Map<String,Map<String,ReportCotentTemplate>> map=trackerContext.getPlugInProxy().cotentTemplateMap;
            //规则生成的报告内容--单据标题
            Map<String,ReportCotentTemplate> reportCotentTemplateMap=trackerContext.getPlugInProxy().reportCotentTemplateMap;

            //需要推送报告的单据
            Map<String,Map<String,ReportCotentTemplate>> mapMap=trackerResult.getWriteBackReportMap();
            for (Map.Entry<String,Map<String,ReportCotentTemplate>> en:mapMap.entrySet()){

                String billId=en.getKey();
                long taskId=trackerResult.getTrackerLog().taskId;
                // The parts are concatenated without a separator, so entity E, bill 12 and task 7
                // give E127; every part of one bill shares this key.
                final String  uniqueKey=entityNumber+billId+taskId;
                //合并规则级与单据级的报告内容
                Map<String ,ReportCotentTemplate> maps=new HashMap<>();
                if(reportCotentTemplateMap!=null){
                    // Rule-level templates go in first, so a bill-level plugin template with the
                    // same key replaces it.
                    maps.putAll(reportCotentTemplateMap);
                }
                if (map!=null&&map.get(billId)!=null){
                    maps.putAll(map.get(billId));
                }

                // The merged map is never null, so only the empty case actually skips the bill.
                if (maps==null||maps.size()==0){
                    log.info("没有要生成报告的内容，单据id："+billId);
                    continue;
                }
                mapMap.put(billId,maps);

                //业务内容
                Map<String,ReportCotentTemplate> templateMap=en.getValue();
                //判断内容是否可用
                templateMap=canUseReport(templateMap);
                if (templateMap==null||templateMap.size()==0){
                    continue;
                }

                //先组装反写报告数据结构，并保存进去
                BOTPWriteBackReportService.addWriteBackReport(BOTPWriteBackReportService.buildWriteBackWatchReport(taskId,
                        Long.parseLong(billId), entityNumber,trackerResult.getTrackerLog().getBillNo(entityNumber,Long.valueOf(Long.parseLong(billId)))
                        , "writeback",uniqueKey, ReportStatusEnum.D));

                //再将所有业务报告内容进入到队列
                Iterator<Map.Entry<String,ReportCotentTemplate>> iterator=templateMap.entrySet().iterator();
                //创建反写报告
                int i=0;
                // The size is taken after filtering, so three usable templates give moudleCount 3
                // and orders 1, 2 and 3.
                int size=templateMap.size();
                while (iterator.hasNext()){
                    i++;
                    Map.Entry<String,ReportCotentTemplate> entry=iterator.next();
                    ReportCotentTemplate reportCotentTemplate = entry.getValue();
                    //生成反写报告
                    QueueProducer.produce(getReportCotent(uniqueKey,size,
                            ResManager.loadKDString("反写报告",
                                    "OutputSnapshotLogAction_0", BOS_MSERVICE_BOTP),
                            String.format(ResManager.loadKDString("反写二开插件%s",
                                    "OutputSnapshotLogAction_3", BOS_MSERVICE_BOTP),entry.getKey())
                            , i, reportCotentTemplate));
                }
            }
        }catch (Exception e){
            log.error(e);
        }
    }

    /**
     * Fills the given template in place (header fields, report title, then part title with its
     * order) and returns the content it builds.
     */
    public static ReportCotent getReportCotent(String uniqueKey, Integer moudleCount, String reportTitle, String partTitle, Integer order, ReportCotentTemplate reportCotentTemplate) {
        reportCotentTemplate.setReportCotent("writeback",uniqueKey,moudleCount);
        reportCotentTemplate.setReportData(reportTitle);
        reportCotentTemplate.setReportItems(partTitle,order);
        return reportCotentTemplate.getReportCotent();
    }

    /**
     * 过滤掉为空的数据
     */
    public static Map<String,ReportCotentTemplate> canUseReport(Map<String,ReportCotentTemplate> templateMap){
        // Mutates and returns the same map; a null map throws here.
        Iterator<Map.Entry<String,ReportCotentTemplate>> iterator=templateMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String,ReportCotentTemplate> entry=iterator.next();
            if (entry.getValue()==null|| CollectionUtils.isEmpty(entry.getValue().getCells())){
                iterator.remove();
            }
        }
        return templateMap;
    }
}
