package kd.bos.service.botp.convert.group;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.compiler.AbstractEntityMap;

/**
 * The identity of one source row: its bill id, entry id and sub-entry id, plus the entry and
 * sub-entry sequence numbers used to keep rows in bill order.
 * <p>
 * A level the entity map does not reach has id 0 and sequence 0. Two ids are equal when their bill,
 * entry and sub-entry ids are equal as text, so a key read as a Long meets the same key of another
 * numeric type.
 */
public class SourceRowId {

    private final Object billId;

    private final Object entryId;

    private final Object subEntryId;

    private final int entrySeq;

    private final int subEntrySeq;

    public SourceRowId(Object billId, Object entryId, Object subEntryId, int entrySeq, int subEntrySeq) {
        this.billId = billId;
        // A missing entry or sub-entry id becomes Long 0. A head row then keys as "bill|0|0", the
        // same as a row read with explicit zeros. The bill id is not defaulted, and a null one
        // keys as "null".
        this.entryId = entryId == null ? Long.valueOf(0L) : entryId;
        this.subEntryId = subEntryId == null ? Long.valueOf(0L) : subEntryId;
        this.entrySeq = entrySeq;
        this.subEntrySeq = subEntrySeq;
    }

    /**
     * Reads the row id from a query row, through the field aliases of the entity map.
     */
    public static SourceRowId create(AbstractEntityMap entityMap, Row row) {
        Map<String, String> fldAlias = entityMap.getSrcFldAlias();
        return new SourceRowId(entityMap.getSrcBillIdReader().getValue(fldAlias, row),
                entityMap.getSrcEntryIdReader().getValue(fldAlias, row),
                entityMap.getSrcSubEntryIdReader().getValue(fldAlias, row),
                toInt(entityMap.getSrcEntrySeqReader().getValue(fldAlias, row)),
                toInt(entityMap.getSrcSubEntrySeqReader().getValue(fldAlias, row)));
    }

    /**
     * Reads the row id from a loaded source row, through the field properties of the entity map.
     */
    public static SourceRowId create(AbstractEntityMap entityMap, DynamicObject row) {
        Map<String, DynamicProperty> fldProperties = entityMap.getSrcFldPropertys();
        return new SourceRowId(entityMap.getSrcBillIdReader().getValue(fldProperties, row),
                entityMap.getSrcEntryIdReader().getValue(fldProperties, row),
                entityMap.getSrcSubEntryIdReader().getValue(fldProperties, row),
                toInt(entityMap.getSrcEntrySeqReader().getValue(fldProperties, row)),
                toInt(entityMap.getSrcSubEntrySeqReader().getValue(fldProperties, row)));
    }

    /**
     * Null or unparsable values give 0. Text " 3 " gives 3, but "3.0" gives 0. A decimal 2.7 gives
     * 2, and a long outside int range is truncated by intValue.
     */
    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public Object getBillId() {
        return billId;
    }

    public Object getEntryId() {
        return entryId;
    }

    public Object getSubEntryId() {
        return subEntryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public int getSubEntrySeq() {
        return subEntrySeq;
    }

    private String key() {
        // Sequence numbers are left out, so equality ignores them. Example: bill 100L, entry
        // Integer 5, no sub-entry gives "100|5|0". BigDecimal 5.0 prints "5.0" and so meets
        // neither.
        return String.valueOf(billId) + '|' + entryId + '|' + subEntryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceRowId)) {
            return false;
        }
        return key().equals(((SourceRowId) obj).key());
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use key(). The key is rebuilt on every call.
        return key().hashCode();
    }

    @Override
    public String toString() {
        return key();
    }
}
