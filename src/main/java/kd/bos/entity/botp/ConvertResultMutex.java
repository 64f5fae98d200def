package kd.bos.entity.botp;

import java.util.Set;

/**
 * The source bills whose data mutex a push took, handed to the target bill's page (as JSON) so
 * that it can release them.
 */
public class ConvertResultMutex {
    private String srcEntityNumber;
    private Set<String> srcBillIds;

    /**
     * The set is kept as given, not copied; later changes by the caller show through
     * getSrcBillIds.
     */
    public ConvertResultMutex(String srcEntityNumber, Set<String> srcBillIds) {
        this.srcEntityNumber = srcEntityNumber;
        this.srcBillIds = srcBillIds;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public Set<String> getSrcBillIds() {
        return srcBillIds;
    }
}
