/*
 * Rounds a batch of pending decimal-field assignments to the scale each target row needs, then
 * writes them. batchDo groups the requests by target property and builds one scale handler per
 * property from the main entity type. Each request's old value is rescaled using the property's
 * rounding mode, stored as the new value, and applied. Callers fill the list returned by
 * getRequests before calling batchDo.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.service.botp.convert.getscale.IGetScale;

/**
 * 批量设置数值字段值
 */
public class BatchDecimalFieldSetValue {
    private BillEntityType mainType;

    /**
     * Live list with no copy made, so callers add requests to it directly.
     */
    private List<DecimalFieldSetValueRequest> requests = new ArrayList<>();

    public BatchDecimalFieldSetValue(BillEntityType mainType) {
        this.mainType = mainType;
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    public List<DecimalFieldSetValueRequest> getRequests() {
        return requests;
    }

    public void batchDo() {
        // Grouping by property means IGetScale.create runs once per distinct field rather than
        // once per request; HashMap order leaves the order in which fields are handled
        // unspecified.
        Map<DecimalProp, List<DecimalFieldSetValueRequest>> fields =
                new HashMap<DecimalProp, List<DecimalFieldSetValueRequest>>();
        for (DecimalFieldSetValueRequest request : requests) {
            DecimalProp field = request.getTargetFieldProp();
            if (!fields.containsKey(field)) {
                fields.put(field, new ArrayList<>());
            }
            fields.get(field).add(request);
        }

        // 处理各目标字段
        for (Map.Entry<DecimalProp, List<DecimalFieldSetValueRequest>> entry : fields.entrySet()) {
            setOneFieldScale(entry.getKey(), entry.getValue());
        }
    }

    private void setOneFieldScale(DecimalProp prop, List<DecimalFieldSetValueRequest> requests) {
        IGetScale getScaleHandler = IGetScale.create(mainType, prop);
        for (DecimalFieldSetValueRequest request : requests) {
            BigDecimal fldValue = request.getOldValue();
            int scale = getScaleHandler.getScale(request.getActiveRow());
            // The old value must be non-null. Example with HALF_UP: 1.23456 at scale 2 becomes
            // 1.23, while 1.2 at scale 4 becomes 1.2000.
            fldValue = fldValue.setScale(scale, prop.getRoundingMode());
            request.setNewValue(fldValue);
            request.setValue();
        }
    }
}
