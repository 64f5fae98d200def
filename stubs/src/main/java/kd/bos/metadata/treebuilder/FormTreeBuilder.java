// Stand-in for the host platform's class: builds the columns a filter grid offers for an entity:
// one per field of the head and the entries ("fieldName": the key, entry.key for an entry's field;
// "fieldCaption": the entity's and the field's names).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;

public class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType mainType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType entity : mainType.getAllEntities().values()) {
            if (entity instanceof LinkEntryType) {
                continue;
            }
            for (IDataEntityProperty field : entity.getFields().values()) {
                if (!(field instanceof IFieldHandle)) {
                    continue;
                }
                boolean head = entity == mainType;
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", head ? field.getName() : entity.getName() + "." + field.getName());
                column.put("fieldCaption", head ? String.valueOf(field.getDisplayName())
                        : entity.getDisplayName() + "." + field.getDisplayName());
                columns.add(column);
            }
        }
        return columns;
    }
}
