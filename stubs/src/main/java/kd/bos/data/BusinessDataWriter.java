// Stand-in for the host platform's class: writes data entities of a type to its tables. A row
// that is stored already is updated (only the columns of the properties its type has, so a bill
// read with a sub type keeps its other columns and its entries that the sub type leaves out);
// a new row is inserted; a stored entry row removed from its collection (getDeleteRows) is
// deleted with the rows under it. Entry rows may also be saved on their own, by their entry type.
// An entity without a table (blank alias) is not written.
package kd.bos.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;

public class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    /**
     * Writes each entity by its own type and never reads the type argument, unlike the platform's
     * writer, which writes by the type given.
     */
    public static void save(IDataEntityType type, Object[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        try (Connection conn = DB.getConnection()) {
            for (Object dataEntity : dataEntities) {
                DynamicObject obj = (DynamicObject) dataEntity;
                Object parent = obj.getParent();
                saveRow(conn, obj, parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static boolean hasTable(IDataEntityType type) {
        return type instanceof EntityType && type.getAlias() != null && !type.getAlias().isEmpty();
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0) || "".equals(pk);
    }

    private static String fkColumn(EntityType type) {
        IDataEntityType parent = type.getParent();
        return parent instanceof EntityType ? parent.getPrimaryKey().getAlias() : null;
    }

    private static void saveRow(Connection conn, DynamicObject obj, Object parentKey) throws SQLException {
        EntityType type = (EntityType) obj.getDataEntityType();
        if (!hasTable(type)) {
            return;
        }
        String pk = type.getPrimaryKey().getAlias();
        String fk = fkColumn(type);
        if (isEmptyKey(obj.getPkValue())) {
            type.getPrimaryKey().setValue(obj, DB.genGlobalLongId());
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey() || prop.isDbIgnore() || prop.getAlias() == null || prop.getAlias().isEmpty()
                    || !(prop instanceof DynamicSimpleProperty || prop instanceof DynamicComplexProperty)) {
                continue;
            }
            Object value = prop.getValue(obj);
            if (value == null && prop instanceof DynamicComplexProperty) {
                IDataEntityProperty refIdProp = type.getProperties().get(prop.getName() + "_id");
                value = refIdProp == null ? null : refIdProp.getValue(obj);
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            if (fk != null && prop.getAlias().equalsIgnoreCase(fk)) {
                // a property over the parent-key column (an entry row's bill id)
                if (parentKey == null) {
                    parentKey = value;
                }
                continue;
            }
            columns.add(prop.getAlias());
            values.add(value);
        }
        if (exists(conn, type, obj.getPkValue())) {
            if (!columns.isEmpty()) {
                List<String> sets = new ArrayList<>();
                for (String column : columns) {
                    sets.add(column + " = ?");
                }
                values.add(obj.getPkValue());
                execute(conn, "UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE " + pk + " = ?", values);
            }
        } else {
            columns.add(0, pk);
            values.add(0, obj.getPkValue());
            if (fk != null) {
                columns.add(fk);
                values.add(parentKey);
            }
            execute(conn, "INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values);
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty) || !hasTable(((DynamicCollectionProperty) prop).getItemType())) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) ((DynamicProperty) prop).getValue(obj);
            for (DynamicObject row : rows.getDeleteRows()) {
                deleteRow(conn, (EntityType) row.getDataEntityType(), row.getPkValue());
            }
            rows.getDeleteRows().clear();
            for (DynamicObject row : rows) {
                saveRow(conn, row, obj.getPkValue());
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static boolean exists(Connection conn, EntityType type, Object pk) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + type.getAlias() + " WHERE "
                + type.getPrimaryKey().getAlias() + " = ?")) {
            ps.setObject(1, pk);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Deletes a stored row and the rows of the entities under it. */
    private static void deleteRow(Connection conn, EntityType type, Object pk) throws SQLException {
        if (!hasTable(type) || isEmptyKey(pk)) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty && hasTable(((DynamicCollectionProperty) prop).getItemType())) {
                EntityType entryType = (EntityType) ((DynamicCollectionProperty) prop).getItemType();
                List<Object> keys = new ArrayList<>();
                try (PreparedStatement ps = conn.prepareStatement("SELECT " + entryType.getPrimaryKey().getAlias() + " FROM "
                        + entryType.getAlias() + " WHERE " + fkColumn(entryType) + " = ?")) {
                    ps.setObject(1, pk);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            keys.add(rs.getObject(1));
                        }
                    }
                }
                for (Object key : keys) {
                    deleteRow(conn, entryType, key);
                }
            }
        }
        execute(conn, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?",
                Collections.singletonList(pk));
    }

    private static void execute(Connection conn, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }
}
