// Stand-in for the host platform's class: the main entity of a basedata type. A basedata type
// shared between orgs keeps the master row's id in its master id field (masteridType other than
// 0); one under org control names its control strategy.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private int masteridType;
    private String masteridPropName = "masterid";
    private String ctrlStrategy;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    @Override
    protected MainEntityType newInstanceOfSameKind() {
        BasedataEntityType type = new BasedataEntityType();
        type.masteridType = masteridType;
        type.masteridPropName = masteridPropName;
        type.ctrlStrategy = ctrlStrategy;
        return type;
    }

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    /** The org control strategy, or null when the basedata is not under org control. */
    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }
}
