// Stand-in for the host platform's class: the base of the operation services of an entity (save,
// submit, audit, ...). invokeOperation runs one operation on data entities (or on the bills with
// the given keys, read first) through the platform's stages, calling the lifecycle facades that
// the modules register (settings section "entityLifecycleFacades", class names) at each stage:
//   afterInitialize -> afterPreparePropertys -> (validation: the bill status the operation
//   allows, the must-input fields) -> beforeCallOperationTransaction -> (the bill status set) ->
//   afterUpdateBillStatus -> callOperationTransaction: { begin transaction -> beforeExecuteOperate
//   -> executeOperate (the operation's own write) -> afterExecuteOperate -> callOperation ->
//   commit } -> afterCommit (or afterRollback when the transaction part failed) -> afterRelease.
// Every write of the transaction part (the operation's and the facades') joins one transaction
// (kd.bos.db.tx.TX), so a failure there leaves nothing behind. A failure at any stage fails the
// whole operation: its result is unsuccessful, with the failure's message for each bill, and the
// bill statuses set in memory are put back. Bills that fail the validation are left out and
// reported; the others go on.
// The business rules attached to the operation (its metadata's "bizRules", see
// EntityMetadataCache.registerOperations) run as the action class registered for their rule type
// (settings section "opBizRuleActions"), whose hooks are called at the stages they name:
// onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction, begin- and
// endOperationTransaction (inside the transaction), afterExecuteOperationTransaction (after the
// commit and the facades' afterCommit, with the data entities the operation succeeded for).
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.service.HostSettings;

public abstract class EntityOperateService implements IEntityOperateService {
    private static final Log LOG = LogFactory.getLog(EntityOperateService.class);

    /** The operation's metadata: key, type, name (by language), parameter (a map). */
    protected Map<String, Object> operateMetaMap;

    /** The entity type the operation runs on. */
    protected MainEntityType billEntityType;

    protected String operationKey;

    private OperateOption option;
    private final OperationResult operationResult = new OperationResult();
    private OperateLog operateLog;
    private List<DynamicObject> successDataEntities;
    private final List<IEntityLifecycleFacade> facades = new ArrayList<>();
    private final List<AbstractOpBizRuleAction> ruleActions = new ArrayList<>();

    public void initialize(MainEntityType entityType, Map<String, Object> operateMetaMap, OperateOption option) {
        this.billEntityType = entityType;
        this.operateMetaMap = operateMetaMap == null ? new HashMap<>() : operateMetaMap;
        this.operationKey = (String) this.operateMetaMap.get("key");
        this.option = option == null ? OperateOption.create() : option;
    }

    protected OperateOption getOption() {
        return option;
    }

    protected OperationResult getOperationResult() {
        return operationResult;
    }

    /** The operation's execution log; detail lines follow the bill parameter opexecutelog. */
    protected OperateLog getOperateLog() {
        if (operateLog == null) {
            DynamicObject billParams = ParameterReader.getBillParameter(billEntityType.getName());
            operateLog = OperateLog.get(billParams.getDataEntityType().getProperties().containsKey("opexecutelog")
                    && billParams.getBoolean("opexecutelog"));
        }
        return operateLog;
    }

    /** The data entities the operation succeeded for (by default every one it wrote). */
    protected void setSuccessDataEntities(List<DynamicObject> successDataEntities) {
        this.successDataEntities = successDataEntities;
    }

    // ---------------------------------------------------------------- the stages

    /** Runs the operation on data entities (DynamicObject[]) or on the bills with the given keys. */
    public OperationResult invokeOperation(Object[] dataEntitiesOrPks) {
        Object[] input = dataEntitiesOrPks == null ? new Object[0] : dataEntitiesOrPks;
        boolean byKeys = !(input instanceof DynamicObject[]);
        DynamicObject[] objs = byKeys ? null : (DynamicObject[]) input;
        Map<DynamicObject, Object> oldStatus = new LinkedHashMap<>();
        boolean inTransaction = false;
        operationResult.setBillCount(input.length);
        try {
            createFacades();
            createRuleActions();
            Map<String, Object> initParams = params();
            fire("afterInitialize", f -> f.afterInitialize(initParams));

            if (!byKeys) {
                assignKeys(objs);
            }
            List<Object> ids = new ArrayList<>();
            for (Object item : byKeys ? input : pksOf(objs)) {
                if (!isEmptyKey(item)) {
                    ids.add(item);
                }
            }
            Map<String, Object> prepareParams = params();
            prepareParams.put("ids", ids.toArray());
            prepareParams.put("fieldKeys", new ArrayList<String>());
            fire("afterPreparePropertys", f -> f.afterPreparePropertys(prepareParams));
            fireRules(a -> a.onPreparePropertys(new PreparePropertysEventArgs()));
            if (byKeys) {
                objs = load(ids.toArray());
            }

            fireRules(a -> a.onAddValidators(new AddValidatorsEventArgs()));
            DynamicObject[] valid = validate(objs);
            if (valid.length == 0) {
                return operationResult;
            }
            fireRules(a -> a.beforeExecuteOperationTransaction(new BeforeOperationArgs()));
            Map<String, Object> objParams = params();
            objParams.put("objs", valid);
            fire("beforeCallOperationTransaction", f -> f.beforeCallOperationTransaction(objParams));

            updateBillStatus(valid, oldStatus);
            fire("afterUpdateBillStatus", f -> f.afterUpdateBillStatus(objParams));

            inTransaction = true;
            callOperationTransaction(valid);
            inTransaction = false;

            List<DynamicObject> succeeded = successDataEntities == null ? Arrays.asList(valid) : successDataEntities;
            for (DynamicObject obj : succeeded) {
                if (!operationResult.getSuccessPkIds().contains(obj.getPkValue())) {
                    operationResult.getSuccessPkIds().add(obj.getPkValue());
                }
            }
            fireQuietly("afterCommit", f -> f.afterCommit(objParams));
            try {
                AfterOperationArgs afterArgs = new AfterOperationArgs(succeeded.toArray(new DynamicObject[0]));
                fireRules(a -> a.afterExecuteOperationTransaction(afterArgs));
            } catch (RuntimeException e) {
                LOG.error("afterExecuteOperationTransaction failed", e);
            }
        } catch (Throwable e) {
            LOG.info(String.format("Operation %s of %s failed: %s", operationKey, billEntityType.getName(), e));
            fail(objs, byKeys ? input : null, e);
            for (Map.Entry<DynamicObject, Object> status : oldStatus.entrySet()) {
                status.getKey().set(getStatusField(), status.getValue());
            }
            if (inTransaction) {
                Map<String, Object> rollbackParams = params();
                rollbackParams.put("objs", objs);
                fireQuietly("afterRollback", f -> f.afterRollback(rollbackParams));
            }
        } finally {
            for (IEntityLifecycleFacade facade : facades) {
                try {
                    facade.afterRelease();
                } catch (RuntimeException e) {
                    LOG.error("afterRelease of " + facade.getClass().getName() + " failed", e);
                }
            }
        }
        return operationResult;
    }

    /**
     * The transaction part: the facades' beforeExecuteOperate, the operation's own write
     * (executeOperate), afterExecuteOperate and callOperation, in one transaction that commits at
     * the end or rolls back when any of them fails.
     */
    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        Map<String, Object> objParams = params();
        objParams.put("objs", objs);
        try (TXHandle tx = TX.required()) {
            try {
                fireRules(a -> a.beginOperationTransaction(new BeginOperationTransactionArgs()));
                fire("beforeExecuteOperate", f -> f.beforeExecuteOperate(objParams));
                executeOperate(objs);
                fire("afterExecuteOperate", f -> f.afterExecuteOperate(objParams));
                fire("callOperation", f -> f.callOperation(objParams));
                fireRules(a -> a.endOperationTransaction(new EndOperationTransactionArgs()));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
            if (tx.isRollback()) {
                throw new IllegalStateException("The transaction was marked for rollback.");
            }
        }
    }

    /** The operation's own write: the bills as they are now (rows updated, new rows inserted). */
    protected void executeOperate(DynamicObject[] objs) {
        BusinessDataWriter.save(billEntityType, objs);
    }

    /** The status the operation sets when its metadata does not give one ("parameter" "value"); null sets none. */
    protected String getDefaultBillStatus() {
        return null;
    }

    /** The statuses a bill may have for the operation; null allows any. */
    protected List<String> getAllowedBillStatus() {
        return null;
    }

    /** Whether the operation refuses bills whose must-input fields are empty. */
    protected boolean isCheckMustInput() {
        return false;
    }

    // ---------------------------------------------------------------- helpers

    private void createFacades() throws ReflectiveOperationException {
        for (String className : HostSettings.getList("entityLifecycleFacades")) {
            facades.add((IEntityLifecycleFacade) Class.forName(className).getDeclaredConstructor().newInstance());
        }
    }

    /** One action for each business rule of the operation, of the class registered for its rule type. */
    private void createRuleActions() throws ReflectiveOperationException {
        Object rules = operateMetaMap.get("bizRules");
        if (!(rules instanceof List)) {
            return;
        }
        OperationContext context = new OperationContext(getOperateLog());
        for (Object meta : (List<?>) rules) {
            @SuppressWarnings("unchecked")
            OpBizRule rule = new OpBizRule((Map<String, Object>) meta);
            String className = HostSettings.getClassName("opBizRuleActions", rule.getRuleType());
            if (className == null) {
                throw new IllegalStateException("No action is registered for the business rule type " + rule.getRuleType());
            }
            AbstractOpBizRuleAction action = (AbstractOpBizRuleAction) Class.forName(className).getDeclaredConstructor().newInstance();
            action.initialize(rule, billEntityType, operateMetaMap, context, operationResult, option);
            ruleActions.add(action);
        }
    }

    private void fireRules(Consumer<AbstractOpBizRuleAction> hook) {
        ruleActions.forEach(hook);
    }

    private Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("dataEntityType", billEntityType);
        params.put("operateMetaMap", operateMetaMap);
        params.put("option", option);
        params.put("owner", this);
        return params;
    }

    /** Calls the hook of every facade; a hook that fails (throws or reports failure) fails the operation. */
    private void fire(String hook, Function<IEntityLifecycleFacade, FacadeResult> call) {
        for (IEntityLifecycleFacade facade : facades) {
            FacadeResult result = call.apply(facade);
            if (result != null && !result.isSuccess()) {
                throw new IllegalStateException(result.getMessage() == null
                        ? String.format("%s of %s failed.", hook, facade.getClass().getName()) : result.getMessage());
            }
        }
    }

    private void fireQuietly(String hook, Function<IEntityLifecycleFacade, FacadeResult> call) {
        try {
            fire(hook, call);
        } catch (RuntimeException e) {
            LOG.error(hook + " failed", e);
        }
    }

    private DynamicObject[] load(Object[] ids) {
        DynamicObject[] loaded = BusinessDataReader.load(ids, billEntityType);
        List<Object> found = new ArrayList<>();
        for (DynamicObject obj : loaded) {
            found.add(obj.getPkValue());
        }
        for (Object id : ids) {
            Object pk = id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
            if (!found.contains(pk)) {
                addError(id, "operation.notexists", String.format("The data (%s) of %s does not exist.", id,
                        billEntityType.getName()));
            }
        }
        return loaded;
    }

    /** The bills that pass the operation's checks; the others get an error in the result. */
    private DynamicObject[] validate(DynamicObject[] objs) {
        List<DynamicObject> valid = new ArrayList<>();
        String statusField = getStatusField();
        for (DynamicObject obj : objs) {
            List<String> errors = new ArrayList<>();
            if (statusField != null && getAllowedBillStatus() != null
                    && obj.getDataEntityType().getProperties().containsKey(statusField)) {
                Object status = obj.get(statusField);
                String current = status == null ? "" : status.toString();
                if (!getAllowedBillStatus().contains(current)) {
                    errors.add(String.format("The bill status \"%s\" does not allow the operation %s.", current, operationKey));
                }
            }
            if (isCheckMustInput()) {
                List<String> missing = new ArrayList<>();
                checkMustInput(obj, missing);
                for (String field : missing) {
                    errors.add(String.format("\"%s\" must be entered.", field));
                }
            }
            if (errors.isEmpty()) {
                valid.add(obj);
            }
            for (String error : errors) {
                addError(obj.getPkValue(), operationKey + ".validate", error);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private static void checkMustInput(DynamicObject row, List<String> missing) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                for (DynamicObject child : (DynamicObjectCollection) prop.getValue(row)) {
                    checkMustInput(child, missing);
                }
                continue;
            }
            boolean mustInput = prop instanceof FieldProp ? ((FieldProp) prop).isMustInput()
                    : prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput();
            if (mustInput && ((IValidatorHanlder) prop).getValueComparator().compareValue(prop.getValue(row))) {
                String name = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
                if (!missing.contains(name)) {
                    missing.add(name);
                }
            }
        }
    }

    /** The bill status field the operation sets: its parameter statusProp, or the type's status field. */
    private String getStatusField() {
        Object statusProp = parameter().get("statusProp");
        String field = statusProp != null && !statusProp.toString().isEmpty() ? statusProp.toString()
                : billEntityType instanceof BillEntityType ? ((BillEntityType) billEntityType).getBillStatus() : null;
        return field == null || field.isEmpty() || billEntityType.findProperty(field) == null ? null : field;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parameter() {
        Object parameter = operateMetaMap.get("parameter");
        return parameter instanceof Map ? (Map<String, Object>) parameter : new HashMap<>();
    }

    private void updateBillStatus(DynamicObject[] objs, Map<DynamicObject, Object> oldStatus) {
        String statusField = getStatusField();
        Object value = parameter().get("value");
        String status = value != null && !value.toString().isEmpty() ? value.toString() : getDefaultBillStatus();
        if (statusField == null || status == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (obj.getDataEntityType().getProperties().containsKey(statusField)) {
                oldStatus.put(obj, obj.get(statusField));
                obj.set(statusField, status);
            }
        }
    }

    private void fail(DynamicObject[] objs, Object[] pks, Throwable e) {
        Throwable cause = e;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        operationResult.setSuccess(false);
        operationResult.setMessage(message);
        operationResult.getSuccessPkIds().clear();
        for (Object pk : objs != null ? pksOf(objs) : pks == null ? new Object[0] : pks) {
            addError(pk, operationKey + ".failed", message);
        }
    }

    private void addError(Object pk, String errorCode, String message) {
        OperateErrorInfo error = new OperateErrorInfo(errorCode, ErrorLevel.Error, pk);
        error.setMessage(message);
        operationResult.addErrorInfo(error);
        operationResult.setSuccess(false);
    }

    private static Object[] pksOf(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0) || "".equals(pk);
    }

    /** Gives the new bills and rows (of the entities with a table) their keys before the facades see them. */
    private static void assignKeys(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignKeys(obj);
        }
    }

    private static void assignKeys(DynamicObject obj) {
        if (obj.getDataEntityType().getPrimaryKey() != null && isEmptyKey(obj.getPkValue())) {
            obj.getDataEntityType().getPrimaryKey().setValue(obj, DB.genGlobalLongId());
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
                for (DynamicObject row : (DynamicObjectCollection) prop.getValue(obj)) {
                    assignKeys(row);
                }
            }
        }
    }
}
