// Stand-in for the host platform's class: shows a bill's page: a new bill (ADDNEW, from the page
// data cached under cachePageId when there is any) or the saved bill pkId (EDIT, VIEW).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private OperationStatus status = OperationStatus.ADDNEW;
    private Object pkId;
    private String cachePageId;
    private BillOperationStatus billStatus;

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getCachePageId() {
        return cachePageId;
    }

    public void setCachePageId(String cachePageId) {
        this.cachePageId = cachePageId;
    }

    /** The state the page shows its bill in (saved, submitted, audited). */
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
