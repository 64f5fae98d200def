// Stand-in for the host platform's class: a filter on entity properties, joined with and/or, that
// the ORM stand-in turns into a parameterized WHERE clause.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * This stub holds one comparison plus a list of filters joined by AND or OR. toSql writes its own
 * comparison with placeholders first, then wraps each joined filter around the result, so values
 * reach params in the same order as their placeholders. An in-list that is empty or null becomes
 * 1=0, and not in becomes 1=1. Both != and <> become <>, and any other comparison is written as
 * given after trimming and lowercasing. toSerializedString here is just toString.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    /** Every property this filter and its nested filters name. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).getProperties());
        }
        return props;
    }

    /**
     * The SQL of this filter; columnOf maps a property to its column, values are appended to params.
     * Joined filters group from the left: a.or(b).and(c) is ((a OR b) AND c).
     */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = "(" + ownSql(columnOf, params) + ")";
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String ownSql(Function<String, String> columnOf, List<Object> params) {
        String column = columnOf.apply(property);
        switch (cp) {
            case "in":
            case "not in": {
                List<Object> items = items(value);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object item : items) {
                    marks.append(marks.length() == 0 ? "?" : ",?");
                    params.add(item);
                }
                return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks + ")";
            }
            case "is null":
            case "is not null":
                return column + " " + cp.toUpperCase();
            case "!=":
            case "<>":
                params.add(value);
                return column + " <> ?";
            case "like":
            case "not like":
                params.add(value);
                return column + " " + cp.toUpperCase() + " ?";
            default:
                params.add(value);
                return column + " " + cp + " ?";
        }
    }

    private static List<Object> items(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return new ArrayList<>(Arrays.asList(value));
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property).append(' ').append(cp).append(' ');
        s.append(value != null && value.getClass().isArray() ? items(value).toString() : String.valueOf(value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
