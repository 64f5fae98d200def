package kd.bos.service.botp.track.bizentity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One link of a target row to a source row: the target row (id and, while the bill is at hand, its
 * entity row and link entry row), the source row it comes from, and the write-back items that the
 * link writes to source rows. A row read from a snapshot also keeps the id of its tracker record.
 */
public class Row {

    private RowId id;

    private RowId sId;

    /**
     * Transient, so the entity row and link entry row are not carried along when the row is
     * serialized; they are set again while the bill is loaded.
     */
    private transient DynamicObject entityRow;

    private transient DynamicObject linkEntryRow;

    private Long trackerId;

    /**
     * Built as WRules so that every rule put in the map points back to this row. A plain map here
     * would leave rules without their row.
     */
    private Map<WRuleItemId, WRule> wrules = new WRules(this);

    /**
     * Transient back reference to the owning sheet, so a deserialized row has no parent until it
     * is set again.
     */
    private transient Sheet parent;

    /**
     * The target row.
     */
    public RowId getId() {
        return id;
    }

    public void setId(RowId id) {
        this.id = id;
    }

    /**
     * The source row the target row was pushed from (the link row's source).
     */
    public RowId getSId() {
        return sId;
    }

    public void setSId(RowId sId) {
        this.sId = sId;
    }

    public DynamicObject getEntityRow() {
        return entityRow;
    }

    public void setEntityRow(DynamicObject entityRow) {
        this.entityRow = entityRow;
    }

    public DynamicObject getLinkEntryRow() {
        return linkEntryRow;
    }

    public void setLinkEntryRow(DynamicObject linkEntryRow) {
        this.linkEntryRow = linkEntryRow;
    }

    /**
     * The id of the tracker (snapshot) record of this link; null for a link not saved yet.
     */
    public Long getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    /**
     * The write-back items of this link by rule version and item; a live map, and a rule put in
     * it gets this row as its row.
     */
    public Map<WRuleItemId, WRule> getWrules() {
        return wrules;
    }

    public Sheet getParent() {
        return parent;
    }

    public void setParent(Sheet parent) {
        this.parent = parent;
    }

    /**
     * A missing side gives nulls instead of failing. Two rows with no source and the same target
     * therefore give equal keys.
     */
    public RowLinkId getLinkId() {
        return new RowLinkId(sId == null ? null : sId.getTableId(), sId == null ? null : sId.getEntryId(),
                id == null ? null : id.getTableId(), id == null ? null : id.getEntryId());
    }

    @Override
    public String toString() {
        return sId + "->" + id;
    }

    private static class WRules extends LinkedHashMap<WRuleItemId, WRule> {

        private static final long serialVersionUID = 2920416004113409722L;

        /**
         * Not serialized, so the back reference holds only in the map the row built itself.
         */
        private final transient Row row;

        WRules(Row row) {
            this.row = row;
        }

        @Override
        public WRule put(WRuleItemId key, WRule value) {
            // A null value is stored as is, with no row to set.
            if (value != null) {
                value.setRow(row);
            }
            return super.put(key, value);
        }
    }
}
