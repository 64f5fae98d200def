// Stand-in for the host platform's class: a data entity (a bill head or an entry row) with its
// position (bill index, row index, sub-row index) and a bag of extra values. getValue reads the
// bag; a key the bag does not hold is read from the data entity's property of that name.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this(dataEntity, dataEntityIndex, rowIndex, 0, null);
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, int subRowIndex, String entityKey) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The index of the bill the data entity belongs to. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return dataEntity != null && dataEntity.containsProperty(key) ? dataEntity.get(key) : null;
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    private DynamicObject getBill() {
        DynamicObject bill = dataEntity;
        while (bill != null && bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        return bill;
    }

    /** The key of the bill the data entity belongs to. */
    public Object getBillPkId() {
        DynamicObject bill = getBill();
        return bill == null ? null : bill.getPkValue();
    }
}
