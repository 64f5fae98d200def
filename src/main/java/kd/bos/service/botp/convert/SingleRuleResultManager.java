package kd.bos.service.botp.convert;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The results of one rule of a conversion, and the state its actions hand on to each other: the
 * target bills built so far, whether the remaining actions are to be skipped, and the ids of the
 * target bills made, failed or already saved by an earlier batch of this rule.
 */
public class SingleRuleResultManager {

    /**
     * 本次转换的全局结果管理器
     */
    private ConvertResultManager convertResultManager;

    /**
     * 当前规则生成的目标单扩展数据包
     */
    private ExtendedDataEntitySet targetExtendedDataEntities;

    /**
     * 是否跳过后续动作
     */
    private boolean skipNextAction;

    /**
     * 当前规则分配的目标单ID
     */
    private Set<Object> targetBillIds = new LinkedHashSet<>();

    /**
     * 转换失败的目标单ID
     */
    private Set<Object> failBillIds = new HashSet<>();

    /**
     * 已保存、尚有后续批次的目标单头，按目标单ID
     */
    private Map<String, DynamicObject> targetBillHeads = new HashMap<>();

    public ConvertResultManager getConvertResultManager() {
        return convertResultManager;
    }

    public void setConvertResultManager(ConvertResultManager convertResultManager) {
        this.convertResultManager = convertResultManager;
    }

    public ExtendedDataEntitySet getTargetExtendedDataEntities() {
        return targetExtendedDataEntities;
    }

    public void setTargetExtendedDataEntities(ExtendedDataEntitySet targetExtendedDataEntities) {
        this.targetExtendedDataEntities = targetExtendedDataEntities;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public void addTargetBillIds(Object[] billIds) {
        if (billIds != null) {
            // Ids keep the order in which they were added and each is kept once, matched by
            // equals, not by text. A null array is ignored.
            Collections.addAll(targetBillIds, billIds);
        }
    }

    public Set<Object> getFailBillIds() {
        return failBillIds;
    }

    public void addFailBillIds(Object[] billIds) {
        if (billIds != null) {
            // This set matches by equals only; isFail also matches an id of another type with the
            // same text.
            Collections.addAll(failBillIds, billIds);
        }
    }

    /**
     * True when the target bill failed in an earlier step or batch of this rule.
     */
    public boolean isFail(Object billId) {
        // A null id never counts as failed. An empty set returns at once.
        if (billId == null || failBillIds.isEmpty()) {
            return false;
        }
        if (failBillIds.contains(billId)) {
            return true;
        }
        // This fallback compares the text of the ids, so a Long id matches the same id held as a
        // String. It scans every failed id and is reached only when the exact lookup misses.
        String key = String.valueOf(billId);
        for (Object failId : failBillIds) {
            if (key.equals(String.valueOf(failId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the saved heads of target bills whose remaining entry rows come in later batches.
     */
    public void putTargetBillHeads(DynamicObject[] heads) {
        if (heads == null) {
            return;
        }
        for (DynamicObject head : heads) {
            if (head != null) {
                // Heads are keyed by the text of the primary key, so a lookup by a Long or a
                // String id finds the same head. A later head with the same id replaces the
                // earlier one.
                targetBillHeads.put(String.valueOf(head.getPkValue()), head);
            }
        }
    }

    /**
     * The saved head of a target bill that an earlier batch started, or null.
     */
    public DynamicObject getTargetBillHead(Object billId) {
        // A null id looks up the key "null".
        return targetBillHeads.get(String.valueOf(billId));
    }
}
