package kd.bos.service.botp.convert.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.unionmode.GetFirstValue;
import kd.bos.service.botp.convert.unionmode.IUnionMode;
import kd.bos.service.botp.track.wblogicunit.AbstractWriteBack;

/**
 * 关联控制字段：目标行上受控字段（如数量）从一个源数据行得到的值，记入关联记录。
 * <p>
 * The value is computed from one source row by the target field's own field map. It is written
 * to the link row twice: the old control field keeps what the source row gave at conversion, the
 * new control field the share of the target row's value that the link holds now (at conversion
 * the same; the tracker redistributes it later). The target row's field then holds the sum of the
 * old values.
 */
public class MappingCtrlField extends MappingField implements IMappingLinkField {

    private final DynamicProperty oldCtrlProp;

    private final DynamicProperty newCtrlProp;

    private final String ctrlFieldKey;

    public MappingCtrlField(SingleRuleContext ruleContext, DynamicProperty oldCtrlProp, DynamicProperty newCtrlProp,
            FieldMapItem fieldMapItem) {
        this.oldCtrlProp = oldCtrlProp;
        this.newCtrlProp = newCtrlProp;
        // The key names the controlled field on the target row, not the link entry's field.
        this.ctrlFieldKey = fieldMapItem.getTargetFieldKey();
        this.fieldMapItem = fieldMapItem;
        // Inherited code that writes the target field writes the new control field.
        setTargetFieldProp(newCtrlProp);
        // The default value of the target field itself stands in when the map gives none.
        IDataEntityProperty ctrlFieldProp = ruleContext.getContext().getTargetMainType().findProperty(ctrlFieldKey);
        // When the target main type has no such field, or it is not a DynamicProperty, the new
        // control field's default is used.
        DynamicProperty defaultProp = ctrlFieldProp instanceof DynamicProperty ? (DynamicProperty) ctrlFieldProp
                : newCtrlProp;
        IUnionMode firstValue = new GetFirstValue();
        // The value mode comes from the target field's own field map, so the link holds what that
        // map would have given.
        firstValue.setValueMode(IGetValueMode.create(ruleContext, fieldMapItem, defaultProp));
        this.unionMode = firstValue;
        // The list is copied so it can change without touching the value mode's list.
        this.vars = new ArrayList<>(firstValue.getValueMode().getVars());
        compile(ruleContext);
    }

    /**
     * The key of the controlled field on the target row.
     */
    public String getCtrlFieldKey() {
        return ctrlFieldKey;
    }

    /**
     * The link entry's field that keeps the value at conversion.
     */
    public DynamicProperty getOldCtrlProp() {
        return oldCtrlProp;
    }

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows) {
        // Every control value is handled as a decimal from here on.
        return AbstractWriteBack.toDecimal(super.calcMapValue(fldProperties, sourceRows));
    }

    /**
     * Writes the old control value at once (the link action reads it back to sum the target
     * row's value); the new control value goes through the unit conversion batch when the manager
     * has one, and is written at once otherwise.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
        // This cast relies on the override above, which always goes through toDecimal.
        BigDecimal value = (BigDecimal) calcMapValue(fldProperties, sourceRows);
        // The old value is set before the batch branch, because the target row's sum is read from
        // it whether or not unit conversion is pending.
        oldCtrlProp.setValueFast(activeRow, value);
        if (batchRequestManager != null && batchRequestManager.getBatchUnitConvert() != null) {
            // The new value is set later, once the batch has run; until then this row's new
            // control field is not set by this call.
            batchRequestManager.getBatchUnitConvert().addRequest(activeRow, newCtrlProp, value);
        } else {
            newCtrlProp.setValueFast(activeRow, value);
        }
    }

    @Override
    public synchronized boolean batchPreCall(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
        // There is nothing to prepare before the batch; the request is added in
        // calcAndMappingValue.
        return false;
    }
}
