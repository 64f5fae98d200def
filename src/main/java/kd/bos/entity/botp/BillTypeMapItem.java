package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * One row of the bill type map: which source bill types it covers (sourceType "All", "Others",
 * or "Spec" with sourceBillTypeId), how they may be pushed (pushType; "Spec" and "NoSpec" name a
 * target bill type in targetBillTypeId, other push types keep it 0). The names are display text
 * filled by the designer.
 */
public class BillTypeMapItem implements Serializable {
    /**
     * Changing this breaks Java deserialization of items serialized before.
     */
    private static final long serialVersionUID = -5702213478460290327L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    public static final String SOURCETYPE_ALL = "All";

    public static final String SOURCETYPE_OTHERS = "Others";

    /**
     * Source and push types share the text "Spec"; which field holds it decides its meaning.
     */
    public static final String SOURCETYPE_SPEC = "Spec";

    public static final String PUSHTYPE_SPEC = "Spec";

    public static final String PUSHTYPE_NOSPEC = "NoSpec";

    private String id;

    private int seq;

    /**
     * New items default to Spec, so they need a source bill type id before the check passes.
     */
    private String sourceType = SOURCETYPE_SPEC;

    /**
     * 0 means no bill type chosen; the check reports it for Spec rows.
     */
    private long sourceBillTypeId;

    private String sourceBillTypeName;

    private String pushType;

    /**
     * 0 means none; toString then leaves out the target part, and the check reports it for Spec
     * and NoSpec rows.
     */
    private long targetBillTypeId;

    private String targetBillTypeName;

    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @SimplePropertyAttribute
    public long getSourceBillTypeId() {
        return sourceBillTypeId;
    }

    public void setSourceBillTypeId(long sourceBillTypeId) {
        this.sourceBillTypeId = sourceBillTypeId;
    }

    @SimplePropertyAttribute
    public String getSourceBillTypeName() {
        return sourceBillTypeName;
    }

    public void setSourceBillTypeName(String sourceBillTypeName) {
        this.sourceBillTypeName = sourceBillTypeName;
    }

    @SimplePropertyAttribute
    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    @SimplePropertyAttribute
    public long getTargetBillTypeId() {
        return targetBillTypeId;
    }

    public void setTargetBillTypeId(long targetBillTypeId) {
        this.targetBillTypeId = targetBillTypeId;
    }

    @SimplePropertyAttribute
    public String getTargetBillTypeName() {
        return targetBillTypeName;
    }

    public void setTargetBillTypeName(String targetBillTypeName) {
        this.targetBillTypeName = targetBillTypeName;
    }

    /**
     * Whether the push type names a target bill type ("Spec" or "NoSpec", any case).
     */
    boolean isTargetTypeNeeded() {
        // Case is ignored here as in the parser, so "spec" counts as "Spec".
        return StringUtils.equalsIgnoreCase(pushType, PUSHTYPE_SPEC) || StringUtils.equalsIgnoreCase(pushType, PUSHTYPE_NOSPEC);
    }

    /**
     * The row description the designer shows, e.g. "源单单据类型：所有单据类型；下推方式：Spec；目标单单据类型：标准订单".
     * A bill type without a name is shown by its id.
     */
    @Override
    public String toString() {
        String source;
        // Any source type other than All or Others, blank included, is shown as a specific bill
        // type.
        if (StringUtils.equalsIgnoreCase(sourceType, SOURCETYPE_ALL)) {
            source = ResManager.loadKDString("所有单据类型", "BillTypeMapItem_0", BOS_ENTITY_CORE);
        } else if (StringUtils.equalsIgnoreCase(sourceType, SOURCETYPE_OTHERS)) {
            source = ResManager.loadKDString("其他单据类型", "BillTypeMapItem_1", BOS_ENTITY_CORE);
        } else {
            // Example: id 1001 without a name shows as "1001".
            source = StringUtils.isBlank(sourceBillTypeName) ? String.valueOf(sourceBillTypeId) : sourceBillTypeName;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("源单单据类型：%s", "BillTypeMapItem_2", BOS_ENTITY_CORE), source));
        // A null push type shows as empty text.
        sb.append(String.format(ResManager.loadKDString("；下推方式：%s", "BillTypeMapItem_3", BOS_ENTITY_CORE),
                pushType == null ? "" : pushType));
        // The target part follows the id alone, not the push type, so a nonzero id shows even
        // under push type All.
        if (targetBillTypeId != 0L) {
            String target = StringUtils.isBlank(targetBillTypeName) ? String.valueOf(targetBillTypeId) : targetBillTypeName;
            sb.append(String.format(ResManager.loadKDString("；目标单单据类型：%s", "BillTypeMapItem_4", BOS_ENTITY_CORE), target));
        }
        return sb.toString();
    }
}
