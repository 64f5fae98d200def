package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of afterBuildSourceBillIds: the source bills to write back to are known. A plugin
 * may add source rows with addEntryInfo; their bills and rows are then read and written with the
 * others.
 */
public class AfterBuildSourceBillIdsEventArgs {
    private BillEntityType srcMainType;
    private List<WriteBackRuleElement> rules;
    private Set<Long> billIds;
    /**
     * Never null. addEntryInfo appends without checking, so an equal EntryInfo added twice appears
     * twice.
     */
    private List<EntryInfo> entryInfos = new ArrayList<>();

    /**
     * @param srcMainType the source bill type
     * @param rules the write-back rules being run
     * @param billIds the ids of the source bills found so far
     */
    public AfterBuildSourceBillIdsEventArgs(BillEntityType srcMainType, List<WriteBackRuleElement> rules, Set<Long> billIds) {
        this.srcMainType = srcMainType;
        this.rules = rules;
        // The set is stored as passed, so changes made through getBillIds() act on the caller's
        // own set.
        this.billIds = billIds;
    }

    public BillEntityType getSrcMainType() {
        return this.srcMainType;
    }

    public List<WriteBackRuleElement> getRules() {
        return this.rules;
    }

    /**
     * The ids of the source bills found so far.
     */
    public Set<Long> getBillIds() {
        return this.billIds;
    }

    /**
     * The source rows added by plugins, in the order they were added.
     */
    public List<EntryInfo> getEntryInfos() {
        return this.entryInfos;
    }

    public void addEntryInfo(EntryInfo entryInfo) {
        this.entryInfos.add(entryInfo);
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // The list part of the hash depends on order. The same rows added in another order give
        // another hash.
        return Objects.hash(this.billIds, this.entryInfos);
    }

    /**
     * One source row: its bill, its row id and the table id of its entry. A row with no entry id
     * or table id adds only its bill.
     */
    public static class EntryInfo {
        /**
         * Set only in the constructor; there are no setters.
         */
        private Long billId;
        private Long entryId;
        private Long entryTableId;

        public EntryInfo(Long billId, Long entryId, Long entryTableId) {
            this.billId = billId;
            this.entryId = entryId;
            this.entryTableId = entryTableId;
        }

        public Long getBillId() {
            return this.billId;
        }

        public Long getEntryId() {
            return this.entryId;
        }

        public Long getEntryTableId() {
            return this.entryTableId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EntryInfo)) {
                return false;
            }
            EntryInfo other = (EntryInfo) obj;
            // Objects.equals counts two nulls as equal. So two bill-only infos with the same bill
            // id and no entry or table ids are equal.
            return Objects.equals(this.billId, other.billId) && Objects.equals(this.entryId, other.entryId)
                    && Objects.equals(this.entryTableId, other.entryTableId);
        }

        @Override
        public int hashCode() {
            // Over the same three ids as equals, so equal infos always hash alike.
            return Objects.hash(this.billId, this.entryId, this.entryTableId);
        }
    }
}
