package kd.bos.entity.botp;

/**
 * How a written amount is spread over several source rows.
 */
public enum DistributeType {
    /**
     * 自上而下，按行顺序依次分配
     */
    TopDown
}
