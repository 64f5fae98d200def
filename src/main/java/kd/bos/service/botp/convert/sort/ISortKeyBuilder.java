package kd.bos.service.botp.convert.sort;

import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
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
        // The sub-entry test runs first, so a row that passes both tests is keyed at the sub-entry
        // level. A null first row skips both tests.
        if (firstSelectedRow != null && linkEntityMap.isGetRowBySubEntryId(firstSelectedRow)) {
            return new LevelSortKeyBuilder(linkEntityMap, ListSelectedRow::getSubEntryPrimaryKeyValue,
                    LinkEntityMap::getSrcSubEntryIdReader, SourceRowId::getSubEntryId);
        }
        if (firstSelectedRow != null && linkEntityMap.isGetRowByEntryId(firstSelectedRow)) {
            return new LevelSortKeyBuilder(linkEntityMap, ListSelectedRow::getEntryPrimaryKeyValue,
                    LinkEntityMap::getSrcEntryIdReader, SourceRowId::getEntryId);
        }
        // Reached with no first selected row or when neither finer level applies, so bill ids are
        // the key.
        return new LevelSortKeyBuilder(linkEntityMap, ListSelectedRow::getPrimaryKeyValue,
                LinkEntityMap::getSrcBillIdReader, SourceRowId::getBillId);
    }

    SourceRowSortKey buildSortKey(ListSelectedRow selectedRow);

    /**
     * Must yield a key equal to the one built from the selected row for the same row, or the row
     * cannot be placed in selection order.
     */
    SourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    SourceRowSortKey buildSortKey(SourceRowId sourceRowId);

    /**
     * Keys by the id of one level (the bill, the entry row or the sub-entry row), read the same way
     * from each of the three inputs.
     */
    class LevelSortKeyBuilder implements ISortKeyBuilder {
        private final LinkEntityMap linkEntityMap;
        /**
         * The three functions below must all read the same level's id. Mixing levels gives keys
         * that never match across inputs.
         */
        private final Function<ListSelectedRow, Object> selectedRowId;
        private final Function<LinkEntityMap, IGetValueMode> sourceRowIdReader;
        private final Function<SourceRowId, Object> sourceRowIdPart;

        LevelSortKeyBuilder(LinkEntityMap linkEntityMap, Function<ListSelectedRow, Object> selectedRowId,
                Function<LinkEntityMap, IGetValueMode> sourceRowIdReader, Function<SourceRowId, Object> sourceRowIdPart) {
            this.linkEntityMap = linkEntityMap;
            this.selectedRowId = selectedRowId;
            this.sourceRowIdReader = sourceRowIdReader;
            this.sourceRowIdPart = sourceRowIdPart;
        }

        @Override
        public SourceRowSortKey buildSortKey(ListSelectedRow selectedRow) {
            return new SourceRowSortKey(selectedRowId.apply(selectedRow));
        }

        @Override
        public SourceRowSortKey buildSortKey(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
            // The reader is asked for on each call and not kept.
            return new SourceRowSortKey(sourceRowIdReader.apply(linkEntityMap).getValue(fldProperties, sourceRow));
        }

        @Override
        public SourceRowSortKey buildSortKey(SourceRowId sourceRowId) {
            return new SourceRowSortKey(sourceRowIdPart.apply(sourceRowId));
        }
    }
}
