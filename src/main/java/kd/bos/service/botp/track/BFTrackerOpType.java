package kd.bos.service.botp.track;

/**
 * 业务流（关联、反写）操作类型：决定目标单本次操作如何记录关联与反写源单
 */
public enum BFTrackerOpType {
    /** 未知操作：不关联、不反写 */
    Unknown(0),
    /** 暂存 */
    Draft(1),
    /** 保存（提交、撤销提交同此） */
    Save(2),
    /** 审核 */
    Audit(3),
    /** 反审核 */
    UnAudit(4),
    /** 生效（解除失效） */
    UnCancel(5),
    /** 失效，保留关联关系 */
    Cancel(6),
    /** 删除（或不保留关联关系的失效） */
    Delete(7);

    /**
     * The stored code, not the ordinal, is what valueOf(int) matches, so reordering the constants
     * leaves the codes unchanged.
     */
    private final int value;

    BFTrackerOpType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with the given value; an unknown value gives Unknown.
     */
    public static BFTrackerOpType valueOf(int value) {
        for (BFTrackerOpType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
