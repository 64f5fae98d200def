package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.group.SourceRowId;

/**
 * Writes the details of the conversion report for the source rows of one rule's link entity: it
 * registers the rows met (with their bill numbers) and records why a row was not converted. When
 * the link entity is the bill head, a row is the whole bill, so its error fails the bill; for an
 * entry or sub-entry, the error is reported against that row with its sequence number.
 */
public interface IBuildDetailReport {

    /**
     * The report builder for the source link entity of a rule.
     */
    static IBuildDetailReport create(SingleRuleContext ruleContext, EntityType srcLinkEntity) {
        // Each call creates a new builder, and its row level is worked out once from
        // srcLinkEntity.
        return new BuildDetailReport(ruleContext, srcLinkEntity);
    }

    /**
     * Registers a source row read by a query, through the field aliases of the link entity map.
     */
    void addLinkRow(ConvertReportManager reportManager, Map<String, String> fldAlias, Row row);

    /**
     * Registers a loaded source row, through the field properties of the link entity map.
     */
    void addLinkRow(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow);

    /**
     * Reports why a loaded source row was not converted.
     */
    void addErrorReport(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties,
            DynamicObject sourceRow, String failMessage);

    /**
     * Reports why the source row with this id was not converted.
     */
    void addErrorReport(ConvertReportManager reportManager, SourceRowId sourceRowId, String failMessage);
}
