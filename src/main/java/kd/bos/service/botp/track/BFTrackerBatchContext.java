/*
 * Carries one batch of target bills into the tracking steps. The constructor fixes the batch
 * index, the bills and their ids. The set of entry ids is added afterwards, and only when the
 * bills are split into pages.
 */
package kd.bos.service.botp.track;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个批次的输入：本批目标单及其id
 */
public class BFTrackerBatchContext {

    private int batchIndex;
    private DynamicObject[] dataEntities;
    private Long[] billIds;
    /**
     * Left null by the constructor; WriteBacker fills it through setEntryIds only when a call
     * holds more bills than one batch.
     */
    private Set<Long> entryIds;

    public BFTrackerBatchContext(int batchIndex, DynamicObject[] dataEntities, Long[] billIds) {
        this.batchIndex = batchIndex;
        this.dataEntities = dataEntities;
        this.billIds = billIds;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public Long[] getBillIds() {
        return billIds;
    }

    /** 分页处理时，其他页的关联主实体行id；不分页时为 null */
    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
