// Stand-in for the host platform's class: the type field of an item-class reference: one combo
// value (its combo items) per basedata type it may reference.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemClassTypeProp extends ComboProp {
    private List<String> baseEntityIds = new ArrayList<>();
    private final Map<String, String> itemTypes = new LinkedHashMap<>();

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }

    /** The basedata type number of each combo value. */
    public Map<String, String> getItemTypes() {
        return itemTypes;
    }
}
