// Stand-in for the host platform's enum: the standard values of a bill's status field.
package kd.bos.entity.validate;

public enum BillStatus {
    /** Saved (temporary). */
    A,
    /** Submitted. */
    B,
    /** Audited. */
    C,
    /** No status yet (a new bill). */
    Z
}
