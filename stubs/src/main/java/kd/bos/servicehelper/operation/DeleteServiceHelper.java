// Stand-in for the host platform's class: deletes data entities of a type (from its table, with
// the rows of the entities under them) by key, without running the delete operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.create().delete((EntityType) type, pks);
    }
}
