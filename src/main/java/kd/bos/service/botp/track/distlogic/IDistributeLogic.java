package kd.bos.service.botp.track.distlogic;

import java.math.BigDecimal;
import java.util.List;

/**
 * Splits a total amount over a list of rows; each row says how much it can take, and after
 * Distribute() each row holds its share.
 */
public interface IDistributeLogic {

    /**
     * The rows to share the total among, in the order they are served; a live list.
     */
    List<DistributeRow> getDistributeRows();

    /**
     * Set this before Distribute. Distribute writes the shares into the rows in place.
     */
    void setTotalAmount(BigDecimal totalAmount);

    /**
     * Computes each row's share (DistributeRow.getDistAmount()).
     */
    void Distribute();
}
