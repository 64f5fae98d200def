// Stand-in for the host platform's class: the head entity of a bill type, naming its bill number,
// bill type and bill status fields.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billType;
    private String billStatus;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    @Override
    protected MainEntityType newInstanceOfSameKind() {
        BillEntityType type = new BillEntityType();
        type.billNo = billNo;
        type.billType = billType;
        type.billStatus = billStatus;
        return type;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
