package kd.bos.service.botp.convert.sort;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;

/**
 * Builds the keys that put source rows in the order of the selected rows. The level of the key (the
 * bill, the entry row or the sub-entry row) is the level the selection was made at, as the first
 * selected row shows; the same key is built from a selected row, a loaded source row and a source
 * row id.
 */
public interface ISortKeyBuilder {

    /**
     * Picks the builder for the level of the first selected row: sub-entry rows, entry rows, or
     * bills.
     */
    static ISortKeyBuilder create(SingleRuleContext ruleContext, LinkEntityMap linkEntityMap,
            ListSelectedRow firstSelectedRow) {
        if (firstSelectedRow != null && linkEntityMap.isGetRowBySubEntryId(firstSelectedRow)) {
            return new SubEntrySortKeyBuilder(linkEntityMap);
        }
        if (firstSelectedRow != null && linkEntityMap.isGetRowByEntryId(firstSelectedRow)) {
            return new EntrySortKeyBuilder(linkEntityMap);
        }
        return new BillSortKeyBuilder(linkEntityMap);
    }

    SourceRowSortKey buildSortKey(ListSelectedRow selectedRow);

    SourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    SourceRowSortKey buildSortKey(SourceRowId sourceRowId);

    /**
     * Keys by source bill id.
     */
    class BillSortKeyBuilder implements ISortKeyBuilder {
        private final LinkEntityMap linkEntityMap;

        BillSortKeyBuilder(LinkEntityMap linkEntityMap) {
            this.linkEntityMap = linkEntityMap;
        }

        @Override
        public SourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
            return new SourceRowSortKey(selectedRow.getPrimaryKeyValue());
        }

        @Override
        public SourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
            return new SourceRowSortKey(linkEntityMap.getSrcBillIdReader().getValue(fldProperties, sourceRow));
        }

        @Override
        public SourceRowSortKey buildSortKey(SourceRowId sourceRowId) {
            return new SourceRowSortKey(sourceRowId.getBillId());
        }
    }

    /**
     * Keys by source entry row id.
     */
    class EntrySortKeyBuilder implements ISortKeyBuilder {
        private final LinkEntityMap linkEntityMap;

        EntrySortKeyBuilder(LinkEntityMap linkEntityMap) {
            this.linkEntityMap = linkEntityMap;
        }

        @Override
        public SourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
            return new SourceRowSortKey(selectedRow.getEntryPrimaryKeyValue());
        }

        @Override
        public SourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
            return new SourceRowSortKey(linkEntityMap.getSrcEntryIdReader().getValue(fldProperties, sourceRow));
        }

        @Override
        public SourceRowSortKey buildSortKey(SourceRowId sourceRowId) {
            return new SourceRowSortKey(sourceRowId.getEntryId());
        }
    }

    /**
     * Keys by source sub-entry row id.
     */
    class SubEntrySortKeyBuilder implements ISortKeyBuilder {
        private final LinkEntityMap linkEntityMap;

        SubEntrySortKeyBuilder(LinkEntityMap linkEntityMap) {
            this.linkEntityMap = linkEntityMap;
        }

        @Override
        public SourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
            return new SourceRowSortKey(selectedRow.getSubEntryPrimaryKeyValue());
        }

        @Override
        public SourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
            return new SourceRowSortKey(linkEntityMap.getSrcSubEntryIdReader().getValue(fldProperties, sourceRow));
        }

        @Override
        public SourceRowSortKey buildSortKey(SourceRowId sourceRowId) {
            return new SourceRowSortKey(sourceRowId.getSubEntryId());
        }
    }
}
