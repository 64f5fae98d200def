// Stand-in for the host platform's class: extended data entities grouped by entity key (the bill
// type number for heads, the entry key for entry rows).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }

    /**
     * Indexes the bills by entity: the heads under the type's name, each entry's rows (and
     * sub-entry rows, link rows) under the entry's key, with their bill, row and sub-row index.
     */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        List<ExtendedDataEntity> heads = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            heads.add(new ExtendedDataEntity(dataEntities[i], i, 0));
            parseRows(dataEntities[i], i, -1);
        }
        AddExtendedDataEntities(type.getName(), heads);
    }

    private void parseRows(DynamicObject owner, int dataEntityIndex, int parentRowIndex) {
        for (IDataEntityProperty prop : owner.getDataEntityType().getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(owner);
            List<ExtendedDataEntity> extRows = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                extRows.add(parentRowIndex < 0 ? new ExtendedDataEntity(rows.get(i), dataEntityIndex, i)
                        : new ExtendedDataEntity(rows.get(i), dataEntityIndex, parentRowIndex, i, prop.getName()));
                parseRows(rows.get(i), dataEntityIndex, i);
            }
            AddExtendedDataEntities(prop.getName(), extRows);
        }
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> dataEntities) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(dataEntities);
    }
}
