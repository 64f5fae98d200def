// Stand-in for the host platform's class: org permissions. Every user has every permission item
// of every entity in every org, and no entity binds its "add new" permission to the org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isBindingAddNewPermission(String entityNumber) {
        return false;
    }

    /**
     * Every user gets every org here; the platform answers from the user's assigned permissions.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult() {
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
}
