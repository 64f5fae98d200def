/*
 * Merges a field into one comma-joined text built from the values getDistinctRowValues yields.
 * Localized text is read in the current locale, referenced data gives its primary key, decimals
 * give plain digits, and any other value gives its toString.
 */
package kd.bos.service.botp.convert.unionmode;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“连接”：各源数据行的文本，去掉空白与重复后以逗号连接
 */
public class GetJoinValue extends AbstractAggregateUnionMode {

    private static final String SEPARATOR = ",";

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // A LinkedHashSet keeps first-seen order and drops texts that repeat after trimming.
        Set<String> texts = new LinkedHashSet<>();
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            String text;
            if (value instanceof ILocaleString) {
                text = ((ILocaleString) value).getLocaleValue();
            } else if (value instanceof DynamicObject) {
                text = String.valueOf(((DynamicObject) value).getPkValue());
            } else if (value instanceof BigDecimal) {
                // Trailing zeros go, so 12.500 gives "12.5"; toPlainString keeps 100, which strips
                // to 1E+2, as "100".
                text = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            } else {
                text = value.toString();
            }
            // Blank texts are dropped, so with nothing left the result is an empty string, not
            // null.
            if (text != null && !text.trim().isEmpty()) {
                texts.add(text.trim());
            }
        }
        return String.join(SEPARATOR, texts);
    }
}
