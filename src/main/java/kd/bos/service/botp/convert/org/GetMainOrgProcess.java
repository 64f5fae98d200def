package kd.bos.service.botp.convert.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取主组织过程：依次尝试映射配置、下推参数与默认值，第一个给出结果的过程决定目标单主组织
 */
public abstract class GetMainOrgProcess {

    protected static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    protected final MainOrgContext context;

    protected final PermOrgManager permOrgManager;

    protected final HandoverOrgManager handoverOrgManager;

    protected GetMainOrgProcess(MainOrgContext context, PermOrgManager permOrgManager,
            HandoverOrgManager handoverOrgManager) {
        this.context = context;
        this.permOrgManager = permOrgManager;
        this.handoverOrgManager = handoverOrgManager;
    }

    /**
     * The main org for the target bill made from the source rows; null when this process has no
     * answer and the next one is to be asked.
     */
    public abstract MainOrgResult getMainOrgId(List<DynamicObject> sourceRows);

    /**
     * Success with the org when the user may create the target bill in it (or the check is
     * skipped); otherwise a failure reported on the source rows.
     */
    protected MainOrgResult checkPermission(Long orgId) {
        HasPermOrgResult permOrgResult = permOrgManager.loadPermOrgResult();
        // Permission on every org skips the membership test.
        if (permOrgResult.hasAllOrgPerm() || permOrgResult.getHasPermOrgs().contains(orgId)) {
            return MainOrgResult.success(orgId);
        }
        // The bill name falls back to the type's key when there is no display name.
        String failMessage = String.format(
                ResManager.loadKDString("没有在组织【%1$s】下新增【%2$s】的权限", "GetMainOrgProcess_0", BOS_MSERVICE_BOTP),
                getOrgName(orgId), context.getTargetMainType().getDisplayName() == null
                        ? context.getTargetMainType().getName()
                        : context.getTargetMainType().getDisplayName().toString());
        return MainOrgResult.fail(failMessage, MainOrgResult.FailType.NORMAL_REPORT);
    }

    private String getOrgName(Long orgId) {
        DynamicObjectType orgType = context.getMainOrgProp().getDynamicComplexPropertyType();
        // When there is no org type, or the cache misses, the id's text is shown in the message.
        DynamicObject org = orgType == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        return org == null ? String.valueOf(orgId) : context.getMainOrgProp().getDisplayValue(org);
    }

    /**
     * An org id from a computed value: a number, numeric text or an org object; null when the
     * value is empty (null, 0, blank).
     */
    protected static Long toOrgId(Object value) {
        // An org object counts through its key, so an object with an empty key is empty.
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // The empty test comes first, so null never reaches toString below.
        if (IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
            return null;
        }
        if (id instanceof Number) {
            // Fractions are cut: 12.9 gives 12.
            return ((Number) id).longValue();
        }
        try {
            // Text is trimmed, so " 42 " gives 42.
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number means no answer, and the next process is asked; it does
            // not fail the conversion.
            return null;
        }
    }
}
