package kd.bos.entity.botp;

import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;

/**
 * Reads the versions of write-back rules from where the tracker saved them
 * (WriteBackMetaServiceHelper.saveWriteBackRuleVersion). Every call returns a rule object of its
 * own, so a caller may change it freely.
 */
public class WriteBackRuleCache {
    /**
     * Only static access; no instances.
     */
    private WriteBackRuleCache() {
    }

    /** The rule as the version with the given id holds it, or null when there is no such version. */
    public static WriteBackRuleElement loadRuleVer(long verId) {
        // Nothing is kept here, so each call goes to the helper again.
        return WriteBackMetaServiceHelper.loadWriteBackRuleVersion(verId);
    }
}
