package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * Sets how the draw's source list is shown: the source layout the rule names, and the org the list
 * is isolated to. That org is the open target bill's main org when the rule maps it straight from
 * the source bill's main org, so only source bills of that org are offered; otherwise the list is
 * not isolated by org.
 */
public class BuildDrawLayoutAction extends AbstractConvertAction {

    public BuildDrawLayoutAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        String sourceLayout = ruleContext.getRule().getLinkEntityPolicy().getSourceLayout();
        if (StringUtils.isNotBlank(sourceLayout)) {
            resultManager.setDrawSourceLayout(sourceLayout);
        }

        String srcMainOrgKey = context.getSourceMainType().getMainOrg();
        if (StringUtils.isBlank(srcMainOrgKey)) {
            // A source bill without a main org field cannot be isolated by org.
            return;
        }
        // Built here to reuse the main org filter's lookups; building it loads the open target
        // bill.
        BuildDrawFilterContext buildDrawFilterContext = new BuildDrawFilterContext(ruleContext, ruleResultManager);
        FieldMapItem mainOrgMap = BuildDrawMainOrgFilter.findMainOrgMap(buildDrawFilterContext);
        // Isolation needs the mapping to come straight from the source main org field, compared
        // case-insensitively. Any other source field leaves the list unisolated.
        if (mainOrgMap == null || !srcMainOrgKey.equalsIgnoreCase(mainOrgMap.getSourceFieldKey())) {
            return;
        }
        Object orgId = BuildDrawMainOrgFilter.getTargetMainOrgId(buildDrawFilterContext);
        // Only a numeric org id is set. An empty org, or one with key 0, gives null and sets
        // nothing.
        if (orgId instanceof Number) {
            resultManager.setSrcMainOrgId(((Number) orgId).longValue());
        }
    }
}
