package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Reads a rule's bill type map. Each item covers source bill types (sourceType "Spec" one type,
 * "Others" the types no Spec item covers, "All" every type; the most specific items of a type
 * apply) and says how they may be pushed: "Spec" to the item's target bill type, "NoSpec" to any
 * target bill type but the item's, "All" to any; another push type forbids pushing. A map without
 * items does not restrict anything; a source type that no item covers cannot be pushed.
 *
 * The parser keeps the outcome of its last call only: push side (tryGetTargetBillTypeIds) the
 * target bill types a source bill type may be pushed to; draw side (tryGetSourceBillTypeIds) the
 * source bill types that may be drawn into a target bill type.
 */
public class BillTypeMapParser {
    /**
     * Push type "All" is named only here; items store it as plain text.
     */
    private static final String PUSHTYPE_ALL = "All";

    /**
     * Results of the last call only; each call resets them, so one instance must not serve two
     * calls at once.
     */
    private boolean cannotPushAnyOne;
    private boolean canPushAll;
    private boolean cannotDrawAnyOne;
    private boolean canDrawAll;
    private final List<Long> outBillTypeIds = new ArrayList<>();
    private final List<Long> outCannotPushBillTypeIds = new ArrayList<>();
    private final List<Long> outCannotDrawBillTypeIds = new ArrayList<>();

    /**
     * Push side: which of the target bill types (targetBillTypeObjs, keyed by their pk; may be
     * null when the caller has none at hand) the source bill type may be pushed to. Afterwards
     * getOutBillTypeIds holds the allowed ones (all of them when isCanPushAll, less the excluded
     * ones), getOutCannotPushBillTypeIds the excluded ones.
     */
    public void tryGetTargetBillTypeIds(BillTypeMapPolicy policy, Long srcBillTypeId, DynamicObject[] targetBillTypeObjs) {
        // Resetting first keeps results of an earlier push or draw call from leaking in.
        reset();
        List<Long> allTargetIds = new ArrayList<>();
        if (targetBillTypeObjs != null) {
            for (DynamicObject obj : targetBillTypeObjs) {
                if (obj != null && obj.getPkValue() != null) {
                    // The pk must be a Number; another type throws ClassCastException.
                    allTargetIds.add(((Number) obj.getPkValue()).longValue());
                }
            }
        }
        // No map: everything is allowed, and out lists the known targets, empty when none were
        // passed.
        if (policy == null || policy.getItems().isEmpty()) {
            canPushAll = true;
            outBillTypeIds.addAll(allTargetIds);
            return;
        }
        List<BillTypeMapItem> items = matchItems(policy, srcBillTypeId);
        // A source bill type that no item covers cannot be pushed.
        if (items.isEmpty()) {
            cannotPushAnyOne = true;
            return;
        }
        Set<Long> specIds = new LinkedHashSet<>();
        Set<Long> excludedIds = new LinkedHashSet<>();
        boolean all = false;
        boolean forbidden = false;
        // Spec adds its target, NoSpec allows all but its target, All allows all; any other push
        // type only marks pushing forbidden.
        for (BillTypeMapItem item : items) {
            String pushType = item.getPushType();
            if (StringUtils.equalsIgnoreCase(pushType, BillTypeMapItem.PUSHTYPE_SPEC)) {
                specIds.add(item.getTargetBillTypeId());
            } else if (StringUtils.equalsIgnoreCase(pushType, BillTypeMapItem.PUSHTYPE_NOSPEC)) {
                all = true;
                excludedIds.add(item.getTargetBillTypeId());
            } else if (StringUtils.equalsIgnoreCase(pushType, PUSHTYPE_ALL)) {
                all = true;
            } else {
                forbidden = true;
            }
        }
        outCannotPushBillTypeIds.addAll(excludedIds);
        // Example: known targets 7 and 8 with items "NoSpec 7" and "All" give canPushAll, out [8],
        // cannot-push [7].
        if (all) {
            canPushAll = true;
            for (Long id : allTargetIds) {
                if (!excludedIds.contains(id)) {
                    outBillTypeIds.add(id);
                }
            }
            // With every known target bill type excluded nothing is left to push to.
            cannotPushAnyOne = !allTargetIds.isEmpty() && outBillTypeIds.isEmpty() && specIds.isEmpty();
        } else if (specIds.isEmpty()) {
            // Reached only when every item forbids pushing, so forbidden is true here.
            cannotPushAnyOne = forbidden;
        }
        // Spec targets join last, once each and never when excluded; with target objects passed
        // only known ones count, with null they count as given.
        for (Long id : specIds) {
            if (!excludedIds.contains(id) && !outBillTypeIds.contains(id)
                    && (targetBillTypeObjs == null || allTargetIds.contains(id))) {
                outBillTypeIds.add(id);
            }
        }
    }

    /**
     * Draw side: which source bill types may be drawn into the target bill type (a bill type
     * object, keyed by its pk; null for a target without bill type). Afterwards isCanDrawAll tells
     * whether every source bill type may be drawn but those of getOutCannotDrawBillTypeIds;
     * otherwise getOutBillTypeIds holds the source bill types that may.
     */
    public void tryGetSourceBillTypeIds(BillTypeMapPolicy policy, DynamicObject targetBillTypeObj) {
        reset();
        if (policy == null || policy.getItems().isEmpty()) {
            canDrawAll = true;
            return;
        }
        // Without a target pk no Spec item matches and no NoSpec item excludes.
        Long targetId = targetBillTypeObj == null || targetBillTypeObj.getPkValue() == null ? null
                : ((Number) targetBillTypeObj.getPkValue()).longValue();
        Set<Long> specSourceIds = new LinkedHashSet<>();
        // Each named source bill type is judged once, in the order first named.
        for (BillTypeMapItem item : policy.getItems()) {
            if (item != null && StringUtils.equalsIgnoreCase(item.getSourceType(), BillTypeMapItem.SOURCETYPE_SPEC)) {
                specSourceIds.add(item.getSourceBillTypeId());
            }
        }
        for (Long sourceId : specSourceIds) {
            // A named type gets its own Spec items, so Others and All items never decide it.
            if (mayProduce(matchItems(policy, sourceId), targetId)) {
                outBillTypeIds.add(sourceId);
            } else {
                outCannotDrawBillTypeIds.add(sourceId);
            }
        }
        // The source bill types no Spec item names follow the Others items, or else the All items.
        List<BillTypeMapItem> otherItems = matchItems(policy, null);
        // Without Others or All items the unnamed types cannot be drawn.
        canDrawAll = !otherItems.isEmpty() && mayProduce(otherItems, targetId);
        // Nothing can be drawn when the unnamed types are closed and no named one is allowed.
        cannotDrawAnyOne = !canDrawAll && outBillTypeIds.isEmpty();
    }

    /**
     * A NoSpec item naming the target vetoes at once, whatever the other items allow; Spec allows
     * only its own target. Example: items "All" and "NoSpec 5" with target 5 give false.
     */
    private static boolean mayProduce(List<BillTypeMapItem> items, Long targetId) {
        if (items.isEmpty()) {
            return false;
        }
        boolean allowed = false;
        for (BillTypeMapItem item : items) {
            String pushType = item.getPushType();
            // Comparing Long with long unboxes, so ids compare by value; the null test keeps the
            // unboxing from throwing.
            boolean isTarget = targetId != null && targetId == item.getTargetBillTypeId();
            if (StringUtils.equalsIgnoreCase(pushType, BillTypeMapItem.PUSHTYPE_SPEC)) {
                allowed |= isTarget;
            } else if (StringUtils.equalsIgnoreCase(pushType, BillTypeMapItem.PUSHTYPE_NOSPEC)) {
                if (isTarget) {
                    return false;
                }
                allowed = true;
            } else if (StringUtils.equalsIgnoreCase(pushType, PUSHTYPE_ALL)) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * The items that apply to a source bill type: its Spec items, else the Others items, else the
     * All items. A null bill type (none, or one no Spec item names) gets the Others or All items.
     */
    private static List<BillTypeMapItem> matchItems(BillTypeMapPolicy policy, Long srcBillTypeId) {
        List<BillTypeMapItem> spec = new ArrayList<>();
        List<BillTypeMapItem> others = new ArrayList<>();
        List<BillTypeMapItem> all = new ArrayList<>();
        for (BillTypeMapItem item : policy.getItems()) {
            if (item == null) {
                continue;
            }
            // Source type decides the group before the id does; a type that is neither All nor
            // Others, blank included, is matched by id as Spec.
            if (StringUtils.equalsIgnoreCase(item.getSourceType(), BillTypeMapItem.SOURCETYPE_ALL)) {
                all.add(item);
            } else if (StringUtils.equalsIgnoreCase(item.getSourceType(), BillTypeMapItem.SOURCETYPE_OTHERS)) {
                others.add(item);
            } else if (srcBillTypeId != null && srcBillTypeId == item.getSourceBillTypeId()) {
                spec.add(item);
            }
        }
        // The most specific group wins whole: one Spec item hides every Others and All item for
        // that type.
        if (!spec.isEmpty()) {
            return spec;
        }
        return !others.isEmpty() ? others : all;
    }

    private void reset() {
        cannotPushAnyOne = false;
        canPushAll = false;
        cannotDrawAnyOne = false;
        canDrawAll = false;
        outBillTypeIds.clear();
        outCannotPushBillTypeIds.clear();
        outCannotDrawBillTypeIds.clear();
    }

    public boolean isCannotPushAnyOne() {
        return cannotPushAnyOne;
    }

    public boolean isCanPushAll() {
        return canPushAll;
    }

    public boolean isCannotDrawAnyOne() {
        return cannotDrawAnyOne;
    }

    public boolean isCanDrawAll() {
        return canDrawAll;
    }

    /** The bill types of the last call: targets (push side) or sources (draw side) allowed. */
    public List<Long> getOutBillTypeIds() {
        // A read-only view, not a copy: it shows the next call's results once that call runs.
        return Collections.unmodifiableList(outBillTypeIds);
    }

    public List<Long> getOutCannotPushBillTypeIds() {
        return Collections.unmodifiableList(outCannotPushBillTypeIds);
    }

    public List<Long> getOutCannotDrawBillTypeIds() {
        return Collections.unmodifiableList(outCannotDrawBillTypeIds);
    }
}
