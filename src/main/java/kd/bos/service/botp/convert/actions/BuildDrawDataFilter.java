package kd.bos.service.botp.convert.actions;

import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;

/**
 * The part of the rule's data filter (with what plug-ins add to it) that the source list can
 * apply: its grid rows that SQL can express and the plug-ins' QFilters. The rest is checked when
 * the chosen rows are drawn.
 */
public class BuildDrawDataFilter extends BuildDrawFilter {

    public BuildDrawDataFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
    }

    @Override
    public QFilter buildFilter() {
        // Compiling the row condition gives only its grid rows that SQL can express as QFilters;
        // an empty or null list gives null, so the data filter then does not restrict the list.
        CRConditionCompiler dataFilterCompiler = buildDrawFilterContext.getRuleContext().getRuleCompiler()
                .compileRowCondition();
        return joinFilters(dataFilterCompiler.getGridQFilters());
    }
}
