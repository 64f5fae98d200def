/*
 * Sets reference-bill fields on target rows in one pass: callers queue requests through
 * getRequests, then batchDo groups them by target field, turns each id into the key type of the
 * referenced bill, loads all non-empty ids of a field with one cache call and writes the loaded
 * bill, the bare id or null into each row. The queue is emptied after each batchDo.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批量设置引用单据字段：按字段把被引用的单据一次加载，写入各目标行。
 * A referenced bill that cannot be loaded leaves its id in the field; bills carry no org
 * assignment in this module, so the batch does not fail.
 */
public class BatchRefBillFieldSetValue {

    private List<RefBillFieldSetValueRequest> requests = new ArrayList<>();

    private boolean fail = false;

    public List<RefBillFieldSetValueRequest> getRequests() {
        return requests;
    }

    public boolean isFail() {
        return fail;
    }

    public void batchDo() {
        // Requests for the same target field share one load; the LinkedHashMap handles fields in
        // the order their first request was queued.
        Map<RefBillProp, List<RefBillFieldSetValueRequest>> fields = new LinkedHashMap<>();
        for (RefBillFieldSetValueRequest request : requests) {
            fields.computeIfAbsent(request.getTargetFieldProp(), key -> new ArrayList<>()).add(request);
        }
        for (Map.Entry<RefBillProp, List<RefBillFieldSetValueRequest>> entry : fields.entrySet()) {
            setFieldValue(entry.getKey(), entry.getValue());
        }
        // Clearing the queue means that calling batchDo again without new requests writes nothing.
        requests.clear();
    }

    private void setFieldValue(RefBillProp prop, List<RefBillFieldSetValueRequest> fieldRequests) {
        DynamicObjectType refType = prop.getDynamicComplexPropertyType();
        Set<Object> ids = new LinkedHashSet<>();
        for (RefBillFieldSetValueRequest request : fieldRequests) {
            if (refType != null) {
                // The id is normalised before it is collected, so the same id given as text,
                // Integer or Long becomes one entry in ids and is written back to the request.
                request.setRefId(toKey(refType, request.getRefId()));
            }
            // Empty ids are kept out of the load but are still handled below, where they clear the
            // field.
            if (!IValidatorHanlder.EMPTY_VALUE.compareValue(request.getRefId())) {
                ids.add(request.getRefId());
            }
        }
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        // Only a MainEntityType can be loaded. For any other type, or when every id is empty,
        // bills stays empty and each id is written as it is.
        if (refType instanceof MainEntityType && !ids.isEmpty()) {
            bills = BusinessDataServiceHelper.loadFromCache(ids.toArray(), (MainEntityType) refType);
        }
        for (RefBillFieldSetValueRequest request : fieldRequests) {
            Object id = request.getRefId();
            if (IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
                prop.setValueFast(request.getActiveRow(), null);
            } else {
                DynamicObject bill = bills.get(id);
                // A bill that the cache call does not return leaves its id in the field.
                prop.setValueFast(request.getActiveRow(), bill == null ? id : bill);
            }
        }
    }

    /**
     * The id as the key type of the referenced bill (a number id as Long).
     */
    private static Object toKey(DynamicObjectType refType, Object id) {
        // A DynamicObject passed as the id is replaced by its primary key value.
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getPkValue();
        }
        if (id == null || refType.getPrimaryKey() == null) {
            return id;
        }
        Class<?> pkType = refType.getPrimaryKey().getPropertyType();
        if ((pkType == Long.class || pkType == long.class) && !(id instanceof Long)) {
            if (id instanceof Number) {
                return ((Number) id).longValue();
            }
            String text = id.toString().trim();
            // For example, " 42 " becomes 42L, an Integer 7 becomes 7L and blank text becomes 0L;
            // non-numeric text makes Long.valueOf throw NumberFormatException out of batchDo.
            return text.isEmpty() ? 0L : Long.valueOf(text);
        }
        return id;
    }
}
