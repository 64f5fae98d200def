// Stand-in for the host platform's class: a decimal number field.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalProp extends FieldProp {
    private final RoundingMode roundingMode = RoundingMode.HALF_UP;

    private int scale = 10;

    private String controlPropName;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    /** The number of decimals the field keeps when no control field gives one. */
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The key of the field (a currency or unit) whose precision decides this field's scale. */
    public String getControlPropName() {
        return controlPropName;
    }
}
