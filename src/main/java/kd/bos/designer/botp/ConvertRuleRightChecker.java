package kd.bos.designer.botp;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Whether the current user may change the convert rules: the permission items of the convert-path
 * list (botp_crlist) in the app it was opened from: new 47156aff000000ac, copy 4730fc9f000020ae,
 * save and extend 4715a0df000000ac, delete 4715e1f1000000ac.
 */
public class ConvertRuleRightChecker {
    /**
     * Permission items are checked against this list entity, not against the convert rule itself.
     */
    private static final String ENTITY_CRLIST = "botp_crlist";

    private ConvertRuleRightChecker() {
    }

    /** Whether the user holds the permission item in some org. */
    public static boolean hasRight(String appId, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                ENTITY_CRLIST, permItemId);
        // A grant over all orgs is enough on its own. Otherwise the user needs the item in at
        // least one org.
        return result.hasAllOrgPerm() || !result.getHasPermOrgs().isEmpty();
    }
}
