package kd.bos.service.botp.convert.actions;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;

/**
 * Loads the dependent source rows of one push-and-save batch: as for a plain push, but joined to
 * the link entity rows this batch loaded rather than to all the rule's rows.
 */
public class LoadDependEntityRowsBatchAction extends LoadDependEntityRowsAction {

    public LoadDependEntityRowsBatchAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected List<DynamicObject> getAnchorSourceRows(DependEntityMap entityMap) {
        // An unanchored map, or one anchored on the link entity, joins to this batch's grouped
        // rows rather than all rows on the link entity map. Maps anchored on another dependent map
        // still use that map's rows.
        if (entityMap.getAnchorEntityMap() == null
                || entityMap.getAnchorEntityMap() == ruleContext.getRuleCompiler().getLinkEntityMap()) {
            return getSourceRowsGroupRoot().getSourceRows();
        }
        return super.getAnchorSourceRows(entityMap);
    }
}
