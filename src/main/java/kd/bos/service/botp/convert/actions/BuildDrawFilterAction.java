/*
 * Assembles the source filter for a draw (select-bill) operation. Several builders share one
 * BuildDrawFilterContext and each can return a condition or null. The plugin proxy then gets an
 * AfterBuildDrawFilter event, which can add its own filter and replace the source layout. The
 * conditions are joined in a fixed order, serialized into the result manager, and the source entry
 * and sub-entry names are recorded as the selected entities.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * 构造选单过滤条件
 */
public class BuildDrawFilterAction extends AbstractConvertAction {

    public BuildDrawFilterAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
    
    @Override
    protected void doAction() {
        super.doAction();
        // One shared context is handed to every builder, so they all read the same rule, target
        // data and link settings.
        BuildDrawFilterContext buildDrawFilterContext = new BuildDrawFilterContext(this.getRuleContext(), this.getRuleResultManager());
        BuildDrawFilter runFilterBuilder = new BuildDrawRunFilter(buildDrawFilterContext);
        BuildDrawFilter dataFilterBuilder = new BuildDrawDataFilter(buildDrawFilterContext);
        BuildDrawFilter fieldFilterBuilder = new BuildDrawFieldOptionsFilter(buildDrawFilterContext);
        BuildDrawFilter orgFilterBuilder = new BuildDrawMainOrgFilter(buildDrawFilterContext);
        BuildDrawFilter billTypeFilterBuilder = new BuildDrawBillTypeFilter(buildDrawFilterContext);
        BuildDrawDuplicateRemoveFilter buildDrawDuplicateRemoveFilter = new BuildDrawDuplicateRemoveFilter(buildDrawFilterContext);
        BuildDrawDuplicateEntryRemoveFilter buildDrawDuplicateEntryRemoveFilter = new BuildDrawDuplicateEntryRemoveFilter(buildDrawFilterContext);
        // Each builder may return null when it has nothing to add; joinFilter below receives those
        // nulls as they are.
        QFilter runFilter = runFilterBuilder.buildFilter();
        QFilter dataFilter = dataFilterBuilder.buildFilter();
        QFilter fieldFilter = fieldFilterBuilder.buildFilter();
        QFilter orgFilter = orgFilterBuilder.buildFilter();
        QFilter billTypeFilter = billTypeFilterBuilder.buildFilter();
        QFilter duplicateRemovalFilter = buildDrawDuplicateRemoveFilter.buildFilter();
        QFilter duplicateEntryRemovalFilter = buildDrawDuplicateEntryRemoveFilter.buildFilter();
        
        // The plugin event fires after the built-in filters are built, but it is given only the
        // target entity and the layout, not those filters.
        AfterBuildDrawFilterEventArgs args = new AfterBuildDrawFilterEventArgs(buildDrawFilterContext.getTargetDataEntity());
        args.setSourceLayout(this.getResultManager().getDrawSourceLayout());
        // Needs the plugin proxy that CreateConvertPlugAction stored in the rule context; if that
        // action has not run first, this call fails.
        this.ruleContext.getPlugInProxy().fireAfterBuildDrawFilter(args);
        
        QFilter plugFilter = args.getPlugFilter();
        // The layout is always written back, so a layout that a plugin replaced becomes the draw
        // layout.
        this.getResultManager().setDrawSourceLayout(args.getSourceLayout());
        
        // The conditions are combined pairwise through joinFilter in this fixed order, with the
        // plugin filter placed before the two duplicate filters.
        QFilter qFilter = BuildDrawFilter.joinFilter(runFilter, dataFilter);
        qFilter = BuildDrawFilter.joinFilter(qFilter, fieldFilter);
        qFilter = BuildDrawFilter.joinFilter(qFilter, orgFilter);
        qFilter = BuildDrawFilter.joinFilter(qFilter, billTypeFilter);
        qFilter = BuildDrawFilter.joinFilter(qFilter, plugFilter);
        qFilter = BuildDrawFilter.joinFilter(qFilter, duplicateRemovalFilter);
        qFilter = BuildDrawFilter.joinFilter(qFilter, duplicateEntryRemovalFilter);
        
        // When every part is null, no filter string is set, and any value already held by the
        // result manager is kept.
        if(qFilter!=null)
        {
        	String filterString = qFilter.toSerializedString();
        	this.resultManager.setDrawFilter(filterString);
        }
        // The sub-entry name is recorded only when a source entry exists, and it is recorded after
        // the entry name.
        if (buildDrawFilterContext.getSourceEntry() != null) {
            this.resultManager.getDrawSelectedEntity().add(buildDrawFilterContext.getSourceEntry().getName());
            if (buildDrawFilterContext.getSourceSubEntry() != null) {
                this.resultManager.getDrawSelectedEntity().add(buildDrawFilterContext.getSourceSubEntry().getName());
            }
        }
    }
}
