// Stand-in for the host platform's ORM: maps each registered entity type to the tables of the
// stand-in host's database. An entity's alias is its table and a stored property's alias is its
// column; an entry table also holds the key of its parent row. Queries name properties by key
// ("billno", "entryentity.qty", "org.number"), and QFilters become parameterized WHERE clauses.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public IDataEntityType getDataEntityType(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("Entity not registered: " + entityName);
        }
        return type;
    }

    // ---------------------------------------------------------------- tables

    /** Creates the tables of every entity of the type that has an alias. */
    public void createTables(MainEntityType type) {
        // DDL ends an open H2 transaction, so the tables are made outside the thread's transaction
        try (Connection conn = DB.getConnectionOutsideTX(); Statement st = conn.createStatement()) {
            for (EntityType entity : type.getAllEntities().values()) {
                if (entity.getAlias() == null || entity.getAlias().isEmpty()) {
                    continue;
                }
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(entity.getAlias()).append(" (");
                String pk = pkColumn(entity);
                sql.append(pk).append(' ').append(sqlType((DynamicProperty) entity.getPrimaryKey())).append(" PRIMARY KEY");
                String fk = fkColumn(entity);
                if (fk != null) {
                    sql.append(", ").append(fk).append(" BIGINT");
                }
                for (DynamicProperty prop : storedProperties(entity)) {
                    if (!prop.getAlias().equalsIgnoreCase(pk) && !prop.getAlias().equalsIgnoreCase(fk)) {
                        sql.append(", ").append(prop.getAlias()).append(' ').append(sqlType(prop));
                    }
                }
                st.execute(sql.append(')').toString());
                // two entities may share a table (each with its own columns): add what is missing
                if (fk != null) {
                    st.execute("ALTER TABLE " + entity.getAlias() + " ADD COLUMN IF NOT EXISTS " + fk + " BIGINT");
                }
                for (DynamicProperty prop : storedProperties(entity)) {
                    if (!prop.getAlias().equalsIgnoreCase(pk) && !prop.getAlias().equalsIgnoreCase(fk)) {
                        st.execute("ALTER TABLE " + entity.getAlias() + " ADD COLUMN IF NOT EXISTS " + prop.getAlias() + ' '
                                + sqlType(prop));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sqlType(DynamicProperty prop) {
        Class<?> type = prop.getPropertyType();
        if (prop instanceof DynamicComplexProperty || type == Long.class || type == long.class) {
            return "BIGINT";
        } else if (type == Integer.class || type == int.class) {
            return "INT";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(28,10)";
        } else if (type == Boolean.class || type == boolean.class) {
            return "BOOLEAN";
        } else if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        // Long texts (a rule saved as JSON, a large text field) fit; H2 stores only what is written.
        return "VARCHAR(1000000)";
    }

    private static String pkColumn(EntityType entity) {
        return entity.getPrimaryKey().getAlias();
    }

    /** The column of an entry table that holds its parent row's key. */
    private static String fkColumn(EntityType entity) {
        IDataEntityType parent = entity.getParent();
        return parent instanceof EntityType ? pkColumn((EntityType) parent) : null;
    }

    private static List<DynamicProperty> storedProperties(EntityType entity) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty prop : entity.getProperties()) {
            if (prop.getAlias() != null && !prop.getAlias().isEmpty() && !prop.isDbIgnore()
                    && (prop instanceof DynamicSimpleProperty || prop instanceof DynamicComplexProperty)) {
                props.add((DynamicProperty) prop);
            }
        }
        return props;
    }

    private static List<DynamicCollectionProperty> childEntries(DynamicObjectType entity) {
        List<DynamicCollectionProperty> props = new ArrayList<>();
        for (IDataEntityProperty prop : entity.getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType
                    && ((EntityType) ((DynamicCollectionProperty) prop).getItemType()).getAlias() != null
                    && !((EntityType) ((DynamicCollectionProperty) prop).getItemType()).getAlias().isEmpty()) {
                props.add((DynamicCollectionProperty) prop);
            }
        }
        return props;
    }

    // ---------------------------------------------------------------- save, load, delete

    /** Writes the bills with their entries, replacing the stored rows; new rows get new keys. */
    public Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        try (Connection conn = DB.getConnection()) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i];
                EntityType type = (EntityType) obj.getDataEntityType();
                assignKeys(obj);
                deleteRows(conn, type, pkColumn(type), Arrays.asList(obj.getPkValue()));
                insertRows(conn, obj, null);
                obj.getDataEntityState().setFromDatabase(true);
                pks[i] = obj.getPkValue();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return pks;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0) || "".equals(pk);
    }

    private static void assignKeys(DynamicObject obj) {
        if (isEmptyKey(obj.getPkValue())) {
            obj.getDataEntityType().getPrimaryKey().setValue(obj, DB.genGlobalLongId());
        }
        for (DynamicCollectionProperty entry : childEntries(obj.getDataEntityType())) {
            for (DynamicObject row : (DynamicObjectCollection) entry.getValue(obj)) {
                assignKeys(row);
            }
        }
    }

    private static void deleteRows(Connection conn, EntityType type, String keyColumn, List<Object> keys) throws SQLException {
        if (keys.isEmpty()) {
            return;
        }
        String marks = String.join(",", java.util.Collections.nCopies(keys.size(), "?"));
        for (DynamicCollectionProperty entry : childEntries(type)) {
            EntityType entryType = (EntityType) entry.getItemType();
            List<Object> ownKeys = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT " + pkColumn(type) + " FROM " + type.getAlias()
                    + " WHERE " + keyColumn + " IN (" + marks + ")")) {
                bind(ps, keys);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ownKeys.add(rs.getObject(1));
                    }
                }
            }
            deleteRows(conn, entryType, fkColumn(entryType), ownKeys);
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + marks + ")")) {
            bind(ps, keys);
            ps.executeUpdate();
        }
    }

    private static void insertRows(Connection conn, DynamicObject obj, Object parentKey) throws SQLException {
        EntityType type = (EntityType) obj.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String fk = fkColumn(type);
        if (fk != null) {
            columns.add(fk);
            values.add(parentKey);
        }
        for (DynamicProperty prop : storedProperties(type)) {
            if (prop.getAlias().equalsIgnoreCase(fk)) {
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
            columns.add(prop.getAlias());
            values.add(value);
        }
        String sql = "INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, values);
            ps.executeUpdate();
        }
        for (DynamicCollectionProperty entry : childEntries(type)) {
            for (DynamicObject row : (DynamicObjectCollection) entry.getValue(obj)) {
                insertRows(conn, row, obj.getPkValue());
            }
        }
    }

    private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
    }

    /** Reads the bills with the given keys, with their entries and referenced basedata heads. */
    public DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        try (Connection conn = DB.getConnection()) {
            List<DynamicObject> rows = loadRows(conn, (EntityType) type, pkColumn((EntityType) type), Arrays.asList(pks));
            Map<Object, DynamicObject> byKey = new HashMap<>();
            for (DynamicObject row : rows) {
                byKey.put(row.getPkValue(), row);
            }
            List<DynamicObject> ordered = new ArrayList<>();
            for (Object pk : pks) {
                DynamicObject row = byKey.get(pk instanceof Number ? ((Number) pk).longValue() : pk);
                if (row != null) {
                    ordered.add(row);
                }
            }
            return ordered.toArray(new DynamicObject[0]);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<DynamicObject> loadRows(Connection conn, EntityType type, String keyColumn, List<Object> keys) throws SQLException {
        List<DynamicObject> rows = new ArrayList<>();
        if (keys.isEmpty()) {
            return rows;
        }
        Map<Object, Object> parentKeys = new HashMap<>();
        String fk = fkColumn(type);
        List<DynamicProperty> stored = storedProperties(type);
        IDataEntityProperty seq = type.getProperties().get("seq");
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN ("
                + String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")"
                + (seq != null && seq.getAlias() != null ? " ORDER BY " + seq.getAlias() : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, keys);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (DynamicProperty prop : stored) {
                        Object value = normalize(rs.getObject(prop.getAlias()));
                        if (prop instanceof DynamicComplexProperty) {
                            IDataEntityProperty refIdProp = type.getProperties().get(prop.getName() + "_id");
                            if (refIdProp != null) {
                                refIdProp.setValueFast(obj, value);
                            }
                            value = loadReference((DynamicComplexProperty) prop, value);
                        } else if (ILocaleString.class.isAssignableFrom(prop.getPropertyType())) {
                            value = new OrmLocaleValue((String) value);
                        }
                        prop.setValueFast(obj, value);
                    }
                    obj.getDataEntityState().setFromDatabase(true);
                    if (fk != null) {
                        parentKeys.put(obj.getPkValue(), normalize(rs.getObject(fk)));
                    }
                    rows.add(obj);
                }
            }
        }
        for (DynamicCollectionProperty entry : childEntries(type)) {
            EntityType entryType = (EntityType) entry.getItemType();
            List<Object> ownKeys = new ArrayList<>();
            Map<Object, DynamicObject> owners = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                ownKeys.add(row.getPkValue());
                owners.put(row.getPkValue(), row);
            }
            for (DynamicObject child : loadRows(conn, entryType, fkColumn(entryType), ownKeys)) {
                DynamicObject owner = owners.get(child.getDataStorage().remove(PARENT_KEY));
                ((DynamicObjectCollection) entry.getValue(owner)).add(child);
            }
        }
        if (fk != null) {
            for (DynamicObject row : rows) {
                row.getDataStorage().put(PARENT_KEY, parentKeys.get(row.getPkValue()));
            }
        }
        return rows;
    }

    private static final String PARENT_KEY = "\u0000parent";

    private DynamicObject loadReference(DynamicComplexProperty prop, Object id) throws SQLException {
        if (isEmptyKey(id) || !(prop.getComplexType() instanceof EntityType)
                || ((EntityType) prop.getComplexType()).getAlias() == null) {
            return null;
        }
        EntityType refType = (EntityType) prop.getComplexType();
        try (Connection conn = DB.getConnection()) {
            List<DynamicObject> refs = loadRows(conn, refType, pkColumn(refType), Arrays.asList(id));
            return refs.isEmpty() ? null : refs.get(0);
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return value;
    }

    /** Deletes the rows of the entity (of its table) with the given keys, with the rows under them. */
    public void delete(EntityType type, Object[] pks) {
        if (pks == null || pks.length == 0 || type.getAlias() == null || type.getAlias().isEmpty()) {
            return;
        }
        try (Connection conn = DB.getConnection()) {
            deleteRows(conn, type, pkColumn(type), Arrays.asList(pks));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the bills (with their entries) that match the filters; returns how many. */
    public int delete(String entityName, QFilter[] filters) {
        MainEntityType type = (MainEntityType) getDataEntityType(entityName);
        List<Object> keys = new ArrayList<>();
        try (DataSet ds = queryDataSet("ORM.delete", entityName, type.getPrimaryKey().getName(), filters)) {
            for (Row row : ds) {
                keys.add(row.get(0));
            }
        }
        try (Connection conn = DB.getConnection()) {
            deleteRows(conn, type, pkColumn(type), keys);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return keys.size();
    }

    // ---------------------------------------------------------------- queries

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        Query query = new Query((MainEntityType) getDataEntityType(entityName));
        List<Field> fields = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        selectFields(query, selectFields, fields, columns);
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        StringBuilder order = new StringBuilder();
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            for (String item : orderBys.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(query.column(parts[0]));
                if (parts.length > 1) {
                    order.append(' ').append(parts[1]);
                }
            }
        }
        String sql = "SELECT " + String.join(", ", columns) + query.from() + where + order + (top >= 0 ? " LIMIT " + top : "");
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Row> rows = new ArrayList<>();
        try (Connection conn = DB.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = normalize(rs.getObject(i + 1));
                    }
                    rows.add(new Row(meta, values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
        return new DataSet(meta, rows);
    }

    /** Resolves the select list ("path", "path alias" or "path as alias" items) to result fields and columns. */
    private static void selectFields(Query query, String selectFields, List<Field> fields, List<String> columns) {
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split("(?i)\\s+as\\s+|\\s+");
            String path = parts[0];
            String alias = parts.length > 1 ? parts[parts.length - 1] : path;
            columns.add(query.column(path));
            fields.add(new Field(path, alias, new DataType(valueType(query.lastProperty))));
        }
    }

    /** The type of the values a column of the property holds (a reference's key, a text's string). */
    private static Class<?> valueType(IDataEntityProperty prop) {
        if (prop instanceof DynamicComplexProperty) {
            IDataEntityType refType = ((DynamicComplexProperty) prop).getComplexType();
            return refType != null && refType.getPrimaryKey() != null ? refType.getPrimaryKey().getPropertyType() : Long.class;
        }
        if (prop == null || ILocaleString.class.isAssignableFrom(prop.getPropertyType())) {
            return String.class;
        }
        return prop.getPropertyType();
    }

    /** The result fields of a query of the select list, without running it. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        List<Field> fields = new ArrayList<>();
        selectFields(new Query((MainEntityType) getDataEntityType(entityName)), selectFields, fields, new ArrayList<>());
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** The rows of a query as plain data entities: one property per result field, named by its alias. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        RowMeta meta = dataSet.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("PlainObject");
        List<IDataEntityProperty> props = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            Field field = meta.getField(i);
            String name = field.getAlias();
            if (name == null || name.isEmpty() || type.getProperties().containsKey(name)) {
                name = "Property" + i;
            }
            props.add(type.registerSimpleProperty(name, field.getDataType().getJavaType(), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < props.size(); i++) {
                props.get(i).setValueFast(obj, row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    /** The number of rows the query of the select list gives (at most top when top is not negative). */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        int count = 0;
        try (DataSet ds = queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top)) {
            for (Row row : ds) {
                count++;
            }
        }
        return count;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        MainEntityType type = (MainEntityType) getDataEntityType(entityName);
        int count = 0;
        try (DataSet ds = queryDataSet(algoKey, entityName, type.getPrimaryKey().getName(), filters)) {
            java.util.Set<Object> keys = new java.util.HashSet<>();
            for (Row row : ds) {
                keys.add(row.get(0));
            }
            count = keys.size();
        }
        return count;
    }

    /** Resolves property paths of one main entity type to columns, joining the tables it needs. */
    private static final class Query {
        private final MainEntityType mainType;
        private final Map<Object, String> tableAliases = new LinkedHashMap<>();
        private final List<String> joins = new ArrayList<>();
        /** The property the last resolved path ends in. */
        private IDataEntityProperty lastProperty;

        Query(MainEntityType mainType) {
            this.mainType = mainType;
            tableAliases.put(mainType, "t0");
        }

        String from() {
            return " FROM " + mainType.getAlias() + " t0" + String.join("", joins);
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder where = new StringBuilder();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        where.append(where.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(this::column, params));
                    }
                }
            }
            return where.toString();
        }

        private String tableOf(EntityType entity) {
            String alias = tableAliases.get(entity);
            if (alias == null) {
                EntityType parent = (EntityType) entity.getParent();
                String parentAlias = tableOf(parent);
                alias = "t" + tableAliases.size();
                tableAliases.put(entity, alias);
                joins.add(" LEFT JOIN " + entity.getAlias() + " " + alias + " ON " + alias + "." + fkColumn(entity) + " = "
                        + parentAlias + "." + pkColumn(parent));
            }
            return alias;
        }

        String column(String path) {
            String[] parts = path.split("\\.");
            EntityType entity;
            int i;
            if (parts.length > 1 && mainType.getAllEntities().containsKey(parts[0]) && mainType.getAllEntities().get(parts[0]) != mainType) {
                entity = mainType.getAllEntities().get(parts[0]);
                i = 1;
                // entry.subentry.field: go down to the sub-entry
                while (i < parts.length - 1 && mainType.getAllEntities().containsKey(parts[i])
                        && mainType.getAllEntities().get(parts[i]).getParent() == entity) {
                    entity = mainType.getAllEntities().get(parts[i]);
                    i++;
                }
            } else {
                IDataEntityProperty prop = mainType.findProperty(parts[0]);
                if (prop == null) {
                    throw new IllegalArgumentException(String.format("%s has no property %s", mainType.getName(), path));
                }
                entity = (EntityType) prop.getParent();
                i = 0;
            }
            String table = tableOf(entity);
            IDataEntityProperty prop = entity.getProperties().get(parts[i]);
            if (prop == null) {
                throw new IllegalArgumentException(String.format("%s has no property %s", mainType.getName(), path));
            }
            String column = table + "." + prop.getAlias();
            for (i++; i < parts.length && prop instanceof DynamicComplexProperty; i++) {
                EntityType refType = (EntityType) ((DynamicComplexProperty) prop).getComplexType();
                String key = column + "->" + refType.getName();
                String refAlias = tableAliases.get(key);
                if (refAlias == null) {
                    refAlias = "t" + tableAliases.size();
                    tableAliases.put(key, refAlias);
                    joins.add(" LEFT JOIN " + refType.getAlias() + " " + refAlias + " ON " + refAlias + "." + pkColumn(refType)
                            + " = " + column);
                }
                prop = refType.getProperties().get(parts[i]);
                if (prop == null) {
                    throw new IllegalArgumentException(String.format("%s has no property %s", refType.getName(), path));
                }
                column = refAlias + "." + prop.getAlias();
            }
            lastProperty = prop;
            return column;
        }
    }
}
