package kd.bos.service.botp.convert.batchrequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;

/**
 * 批量写入关联记录的控制字段值（关联记录创建完成后一次写入）。
 * The values are those of the target rows' controlled fields; the module keeps no unit
 * conversion of its own, so each value is written as the mapping computed it.
 */
public class BatchUnitConvert {

    /**
     * The bill type is only stored and handed back; batchDo does not use it.
     */
    private final BillEntityType mainType;

    /**
     * Requests stay queued until batchDo, in the order they were added.
     */
    private final List<Request> requests = new ArrayList<>();

    public BatchUnitConvert(BillEntityType mainType) {
        this.mainType = mainType;
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    /**
     * Queues writing value into prop of the link row.
     */
    public void addRequest(DynamicObject activeRow, DynamicProperty prop, BigDecimal value) {
        requests.add(new Request(activeRow, prop, value));
    }

    /**
     * Writes every queued value, in the order queued, and empties the queue.
     */
    public void batchDo() {
        // Writes run in queue order, so when two requests name the same row and property, the
        // later value is the one that stays.
        for (Request request : requests) {
            request.prop.setValueFast(request.activeRow, request.value);
        }
        // Emptied after the writes, so a second batchDo writes nothing again.
        requests.clear();
    }

    private static final class Request {
        private final DynamicObject activeRow;
        private final DynamicProperty prop;
        private final BigDecimal value;

        Request(DynamicObject activeRow, DynamicProperty prop, BigDecimal value) {
            this.activeRow = activeRow;
            this.prop = prop;
            this.value = value;
        }
    }
}
