// Stand-in for the host platform's class: an entry (rows under the bill head).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
