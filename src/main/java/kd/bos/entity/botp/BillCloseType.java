package kd.bos.entity.botp;

/**
 * When the whole source bill is closed after its rows are: once all rows are closed, or as soon as
 * one row is. The designer stores the ordinal, so new constants go at the end.
 */
public enum BillCloseType {
    /**
     * 全部行关闭时，关闭整单
     */
    AllRowsClosed,
    /**
     * 任意一行关闭时，关闭整单
     */
    OneRowClosed;

    /**
     * The constant stored under an ordinal; an unknown ordinal throws IllegalArgumentException.
     */
    public static BillCloseType valueOf(int value) {
        // Matched by ordinal: 0 is AllRowsClosed, 1 OneRowClosed; reordering changes what stored
        // values mean.
        for (BillCloseType type : values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("BillCloseType: " + value);
    }
}
