/*
 * Builds audit records of document link relations being removed and saves them in one batch
 * through BFTrackerDbService. addBotpLinkLog does nothing unless the context flag is on, which
 * SaveTrackerAnsy sets from isBotpLinkLogOpen before deleting trackers. Removed bill-level
 * trackers and removed entry-level tracker rows each pass through their own buildBotpLinkLogObj
 * overload. Both overloads fill the same fields: a new global id, the current user, the op type,
 * source and target entity numbers and bill numbers, one shared timestamp, a trace description and
 * log type D. Any failure is only logged, so it never stops the tracker save.
 */
package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.botp.constant.LogTypeEnum;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerLog;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.servicehelper.DBServiceHelper;

import org.apache.commons.collections.MapUtils;

public class SaveBotpLinkLog {

    private static final Log log = LogFactory.getLog(SaveBotpLinkLog.class);
    
    /**
     * Field names on the link-log entity that each built DynamicObject is filled through.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_OPNAME = "opname";
	private static final String KEY_LOGTYPE = "logtype";
	private static final String KEY_UEERID = "userid";
	private static final String KEY_OPTYPE = "optype";

	private static final String KEY_SENTITYNUMBER = "sentitynumber";
	private static final String KEY_STABLEID = "stableid";
	private static final String KEY_SBILLID = "sbillid";
	private static final String KEY_SBILLNO = "sbillno";
    
    private static final String KEY_SID = "sid";
    private static final String KEY_TENTITYNUMBER = "tentitynumber";
    private static final String KEY_TTABLEID = "ttableid";
    private static final String KEY_TBILLID = "tbillid";
    private static final String KEY_TBILLNO = "tbillno";
    private static final String KEY_TID = "tid";
    private static final String KEY_OPDATE = "opdate";
    private static final String KEY_OPDESC = "opdesc";
    
    /**
     * Custom parameter key whose value switches link logging on or off in isBotpLinkLogOpen.
     */
    private static final String KEY_ISOPEN = "BOS_BOTP_LINK_LOG";

    /**
     * Captured once at construction, so every record built by this instance carries the user of
     * the constructing request, even though the user name is read per record.
     */
    private long userId;

    
    public SaveBotpLinkLog() {
        this.userId = RequestContext.get().getCurrUserId();
    }
    
    /**
     * Collects one record per removed BillTracker and per removed entry tracker row, then saves
     * them all with a single dbService call; sTraceId is only used for the description text.
     */
    public void addBotpLinkLog(BFTrackerContext trackerContext, BFTrackerResult trackerResult,
            List<BillTracker> delBillTrackers, List<DynamicObject> delEntryTrackers, BFTrackerDbService dbService,
            String sTraceId){
        
        try {
            
            // The flag is set on the context earlier in the save, so an unset flag means no record
            // is built at all.
            if (!trackerContext.isBotpLinkLog()) {
                return;
            }
            
            MainEntityType botpLinkEntityType = trackerContext.getBotpLinkLogType();
            if(botpLinkEntityType == null){
                log.info("实体对象为空");
                return;
            }

            List<DynamicObject> botpLinkLogs = new ArrayList<DynamicObject>();
            // One trace id and one date are shared by every record in the batch, so all of them
            // show the same operation time.
            String traceId = RequestContext.get().getTraceId();
            Date date = new Date();
            
            if (!CollectionUtils.isEmpty(delBillTrackers)) {
                for (BillTracker billTracker : delBillTrackers) {
                    botpLinkLogs.add(this.buildBotpLinkLogObj(billTracker, botpLinkEntityType, trackerContext,
                            trackerResult, date, traceId, sTraceId));
                }
            }
            if (!CollectionUtils.isEmpty(delEntryTrackers)) {
                // The entry rows are plain DynamicObjects, so TrackerTypes supplies the property
                // names for reading their ids.
                TrackerTypes trackerTypes = trackerContext.getTrackerTypes();
                for (DynamicObject dynamicObject : delEntryTrackers) {
                    botpLinkLogs.add(this.buildBotpLinkLogObj(dynamicObject, botpLinkEntityType, trackerContext,
                            trackerResult, trackerTypes, date, traceId, sTraceId));
                }
            }

            // Skips the database call when both input lists were null or empty.
            if (!CollectionUtils.isEmpty(botpLinkLogs)) {
                dbService.saveBotpLinkLog(trackerContext, botpLinkLogs);
            }

        } catch (Exception e) {
            // Exceptions from building or saving are only logged and not rethrown, so a failed log
            // write leaves the caller's tracker save running.
            log.info("记录botp删除关联关系记录失败，失败原因：" + e.getMessage());
        }
    }
    
    /**
     * Defaults to true when the parameter map is empty, when the value is empty, or when reading
     * fails; otherwise Boolean.parseBoolean decides, so "TRUE" gives true while "false", "no" or
     * "1" all give false.
     */
    public boolean isBotpLinkLogOpen(){
        try {
            ParameterReaderServiceImpl parameterReaderService =
                    new kd.bos.param.impl.ParameterReaderServiceImpl();
            CustomParam customParam = new CustomParam();
            Set<String> keySets = new HashSet<>(1);
            keySets.add(KEY_ISOPEN);
            customParam.setSearchKeySet(keySets);
            Map<String, String> customParams = parameterReaderService.loadCustomParameterFromCache(customParam);
            // The double negative means the map is null or empty, which keeps logging on.
            if (!MapUtils.isNotEmpty(customParams)) {
                return true;
            }
            String value = customParams.get(KEY_ISOPEN);
            if (StringUtils.isEmpty(value)) {
                return true;
            }
            return Boolean.parseBoolean(value);

        } catch (Exception e) {
            log.error(e);
            return true;
        }
    }
    
    /**
     * Bill-level record: a BillTracker has no entry ids, so sid and tid are never set here.
     */
    private DynamicObject buildBotpLinkLogObj(BillTracker billTracker,MainEntityType botpLinkEntityType,BFTrackerContext trackerContext,BFTrackerResult trackerResult,Date date,String traceId,String sTraceId){
        DynamicObject trackerObj = new DynamicObject(botpLinkEntityType);
        long id = DBServiceHelper.genGlobalLongId();
        trackerObj.set(KEY_ID, id);
        trackerObj.set(KEY_USERNAME, RequestContext.get().getUserName());
        trackerObj.set(KEY_UEERID,userId);
		trackerObj.set(KEY_OPTYPE, getOpType(trackerContext));

		trackerObj.set(KEY_SENTITYNUMBER, getEntityNumber(billTracker.getSTableId()));
		trackerObj.set(KEY_STABLEID, billTracker.getSTableId());
		trackerObj.set(KEY_SBILLID, billTracker.getSBillId());
		// Bill numbers come from the tracker log by table id and bill id rather than from the
		// tracker itself.
		trackerObj.set(KEY_SBILLNO, trackerResult.getTrackerLog().getBillNo(
				billTracker.getSTableId(), billTracker.getSBillId()));

		trackerObj.set(KEY_TENTITYNUMBER, getEntityNumber(billTracker.getTTableId()));
		trackerObj.set(KEY_TTABLEID, billTracker.getTTableId());
		trackerObj.set(KEY_TBILLID, billTracker.getTBillId());
		trackerObj.set(KEY_TBILLNO, trackerResult.getTrackerLog()
				.getBillNo(billTracker.getTTableId(), billTracker.getTBillId()));

        trackerObj.set(KEY_OPDATE, date);
        trackerObj.set(KEY_OPDESC, buildDesc(traceId, sTraceId));
		// Always D, since only removed relations reach this class.
		trackerObj.set(KEY_LOGTYPE, LogTypeEnum.D.name());

        return trackerObj;
    }
    
    /**
     * Entry-level record, which additionally copies the source and target entry ids (sid, tid)
     * from the row.
     */
    private DynamicObject buildBotpLinkLogObj(DynamicObject dynamicObject,MainEntityType botpLinkEntityType,BFTrackerContext trackerContext,BFTrackerResult trackerResult,TrackerTypes trackerTypes,Date date,String traceId,String sTraceId){
        DynamicObject trackerObj = new DynamicObject(botpLinkEntityType);
        long id = DBServiceHelper.genGlobalLongId();
        // Each id is read through its property name and converted with toString and
        // Long.parseLong, so a stored Long 1001 or a string "1001" both become 1001L, while a
        // missing value stays null.
        Long stableId =
                dynamicObject.get(trackerTypes.getTC_sTableIdProp()) == null ? null
						: Long.parseLong(dynamicObject
                                .get(trackerTypes.getTC_sTableIdProp()).toString());
        Long ttableId =
                dynamicObject.get(trackerTypes.getTC_tTableIdProp()) == null ? null
						: Long.parseLong(dynamicObject
                                .get(trackerTypes.getTC_tTableIdProp()).toString());
        Long sbillId =
                dynamicObject.get(trackerTypes.getTC_sBillIdProp())  == null ? null
						: Long.parseLong(dynamicObject
                                .get(trackerTypes.getTC_sBillIdProp()).toString());
        Long tbillId =
                dynamicObject.get(trackerTypes.getTC_tBillIdProp()) == null ? null
						: Long.parseLong(dynamicObject
                                .get(trackerTypes.getTC_tBillIdProp()).toString());
        trackerObj.set(KEY_ID, id);
        trackerObj.set(KEY_USERNAME, RequestContext.get().getUserName());
        trackerObj.set(KEY_UEERID,userId);
		trackerObj.set(KEY_OPTYPE, getOpType(trackerContext));
		trackerObj.set(KEY_SENTITYNUMBER, getEntityNumber(stableId));
		trackerObj.set(KEY_STABLEID, stableId);
		trackerObj.set(KEY_SBILLID, sbillId);
		trackerObj.set(KEY_SBILLNO, trackerResult.getTrackerLog().getBillNo(
				stableId,
				sbillId));
		// sid and tid are copied as raw values with no Long conversion, unlike the table and bill
		// ids.
		trackerObj.set(KEY_SID,
                dynamicObject.get(trackerTypes.getTC_sIdProp()));
        trackerObj.set(KEY_TENTITYNUMBER, getEntityNumber(ttableId));
		trackerObj.set(KEY_TTABLEID, ttableId);
		trackerObj.set(KEY_TBILLID, tbillId);
		trackerObj.set(KEY_TBILLNO, trackerResult.getTrackerLog()
				.getBillNo(ttableId, tbillId));
        trackerObj.set(KEY_TID,
                dynamicObject.get(trackerTypes.getTC_tIdProp()));
        trackerObj.set(KEY_OPDATE, date);

        trackerObj.set(KEY_OPDESC, buildDesc(traceId, sTraceId));
		trackerObj.set(KEY_LOGTYPE, LogTypeEnum.D.name());
        
        return trackerObj;
    }
    
    /**
     * Example: traceId "a" and sTraceId "b" give "traceId:a;sTraceId:b"; an empty sTraceId, or one
     * equal to "a", gives just "traceId:a".
     */
    private String buildDesc(String traceId, String sTraceId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("traceId:");
        stringBuilder.append(traceId);
        if (StringUtils.isNotEmpty(sTraceId) && !sTraceId.equals(traceId)) {
            stringBuilder.append(";");
            stringBuilder.append("sTraceId:");
            stringBuilder.append(sTraceId);
        }

        return stringBuilder.toString();
    }
    
	/**
	 * A "type" entry in the operation metadata that has a mapping in BFTrackerLog.OPTYPES wins;
	 * otherwise the context op type is mapped, with Save and Draft both giving "S", and any op
	 * type not listed gives an empty string.
	 */
	private String getOpType(BFTrackerContext bfTrackerContext) {
		String opType = "";

		String opMetaType = null;
		if (bfTrackerContext.getOpMeta() != null)
			opMetaType = (String) bfTrackerContext.getOpMeta().get("type");

		if (StringUtils.isNotBlank(opMetaType) && BFTrackerLog.OPTYPES.containsKey(opMetaType)) {
			return BFTrackerLog.OPTYPES.get(opMetaType);
		}

		switch (bfTrackerContext.getOpType()) {
		case Save:
			opType = "S";
			break;
		case Draft:
			opType = "S";
			break;
		case Delete:
			opType = "D";
			break;
		case Audit:
			opType = "A";
			break;
		case UnAudit:
			opType = "U";
			break;
		case UnCancel:
			opType = "V";
			break;
		case Cancel:
			opType = "I";
			break;
		}

		return opType;
	}

	/**
	 * An unknown table id yields an empty entity number rather than null.
	 */
	private String getEntityNumber(Long tableId) {
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
		if (tableDefine != null)
			return tableDefine.getEntityNumber();

		return "";
	}

}
