package kd.bos.service.botp.convert.actions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Works out which orgs the user may pick as the target bill's main org, for the org combo of the
 * push dialog. The pick only counts when the rule does not map the main org itself, so the combo is
 * offered only then. The candidates are the orgs the user may create the target bill in; when the
 * user may create it in any org, the main orgs of the selected source bills and the current org.
 * With several rules the candidates of all rules are joined.
 */
public class GetTargetOptionalOrgsAction extends AbstractConvertAction {

    /**
     * 新增权限项
     */
    private static final String PERMITEM_ADDNEW = "47156aff000000ac";

    public GetTargetOptionalOrgsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        GetTargetOptionalOrgsResult result = resultManager.getOptionalOrgs();
        // A null result means the caller asked for no optional orgs, and nothing is filled.
        if (result == null) {
            return;
        }
        // Success is set before the early returns, so a target with no main org still succeeds,
        // with hasMainOrg left unset.
        result.setSuccess(true);
        BillEntityType targetMainType = context.getTargetMainType();
        if (StringUtils.isBlank(targetMainType.getMainOrg())) {
            return;
        }
        result.setHasMainOrg(true);

        // A main org mapped by the rule wins over the org picked in the dialog.
        if (ruleContext.getRuleCompiler().getMappingMainOrg() != null) {
            return;
        }

        Set<Long> orgIds = new LinkedHashSet<>();
        // Ids already on the result, from earlier rules, are kept first and turned into Longs.
        // This is how the candidates of several rules are joined.
        for (Object orgId : result.getOrgIds()) {
            orgIds.add(toLong(orgId));
        }
        HasPermOrgResult permOrgResult = loadPermOrgResult();
        // A null result, meaning no permission is needed, and all-org permission both take the
        // else branch.
        if (permOrgResult != null && !permOrgResult.hasAllOrgPerm()) {
            orgIds.addAll(permOrgResult.getHasPermOrgs());
        } else {
            orgIds.addAll(loadSourceMainOrgIds());
            if (context.getInputArgs() instanceof PushArgs) {
                Long currentOrgId = ((PushArgs) context.getInputArgs()).getCurrentOrgId();
                if (currentOrgId != null && currentOrgId != 0L) {
                    orgIds.add(currentOrgId);
                }
            }
        }
        // toLong may give null, and 0 is no org. For example, "12", 0 and null leave only 12.
        orgIds.remove(null);
        orgIds.remove(0L);
        // The result is cleared and refilled, so it holds Longs only, in insertion order.
        result.getOrgIds().clear();
        result.getOrgIds().addAll(orgIds);
        if (!orgIds.isEmpty()) {
            result.setShowTargetOrgCombo(true);
        }
    }

    /**
     * The orgs the user may create the target bill in, or null when creating it needs no org
     * permission.
     */
    private HasPermOrgResult loadPermOrgResult() {
        String targetEntityNumber = context.getTargetMainType().getName();
        // Push args that already carry the right skip the permission check.
        if (context.getInputArgs() instanceof PushArgs && ((PushArgs) context.getInputArgs()).isHasRight()) {
            return null;
        }
        if (!PermissionServiceHelper.isBindingAddNewPermission(targetEntityNumber)) {
            return null;
        }
        // The user id must be numeric, or parseLong throws.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(userId, context.getInputArgs().getAppId(), targetEntityNumber,
                PERMITEM_ADDNEW);
    }

    /**
     * The main orgs of the selected source bills, in selection order.
     */
    private Set<Long> loadSourceMainOrgIds() {
        Set<Long> orgIds = new LinkedHashSet<>();
        BillEntityType srcMainType = context.getSourceMainType();
        String mainOrgKey = srcMainType.getMainOrg();
        List<ListSelectedRow> selectedRows = ruleContext.getSelectedRows();
        if (StringUtils.isBlank(mainOrgKey) || selectedRows.isEmpty()) {
            return orgIds;
        }
        // Several selected rows of one bill collapse into one id.
        Set<Object> billIds = new LinkedHashSet<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            billIds.add(selectedRow.getPrimaryKeyValue());
        }
        String pkName = srcMainType.getPrimaryKey().getName();
        QFilter[] filters = new QFilter[] { new QFilter(pkName, "in", billIds.toArray()) };
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), srcMainType.getName(),
                pkName + "," + mainOrgKey + " mainorgid", filters)) {
            for (Row row : ds) {
                Long orgId = toLong(row.get("mainorgid"));
                if (orgId != null) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    private static Long toLong(Object value) {
        // A DynamicObject gives its pk and a number gives its long value. Text is trimmed and
        // parsed, so " 42 " gives 42, while "abc" and blank text give null.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
