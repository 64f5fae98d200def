/*
 * Works out which organizations the current user may use for the target bill's main org, and
 * caches that result on this instance. Checking is skipped when the target main type is not bound
 * to the newer permission model, or when the skip-check flag is set. In either case it returns a
 * result that allows every org. The flag comes from the conversion option variable
 * "botp_hasright", with the push arguments as fallback.
 */
package kd.bos.service.botp.convert.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *  权限组织管理类
 */
class PermOrgManager {


    /**
     * 上下文
     */
    private MainOrgContext context;

    /**
     *  有权限组织结果
     */
    private HasPermOrgResult permOrgResult = null;


    public PermOrgManager(MainOrgContext context) {
        this.context = context;
    }

    /**
     *  获取有权限的组织ID
     */
    public HasPermOrgResult loadPermOrgResult(){
        // After the first call the cached result is returned, even if the option or the user has
        // changed since.
        if(permOrgResult != null){
            return permOrgResult;
        }
        boolean isBindNewPerm = PermissionServiceHelper.isBindingAddNewPermission(context.getTargetMainType().getName());
        // The skip-check flag overrides the binding, so no permission query is made.
        if(this.isHasRight()){
            //设置了不检验上游权限
            isBindNewPerm = false;
        }
        if(isBindNewPerm){
            // The user id string must parse as a long, or parseLong throws NumberFormatException.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, context.getConvertContext().getInputArgs().getAppId(), context.getTargetMainType().getName(), "47156aff000000ac");
        }else{
            // In this result hasAllOrgPerm is true and the org list is empty, so callers must
            // check hasAllOrgPerm before reading an empty list as "no orgs".
            permOrgResult = new HasPermOrgResult() {
                @Override
                public boolean hasAllOrgPerm() {
                    return true;
                }

                @Override
                public List<Long> getHasPermOrgs() {
                    return new ArrayList<>();
                }
            };
        }
        return permOrgResult;
    }

    /**
     *  是否跳过权限检验
     */
    public boolean isHasRight(){
        // A non-blank option value wins: "true" in any case gives true, and any other text gives
        // false. A blank value, or no variable at all, falls back to the PushArgs flag.
        if(this.context.getConvertContext().getOption().containsVariable("botp_hasright")){
            String hasRight = this.context.getConvertContext().getOption().getVariableValue("botp_hasright", String.valueOf(false));
            if(StringUtils.isBlank(hasRight)){
                return ((PushArgs)this.context.getConvertContext().getInputArgs()).isHasRight();
            }else{
                return Boolean.parseBoolean(hasRight);
            }
        }else{
            return ((PushArgs)this.context.getConvertContext().getInputArgs()).isHasRight();
        }
    }
}
