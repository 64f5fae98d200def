/*
 * Builds "push" conversion reports for each watched source bill, from the conversion run's data.
 * setReportManager registers up to ten source bills as WatchReportManager entries in the
 * ConvertResultManager. setArgsReport, collectPlufinInfo and createLinkReportAutoSave then fill
 * the shared or per-bill section templates. createReportAutoSave or createReportNoAutoSave gathers
 * each manager's sections (link info, push arguments, plugin sections), and sendReport writes one
 * main record and queues every usable section. Each public entry catches and logs its own
 * exceptions, so a failure while reporting never reaches the conversion that calls it.
 */
package kd.bos.service.botp.convert.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.botp.BOTPCovertReportService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.constants.PushReportMoudleEnum;
import kd.bos.entity.botp.constants.ReportStatusEnum;
import kd.bos.entity.botp.constants.ReportTypeEnum;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.report.ReportCotent;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.report.local.QueueProducer;
import kd.bos.service.report.util.ReportUtil;
import kd.bos.util.CollectionUtils;

/**
 * Report recorder for the push report type; setParams fills the inherited fields from a single
 * rule's option policy, and the static helpers build and send the report contents.
 */
public class PushReport extends ReportRecordAbstract {

    /**
     * One static map handed to every instance as recordMap in setParams, so all PushReport
     * instances read and write the same record entries.
     */
    public static HashMap<String,Long>  reportRecordMap = new HashMap<>();

    private static final Log log = LogFactory.getLog(PushReport.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    @Override
    public void setParams(Object object) {
        // The argument must be a SingleRuleContext, or the cast throws ClassCastException; the
        // record key and the report time window all come from that context's rule.
        SingleRuleContext singleRuleContext = (SingleRuleContext) object;
        this.recordMap = reportRecordMap;
        this.isCreateReport = singleRuleContext.getRule().getOptionPolicy().isCreateReport();
        this.key = this.getRecordKey(singleRuleContext.getRule().getId());
        this.startDate = singleRuleContext.getRule().getOptionPolicy().getReportStartTime();
        this.endDate = singleRuleContext.getRule().getOptionPolicy().getReportEndTime();

    }

    public static boolean getIsCreateReport(SingleRuleContext singleRuleContext) {
        // A throwaway instance is needed only to reach the inherited isCreateReport check with the
        // push report type.
        PushReport pushReport = new PushReport();
        return pushReport.isCreateReport(ReportTypeEnum.push,singleRuleContext);
    }

    public static void setArgsReport(ConvertContext context, ConvertResultManager resultManager, PushArgs args, boolean autoSave) {
        try {
            // With reporting off, no ARGS template is stored, so addPushArgs later finds none and
            // adds no argument section.
            if (!context.isCreateReport()){
                return;
            }
            ReportCotentTemplate reportCotentTemplate = new ReportCotentTemplate();
            buildArgs(args, reportCotentTemplate);
            // This extra row records the autoSave flag passed to the method, which can differ from
            // the isAutoSave value of the PushArgs that buildArgs already wrote.
            addCell("autoSave", ResManager.loadKDString("方法上的自动保存","ConvertEngine_20",BOS_MSERVICE_BOTP), //方法上的自动保存
                            String.valueOf(autoSave), reportCotentTemplate);
            // putIfAbsent keeps the first ARGS template stored in this result manager, so later
            // calls with other arguments do not replace it.
            resultManager.getCommonReportCotentMap().putIfAbsent(PushReportMoudleEnum.ARGS.name(),reportCotentTemplate);
        }catch (Exception e){
            log.error(e);
        }
    }

    public static void buildArgs(PushArgs pushArgs, ReportCotentTemplate reportCotentTemplate) {
        try {
            // Three header columns (parameter, description, value); every later row is written as
            // three cells in the same order, with the flag true only on the third cell.
            reportCotentTemplate.addCellHead(ResManager.loadKDString("参数","PushReport_0",BOS_MSERVICE_BOTP),false);  //参数：PushReport
            reportCotentTemplate.addCellHead(ResManager.loadKDString("参数描述","PushReport_1",BOS_MSERVICE_BOTP),false);  //参数描述：PushReport
            reportCotentTemplate.addCellHead(ResManager.loadKDString("参数值","PushReport_2",BOS_MSERVICE_BOTP),true);  //参数值：PushReport
            reportCotentTemplate.addCell("DefOrgId",false);
            reportCotentTemplate.addCell(ResManager.loadKDString("默认组织","PushReport_3",BOS_MSERVICE_BOTP),false);  //默认组织：PushReport
            reportCotentTemplate.addCell(String.valueOf(pushArgs.getDefOrgId()),true);
            reportCotentTemplate.addCell("hasRight",false);
            reportCotentTemplate.addCell(ResManager.loadKDString("是否忽略鉴权","PushReport_4",BOS_MSERVICE_BOTP),false);  //是否忽略鉴权：PushReport
            reportCotentTemplate.addCell(String.valueOf(pushArgs.isHasRight()),true);
            reportCotentTemplate.addCell("isAutoSave",false);
            reportCotentTemplate.addCell(ResManager.loadKDString("是否自动保存","PushReport_5",BOS_MSERVICE_BOTP),false);  //是否自动保存：PushReport
            reportCotentTemplate.addCell(String.valueOf(pushArgs.isAutoSave()),true);
            reportCotentTemplate.addCell("appId",false);
            reportCotentTemplate.addCell(ResManager.loadKDString("应用id","PushReport_6",BOS_MSERVICE_BOTP),false);  //应用id：PushReport
            reportCotentTemplate.addCell(String.valueOf(pushArgs.getAppId()),true);
            reportCotentTemplate.addCell("ruleId",false);
            reportCotentTemplate.addCell(ResManager.loadKDString("转换规则id","PushReport_7",BOS_MSERVICE_BOTP),false);  //转换规则id：PushReport
            reportCotentTemplate.addCell(String.valueOf(pushArgs.getRuleId()),true);
            reportCotentTemplate.addCell("customParams",false);
            reportCotentTemplate.addCell(ResManager.loadKDString("自定义参数","PushReport_8",BOS_MSERVICE_BOTP),false);  //自定义参数：PushReport
            // Custom parameters are written as one JSON string rather than as one row per entry.
            reportCotentTemplate.addCell(SerializationUtils.toJsonString(pushArgs.getCustomParams()),true);
        }catch (Exception exception){
            log.error(exception);
        }
    }

    public static void addCell(String c1, String c2, String c3, ReportCotentTemplate reportCotentTemplate) {
        try {
            // Same three-cell row pattern as buildArgs: key, localized description, then value
            // with the flag set to true.
            reportCotentTemplate.addCell(c1, false);
            reportCotentTemplate.addCell(c2, false);
            reportCotentTemplate.addCell(c3, true);
        }catch (Exception exception){
            log.error(exception);
        }
    }

    public static String getUniqueKey( Long taskId, String sBillId, String entityNumber, String convertId) {
        try {
            // The four parts are joined with no separator, e.g. task 12, bill "34", entity "ab",
            // rule "5" give "1234ab5"; a null task id is appended as the text "null".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(taskId);
            stringBuilder.append(sBillId);
            stringBuilder.append(entityNumber);
            stringBuilder.append(convertId);
            return stringBuilder.toString();
        }catch (Exception exception){
            log.error(exception);
            return null;
        }
    }

    public static ReportCotent getReportCotent( String uniqueKey, Integer moudleCount, String reportTitle, String partTitle, Integer order, ReportCotentTemplate reportCotentTemplate) {
        try {
            // Stamps the template with the push type, key and module count, then the report title
            // and the part title with its order; a null template throws here, which is logged, and
            // the method returns null.
            reportCotentTemplate.setReportCotent(ReportTypeEnum.push.name(),uniqueKey,moudleCount);
            reportCotentTemplate.setReportData(reportTitle);
            reportCotentTemplate.setReportItems(partTitle,order);
            return reportCotentTemplate.getReportCotent();
        }catch (Exception exception){
            log.error(exception);
            return null;
        }
    }


    /**
     * 生成pushReport
     * @param ruleContext
     * @param rule
     * @param resultManager
     * @param context
     */
    public static void createReportAutoSave(SingleRuleContext ruleContext, ConvertRuleElement rule, ConvertResultManager resultManager, ConvertContext context) {
        try {
            // Both switches must be on; bills pushed without auto save are reported by
            // createReportNoAutoSave instead.
            if (!ruleContext.isCreateReport() || !ruleContext.isAutoSave()){
                return;
            }
            // Managers of another rule or without auto save are skipped, so they get no report in
            // this call.
            Map<Long, WatchReportManager> managerMap = resultManager.getWatchReportManagers();
            for (Map.Entry<Long, WatchReportManager> entry : managerMap.entrySet()) {
                WatchReportManager watchReportManager = entry.getValue();
                if (StringUtils.isBlank(watchReportManager.getConvertId()) || !watchReportManager.getConvertId().equals(rule.getId())) {
                    continue;
                }
                if (!watchReportManager.getAutoSave()) {
                    continue;
                }
                // Sections are added in this order: link info, then push arguments, then plugin
                // sections; each keeps the order value it was given when built.
                List<ReportCotent> reportCotents = new ArrayList<>();

                addLinkInfo(watchReportManager, reportCotents);

                addPushArgs(watchReportManager, resultManager, context, reportCotents);

                addPluginInfo(watchReportManager, reportCotents);

                // sendReport drops sections that carry no usable content and sends nothing when
                // none remain.
                sendReport(watchReportManager, reportCotents, context);
            }
        }catch (Exception e){
            log.error(e);
        }
    }

    public static void createReportNoAutoSave( ConvertContext context, ConvertResultManager resultManager) {
        try {
            if (!context.isCreateReport()){
                return;
            }
            // Source bill id, then target bill id, then link text; filled once by dealReportCotent
            // and shared by every manager in this loop.
            Map<Long,Map<Long,StringBuilder>>  linkMap = new HashMap<>();
            Map<Long, WatchReportManager> managerMap = resultManager.getWatchReportManagers();
            for (Map.Entry<Long, WatchReportManager> entry : managerMap.entrySet()) {
                WatchReportManager watchReportManager = entry.getValue();
                // Only managers registered without auto save are handled here; the auto-save ones
                // go through createReportAutoSave.
                if (watchReportManager.getAutoSave()) {
                    continue;
                }
                List<ReportCotent> reportCotents = new ArrayList<>();

                addLinkInfoNoAutoSave(linkMap,context, resultManager, watchReportManager, reportCotents);

                addPushArgs(watchReportManager, resultManager, context, reportCotents);

                addPluginInfo(watchReportManager, reportCotents);

                sendReport(watchReportManager, reportCotents, context);
            }
        }catch (Exception e){
            log.error(e);
        }
    }

    private static void sendReport(WatchReportManager watchReportManager, List<ReportCotent> reportCotents, ConvertContext context) {
        try {
            // A null source bill id becomes the text "null", and Long.parseLong below then throws;
            // the exception is logged and nothing is sent.
            String billId = String.valueOf(watchReportManager.getsBillId());
            String entityNumber = watchReportManager.getsEntityNumber();
            String ruleId = watchReportManager.getConvertId();
            String uniqueKey = getUniqueKey(context.getTaskId(), billId, entityNumber, ruleId);
            //保存主表信息
            String billno = watchReportManager.getsBillno();
            // The same list is filtered in place, so the caller's list loses its unusable sections
            // too.
            reportCotents = canUseReport(reportCotents);
            if (CollectionUtils.isEmpty(reportCotents)) {
                return;
            }
            //1.先保存主表信息
            BOTPCovertReportService.addConvertReport(BOTPCovertReportService.buildConvertWatchReport(context.getTaskId(),
                    Long.parseLong(billId), Long.parseLong(ruleId), entityNumber, billno, ReportTypeEnum.push.name(), uniqueKey, ReportStatusEnum.Z));
            //二级表信息
            for (ReportCotent reportCotent : reportCotents) {
                // Every queued section carries the final section count and the same key as the
                // main record; the count of 0 set in addPushArgs and collectPlufinInfo is replaced
                // here.
                reportCotent.setMoudleCount(reportCotents.size());
                reportCotent.setUniqueKey(getUniqueKey(watchReportManager, context));
                QueueProducer.produce(reportCotent);
            }
        }catch (Exception e){
            log.error(e);
        }

    }

    /**
     * 获取uniquekey id
     * @param watchReportManager
     * @param context
     * @return
     */
    private static String getUniqueKey(WatchReportManager watchReportManager, ConvertContext context) {
        String billId = String.valueOf(watchReportManager.getsBillId());
        String entityNumber = watchReportManager.getsEntityNumber();
        String ruleId = watchReportManager.getConvertId();
        return getUniqueKey(context.getTaskId(), billId, entityNumber, ruleId);
    }

    /**
     * 下推主参数
     * @param watchReportManager
     * @param resultManager
     * @param context
     * @param reportCotents
     */
    private static void addPushArgs(WatchReportManager watchReportManager, ConvertResultManager resultManager, ConvertContext context, List<ReportCotent> reportCotents) {
        // The ARGS template is shared by every manager of the result manager, so each call stamps
        // it again with this manager's key, title and order 1 before taking its content.
        String uniqueKey = getUniqueKey(watchReportManager,context);
        ReportCotentTemplate argReport = resultManager.getCommonReportCotentMap().get(PushReportMoudleEnum.ARGS.name());
        getReportCotent(uniqueKey, 0,
                ResManager.loadKDString("下推报告","ConvertEngine_21",BOS_MSERVICE_BOTP),   //下推报告
                ResManager.loadKDString("下推参数","ConvertEngine_22",BOS_MSERVICE_BOTP), 1, argReport);   //下推参数
        // When setArgsReport stored no template, getReportCotent has already logged the null and
        // nothing is added.
        if (argReport != null && argReport.getReportCotent() != null) {
            reportCotents.add(argReport.getReportCotent());
        }
    }

    /**
     * 获取lk信息主方法
     * @param watchReportManager
     * @param reportCotents
     */
    private static void addLinkInfo(WatchReportManager watchReportManager, List<ReportCotent> reportCotents) {
        // Starts with a fresh template; when the manager's map has entries, it is replaced by the
        // LINK entry, or by null when createLinkReportAutoSave never stored one.
        ReportCotentTemplate reportCotentTemplate = new ReportCotentTemplate();
        Map<String, Object> reportCotentTemplateMap = watchReportManager.getReportCotentTemplateMap();
        if (reportCotentTemplateMap != null && reportCotentTemplateMap.size() > 0) {
            reportCotentTemplate = reportCotentTemplateMap.get(PushReportMoudleEnum.LINK.name()) == null ? null :
                    (ReportCotentTemplate) reportCotentTemplateMap.get(PushReportMoudleEnum.LINK.name());
        }
        // When the map exists but is empty, the fresh template is kept, and any content it returns
        // is still checked by canUseReport in sendReport.
        if (reportCotentTemplate != null && reportCotentTemplate.getReportCotent() != null && reportCotentTemplateMap != null) {
                reportCotents.add(reportCotentTemplate.getReportCotent());
        }
    }

    private static void addPluginInfo(WatchReportManager watchReportManager, List<ReportCotent> reportCotents) {
        Map<String, Object> reportCotentTemplateMap = watchReportManager.getReportCotentTemplateMap();
        // The PLUGIN entry is the List<ReportCotent> that collectPlufinInfo stores; a null
        // template map throws here and the exception reaches the caller's catch.
        List<ReportCotent> reportCotentList = (List<ReportCotent>) reportCotentTemplateMap.get(PushReportMoudleEnum.PLUGIN.name());
        if (reportCotentList != null && reportCotentList.size() > 0) {
            reportCotents.addAll(reportCotentList);
        }

    }

    /**
     * 保存类型插件的模板
     * @param resultManager
     * @param ruleContext
     * @param rule
     * @param context
     */
    public static void collectPlufinInfo(ConvertResultManager resultManager, SingleRuleContext ruleContext, ConvertRuleElement rule,ConvertContext context) {
        try {
            Map<Long, WatchReportManager> managerMap = resultManager.getWatchReportManagers();
            // Plugin templates are keyed by plugin name; with none, no manager gets a plugin
            // section.
            Map<String, ReportCotentTemplate> cotentTemplateMap = ruleContext.getPlugInProxy().pluginReportCotentMap;
            if (cotentTemplateMap == null || cotentTemplateMap.size() == 0){
                return;
            }
            for (Map.Entry<Long, WatchReportManager> entry : managerMap.entrySet()) {
                WatchReportManager watchReportManager = entry.getValue();
                // Like createReportAutoSave, this skips managers of another rule.
                if (watchReportManager == null || StringUtils.isBlank(watchReportManager.getConvertId())){
                    continue;
                }
                if (!rule.getId().equals(watchReportManager.getConvertId())){
                    continue;
                }
                List<ReportCotent> pluginCotents = new ArrayList<>(cotentTemplateMap.size());
                String uniqueKey = getUniqueKey(watchReportManager,context);
                // Plugin sections are numbered from 2 in the map's iteration order, e.g. two
                // plugins get orders 2 and 3.
                int i = 2;
                for (Map.Entry<String, ReportCotentTemplate> en : cotentTemplateMap.entrySet()) {
                    pluginCotents.add(getReportCotent(uniqueKey, 0,
                            ResManager.loadKDString("下推报告", "ConvertEngine_21", BOS_MSERVICE_BOTP),  //下推报告
                            String.format(ResManager.loadKDString("转换规则插件%s", "ConvertEngine_15", BOS_MSERVICE_BOTP), en.getKey()),   //转换规则插件%s
                            i, en.getValue()));
                    i++;
                }

                // Each call replaces the manager's earlier PLUGIN list, and the same plugin
                // templates are stamped again with this manager's key.
                Map<String, Object> reportCotentTemplateMap = watchReportManager.getReportCotentTemplateMap();
                if (reportCotentTemplateMap != null && pluginCotents != null && pluginCotents.size() > 0) {
                    reportCotentTemplateMap.put(PushReportMoudleEnum.PLUGIN.name(), pluginCotents);
                }
            }

        }catch (Exception e){
            log.error(e);
        }
    }

    private static List<ReportCotent> canUseReport(List<ReportCotent> reportCotents) {
        // moudleCount and uniqueKey are left out of the usability check; sendReport sets both on
        // every section after filtering anyway.
        List<String > ignoreFields = new ArrayList<>();
        ignoreFields.add("moudleCount");
        ignoreFields.add("uniqueKey");
        Iterator<ReportCotent> iterator = reportCotents.iterator();
        while (iterator.hasNext()) {
            ReportCotent reportCotent = iterator.next();
            if (!ReportUtil.checkReportCanUse(reportCotent, ignoreFields)) {
                // Removing through the iterator lets the list shrink while it is walked without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        return reportCotents;
    }



    /**
     * 没有自动保存的情况下走的方法
     * @param context
     * @param resultManager
     * @param watchReportManager
     * @param reportCotents
     */
    private static void    addLinkInfoNoAutoSave( Map<Long, Map<Long, StringBuilder>> linkMap, ConvertContext context, ConvertResultManager resultManager, WatchReportManager watchReportManager, List<ReportCotent> reportCotents) {

        // The source bill id is read through toString, so a null id throws here.
        Long billId = Long.valueOf(watchReportManager.getsBillId().toString());
        String entityNumber = watchReportManager.getsEntityNumber();
        String billno = watchReportManager.getsBillno();
        String ruleId = watchReportManager.getConvertId();
        // The link map is built from all target objects on the first call; if the targets hold no
        // link rows it stays empty, and the build runs again for every later manager.
        if (linkMap.size() == 0){
            dealReportCotent(context, resultManager, linkMap);
        }
        String uniqueKey = getUniqueKey(context.getTaskId(), String.valueOf(billId), entityNumber, ruleId);
        // Returns null when no target bill links to this source bill, so such a bill gets no link
        // section.
        ReportCotentTemplate linkReportCotentTemplate = createLinkReport(billId, uniqueKey, linkMap);
        // 生成lk信息类型的报告
        if (linkReportCotentTemplate != null && linkReportCotentTemplate.getReportCotent() != null) {
            reportCotents.add(linkReportCotentTemplate.getReportCotent());
        }
    }

    private static void dealReportCotent(ConvertContext context, ConvertResultManager resultManager, Map<Long, Map<Long, StringBuilder>> linkMap) {
        BillEntityType billEntityType = context.getTargetMainType();
        // Collects every link entity type of the target bill, whatever level it sits at.
        Map<String, EntityType> entities = billEntityType.getAllEntities();
        List<EntityType> lkEntityTypes = new ArrayList<>();
        for (Map.Entry<String, EntityType> entity : entities.entrySet()) {
            if (entity.getValue() instanceof LinkEntryType) {
                lkEntityTypes.add(entity.getValue());
            }
        }
        List<DynamicObject> targetDataObjects = resultManager.getTargetDataObjects();
        for (DynamicObject dynamicObject : targetDataObjects) {
            // Target bill id; it becomes the inner key of the link map for every link row of this
            // target.
            Long tbillId =dynamicObject.getLong("id");
            for (EntityType entityType : lkEntityTypes) {
                String entityTypeName = entityType.getName();

                // Link row fields are named after their link entity, e.g. a link entity "x_lk"
                // gives "x_lk_stableid", "x_lk_sbillid" and "x_lk_sid".
                String stableIdStr = entityTypeName + "_stableid";
                String sbillIdStr = entityTypeName + "_sbillid";
                String sIdStr = entityTypeName + "_sid";
                // The level is chosen by the parent's simple class name; a parent whose class has
                // any other simple name matches none of the three branches, and its links are
                // skipped.
                if ("BillEntityType".equals(entityType.getParent().getClass().getSimpleName())) {
                    //单据头
                    DynamicObjectCollection headLks = (DynamicObjectCollection) dynamicObject.get(entityTypeName);
                    setLinkInfo(headLks,tbillId,stableIdStr,sbillIdStr,sIdStr,linkMap,null);
                } else if ("EntryType".equals(entityType.getParent().getClass().getSimpleName())) {
                    //分录
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) dynamicObject.get(entityType.getParent().getName());
                    for (DynamicObject entity : dynamicObjects) {
                        // Only the entry level passes the entry's key, which setLinkInfo writes in
                        // place of the row's sid; the header and sub-entry levels pass null.
                        String sEntityId = String.valueOf(entity.getPkValue());
                        DynamicObjectCollection entityLks = (DynamicObjectCollection) entity.get(entityTypeName);
                        setLinkInfo(entityLks,tbillId,stableIdStr,sbillIdStr,sIdStr,linkMap,sEntityId);
                    }
                } else if ("SubEntryType".equals(entityType.getParent().getClass().getSimpleName())) {
                    //子分录
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) dynamicObject.get(entityType.getParent().getParent().getName());
                    for (DynamicObject entity : dynamicObjects) {
                        DynamicObjectCollection subEntrys = (DynamicObjectCollection) entity.get(entityType.getParent().getName());
                        for (DynamicObject subEntry : subEntrys) {
                            DynamicObjectCollection subEntryLks = (DynamicObjectCollection) subEntry.get(entityTypeName);
                            setLinkInfo(subEntryLks,tbillId,stableIdStr,sbillIdStr,sIdStr,linkMap,null);
                        }
                    }
                }
            }
        }
    }

    private static ReportCotentTemplate createLinkReport(Long sbillId, String uniqueKey, Map<Long, Map<Long, StringBuilder>> linkMap) {
        ReportCotentTemplate reportCotentTemplate = null;
        try {
            reportCotentTemplate = new ReportCotentTemplate();
            // Module count is left null here; sendReport later sets it to the number of sections
            // kept.
            reportCotentTemplate.setReportCotent(ReportTypeEnum.push.name(), uniqueKey, null);
            reportCotentTemplate.setReportData(ResManager.loadKDString("下推报告","ConvertEngine_21",BOS_MSERVICE_BOTP));   //下推报告
            reportCotentTemplate.setReportItems(ResManager.loadKDString("关联关系","ConvertEngine_16",BOS_MSERVICE_BOTP), 2);   //关联关系
            reportCotentTemplate.addRowHead2Cols(ResManager.loadKDString("目标单","ConvertEngine_17",BOS_MSERVICE_BOTP),   //目标单PushReport
                    ResManager.loadKDString("lk信息","ConvertEngine_18",BOS_MSERVICE_BOTP));   //lk信息：PushReport
            Map<Long, StringBuilder> stringBuilderMap = linkMap.get(sbillId);
            // An empty template is never returned for a source bill without links; null is
            // returned instead.
            if (stringBuilderMap == null || stringBuilderMap.size() == 0){
                return null;
            }
            // One row per target bill: its id in the first column and the concatenated link text
            // from setLinkInfo in the second.
            for (Map.Entry<Long, StringBuilder> stringBuilderEntry : linkMap.get(sbillId).entrySet()) {
                reportCotentTemplate.addRow2Cols(String.valueOf(stringBuilderEntry.getKey()),stringBuilderEntry.getValue().toString());
            }
        }catch (Exception e){
            log.error(e);
        }
        // After an exception this returns the partly built template, not null.
        return reportCotentTemplate;
    }

    private static void setLinkInfo(DynamicObjectCollection dynamicObjectLks, Long tbillId, String stableIdStr, String sbillIdStr, String sIdStr, Map<Long, Map<Long, StringBuilder>> linkMap, String sEntityId) {
        for (DynamicObject dynamicObjectLk : dynamicObjectLks) {
            //存入lk
            Long stableId = dynamicObjectLk.getLong(stableIdStr);
            Long sbillid = dynamicObjectLk.getLong(sbillIdStr);
            Long sid = dynamicObjectLk.getLong(sIdStr);
            // Both map levels are created on first use, so link rows of the same source and target
            // bill append to one builder.
            linkMap.putIfAbsent(sbillid, new HashMap<>());
            linkMap.get(sbillid).putIfAbsent(tbillId, new StringBuilder());
            StringBuilder stringBuilder = linkMap.get(sbillid).get(tbillId);
            // Each row appends fields with no separator, ending in ";", e.g. stableid 7, sbillid
            // 100, sid 55 give "stableid:7sbillid:100sid:55;".
            stringBuilder.append("stableid:");
            stringBuilder.append(stableId);
            stringBuilder.append("sbillid:");
            stringBuilder.append(sbillid);
            stringBuilder.append("sid:");
            // A non-empty entry key other than "0" replaces the link row's sid.
            if ((StringUtils.isNotEmpty(sEntityId) && !"0".equals(sEntityId))){
                stringBuilder.append(sEntityId);
            }else {
                stringBuilder.append(sid);
            }
            stringBuilder.append(";");
        }
    }

    public static void setReportManager(ConvertContext context, ConvertResultManager resultManager, SingleRuleContext ruleContext, DynamicObjectCollection dynamicObjects) {
        try {
            // The flag is checked once for the whole collection and again inside the single-row
            // overload.
            if (!ruleContext.isCreateReport()){
                return;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                setReportManager(context, resultManager, ruleContext, dynamicObject);
            }
        } catch (Exception exception) {
            log.error(exception);
        }
    }

    public static void setReportManager(ConvertContext context, ConvertResultManager resultManager, SingleRuleContext ruleContext, DynamicObject dynamicObject) {
        try {
            if (!ruleContext.isCreateReport()){
                return;
            }
            // Registration stops once ten managers exist: at size 9 one more is added, and at size
            // 10 the method returns; this cap is why only some source bills get a report.
            if (resultManager.getWatchReportManagers() != null && resultManager.getWatchReportManagers().size() > 9){
                return;
            }
            // The bill number is copied only when the source type defines a bill number property.
            String billnoProp = context.getSourceMainType().getBillNo();
            Long id = dynamicObject.getLong("id");
            WatchReportManager watchReportManager = new WatchReportManager();
            watchReportManager.setsBillId(id);
            if (StringUtils.isNotEmpty(billnoProp)) {
                watchReportManager.setsBillno(dynamicObject.getString(billnoProp));
            }
            watchReportManager.setConvertId(ruleContext.getRule().getId());
            watchReportManager.setsEntityNumber(context.getSourceMainType().getName());
            watchReportManager.setTaskId(context.getTaskId());
            // Each manager gets its own empty template map, which createLinkReportAutoSave and
            // collectPlufinInfo later fill and which addLinkInfo and addPluginInfo read.
            watchReportManager.setReportCotentTemplateMap(new HashMap<String, Object>());
            watchReportManager.setAutoSave(ruleContext.isAutoSave());
            // Keyed by the source bill id, so registering the same bill again replaces its
            // manager, including any templates collected so far.
            resultManager.getWatchReportManagers().put(id, watchReportManager);
        } catch (Exception exception) {
            log.error(exception);
        }
    }

    /**
     * 自动保存时记录关联关系(lk信息)报告
     * @param context
     * @param resultManager
     * @param ruleContext
     * @param sourceRow
     * @param linkRow
     * @param targetEntityRow
     */
    public static void createLinkReportAutoSave(ConvertContext context, ConvertResultManager resultManager, SingleRuleContext ruleContext, DynamicObject sourceRow, DynamicObject linkRow, ExtendedDataEntity targetEntityRow) {
        try {
            if (!ruleContext.isCreateReport() || !ruleContext.isAutoSave()) {
                return;
            }
            Object tbillId = targetEntityRow.getBillPkId();
            String sbillId = sourceRow.getString("id");
            // A missing or zero target key skips the row, so target rows without a bill id are not
            // recorded.
            if (targetEntityRow.getBillPkId() == null || Long.parseLong(targetEntityRow.getBillPkId().toString()) == 0) {
                return;
            }
            if (resultManager.getWatchReportManagers() == null || resultManager.getWatchReportManagers().size() == 0) {
                return;
            }
            // The source id is parsed to look up the manager; a non-numeric id throws, and the
            // exception is logged.
            WatchReportManager watchReportManager = resultManager.getWatchReportManagers().get(Long.parseLong(sbillId));
            // 只有部分源单会被记录
            if (watchReportManager == null) {
                return;
            }
            // One LINK template per manager; putIfAbsent keeps the template across the many link
            // rows of one source bill.
            watchReportManager.getReportCotentTemplateMap().putIfAbsent(PushReportMoudleEnum.LINK.name(),new ReportCotentTemplate());
            ReportCotentTemplate reportCotentTemplate =  (ReportCotentTemplate)watchReportManager.getReportCotentTemplateMap().get(PushReportMoudleEnum.LINK.name());
            int maxSize = 10;
            // Rows keep being added only while the template holds no cells or at most ten cells,
            // which limits the size of this section.
            if (reportCotentTemplate != null && (reportCotentTemplate.getCells() == null || reportCotentTemplate.getCells().size() <=maxSize)) {
                //此时需要准备模板
                String uniqueKey = getUniqueKey(context.getTaskId(), sbillId, context.getSourceMainType().getName(), ruleContext.getRule().getId());
                reportCotentTemplate.setReportCotent(ReportTypeEnum.push.name(), uniqueKey, null);
                reportCotentTemplate.setReportData(ResManager.loadKDString("下推报告","FillLinkInfoAction_0",BOS_MSERVICE_BOTP) );  //下推报告
                reportCotentTemplate.setReportItems(ResManager.loadKDString("关联关系","FillLinkInfoAction_1",BOS_MSERVICE_BOTP),2);  //关联关系
                reportCotentTemplate.addRowHead2Cols(ResManager.loadKDString("目标单","FillLinkInfoAction_2",BOS_MSERVICE_BOTP),ResManager.loadKDString("lk信息","FillLinkInfoAction_3",BOS_MSERVICE_BOTP));  //目标单：FillLinkInfoAction  lk信息：FillLinkInfoAction
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("stableid:");
                // The link row is read by position: index 2 is written as stableid, index 3 as
                // sbillid and index 4 as sid, in the same text form as setLinkInfo but without the
                // trailing ";".
                stringBuilder.append(linkRow.get(2));
                stringBuilder.append("sbillid:");
                stringBuilder.append(linkRow.get(3));
                stringBuilder.append("sid:");
                stringBuilder.append(linkRow.get(4));
                reportCotentTemplate.addRow2Cols(String.valueOf(tbillId),stringBuilder.toString());
            }
        }catch (Exception e){
            log.error(e);
        }
    }

}
