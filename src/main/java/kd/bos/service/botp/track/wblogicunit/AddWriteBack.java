package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;

/**
 * 累加：the value (rounded to the scale) is added to the field.
 */
public class AddWriteBack extends AbstractWriteBack {

    @Override
    protected Object calcNewValue(Object oldValue, BigDecimal val, Object cVal, int scale) {
        // Example: old 10 plus val 2.3456 at scale 2 gives 12.35.
        return toDecimal(oldValue).add(round(val, scale));
    }
}
