package kd.bos.service.botp.constant;

/**
 * The kind of a link log row (entity botp_lk_log): D, a link between a source row and a target
 * row (or bill) that was deleted.
 */
public enum LogTypeEnum {
    /**
     * The only constant, so valueOf of any other letter throws IllegalArgumentException.
     */
    D
}
