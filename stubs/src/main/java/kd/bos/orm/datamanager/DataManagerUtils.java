// Stand-in for the host platform's class: data managers over the stand-in ORM.
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

/**
 * The manager this stub returns can only read: in head-only mode on a main entity type, it loads a
 * sub type holding every non-collection property, so entries are left out.
 */
public class DataManagerUtils {
    private DataManagerUtils() {
    }

    public static IDataManager getDataManager(DynamicObjectType type) {
        return new IDataManager() {
            private boolean selectHeadOnly;

            @Override
            public void setSelectHeadOnly(boolean selectHeadOnly) {
                this.selectHeadOnly = selectHeadOnly;
            }

            @Override
            public Object[] read(Object[] pks) {
                DynamicObjectType readType = type;
                if (selectHeadOnly && type instanceof MainEntityType) {
                    List<String> headFields = new ArrayList<>();
                    for (IDataEntityProperty prop : type.getProperties()) {
                        if (!(prop instanceof DynamicCollectionProperty)) {
                            headFields.add(prop.getName());
                        }
                    }
                    readType = ((MainEntityType) type).getSubEntityType(headFields);
                }
                return ORM.create().load(pks, readType);
            }
        };
    }
}
