package kd.bos.entity.botp;

/**
 * How the values of several source rows merged into one target row are combined. Date_Max and
 * Date_Min are the date forms of Max and Min that the runtime picks for date fields. The designer
 * stores getValue (equal to the ordinal) as text.
 */
public enum FieldSumType {
    /**
     * The designer stores these numbers, so keep them fixed. valueOf maps them back and throws on
     * any other value, for example 9.
     */
    First(0),
    Sum(1),
    Average(2),
    Count(3),
    Max(4),
    Min(5),
    Join(6),
    Date_Max(7),
    Date_Min(8);

    private final int value;

    FieldSumType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type whose getValue is value; an unknown value throws IllegalArgumentException.
     */
    public static FieldSumType valueOf(int value) {
        for (FieldSumType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown FieldSumType value: " + value);
    }
}
