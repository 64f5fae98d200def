package kd.bos.entity.botp;

/**
 * How source bills (or entry rows) are grouped into target bills (or rows): one per source, one
 * per distinct value of the group-by fields, or all into one. The designer stores getValue (equal
 * to the ordinal) as text.
 */
public enum GroupByMode {
    /**
     * These numbers are stored as text, and valueOf throws on an unknown one. Keep the values
     * fixed and add new modes at the end.
     */
    OneToOne(0),
    GroupByField(1),
    AllInOne(2);

    private final int value;

    GroupByMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The mode whose getValue is value; an unknown value throws IllegalArgumentException.
     */
    public static GroupByMode valueOf(int value) {
        for (GroupByMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown GroupByMode value: " + value);
    }
}
