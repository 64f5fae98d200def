/*
 * Averages the numeric values of the counted source rows, as getDistinctRowValues returns them,
 * and skips values that toDecimal cannot read.
 */
package kd.bos.service.botp.convert.unionmode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“平均值”：有数值的源数据行的平均数（没有数值时为 0）；
 * the target field's scale is applied when the value is written.
 */
public class GetAverageValue extends AbstractAggregateUnionMode {

    /**
     * Digits kept after the point in the division, before trailing zeros are stripped.
     */
    private static final int SCALE = 10;

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            BigDecimal decimal = toDecimal(value);
            if (decimal != null) {
                sum = sum.add(decimal);
                count++;
            }
        }
        // When there are no numbers the result is 0, not null, and no division by zero is
        // attempted.
        if (count == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal average = sum.divide(BigDecimal.valueOf(count), SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can give a negative scale (e.g. 10 and 30 average 20, stored as
        // 2E+1); setScale(0) turns it back into plain 20, while 1 and 2 give 1.5.
        return average.scale() < 0 ? average.setScale(0) : average;
    }
}
