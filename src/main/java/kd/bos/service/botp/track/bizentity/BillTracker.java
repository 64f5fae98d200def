package kd.bos.service.botp.track.bizentity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.track.helper.TrackerTypes;

/**
 * A row of the bill tracker: the link of a target bill to a source bill (their head table ids and
 * bill ids) and when it was made. It is a data entity of the bill tracker type
 * (TrackerTypes.getBillTrackerType()), saved and deleted as such; its fields are found by column.
 */
public class BillTracker extends DynamicObject {

    public BillTracker(DynamicObjectType billTrackerType) {
        super(billTrackerType);
    }

    /**
     * A new row with the given ids, created now; its id is given when it is saved.
     */
    public static BillTracker create(DynamicObjectType billTrackerType, Long sTableId, Long sBillId, Long tTableId,
            Long tBillId) {
        BillTracker tracker = new BillTracker(billTrackerType);
        tracker.setSTableId(sTableId);
        tracker.setSBillId(sBillId);
        tracker.setTTableId(tTableId);
        tracker.setTBillId(tBillId);
        // The creation time is taken from the clock when create is called, not when the row is
        // saved.
        tracker.setCreateTime(new Date());
        return tracker;
    }

    /**
     * A typed copy of a row read as a plain data entity of the bill tracker type.
     */
    public static BillTracker of(DynamicObject row) {
        // A row that is already typed is returned as is, not copied.
        if (row instanceof BillTracker) {
            return (BillTracker) row;
        }
        // The copy keeps the row's type, stored values and from-database flag, so saving handles
        // it the same way as the row it was read from.
        BillTracker tracker = new BillTracker(row.getDataEntityType());
        tracker.getDataStorage().putAll(row.getDataStorage());
        tracker.getDataEntityState().setFromDatabase(row.getDataEntityState().getFromDatabase());
        return tracker;
    }

    public Long getId() {
        return toLong(getPkValue());
    }

    public Long getSTableId() {
        return toLong(getValue(TrackerTypes.BT_STABLEID));
    }

    public void setSTableId(Long value) {
        setValue(TrackerTypes.BT_STABLEID, value);
    }

    public Long getSBillId() {
        return toLong(getValue(TrackerTypes.BT_SBILLID));
    }

    public void setSBillId(Long value) {
        setValue(TrackerTypes.BT_SBILLID, value);
    }

    public Long getTTableId() {
        return toLong(getValue(TrackerTypes.BT_TTABLEID));
    }

    public void setTTableId(Long value) {
        setValue(TrackerTypes.BT_TTABLEID, value);
    }

    public Long getTBillId() {
        return toLong(getValue(TrackerTypes.BT_TBILLID));
    }

    public void setTBillId(Long value) {
        setValue(TrackerTypes.BT_TBILLID, value);
    }

    public void setCreateTime(Date value) {
        setValue(TrackerTypes.BT_CREATETIME, value);
    }

    private Object getValue(String column) {
        // Fields are found by column on every call. On a type lacking the column, reads give null
        // and writes are ignored.
        DynamicProperty prop = TrackerTypes.findProperty(getDataEntityType(), column);
        return prop == null ? null : prop.getValue(this);
    }

    private void setValue(String column, Object value) {
        DynamicProperty prop = TrackerTypes.findProperty(getDataEntityType(), column);
        if (prop != null) {
            prop.setValue(this, value);
        }
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers are narrowed to long and anything else is parsed from its string form, e.g.
        // "123" gives 123. Non-numeric text throws NumberFormatException.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }
}
