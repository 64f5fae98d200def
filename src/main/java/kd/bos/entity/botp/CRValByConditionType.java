package kd.bos.entity.botp;

/**
 * The kind of a CRValByCondition item: taken when its condition holds, or the "others" item
 * that is always taken when no earlier item matched.
 */
public enum CRValByConditionType {
    /**
     * valueOf(int) maps back by these numbers, so each must stay distinct.
     */
    Condition(0),
    Others(1);

    private final int value;

    CRValByConditionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type whose getValue is value; an unknown value throws IllegalArgumentException.
     */
    public static CRValByConditionType valueOf(int value) {
        // This overload looks up by number; the built-in valueOf(String) still looks up by
        // constant name.
        for (CRValByConditionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown CRValByConditionType value: " + value);
    }
}
