package kd.bos.form.operate.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Whether the user may view bills: the view right on the bill type (some org where the user has
 * it), and on each bill (its main org among those orgs). Results are kept per bill type and bill.
 */
public class OperateRightChecker {
    /** The permission item of viewing a bill. */
    public static final String PERMITEM_VIEW = "view";

    private final Map<String, Boolean> operateRights = new HashMap<>();
    private final Map<String, Map<Object, Boolean>> dataRights = new HashMap<>();

    /** Checks the view right of the bill type and of the bills (in one query per bill type). */
    public void checkRight(String entityNumber, String appId, Object[] billIds) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNumber, PERMITEM_VIEW);
        // The bill type right holds with all-org permission or with at least one permitted org. No
        // all-org flag and an empty org list means no right.
        boolean operateRight = orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty();
        operateRights.put(entityNumber, operateRight);
        // The per-type map is reused, so results from earlier calls for the same bill type are
        // kept and only overwritten per id.
        Map<Object, Boolean> bills = dataRights.computeIfAbsent(entityNumber, k -> new HashMap<>());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String mainOrg = type.getMainOrg();
        // No per-bill query is needed in three cases. Without the type right, every bill is false.
        // With all orgs permitted, every bill is true. With no main org field on the entity, every
        // bill takes the type right.
        if (!operateRight || orgs.hasAllOrgPerm() || StringUtils.isBlank(mainOrg)) {
            Arrays.stream(billIds).forEach(id -> bills.put(id, operateRight));
            return;
        }
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), entityNumber, "id, " + mainOrg,
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            for (Row row : ds) {
                // A bill id the query does not return gets no entry in the map.
                bills.put(row.get("id"), orgs.getHasPermOrgs().contains(row.getLong(mainOrg)));
            }
        }
    }

    /** Whether the user may view the bill (checked now when it was not yet). */
    public boolean isHasRight(String entityNumber, String appId, Long billId) {
        // dataRights holds an entry for every bill type in operateRights, because checkRight fills
        // both maps. So when the first condition is false, dataRights.get is not null here.
        if (!operateRights.containsKey(entityNumber) || !dataRights.get(entityNumber).containsKey(billId)) {
            checkRight(entityNumber, appId, new Object[] {billId});
        }
        // A bill with no recorded entry counts as viewable, provided the bill type right holds.
        return operateRights.get(entityNumber) && dataRights.get(entityNumber).getOrDefault(billId, Boolean.TRUE);
    }

    /** The view right of each bill type checked. */
    public Map<String, Boolean> getOperateRights() {
        // Returns the internal map itself, so changes by the caller affect later checks.
        return operateRights;
    }

    /** The view right of each bill checked, by bill type. */
    public Map<String, Map<Object, Boolean>> getDataRights() {
        // Returns the internal map itself, so changes by the caller affect later checks.
        return dataRights;
    }
}
