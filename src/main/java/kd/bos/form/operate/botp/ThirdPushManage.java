package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertRuleKeyPair;
import kd.bos.entity.botp.ThirdPushArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.util.botp.ThirdPushUtil;

/**
 * The third-party pushes a push operation offers besides its own: read from the operation's
 * option (thirdPushArgs), listed as target bills pushed from their own source bills, and handed on
 * to the push dialog.
 */
public class ThirdPushManage {
    private final Push push;
    private ThirdPushArgs thirdPushArgs;

    public ThirdPushManage(Push push) {
        this.push = push;
    }

    /** Reads the third-party pushes from the operation's option. */
    public void setThirdPushParams() {
        // With no option there are no third-party pushes. The dialog hand-off and
        // addThirdConvertBills treat a null thirdPushArgs as none.
        this.thirdPushArgs = push.getOption() == null ? null : ThirdPushUtil.getThirdPushArgs(push.getOption());
    }

    /** Hands the third-party pushes on to the push dialog (custom parameter thirdPushArgs). */
    public void setThirdPushParams(FormShowParameter showParameter) {
        if (thirdPushArgs != null) {
            // Nothing is put when there are no third-party pushes. The dialog then gets no
            // thirdPushArgs parameter.
            showParameter.getCustomParams().put("thirdPushArgs", SerializationUtils.toJsonString(thirdPushArgs));
        }
    }

    /** The bills with a target bill of each third-party push added (once per source and target). */
    public List<ConvertBill> addThirdConvertBills(List<ConvertBill> bills) {
        // With no third-party pushes, the caller's list is returned as is, even when it is null.
        if (thirdPushArgs == null || thirdPushArgs.getPushArgsList().isEmpty()) {
            return bills;
        }
        // A non-null list is added to in place and returned. Null starts a new list.
        List<ConvertBill> all = bills == null ? new ArrayList<>() : bills;
        for (PushArgs args : thirdPushArgs.getPushArgsList()) {
            // Only bills already marked as third push count here. A normal bill with the same
            // source and target does not stop the third-party one from being added.
            boolean listed = all.stream().anyMatch(bill -> bill.getThirdPush()
                    && args.getSourceEntityNumber().equals(bill.getSourceEntityNumber())
                    && args.getTargetEntityNumber().equals(bill.getEntityNumber()));
            MainEntityType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
            // A target entity with no metadata is left out, because its display name cannot be
            // read.
            if (listed || targetType == null) {
                continue;
            }
            ConvertBill bill = new ConvertBill();
            bill.setEntityNumber(args.getTargetEntityNumber());
            bill.setEntityName(targetType.getDisplayName().toString());
            bill.setSourceEntityNumber(args.getSourceEntityNumber());
            bill.setThirdPush(true);
            all.add(bill);
        }
        return all;
    }

    /**
     * The rule key pair is built from the bill's source entity number and target entity number.
     */
    public ConvertRuleKeyPair getThirdConvertRuleKeyPair(ConvertBill bill) {
        return new ConvertRuleKeyPair(bill.getSourceEntityNumber(), bill.getEntityNumber());
    }

    /** The bill types of the rows the third party selected for the bill's push (none set left out). */
    public Set<Long> getTirdSrcBillTypeIds(ConvertBill bill) {
        Set<Long> billTypeIds = new HashSet<>();
        // Looks up the third-party push args for the bill's source and target. When none match,
        // the set stays empty.
        PushArgs args = ThirdPushArgs.getOneThirdPushArgs(thirdPushArgs.getPushArgsList(), bill.getSourceEntityNumber(),
                bill.getEntityNumber());
        if (args != null) {
            for (ListSelectedRow row : args.getSelectedRows()) {
                // Null and zero bill type ids are left out, and duplicates collapse in the set.
                if (row.getBillTypeID() != null && row.getBillTypeID() != 0L) {
                    billTypeIds.add(row.getBillTypeID());
                }
            }
        }
        return billTypeIds;
    }
}
