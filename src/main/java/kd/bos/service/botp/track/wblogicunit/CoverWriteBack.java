package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;

/**
 * 覆盖：the cover value is written over the field, whatever it held.
 */
public class CoverWriteBack extends AbstractWriteBack {

    @Override
    protected Object calcNewValue(Object oldValue, BigDecimal val, Object cVal, int scale) {
        // cVal is returned as is: it is not rounded, and oldValue, val and scale play no part.
        return cVal;
    }
}
