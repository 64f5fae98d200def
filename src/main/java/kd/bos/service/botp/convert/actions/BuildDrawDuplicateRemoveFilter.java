/*
 * Builds a bill-level duplicate filter for drawing: the source bill ids already linked from the
 * target are collected and turned into an id "not in" condition.
 */
package kd.bos.service.botp.convert.actions;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;

/**
 * 构造过滤器：源单去重过滤
 *
 */
public class BuildDrawDuplicateRemoveFilter extends BuildDrawFilter {

    /**
     * 已生成的id
     */
    private Set<Object> sBillIds = new HashSet<>(16);
    
    public BuildDrawDuplicateRemoveFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
        // Applies only when duplicate removal is on and entry-level removal is off. This is the
        // reverse of BuildDrawDuplicateEntryRemoveFilter, so the two filters never both collect
        // ids from the same arguments.
        if (buildDrawFilterContext.getContext().getInputArgs() instanceof BeforeDrawArgs
                && ((BeforeDrawArgs) buildDrawFilterContext.getContext().getInputArgs()).isDuplicateRemove()
                && !((BeforeDrawArgs) buildDrawFilterContext.getContext().getInputArgs()).isDuplicateEntryRemove()) {
            String linkEntityKey = buildDrawFilterContext.getLinkSetItem().getLinkEntityKey();
            ExtendedDataEntity[] linkRows = buildDrawFilterContext.getTargetExtDataSet().FindByEntityKey(linkEntityKey);
            for(ExtendedDataEntity row : linkRows) {
                // The set stores each source bill id once, even when several target rows link to
                // the same bill.
                sBillIds.add(row.getValue(linkEntityKey + "_sbillid"));
            }
        }
    }
    
    @Override
    public QFilter buildFilter() {
        // With no linked rows, no condition is added, and null tells the caller to skip this
        // filter.
        if (!CollectionUtils.isEmpty(sBillIds)) {
            return new QFilter("id", "not in",  sBillIds.toArray());
        }
        return null;
    }
}
