/*
 * Resolves the target bill's main org from what the caller gave: first the context's default org,
 * then the push arguments' default org. The org found is checked for create permission.
 */
package kd.bos.service.botp.convert.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.PushArgs;

/**
 * 取主组织过程：调用方在下推参数中指定的目标组织
 */
public class GetMainOrgForPushargs extends GetMainOrgProcess {

    public GetMainOrgForPushargs(MainOrgContext context, PermOrgManager permOrgManager,
            HandoverOrgManager handoverOrgManager) {
        super(context, permOrgManager, handoverOrgManager);
    }

    /**
     * The org given to the action, else the push arguments' default org; no answer when neither
     * is set.
     */
    @Override
    public MainOrgResult getMainOrgId(List<DynamicObject> sourceRows) {
        Long orgId = toOrgId(context.getDefOrgId());
        AbstractConvertServiceArgs inputArgs = context.getConvertContext().getInputArgs();
        // The push arguments are asked only when the context gives no org and the input is a
        // PushArgs; other argument types skip this step.
        if (orgId == null && inputArgs instanceof PushArgs) {
            orgId = toOrgId(((PushArgs) inputArgs).getDefOrgId());
        }
        if (orgId == null) {
            return null;
        }
        // An org found without create permission gives a failure result rather than null.
        return checkPermission(orgId);
    }
}
