// Stand-in for the host platform's class: the property of an entry row that holds its link rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryProp extends EntryProp {
    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
