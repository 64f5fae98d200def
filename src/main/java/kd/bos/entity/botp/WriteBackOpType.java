package kd.bos.entity.botp;

/**
 * When a write-back rule runs: when the target bill is saved, or only when it is audited. The
 * designer stores the ordinal, so new constants go at the end.
 */
public enum WriteBackOpType {
    /**
     * 保存时反写
     */
    Save,
    /**
     * 审核时反写
     */
    Audit;

    /**
     * The constant stored under an ordinal; an unknown ordinal throws IllegalArgumentException.
     */
    public static WriteBackOpType valueOf(int value) {
        for (WriteBackOpType type : values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        // A negative or too large ordinal, e.g. 2, ends here; the method never returns null.
        throw new IllegalArgumentException("WriteBackOpType: " + value);
    }
}
