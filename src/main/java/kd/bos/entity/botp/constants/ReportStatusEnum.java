package kd.bos.entity.botp.constants;

/**
 * The status stored with the header of a watch report: Z for a conversion (push) report, D for a
 * write-back report written when the target bill's data is saved.
 */
public enum ReportStatusEnum {
    /**
     * The stored status is one of these letters, so renaming one changes what is stored.
     */
    Z,
    D
}
