// Stand-in for the host platform's enum: the state a bill's page shows its bill in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    /** The status as the client knows it (its place in the list). */
    public int getValue() {
        return ordinal();
    }
}
