/*
 * Holds one source entity number together with the set of source bill ids recorded for it. The set
 * starts out as an empty HashSet, so callers can add ids at once without checking for null.
 */
package kd.bos.util.botp;

import java.util.HashSet;
import java.util.Set;

class ConvertDataMutex {

    /**
     * 源单实体
     */
    private String srcEntityNumber;

    /**
     * 源单单据Id集合
     */
    private Set<String> srcBillIds;


    public ConvertDataMutex(){
        this.srcBillIds=new HashSet<>();
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public Set<String> getSrcBillIds() {
        return srcBillIds;
    }

    public void setSrcBillIds(Set<String> srcBillIds) {
        this.srcBillIds = srcBillIds;
    }
}
