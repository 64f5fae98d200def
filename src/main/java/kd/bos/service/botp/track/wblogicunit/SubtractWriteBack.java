package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;

/**
 * 扣减：the value (rounded to the scale) is subtracted from the field.
 */
public class SubtractWriteBack extends AbstractWriteBack {

    @Override
    protected Object calcNewValue(Object oldValue, BigDecimal val, Object cVal, int scale) {
        return toDecimal(oldValue).subtract(round(val, scale));
    }
}
