/*
 * Fills a link record field with the id of the source row it came from, written as a Long. The
 * constructor builds a GetFirstValue union over a GetSourceFieldValue read of the given key,
 * copies its variables and compiles against the rule, so subclasses only choose the key.
 * calcMapValue normalizes the result to a Long, and calcAndMappingValue writes it straight into
 * the link row.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.unionmode.GetFirstValue;
import kd.bos.service.botp.convert.unionmode.IUnionMode;

/**
 * 关联记录中取自源数据行内码的字段：源单内码或源单行内码，写为 Long
 */
abstract class AbstractMappingSourceIdField extends MappingField implements IMappingLinkField {

    protected AbstractMappingSourceIdField(SingleRuleContext ruleContext, DynamicProperty fieldProp,
            String srcPKFieldKey) {
        setTargetFieldProp(fieldProp);
        IUnionMode firstValue = new GetFirstValue();
        firstValue.setValueMode(new GetSourceFieldValue(ruleContext, srcPKFieldKey));
        this.unionMode = firstValue;
        this.vars = new ArrayList<>(firstValue.getValueMode().getVars());
        compile(ruleContext);
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows) {
        Object value = super.calcMapValue(fldProperties, sourceRows);
        // Numbers are narrowed with longValue, so a BigDecimal 12.0 gives 12L.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other non-blank values are parsed as trimmed text, so " 1001 " gives 1001L; text that is
        // not a whole number makes Long.valueOf throw NumberFormatException.
        if (value != null && !value.toString().trim().isEmpty()) {
            return Long.valueOf(value.toString().trim());
        }
        // Null and blank text both give 0L, never null.
        return 0L;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
        this.targetFieldProp.setValueFast(activeRow, calcMapValue(fldProperties, sourceRows));
    }

    /**
     * This field queues no batch request: it always returns false, and calcAndMappingValue writes
     * the value directly.
     */
    @Override
    public synchronized boolean batchPreCall(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
        return false;
    }
}
