package kd.bos.service.botp.track.getvaluemode;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * A variable of a write-back formula or condition: its text as written (e.g. qty, entryentity.qty
 * or org.number), the text split at its dots, and the field it reads. The property given is the
 * one the first part names; when that is an entry (entryentity.qty, entryentity.subentry.qty) the
 * field is looked up in it, so getFieldProp() is the field itself. A reference field keeps its own
 * property (org for org.number).
 */
public class FieldVariable {

    private String var;

    private String[] keyItems;

    private IDataEntityProperty fieldProp;

    public FieldVariable(String var, String[] keyItems, IDataEntityProperty fieldProp) {
        this.var = var;
        this.keyItems = keyItems;
        this.fieldProp = resolveField(fieldProp, keyItems);
    }

    public String getVar() {
        return var;
    }

    /**
     * The field the variable reads.
     */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    private static IDataEntityProperty resolveField(IDataEntityProperty prop, String[] keyItems) {
        IDataEntityProperty current = prop;
        int i = 1;
        // Index 0 named prop itself, so the walk starts at 1. It stops at the first property that
        // is not an entry, so org.number keeps org.
        while (current instanceof DynamicCollectionProperty && keyItems != null && i < keyItems.length) {
            IDataEntityType itemType = ((DynamicCollectionProperty) current).getItemType();
            IDataEntityProperty next = itemType == null ? null : itemType.getProperties().get(keyItems[i]);
            if (next == null) {
                // An unknown name anywhere in the path falls back to the first property, not to
                // the part resolved so far. For example, entryentity.xyz yields entryentity.
                return prop;
            }
            current = next;
            i++;
        }
        return current;
    }

    @Override
    public String toString() {
        return var;
    }
}
