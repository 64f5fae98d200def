package kd.bos.service.botp.convert.actions;

import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;

/**
 * The part of the rule's run condition that the source list can apply: its grid rows that SQL can
 * express. The rest of the condition is checked when the chosen rows are drawn.
 */
public class BuildDrawRunFilter extends BuildDrawFilter {

    public BuildDrawRunFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
    }

    @Override
    public QFilter buildFilter() {
        // As with the data filter, the grid QFilters are joined by "and"; none gives null, and
        // then the run condition does not restrict the list.
        CRConditionCompiler runCondCompiler = buildDrawFilterContext.getRuleContext().getRuleCompiler()
                .compileRunCondition();
        return joinFilters(runCondCompiler.getGridQFilters());
    }
}
