package kd.bos.designer.botp.common;

/**
 * Marks the plugins and helpers of the write-back rule editor's form (botp_writebackruleedit); its
 * keys are written where they are used.
 */
public interface WBRuleFormConst {
}
