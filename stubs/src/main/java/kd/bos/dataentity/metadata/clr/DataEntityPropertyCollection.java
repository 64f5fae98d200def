// Stand-in for the host platform's class: the ordered properties of a type, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equalsIgnoreCase(name)) {
                return prop;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The entry properties (with onlyDbProperty, those stored in the database: here all). */
    @SuppressWarnings("unchecked")
    public <T extends ICollectionProperty> List<T> getCollectionProperties(boolean onlyDbProperty) {
        List<T> entries = new ArrayList<>();
        for (IDataEntityProperty prop : this) {
            if (prop instanceof ICollectionProperty) {
                entries.add((T) prop);
            }
        }
        return entries;
    }
}
