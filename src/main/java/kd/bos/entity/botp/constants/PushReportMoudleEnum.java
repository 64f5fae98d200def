package kd.bos.entity.botp.constants;

/**
 * The parts of a push report, used as keys of the report templates collected during a push: the
 * push arguments, the link rows written, and the plugins' own report rows.
 */
public enum PushReportMoudleEnum {
    /**
     * Renaming a constant changes the key its report template is found under.
     */
    ARGS,
    LINK,
    PLUGIN
}
