// Stand-in for the host platform's class: org permissions. The host grants a user a permission
// item of an entity in chosen orgs (setPermOrgs); a user without grants has it in every org. An
// entity binds its "add new" permission to the org only when the host says so.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Set<String> BINDING_ADD_NEW = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    private PermissionServiceHelper() {
    }

    public static void setBindingAddNewPermission(String entityNumber, boolean binding) {
        if (binding) {
            BINDING_ADD_NEW.add(entityNumber);
        } else {
            BINDING_ADD_NEW.remove(entityNumber);
        }
    }

    public static void setPermOrgs(long userId, String entityNumber, String permItemId, List<Long> orgIds) {
        PERM_ORGS.put(userId + "|" + entityNumber + "|" + permItemId, new ArrayList<>(orgIds));
    }

    public static boolean isBindingAddNewPermission(String entityNumber) {
        return BINDING_ADD_NEW.contains(entityNumber);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgIds = PERM_ORGS.get(userId + "|" + entityNumber + "|" + permItemId);
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return orgIds == null;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
            }
        };
    }
}
