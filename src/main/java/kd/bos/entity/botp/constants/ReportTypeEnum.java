package kd.bos.entity.botp.constants;

/**
 * The kinds of watch report; the name is the report module whose switch turns the report on.
 */
public enum ReportTypeEnum {
    /**
     * The lower-case names are the report module names, so they stay as they are.
     */
    push,
    writeback
}
