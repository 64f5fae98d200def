package kd.bos.service.botp.track.bizentity;

/**
 * The links of one target bill (for one link entry): its bill id and its rows, by link.
 */
public class Sheet {

    private Long billId;

    /**
     * Built with this sheet as its owner. It is never replaced, so every caller of getRows shares
     * the same rows object.
     */
    private Rows rows = new Rows(this);

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Rows getRows() {
        return rows;
    }

    @Override
    public String toString() {
        return billId + ":" + rows.values();
    }
}
