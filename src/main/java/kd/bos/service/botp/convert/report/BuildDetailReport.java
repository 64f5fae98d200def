/*
 * Builds one rule's detail report. Each addLinkRow builds the row's id through the compiled link
 * entity map, and records the source bill number against the bill id when the bill-number field is
 * among the mapped fields. addErrorReport registers the bill number the same way and then reports
 * the message. The link entity's level is fixed once at construction. It decides whether an error
 * lands on an entry or sub-entry row report or fails the whole bill.
 */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;

/**
 * The report builder of one rule's source link entity; see {@link IBuildDetailReport}. Row ids and
 * bill numbers are read through the rule's compiled link entity map.
 */
class BuildDetailReport implements IBuildDetailReport {

    private final SingleRuleContext ruleContext;

    private final RowLevel rowLevel;

    BuildDetailReport(SingleRuleContext ruleContext, EntityType srcLinkEntity) {
        this.ruleContext = ruleContext;
        this.rowLevel = RowLevel.of(srcLinkEntity);
    }

    private LinkEntityMap getLinkEntityMap() {
        return ruleContext.getRuleCompiler().getLinkEntityMap();
    }

    /**
     * The source main type's bill-number key; when it is blank, no bill number is registered.
     */
    private String getBillNoKey() {
        return ruleContext.getContext().getSourceMainType().getBillNo();
    }

    @Override
    public void addLinkRow(ConvertReportManager reportManager, Map<String, String> fldAlias, Row row) {
        SourceRowId rowId = SourceRowId.create(getLinkEntityMap(), row);
        String billNoKey = getBillNoKey();
        // The bill number is read through the column alias mapped to the bill-number key; a null
        // number registers nothing.
        if (StringUtils.isNotBlank(billNoKey) && fldAlias.containsKey(billNoKey)) {
            Object billNo = row.get(fldAlias.get(billNoKey));
            if (billNo != null) {
                reportManager.setBillNo(rowId.getBillId(), billNo.toString());
            }
        }
    }

    @Override
    public void addLinkRow(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow) {
        // The same registration as the query-row overload, but the bill number is read through the
        // mapped DynamicProperty instead of a column alias.
        SourceRowId rowId = SourceRowId.create(getLinkEntityMap(), sourceRow);
        registerBillNo(reportManager, fldProperties, sourceRow, rowId);
    }

    @Override
    public void addErrorReport(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow, String failMessage) {
        SourceRowId rowId = SourceRowId.create(getLinkEntityMap(), sourceRow);
        registerBillNo(reportManager, fldProperties, sourceRow, rowId);
        // The bill number is registered first, so the report of a failing row still names its
        // bill.
        addErrorReport(reportManager, rowId, failMessage);
    }

    @Override
    public void addErrorReport(ConvertReportManager reportManager, SourceRowId sourceRowId, String failMessage) {
        switch (rowLevel) {
        // Sub-entry errors carry the entry id, the sub-entry id and the sub-entry sequence.
        case SUBENTRY:
            reportManager.getBillReport(sourceRowId.getBillId()).addLinkEntityRowReport(sourceRowId,
                    new SourceRowReport(sourceRowId.getEntryId(), sourceRowId.getSubEntryId(),
                            sourceRowId.getSubEntrySeq(), failMessage));
            break;
        // Entry errors carry no sub-entry id and use the entry sequence.
        case ENTRY:
            reportManager.getBillReport(sourceRowId.getBillId()).addLinkEntityRowReport(sourceRowId,
                    new SourceRowReport(sourceRowId.getEntryId(), null, sourceRowId.getEntrySeq(), failMessage));
            break;
        // At bill level there is no row to report on, so the whole bill is failed with the
        // message.
        default:
            reportManager.failBill(sourceRowId.getBillId(), failMessage);
            break;
        }
    }

    private void registerBillNo(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow, SourceRowId rowId) {
        String billNoKey = getBillNoKey();
        // Nothing is registered when the source has no bill-number field or no field map was
        // passed.
        if (StringUtils.isBlank(billNoKey) || fldProperties == null) {
            return;
        }
        DynamicProperty billNoProp = fldProperties.get(billNoKey);
        if (billNoProp == null) {
            return;
        }
        Object billNo = billNoProp.getValue(sourceRow);
        if (billNo != null) {
            reportManager.setBillNo(rowId.getBillId(), billNo.toString());
        }
    }

    /**
     * The level of the link entity decides how a row error is reported.
     */
    private enum RowLevel {
        BILL, ENTRY, SUBENTRY;

        /**
         * The sub-entry type is tested before the entry type, so a sub-entry is never taken for an
         * entry.
         */
        static RowLevel of(EntityType entityType) {
            if (entityType instanceof SubEntryType) {
                return SUBENTRY;
            }
            if (entityType instanceof EntryType) {
                return ENTRY;
            }
            return BILL;
        }
    }
}
