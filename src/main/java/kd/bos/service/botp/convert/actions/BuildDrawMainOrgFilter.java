package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.orm.query.QFilter;

/**
 * Restricts the source list to the rows whose field the rule maps the target's main org from
 * holds the open target bill's main org, since a draw may not give the target another main org.
 * No filter when the target has no main org value or the rule does not map it from a source field.
 */
public class BuildDrawMainOrgFilter extends BuildDrawFilter {

    public BuildDrawMainOrgFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
    }

    @Override
    public QFilter buildFilter() {
        FieldMapItem mainOrgMap = findMainOrgMap(buildDrawFilterContext);
        Object orgId = getTargetMainOrgId(buildDrawFilterContext);
        if (mainOrgMap == null || orgId == null) {
            return null;
        }
        // The value is the org's key (see toFilterValue), so the source field is compared with a
        // key, not with a referenced object.
        return new QFilter(mainOrgMap.getSourceFieldKey(), "=", orgId);
    }

    /**
     * The valid source-field mapping of the target's main org, or null.
     */
    static FieldMapItem findMainOrgMap(BuildDrawFilterContext buildDrawFilterContext) {
        String mainOrgKey = buildDrawFilterContext.getContext().getTargetMainType().getMainOrg();
        if (StringUtils.isBlank(mainOrgKey)) {
            return null;
        }
        for (FieldMapItem item : buildDrawFilterContext.getRuleContext().getRule().getFieldMapPolicy().getFieldMaps()) {
            // Only the first valid source-field mapping onto the main org is used; target keys
            // match case-insensitively.
            if (item.isValid() && item.getFieldConvertType() == FieldConvertType.SourceField
                    && mainOrgKey.equalsIgnoreCase(item.getTargetFieldKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The main org of the open target bill, or null.
     */
    static Object getTargetMainOrgId(BuildDrawFilterContext buildDrawFilterContext) {
        DynamicObject targetDataEntity = buildDrawFilterContext.getTargetDataEntity();
        BillEntityType targetMainType = buildDrawFilterContext.getContext().getTargetMainType();
        if (targetDataEntity == null || StringUtils.isBlank(targetMainType.getMainOrg())
                || !targetDataEntity.containsProperty(targetMainType.getMainOrg())) {
            return null;
        }
        // An org with key 0 or an empty value becomes null, so buildFilter builds no filter.
        return BuildDrawFieldOptionsFilter.toFilterValue(targetDataEntity.get(targetMainType.getMainOrg()));
    }
}
