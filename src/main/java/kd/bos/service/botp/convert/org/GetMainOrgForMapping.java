/*
 * Resolves the target bill's main org from the rule's main org field map. The map is computed over
 * the source rows with the link entity map's source properties, and the result is reduced to a
 * Long by toOrgId. The org is then checked for create permission.
 */
package kd.bos.service.botp.convert.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.mapping.IMappingField;

/**
 * 取主组织过程：按转换规则中主组织字段的映射，从源数据行计算
 */
public class GetMainOrgForMapping extends GetMainOrgProcess {

    public GetMainOrgForMapping(MainOrgContext context, PermOrgManager permOrgManager,
            HandoverOrgManager handoverOrgManager) {
        super(context, permOrgManager, handoverOrgManager);
    }

    /**
     * No answer when the rule maps no main org or the map gives no org for the rows.
     */
    @Override
    public MainOrgResult getMainOrgId(List<DynamicObject> sourceRows) {
        IMappingField mappingMainOrg = context.getRuleContext().getRuleCompiler().getMappingMainOrg();
        if (mappingMainOrg == null) {
            return null;
        }
        Object value = mappingMainOrg.calcMapValue(context.getLinkEntityMap().getSrcFldPropertys(), sourceRows);
        // toOrgId turns an org object, a number or numeric text into an id; empty or unparsable
        // values give null, so the next process is asked.
        Long orgId = toOrgId(value);
        if (orgId == null) {
            return null;
        }
        return checkPermission(orgId);
    }
}
