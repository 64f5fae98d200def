// Stand-in for the host platform's class: the link entry under a target entry, one row per
// source row (source table id, bill id and row id).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LinkEntryType extends EntryType {
    private final java.util.List<String> ctrlFieldKeys = new java.util.ArrayList<>();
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

    /**
     * The control fields of the link rows, by the key of the field of the linked entry they
     * control: "<link entry>_<field>" holds the row's share of the field's value.
     */
    public java.util.Map<String, DynamicProperty> getCtrlFieldProps() {
        return ctrlFieldProps(false);
    }

    /** The control fields' values as first converted: "<link entry>_<field>_old", by field key. */
    public java.util.Map<String, DynamicProperty> getOldCtrlFieldProps() {
        return ctrlFieldProps(true);
    }

    private java.util.Map<String, DynamicProperty> ctrlFieldProps(boolean old) {
        java.util.Map<String, DynamicProperty> props = new java.util.LinkedHashMap<>();
        for (String fieldKey : ctrlFieldKeys) {
            DynamicProperty prop = getProperty(getName() + "_" + fieldKey + (old ? "_old" : ""));
            if (prop != null) {
                props.put(fieldKey, prop);
            }
        }
        return props;
    }

    /** The keys of the linked entry's fields that the link rows control. */
    public java.util.List<String> getCtrlFieldKeys() {
        return ctrlFieldKeys;
    }
}
