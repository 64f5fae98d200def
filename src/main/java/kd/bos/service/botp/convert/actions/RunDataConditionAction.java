package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.report.IBuildDetailReport;

/**
 * Runs the rule's data filter over the loaded source rows: a row that does not meet it is dropped
 * and reported with the parts of the filter it fails. When no source row was read at all, the rule
 * is broken off with a message, and the remaining steps are skipped.
 */
public class RunDataConditionAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public RunDataConditionAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        // The link entity is looked up by its key among the source main type's entities. The
        // report builder is then made for it.
        EntityType srcLinkEntity = context.getSourceMainType().getAllEntities()
                .get(linkEntityMap.getSourceLinkEntityKey());
        IBuildDetailReport reportBuilder = ruleContext.getSrcRowReportBuilder(srcLinkEntity);
        ConvertReportManager reportManager = resultManager.getReporter();
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();

        List<DynamicObject> sourceRows = linkEntityMap.getSourceRows();
        if (sourceRows.isEmpty()) {
            resultManager.getReporter().addBreakMessage(ruleContext.getRule(), buildNoDataMessage(srcLinkEntity));
            setSkipNextAction(true);
            return;
        }

        CRConditionCompiler rowCondCompiler = ruleContext.getRuleCompiler().getDataFilterCompiler();
        boolean outFormula = isOutFormula();
        List<DynamicObject> passRows = new ArrayList<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            // Every row is added to the report before it is tested, so a failing row appears both
            // as a link row and with its error.
            reportBuilder.addLinkRow(reportManager, fldProperties, sourceRow);
            // With no data filter compiled, every row passes.
            if (rowCondCompiler == null || rowCondCompiler.executeCondition(fldProperties, sourceRow)) {
                passRows.add(sourceRow);
            } else {
                String failMessage = rowCondCompiler.buildFailMessage(fldProperties, sourceRow, outFormula);
                reportBuilder.addErrorReport(reportManager, fldProperties, sourceRow, failMessage);
            }
        }
        // The list is refilled in place only when a row was dropped. The link entity map keeps the
        // same list object, so later steps see the filtered rows.
        if (passRows.size() != sourceRows.size()) {
            sourceRows.clear();
            sourceRows.addAll(passRows);
        }
        // If every row failed, no break message is added. Only the per-row errors are reported,
        // and the remaining steps are skipped.
        if (sourceRows.isEmpty()) {
            setSkipNextAction(true);
        }
    }

    /**
     * Whether a fail message also shows the filter's formula (custom parameter botp_outformula).
     */
    private boolean isOutFormula() {
        Map<String, String> customParams = context.getInputArgs().getCustomParams();
        // Missing custom parameters or a missing key give false. Boolean.parseBoolean is true only
        // for "true", in any case.
        return customParams != null && Boolean.parseBoolean(customParams.get("botp_outformula"));
    }

    private String buildNoDataMessage(EntityType srcLinkEntity) {
        // A required entry without rows is the likely cause, so the entry is named.
        if (srcLinkEntity instanceof EntryType && ((EntryType) srcLinkEntity).isMustIuput()) {
            return String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录",
                    "BigDataPushAction_5", BOS_MSERVICE_BOTP), srcLinkEntity.getDisplayName().toString());
        }
        return ResManager.loadKDString("根据传入的源单内码，没有取到源单数据", "BigDataPushAction_7", BOS_MSERVICE_BOTP);
    }
}
