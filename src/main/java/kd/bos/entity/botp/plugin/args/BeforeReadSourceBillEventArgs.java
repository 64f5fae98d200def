package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of beforeReadSourceBill: the source bills are about to be read. A plugin adds to
 * getFieldKeys() the keys of further source fields it needs read (and saved) with them.
 */
public class BeforeReadSourceBillEventArgs {
    private BillEntityType srcMainType;
    private List<WriteBackRuleElement> rules;
    /**
     * Null until setSrcBillIds is called, since the constructor does not set it.
     */
    private Set<Long> srcBillIds;
    /**
     * Starts empty and has no setter, so it is never null.
     */
    private List<String> fieldKeys = new ArrayList<>();

    /**
     * @param srcMainType the source bill type
     * @param rules the write-back rules being run
     */
    public BeforeReadSourceBillEventArgs(BillEntityType srcMainType, List<WriteBackRuleElement> rules) {
        this.srcMainType = srcMainType;
        this.rules = rules;
    }

    public BillEntityType getSrcMainType() {
        return this.srcMainType;
    }

    public List<WriteBackRuleElement> getRules() {
        return this.rules;
    }

    /**
     * The ids of the source bills to be read.
     */
    public Set<Long> getSrcBillIds() {
        return this.srcBillIds;
    }

    public void setSrcBillIds(Set<Long> srcBillIds) {
        this.srcBillIds = srcBillIds;
    }

    /**
     * The live list of extra source field keys to read; empty until a plugin adds to it.
     */
    public List<String> getFieldKeys() {
        return this.fieldKeys;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Only the field keys are hashed, in list order, so the hash changes as a plugin adds
        // keys. The type, rules and ids are left out.
        return Objects.hash(this.fieldKeys);
    }
}
