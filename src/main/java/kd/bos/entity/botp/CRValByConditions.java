package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The setting of a "value by condition" field map: its branches and the text the designer shows
 * for them.
 */
public class CRValByConditions implements Serializable {
    private static final long serialVersionUID = 6271301985302365104L;

    /**
     * Starts empty, and setItems never leaves it null.
     */
    private List<CRValByCondition> items = new ArrayList<>();

    private String description;

    /**
     * The live list of branches.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = CRValByCondition.class)
    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        // Any non-null list is kept as given, not copied, so later changes to it show here.
        this.items = items == null ? new ArrayList<>() : items;
    }

    @SimplePropertyAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
