package kd.bos.entity.botp;

/**
 * How a field map gets its value: copy a source field, evaluate a formula over the source row,
 * take the formula of the first matching condition, or a constant. The designer stores getValue
 * (equal to the ordinal) as text.
 */
public enum FieldConvertType {
    /**
     * These numbers are what the designer stores. Keep them fixed and unique, since valueOf
     * returns the constant whose value matches.
     */
    SourceField(0),
    Formula(1),
    ByCondition(2),
    CONSTANT(3);

    private final int value;

    FieldConvertType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type whose getValue is value; an unknown value throws IllegalArgumentException.
     */
    public static FieldConvertType valueOf(int value) {
        for (FieldConvertType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown FieldConvertType value: " + value);
    }
}
