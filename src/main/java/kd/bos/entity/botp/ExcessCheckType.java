package kd.bos.entity.botp;

/**
 * How a write-back limits the amount written to a source row. The designer stores the ordinal, so
 * new constants go at the end.
 */
public enum ExcessCheckType {
    /**
     * 允许超额：不检查
     */
    CanExcellAlways,
    /**
     * 允许超额一次：检查条件时，条件中被反写的字段先扣除本次反写量（即只看反写前的值）
     */
    CanExcessOneTime,
    /**
     * 按条件选择：模式选择条件成立时用成立模式，否则用失败模式
     */
    SelectByFormula,
    /**
     * 严格控制：按反写后的值检查超额条件
     */
    StrictControl;

    /**
     * The constant stored under an ordinal; an unknown ordinal throws IllegalArgumentException.
     */
    public static ExcessCheckType valueOf(int value) {
        // The stored ordinal depends on declaration order, so reordering the constants changes
        // what saved rules mean.
        for (ExcessCheckType type : values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("ExcessCheckType: " + value);
    }
}
