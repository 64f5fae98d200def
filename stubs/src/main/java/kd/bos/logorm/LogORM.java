// Stand-in for the host platform's class: the ORM of log entities (kept in the same stand-in
// database as the bills). update writes only the properties that were set on the data entity (of
// its type, e.g. a head-only sub type from MainEntityType.getSubEntityType); the other columns of
// the row keep their values.
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {
    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    /** Inserts the log rows (rows without a key get a new one); returns their keys. */
    public Object[] insert(List<DynamicObject> dataEntities) {
        return dataEntities.isEmpty() ? new Object[0] : ORM.create().save(dataEntities.toArray(new DynamicObject[0]));
    }

    /** Writes the properties set on each data entity to the stored row with the same key. */
    public void update(List<DynamicObject> dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityType type = (EntityType) obj.getDataEntityType();
            List<String> sets = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop == type.getPrimaryKey() || prop.isDbIgnore() || prop.getAlias() == null || prop.getAlias().isEmpty()
                        || !(prop instanceof DynamicSimpleProperty || prop instanceof DynamicComplexProperty)
                        || !obj.getDataStorage().containsKey(prop.getName())) {
                    continue;
                }
                Object value = prop.getValue(obj);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                sets.add(prop.getAlias() + " = ?");
                values.add(value);
            }
            if (sets.isEmpty()) {
                continue;
            }
            values.add(obj.getPkValue());
            DB.execute(DBRoute.log, "UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?", values.toArray());
        }
    }

    /** The rows start .. start + limit - 1 of the query. */
    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int start, int limit) {
        List<Row> rows = new ArrayList<>();
        DataSet all = ORM.create().queryDataSet("LogORM", entityName, selectFields, filters, null, start + limit);
        try (DataSet ds = all) {
            int index = 0;
            for (Row row : ds) {
                if (index++ >= start) {
                    rows.add(row);
                }
            }
        }
        return new DataSet(all.getRowMeta(), rows);
    }

    public int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }
}
