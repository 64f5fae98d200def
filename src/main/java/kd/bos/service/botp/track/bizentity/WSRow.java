package kd.bos.service.botp.track.bizentity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A source row a write-back item writes to, with the value written: val, the amount (for an item
 * being executed: the change to make now), cVal, the value written over the field by a Cover item,
 * and realVal, the amount the target row writes to it after this operation. While the write-back
 * runs it holds the loaded source row. A row read from a snapshot also keeps the id of its
 * write-back snapshot record.
 */
public class WSRow {

    private RowId sId;

    /**
     * val and realVal start at zero and never hold null, because their setters turn null into
     * zero. cVal may be null.
     */
    private BigDecimal val = BigDecimal.ZERO;

    private Object cVal;

    private BigDecimal realVal = BigDecimal.ZERO;

    private Long wbSnapId;

    /**
     * Transient, and copy leaves it out, so the loaded row goes neither into serialized form nor
     * into copies.
     */
    private transient DynamicObject srcActiveRow;

    public RowId getSId() {
        return sId;
    }

    public void setSId(RowId sId) {
        this.sId = sId;
    }

    public BigDecimal getVal() {
        return val;
    }

    /**
     * Null counts as zero.
     */
    public void setVal(BigDecimal val) {
        this.val = val == null ? BigDecimal.ZERO : val;
    }

    public Object getCVal() {
        return cVal;
    }

    public void setCVal(Object cVal) {
        this.cVal = cVal;
    }

    public BigDecimal getRealVal() {
        return realVal;
    }

    /**
     * Null counts as zero.
     */
    public void setRealVal(BigDecimal realVal) {
        this.realVal = realVal == null ? BigDecimal.ZERO : realVal;
    }

    public Long getWbSnapId() {
        return wbSnapId;
    }

    public void setWbSnapId(Long wbSnapId) {
        this.wbSnapId = wbSnapId;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public void setSrcActiveRow(DynamicObject srcActiveRow) {
        this.srcActiveRow = srcActiveRow;
    }

    /**
     * A copy of the ids and values, without the loaded source row.
     */
    public WSRow copy() {
        // Ids and values are shared, not cloned. Calling a setter on one row afterwards does not
        // change the other.
        WSRow row = new WSRow();
        row.setSId(sId);
        row.setVal(val);
        row.setCVal(cVal);
        row.setRealVal(realVal);
        row.setWbSnapId(wbSnapId);
        return row;
    }

    @Override
    public String toString() {
        return sId + "=" + val + (cVal == null ? "" : "(" + cVal + ")");
    }
}
