package kd.bos.service.botp.convert.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * Locks the selected source bills of the rule against a concurrent conversion, when the caller
 * asks for it (custom parameter botp_requiredatamutex) and the rule allows it (option push
 * mutex). Bills that another conversion holds are failed in the report and dropped from the
 * selection; the locked ones are recorded on the result manager, which releases them (or hands
 * them to the caller) when the conversion ends.
 * <p>
 * The static methods lock and release source bills for callers outside a conversion, with the same
 * keys: the bill id in group default_netctrl, the source entity, operation botp_convert.
 */
public class DataMutexAction extends AbstractConvertAction {

    private static final Log log = LogFactory.getLog(DataMutexAction.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * 调用方申请数据互斥的自定义参数
     */
    private static final String PARAM_REQUIRE_DATAMUTEX = "botp_requiredatamutex";

    private static final String MUTEX_GROUPID = "default_netctrl";

    private static final String MUTEX_OPERATIONKEY = "botp_convert";

    private static final String MUTEX_REQUIRE_ERROR = "botp.mutex.require";

    public DataMutexAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // Without locking, nothing is recorded on the result manager and the selection is left as
        // it is.
        if (!isRequireDataMutex()) {
            return;
        }

        String srcEntityNumber = context.getSourceMainType().getName();
        // Bills an earlier rule of this conversion locked already are held, not locked again.
        Set<String> srcBillIds = new LinkedHashSet<>();
        // The string id maps back to the selected row's own key object, so the report gets the id
        // in its original type.
        Map<String, Object> idObjects = new HashMap<>();
        for (ListSelectedRow selectedRow : ruleContext.getSelectedRows()) {
            Object billId = selectedRow.getPrimaryKeyValue();
            // Ids are compared as strings. For example, a Long 100 and the text "100" count as the
            // same bill.
            String strBillId = String.valueOf(billId);
            idObjects.put(strBillId, billId);
            if (!resultManager.getDataMutexSrcBillIds().contains(strBillId)) {
                srcBillIds.add(strBillId);
            }
        }
        // Every selected bill is already held by this conversion, so there is nothing to lock or
        // fail.
        if (srcBillIds.isEmpty()) {
            return;
        }

        // Non-strict here. Only callers of requirePushMutex choose strict locking.
        Map<String, Boolean> mutexResult = batchRequire(srcEntityNumber, srcBillIds, false);
        Set<String> failBillIds = new LinkedHashSet<>();
        for (String srcBillId : srcBillIds) {
            // A bill missing from the result counts as failed, the same as false.
            if (Boolean.TRUE.equals(mutexResult.get(srcBillId))) {
                resultManager.addDataMutexSrcBillId(srcBillId);
            } else {
                failBillIds.add(srcBillId);
            }
        }
        if (failBillIds.isEmpty()) {
            return;
        }

        String failMessage = ResManager.loadKDString("源单正在被其他用户转换或处理，请稍后再试",
                "DataMutexAction_0", BOS_MSERVICE_BOTP);
        for (String failBillId : failBillIds) {
            resultManager.getReporter().failBill(idObjects.get(failBillId), failMessage);
        }
        // The copy is needed because the same list object is cleared and refilled in place. For
        // example, bills 1, 2, 3 with 2 failed leave 1 and 3, in their original order.
        List<ListSelectedRow> selectedRows = new ArrayList<>(ruleContext.getSelectedRows());
        ruleContext.getSelectedRows().clear();
        for (ListSelectedRow selectedRow : selectedRows) {
            // Every selected row of a failed bill is dropped, not only the first.
            if (!failBillIds.contains(String.valueOf(selectedRow.getPrimaryKeyValue()))) {
                ruleContext.getSelectedRows().add(selectedRow);
            }
        }
        // With no bill left, the rule is reported as broken off and the remaining actions are
        // skipped.
        if (ruleContext.getSelectedRows().isEmpty()) {
            resultManager.getReporter().addBreakMessage(ruleContext.getRule(), failMessage);
            setSkipNextAction(true);
        }
    }

    /**
     * Locks only when the caller asked for it and the rule's option allows it.
     */
    private boolean isRequireDataMutex() {
        String paramValue = context.getInputArgs().getCustomParams() == null ? null
                : context.getInputArgs().getCustomParams().get(PARAM_REQUIRE_DATAMUTEX);
        // Only "true", in any case, turns locking on. A null or any other text means no locking.
        if (!Boolean.parseBoolean(paramValue)) {
            return false;
        }
        // A rule with no option policy counts as allowing the lock.
        return ruleContext.getRule().getOptionPolicy() == null || ruleContext.getRule().getOptionPolicy().isPushMutex();
    }

    /**
     * Locks the source bills for a conversion. Returns, for every bill id asked for, "success"
     * (whether this call holds the lock) and, for a bill that could not be locked, "message". With
     * isStrict, a lock the same user already holds is refused too.
     */
    public static Map<String, Map<String, Object>> requirePushMutex(String srcEntityNumber, Set<String> srcBillIds,
            boolean isStrict) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // A null or empty set returns an empty map without opening a DataMutex.
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return result;
        }
        Map<String, Boolean> mutexResult = batchRequire(srcEntityNumber, srcBillIds, isStrict);
        String failMessage = ResManager.loadKDString("源单正在被其他用户转换或处理，请稍后再试",
                "DataMutexAction_0", BOS_MSERVICE_BOTP);
        for (String srcBillId : srcBillIds) {
            boolean success = Boolean.TRUE.equals(mutexResult.get(srcBillId));
            Map<String, Object> billResult = new HashMap<>(4);
            billResult.put("success", success);
            billResult.put("entityKey", srcEntityNumber);
            if (!success) {
                billResult.put("message", failMessage);
            }
            result.put(srcBillId, billResult);
        }
        return result;
    }

    /**
     * Releases the conversion locks of the source bills. Returns, by bill id, whether the lock was
     * released.
     */
    public static Map<String, Boolean> releasePushMutex(String srcEntityNumber, Set<String> srcBillIds) {
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return new HashMap<>(0);
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        for (String srcBillId : srcBillIds) {
            // A null isStrict leaves the key out of the release params.
            mutexRequireList.add(createMutexParam(srcEntityNumber, srcBillId, null));
        }
        // try-with-resources closes the DataMutex. An IOException from the call or from the close
        // is wrapped in a KDException.
        try (DataMutex dataMutex = DataMutex.create()) {
            return dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            log.error(e);
            throw new KDException(e, new ErrorCode(MUTEX_REQUIRE_ERROR,
                    String.format(ResManager.loadKDString("释放数据对象互斥锁出错: %s", "DataMutexAction_1",
                            BOS_MSERVICE_BOTP), e.getMessage())));
        }
    }

    private static Map<String, Boolean> batchRequire(String srcEntityNumber, Set<String> srcBillIds, boolean isStrict) {
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        for (String srcBillId : srcBillIds) {
            mutexRequireList.add(createMutexParam(srcEntityNumber, srcBillId, isStrict));
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            return dataMutex.batchrequire(mutexRequireList);
        } catch (IOException e) {
            log.error(e);
            throw new KDException(e, new ErrorCode(MUTEX_REQUIRE_ERROR,
                    String.format(ResManager.loadKDString("申请数据对象互斥锁出错: %s", "DataMutexAction_2",
                            BOS_MSERVICE_BOTP), e.getMessage())));
        }
    }

    /**
     * The keys of a conversion lock; the engine releases with the same keys.
     */
    private static Map<String, Object> createMutexParam(String srcEntityNumber, String srcBillId, Boolean isStrict) {
        Map<String, Object> param = new HashMap<>(8);
        // The lock key is the bill id as a string, so a release must pass the same string form.
        param.put("dataObjId", srcBillId);
        param.put("groupId", MUTEX_GROUPID);
        param.put("entityKey", srcEntityNumber);
        param.put("operationKey", MUTEX_OPERATIONKEY);
        if (isStrict != null) {
            param.put("isStrict", isStrict);
        }
        return param;
    }
}
