package kd.bos.designer.botp.common;

/**
 * Marks the plugins and helpers of the convert-rule designer's form (botp_convertrule); its keys
 * are written where they are used.
 */
public interface RuleFormConst {
}
