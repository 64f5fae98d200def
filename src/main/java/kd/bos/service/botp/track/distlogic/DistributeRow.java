package kd.bos.service.botp.track.distlogic;

import java.math.BigDecimal;

/**
 * One row a total is shared among: how much it can take, and the share it got.
 */
public class DistributeRow {

    /**
     * Never null, because the constructor turns null into zero.
     */
    private BigDecimal maxAmount;

    /**
     * Zero until a logic sets it. setDistAmount stores null as given, unlike the constructor.
     */
    private BigDecimal distAmount = BigDecimal.ZERO;

    /**
     * @param maxAmount how much the row can take; null counts as zero
     */
    public DistributeRow(BigDecimal maxAmount) {
        this.maxAmount = maxAmount == null ? BigDecimal.ZERO : maxAmount;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    public BigDecimal getDistAmount() {
        return distAmount;
    }

    public void setDistAmount(BigDecimal distAmount) {
        this.distAmount = distAmount;
    }
}
