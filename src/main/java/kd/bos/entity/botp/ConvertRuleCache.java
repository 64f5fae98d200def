package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Reads the convert rules from where the designer saved them (ConvertMetaServiceHelper.save).
 * Every call returns rule objects of its own, so a caller may change them freely.
 */
public class ConvertRuleCache {
    /**
     * Only static methods; no instances.
     */
    private ConvertRuleCache() {
    }

    /** The rule with the given id, or null when no rule has it. */
    public static ConvertRuleElement loadRule(String ruleId) {
        ConvertRuleMetadata meta = ConvertMetaServiceHelper.loadMeta(ruleId, true);
        return meta == null ? null : meta.getRuleElement();
    }

    /** The rules from a source bill to a target bill, in the order they were first saved; never null. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleMetadata meta : ConvertMetaServiceHelper.loadMetas(sourceEntityNumber, targetEntityNumber)) {
            rules.add(meta.getRuleElement());
        }
        return rules;
    }

    /** The rules of each path, by path; a path without rules maps to an empty list. */
    public static Map<ConvertRuleKeyPair, List<ConvertRuleElement>> batchLoadRules(List<ConvertRuleKeyPair> keys) {
        // A LinkedHashMap, so the result keeps the order in which keys were first given.
        Map<ConvertRuleKeyPair, List<ConvertRuleElement>> rules = new LinkedHashMap<>();
        for (ConvertRuleKeyPair key : keys) {
            // Null keys are skipped, and a key equal to an earlier one loads only once.
            if (key != null && !rules.containsKey(key)) {
                rules.put(key, loadRules(key.getSourceEntityNumber(), key.getTargetEntityNumber()));
            }
        }
        return rules;
    }
}
