// Stand-in for the host platform's class: an entry (rows under the bill head).
package kd.bos.entity;

public class EntryType extends EntityType {
    private boolean mustInput;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The row number property (seq). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getSeqProperty() {
        return getProperty("seq");
    }

    /** Whether a bill must have at least one row in this entry. */
    public boolean isMustIuput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
