package kd.bos.metadata.botp;

import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;

/** Reads write-back rules from where the designer saves them (WriteBackMetaServiceHelper). */
public class WriteBackRuleReader {

    /**
     * The saved rule with the given id, or null. Each call reads the rule store and returns a copy
     * of its own, so fromCache (whether a cached copy would do) changes nothing here.
     */
    public WriteBackRuleMetadata loadMeta(String ruleId, boolean fromCache) {
        // The id is passed on as given; nothing here checks it for null or blank.
        return WriteBackMetaServiceHelper.loadMeta(ruleId);
    }
}
