// Stand-in for the host platform's enum: the status a bill's page opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
