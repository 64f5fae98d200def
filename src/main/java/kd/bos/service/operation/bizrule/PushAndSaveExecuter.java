/*
 * Pushes a batch of source bills into a configured target bill type, saves the generated target
 * bills, and then optionally submits and audits them. execute records each source bill number and
 * builds one PushArgs, then runs doExecute for each bill or for the whole batch. doExecute pushes,
 * loads the generated objects, fills blank primary keys and maps target ids back to source ids
 * through link rows. It then saves, and chains submit and audit on the ids that succeeded in the
 * step before. Failed source ids gather in pushFailBillIds, and messages go into the shared
 * operationResult. The option and operationResult fields must be set before execute, because save
 * and error reporting use them directly.
 */
package kd.bos.service.operation.bizrule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.KDBizException;
import kd.bos.param.ParameterReader;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PushAndSaveExecuter {
    private static final String OP_TYPE_PUSH = "push";
    private static final String OP_TYPE_SAVE = "save";
    private static final String OP_TYPE_SUBMIT = "submit";
    private static final String OP_TYPE_AUDIT = "audit";
    /**
     * Error code set on every OperateErrorInfo built here, so callers can tell auto-push errors
     * apart from other entries in the merged result.
     */
    private static final String ERRORCODE_AUTOPUSH = "autopush_error";
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
    private static final String OP_NAME_MAX_PUSH_ROWS = "bos_max_push_rows";
    /**
     * Default row cap sent as bos_max_push_rows. buildPushArgs adds it only when the forwarded
     * option variables do not already hold that key.
     */
    private static final String MAX_PUSH_ROWS = "200000";
    /**
     * Option variable read by getBotpStrictValidation. When it is absent the value defaults to
     * true.
     */
    private static final String OPTION_BOTP_STRICTVALIDATION = "option_botp_strictvalidation";
    private boolean writeLog;
    /**
     * Only consulted in buildPushArgs when no target bill is set. It chooses between throwing
     * KDBizException and quietly returning.
     */
    boolean throwExecptin;
    /**
     * When set, push failures, missing submit/audit operations and submit/audit failures are
     * copied into operationResult. Save failures are added either way through addOpFailMessage.
     */
    boolean mergeResult;
    /**
     * When set, execute calls doExecute once per source bill. All calls reuse the same PushArgs,
     * whose selected rows doPush overwrites each time.
     */
    boolean oneByOne;
    String sourceBill;
    String targetBill;
    String ruleId;
    String targetOperation;
    @Deprecated
    private boolean hasRight;
    private boolean checkNewRight;
    private boolean checkSubmitRight;
    private boolean checkAuditRight;
    private String opKey;
    private String opName;
    private String opType;
    private String opBizRuleKey;
    private String opBizRuleName;
    /**
     * Resolved from the first source object seen and reused for all later ones, so every source
     * object is expected to share that type. It stays null, and is looked up again, when the type
     * has no bill-number property.
     */
    IDataEntityProperty srcBillProp = null;
    BillEntityType targetMainType;
    Operations targetOperations;
    /**
     * Cached operation metadata for submit and audit. A null lookup is not cached, so it is
     * repeated on the next call.
     */
    Map<String, Object> submitOp;
    Map<String, Object> auditOp;
    IRefrencedataProvider refLoader;
    OperateOption option;
    OperationResult operationResult;
    private OperateLog operateLog;
    private PushAndSaveLog pushLog;
    /**
     * Source ids given up on at any stage: push, push retry or save. add() also acts as a dedupe,
     * so each source gets at most one save-failure message, and doPush compares its size to decide
     * on a retry.
     */
    private Set<Object> pushFailBillIds = new HashSet();
    /**
     * Maps source primary key to bill number. It is filled at the start of execute and used to
     * label rows and error messages.
     */
    private Map<Object, String> srcBillNos = new HashMap(1);
    /**
     * Source bill ids the conversion engine locked during push. They wait here until
     * releasePushMutex hands them back and clears the set.
     */
    private Set<String> srcBillIdsDataMutex = new HashSet(0);

    @Deprecated
    public boolean isWriteLog() {
        return this.writeLog;
    }

    public void setWriteLog(boolean writeLog) {
        this.writeLog = writeLog;
    }

    public boolean isThrowExecptin() {
        return this.throwExecptin;
    }

    public void setThrowExecptin(boolean throwExecptin) {
        this.throwExecptin = throwExecptin;
    }

    public boolean isMergeResult() {
        return this.mergeResult;
    }

    public void setMergeResult(boolean mergeResult) {
        this.mergeResult = mergeResult;
    }

    public boolean isOneByOne() {
        return this.oneByOne;
    }

    public void setOneByOne(boolean oneByOne) {
        this.oneByOne = oneByOne;
    }

    public String getSourceBill() {
        return this.sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return this.targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getRuleId() {
        return this.ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getOpKey() {
        return this.opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpName() {
        return this.opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpType() {
        return this.opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpBizRuleKey() {
        return this.opBizRuleKey;
    }

    public void setOpBizRuleKey(String opBizRuleKey) {
        this.opBizRuleKey = opBizRuleKey;
    }

    public String getOpBizRuleName() {
        return this.opBizRuleName;
    }

    public void setOpBizRuleName(String opBizRuleName) {
        this.opBizRuleName = opBizRuleName;
    }

    /**
     * Joins both names with a hyphen, e.g. opName "Push" and rule name "ToOrder" give
     * "Push-ToOrder". When one is blank the other is returned alone, so the result is opName when
     * both are blank.
     */
    public String getFullName() {
        if (StringUtils.isBlank(this.opBizRuleName)) {
            return this.opName;
        }
        if (StringUtils.isBlank(this.opName)) {
            return this.opBizRuleName;
        }
        return this.opName + "-" + this.opBizRuleName;
    }

    /**
     * Prefers the biz-rule name and falls back to opName when that is blank.
     */
    public String getSimpleName() {
        if (StringUtils.isNotBlank(this.opBizRuleName)) {
            return this.opBizRuleName;
        }
        return this.opName;
    }

    public String getTargetOperation() {
        return this.targetOperation;
    }

    public void setTargetOperation(String targetOperation) {
        this.targetOperation = targetOperation;
    }

    @Deprecated
    public boolean isHasRight() {
        return this.hasRight;
    }

    @Deprecated
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @SimplePropertyAttribute(name = "CheckNewRight")
    public boolean isCheckNewRight() {
        return this.checkNewRight;
    }

    public void setCheckNewRight(boolean checkNewRight) {
        this.checkNewRight = checkNewRight;
    }

    @SimplePropertyAttribute(name = "CheckSubmitRight")
    public boolean isCheckSubmitRight() {
        return this.checkSubmitRight;
    }

    public void setCheckSubmitRight(boolean checkSubmitRight) {
        this.checkSubmitRight = checkSubmitRight;
    }

    @SimplePropertyAttribute(name = "CheckAuditRight")
    public boolean isCheckAuditRight() {
        return this.checkAuditRight;
    }

    public void setCheckAuditRight(boolean checkAuditRight) {
        this.checkAuditRight = checkAuditRight;
    }

    /**
     * Lazily loads and caches the target type. The cast requires the target entity to be a
     * BillEntityType.
     */
    public BillEntityType getTargetMainType() {
        if (this.targetMainType != null) {
            return this.targetMainType;
        }
        this.targetMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(getTargetBill());
        return this.targetMainType;
    }

    public Operations getTargetOperations() {
        if (this.targetOperations == null) {
            this.targetOperations = EntityMetadataCache.getDataEntityOperations(getTargetBill());
        }
        return this.targetOperations;
    }

    public OperateOption getOption() {
        return this.option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return this.operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * Built once. Execution logging is switched on only when a source bill is set and its bill
     * parameters carry an opexecutelog property that is true; any other case gets the non-logging
     * variant.
     */
    public OperateLog getOperateLog() {
        if (this.operateLog == null) {
            boolean opExecuteLog = false;
            if (StringUtils.isNotBlank(getSourceBill())) {
                DynamicObject billParamObj = ParameterReader.getBillParameter(getSourceBill());
                if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey("opexecutelog")) {
                    opExecuteLog = billParamObj.getBoolean("opexecutelog");
                }
            }
            this.operateLog = OperateLog.get(opExecuteLog);
        }
        return this.operateLog;
    }

    public void setOperateLog(OperateLog operateLog) {
        this.operateLog = operateLog;
    }

    /**
     * Created on first use. It shares this executer and its OperateLog, so it must come after any
     * setOperateLog call that is meant to affect it.
     */
    private PushAndSaveLog getPushLog() {
        if (this.pushLog == null) {
            this.pushLog = new PushAndSaveLog(this, getOperateLog());
        }
        return this.pushLog;
    }

    public Set<Object> getPushFailBillIds() {
        return this.pushFailBillIds;
    }

    /**
     * True for both submit and audit, because auditing a target bill here always goes through
     * submit first. The comparison ignores case.
     */
    private boolean isSubmit(String afterOperation) {
        return StringUtils.equalsIgnoreCase(afterOperation, "submit") || StringUtils.equalsIgnoreCase(afterOperation, "audit");
    }

    private boolean isAudit(String afterOperation) {
        return StringUtils.equalsIgnoreCase(afterOperation, "audit");
    }

    /**
     * Row-level push failures are shown only when an option exists, the WF variable is not "TRUE"
     * (ignoring case), and pushandsave_showfailrow parses as true.
     */
    private boolean isShowFailRowInfo() {
        if (getOption() == null) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(getOption().getVariableValue("WF", ""), "TRUE")) {
            return false;
        }
        return Boolean.parseBoolean(getOption().getVariableValue("pushandsave_showfailrow", String.valueOf(false)));
    }

    /**
     * Uses the submit key configured in the target operations and falls back to the literal
     * "submit" when none is set. getAuditOpMeta follows the same pattern for audit.
     */
    private Map<String, Object> getSubmitOpMeta() {
        if (this.submitOp != null) {
            return this.submitOp;
        }
        Operations ops = getTargetOperations();
        String opKey = "submit";
        if (StringUtils.isNotBlank(ops.getSubmit())) {
            opKey = ops.getSubmit();
        }
        this.submitOp = getTargetOpMeta(opKey);
        return this.submitOp;
    }

    private Map<String, Object> getAuditOpMeta() {
        if (this.auditOp != null) {
            return this.auditOp;
        }
        Operations ops = getTargetOperations();
        String opKey = "audit";
        if (StringUtils.isNotBlank(ops.getAudit())) {
            opKey = ops.getAudit();
        }
        this.auditOp = getTargetOpMeta(opKey);
        return this.auditOp;
    }

    private Map<String, Object> getTargetOpMeta(String opKey) {
        return EntityMetadataCache.getDataEntityOperate(getTargetBill(), opKey);
    }

    /**
     * Only works when the source type is a BillEntityType whose bill-number key exists among its
     * properties; otherwise it returns null and no bill numbers are recorded.
     */
    private IDataEntityProperty getSrcBillNoProp(DynamicObject srcObj) {
        if (this.srcBillProp == null) {
            IDataEntityType dt = srcObj.getDataEntityType();
            if (dt instanceof BillEntityType) {
                String billNoKey = ((BillEntityType) dt).getBillNo();
                if (dt.getProperties().containsKey(billNoKey)) {
                    this.srcBillProp = dt.getProperties().get(billNoKey);
                }
            }
        }
        return this.srcBillProp;
    }

    /**
     * Objects with a null primary key are skipped. The bill number is cast to String, so the
     * bill-number property must hold text.
     */
    private void setSrcBillNo(DynamicObject srcObj) {
        IDataEntityProperty billNoProp = getSrcBillNoProp(srcObj);
        if (billNoProp != null) {
            Object pkValue = srcObj.getPkValue();
            String billNo = (String) billNoProp.getValue(srcObj);
            if (pkValue != null) {
                this.srcBillNos.put(pkValue, billNo);
            }
        }
    }

    private String getSrcBillNo(Object srcId) {
        return this.srcBillNos.get(srcId);
    }

    public void execute(DynamicObject[] objs) {
        getPushLog().execute_begin(objs);
        // Bill numbers are captured before any push, so messages can still name each source bill
        // even when the push fails outright.
        for (DynamicObject obj : objs) {
            setSrcBillNo(obj);
        }
        // The finally block releases any mutex ids still held when building the arguments or a
        // doExecute call throws. On the early return and on exceptions, execute_end is not logged.
        try {
            PushArgs pushArgs = buildPushArgs();
            if (pushArgs == null) {
                return;
            }
            // In one-by-one mode, a failure in one bill's push or save does not stop the remaining
            // bills. Each call still adds to the same fail set and result.
            if (isOneByOne()) {
                for (DynamicObject obj : objs) {
                    doExecute(new DynamicObject[]{obj}, pushArgs);
                }
            } else {
                doExecute(objs, pushArgs);
            }
        } finally {
            releasePushMutex();
        }
        getPushLog().execute_end(objs);
    }

    private void doExecute(DynamicObject[] objs, PushArgs pushArgs) {
        getPushLog().doExecute_begin(objs, pushArgs);
        ConvertOperationResult pushResult = doPush(objs, pushArgs);
        // No cache pages means the push produced no target bills. doPush has already recorded the
        // failures, so there is nothing to load or save.
        if (pushResult.getCachePageIds().isEmpty()) {
            getPushLog().doExecute_end("PushAndSaveExecuter.doExecute(), push result is empty, exit do execute.");
            return;
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(getTargetBill());
        // Loads the generated target bills from the push cache and fills their referenced data
        // through the shared loader.
        List<DynamicObject> targetBillObjList = pushResult.loadTargetDataObjects(buildRefLoader(), targetMainType, true);
        DynamicObject[] targetBillObjs = targetBillObjList.toArray(new DynamicObject[targetBillObjList.size()]);
        // Blank keys must be filled before findSourceBillIds runs, because that map is keyed by
        // target bill primary key. Without this, unsaved bills would collapse under an empty key.
        autoSetPrimaryKey(targetBillObjs);
        Map<Object, Set<Object>> targetToSrcIdsMap = findSourceBillIds(targetBillObjs);
        OperationResult saveResult = doSave(targetBillObjs);
        // Save failures are turned into messages keyed by source bill before the early exit below,
        // so a total save failure is still reported per source.
        parseSaveFailBills(objs, pushResult, saveResult, targetToSrcIdsMap);
        // Source locks are released right after save, before submit and audit, so the source bills
        // are not held for the rest of the chain.
        releasePushMutex();
        if (saveResult == null || saveResult.getSuccessPkIds().isEmpty()) {
            getPushLog().doExecute_end("PushAndSaveExecuter.doExecute(), save is failed, exit do execute.");
            return;
        }
        // Attachments are written only for targets that saved successfully.
        persistAttachmentPanelInfos(targetMainType, saveResult.getSuccessPkIds(), pushResult);
        // Submit runs on save successes. Audit runs only when submitResult.isSuccess() is true,
        // and then only on the submit successes, so a stage with no result ends the chain.
        if (isSubmit(this.targetOperation)) {
            OperationResult submitResult = doSubmit(saveResult, targetToSrcIdsMap);
            if (submitResult == null || !submitResult.isSuccess()) {
                getPushLog().doExecute_end("PushAndSaveExecuter.doExecute(), submit is failed, exit do execute.");
                return;
            }
            if (isAudit(this.targetOperation)) {
                OperationResult auditResult = doAudit(submitResult, targetToSrcIdsMap);
                if (auditResult == null || !auditResult.isSuccess()) {
                    getPushLog().doExecute_end("PushAndSaveExecuter.doExecute(), audit is failed, exit do execute.");
                    return;
                }
            }
        }
        getPushLog().doExecute_end(null);
    }

    /**
     * Walks the attachment map from the push result, keyed by target pk. It removes entries whose
     * target did not save and persists the non-empty ones for targets that did.
     */
    private void persistAttachmentPanelInfos(MainEntityType targetEntityType, List<Object> successPkIds, ConvertOperationResult pushResult) {
        Map<Object, Map<String, List<AttachmentItemInfo>>> sourceAttachmentPanelInfos = pushResult.getBillAttachmentPanelInfos();
        Set<Object> successPkset = new HashSet<>(successPkIds);
        Iterator<Map.Entry<Object, Map<String, List<AttachmentItemInfo>>>> iterator = sourceAttachmentPanelInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentIndex = iterator.next();
            Object targetPk = billAttachmentIndex.getKey();
            Map<String, List<AttachmentItemInfo>> billAttachmentItemInfoList = billAttachmentIndex.getValue();
            if (!successPkset.contains(targetPk)) {
                iterator.remove();
            } else if (billAttachmentItemInfoList != null && !billAttachmentItemInfoList.isEmpty()) {
                persistAttachments(targetEntityType, targetPk, billAttachmentItemInfoList);
            }
        }
    }

    /**
     * Builds one package per target bill, tagged with the target type's app id and form name, and
     * persists it.
     */
    private void persistAttachments(MainEntityType targetEntityType, Object targetPk, Map<String, List<AttachmentItemInfo>> billAttachItemInfos) {
        AttachmentInfoPackage pkg = new AttachmentInfoPackage();
        pkg.setAppId(targetEntityType.getAppId());
        pkg.setFormId(targetEntityType.getName());
        pkg.setPkId(targetPk);
        pkg.setAttachmentInfo(billAttachItemInfos);
        pkg.persist();
    }

    private ConvertOperationResult doPush(DynamicObject[] objs, PushArgs pushArgs) {
        getPushLog().push_begin(objs, pushArgs);
        // Selected rows carry the recorded bill number, so the conversion engine can label its
        // reports.
        List<ListSelectedRow> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), Boolean.TRUE);
            row.setBillNo(getSrcBillNo(obj.getPkValue()));
            rows.add(row);
        }
        pushArgs.setSelectedRows(rows);
        ConvertEngine convertEngine = new ConvertEngine();
        ConvertOperationResult pushResult = convertEngine.push(pushArgs);
        // Mutex ids are recorded as soon as the engine returns. That way they are released even if
        // later steps fail.
        this.srcBillIdsDataMutex.addAll(pushResult.getDataMutexSrcBillIds());
        mergePushFailMessages(pushResult);
        // Retry when nothing was generated but some sources are not yet marked failed. Example:
        // three sources, one rejected in its bill report, and the whole batch discarded; the retry
        // resends the other two.
        if (pushResult.getCachePageIds().isEmpty() && objs.length > getPushFailBillIds().size()) {
            ConvertOperationResult pushAgainResult = doPushAgain(objs, pushArgs);
            if (pushAgainResult != null) {
                this.srcBillIdsDataMutex.addAll(pushAgainResult.getDataMutexSrcBillIds());
                mergePushFailMessages(pushAgainResult);
                pushResult = pushAgainResult;
            }
        }
        // If even the retry produced nothing, every source not already marked failed gets an
        // abandoned-in-batch message.
        if (pushResult.getCachePageIds().isEmpty()) {
            addPushFailMessage(objs, pushResult);
        }
        getPushLog().push_end(objs, pushResult);
        return pushResult;
    }

    /**
     * The retry rows hold only the primary key, with no bill number. It returns null when all
     * sources have failed, and in that case pushArgs is left with an empty selection.
     */
    private ConvertOperationResult doPushAgain(DynamicObject[] objs, PushArgs pushArgs) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Object pkValue = obj.getPkValue();
            if (!getPushFailBillIds().contains(pkValue)) {
                ListSelectedRow row = new ListSelectedRow(pkValue, Boolean.TRUE);
                rows.add(row);
            }
        }
        pushArgs.setSelectedRows(rows);
        if (rows.isEmpty()) {
            return null;
        }
        ConvertEngine convertEngine = new ConvertEngine();
        return convertEngine.push(pushArgs);
    }

    private OperationResult doSave(DynamicObject[] targetBillObjs) {
        String saveOpKey = getTargetOperations().getSave();
        // With no save operation configured, a failed result is built with the bill count set.
        // parseSaveFailBills then reports each source, choosing the single-bill message when only
        // one bill was generated.
        if (StringUtils.isBlank(saveOpKey)) {
            OperationResult saveResult = new OperationResult();
            saveResult.setBillCount(targetBillObjs.length);
            saveResult.setSuccess(false);
            saveResult.setMessage(ResManager.loadKDString("下游单据没有配置保存操作，无法保存", "PushAndSaveExecuter_0", BOS_MSERVICE_BOTP, new Object[0]));
            getOperateLog().important("PushAndSaveExecuter.doSave(), target bill has no save operation, exit save");
            return saveResult;
        }
        getPushLog().executeOperate_begin(saveOpKey, targetBillObjs);
        // The caller's option is copied, so these overrides do not leak back into it. Warnings and
        // interaction are suppressed so the save runs unattended, and the WF variable is dropped.
        OperateOption saveOption = getOption().copy();
        saveOption.setVariableValue("strictvalidation", String.valueOf(getBotpStrictValidation()));
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.removeVariable("WF");
        // Save always passes ishasright as true. Submit and audit instead derive that value from
        // their check flags.
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        OperationResult saveResult = doOperation(saveOpKey, targetBillObjs, saveOption);
        getPushLog().executeOperate_end(saveOpKey, targetBillObjs, saveResult);
        return saveResult;
    }

    private OperationResult doSubmit(OperationResult saveResult, Map<Object, Set<Object>> targetToSrcIdsMap) {
        Map<String, Object> submitOp = getSubmitOpMeta();
        // A missing submit operation is only a warning, added when results are merged. Returning
        // null makes doExecute stop before audit.
        if (submitOp == null) {
            if (isMergeResult()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setTitle(getSimpleName());
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setErrorCode(ERRORCODE_AUTOPUSH);
                errorInfo.setErrorCustInfos(buildErrorCustInfos("submit", "no submit op", null, null));
                errorInfo.setMessage(ResManager.loadKDString("下游单据保存成功，未绑定提交操作，未提交", "PushAndSaveExecuter_2", BOS_MSERVICE_BOTP, new Object[0]));
                getOperationResult().addErrorInfo(errorInfo);
            }
            getOperateLog().important("PushAndSaveExecuter.doSubmit(), target bill has no submit operation, exit submit");
            return null;
        }
        String submitOpKey = (String) submitOp.get("key");
        // Only ids that saved successfully are submitted, by primary key, so the bills are
        // reloaded from storage.
        Object[] targetBillIds = saveResult.getSuccessPkIds().toArray();
        OperateOption submitOption = getOption().copy();
        submitOption.setVariableValue("strictvalidation", String.valueOf(getBotpStrictValidation()));
        submitOption.removeVariable("WF");
        // ishasright is the inverse of checkSubmitRight: when the submit right is to be checked,
        // the flag is false.
        submitOption.setVariableValue("ishasright", String.valueOf(!isCheckSubmitRight()));
        getPushLog().executeOperate_begin(submitOpKey, targetBillIds);
        OperationResult submitResult = doOperation(submitOpKey, this.targetBill, targetBillIds, submitOption);
        getPushLog().executeOperate_end(submitOpKey, targetBillIds, submitResult);
        if (isMergeResult()) {
            // Partial failure is found by comparing counts. Example: five saved and three
            // submitted means parseOpFailBills reports the two missing targets.
            if (submitResult == null || submitResult.getSuccessPkIds().size() < saveResult.getSuccessPkIds().size()) {
                parseOpFailBills("submit", saveResult.getSuccessPkIds(), submitResult, targetToSrcIdsMap);
            }
        }
        return submitResult;
    }

    private OperationResult doAudit(OperationResult submitResult, Map<Object, Set<Object>> targetToSrcIdsMap) {
        Map<String, Object> auditOp = getAuditOpMeta();
        if (auditOp == null) {
            if (isMergeResult()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setTitle(getSimpleName());
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setErrorCode(ERRORCODE_AUTOPUSH);
                errorInfo.setErrorCustInfos(buildErrorCustInfos("audit", "no audit op", null, null));
                errorInfo.setMessage(ResManager.loadKDString("下游单据提交成功，未绑定审核操作，未审核", "PushAndSaveExecuter_4", BOS_MSERVICE_BOTP, new Object[0]));
                getOperationResult().addErrorInfo(errorInfo);
            }
            getOperateLog().important("PushAndSaveExecuter.doAudit(), target bill has no audit operation, exit audit");
            return null;
        }
        String auditOpKey = (String) auditOp.get("key");
        Object[] targetBillIds = submitResult.getSuccessPkIds().toArray();
        OperateOption auditOption = getOption().copy();
        auditOption.setVariableValue("strictvalidation", String.valueOf(getBotpStrictValidation()));
        // Unlike save and submit, which remove WF, audit sets WF explicitly to "false".
        auditOption.setVariableValue("WF", String.valueOf(false));
        auditOption.setVariableValue("ishasright", String.valueOf(!isCheckAuditRight()));
        getPushLog().executeOperate_begin(auditOpKey, targetBillIds);
        OperationResult auditResult = doOperation(auditOpKey, this.targetBill, submitResult.getSuccessPkIds().toArray(), auditOption);
        getPushLog().executeOperate_end(auditOpKey, targetBillIds, auditResult);
        if (isMergeResult()) {
            if (auditResult == null || auditResult.getSuccessPkIds().size() < submitResult.getSuccessPkIds().size()) {
                parseOpFailBills(OP_TYPE_AUDIT, submitResult.getSuccessPkIds(), auditResult, targetToSrcIdsMap);
            }
        }
        return auditResult;
    }

    private OperationResult doOperation(String operationKey, DynamicObject[] objs, OperateOption option) {
        // An empty batch skips the call and returns null. The entity number comes from the first
        // object, so all objects must share that type.
        if (objs == null || objs.length == 0) {
            return null;
        }
        return OperationServiceHelper.executeOperate(operationKey, objs[0].getDataEntityType().getName(), objs, option);
    }

    private OperationResult doOperation(String operationKey, String entityNumber, Object[] pkValues, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pkValues, option);
    }

    private void releasePushMutex() {
        if (this.srcBillIdsDataMutex.isEmpty()) {
            return;
        }
        // A copy is passed, so clearing the field afterwards cannot change what was handed over.
        // The empty check avoids a call when nothing is locked.
        Set<String> srcBillIds = new HashSet<>(this.srcBillIdsDataMutex);
        ConvertServiceHelper.releasePushMutex(getSourceBill(), srcBillIds);
        this.srcBillIdsDataMutex.clear();
    }

    /**
     * Reports save failures per source bill at FatalError level and adds those sources to the fail
     * set. It either handles a total failure for every source, or handles the failed targets only
     * when fewer bills saved than cache pages were generated.
     */
    private void parseSaveFailBills(DynamicObject[] srcObjs, ConvertOperationResult pushResult, OperationResult saveResult, Map<Object, Set<Object>> targetToSrcIdsMap) {
        OpResultGroup opResultGroup = new OpResultGroup(saveResult);
        String saveFailMessage = null;
        if (saveResult == null) {
            saveFailMessage = ResManager.loadKDString("下推成功，但保存失败", "PushAndSaveExecuter_8", BOS_MSERVICE_BOTP, new Object[0]);
        } else {
            saveFailMessage = String.format(ResManager.loadKDString("批量保存被中止，请按提示修复错误数据后再试：%s", "PushAndSaveExecuter_14", BOS_MSERVICE_BOTP, new Object[0]), saveResult.getMessage());
        }
        String opName = ResManager.loadKDString("保存", "PushAndSaveExecuter_20", BOS_MSERVICE_BOTP, new Object[0]);
        // For a total failure, each source not already failed gets one message. The text comes
        // from the first error of one of its targets, else the save message when one bill was
        // saved, else the generic batch text.
        if (saveResult == null || saveResult.getSuccessPkIds().isEmpty()) {
            for (int i = 0; i < srcObjs.length; i++) {
                DynamicObject srcObj = srcObjs[i];
                Object srcId = srcObj.getPkValue();
                if (getPushFailBillIds().add(srcId)) {
                    Set<Object> targetIds = findTargetBillIds(srcId, targetToSrcIdsMap);
                    // When a source feeds several targets, the errors of whichever target the hash
                    // set yields first are used.
                    List<OperateErrorInfo> errorInfos = targetIds.isEmpty() ? new ArrayList<>(0) : opResultGroup.getBillError(targetIds.iterator().next());
                    if (!errorInfos.isEmpty()) {
                        addOpFailMessage(srcId, null, "save", opName, ErrorLevel.FatalError, errorInfos.get(0).getMessage());
                    } else if (saveResult != null && saveResult.getBillCount() == 1) {
                        addOpFailMessage(srcId, null, "save", opName, ErrorLevel.FatalError, saveResult.getMessage());
                    } else {
                        addOpFailMessage(srcId, null, "save", opName, ErrorLevel.FatalError, saveFailMessage);
                    }
                }
            }
        } else if (pushResult.getCachePageIds().size() > saveResult.getSuccessPkIds().size()) {
            Set<Object> successIds = new HashSet<>(saveResult.getSuccessPkIds());
            for (int i = 0; i < srcObjs.length; i++) {
                DynamicObject srcObj = srcObjs[i];
                Object srcId = srcObj.getPkValue();
                Set<Object> targetIds = findTargetBillIds(srcId, targetToSrcIdsMap);
                for (Object targetId : targetIds) {
                    // add() returns false after the first failed target, so a source linked to two
                    // failed targets gets one message. Example: A→T1 saved and B→T2 failed gives
                    // one message for B naming T2.
                    if (!successIds.contains(targetId) && getPushFailBillIds().add(srcId)) {
                        List<OperateErrorInfo> errorInfos = opResultGroup.getBillError(targetId);
                        if (!errorInfos.isEmpty()) {
                            addOpFailMessage(srcId, targetId, "save", opName, ErrorLevel.FatalError, errorInfos.get(0).getMessage());
                        } else if (saveResult.getBillCount() == 1) {
                            addOpFailMessage(srcId, targetId, "save", opName, ErrorLevel.FatalError, saveResult.getMessage());
                        } else {
                            addOpFailMessage(srcId, targetId, "save", opName, ErrorLevel.FatalError, saveFailMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports submit or audit failures at Info level. Unlike save, it does not add sources to the
     * fail set, and it writes one message per linked source for each failed target.
     */
    private void parseOpFailBills(String opType, List<Object> opBillIds, OperationResult opResult, Map<Object, Set<Object>> targetToSrcIdsMap) {
        Set<Object> srcIds;
        OpResultGroup opResultGroup = new OpResultGroup(opResult);
        String opFailMessage = "";
        String opName = "";
        if (StringUtils.equals(opType, "submit")) {
            opFailMessage = ResManager.loadKDString("批量提交出错被中止：", "PushAndSaveExecuter_16", BOS_MSERVICE_BOTP, new Object[0]);
            opName = ResManager.loadKDString("提交", "PushAndSaveExecuter_18", BOS_MSERVICE_BOTP, new Object[0]);
        } else if (StringUtils.equals(opType, OP_TYPE_AUDIT)) {
            opFailMessage = ResManager.loadKDString("批量审核出错被中止：", "PushAndSaveExecuter_17", BOS_MSERVICE_BOTP, new Object[0]);
            opName = ResManager.loadKDString("审核", "PushAndSaveExecuter_19", BOS_MSERVICE_BOTP, new Object[0]);
        }
        // The op's own message is appended to the batch prefix, giving e.g. the submit prefix
        // followed by the operation message.
        if (opResult != null) {
            opFailMessage = opFailMessage + opResult.getMessage();
        }
        Set<Object> successIds = null;
        if (opResult == null || opResult.getSuccessPkIds() == null) {
            successIds = new HashSet(0);
        } else {
            successIds = new HashSet<>(opResult.getSuccessPkIds());
        }
        for (Object targetId : opBillIds) {
            if (!successIds.contains(targetId) && (srcIds = targetToSrcIdsMap.get(targetId)) != null) {
                for (Object srcId : srcIds) {
                    List<OperateErrorInfo> errorInfos = opResultGroup.getBillError(targetId);
                    if (!errorInfos.isEmpty()) {
                        addOpFailMessage(srcId, targetId, opType, opName, ErrorLevel.Info, errorInfos.get(0).getMessage());
                    } else if (opResult != null && opBillIds.size() == 1) {
                        addOpFailMessage(srcId, targetId, opType, opName, ErrorLevel.Info, opResult.getMessage());
                    } else {
                        addOpFailMessage(srcId, targetId, opType, opName, ErrorLevel.Info, opFailMessage);
                    }
                }
            }
        }
    }

    private void addOpFailMessage(Object srcPKValue, Object targetPKValue, String opType, String opName, ErrorLevel errorLevel, String failMessage) {
        OperateErrorInfo errInfo = new OperateErrorInfo();
        String srcBillNo = getSrcBillNo(srcPKValue);
        // Labels the source by bill number and falls back to its primary key when no number was
        // recorded.
        String msg = MessageFormat.format(ResManager.loadKDString("单据({0}):下推成功，但{1}失败: {2}", "PushAndSaveExecuter_15", BOS_MSERVICE_BOTP, new Object[0]), StringUtils.isBlank(srcBillNo) ? srcPKValue : srcBillNo, opName, failMessage);
        errInfo.setMessage(msg);
        errInfo.setLevel(errorLevel);
        errInfo.setPkValue(srcPKValue);
        errInfo.setErrorCode(ERRORCODE_AUTOPUSH);
        errInfo.setErrorCustInfos(buildErrorCustInfos(opType, "op failed", srcPKValue, targetPKValue));
        // Appended directly to the full error list, regardless of mergeResult, so save failures
        // always reach the caller's result.
        getOperationResult().getAllErrorInfo().add(errInfo);
        if (getOperateLog().isWriteLog()) {
            getOperateLog().info(String.format("target bill %s failed, source bill id :=%s, bill no : %s", opName, srcPKValue, srcBillNo));
        }
    }

    /**
     * Returns null when no target bill is set and throwing is off, in which case execute returns
     * without pushing; with throwing on, a KDBizException carries the same message.
     */
    private PushArgs buildPushArgs() {
        if (StringUtils.isBlank(this.targetBill)) {
            String msg = String.format(ResManager.loadKDString("%1$s失败，请到单据设计器中，设置“%2$s”的目标单参数", "PushAndSaveExecuter_12", BOS_MSERVICE_BOTP, new Object[0]), getSimpleName(), getFullName());
            getOperateLog().info(msg);
            if (isThrowExecptin()) {
                throw new KDBizException(msg);
            }
            return null;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(this.sourceBill);
        pushArgs.setTargetEntityNumber(this.targetBill);
        pushArgs.setRuleId(this.ruleId);
        // hasRight is the inverse of checkNewRight, so the conversion engine checks the new-bill
        // right only when that flag is set.
        pushArgs.setHasRight(!isCheckNewRight());
        pushArgs.setBuildConvReport(true);
        if (getOption() != null) {
            // All caller option variables are forwarded as custom params. Because the cap is added
            // only when absent, a caller can override bos_max_push_rows.
            pushArgs.getCustomParams().putAll(getOption().getVariables());
        }
        pushArgs.setOpInfo(getOpInfo());
        if (!pushArgs.getCustomParams().containsKey("bos_max_push_rows")) {
            pushArgs.addCustomParam("bos_max_push_rows", "200000");
        }
        // Asks the engine to lock source bills. The locked ids come back through
        // getDataMutexSrcBillIds and are released by releasePushMutex.
        pushArgs.addCustomParam("botp_requiredatamutex", String.valueOf(Boolean.TRUE));
        // A biz-rule push defaults to non-strict mode. An explicit isStrict option variable wins
        // because it is written afterwards.
        if (StringUtils.isNotBlank(getOpBizRuleKey())) {
            pushArgs.addCustomParam("botp_isstrict", String.valueOf(Boolean.FALSE));
        }
        if (getOption().containsVariable("isStrict")) {
            pushArgs.addCustomParam("botp_isstrict", getOption().getVariableValue("isStrict", String.valueOf(Boolean.FALSE)));
        }
        return pushArgs;
    }

    private OpInfo getOpInfo() {
        OpInfo opInfo = new OpInfo();
        opInfo.setOpKey(getOpKey());
        opInfo.setOpName(new LocaleString(getOpName()));
        opInfo.setOpType(getOpType());
        return opInfo;
    }

    /**
     * For each target whose key the primary key comparator flags through compareValue, it assigns
     * a new id: a global long for LongProp, a string id for VarcharProp. For other key types, the
     * current value is written back unchanged.
     */
    private void autoSetPrimaryKey(DynamicObject[] targetBillObjs) {
        IDataEntityProperty pkProp = getTargetMainType().getPrimaryKey();
        for (DynamicObject billObj : targetBillObjs) {
            Object pkValue = billObj.getPkValue();
            if (((IValidatorHanlder) pkProp).getValueComparator().compareValue(pkValue)) {
                if (pkProp instanceof LongProp) {
                    pkValue = DBServiceHelper.genGlobalLongId();
                } else if (pkProp instanceof VarcharProp) {
                    pkValue = DBServiceHelper.genStringId();
                }
                pkProp.setValue(billObj, pkValue);
            }
        }
    }

    /**
     * Builds a map from target bill pk to the source bill ids found in its link rows. The code
     * relies on a link row's data entity index matching its owning bill's head index. Example: T1
     * with rows from S1, S1 and S2 gives T1→{S1,S2}.
     */
    private Map<Object, Set<Object>> findSourceBillIds(DynamicObject[] targetBillObjs) {
        ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
        dataEntitySet.Parse(targetBillObjs, getTargetMainType());
        Map<Integer, Object> targetIds = new HashMap<>(targetBillObjs.length);
        ExtendedDataEntity[] headObjs = dataEntitySet.FindByEntityKey(getTargetBill());
        for (ExtendedDataEntity headObj : headObjs) {
            Object billId = headObj.getBillPkId();
            targetIds.put(headObj.getDataEntityIndex(), billId);
        }
        Map<Object, Set<Object>> targetToSrcIdsMap = new HashMap<>(targetBillObjs.length);
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(getTargetBill());
        for (LinkSetItemElement itemElement : linkSet.getItems()) {
            ExtendedDataEntity[] linkRows = dataEntitySet.FindByEntityKey(itemElement.getLinkEntityKey());
            if (linkRows != null) {
                for (ExtendedDataEntity linkRow : linkRows) {
                    Object targetBillId = targetIds.get(linkRow.getDataEntityIndex());
                    // Each link entity stores its source bill id in a field named after the link
                    // entity key plus "_sbillid".
                    Object srcBillId = linkRow.getValue(itemElement.getLinkEntityKey() + "_sbillid");
                    // Rows with no resolvable target bill or no source id are skipped, so unlinked
                    // target bills are absent from the map.
                    if (!(targetBillId == null || srcBillId == null)) {
                        if (!targetToSrcIdsMap.containsKey(targetBillId)) {
                            targetToSrcIdsMap.put(targetBillId, new HashSet(1));
                        }
                        targetToSrcIdsMap.get(targetBillId).add(srcBillId);
                    }
                }
            }
        }
        return targetToSrcIdsMap;
    }

    /**
     * Reverse lookup by scanning every entry. It returns an empty set when no target links to the
     * source.
     */
    private Set<Object> findTargetBillIds(Object srcBillId, Map<Object, Set<Object>> targetToSrcIdsMap) {
        Set<Object> targetBillIds = new HashSet<>(1);
        for (Map.Entry<Object, Set<Object>> targetBill : targetToSrcIdsMap.entrySet()) {
            Set<Object> srcIds = targetBill.getValue();
            if (srcIds.contains(srcBillId)) {
                targetBillIds.add(targetBill.getKey());
            }
        }
        return targetBillIds;
    }

    /**
     * Fully successful bill reports are skipped. A failed bill gets an Info message and is marked
     * failed. A partly successful bill adds a summary and row messages only when fail rows are
     * shown, and it is not marked failed.
     */
    private void mergePushFailMessages(ConvertOperationResult pushResult) {
        List<OperateErrorInfo> details = new ArrayList<>();
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isFullSuccess()) {
                if (!billReport.isSuccess()) {
                    OperateErrorInfo errInfo = new OperateErrorInfo();
                    String msg = String.format(ResManager.loadKDString("%s失败", "PushAndSaveExecuter_13", BOS_MSERVICE_BOTP, new Object[0]), getFullName()) + ": " + billReport.toString();
                    errInfo.setMessage(msg);
                    errInfo.setLevel(ErrorLevel.Info);
                    errInfo.setPkValue(billReport.getBillId());
                    errInfo.setErrorCode(ERRORCODE_AUTOPUSH);
                    errInfo.setErrorCustInfos(buildErrorCustInfos("push", "push fail", billReport.getBillId(), null));
                    details.add(errInfo);
                    getPushFailBillIds().add(billReport.getBillId());
                    if (getOperateLog().isWriteLog()) {
                        getOperateLog().info(String.format("push failed, billid:=%s; message:=%s", billReport.getBillId(), billReport.toString()));
                    }
                } else if (isShowFailRowInfo()) {
                    OperateErrorInfo summaryInfo = new OperateErrorInfo();
                    summaryInfo.setMessage(billReport.getRowInfo() + ": " + billReport.buildSummary());
                    summaryInfo.setLevel(ErrorLevel.FatalError);
                    summaryInfo.setErrorCode(ERRORCODE_AUTOPUSH);
                    summaryInfo.setErrorCustInfos(buildErrorCustInfos("push", "any rows push fail", billReport.getBillId(), null));
                    details.add(summaryInfo);
                    // list at most five failed rows per bill
                    int errRowCount = 0;
                    for (SourceRowReport rowReport : billReport.getLinkEntityRowReports()) {
                        OperateErrorInfo rowInfo = new OperateErrorInfo();
                        rowInfo.setMessage(rowReport.getRowInfo(billReport) + ": " + rowReport.getFailMessage());
                        rowInfo.setLevel(ErrorLevel.FatalError);
                        rowInfo.setErrorCode(ERRORCODE_AUTOPUSH);
                        rowInfo.setErrorCustInfos(buildErrorCustInfos("push", "row push fail", billReport.getBillId(), null));
                        details.add(rowInfo);
                        errRowCount++;
                        if (errRowCount >= 5) {
                            break;
                        }
                    }
                }
            }
        }
        // The collected messages are copied into the shared result only when merging. The fail set
        // is updated either way.
        if (isMergeResult()) {
            OperationResult allResult = getOperationResult();
            if (!details.isEmpty()) {
                for (OperateErrorInfo errInfo : details) {
                    allResult.addErrorInfo(errInfo);
                }
            }
        }
    }

    private void addPushFailMessage(DynamicObject[] srcObjs, ConvertOperationResult pushResult) {
        List<OperateErrorInfo> details = new ArrayList<>();
        IDataEntityProperty billNoProp = null;
        // The first source object's type supplies the bill-number property, so all sources are
        // read through that type.
        BillEntityType srcSubMainType = (BillEntityType) srcObjs[0].getDataEntityType();
        if (StringUtils.isNotBlank(srcSubMainType.getBillNo()) && srcSubMainType.getProperties().containsKey(srcSubMainType.getBillNo())) {
            billNoProp = srcSubMainType.getProperty(srcSubMainType.getBillNo());
        }
        if (pushResult.getCachePageIds().isEmpty()) {
            for (DynamicObject srcObj : srcObjs) {
                Object srcBillId = srcObj.getPkValue();
                // Sources already marked failed, by the push report or an earlier stage, are
                // skipped. This avoids a second, more generic message for the same bill.
                if (!getPushFailBillIds().contains(srcBillId)) {
                    OperateErrorInfo errInfo = new OperateErrorInfo();
                    errInfo.setTitle(getFullName());
                    errInfo.setLevel(ErrorLevel.FatalError);
                    errInfo.setPkValue(srcBillId);
                    errInfo.setErrorCode(ERRORCODE_AUTOPUSH);
                    errInfo.setErrorCustInfos(buildErrorCustInfos("push", "others push fail", srcBillId, null));
                    if (billNoProp != null) {
                        errInfo.setMessage(String.format(ResManager.loadKDString("单据(%1$s): 整批下推失败，本单被放弃: %2$s", "PushAndSaveExecuter_9", BOS_MSERVICE_BOTP, new Object[0]), srcObj.getString(billNoProp), pushResult.getMessage()));
                    } else {
                        errInfo.setMessage(String.format(ResManager.loadKDString("整批下推失败，本单被放弃: %s", "PushAndSaveExecuter_10", BOS_MSERVICE_BOTP, new Object[0]), pushResult.getMessage()));
                    }
                    details.add(errInfo);
                    // Marking the source failed here keeps later save-failure parsing from
                    // reporting it again.
                    getPushFailBillIds().add(srcBillId);
                }
            }
        }
        if (isMergeResult()) {
            OperationResult allResult = getOperationResult();
            if (!details.isEmpty()) {
                for (OperateErrorInfo errInfo : details) {
                    allResult.addErrorInfo(errInfo);
                }
            }
        }
    }

    /**
     * Nine context entries attached to each error. The source and target pk values are stored as
     * null when absent, and otherwise as their toString().
     */
    private Map<String, String> buildErrorCustInfos(String targetOpType, String tag, Object sourcePKValue, Object targetPkValue) {
        Map<String, String> map = new HashMap<>(9);
        map.put("sourceentitynumber", getSourceBill());
        map.put("sourceopkey", getOpKey());
        map.put("sourceopbizrule", getOpBizRuleKey());
        map.put("sourcepkvalue", sourcePKValue == null ? null : sourcePKValue.toString());
        map.put("targetentitynumber", getTargetBill());
        map.put("ruleid", getRuleId());
        map.put("targetoptype", targetOpType);
        map.put("targetpkvalue", targetPkValue == null ? null : targetPkValue.toString());
        map.put("tag", tag);
        return map;
    }

    /**
     * Created once and reused for every target load. It delegates reference filling to
     * BusinessDataReader.loadRefence.
     */
    private IRefrencedataProvider buildRefLoader() {
        if (this.refLoader != null) {
            return this.refLoader;
        }
        this.refLoader = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        };
        return this.refLoader;
    }

    private boolean getBotpStrictValidation() {
        // Defaults to "true". Boolean.parseBoolean makes any other text, apart from "true" in any
        // case, count as false.
        String botpStrictValidation = getOption().getVariableValue(OPTION_BOTP_STRICTVALIDATION, String.valueOf(true));
        return Boolean.parseBoolean(botpStrictValidation);
    }
}
