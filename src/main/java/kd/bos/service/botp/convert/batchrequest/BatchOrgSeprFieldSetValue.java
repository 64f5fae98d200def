/*
 * Resolves the target reference IDs for a batch of basedata-field conversion requests, replacing a
 * source record with the record that the target row's use organization may use. Callers fill the
 * list from getRequests and then call batchDo, which groups requests by target field and
 * referenced type and runs setFieldValue for each group. In each group, requests with no
 * organization field, an unchanged organization or a type without master data keep the source ID.
 * The rest are mapped from source ID to masterid, grouped by target use organization, and looked
 * up again in that organization through a per-tenant thread cache. A request with no match in its
 * organization gets an error report on each of its source rows and marks the batch failed, which
 * isFail exposes.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.compiler.AbstractEntityMap;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * One instance serves one rule and link-entity map; no method here clears its request list or
 * resets its fail flag after construction.
 */
public class BatchOrgSeprFieldSetValue {

    private static final Log log = LogFactory.getLog(BatchOrgSeprFieldSetValue.class);
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";
    /**
     * Prefix of the thread-cache key under which loadBaseQFilter stores one organization filter
     * per basedata type and organization.
     */
    private static final String THREAD_CACHE_KEY_BASEDATA_USE_FILTER = "botp_basedata_use_filter";
    /**
     * Middle part of the thread-cache key for the masterid-to-ID map; loadIdsinUseOrg puts the
     * tenant code before it and the basedata type name after it, so each tenant and type gets its
     * own map.
     */
    private static final String THREAD_CACHE_KEY_BASEDATA_MASTER_TO_IDS = "botp_basedata_mastertoids";

    private SingleRuleContext ruleContext;
    private SingleRuleResultManager ruleResultManager;
    private ConvertReportManager reportManager;
    /**
     * Builds the error entries for source rows; the constructor picks it from the source entity
     * that the link map points at.
     */
    private IBuildDetailReport buildReporter;
    /**
     * Set to true by addErrorMessage once any request cannot be resolved in its organization; read
     * through isFail.
     */
    private boolean fail = false;

    private AbstractEntityMap linkEntityMap;
    private BillEntityType sourceMainType;
    private BillEntityType targetMainType;
    /**
     * Callers fill this through getRequests before batchDo; batchDo reads it but does not clear
     * it.
     */
    private List<OrgSeprFieldSetValueRequest> requests = new ArrayList<>();

    public BatchOrgSeprFieldSetValue(SingleRuleContext ruleContext, SingleRuleResultManager ruleResultManager,
            AbstractEntityMap linkEntityMap) {
        this.ruleContext = ruleContext;
        this.ruleResultManager = ruleResultManager;
        this.reportManager = ruleResultManager.getConvertResultManager().getReporter();
        this.linkEntityMap = linkEntityMap;
        this.sourceMainType = ruleContext.getContext().getSourceMainType();
        this.targetMainType = ruleContext.getContext().getTargetMainType();

        // Picks the source entity whose rows are reported on: the link entity for a LinkEntityMap,
        // otherwise the main entity, replaced by the entry and then by the sub-entry when their
        // keys are set, so the deepest level that is set wins.
        EntityType linkEntity = this.sourceMainType;
        if (linkEntityMap instanceof LinkEntityMap) {
            linkEntity = this.ruleContext.getContext().getSourceMainType().getAllEntities()
                    .get(((LinkEntityMap) linkEntityMap).getSourceLinkEntityKey());
        } else {
            if (StringUtils.isNotBlank(linkEntityMap.getSourceEntryKey())) {
                linkEntity = this.sourceMainType.getAllEntities().get(linkEntityMap.getSourceEntryKey());
            }
            if (StringUtils.isNotBlank(linkEntityMap.getSourceSubEntryKey())) {
                linkEntity = this.sourceMainType.getAllEntities().get(linkEntityMap.getSourceSubEntryKey());
            }
        }

        this.buildReporter = this.ruleContext.getSrcRowReportBuilder(linkEntity);
        this.fail = false;

    }

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    /**
     * Returns the live list, not a copy; adding to it is how requests enter the batch.
     */
    public List<OrgSeprFieldSetValueRequest> getRequests() {
        return requests;
    }

    public boolean isFail() {
        return this.fail;
    }

    public void batchDo() {

        // 按目标字段及其基础资料类型分组
        Map<OrgSeprFieldGroupKey, List<OrgSeprFieldSetValueRequest>> fields = new HashMap<>();
        // The referenced type is read per active row, so one target field can fall into several
        // groups when its rows resolve to different basedata types.
        for (OrgSeprFieldSetValueRequest request : this.requests) {
            BasedataProp field = request.getTargetFieldProp();
            BasedataEntityType refBDType = (BasedataEntityType) field.getComplexType(request.getActiveRow());
            OrgSeprFieldGroupKey groupKey = new OrgSeprFieldGroupKey(field, refBDType);
            // Only the first request of a group decides the source field property stored on the
            // key, and only when that request maps from a source field; later requests in the
            // group leave it as it is.
            if (!fields.containsKey(groupKey)) {
                if (request.getFieldMapItem().getFieldConvertType() == FieldConvertType.SourceField) {
                    IDataEntityProperty sourceFieldProp = this.sourceMainType
                            .findProperty(request.getFieldMapItem().getSourceFieldKey());
                    groupKey.setSourceFieldProp(sourceFieldProp);
                }
                fields.put(groupKey, new ArrayList<>());
            }
            fields.get(groupKey).add(request);
        }

        for (Map.Entry<OrgSeprFieldGroupKey, List<OrgSeprFieldSetValueRequest>> entry : fields.entrySet()) {

            this.setFieldValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Resolves one group. Example: source IDs 101, 102 and 103 for target rows whose use
     * organization is 7; 101 loads with masterid 1, 102 is flagged as having no masterid, and 103
     * does not load. In organization 7, 102 and 103 keep their own IDs and masterid 1 is queried.
     * 101 then becomes the ID found for masterid 1 in organization 7, or it produces an error
     * report if none is found.
     */
    private void setFieldValue(OrgSeprFieldGroupKey fldGroupKey, List<OrgSeprFieldSetValueRequest> fldRequests) {

        BasedataProp targetFieldProp = fldGroupKey.getTargetFieldProp();
        String useOrgPropName = this.getUseOrgFieldKey(targetFieldProp);
        // Without an organization field on the target field or on the target bill there is nothing
        // to split by, so every request keeps its source ID.
        if (StringUtils.isBlank(useOrgPropName)) {
            this.setSrcFieldValue(fldRequests);
            return;
        }

        List<OrgSeprFieldSetValueRequest> changeOrgRequests = findOrgChangedRequests(fldGroupKey, fldRequests,
                useOrgPropName);
        // Empty when findOrgChangedRequests has already set every request itself.
        if (changeOrgRequests.isEmpty()) {
            return;
        }

        // The first request's mapping item stands for the whole group in the type lookups and in
        // the enable check below.
        FieldMapItem fieldMapItem = changeOrgRequests.get(0).getFieldMapItem();
        //批量加载主数据的主数据ID{id，masterid},{匹配ID，id}
        Set<Object> noMasterIds = new HashSet<>();
        Map<Object, Object> oldIdToMasterids = new HashMap<>();
        // loadMasterids returns false only when the source reference type is missing or has
        // master-data type 0.
        if (!this.loadMasterids(fldGroupKey, fieldMapItem, changeOrgRequests, oldIdToMasterids, noMasterIds)) {
            // 全是无主数据，直接取原始ID
            this.setSrcFieldValue(changeOrgRequests);
            return;
        }

        Map<Long, List<OrgSeprFieldSetValueRequest>> dctByUseOrg = this.groupByOrg(targetFieldProp, useOrgPropName,
                changeOrgRequests);

        for (Map.Entry<Long, List<OrgSeprFieldSetValueRequest>> entry : dctByUseOrg.entrySet()) {
            Long useOrgId = entry.getKey();
            // groupByOrg files rows that have no use organization under key 0.
            if (Long.compare(useOrgId, 0L) == 0) {
                //使用组织为空，直接取原始ID
                this.setSrcFieldValue(entry.getValue());
                continue;
            }

            List<OrgSeprFieldSetValueRequest> orgRequests = new ArrayList<>(entry.getValue().size());
            Set<Object> masterids = new HashSet<>();

            // Source IDs absent from oldIdToMasterids, because they were flagged as having no
            // masterid or did not load at all, are set right away; the rest are collected by
            // masterid so each organization needs only one query.
            for (OrgSeprFieldSetValueRequest request : entry.getValue()) {
                if (!oldIdToMasterids.containsKey(request.getSourceRefId())) {
                    // 无主数据直接取原始ID
                    request.setTargetRefId(request.getSourceRefId());
                    request.setValue();
                    continue;
                }
                masterids.add(oldIdToMasterids.get(request.getSourceRefId()));
                orgRequests.add(request);
            }

            // Nothing is left to query when the loop above set every request in this organization.
            if (masterids.isEmpty()) {
                continue;
            }

            Map<Object, Object> masteridToIds = new HashMap<>();
            // A false result means the type is not split by organization here, so these requests
            // keep their source IDs and are not reported as errors.
            if (!this.loadIdsinUseOrg(fieldMapItem, fldGroupKey.getTargetFieldRefType(), useOrgId, masterids,
                    masteridToIds)) {
                this.setSrcFieldValue(orgRequests);
                continue;
            }

            // A masterid with no ID in this organization, or whose record was skipped as disabled,
            // leaves its request unset and produces an error report.
            for (OrgSeprFieldSetValueRequest request : orgRequests) {
                Object masterid = oldIdToMasterids.get(request.getSourceRefId());
                Object obj = masteridToIds.get(masterid);
                if (obj != null) {
                    request.setTargetRefId(obj);
                    request.setValue();
                } else {
                    this.addErrorMessage(fldGroupKey, useOrgPropName, useOrgId, request);
                }
            }
        }
    }

    /**
     * Returns the requests that still need an organization lookup and sets the rest directly. A
     * missing target type, or one with master-data type 0, sets every request and returns an empty
     * list. With no source-organization handler, or when the source and target reference different
     * basedata types, the full copy is returned. Otherwise each request whose source organization
     * equals its target row's use organization is removed, with both read as 0 when null.
     */
    private List<OrgSeprFieldSetValueRequest> findOrgChangedRequests(OrgSeprFieldGroupKey fldGroupKey,
            List<OrgSeprFieldSetValueRequest> fldRequests, String useOrgFld) {

        // 字段是主数据类型或基本类型，不需要进行组织拆分处理
        if (fldGroupKey.getTargetFieldRefType() == null
                || fldGroupKey.getTargetFieldRefType().getMasteridType() == 0) {
            this.setSrcFieldValue(fldRequests);
            return new ArrayList<OrgSeprFieldSetValueRequest>(0);
        }

        List<OrgSeprFieldSetValueRequest> changeOrgRequests = new ArrayList<>(fldRequests);
        FieldMapItem fieldMapItem = fldRequests.get(0).getFieldMapItem();

        // The first request's handler is applied to the first source row of every request.
        IGetValueMode srcOrg_GetHandler = changeOrgRequests.get(0).getSrcOrg_GetHandler();
        if (srcOrg_GetHandler == null) {
            return changeOrgRequests;
        }

        // 取原字段的BD类型，和目标字段的BD类型是否一样
        BasedataEntityType refBDType = this.getSrcFldRefType(fieldMapItem, fldGroupKey.getTargetFieldRefType());
        if (!StringUtils.equals(refBDType.getName(), fldGroupKey.getTargetFieldRefType().getName())) {
            return changeOrgRequests;
        }

        // One row model over the entity that owns the target field serves every request by
        // switching its row context; the "_id" suffix reads the organization's raw key as a Long.
        RowDataModel rowDataModel = new RowDataModel(fldGroupKey.getTargetFieldProp().getParent().getName(),
                this.targetMainType);
        String useOrgFld_Id = useOrgFld + "_id";
        for (OrgSeprFieldSetValueRequest fldRequest : fldRequests) {
            //源单的组织
            Long srcOrgId = (Long) srcOrg_GetHandler.getValue(this.linkEntityMap.getSrcFldPropertys(),
                    fldRequest.getSourceRows().get(0));
            if (srcOrgId == null) {
                srcOrgId = 0L;
            }

            rowDataModel.setRowContext(fldRequest.getActiveRow());
            //目标行的使用组织
            Long targetOrgId = (Long) rowDataModel.getValue(useOrgFld_Id);
            if (targetOrgId == null) {
                targetOrgId = 0L;
            }
            //比较源组织和目标组织是否相等
            if (Long.compare(srcOrgId, targetOrgId) == 0) {
                fldRequest.setTargetRefId(fldRequest.getSourceRefId());
                fldRequest.setValue();
                // The removal works on the copy, so the loop over the original list is not
                // disturbed.
                changeOrgRequests.remove(fldRequest);
            }
        }

        return changeOrgRequests;
    }

    /**
     * 批量获取源数据主数据信息
     * 
     * @param requests: 单据行请求
     * @param idToMasterids：<id,masterid>
     * @param noMasterIds：无主数据ID
     * @return
     */
    public boolean loadMasterids(OrgSeprFieldGroupKey fldGroupKey, FieldMapItem fieldMapItem,
            List<OrgSeprFieldSetValueRequest> requests, Map<Object, Object> idToMasterids, Set<Object> noMasterIds) {
        // The reference type comes from getSrcFldRefType, so a source field of a different
        // multi-organization type is read with its own type; returning false here makes
        // setFieldValue keep every source ID.
        BasedataEntityType refBDType = this.getSrcFldRefType(fieldMapItem, fldGroupKey.getTargetFieldRefType());
        if (refBDType == null || refBDType.getMasteridType() == 0) {
            return false;
        }

        Set<Object> oldIds = new HashSet<>(requests.size());
        for (OrgSeprFieldSetValueRequest request : requests) {
            oldIds.add(request.getSourceRefId());
        }

        if (oldIds.isEmpty()) {
            return true;
        }

        // The value comparator of the masterid property decides below which masterids count as
        // empty.
        IValidatorHanlder masteridProp = (IValidatorHanlder) refBDType.findProperty(refBDType.getMasteridPropName());
        // 多组织的主数据，批量加载
        Set<String> fields = new HashSet<>(2);
        fields.add(refBDType.getPrimaryKey().getName());
        fields.add(refBDType.getMasteridPropName());
        // A reduced entity type holding only the primary key and the masterid keeps the cache load
        // narrow; IDs that do not load are absent from objs and get no entry in either output.
        MainEntityType subType = EntityMetadataCache
                .getSubDataEntityType(refBDType.getName(), fields);
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(oldIds.toArray(), subType);

        for (Map.Entry<Object, DynamicObject> entry : objs.entrySet()) {
            Object id = entry.getKey();
            Object masterid = entry.getValue().get(refBDType.getMasteridPropName());
            // A masterid held as a reference object is reduced to its key, so both outputs hold
            // raw IDs.
            if (masterid instanceof DynamicObject) {
                masterid = ((DynamicObject) masterid).getPkValue();
            }
            if (masteridProp.getValueComparator().compareValue(masterid)) {//如果该id对应的masterid为0， 就是id取值即可
                noMasterIds.add(id);
            } else {//如果不为0，就取masterid
                idToMasterids.put(id, masterid);
            }
        }

        return true;

    }

    /**
     * Returns the source field's reference type only when the mapping reads a plain,
     * non-multi-class basedata source field whose type has master data. Constant, formula and
     * conditional mappings, and every other case, get the target type unchanged, so callers
     * compare names to detect a type mismatch.
     */
    private BasedataEntityType getSrcFldRefType(FieldMapItem fieldMapItem, BasedataEntityType targetFldRefType) {
        // 逻辑同KD公式，主数据都是主版本，如果不是主版本，不需要分配组织，字段按原来方式出来
        BasedataEntityType refBDType = null;
        switch (fieldMapItem.getFieldConvertType()) {
            case CONSTANT:
            case Formula:
            case ByCondition:
                refBDType = targetFldRefType;
                break;
            default: {
                IDataEntityProperty srcFieldProp = this.sourceMainType
                        .findProperty(fieldMapItem.getSourceFieldKey());
                if (!(srcFieldProp instanceof BasedataProp)) {
                    refBDType = targetFldRefType;
                    break;
                }
                // 多类别基础资料不处理
                if (srcFieldProp instanceof ItemClassProp) {
                    refBDType = targetFldRefType;
                    break;
                }
                BasedataEntityType srcRefType = (BasedataEntityType) ((BasedataProp) srcFieldProp).getComplexType();
                if (srcRefType != null && srcRefType.getMasteridType() != 0) {
                    refBDType = srcRefType;
                    break;
                }

                refBDType = targetFldRefType;
                break;
            }
        }
        return refBDType;
    }

    /**
     * Groups by the primary key of the use-organization object read from each active row, with a
     * missing organization under 0. The returned map has no defined iteration order, so
     * organizations are processed in no fixed order.
     */
    private Map<Long, List<OrgSeprFieldSetValueRequest>> groupByOrg(BasedataProp targetFieldProp, String useOrgPropName,
            List<OrgSeprFieldSetValueRequest> requests) {
        // 按使用组织，字段的ID类型字段，是主版本的，进行分组
        Map<Long, List<OrgSeprFieldSetValueRequest>> dctByUseOrg = new HashMap<>();
        RowDataModel rowDataModel = new RowDataModel(targetFieldProp.getParent().getName(), this.targetMainType);
        for (OrgSeprFieldSetValueRequest request : requests) {
            // 按行获取使用组织
            rowDataModel.setRowContext(request.getActiveRow());
            DynamicObject useOrg = (DynamicObject) rowDataModel.getValue(useOrgPropName);
            Long useOrgId = 0L;
            if (useOrg != null) {
                useOrgId = (Long) useOrg.getPkValue();
            }
            if (!dctByUseOrg.containsKey(useOrgId)) {
                dctByUseOrg.put(useOrgId, new ArrayList<>());
            }
            dctByUseOrg.get(useOrgId).add(request);
        }
        return dctByUseOrg;
    }

    /**
     * Fills masteridToIds with the ID that each masterid has in the given organization. Returns
     * false, meaning keep the source IDs, when the type has no master data, the organization is 0,
     * or some masterids are uncached while the type is not under basedata control and the source
     * type matches the target. Otherwise returns true and leaves unmatched masterids out of the
     * map.
     */
    private boolean loadIdsinUseOrg(FieldMapItem fieldMapItem, BasedataEntityType targetFldRefType, long useOrgid,
            Set<Object> masterids, Map<Object, Object> masteridToIds) {
        // 非主版本直接返回
        if (targetFldRefType.getMasteridType() == 0) {
            return false;
        }

        if (Long.compare(useOrgid, 0L) == 0) {
            return false;
        }

        //从缓存中取，缓存的key=masterid+组织id
        String cacheKey = String.format("%s_%s_%s", RequestContext.get().getTenantCode(),
                THREAD_CACHE_KEY_BASEDATA_MASTER_TO_IDS, targetFldRefType.getName());
        // The map lives in the thread cache under a tenant- and type-specific key, and its inner
        // keys have the form masterid,orgid; for masterid 1 in organization 7 the inner key is
        // 1,7.
        Map<String, Object> cacheMasteridToIds = ThreadCache.get(cacheKey,
                new CacheLoader<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> load() {
                        return new HashMap<String, Object>();
                    }
                });

        Set<Object> nofindFromCacheMasterIds = new HashSet<>(masterids.size());
        for (Object masterId : masterids) {
            String key = String.format("%s,%s", masterId, useOrgid);
            if (cacheMasteridToIds.containsKey(key)) {
                masteridToIds.put(masterId, cacheMasteridToIds.get(key));
                continue;
            }
            // 本组织没有查询过的masterid
            nofindFromCacheMasterIds.add(masterId);
        }

        // 都已经找到相关信息直接返回
        if (nofindFromCacheMasterIds.isEmpty()) {
            return true;
        }

        //未做基础资料管控，且源字段类型与目标字段类型相同时，不按组织取值
        if (!BaseDataServiceHelper.checkBaseDataCtrl(targetFldRefType.getName())) {
            BasedataEntityType srcFldRefType = this.getSrcFldRefType(fieldMapItem, targetFldRefType);
            if (srcFldRefType == null
                    || StringUtils.equals(srcFldRefType.getName(), targetFldRefType.getName())) {
                return false;
            }
        }

        ORM.create();
        targetFldRefType.getName();

        // The query fetches the ID, the masterid and the enable flag; validateBasedataEnable
        // checks the enable flag.
        String fields = StringUtils.join(
                (new String[] { "id", targetFldRefType.getMasteridPropName(), "enable" }), ",");
        QFilter masteridFilter = new QFilter(targetFldRefType.getMasteridPropName(), "in",
                nofindFromCacheMasterIds.toArray());
        QFilter[] filters = { masteridFilter };
        // The text form of the filter is used only in the log message below.
        String filterStr = this.qFilterToString(filters);

        //获取masterid对应的基础资料
        DynamicObjectCollection dynamicObjects = BaseDataServiceHelper.queryBaseData(targetFldRefType.getName(), useOrgid,
                masteridFilter, fields);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object id = dynamicObject.get("id");
            Object masterid = dynamicObject.get(targetFldRefType.getMasteridPropName());
            Object enable = dynamicObject.get("enable");

            if(!validateBasedataEnable(fieldMapItem.getTargetFieldKey(), enable)){
                continue;
            }
            // If several returned records share a masterid, the last one kept wins.
            masteridToIds.put(masterid, id);
        }

        // Only successful matches are cached, so a masterid with no match in this organization is
        // queried again on the next call in the same thread.
        for (Object masterId : nofindFromCacheMasterIds) {
            if (masteridToIds.containsKey(masterId)) {
                String key = String.format("%s,%s", masterId, useOrgid);
                cacheMasteridToIds.put(key, masteridToIds.get(masterId));
            }
        }

        // Logs at most one line per call, for the first unmatched masterid, together with the
        // filter text.
        for (Object masterId : nofindFromCacheMasterIds) {
            if (!masteridToIds.containsKey(masterId)) {
                String logMsg = String.format(
                        "source :%s, target: %s, bdtype: %s, masterid: %s, orgid: %s, filter : %s",
                        this.ruleContext.getContext().getSourceMainType().getName(),
                        this.ruleContext.getContext().getTargetMainType().getName(), targetFldRefType.getName(),
                        masterId, useOrgid, filterStr);
                log.info(logMsg);
                break;
            }
        }

        return true;
    }

    /**
     * Returns false only when the enable check applies to this field and the enable value's text
     * is 0; a null value and every other value pass.
     */
    private boolean validateBasedataEnable(String targetFieldKey, Object enable) {
        if (this.isValidateBasedataEnable(targetFieldKey)) {
            return enable == null ? true : !"0".equalsIgnoreCase(enable.toString());
        }

        return true;
    }

    /**
     * The check applies only when the rule's option policy turns enable checking on and lists this
     * target field key.
     */
    private boolean isValidateBasedataEnable(String targetFieldKey) {
        if (!this.ruleContext.getRule().getOptionPolicy().isCheckBaseEnable()) {
            return false;
        }
        if (!this.ruleContext.getRule().getOptionPolicy().getMulComboBaseEnables().contains(targetFieldKey)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the basedata service's organization filter for the type and organization, cached per
     * thread under a key built from both. A null filter is stored as a BotpNullQFilter placeholder
     * and turned back into null here, so a missing filter can still be kept in the cache.
     */
    private QFilter loadBaseQFilter(BasedataEntityType targetFldRefType, long useOrgid) {
        String threadCacheKey = String.format("%s_%s_%s", THREAD_CACHE_KEY_BASEDATA_USE_FILTER,
                targetFldRefType.getName(), useOrgid);
        QFilter orgFilter = ThreadCache.get(threadCacheKey, new CacheLoader<QFilter>() {
            @Override
            public QFilter load() {
                QFilter cacheFilter = BaseDataServiceHelper.getBaseDataFilter(targetFldRefType.getName(),
                        useOrgid);
                if (cacheFilter == null) {
                    // 缓存中以占位过滤器代替null
                    cacheFilter = new BotpNullQFilter(THREAD_CACHE_KEY_BASEDATA_USE_FILTER, "=", "");
                }
                return cacheFilter;
            }
        });

        if (orgFilter instanceof BotpNullQFilter) {
            orgFilter = null;
        }

        return orgFilter;
    }

    /**
     * Keeps the source reference unchanged: the target ID is set to the source ID, and then
     * setValue is applied.
     */
    private void setSrcFieldValue(List<OrgSeprFieldSetValueRequest> requests) {
        for (OrgSeprFieldSetValueRequest request : requests) {
            request.setTargetRefId(request.getSourceRefId());
            request.setValue();
        }
    }

    /**
     * The field's own organization property takes precedence over the target bill's main
     * organization; null means there is no organization to split by.
     */
    private String getUseOrgFieldKey(BasedataProp targetFieldProp) {
        if (StringUtils.isNotBlank(targetFieldProp.getOrgProp())) {
            return targetFieldProp.getOrgProp();
        }
        if (StringUtils.isNotBlank(this.targetMainType.getMainOrg())) {
            return this.targetMainType.getMainOrg();
        }
        return null;
    }

    /**
     * Returns null for a null ID, the display text of the cached record when it loads, or the ID
     * as text when it does not, so a non-null ID always yields text for the message.
     */
    private String getBDDisplayValue(BasedataProp bdProp, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObjectType bdType = bdProp.getDynamicComplexPropertyType();
        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] { id }, bdType);
        if (!objs.isEmpty() && objs.containsKey(id)) {
            return bdProp.getDisplayValue(objs.get(id));
        }
        return String.valueOf(id);
    }

    /**
     * Chooses one of three messages. A material-specific one is used when source and target are
     * both material fields and the target type's master-data type is 2. A mapping error is used
     * when the source reference type differs from the target's. Otherwise a
     * not-assigned-to-organization message is used. The same message is reported for every source
     * row of the request, and fail is set.
     */
    private void addErrorMessage(OrgSeprFieldGroupKey fldGroupKey, String useOrgPropName, Long useOrgId,
            OrgSeprFieldSetValueRequest request) {
        // “物料”在目标组织“”下不可使用，请检查：1、是否已创建“物料”；2、在目标组织下是否分配或共享。
        String bdDisplayValue = "";// 源数据显示值

        // The display value comes from the source field's type when the group recorded a basedata
        // source field, and from the target field's type otherwise.
        if (fldGroupKey.getSourceFieldProp() instanceof BasedataProp) {
            bdDisplayValue = this.getBDDisplayValue((BasedataProp) fldGroupKey.getSourceFieldProp(),
                    request.getSourceRefId());
        } else {
            bdDisplayValue = this.getBDDisplayValue(request.getTargetFieldProp(), request.getSourceRefId());

        }

        // The organization's display value is read through the target bill's organization
        // property.
        OrgProp useOrgProp = (OrgProp) this.targetMainType.findProperty(useOrgPropName);
        String orgDisplayValue = this.getBDDisplayValue(useOrgProp, useOrgId);
        String failMessage = null;
        if (fldGroupKey.getSourceFieldProp() instanceof MaterielProp
                && fldGroupKey.getTargetFieldProp() instanceof MaterielProp
                && fldGroupKey.getTargetFieldRefType().getMasteridType() == 2) {
            // The target type's display name fills both the third and the fourth placeholder.
            failMessage = String.format(ResManager.loadKDString(
                    "物料“%1$s”在目标组织“%2$s”下不可使用，请检查：1、是否已创建“%3$s”；2、“%4$s”在目标组织下是否分配或共享。",
                    "BatchOrgSeprFieldSetValue_3", BOS_MSERVICE_OPERATION, new Object[0]),
                    bdDisplayValue, orgDisplayValue,
                    request.getTargetFieldProp().getDynamicComplexPropertyType().getDisplayName().toString(),
                    request.getTargetFieldProp().getDynamicComplexPropertyType().getDisplayName().toString());
        } else {
            BasedataEntityType srcFldRefType = this.getSrcFldRefType(request.getFieldMapItem(),
                    fldGroupKey.getTargetFieldRefType());
            if (srcFldRefType != null
                    && !StringUtils.equals(srcFldRefType.getName(), fldGroupKey.getTargetFieldRefType().getName())) {
                failMessage = String.format(ResManager.loadKDString(
                        "请修改“%1$s”字段的取值映射，%2$s“%3$s”不能直接赋值给%4$s", "BatchOrgSeprFieldSetValue_4",
                        BOS_MSERVICE_OPERATION, new Object[0]), request.getTargetFieldProp().getDisplayName().toString(),
                        srcFldRefType.getDisplayName().toString(), bdDisplayValue, request.getTargetFieldProp()
                                .getDynamicComplexPropertyType().getDisplayName().toString());
            } else {
                failMessage = String.format(ResManager.loadKDString("%1$s“%2$s”未分配给目标组织“%3$s”使用",
                        "BatchOrgSeprFieldSetValue_5", BOS_MSERVICE_OPERATION, new Object[0]), request
                        .getTargetFieldProp().getDynamicComplexPropertyType().getDisplayName().toString(),
                        bdDisplayValue, orgDisplayValue);
            }
        }

        for (DynamicObject sourceRow : request.getSourceRows()) {
            this.buildReporter.addErrorReport(this.reportManager,
                    this.linkEntityMap.getSrcFldPropertys(),
                    sourceRow,
                    failMessage);
            this.fail = true;
        }
    }

    /**
     * Joins the non-null filters with " and "; a null or empty array gives an empty string.
     */
    private String qFilterToString(QFilter[] qFilters) {

        StringBuilder filter = new StringBuilder();
        if (qFilters == null || qFilters.length == 0) {
            return "";
        }

        int index = 0;
        for (QFilter qFilter : qFilters) {
            if (qFilter == null)
                continue;
            if (index > 0)
                filter.append(" and ").append(qFilter.toString());
            else
                filter.append(qFilter.toString());

            index++;
        }
        return filter.toString();
    }

   /**
    * Placeholder filter that marks a missing organization filter in the thread cache;
    * loadBaseQFilter never returns it to its caller.
    */
   static class BotpNullQFilter extends QFilter {

        public BotpNullQFilter(String property, String cp, Object value) {
            super(property, cp, value);
        }

        private static final long serialVersionUID = 970425729450374761L;
    }
}
