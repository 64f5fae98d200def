package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The arguments of a convert event about the target bills being built: the target bills with
 * their entry rows (grouped by entity key; each row knows its source rows under "ConvertSource")
 * and the properties of the loaded source fields, by full field name (entryentity.qty).
 */
public abstract class AbstractConvertTargetEventArgs {
    /**
     * Not final, but its setter is protected, so only a subclass can let plugins replace the set,
     * as AfterConvertEventArgs does.
     */
    private ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    protected AbstractConvertTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
            Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    protected void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    @Override
    public String toString() {
        // Prints only the loaded field names, not the property objects; a null map prints as an
        // empty list.
        return getClass().getSimpleName() + " " + (fldProperties == null ? "[]" : fldProperties.keySet());
    }
}
