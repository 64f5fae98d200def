package kd.bos.service.botp.convert.org;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.property.IFieldHandle;

/**
 * 取主组织过程：新单的默认主组织——模型给主组织字段的默认值，否则调用方的当前组织
 */
public class GetMainOrgForDefaul extends GetMainOrgProcess {

    public GetMainOrgForDefaul(MainOrgContext context, PermOrgManager permOrgManager,
            HandoverOrgManager handoverOrgManager) {
        super(context, permOrgManager, handoverOrgManager);
    }

    /**
     * The main org field's default value in the model; else the current org of the push
     * arguments; else the org the request runs in. No answer when none is set.
     */
    @Override
    public MainOrgResult getMainOrgId(List<DynamicObject> sourceRows) {
        Long orgId = null;
        // Without a model proxy, the field default is not consulted.
        if (context.getModelProxy() != null) {
            orgId = toOrgId(IFieldHandle.getFieldDefaultValue(context.getModelProxy(), context.getMainOrgProp()));
        }
        AbstractConvertServiceArgs inputArgs = context.getConvertContext().getInputArgs();
        // Only push arguments carry a current org; other conversions skip to the request org.
        if (orgId == null && inputArgs instanceof PushArgs) {
            orgId = toOrgId(((PushArgs) inputArgs).getCurrentOrgId());
        }
        // Outside a request there is no context, and this step is skipped.
        if (orgId == null && RequestContext.get() != null) {
            orgId = toOrgId(RequestContext.get().getOrgId());
        }
        if (orgId == null) {
            return null;
        }
        // The permission is checked only on the first org found; a forbidden default does not fall
        // through to the next source.
        return checkPermission(orgId);
    }
}
