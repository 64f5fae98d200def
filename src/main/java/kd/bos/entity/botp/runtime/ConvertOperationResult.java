/*
 * Records the outcome of converting source bills into target bills: the entity numbers, form ids,
 * a success flag, a message, reports and the target data objects. New target objects are
 * serialized to strings, with their entity state, under random page ids, and the names of their
 * properties are kept in headFields. Loading deserializes a string, requires the stored
 * push-changed flag and can fill reference data. Auto-saved targets are tracked by primary key in
 * targetBillIds and reloaded through a data provider rather than from the string cache.
 * loadTargetLayoutFormId picks the form to open: the explicit form id, the layout of the first
 * cached object's bill type, or the entity number.
 */
package kd.bos.entity.botp.runtime;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataProvider;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class ConvertOperationResult {
    private static final Log log = LogFactory.getLog(ConvertOperationResult.class);
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String targetBillFormId;
    private String targetMobFormId;
    private boolean success;
    private String message;
    /**
     * Reports per source bill live in billReports; this older list is reached through the
     * deprecated getter.
     */
    private List<ConvertReport> reports = new ArrayList<>();
    private List<SourceBillReport> billReports = new ArrayList<>();
    private List<String> cachePageIds = new ArrayList<>();
    /**
     * Maps a page id to one serialized target object. addTargetDataObjects,
     * cacheAutoSavedDataObjects and updateTargetDataObject write it; the load methods read it.
     */
    private Map<String, String> cacheTargetObjStr = new HashMap<>();
    /**
     * Maps a page id to the bill number of its target object, or "" when that value is null.
     * Entries exist only for bill entity types that declare a bill number field.
     */
    private Map<String, String> cacheTargetBillno = new HashMap<>();
    /**
     * Reached only through its getter, which returns this same set rather than a copy.
     */
    private Set<String> dataMutexSrcBillIds = new HashSet<>();
    /**
     * Primary keys of auto-saved target bills. Membership decides what cacheAutoSavedDataObjects
     * caches and what loadAutoSavedDataObjects returns.
     */
    private Set<Object> targetBillIds = new HashSet<>();
    private Set<Object> pksWhichNotFullCacheTargetObj = new HashSet<>();
    private Date startTime;
    private Date finishedTime;
    /**
     * Union of the property names of every entity type passed to addTargetDataObjects.
     * checkDataEntityState compares it with the load type to report added or removed fields.
     */
    private Set<String> headFields = new HashSet<>();
    /**
     * Outer key is a bill key; the inner map groups attachment items under string keys.
     */
    private Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos =
            new HashMap<Object, Map<String, List<AttachmentItemInfo>>>();

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return billAttachmentPanelInfos;
    }

    public void setBillAttachmentPanelInfos(
            Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos) {
        this.billAttachmentPanelInfos = billAttachmentPanelInfos;
    }

    /**
     * Shallow copy: the collections are shared with this instance, not copied. reports,
     * billReports and cacheTargetObjStr are left as the new instance's empty lists and map, so the
     * copy carries no serialized target objects.
     */
    public ConvertOperationResult createSimpleConvertOperationResult() {
        ConvertOperationResult simpleConvertResult = new ConvertOperationResult();
        simpleConvertResult.sourceEntityNumber = this.getSourceEntityNumber();
        simpleConvertResult.targetEntityNumber = this.getTargetEntityNumber();
        simpleConvertResult.targetBillFormId = this.getTargetBillFormId();
        simpleConvertResult.targetMobFormId = this.getTargetMobFormId();
        simpleConvertResult.success = this.isSuccess();
        simpleConvertResult.message = this.getMessage();
        simpleConvertResult.cachePageIds = this.getCachePageIds();
        simpleConvertResult.dataMutexSrcBillIds = this.getDataMutexSrcBillIds();
        simpleConvertResult.targetBillIds = this.getTargetBillIds();
        simpleConvertResult.pksWhichNotFullCacheTargetObj = this.getPksWhichNotFullCacheTargetObj();
        simpleConvertResult.startTime = this.getStartTime();
        simpleConvertResult.finishedTime = this.getFinishedTime();
        simpleConvertResult.headFields = this.getHeadFields();
        simpleConvertResult.billAttachmentPanelInfos = this.getBillAttachmentPanelInfos();
        simpleConvertResult.cacheTargetBillno = this.getCacheTargetBillno();
        return simpleConvertResult;
    }

    @KSMethod
    public String getSourceEntityNumber() {
        return this.sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    @KSMethod
    public String getTargetEntityNumber() {
        return this.targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    @KSMethod
    public String getTargetBillFormId() {
        return this.targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    @KSMethod
    public String getTargetMobFormId() {
        return this.targetMobFormId;
    }

    public void setTargetMobFormId(String targetMobFormId) {
        this.targetMobFormId = targetMobFormId;
    }


    @KSMethod
    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @KSMethod
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @SdkInternal
    @KSMethod
    @Deprecated
    public List<ConvertReport> getReports() {
        return this.reports;
    }

    @SdkInternal
    public void setReports(List<ConvertReport> reports) {
        this.reports = reports;
    }

    @KSMethod
    public List<SourceBillReport> getBillReports() {
        return this.billReports;
    }

    @KSMethod
    public List<String> getCachePageIds() {
        return this.cachePageIds;
    }

    public void setCachePageIds(List<String> cachePageIds) {
        this.cachePageIds = cachePageIds;
    }

    @KSMethod
    public Map<String, String> getCacheTargetObjStr() {
        return this.cacheTargetObjStr;
    }

    public void setCacheTargetObjStr(Map<String, String> cacheTargetObjStr) {
        this.cacheTargetObjStr = cacheTargetObjStr;
    }

    public Map<String, String> getCacheTargetBillno() {
        return cacheTargetBillno;
    }

    public void setCacheTargetBillno(Map<String, String> cacheTargetBillno) {
        this.cacheTargetBillno = cacheTargetBillno;
    }

    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public Set<String> getHeadFields() {
        return headFields;
    }

    public void setHeadFields(Set<String> headFields) {
        this.headFields = headFields;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    /**
     * Truncates to whole seconds, e.g. 2900 ms elapsed gives 2900 / 1000 = 2. Returns 0 when
     * either time is unset.
     */
    public long getRunSecond() {
        if (startTime != null && finishedTime != null) {
            return (finishedTime.getTime() - startTime.getTime()) / 1000;
        }
        return 0l;
    }

    public Set<Object> getPksWhichNotFullCacheTargetObj() {
        return pksWhichNotFullCacheTargetObj;
    }

    public void setPksWhichNotFullCacheTargetObj(Set<Object> pksWhichNotFullCacheTargetObj) {
        this.pksWhichNotFullCacheTargetObj = pksWhichNotFullCacheTargetObj;
    }

    /**
     * Caches each entity as a serialized string under a new page id, in list order, and records
     * its bill number when the type has one.
     */
    public void addTargetDataObjects(IRefrencedataProvider refDataProvider, MainEntityType mainType,
            List<DynamicObject> dataEntities) {
        DataEntitySerializerOption option = buildSerializerOption();
        for (DynamicObject dataEntity : dataEntities) {
            // headFields only grows across calls, so it can hold names from more than one entity
            // type.
            for (IDataEntityProperty prop : dataEntity.getDataEntityType().getProperties())
                this.headFields.add(prop.getName());
            // The flag is serialized because the options include entity state. On load,
            // checkDataEntityState returns early only when this flag is set; otherwise it throws,
            // unless the system property switch is "false".
            dataEntity.getDataEntityState().setPushChanged(true);
            // Each entity gets a fresh random id, so adding the same entity twice makes two
            // separate cache entries.
            String pageId = UUID.randomUUID().toString();
            String str = DataEntitySerializer.serializerToString(dataEntity, option);
            this.cachePageIds.add(pageId);
            this.cacheTargetObjStr.put(pageId, str);
            // Entity types that are not bill types get no bill number entry; neither do bill types
            // with a blank bill number key.
            if (!(mainType instanceof BillEntityType)) {
                continue;
            }
            String billNoKey = ((BillEntityType)mainType).getBillNo();
            if(StringUtils.isBlank(billNoKey)){
                continue;
            }
            Object billNoObj = dataEntity.get(billNoKey);
            this.cacheTargetBillno.put(pageId, billNoObj != null ? billNoObj.toString() : "");
        }
    }

    /**
     * Caches only entities whose primary key is in targetBillIds and returns their new page ids in
     * input order, or an empty list if none match. Unlike addTargetDataObjects, it touches neither
     * headFields nor cacheTargetBillno.
     */
    public List<String> cacheAutoSavedDataObjects(IRefrencedataProvider refDataProvider, MainEntityType mainType,
            List<DynamicObject> dataEntities) {
        DataEntitySerializerOption option = buildSerializerOption();
        List<String> pageIds = new ArrayList<String>();
        for (DynamicObject dataEntity : dataEntities) {
            if (this.targetBillIds.contains(dataEntity.getPkValue())) {
                String pageId = UUID.randomUUID().toString();
                dataEntity.getDataEntityState().setPushChanged(true);
                String str = DataEntitySerializer.serializerToString(dataEntity, option);
                this.cachePageIds.add(pageId);
                this.cacheTargetObjStr.put(pageId, str);
                pageIds.add(pageId);
            }
        }
        return pageIds;
    }

    /**
     * Treats the entity as a full entity type.
     */
    public void updateTargetDataObject(String pageId, DynamicObject dataEntity) {
        updateTargetDataObject(pageId, dataEntity, true);
    }

    /**
     * Overwrites or adds the serialized string under pageId but does not append pageId to
     * cachePageIds. A new id is therefore reachable through loadTargetDataObject but not through
     * loadTargetDataObjects.
     */
    public void updateTargetDataObject(String pageId, DynamicObject dataEntity, boolean isFullEntityType) {
        DataEntitySerializerOption option = buildSerializerOption();
        dataEntity.getDataEntityState().setPushChanged(true);
        String str = DataEntitySerializer.serializerToString(dataEntity, option);
        this.cacheTargetObjStr.put(pageId, str);
    }

    @KSMethod
    public DynamicObject loadTargetDataObject(IRefrencedataProvider refDataProvider, MainEntityType mainType,
            String pageId) {
        // 需要加载关联字段
        return loadTargetDataObject(refDataProvider, mainType, pageId, true);
    }

    /**
     * Returns null when pageId was never cached. loadReference decides whether reference data is
     * filled after deserializing.
     */
    public DynamicObject loadTargetDataObject(IRefrencedataProvider refDataProvider, MainEntityType mainType,
            String pageId, boolean loadReference) {
        if (!this.cacheTargetObjStr.containsKey(pageId))
            return null;
        String str = this.cacheTargetObjStr.get(pageId);
        return deSerializerObj(refDataProvider, mainType, str, loadReference);
    }

    /**
     * Ignores the string cache: it loads from the provider by key, and only for keys in
     * targetBillIds; any other key gives null.
     */
    @KSMethod
    public DynamicObject loadAutoSavedDataObjects(IDataProvider refDataProvider, MainEntityType mainType,
            Object pkId) {
        if (!this.targetBillIds.contains(pkId))
            return null;
        return refDataProvider.loadReferenceData(mainType, pkId);
    }

    @KSMethod
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refDataProvider, MainEntityType mainType) {
        return loadTargetDataObjects(refDataProvider, mainType, true);
    }

    /**
     * Deserializes in cachePageIds order with reference data filled, then calls release when
     * releaseCach is true.
     */
    @KSMethod
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refDataProvider, MainEntityType mainType,
            boolean releaseCach) {
        // With nothing cached it returns a new empty list and release is not called.
        if (this.cachePageIds.isEmpty())
            return new ArrayList<DynamicObject>();
        List<DynamicObject> dataEntities = new ArrayList<>(this.cachePageIds.size() + this.targetBillIds.size());
        for (String pageId : this.cachePageIds) {
            String str = this.cacheTargetObjStr.get(pageId);
            DynamicObject dataEntity = deSerializerObj(refDataProvider, mainType, str, true);
            dataEntities.add(dataEntity);
        }

        if (releaseCach) {
            release(refDataProvider, mainType);
        }
        return dataEntities;
    }

    /**
     * Entity state is kept so the push-changed flag survives the round trip, and collection
     * properties are kept. Complex properties are left out, which is why loading can fill
     * reference data afterwards. Type info is omitted, so deserializing needs the entity type
     * passed in.
     */
    private DataEntitySerializerOption buildSerializerOption() {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeDataEntityState(true);
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeType(false);

        return option;
    }

    /**
     * The state check runs before reference filling, so a string without the push-changed flag
     * fails, or is only logged, before the provider is called.
     */
    private DynamicObject deSerializerObj(IRefrencedataProvider refDataProvider, IDataEntityType mainType, String str,
            boolean loadReference) {
        DynamicObject dataEntity = (DynamicObject)DataEntitySerializer.deSerializerFromString(str, mainType);
        checkDataEntityState(mainType, dataEntity);
        if (loadReference)
            refDataProvider.fillReferenceData(new Object[] {dataEntity}, mainType);
        return dataEntity;
    }

    /**
     * Order of choice: a non-blank targetBillFormId, then targetEntityNumber when nothing is
     * cached, then the layout of the bill type on the first cached object, and finally
     * targetEntityNumber.
     */
    public String loadTargetLayoutFormId() {
        if (StringUtils.isNotBlank(this.targetBillFormId))
            return this.targetBillFormId;
        else if (this.cachePageIds.isEmpty())
            return this.targetEntityNumber;

        // The cast throws ClassCastException if the target entity's type is not a BillEntityType.
        BillEntityType targetMainType =
                (BillEntityType)EntityMetadataCache.getDataEntityType(this.targetEntityNumber);

        if (StringUtils.isNotBlank(targetMainType.getBillType()))

        {
            // No-op provider, so deserializing below fills no references even with loadReference
            // true. The bill type id is read from its stored "_id" value instead.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {}

            };

            // Only the first cached object decides the layout. A missing or blank string falls
            // back to the entity number.
            String objJson = this.cacheTargetObjStr.get(this.cachePageIds.get(0));
            if (StringUtils.isBlank(objJson)) {
                return targetEntityNumber;
            }
            // 获取单据形态，需要加载关联字段
            DynamicObject dataEntity = deSerializerObj(refDataProvider, targetMainType, objJson, true);

            // The id of a reference field is stored under the field name plus "_id"; e.g. a bill
            // type field "billtype" is read as "billtype_id". Null or 0 means no bill type is set.
            Long billTypeId = dataEntity.getLong(targetMainType.getBillType() + "_id");
            if (billTypeId != null && 0l != billTypeId) {
                String layoutId = null;
                ORM orm = ORM.create();
                // try-with-resources closes the DataSet; only the first row is read.
                try (DataSet ds =
                        orm.queryDataSet("ConvertOperationResult.getBillType", "bos_billtype",
                                "id, number, billformid, layoutsolution",
                                new QFilter[] {new QFilter("id", "=", billTypeId)})) {
                    if (ds.hasNext()) {
                        Row row = ds.next();
                        layoutId = row.getString("layoutsolution");
                    }
                }
                // The literal text "null", in any case, counts as no layout.
                if (StringUtils.isNotBlank(layoutId) && !StringUtils.equalsIgnoreCase("null", layoutId)) {
                    String billFormId = loadFormNumber(this.targetEntityNumber, layoutId);
                    if (StringUtils.isNotBlank(billFormId)) {
                        return billFormId;
                    }
                }
            }
        }

        return this.targetEntityNumber;
    }


    /**
     * Looks up the number of the form design whose id is layoutId and whose entity design number
     * is entityNumber, on the meta database route. Returns null when no row matches.
     */
    private String loadFormNumber(String entityNumber, String layoutId) {

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT t0.FId, t0.FNumber ");
        sBuilder.append("FROM T_META_FORMDESIGN t0 LEFT JOIN T_META_ENTITYDESIGN t1 on (t0.FEntityId = t1.FId)");
        sBuilder.append("WHERE t0.FId = ? AND t1.FNumber = ?");
        SqlParameter[] params =
                new SqlParameter[] {new SqlParameter(":FId", java.sql.Types.VARCHAR, layoutId),
                        new SqlParameter(":FNumber", java.sql.Types.VARCHAR, entityNumber)};

        // Reads only the first row's FNumber.
        ResultSetHandler<String> action = new ResultSetHandler<String>() {

            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString("FNumber");
                }
                return null;
            }

        };

        return DB.query(DBRoute.meta, sBuilder.toString(), params, action);

    }


    @KSMethod
    public void release(IRefrencedataProvider refDataProvider, MainEntityType mainType) {
    }

    /**
     * Returns at once when the push-changed flag is set. Otherwise it throws a KDException whose
     * code and text tell the field differences apart. Example: headFields {id, billno} against
     * type properties {id, billno, amount} gives addFields {amount} and an empty delFields, so
     * code .2 is thrown naming "amount".
     */
    private void checkDataEntityState(IDataEntityType mainType, DynamicObject dataEntity) {
        if (dataEntity.getDataEntityState() != null && dataEntity.getDataEntityState().isPushChanged()) {
            return;
        }
        // 打开此开关，抛异常的时候，只打印日志，流程继续执行下去
        Set<String> delFields = new HashSet<>();
        Set<String> addFields = new HashSet<>();
        for (IDataEntityProperty prop : mainType.getProperties()) {
            if (!headFields.contains(prop.getName())) {
                addFields.add(prop.getName());
            }
        }
        for (String key : headFields) {
            if (!mainType.getProperties().containsKey(key)) {
                delFields.add(key);
            }
        }
        // When the system property is exactly "false", a lost state is only logged and the load
        // goes on.
        Object throwExecption = System.getProperty("dirtyFlag_Empty_ThrowExecption");
        if (throwExecption != null && StringUtils.equals("false", throwExecption.toString())) {
            log.info("data entity state is lost");
            return;
        }

        if (delFields.isEmpty() && addFields.isEmpty()) {
            throw new KDException(new ErrorCode("ConvertOperationResult.checkDataEntityState.1",
                "data entity state is lost"), new Object[] {});
        } else if (delFields.isEmpty()) {
            throw new KDException(new ErrorCode("ConvertOperationResult.checkDataEntityState.2",
                "data entity state is lost, beacuse add fields: %s"),
                new Object[] {StringUtils.join(addFields.toArray(), ",")});
        } else if (addFields.isEmpty()) {
            throw new KDException(new ErrorCode("ConvertOperationResult.checkDataEntityState.3",
                "data entity state is lost, beacuse remove fields: %s"),
                new Object[] {StringUtils.join(delFields.toArray(), ",")});
        } else {
            throw new KDException(new ErrorCode("ConvertOperationResult.checkDataEntityState.4",
                "data entity state is lost, beacuse add fields: %s; remove fields: %s"),
                new Object[] {StringUtils.join(addFields.toArray(), ","), StringUtils.join(delFields.toArray(), ",")});
        }

    }

    /**
     * Builds a sub entity type holding just the primary key and, for bill types with a non-blank
     * bill number key, that field; e.g. "id" and "billno" give a two-property type.
     */
    public EntityType getSimpleEntityType(MainEntityType mainType) {
        List<String> simpleProperties = new ArrayList<>(2);
        simpleProperties.add(mainType.getPrimaryKey().getName());
        if (mainType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType)mainType).getBillNo())) {
            simpleProperties.add(((BillEntityType)mainType).getBillNo());
        }
        return mainType.getSubEntityType(simpleProperties);
    }

}
