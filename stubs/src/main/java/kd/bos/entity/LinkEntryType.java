// Stand-in for the host platform's class: the link entry under a target entry, one row per
// source row (source table id, bill id and row id).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }

    public DynamicProperty getSTableIdProp() {
        return getProperty(getName() + "_stableid");
    }

    public DynamicProperty getSBillIdProp() {
        return getProperty(getName() + "_sbillid");
    }

    public DynamicProperty getSIdProp() {
        return getProperty(getName() + "_sid");
    }
}
