// Stand-in for the host platform's class: a sub-entry (rows under an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
