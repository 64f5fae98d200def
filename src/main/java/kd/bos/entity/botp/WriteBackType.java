package kd.bos.entity.botp;

/**
 * How the computed value is written to the source commit field: added to it, subtracted from it,
 * or written over it (any field type; the other two need a number field). The designer stores the
 * ordinal, so new constants go at the end.
 */
public enum WriteBackType {
    /**
     * 累加
     */
    Add,
    /**
     * 扣减
     */
    Subtract,
    /**
     * 覆盖
     */
    Cover;

    /**
     * The constant stored under an ordinal; an unknown ordinal throws IllegalArgumentException.
     */
    public static WriteBackType valueOf(int value) {
        // The ordinals are 0 Add, 1 Subtract and 2 Cover, so reordering changes what stored values
        // mean.
        for (WriteBackType type : values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        // An ordinal of 3 or -1 ends here; null is never returned.
        throw new IllegalArgumentException("WriteBackType: " + value);
    }
}
