package kd.bos.service.botp.track.distlogic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Distributes top down: the rows are served in their order, each taking as much of what is left
 * as it can take, and the last row takes whatever is still left (so the shares always add up to
 * the total). Example: total 80 over rows that can take 60 and 40 gives 60 and 20; total 120 gives
 * 60 and 60. A negative total is shared the same way by its size, each share negative; a row
 * whose capacity has the other sign can take nothing.
 */
public class TopDownLogic implements IDistributeLogic {

    private List<DistributeRow> distributeRows = new ArrayList<>();

    private BigDecimal totalAmount = BigDecimal.ZERO;

    @Override
    public List<DistributeRow> getDistributeRows() {
        return distributeRows;
    }

    @Override
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount == null ? BigDecimal.ZERO : totalAmount;
    }

    @Override
    public void Distribute() {
        // With no rows there is nothing to share, and the total goes nowhere.
        if (distributeRows.isEmpty()) {
            return;
        }
        // Zero counts as positive, so a zero total gives every row zero.
        int sign = totalAmount.signum() < 0 ? -1 : 1;
        // Works on sizes: what is left and what each row can take, both counted in the total's
        // direction.
        BigDecimal left = totalAmount.abs();
        int last = distributeRows.size() - 1;
        // A single row skips the loop and takes the whole total.
        for (int i = 0; i < last; i++) {
            DistributeRow row = distributeRows.get(i);
            // Capacity in the total's direction. For a total of -80, a row that can take -60
            // counts as 60.
            BigDecimal capacity = row.getMaxAmount().multiply(BigDecimal.valueOf(sign));
            if (capacity.signum() < 0) {
                capacity = BigDecimal.ZERO;
            }
            BigDecimal share = left.min(capacity);
            row.setDistAmount(sign < 0 ? share.negate() : share);
            left = left.subtract(share);
        }
        // The last row's own capacity is never read. It takes the rest even beyond its limit or
        // against its sign.
        distributeRows.get(last).setDistAmount(sign < 0 ? left.negate() : left);
    }
}
