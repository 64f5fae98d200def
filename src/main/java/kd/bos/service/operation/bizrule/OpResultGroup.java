package kd.bos.service.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The errors of an operation's result grouped by the bill they are about; a null result has none.
 */
public class OpResultGroup {
    /**
     * Keyed by each error's pk value; errors without a pk are collected under the null key.
     */
    private final Map<Object, List<OperateErrorInfo>> billErrors = new HashMap<>();

    public OpResultGroup(OperationResult opResult) {
        if (opResult != null) {
            for (OperateErrorInfo errorInfo : opResult.getAllErrorInfo()) {
                billErrors.computeIfAbsent(errorInfo.getPkValue(), pk -> new ArrayList<>()).add(errorInfo);
            }
        }
    }

    /** The errors about the bill with the given key, in the result's order; empty when it has none. */
    public List<OperateErrorInfo> getBillError(Object pkValue) {
        // A miss returns a new empty list, so adding to it leaves the group unchanged; a hit
        // returns the stored list itself.
        return billErrors.getOrDefault(pkValue, new ArrayList<>(0));
    }
}
