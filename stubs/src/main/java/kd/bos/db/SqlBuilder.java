// Stand-in for the host platform's class: builds an SQL statement with its parameters, which are
// bound to the statement's '?' marks in the order they were appended.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a part of the statement and the values of the '?' marks it (or an earlier part) holds. */
    public SqlBuilder append(String sqlPart, Object... values) {
        sql.append(sqlPart);
        if (values != null) {
            for (Object value : values) {
                params.add(value instanceof SqlParameter ? ((SqlParameter) value).getValue() : value);
            }
        }
        return this;
    }

    /** Appends "field IN (?, ...)" with the values; an empty list matches no row. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?")))
                .append(") ");
        for (Object value : values) {
            params.add(value instanceof SqlParameter ? ((SqlParameter) value).getValue() : value);
        }
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
